package com.allalin.ssorest.plugin.common.jndi;

import com.allalin.ssorest.plugin.common.CommonPluginConfiguration;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Finds a plugin configuration bound in the JNDI environment of the web application.
 */
public final class SSORestPluginConfigResourceFactory {

	private static final String ENV_PREFIX = "java:comp/env/";

	private SSORestPluginConfigResourceFactory() {
	}

	/**
	 * The configuration bound at java:comp/env/name; a NamingException when there is none.
	 */
	public static CommonPluginConfiguration getConfiguration(String name) throws NamingException {
		return (CommonPluginConfiguration) new InitialContext().lookup(ENV_PREFIX + name);
	}
}
