package com.allalin.ssorest.httpagent.tid;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

@FunctionalInterface
@XmlJavaTypeAdapter(TransactionIdFactory.Adapter.class)
public interface TransactionId extends Serializable {

	/**
	 * Return a String representation of the transaction id
	 * 
	 * @return
	 */
	String getValue();

}
