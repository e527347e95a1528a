/*
 * Bridges a servlet container and the gateway. startup builds the settings, a pooled HTTP
 * connection manager watched by a monitor thread, and a JAX-RS target for the gateway URL.
 * processRequest then sends each request as JSON, answers the gateway's signature and local
 * content requests, and either lets the container handle the request or writes the gateway's
 * response itself. Subclasses supply the target, local file access and the hand-off to the
 * container. startup must run before processRequest, since configuration and gateway are null
 * until then, and shutdown releases the monitor and the pool.
 */
package com.allalin.ssorest.plugin.common;

import com.allalin.ssorest.api.json.gateway.JSonGatewayMessageBodyProvider;
import com.allalin.ssorest.api.json.gateway.JSonGatewayMetadata;
import com.allalin.ssorest.api.json.gateway.JSonGatewayResponse;
import com.allalin.ssorest.api.json.http.JSonHttpRequest;
import com.allalin.ssorest.api.json.http.JSonHttpResponse;
import com.allalin.ssorest.common.http.ApacheHttpClientHelperUtils.ConnectionPoolMonitorThread;
import com.allalin.ssorest.common.metrics.MetricRegistryHelper;
import com.allalin.ssorest.common.utils.CaseInsensitiveSet;
import com.allalin.ssorest.common.utils.Signature;
import com.allalin.ssorest.common.utils.StringUtil;
import com.allalin.ssorest.plugin.common.b64.Base64Content;
import com.allalin.ssorest.plugin.common.b64.Base64ContentProvider;
import com.allalin.ssorest.plugin.filter.version.PluginVersions;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.SignatureException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends each request, as JSON, to the gateway and applies its answer. The container's side
 * (local files, content, passing the request on) comes from the subclass.
 */
public abstract class AbstractHttpServletPlugin<T> implements Base64ContentProvider<T> {

	/**
	 * Name of the parameter that names a properties file read by startup.
	 */
	public static final String CONFIG_FILE_NAME = "configFileName";

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Base64 of local content by URI, shared by all requests, hence a concurrent map.
	 */
	private final Map<String, Base64Content> localContent = new ConcurrentHashMap<>();
	private CommonPluginConfiguration configuration = null;
	private CaseInsensitiveSet filteredHeaders = new CaseInsensitiveSet();
	private PoolingHttpClientConnectionManager connectionManager = null;
	private ConnectionPoolMonitorThread poolMonitor = null;
	private WebTarget gateway = null;

	protected abstract WebTarget createJaxRSWebTarget(URI gatewayUri, HttpClientConnectionManager ccm,
			RequestConfig requestConfig, Class<?>[] providers);

	protected abstract InputStream openLocalFile(String filename) throws IOException;

	protected abstract void passRequestToContainer(HttpServletRequest request, HttpServletResponse response,
			T containerContext) throws ServletException, IOException;

	/**
	 * Starts from the filter parameters. The properties of the configFileName file, where one is
	 * named, come first and the parameters override them.
	 */
	public void startup(Map<String, String> parameters) throws IOException, ServletException {
		// File properties go in first and the parameters are put over them, e.g. gatewayUrl=a in
		// the file and gatewayUrl=b as a parameter give b.
		Map<String, String> settings = new HashMap<>();
		String configFileName = parameters.get(CONFIG_FILE_NAME);
		if (configFileName != null) {
			Properties properties = new Properties();
			try (InputStream is = openLocalFile(configFileName)) {
				// A subclass may return null for a missing file; it becomes a
				// FileNotFoundException.
				if (is == null) {
					throw new FileNotFoundException(configFileName);
				}
				properties.load(is);
			}
			properties.stringPropertyNames().forEach(name -> settings.put(name, properties.getProperty(name)));
		}
		settings.putAll(parameters);
		// Throws an IllegalArgumentException when neither the file nor the parameters set a
		// gatewayUrl.
		startup(new CommonPluginConfiguration(settings));
	}

	public void startup(CommonPluginConfiguration config) throws ServletException {
		PluginVersions.logVersions(logger);
		this.configuration = config;
		// A fresh set, so a second startup does not keep the previous headers.
		filteredHeaders = new CaseInsensitiveSet();
		if (config.getFilteredHeaders() != null) {
			// Split on commas, trimmed, and blank entries skipped: " X-A, ,x-b" gives X-A and x-b,
			// which are matched regardless of case.
			for (String header : config.getFilteredHeaders().split(",")) {
				if (StringUtil.isNotBlank(header)) {
					filteredHeaders.add(header.trim());
				}
			}
		}
		connectionManager = new PoolingHttpClientConnectionManager();
		poolMonitor = new ConnectionPoolMonitorThread(connectionManager);
		poolMonitor.addLifecycleThreadListener(MetricRegistryHelper.getInstance());
		// The monitor runs before the target is built, which is why a bad URL calls shutdown
		// before failing.
		poolMonitor.start();
		try {
			gateway = createJaxRSWebTarget(new URI(config.getGatewayUrl()), connectionManager,
					RequestConfig.custom().build(), new Class<?>[] { JSonGatewayMessageBodyProvider.class });
		} catch (URISyntaxException e) {
			shutdown();
			throw new ServletException("Invalid gateway URL " + config.getGatewayUrl(), e);
		}
		logger.info("Plugin started for gateway {}", config.getGatewayUrl());
	}

	/**
	 * Does nothing for the parts that startup never created.
	 */
	public void shutdown() {
		if (poolMonitor != null) {
			poolMonitor.shutdown();
		}
		if (connectionManager != null) {
			connectionManager.shutdown();
		}
	}

	/**
	 * Sends the request to the gateway, answers its signature and local content requests (each at
	 * most once), then either passes the request to the container (status 100) or writes the
	 * gateway's response to the client.
	 */
	public void processRequest(HttpServletRequest request, HttpServletResponse response, String contextName,
			T containerContext) throws IOException, ServletException, URISyntaxException {
		JSonHttpRequest jsonRequest = new JSonHttpRequest(request, filteredHeaders, configuration.getCookieZone());
		JSonGatewayResponse answer = send(jsonRequest);
		boolean signed = false;
		boolean contentSent = false;
		// Each state is answered at most once; a repeated state or any other state leaves the loop
		// with the current answer. That allows at most three sends: the first, one signed and one
		// with content.
		while (answer.getMetadata() != null) {
			JSonGatewayMetadata metadata = answer.getMetadata();
			if (metadata.getState() == JSonGatewayMetadata.STATE_SIGNATURE_REQUIRED && !signed) {
				signed = true;
				// The gateway's handshake is signed with the shared secret key and sent back with
				// the same request.
				jsonRequest.setMetadata(JSonGatewayMetadata.create().handshake(sign(metadata.getHandshake())));
			} else if (metadata.getState() == JSonGatewayMetadata.STATE_LOCAL_CONTENT_NEEDED && !contentSent) {
				contentSent = true;
				String uri = metadata.getMessage();
				// Sends the base64 content of the requested URI, marked as base64 encoded.
				jsonRequest.setMetadata(JSonGatewayMetadata.create(JSonGatewayMetadata.STATE_LOCAL_CONTENT_NEEDED, uri)
						.payload(getLocalContent(uri, contextName, containerContext).getContent()).base64encoded());
			} else {
				break;
			}
			answer = send(jsonRequest);
		}

		JSonHttpResponse gatewayResponse = answer.getResponse();
		// addHeader keeps every value, so a header with several values reaches the client with all
		// of them.
		gatewayResponse.getHeaders().forEach((name, values) -> values.forEach(value -> response.addHeader(name, value)));
		for (Cookie cookie : gatewayResponse.getCookies()) {
			response.addCookie(cookie);
		}
		// Status 100 means the gateway lets the request through: the attributes the gateway set on
		// its copy of the request are copied to the real one before the container runs.
		if (gatewayResponse.getStatus() == HttpServletResponse.SC_CONTINUE) {
			JSonHttpRequest gatewayRequest = answer.getRequest();
			for (String name : Collections.list(gatewayRequest.getAttributeNames())) {
				request.setAttribute(name, gatewayRequest.getAttribute(name));
			}
			passRequestToContainer(request, response, containerContext);
		} else {
			// The status is set before the body is written, since writing may commit the response.
			response.setStatus(gatewayResponse.getStatus());
			response.getOutputStream().write(gatewayResponse.getBodyContent().getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Blocking JSON POST; the registered message body provider converts in both directions.
	 */
	private JSonGatewayResponse send(JSonHttpRequest jsonRequest) {
		return gateway.request(MediaType.APPLICATION_JSON_TYPE)
				.post(Entity.entity(jsonRequest, MediaType.APPLICATION_JSON_TYPE), JSonGatewayResponse.class);
	}

	/**
	 * HMAC of the challenge with the configured secret key; a SignatureException becomes a
	 * ServletException.
	 */
	private String sign(String challenge) throws ServletException {
		try {
			return Signature.calculateRFC2104HMAC(challenge, configuration.getSecretKey());
		} catch (SignatureException e) {
			throw new ServletException(e);
		}
	}

	/**
	 * The content kept for the uri, read again when stale.
	 */
	private Base64Content getLocalContent(String uri, String contextName, T containerContext) throws IOException {
		// First use reads through getBase64Content and caches the result; a null result throws
		// FileNotFoundException and nothing is cached. Later uses reload the cached entry in place
		// when it reports stale.
		Base64Content content = localContent.get(uri);
		if (content == null) {
			content = getBase64Content(uri, contextName, containerContext);
			if (content == null) {
				throw new FileNotFoundException(uri);
			}
			localContent.put(uri, content);
		} else if (content.isStale()) {
			content.reload();
		}
		return content;
	}
}
