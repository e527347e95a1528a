/*
 * Builds a version label from the web application's manifest once, when the filter is initialized,
 * and attaches it to each request the filter handles. initialize sets the shared buildVersion
 * field, and doHttpFilter reads it on every request.
 */
package com.allalin.ssorest.common.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This filter reads the version number from the MANIFEST.MF and sets it
 * as a request attribute
 * 
 *
 */
public class StaticContentVersionFilter extends AbstractHttpServletFilterBase {

	private static final String META_INF_PATH = "/META-INF/MANIFEST.MF";

	private static final String IMPLEMENTATION_VERSION_ATTR = "Implementation-Version";

	private static final String IMPLEMENTATION_BUILD = "Implementation-Build";
	/**
	 * Stays null if the manifest is absent or cannot be read, so requests then carry a null
	 * attribute.
	 */
	private String buildVersion = null;
	Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Set the content build attribute on the request
	 */
	@Override
	public final void doHttpFilter(HttpServletRequest request, HttpServletResponse response, FilterChain fc)
			throws IOException, ServletException {
		// Set before the chain continues, so later filters and the target resource can read it.
		request.setAttribute("contentBuildVersion", buildVersion);
		if (logger.isTraceEnabled()) {
			logger.trace("Setting buildVersion to {} for resource {}", buildVersion, request.getRequestURI());
		}
		fc.doFilter(request, response);
	}

	@Override
	protected void initialize() throws ServletException {
		logger.info("Initializing");
		// Read the manifest file
		// The path is resolved against the web application's context root, not the classpath.
		try (InputStream is = getFilterConfig().getServletContext().getResourceAsStream(META_INF_PATH)) {
			if (is == null) {
				logger.warn("Manifest not found - not versioning static files");
			}
			else {
				Manifest mf = new Manifest();
				mf.read(is);
				Attributes atts = mf.getMainAttributes();
				String versionStr = atts.getValue(IMPLEMENTATION_VERSION_ATTR);
				String buildStr = atts.getValue(IMPLEMENTATION_BUILD);
				if (versionStr != null && buildStr != null) {
					// For example, version "2.3" and build "41" give "2.3-41".
					buildVersion = versionStr + "-" + buildStr;
				}
				else {
					// The random suffix is drawn anew on each initialization, so the label changes
					// across restarts.
					buildVersion = "1.0-SNAPSHOT-" + new Random().nextInt(100000);
				}
				logger.info("Application version set to: {}", buildVersion);
			}
		}
		catch (IOException e) {
			// Logged and not rethrown, so the filter still starts, with a null label.
			logger.error("I/O Exception reading manifest: {}", e.getMessage());
		}
	}

	@Override
	public void destroy() {
		// Not implemented
	}
}
