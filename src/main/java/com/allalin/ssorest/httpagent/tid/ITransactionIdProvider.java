package com.allalin.ssorest.httpagent.tid;

/**
 * Interface which the TransactionID provider must implement.  The
 * {@link #getTransactionId()} must return a new and unique transaction id.
 */
public interface ITransactionIdProvider {

    /**
     * Return a new transaction ID, should be unique
     * 
     * @return
     */
    public TransactionId getTransactionId();
    
    /**
     * Return a transaction ID holding the given string value
     * 
     * @param txidStr
     * @return
     */
	public default TransactionId fromString(String txidStr) {
		// Always builds a DefaultTransactionId, whatever type getTransactionId returns, unless an
		// implementation overrides this method.
		DefaultTransactionId tid = new DefaultTransactionId();
		tid.setValue(txidStr);
		return tid;
	}

}
