package com.allalin.ssorest.common;

/**
 * Raised when a request cannot be built, for example from a malformed URL.
 */
public class SSORestException extends Exception {
	private static final long serialVersionUID = 6528735140781620354L;

	public SSORestException(String message, Throwable cause) {
		super(message, cause);
	}
}
