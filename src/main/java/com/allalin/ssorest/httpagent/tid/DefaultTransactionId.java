/*
 * Serializable holder of a transaction id string; the no-argument constructor and the setter let
 * it be filled after creation, and toString gives the bare value, null while unset.
 */
package com.allalin.ssorest.httpagent.tid;

/**
 * A transaction id that holds its string value.
 */
public class DefaultTransactionId implements TransactionId {

	private static final long serialVersionUID = -6023463916787916402L;

	private String value;

	public DefaultTransactionId() {
	}

	public DefaultTransactionId(String value) {
		this.value = value;
	}

	@Override
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
