/*
 * Holds a copy of an HTTP request in plain fields and collections, so the request can be
 * serialized and read back without a servlet container. The HttpServletRequest getters answer from
 * those copies. A wrapper is filled from a URL, which sets scheme, host, port, path, query and
 * optionally parameters, or from a live request, which copies nearly every value and keeps the
 * request for the rest. It can also start empty and be built up through the add and set methods.
 * Values with no stored copy are fetched from the kept request when it is present. A body given to
 * setBody takes precedence over the live request's stream for both getInputStream and getReader.
 */
package com.allalin.ssorest.common.http;

import com.allalin.ssorest.common.SSORestException;
import com.allalin.ssorest.common.utils.CaseInsensitiveSet;
import com.allalin.ssorest.common.utils.NameValueParser;
import com.allalin.ssorest.common.utils.StringUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.Principal;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.ReadListener;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

/**
 * A serializable HttpServletRequest that holds its own copy of the request's values. Built from a
 * live request it keeps that request (transient) for what has no stored value: session,
 * dispatcher, async, parts and login. A standalone wrapper gives null or false for those.
 */
public class WebAgentRequestWrapper implements HttpServletRequest, Serializable {
	private static final long serialVersionUID = -5036581245624377129L;

	private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";

	/**
	 * Transient, so a deserialized wrapper has this null and answers like a standalone one. Every
	 * delegating method below checks it for null before calling through.
	 */
	private transient HttpServletRequest request = null;

	private String method;
	private String scheme;
	private String protocol;
	private String serverName;
	/**
	 * Stays -1 until a URL or live request sets it; getRequestURL leaves out any port that is not
	 * above zero.
	 */
	private int serverPort = -1;
	private String requestURI;
	private String queryString;
	private String contextPath = "";
	private String servletPath = "";
	private String localAddr;
	private String localName;
	private int localPort;
	private String remoteAddr;
	private String remoteHost;
	private int remotePort;
	private String authType;
	/**
	 * The default for empty and URL-built wrappers. The live constructor overwrites it with the
	 * request's encoding, which may be null; getReader then falls back to UTF-8.
	 */
	private String characterEncoding = "UTF-8";
	/**
	 * -1 means unknown length, as in the servlet API. getContentLengthLong widens this same int.
	 */
	private int contentLength = -1;
	private String contentType;
	private boolean secure;
	private String requestedSessionId;
	private boolean requestedSessionIdFromCookie;
	private boolean requestedSessionIdFromURL;
	private boolean requestedSessionIdValid;
	/**
	 * When set, it is read instead of the live request's stream by getInputStream and getReader.
	 */
	private byte[] body;

	/**
	 * Keys compare without case, so a lookup for x-trace finds X-Trace. Names that differ only in
	 * case share one list under the first spelling added, and getHeaderNames enumerates in
	 * case-insensitive sorted order.
	 */
	private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Keeps parameter names in first-added order and matches them case-sensitively. A repeated
	 * name appends to one list, so a=1&a=2 gives [1, 2].
	 */
	private final Map<String, List<String>> parameters = new LinkedHashMap<>();
	/**
	 * Values are kept as given. Serializing the wrapper succeeds only if each value is
	 * Serializable; otherwise writeObject throws NotSerializableException.
	 */
	private final Map<String, Object> attributes = new LinkedHashMap<>();
	private final List<Cookie> cookies = new ArrayList<>();
	private final List<Locale> locales = new ArrayList<>();

	public WebAgentRequestWrapper() {
	}

	public WebAgentRequestWrapper(String url, boolean parseParameters) throws SSORestException {
		this(toURL(url), parseParameters);
	}

	/**
	 * Splits the URL into scheme, server name, port, request URI and query string. With
	 * parseParameters, the query's name=value pairs also become parameters.
	 */
	public WebAgentRequestWrapper(URL url, boolean parseParameters) throws SSORestException {
		scheme = url.getProtocol();
		serverName = url.getHost();
		serverPort = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
		requestURI = url.getPath().isEmpty() ? "/" : url.getPath();
		// The query is null when the URL has no ? part. This constructor never sets method or
		// protocol; they stay null until setMethod and setProtocol are called.
		queryString = url.getQuery();
		secure = "https".equalsIgnoreCase(scheme);
		if (parseParameters && StringUtil.isNotBlank(queryString)) {
			try {
				// Each &-separated pair is split by NameValueParser, and both halves are
				// URL-decoded as UTF-8. For example, b=x+y yields parameter b with value "x y".
				for (String pair : queryString.split("&")) {
					NameValueParser nvp = new NameValueParser(pair);
					addParameter(URLDecoder.decode(nvp.getName(), "UTF-8"), URLDecoder.decode(nvp.getValue(), "UTF-8"));
				}
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				throw new SSORestException("Malformed query string in " + url, e);
			}
		}
	}

	public WebAgentRequestWrapper(HttpServletRequest request) {
		this(request, null, null);
	}

	/**
	 * Copies the live request, leaving out the headers named in filterHeaders and, when cookieZone
	 * is not blank, the cookies whose names do not start with it.
	 */
	public WebAgentRequestWrapper(HttpServletRequest request, CaseInsensitiveSet filterHeaders, String cookieZone) {
		this.request = request;
		method = request.getMethod();
		scheme = request.getScheme();
		protocol = request.getProtocol();
		serverName = request.getServerName();
		serverPort = request.getServerPort();
		requestURI = request.getRequestURI();
		queryString = request.getQueryString();
		contextPath = request.getContextPath();
		servletPath = request.getServletPath();
		localAddr = request.getLocalAddr();
		localName = request.getLocalName();
		localPort = request.getLocalPort();
		remoteAddr = request.getRemoteAddr();
		remoteHost = request.getRemoteHost();
		remotePort = request.getRemotePort();
		authType = request.getAuthType();
		// May be null when the request declares no encoding, which replaces the UTF-8 default.
		characterEncoding = request.getCharacterEncoding();
		contentLength = request.getContentLength();
		contentType = request.getContentType();
		secure = request.isSecure();
		requestedSessionId = request.getRequestedSessionId();
		requestedSessionIdFromCookie = request.isRequestedSessionIdFromCookie();
		requestedSessionIdFromURL = request.isRequestedSessionIdFromURL();
		requestedSessionIdValid = request.isRequestedSessionIdValid();
		// Each value of a repeated header is added separately, so the whole list survives. A
		// filtered name is skipped before any of its values is read.
		for (String name : Collections.list(request.getHeaderNames())) {
			if (filterHeaders == null || !filterHeaders.contains(name)) {
				for (String value : Collections.list(request.getHeaders(name))) {
					addHeader(name, value);
				}
			}
		}
		// The container gives each name's values as one array; they are appended in array order.
		for (Map.Entry<String, String[]> param : request.getParameterMap().entrySet()) {
			for (String value : param.getValue()) {
				addParameter(param.getKey(), value);
			}
		}
		// Attribute values are stored by reference, not cloned.
		for (String name : Collections.list(request.getAttributeNames())) {
			attributes.put(name, request.getAttribute(name));
		}
		// getCookies returns null when the request carries no cookies, hence the guard. With
		// cookieZone SSO, SSOSESSION is kept and OTHER is dropped; the prefix match is
		// case-sensitive.
		if (request.getCookies() != null) {
			for (Cookie cookie : request.getCookies()) {
				if (!StringUtil.isNotBlank(cookieZone) || cookie.getName().startsWith(cookieZone)) {
					cookies.add(cookie);
				}
			}
		}
		locales.addAll(Collections.list(request.getLocales()));
	}

	private static URL toURL(String url) throws SSORestException {
		try {
			return new URL(url);
		} catch (MalformedURLException e) {
			throw new SSORestException("Malformed request URL " + url, e);
		}
	}

	/**
	 * True for a POST whose body is a url-encoded form.
	 */
	public boolean isFormPost() {
		// The method compare ignores case and the content type is lower-cased first. So
		// "application/x-www-form-urlencoded; charset=UTF-8" also counts, while a null method or
		// content type gives false.
		return "POST".equalsIgnoreCase(method) && contentType != null
				&& contentType.toLowerCase(Locale.ROOT).startsWith(FORM_CONTENT_TYPE);
	}

	/**
	 * Appends rather than replaces, creating the list on first use. Lookup goes through the
	 * case-insensitive map.
	 */
	public void addHeader(String name, String value) {
		headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
	}

	/**
	 * Appends rather than replaces, so adding a name twice gives getParameterValues two entries in
	 * call order.
	 */
	public void addParameter(String name, String value) {
		parameters.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
	}

	public void addCookie(Cookie cookie) {
		cookies.add(cookie);
	}

	/**
	 * The array is stored as given, not copied, so later changes to it show up in getInputStream
	 * and getReader.
	 */
	public void setBody(byte[] body) {
		this.body = body;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public void setServletPath(String servletPath) {
		this.servletPath = servletPath;
	}

	public void setLocalAddr(String localAddr) {
		this.localAddr = localAddr;
	}

	public void setLocalName(String localName) {
		this.localName = localName;
	}

	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}

	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	@Override
	public String getMethod() {
		return method;
	}

	@Override
	public String getScheme() {
		return scheme;
	}

	@Override
	public String getProtocol() {
		return protocol;
	}

	@Override
	public String getServerName() {
		return serverName;
	}

	@Override
	public int getServerPort() {
		return serverPort;
	}

	@Override
	public String getRequestURI() {
		return requestURI;
	}

	/**
	 * Scheme, server, port (left out when it is the scheme's default) and request URI, without the
	 * query.
	 */
	@Override
	public StringBuffer getRequestURL() {
		StringBuffer url = new StringBuffer().append(scheme).append("://").append(serverName);
		boolean defaultPort = ("http".equalsIgnoreCase(scheme) && serverPort == 80)
				|| ("https".equalsIgnoreCase(scheme) && serverPort == 443);
		// A port of 0 or -1, as in an empty wrapper, is left out as well as the scheme's default.
		if (serverPort > 0 && !defaultPort) {
			url.append(':').append(serverPort);
		}
		return url.append(requestURI);
	}

	@Override
	public String getQueryString() {
		return queryString;
	}

	@Override
	public String getContextPath() {
		return contextPath;
	}

	@Override
	public String getServletPath() {
		return servletPath;
	}

	@Override
	public String getPathInfo() {
		// Path info is not stored, so only a wrapper still holding the live request can answer.
		return request != null ? request.getPathInfo() : null;
	}

	@Override
	public String getPathTranslated() {
		return request != null ? request.getPathTranslated() : null;
	}

	@Override
	public String getLocalAddr() {
		return localAddr;
	}

	@Override
	public String getLocalName() {
		return localName;
	}

	@Override
	public int getLocalPort() {
		return localPort;
	}

	@Override
	public String getRemoteAddr() {
		return remoteAddr;
	}

	@Override
	public String getRemoteHost() {
		return remoteHost;
	}

	@Override
	public int getRemotePort() {
		return remotePort;
	}

	@Override
	public String getAuthType() {
		return authType;
	}

	@Override
	public String getRemoteUser() {
		return request != null ? request.getRemoteUser() : null;
	}

	@Override
	public Principal getUserPrincipal() {
		return request != null ? request.getUserPrincipal() : null;
	}

	@Override
	public boolean isUserInRole(String role) {
		return request != null && request.isUserInRole(role);
	}

	@Override
	public String getCharacterEncoding() {
		return characterEncoding;
	}

	/**
	 * Stores the name without checking it. An unknown name fails only later, when getReader's
	 * InputStreamReader throws UnsupportedEncodingException.
	 */
	@Override
	public void setCharacterEncoding(String characterEncoding) throws UnsupportedEncodingException {
		this.characterEncoding = characterEncoding;
	}

	@Override
	public int getContentLength() {
		return contentLength;
	}

	@Override
	public long getContentLengthLong() {
		return contentLength;
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public boolean isSecure() {
		return secure;
	}

	@Override
	public String getHeader(String name) {
		return first(headers.get(name));
	}

	private static String first(List<String> values) {
		// Null covers a name never added; the empty check covers a list with no values.
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	@Override
	public Enumeration<String> getHeaders(String name) {
		// getOrDefault makes an absent name give an empty enumeration rather than null.
		return Collections.enumeration(headers.getOrDefault(name, Collections.emptyList()));
	}

	@Override
	public Enumeration<String> getHeaderNames() {
		return Collections.enumeration(headers.keySet());
	}

	@Override
	public int getIntHeader(String name) {
		String value = getHeader(name);
		// Gives -1 for an absent header, per the servlet API. A non-numeric value makes
		// Integer.parseInt throw NumberFormatException.
		return value == null ? -1 : Integer.parseInt(value);
	}

	@Override
	public long getDateHeader(String name) {
		String value = getHeader(name);
		// Accepts only the RFC 1123 form and returns epoch milliseconds. Any other form throws
		// DateTimeParseException.
		return value == null ? -1L
				: ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
	}

	@Override
	public String getParameter(String name) {
		return first(parameters.get(name));
	}

	@Override
	public String[] getParameterValues(String name) {
		List<String> values = parameters.get(name);
		// Null for an absent name. Otherwise returns a new array, so changes to it do not reach
		// the stored list.
		return values == null ? null : values.toArray(new String[0]);
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(parameters.keySet());
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		// Builds a new map and new arrays on every call, in the stored name order. Edits to the
		// result leave the wrapper unchanged.
		Map<String, String[]> map = new LinkedHashMap<>();
		parameters.forEach((name, values) -> map.put(name, values.toArray(new String[0])));
		return map;
	}

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		// Enumerates a copy of the names, so callers may set or remove attributes while
		// enumerating.
		return Collections.enumeration(new ArrayList<>(attributes.keySet()));
	}

	@Override
	public void setAttribute(String name, Object value) {
		// A null value removes the name, as the servlet API's setAttribute contract requires.
		if (value == null) {
			removeAttribute(name);
		} else {
			attributes.put(name, value);
		}
	}

	@Override
	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	/**
	 * Null when there are no cookies, as the servlet API has it.
	 */
	@Override
	public Cookie[] getCookies() {
		return cookies.isEmpty() ? null : cookies.toArray(new Cookie[0]);
	}

	@Override
	public Locale getLocale() {
		// Falls back to the JVM default locale when no locale was copied.
		return locales.isEmpty() ? Locale.getDefault() : locales.get(0);
	}

	@Override
	public Enumeration<Locale> getLocales() {
		return Collections.enumeration(locales);
	}

	@Override
	public String getRequestedSessionId() {
		return requestedSessionId;
	}

	@Override
	public boolean isRequestedSessionIdValid() {
		return requestedSessionIdValid;
	}

	@Override
	public boolean isRequestedSessionIdFromCookie() {
		return requestedSessionIdFromCookie;
	}

	@Override
	public boolean isRequestedSessionIdFromURL() {
		return requestedSessionIdFromURL;
	}

	@Override
	@Deprecated
	public boolean isRequestedSessionIdFromUrl() {
		// A deprecated alias that answers from the same field as isRequestedSessionIdFromURL.
		return requestedSessionIdFromURL;
	}

	/**
	 * The body set on this wrapper, or else the live request's stream.
	 */
	@Override
	public ServletInputStream getInputStream() throws IOException {
		// A body set on the wrapper wins even when a live request is held.
		if (body == null && request != null) {
			return request.getInputStream();
		}
		// Makes a fresh stream over the same array on each call, so the stored body can be read
		// again from the start. With no body the stream is empty and read returns -1 at once.
		final ByteArrayInputStream in = new ByteArrayInputStream(body == null ? new byte[0] : body);
		return new ServletInputStream() {
			@Override
			public int read() {
				return in.read();
			}

			@Override
			public boolean isFinished() {
				// True once every byte of the array has been read.
				return in.available() == 0;
			}

			@Override
			public boolean isReady() {
				// The bytes are in memory, so a read never blocks; asynchronous reading through a
				// ReadListener is refused.
				return true;
			}

			@Override
			public void setReadListener(ReadListener readListener) {
				throw new IllegalStateException("Not an asynchronous request");
			}
		};
	}

	@Override
	public BufferedReader getReader() throws IOException {
		if (body == null && request != null) {
			return request.getReader();
		}
		// Decodes the bytes from getInputStream, using UTF-8 when the encoding is null, as after
		// copying a request that declared none.
		return new BufferedReader(new InputStreamReader(getInputStream(),
				characterEncoding == null ? "UTF-8" : characterEncoding));
	}

	@Override
	public HttpSession getSession(boolean create) {
		return request != null ? request.getSession(create) : null;
	}

	@Override
	public HttpSession getSession() {
		return request != null ? request.getSession() : null;
	}

	@Override
	public String changeSessionId() {
		return request != null ? request.changeSessionId() : null;
	}

	@Override
	public boolean authenticate(HttpServletResponse response) throws IOException, ServletException {
		return request != null && request.authenticate(response);
	}

	@Override
	public void login(String username, String password) throws ServletException {
		if (request != null) {
			request.login(username, password);
		}
	}

	@Override
	public void logout() throws ServletException {
		if (request != null) {
			request.logout();
		}
	}

	@Override
	public Collection<Part> getParts() throws IOException, ServletException {
		return request != null ? request.getParts() : null;
	}

	@Override
	public Part getPart(String name) throws IOException, ServletException {
		return request != null ? request.getPart(name) : null;
	}

	@Override
	public <U extends HttpUpgradeHandler> U upgrade(Class<U> handlerClass) throws IOException, ServletException {
		return request != null ? request.upgrade(handlerClass) : null;
	}

	@Override
	public RequestDispatcher getRequestDispatcher(String path) {
		return request != null ? request.getRequestDispatcher(path) : null;
	}

	@Override
	@Deprecated
	public String getRealPath(String path) {
		// Resolved through the held request's servlet context.
		return request != null ? request.getServletContext().getRealPath(path) : null;
	}

	@Override
	public ServletContext getServletContext() {
		return request != null ? request.getServletContext() : null;
	}

	@Override
	public AsyncContext startAsync() {
		return request != null ? request.startAsync() : null;
	}

	@Override
	public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) {
		return request != null ? request.startAsync(servletRequest, servletResponse) : null;
	}

	@Override
	public boolean isAsyncStarted() {
		return request != null && request.isAsyncStarted();
	}

	@Override
	public boolean isAsyncSupported() {
		return request != null && request.isAsyncSupported();
	}

	@Override
	public AsyncContext getAsyncContext() {
		return request != null ? request.getAsyncContext() : null;
	}

	@Override
	public DispatcherType getDispatcherType() {
		return request != null ? request.getDispatcherType() : null;
	}
}
