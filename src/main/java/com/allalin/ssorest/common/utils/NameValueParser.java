/*
 * Parses "name=value" text into name and value strings, either one pair per instance or many
 * delimited pairs at once into a map keyed by name.
 */
package com.allalin.ssorest.common.utils;

import java.util.HashMap;
import java.util.Map;

public class NameValueParser {
  private String name = null;
  private String value = null;

  public static Map<String, String> parseMultipleNVPs(String input,
      String delimiter) {
    Map<String, String> results = new HashMap<String, String>();

    // The delimiter is a regular expression, and a repeated name keeps the value of its last
    // token.
    String[] tokens = input.split(delimiter);
    for (String token : tokens) {
      NameValueParser nvp = new NameValueParser(token);
      results.put(nvp.getName(), nvp.getValue());
    }
    return results;
  }

  public NameValueParser(String pair) {
    int index = pair.indexOf('=');
    // Only the name is trimmed, so " a= b" gives "a" and " b". A leading '=' (index 0) keeps the
    // whole pair as the name with an empty value.
    if (index > 0) {
      name = pair.substring(0, index).trim();
      value = pair.substring(index + 1);
    } else {
      name = pair;
      value = "";
    }
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return name + '=' + value;
  }

}
