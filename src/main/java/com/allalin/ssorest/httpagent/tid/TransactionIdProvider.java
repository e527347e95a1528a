package com.allalin.ssorest.httpagent.tid;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation which marks a class as a TransactionIdProvider
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( { ElementType.TYPE } )
public @interface TransactionIdProvider {
	
	/**
	 * Name under which the provider is registered and can be retrieved
	 * via TransactionIdFactory.getProvider(String).
	 * 
	 * @return
	 */
	String name();

	/**
	 * Should this be used as the default provider; only the first such
	 * provider found is assigned
	 * 
	 * @return
	 */
	boolean defaultProvider() default false;
	
}
