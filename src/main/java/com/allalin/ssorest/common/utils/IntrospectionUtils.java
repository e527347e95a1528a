/*
 * Walks enclosing-class links from the given class until it reaches a top-level class, so a
 * top-level class is returned unchanged.
 */
package com.allalin.ssorest.common.utils;

public final class IntrospectionUtils {
  private IntrospectionUtils() {
    // utility class, do not instantiate
  }

  public static Class<?> getOutermostClass(Class<?> clazz) {
    Class<?> outer = clazz;

    while (outer.getEnclosingClass() != null) {
      outer = outer.getEnclosingClass();
    }

    return outer;
  }
}
