/*
 * Records in memory everything a servlet or filter does to a response instead of sending it, so
 * the caller can read status, headers, cookies, attributes and body afterwards through the
 * getters. Header names are matched regardless of case through findName, and the content type
 * lives in the same header map. Bytes from the output stream and from the lazily made writer land
 * in one buffer; getBodyContent, flushBuffer and resetBuffer flush the writer first so its pending
 * text is included.
 */
package com.allalin.ssorest.common.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * An HttpServletResponse that records what is done to it: status, headers, cookies, attributes and
 * the body. The content type is kept as the Content-Type header.
 */
public class WebAgentResponseWrapper implements HttpServletResponse {

	private static final String CONTENT_TYPE = "Content-Type";

	private int status = SC_OK;
	/**
	 * A plain HashMap with case-sensitive keys; findName supplies the case-insensitivity by
	 * reusing a stored spelling, so addHeader("content-type", ...) after setContentType joins the
	 * "Content-Type" list.
	 */
	private final HashMap<String, Vector<String>> headers = new HashMap<>();
	private final List<Cookie> cookies = new ArrayList<>();
	private final HashMap<String, Vector<String>> attributes = new HashMap<>();
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();
	private PrintWriter writer = null;
	/**
	 * Only reported back; the writer and getBodyContent use UTF-8 whatever is set here.
	 */
	private String characterEncoding = StandardCharsets.UTF_8.name();
	private int contentLength = -1;
	private int bufferSize = 0;
	private Locale locale = Locale.getDefault();

	public WebAgentResponseWrapper() {
	}

	/**
	 * Starts from the given response's status and headers.
	 */
	public WebAgentResponseWrapper(HttpServletResponse response) {
		// Only status and headers are copied, since HttpServletResponse offers no getters for the
		// source response's cookies or body.
		status = response.getStatus();
		for (String name : response.getHeaderNames()) {
			for (String value : response.getHeaders(name)) {
				addHeader(name, value);
			}
		}
	}

	/**
	 * Sets the status and writes the message as the body.
	 */
	public WebAgentResponseWrapper error(int sc, String message) throws IOException {
		setStatus(sc);
		if (message != null) {
			body.write(message.getBytes(StandardCharsets.UTF_8));
		}
		return this;
	}

	public HashMap<String, Vector<String>> getHeaders() {
		return headers;
	}

	public Iterable<Cookie> getCookies() {
		return cookies;
	}

	public HashMap<String, Vector<String>> getAttributes() {
		return attributes;
	}

	/**
	 * Adds a value to the attribute's values.
	 */
	public void setAttribute(String name, String value) {
		attributes.computeIfAbsent(name, k -> new Vector<>()).add(value);
	}

	/**
	 * The body written so far, as UTF-8 text.
	 */
	public String getBodyContent() {
		flushWriter();
		return new String(body.toByteArray(), StandardCharsets.UTF_8);
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public void setStatus(int sc) {
		this.status = sc;
	}

	@Override
	@Deprecated
	public void setStatus(int sc, String sm) {
		setStatus(sc);
	}

	@Override
	public void sendError(int sc, String msg) throws IOException {
		error(sc, msg);
	}

	@Override
	public void sendError(int sc) throws IOException {
		// Only the status changes; no body is written, unlike sendError with a message.
		setStatus(sc);
	}

	@Override
	public void sendRedirect(String location) throws IOException {
		// Uses 302 Found and replaces any earlier Location header.
		setStatus(SC_FOUND);
		setHeader("Location", location);
	}

	private String findName(String name) {
		// Linear scan over the stored names; when none matches ignoring case, the name as given
		// becomes a new key.
		for (String key : headers.keySet()) {
			if (key.equalsIgnoreCase(name)) {
				return key;
			}
		}
		return name;
	}

	@Override
	public void addHeader(String name, String value) {
		headers.computeIfAbsent(findName(name), k -> new Vector<>()).add(value);
	}

	@Override
	public void setHeader(String name, String value) {
		// The old entry is removed first, so the new value is stored under the caller's spelling;
		// a null value only removes, so setContentType(null) clears the content type.
		headers.remove(findName(name));
		if (value != null) {
			addHeader(name, value);
		}
	}

	@Override
	public void addIntHeader(String name, int value) {
		addHeader(name, Integer.toString(value));
	}

	@Override
	public void setIntHeader(String name, int value) {
		setHeader(name, Integer.toString(value));
	}

	private static String formatDate(long date) {
		// Always formatted in UTC as RFC 1123 text, the form the request wrapper's getDateHeader
		// parses.
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(date).atZone(ZoneOffset.UTC));
	}

	@Override
	public void addDateHeader(String name, long date) {
		addHeader(name, formatDate(date));
	}

	@Override
	public void setDateHeader(String name, long date) {
		setHeader(name, formatDate(date));
	}

	@Override
	public boolean containsHeader(String name) {
		return headers.containsKey(findName(name));
	}

	@Override
	public String getHeader(String name) {
		Vector<String> values = headers.get(findName(name));
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	@Override
	public Collection<String> getHeaders(String name) {
		Vector<String> values = headers.get(findName(name));
		// Returns a copy, so changing the collection leaves the header's stored values untouched.
		return values == null ? Collections.<String>emptyList() : new ArrayList<>(values);
	}

	@Override
	public Collection<String> getHeaderNames() {
		return new ArrayList<>(headers.keySet());
	}

	@Override
	public void addCookie(Cookie cookie) {
		cookies.add(cookie);
	}

	@Override
	public String getContentType() {
		return getHeader(CONTENT_TYPE);
	}

	@Override
	public void setContentType(String type) {
		setHeader(CONTENT_TYPE, type);
	}

	public int getContentLength() {
		return contentLength;
	}

	@Override
	public void setContentLength(int len) {
		this.contentLength = len;
	}

	@Override
	public void setContentLengthLong(long len) {
		this.contentLength = (int) len;
	}

	@Override
	public String getCharacterEncoding() {
		return characterEncoding;
	}

	@Override
	public void setCharacterEncoding(String charset) {
		this.characterEncoding = charset;
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		// Each call returns a new stream, but every one writes straight into the same body buffer
		// with no buffering of its own.
		return new ServletOutputStream() {
			@Override
			public void write(int b) {
				body.write(b);
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setWriteListener(WriteListener writeListener) {
				throw new IllegalStateException("Not an asynchronous response");
			}
		};
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		if (writer == null) {
			// Made once and reused; it buffers, so its text reaches body only after a flush.
			writer = new PrintWriter(new OutputStreamWriter(body, StandardCharsets.UTF_8));
		}
		return writer;
	}

	@Override
	public void setBufferSize(int size) {
		this.bufferSize = size;
	}

	@Override
	public int getBufferSize() {
		return bufferSize;
	}

	@Override
	public void flushBuffer() throws IOException {
		flushWriter();
	}

	@Override
	public void resetBuffer() {
		flushWriter();
		body.reset();
	}

	private void flushWriter() {
		if (writer != null) {
			writer.flush();
		}
	}

	@Override
	public boolean isCommitted() {
		// Nothing is ever sent, so the response never counts as committed and reset stays allowed.
		return false;
	}

	@Override
	public void reset() {
		// Clears body, status, headers and cookies, but leaves attributes, content length,
		// encoding, locale and buffer size as they were.
		resetBuffer();
		status = SC_OK;
		headers.clear();
		cookies.clear();
	}

	@Override
	public void setLocale(Locale loc) {
		this.locale = loc;
	}

	@Override
	public Locale getLocale() {
		return locale;
	}

	@Override
	public String encodeURL(String url) {
		// Returned unchanged; no session ID is ever added to URLs.
		return url;
	}

	@Override
	public String encodeRedirectURL(String url) {
		return url;
	}

	@Override
	@Deprecated
	public String encodeUrl(String url) {
		return url;
	}

	@Override
	@Deprecated
	public String encodeRedirectUrl(String url) {
		return url;
	}
}
