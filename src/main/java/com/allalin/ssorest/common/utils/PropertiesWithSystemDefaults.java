/*
 * Builds Properties whose defaults are a snapshot of the system properties under a dot-terminated
 * prefix, with the prefix removed, so values set on the instance override them through the
 * standard defaults lookup.
 */
package com.allalin.ssorest.common.utils;

import java.util.Enumeration;
import java.util.Properties;

public class PropertiesWithSystemDefaults extends Properties {
  private static final long serialVersionUID = -3747052419622967959L;

  public static final String SYSTEM_TEST_PROPS_PREFIX = "test.";

  public static final PropertiesWithSystemDefaults testProperties() {
    return new PropertiesWithSystemDefaults(SYSTEM_TEST_PROPS_PREFIX);
  }

  public static final PropertiesWithSystemDefaults createProperties(
      String prefix) {
    return new PropertiesWithSystemDefaults(prefix);
  }

  private PropertiesWithSystemDefaults() {
    super();
  }

  private PropertiesWithSystemDefaults(String prefix) {
    super();
    // A prefix of "test" and one of "test." select the same system properties.
    if (!prefix.endsWith(".")) {
      prefix += ".";
    }

    Properties newdefaults = new Properties();

    // System properties starting with the prefix become defaults, with the prefix stripped
    Properties sprops = System.getProperties();
    Enumeration<?> propnames = sprops.propertyNames();
    while (propnames.hasMoreElements()) {
      String propname = (String) propnames.nextElement();
      // For example, with prefix "test.", the system property "test.db.url" becomes the default
      // "db.url".
      if (propname.startsWith(prefix)) {
        newdefaults.setProperty(propname.substring(prefix.length()),
            (String) sprops.get(propname));
      }
    }

    // Only getProperty-style lookups fall back to these defaults; plain map access such as get
    // sees only entries set on this instance.
    this.defaults = newdefaults;
  }
}
