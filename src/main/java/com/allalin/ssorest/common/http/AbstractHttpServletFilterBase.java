/*
 * Adapts the servlet Filter contract for subclasses that only handle HTTP: init stores the
 * FilterConfig and then calls the subclass's initialize, and doFilter sends each HTTP request and
 * response pair to doHttpFilter while passing any other pair straight down the chain. The config
 * helpers read init parameters from the stored FilterConfig, so they work only once init has run.
 */
package com.allalin.ssorest.common.http;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the HTTP filters: keeps the FilterConfig, calls initialize() once it is set, and hands
 * HTTP requests to doHttpFilter. Other requests go on down the chain.
 */
public abstract class AbstractHttpServletFilterBase implements Filter {

	private FilterConfig filterConfig = null;

	protected abstract void initialize() throws ServletException;

	public abstract void doHttpFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws IOException, ServletException;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// Stored before initialize() runs, so that a subclass can already read its init parameters
		// there through getConfigParameter.
		this.filterConfig = filterConfig;
		initialize();
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
			doHttpFilter((HttpServletRequest) request, (HttpServletResponse) response, chain);
		} else {
			chain.doFilter(request, response);
		}
	}

	public FilterConfig getFilterConfig() {
		return filterConfig;
	}

	protected String getConfigParameter(String name, String defaultValue) {
		String value = filterConfig.getInitParameter(name);
		return value != null ? value : defaultValue;
	}

	protected boolean getConfigParameterAsBoolean(String name) {
		// A missing parameter defaults to "false"; Boolean.parseBoolean is true only for "true" in
		// any letter case, so "yes" or "1" also give false.
		return Boolean.parseBoolean(getConfigParameter(name, "false"));
	}

	/**
	 * All init parameters of the filter.
	 */
	protected Map<String, String> getParameters() {
		Map<String, String> parameters = new LinkedHashMap<>();
		for (String name : Collections.list(filterConfig.getInitParameterNames())) {
			parameters.put(name, filterConfig.getInitParameter(name));
		}
		return parameters;
	}
}
