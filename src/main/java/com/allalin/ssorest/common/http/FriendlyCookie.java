package com.allalin.ssorest.common.http;

import javax.servlet.http.Cookie;

/**
 * A Cookie that can be rebuilt from its JSON form by FriendlyCookieDeserializer.
 */
public class FriendlyCookie extends Cookie {
	private static final long serialVersionUID = -1797062475460567716L;

	public FriendlyCookie(String name, String value) {
		super(name, value);
	}
}
