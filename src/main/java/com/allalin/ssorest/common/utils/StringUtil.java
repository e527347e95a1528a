package com.allalin.ssorest.common.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * String helpers.
 */
public final class StringUtil {
  private StringUtil() {
    // utility class, do not instantiate
  }

  public static boolean isNotBlank(String str) {
    return StringUtils.isNotBlank(str);
  }
}
