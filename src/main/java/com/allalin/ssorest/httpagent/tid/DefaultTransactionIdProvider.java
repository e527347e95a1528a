/*
 * Supplies transaction ids whose value is the string form of a new random UUID, created fresh on
 * each call.
 */
package com.allalin.ssorest.httpagent.tid;

import java.util.UUID;

public final class DefaultTransactionIdProvider implements ITransactionIdProvider {


	@Override
	public TransactionId getTransactionId() {
		DefaultTransactionId tid = new DefaultTransactionId();
		tid.setValue(UUID.randomUUID().toString());
		return tid;
	}

}
