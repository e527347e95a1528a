/*
 * Runs the SSO/Rest plugin as a servlet filter: doHttpFilter makes sure a FilterPlugin has
 * started, then hands each request to processRequest, which reads local content through
 * getBase64Content and openLocalFile and forwards requests down the FilterChain via
 * passRequestToContainer. Startup uses either the filter parameters in initialize or a JNDI
 * configuration resource in lazyInitialize. The shared isinitialized and dolazyinit flags record
 * which path has run and whether it succeeded.
 */
package com.allalin.ssorest.plugin.filter;

import com.allalin.ssorest.common.http.AbstractHttpServletFilterBase;
import com.allalin.ssorest.plugin.common.AbstractHttpServletPlugin;
import com.allalin.ssorest.plugin.common.CommonPluginConfiguration;
import com.allalin.ssorest.plugin.common.b64.Base64Content;
import com.allalin.ssorest.plugin.common.b64.LocalBase64Content;
import com.allalin.ssorest.plugin.common.jersey.AbstractHttpServletPluginJersey;
import com.allalin.ssorest.plugin.common.jndi.SSORestPluginConfigResourceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;

import javax.naming.NamingException;
import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Servlet Filter Plug In to SSO/Rest
 * <p>
 * Runs the SSO/Rest plugin inside a servlet container. The plugin is started
 * either from the filter parameters or, when a JNDI configuration provider is
 * requested, lazily from a JNDI configuration resource on the first request.
 * </p>
 */
public class SSORestServletFilterPlugin extends AbstractHttpServletFilterBase {

	private Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Set true only after plugin.startup returns without error; doHttpFilter refuses requests
	 * while it is false.
	 */
	boolean isinitialized = false;
	/**
	 * True while startup waits for the JNDI resource; set by initialize and cleared by
	 * lazyInitialize whether the lookup succeeds or fails.
	 */
	boolean dolazyinit = false;

	/**
	 * Container-specific half of the Jersey plugin; the filter chain serves as the container
	 * context passed through processRequest.
	 */
	protected static class FilterPlugin extends AbstractHttpServletPluginJersey<FilterChain> {

		private Logger logger = LoggerFactory.getLogger(this.getClass());

		ServletContext context = null;

		public FilterPlugin(ServletContext context) {
			this.context = context;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.allalin.ssorest.plugin.common.jersey.AbstractHttpServletPluginJersey
		 * #getBase64Content(java.lang.String, java.lang.String, java.lang.Object)
		 */
		@Override
		public Base64Content getBase64Content(String uri, String contextName, FilterChain containerContext) throws IOException {
			if (uri == null) {
				return null;
			}

			/*
			 * Look for local file, fall back to servlet context real path or
			 * resource if necessary
			 */

			File f = new File(uri);
			// Lookup order is the path as given on the file system, then the web application's
			// real path, then a servlet context resource stream, so "/WEB-INF/x.pem" missing as an
			// absolute file is tried as a context path next.
			try {
				if (f.exists()) {
					return new LocalBase64Content(uri);
				}
			} catch (Exception e) {
				// A failed existence check is only logged so the servlet context paths are still
				// tried.
				logger.debug("Unable to check local file system: {}", e.getMessage());
			}
			// getRealPath returns null when the container cannot map the path to a file.
			String realpath = context.getRealPath(uri);
			if (realpath != null) {
				return new LocalBase64Content(realpath);
			}
			// getResourceAsStream yields null if no such resource exists, so the wrapped stream
			// may be null.
			return new LocalBase64Content(context.getResourceAsStream(uri));
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.allalin.ssorest.plugin.common.jersey.AbstractHttpServletPluginJersey
		 * #openLocalFile(java.lang.String)
		 */
		@Override
		protected InputStream openLocalFile(String filename) throws IOException {
			File f = new File(filename);
			InputStream is = null;
			// Unlike getBase64Content, a failing existence check here skips the real-path step and
			// goes straight to the resource stream.
			try {
				if (f.exists()) {
					return new FileInputStream(filename);
				} else {
					logger.debug("File does not exist: {}, trying by context.getRealPath instead", filename);
				}
			} catch (Exception e) {
				logger.debug("Unable to check local file system for {}: {}, loading via context.getResourceAsStream instead",
						filename, e.getMessage());
				return context.getResourceAsStream(filename);
			}
			String realpath = context.getRealPath(filename);
			if (realpath != null) {
				logger.debug("Loading content for {} from filesystem path {}", filename, realpath);
				is = new FileInputStream(realpath);
			} else {
				logger.debug("Loading content for {} from servlet context", filename);
				is = context.getResourceAsStream(filename);
			}
			// May be null when neither the real path nor the servlet context resource is found.
			return is;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.allalin.ssorest.plugin.common.jersey.AbstractHttpServletPluginJersey
		 * #passRequestToContainer(javax.servlet.http.HttpServletRequest,
		 * javax.servlet.http.HttpServletResponse, java.lang.Object)
		 */
		@Override
		protected void passRequestToContainer(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
				throws ServletException, IOException {
			// The chain is the containerContext that doHttpFilter gave processRequest.
			chain.doFilter(request, response);
		}

	};

	private FilterPlugin plugin = null;

	public void destroy() {
		// plugin is still null if initialize never ran.
		if (plugin != null) {
			plugin.shutdown();
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.allalin.ssorest.common.http.AbstractHttpServletFilterBase#doHttpFilter
	 * (javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse,
	 * javax.servlet.FilterChain)
	 */
	@Override
	public void doHttpFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		// Once startup is deferred to JNDI, requests go through lazyInitialize until the plugin
		// has started; a naming error refuses the request and the next one tries again.
		if (dolazyinit) {
			lazyInitialize();
		}
		// initialize reruns on each request until startup succeeds, building a fresh FilterPlugin
		// each time; in JNDI mode it only re-arms dolazyinit, so this request is still refused
		// below.
		if (!isinitialized) {
			initialize();
		}
		if (!isinitialized) {
			throw new ServletException("Plugin is not initialized, cannot process request");
		}
		try {
			plugin.processRequest(request, response, null, chain);
		} catch (URISyntaxException e) {
			throw new ServletException("Caught URISyntaxException " + e.getLocalizedMessage(), e);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.allalin.ssorest.common.http.AbstractHttpServletFilterBase#initialize()
	 */
	@Override
	protected void initialize() throws ServletException {
		logger.info("Initializing SSO/Rest Plugin Filter for {}", getFilterConfig().getServletContext().getServletContextName());
		try {
			plugin = new FilterPlugin(getFilterConfig().getServletContext());
			// Startup is deferred only when the config file name parameter reads as false and
			// useJndiConfigProvider reads as true.
			if (!getConfigParameterAsBoolean(AbstractHttpServletPlugin.CONFIG_FILE_NAME) && getConfigParameterAsBoolean("useJndiConfigProvider")) {
				logger.debug("Using JNDI configuration, will defer initialization");
				dolazyinit = true;
				return;
			}
			logger.trace("Plugin is not looking for a JNDI configuration");
			plugin.startup(getParameters());
			isinitialized = true;
		} catch (Exception e) {
			// Logged, not rethrown, so the filter stays deployed and later requests retry.
			logger.error("Caught exception initializing filter: {}. The plugin is NOT initialized", e.getLocalizedMessage());
			isinitialized = false;
		}
	}

	/**
	 * The recheck of dolazyinit under the lock means that, of concurrent requests, only one
	 * performs the lookup; the others return once it has cleared the flag.
	 */
	protected synchronized void lazyInitialize() throws ServletException {
		if (!dolazyinit) {
			return;
		}
		logger.debug("Performing lazy initialization");
		String resourceName = getConfigParameter("jndiConfigProviderName", "sso/SSORestResourceReference");
		try {
			CommonPluginConfiguration config = SSORestPluginConfigResourceFactory.getConfiguration(resourceName);
			logger.debug("Initializing from JNDI resource {}", resourceName);
			plugin.startup(config);
			isinitialized = true;
			dolazyinit = false;
		} catch (NamingException ne) {
			logger.error("No JNDI ConfigResource called {} could be retrieved: {}. The plugin is NOT initialized", resourceName,
					ne.getLocalizedMessage());
			isinitialized = false;
			// Clearing the flag hands control back to initialize, which re-arms it for the next
			// request.
			dolazyinit = false;
		}

	}

}
