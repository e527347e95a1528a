/*
 * Checks that HTTP requests, responses and gateway responses keep their values when written to
 * JSON and read back. The request case sends a real POST to an embedded Jetty server. The server's
 * servlet turns the live request into JSON, and the test parses that JSON and checks each value.
 * The response and gateway cases build their messages in memory, and the gateway case passes
 * through its JAX-RS message body provider. A last case checks that malformed JSON is refused.
 */
package com.allalin.ssorest.api.json.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.allalin.ssorest.api.json.gateway.JSonGatewayMessageBodyProvider;
import com.allalin.ssorest.api.json.gateway.JSonGatewayMetadata;
import com.allalin.ssorest.api.json.gateway.JSonGatewayResponse;
import com.allalin.ssorest.common.http.FriendlyCookie;
import com.allalin.ssorest.common.http.WebAgentResponseWrapper;
import com.allalin.ssorest.common.utils.CaseInsensitiveSet;
import com.google.gson.JsonParseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Scanner;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MediaType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

public class HttpMessagesTest {

	/** Answers with the JSON of the request it got, as the plugin builds it. */
	public static class EchoServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// Attributes are set before the copy is made so they travel in the JSON. The integer
			// 42 comes back as the string "42", as asserted below.
			req.setAttribute("label", "x");
			req.setAttribute("answer", 42);
			// The client sends X-Secret and the test expects it gone after the round trip. Cookie
			// zone SSO keeps SSOSESSION and drops OTHER.
			CaseInsensitiveSet filtered = new CaseInsensitiveSet();
			filtered.add("x-secret");
			resp.getWriter().print(JSonHttpRequest.toJson(new JSonHttpRequest(req, filtered, "SSO")));
		}
	}

	@Test
	public void requestFromALiveServletRequestSurvivesJson() throws Exception {
		// Port 0 lets the server pick a free port, which is read back from the connector once the
		// server has started.
		Server server = new Server(0);
		ServletContextHandler context = new ServletContextHandler(server, "/ctx");
		context.addServlet(new ServletHolder(new EchoServlet()), "/echo/*");
		server.start();
		try {
			int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			String url = "http://localhost:" + port + "/ctx/echo/path";
			HttpURLConnection connection = (HttpURLConnection) new URL(url + "?q=1").openConnection();
			// Enabling output makes HttpURLConnection send a POST. Together with the form content
			// type, that makes isFormPost true.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("X-Secret", "hidden");
			connection.setRequestProperty("X-Trace", "t-1");
			connection.setRequestProperty("Cookie", "SSOSESSION=abc; OTHER=zzz");
			try (OutputStream out = connection.getOutputStream()) {
				// This body gives parameter a the values 1 and 2, and b the value "x y" decoded
				// from x+y. The q=1 pair stays in the query string.
				out.write("a=1&a=2&b=x+y".getBytes(StandardCharsets.UTF_8));
			}
			String json;
			try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
				// Delimiting on the start of input makes next() return the whole response as one
				// token.
				json = scanner.useDelimiter("\\A").next();
			}

			JSonHttpRequest request = JSonHttpRequest.fromJson(json);
			assertEquals("POST", request.getMethod());
			// The expected URL has no query and keeps the port, because the random port is not 80.
			assertEquals(url, request.getRequestURL().toString());
			assertEquals("q=1", request.getQueryString());
			assertEquals("/ctx", request.getContextPath());
			assertEquals("/echo", request.getServletPath());
			assertEquals(port, request.getLocalPort());
			assertTrue(request.isFormPost());
			assertArrayEquals(new String[] { "1", "2" }, request.getParameterValues("a"));
			assertEquals("x y", request.getParameter("b"));
			assertNull(request.getHeader("X-Secret"));
			assertEquals("t-1", request.getHeader("x-trace"));
			assertEquals(1, request.getCookies().length);
			assertEquals("abc", request.getCookies()[0].getValue());
			assertEquals("x", request.getAttribute("label"));
			assertEquals("42", request.getAttribute("answer"));

			// The body is encoded with the characterEncoding that the same JSON carries.
			JSonHttpRequest latin = JSonHttpRequest.fromJson("{\"url\":\"http://localhost/p\",\"method\":\"POST\","
					+ "\"scheme\":\"http\",\"protocol\":\"HTTP/1.1\",\"characterEncoding\":\"ISO-8859-1\",\"body\":\"h\u00e9\"}");
			assertEquals("h\u00e9", latin.getReader().readLine());
		} finally {
			server.stop();
		}
	}

	@Test
	public void responseSurvivesJson() throws IOException {
		JSonHttpResponse response = new JSonHttpResponse();
		response.setStatus(401);
		response.setContentType("text/html;charset=UTF-8");
		response.addHeader("X-A", "1");
		// Repeated addHeader calls keep both values in order.
		response.addHeader("X-A", "2");
		FriendlyCookie cookie = new FriendlyCookie("SSOSESSION", "s-1");
		cookie.setPath("/");
		cookie.setMaxAge(60);
		cookie.setHttpOnly(true);
		response.addCookie(cookie);
		response.setAttribute("group", "a");
		// Setting the same attribute twice keeps both values, which come back as [a, b].
		response.setAttribute("group", "b");
		response.getWriter().print("héllo");

		WebAgentResponseWrapper back = JSonHttpResponse.fromJson(JSonHttpResponse.toJson(response));
		assertEquals(401, back.getStatus());
		assertEquals("text/html;charset=UTF-8", back.getContentType());
		assertEquals(Arrays.asList("1", "2"), back.getHeaders().get("X-A"));
		Iterator<Cookie> cookies = back.getCookies().iterator();
		Cookie backCookie = cookies.next();
		assertFalse(cookies.hasNext());
		assertEquals("SSOSESSION=s-1 / 60 true", backCookie.getName() + "=" + backCookie.getValue() + " "
				+ backCookie.getPath() + " " + backCookie.getMaxAge() + " " + backCookie.isHttpOnly());
		assertEquals(Arrays.asList("a", "b"), back.getAttributes().get("group"));
		assertEquals("héllo", back.getBodyContent());
		// The length is 6, not 5, because the é in héllo takes two bytes in UTF-8.
		assertEquals(6, ((JSonHttpResponse) back).getContentLength());
	}

	@Test
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void gatewayResponseWithMetadataThroughItsProvider() throws Exception {
		JSonHttpRequest request = new JSonHttpRequest("https://example.org/app/page?x=1");
		// Method and protocol are set explicitly on top of what the URL supplies.
		request.setMethod("GET");
		request.setProtocol("HTTP/1.1");
		JSonHttpResponse response = new JSonHttpResponse();
		response.setStatus(100);
		// The metadata carries a state, a path and a base64 payload, and it must come back equal.
		JSonGatewayResponse answer = new JSonGatewayResponse(request, response).metadata(JSonGatewayMetadata
				.create(JSonGatewayMetadata.STATE_LOCAL_CONTENT_NEEDED, "/WEB-INF/login.html").payload("PGI+").base64encoded().v3());

		// The provider is declared for response wrappers; JAX-RS hands it the gateway response raw.
		JSonGatewayMessageBodyProvider provider = new JSonGatewayMessageBodyProvider();
		assertTrue(provider.isWriteable(JSonHttpRequest.class, JSonHttpRequest.class, null, MediaType.APPLICATION_JSON_TYPE));
		assertTrue(provider.isReadable(JSonGatewayResponse.class, JSonGatewayResponse.class, null, MediaType.APPLICATION_JSON_TYPE));
		assertFalse(provider.isReadable(String.class, String.class, null, MediaType.APPLICATION_JSON_TYPE));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		provider.writeTo(answer, JSonGatewayResponse.class, JSonGatewayResponse.class, null, MediaType.APPLICATION_JSON_TYPE, null, out);
		JSonGatewayResponse back = (JSonGatewayResponse) provider.readFrom(JSonGatewayResponse.class,
				JSonGatewayResponse.class, null, MediaType.APPLICATION_JSON_TYPE, null, new ByteArrayInputStream(out.toByteArray()));

		assertEquals(answer.getMetadata(), back.getMetadata());
		// The read request's URL drops both the query and the port, while x=1 is still available
		// as a parameter.
		assertEquals("https://example.org/app/page", back.getRequest().getRequestURL().toString());
		assertEquals("1", back.getRequest().getParameter("x"));
		assertEquals(100, back.getResponse().getStatus());
		// With metadata set to null, a JSON round trip keeps it null.
		assertNull(JSonGatewayResponse.fromJson(JSonGatewayResponse.toJson(answer.metadata(null))).getMetadata());
	}

	@Test
	public void malformedMessagesAreRefused() {
		// The three inputs lack a url, carry an unparseable url, or are cut off. Each must raise
		// JsonParseException.
		for (String json : Arrays.asList("{\"method\":\"GET\",\"scheme\":\"http\",\"protocol\":\"HTTP/1.1\"}",
				"{\"url\":\"not a url\",\"method\":\"GET\",\"scheme\":\"http\",\"protocol\":\"HTTP/1.1\"}", "{\"url\":")) {
			try {
				JSonHttpRequest.fromJson(json);
				throw new AssertionError("accepted " + json);
			} catch (JsonParseException expected) {
				// refused
			}
		}
		try {
			// A gateway response without a request member fails with NullPointerException rather
			// than a parse error.
			JSonGatewayResponse.fromJson("{\"response\":{\"status\":200}}");
			throw new AssertionError("accepted a gateway response without request");
		} catch (NullPointerException expected) {
			// the request member is required
		}
	}
}
