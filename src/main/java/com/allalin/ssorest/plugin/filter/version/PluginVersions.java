package com.allalin.ssorest.plugin.filter.version;

import org.slf4j.Logger;

/**
 * Version information for the SSO/Rest servlet filter plugin and its components.
 */
public class PluginVersions {

	/**
	 * The version of the project itself
	 */
	public static final String PROJECT = "3.0.25-SNAPSHOT";

	/**
	 * Logs the current version for each component at the 'info' level.
	 */
	public static final void logVersions(Logger logger) {
		logger.info("SSO/Rest Base version: 3.0.10");
		logger.info("SSO/Rest Common Tools version: 3.0.21");
		logger.info("SSO/Rest Plugin Common Library version: 3.0.27");
		logger.info("SSO/Rest JSon Messages Library version: 3.0.26");
		logger.info("SSO/Rest Servlet Filter Plugin version: {}", PROJECT);
	}
}
