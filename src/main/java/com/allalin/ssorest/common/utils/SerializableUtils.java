package com.allalin.ssorest.common.utils;

import org.apache.commons.lang3.reflect.InheritanceUtils;
import org.apache.commons.lang3.reflect.TypeUtils;

import java.io.Externalizable;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

import lombok.NonNull;

/**
 * A collection of utilities for Serializable classes and objects
 */
public class SerializableUtils {
  private static final String METHOD_READRESOLVE = "readResolve";
  private static final String METHOD_WRITEREPLACE = "writeReplace";

  private static final String METHOD_READOBJECT = "readObject";
  private static final String METHOD_WRITEOBJECT = "writeObject";

  private static final String METHOD_READOBJECTNODATA = "readObjectNoData";

  private SerializableUtils() {
    // utility class, do not instantiate
  }

  /**
   * Check if a class implements Serializable
   */
  public static boolean isSerializable(Class<?> clazz) {
    return Serializable.class.isAssignableFrom(clazz);
  }

  /**
   * Check if a class implements Externalizable
   */
  public static boolean isExternalizable(Class<?> clazz) {
    return Externalizable.class.isAssignableFrom(clazz);
  }

  /**
   * Check if a class directly declares Serializable in its 'implements' clause
   * (superclass does not count)
   */
  public static boolean isDirectlySerializable(@NonNull Class<?> clazz) {
    // Only interfaces named in this class's own implements clause are checked. Distance 0 means
    // the interface is Serializable itself, so an interface that merely extends Serializable does
    // not count.
    Class<?>[] interfaces = clazz.getInterfaces();
    if (interfaces != null) {
      for (Class<?> next : interfaces) {
        if (InheritanceUtils.distance(Serializable.class, next) == 0) {
          return true;
        }
      }
      return false;
    } else {
      return false;
    }
  }

  /**
   * readObject, readObjectNoData and writeObject are private to the class that declares them, so
   * those checks look at the class's own declared methods. readResolve and writeReplace are looked
   * for among getMethods(), which are public, inherited ones included. A method matches only when
   * its name, parameter types and return type all agree.
   */
  public static boolean hasReadObjectMethod(@NonNull Class<?> clazz) {
    for (Method method : clazz.getDeclaredMethods()) {
      Parameter[] parameters = method.getParameters();
      if (METHOD_READOBJECT.equals(method.getName())
          && parameters.length == 1
          && TypeUtils.equals(ObjectInputStream.class, parameters[0].getType())
          && TypeUtils.equals(void.class, method.getReturnType())) {
        return true;
      }
    }
    return false;
  }

  public static boolean hasReadObjectNoDataMethod(@NonNull Class<?> clazz) {
    for (Method method : clazz.getDeclaredMethods()) {
      if (METHOD_READOBJECTNODATA.equals(method.getName())
          && method.getParameters().length == 0
          && TypeUtils.equals(void.class, method.getReturnType())) {
        return true;
      }
    }
    return false;
  }

  public static boolean hasWriteObjectMethod(@NonNull Class<?> clazz) {
    for (Method method : clazz.getDeclaredMethods()) {
      Parameter[] parameters = method.getParameters();
      if (METHOD_WRITEOBJECT.equals(method.getName()) && parameters.length == 1
          && TypeUtils.equals(ObjectOutputStream.class, parameters[0].getType())
          && TypeUtils.equals(void.class, method.getReturnType())) {
        return true;
      }
    }
    return false;
  }

  public static boolean hasReadResolveMethod(@NonNull Class<?> clazz) {
    for (Method method : clazz.getMethods()) {
      if (METHOD_READRESOLVE.equals(method.getName())
          && method.getParameters().length == 0
          && TypeUtils.equals(Object.class, method.getReturnType())) {
        return true;
      }
    }
    return false;
  }

  public static boolean hasWriteReplaceMethod(@NonNull Class<?> clazz) {
    for (Method method : clazz.getMethods()) {
      if (METHOD_WRITEREPLACE.equals(method.getName())
          && method.getParameters().length == 0
          && TypeUtils.equals(Object.class, method.getReturnType())) {
        return true;
      }
    }
    return false;
  }

  public static long getSerialVersionUIDforClass(String classname,
      ClassLoader cl) throws ClassNotFoundException {
    long code;

    // initialize=false keeps the class's static initializers from running just to read its UID.
    Class<?> clazz = Class.forName(classname, false, cl);

    ObjectStreamClass osc = ObjectStreamClass.lookup(clazz);
    // lookup gives null for a class that is not serializable, and that case reports 0.
    if (osc != null) {
      code = osc.getSerialVersionUID();
    } else {
      code = 0L;
    }
    return code;
  }

  public static String generateSerialVersionUIDJavaCode(String classname)
      throws ClassNotFoundException {
    return generateSerialVersionUIDJavaCode(classname,
        SerializableUtils.class.getClassLoader());
  }

  /**
   * Returns a Java declaration line for the class's serialVersionUID, or null when the UID is 0.
   * Throws ClassNotFoundException with no message when no name variant loads.
   */
  public static String generateSerialVersionUIDJavaCode(String classname,
      ClassLoader cl) throws ClassNotFoundException {
    String result = null;
    long code = 0L;
    boolean found = false;

    // A name that already contains '$' is taken as an exact binary name, with no fallback.
    if (classname.indexOf('$') != -1) {
      code = getSerialVersionUIDforClass(classname, cl);
      found = true;
    } else {
      // Try to find it with the name as given, which may include a package
      try {
        code = getSerialVersionUIDforClass(classname, cl);
        found = true;
      } catch (ClassNotFoundException e) {
        // fall through to the nested class lookup below
      }
      // If unsuccessful, replace periods with '$' one at a time, starting
      // from the right, to look for a nested class
      if (!found) {

        // Earlier replacements stay in the buffer. For "p.Outer.Inner" the names tried are
        // "p.Outer$Inner" and then "p$Outer$Inner".
        StringBuffer workBuffer = new StringBuffer(classname);
        String workName = workBuffer.toString();

        int i;
        // workName is refreshed after each replacement, so lastIndexOf moves one period further
        // left each time. The loop ends when no period remains.
        while (((i = workName.lastIndexOf('.')) != -1) && (!found)) {
          // replace the period with a dollar-sign
          workBuffer.setCharAt(i, '$');

          try {
            // Try to get the serialversionUID for this name
            workName = workBuffer.toString();
            code = getSerialVersionUIDforClass(workName, cl);
            found = true;
          } catch (ClassNotFoundException e) {
            // keep trying with the next period to the left
          }
        }
      }
      if (!found) {
        throw new ClassNotFoundException();
      }
    }
    if (code != 0L) {
      result = "    static final long serialVersionUID = " + code + "L;";
    }
    return result;
  }
}
