package com.allalin.ssorest.common.utils;

import java.util.TreeSet;

/**
 * A set of strings whose lookups ignore case, e.g. for header names.
 */
public class CaseInsensitiveSet extends TreeSet<String> {
  private static final long serialVersionUID = 2411270343467213532L;

  public CaseInsensitiveSet() {
    super(String.CASE_INSENSITIVE_ORDER);
  }
}
