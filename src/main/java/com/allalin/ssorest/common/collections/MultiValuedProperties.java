package com.allalin.ssorest.common.collections;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Properties where each key holds a list of values. Keys keep their insertion order.
 */
public class MultiValuedProperties extends LinkedHashMap<String, List<String>> {
	private static final long serialVersionUID = -4100164012447434164L;

	/**
	 * Appends the value to the key's list, creating the list on first use.
	 */
	public void add(String key, String value) {
		computeIfAbsent(key, k -> new ArrayList<>()).add(value);
	}
}
