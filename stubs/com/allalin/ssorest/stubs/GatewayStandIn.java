/*
 * Stand-in for the sign-in gateway (a sign-in service is not rebuilt here): a small HTTP server
 * that lets the plugin run. It reads each request with the project's JSON classes and answers:
 * a signature challenge until the plugin answers one with the right HMAC of the shared secret,
 * the login page (asked of the plugin as local content) at a login URL, a session cookie for a
 * known user and password, and "go on" (100) for unprotected paths and signed-in sessions.
 *
 * Run: GatewayStandIn <port> <secret> <user:password[,user:password...]>
 */
package com.allalin.ssorest.stubs;

import com.allalin.ssorest.api.json.gateway.JSonGatewayMetadata;
import com.allalin.ssorest.api.json.gateway.JSonGatewayResponse;
import com.allalin.ssorest.api.json.http.JSonHttpRequest;
import com.allalin.ssorest.api.json.http.JSonHttpResponse;
import com.allalin.ssorest.common.http.FriendlyCookie;
import com.allalin.ssorest.common.utils.Signature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class GatewayStandIn {

	public static final String SESSION_COOKIE = "SSOSESSION";
	public static final String LOGIN_PAGE = "/WEB-INF/login.html";

	private final HttpServer server;
	private final String secret;
	private final Map<String, String> users = new HashMap<>();
	private final Set<String> challenges = ConcurrentHashMap.newKeySet();
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();
	private volatile boolean signed = false;

	public GatewayStandIn(int port, String secret, String users) throws IOException {
		this.secret = secret;
		for (String user : users.split(",")) {
			String[] pair = user.split(":", 2);
			this.users.put(pair[0], pair[1]);
		}
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		GatewayStandIn gateway = new GatewayStandIn(Integer.parseInt(args[0]), args[1], args[2]);
		gateway.start();
		System.out.println("Gateway stand-in listening on port " + args[0]);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		JSonGatewayResponse answer;
		try {
			answer = answer(JSonHttpRequest.fromJson(new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).lines()
				.collect(Collectors.joining("\n"))));
		} catch (Exception e) {
			byte[] message = e.toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(HttpServletResponse.SC_BAD_REQUEST, message.length);
			exchange.getResponseBody().write(message);
			exchange.close();
			return;
		}
		byte[] json = JSonGatewayResponse.toJson(answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(HttpServletResponse.SC_OK, json.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(json);
		}
	}

	private JSonGatewayResponse answer(JSonHttpRequest request) throws Exception {
		JSonGatewayMetadata metadata = request.getMetadata();
		if (!signed) {
			if (metadata == null || metadata.getHandshake() == null) {
				String challenge = UUID.randomUUID().toString() + random.nextLong();
				challenges.add(challenge);
				return reply(request, new JSonHttpResponse(), JSonGatewayMetadata
						.create(JSonGatewayMetadata.STATE_SIGNATURE_REQUIRED).handshake(challenge));
			}
			if (!answersChallenge(metadata.getHandshake())) {
				return reply(request, new JSonHttpResponse().error(HttpServletResponse.SC_FORBIDDEN, "Wrong signature"), null);
			}
			signed = true;
		}

		String path = request.getRequestURI();
		if (path.endsWith("/login")) {
			return login(request, path);
		}
		int protectedAt = path.indexOf("/protected/");
		if (protectedAt < 0) {
			return goOn(request, null);
		}
		String user = sessionUser(request);
		if (user != null) {
			return goOn(request, user);
		}
		return redirect(request, path.substring(0, protectedAt) + "/login", null);
	}

	private boolean answersChallenge(String handshake) throws Exception {
		for (String challenge : challenges) {
			if (Signature.calculateRFC2104HMAC(challenge, secret).equals(handshake)) {
				challenges.remove(challenge);
				return true;
			}
		}
		return false;
	}

	private JSonGatewayResponse login(JSonHttpRequest request, String path) throws Exception {
		int status = HttpServletResponse.SC_OK;
		if ("POST".equalsIgnoreCase(request.getMethod())) {
			String user = request.getParameter("username");
			String password = request.getParameter("password");
			if (user != null && !user.isEmpty() && password != null && password.equals(users.get(user))) {
				String session = UUID.randomUUID().toString();
				sessions.put(session, user);
				FriendlyCookie cookie = new FriendlyCookie(SESSION_COOKIE, session);
				cookie.setPath("/");
				return redirect(request, path.substring(0, path.length() - "/login".length()) + "/protected/", cookie);
			}
			status = HttpServletResponse.SC_UNAUTHORIZED;
		}
		JSonGatewayMetadata metadata = request.getMetadata();
		if (metadata == null || metadata.getState() != JSonGatewayMetadata.STATE_LOCAL_CONTENT_NEEDED
				|| metadata.getPayload() == null) {
			return reply(request, new JSonHttpResponse(),
					JSonGatewayMetadata.create(JSonGatewayMetadata.STATE_LOCAL_CONTENT_NEEDED, LOGIN_PAGE));
		}
		JSonHttpResponse response = new JSonHttpResponse();
		response.setStatus(status);
		response.setContentType("text/html;charset=UTF-8");
		response.getOutputStream().write(Base64.getDecoder().decode(metadata.getPayload()));
		return reply(request, response, null);
	}

	private String sessionUser(JSonHttpRequest request) {
		if (request.getCookies() != null) {
			for (Cookie cookie : request.getCookies()) {
				if (SESSION_COOKIE.equals(cookie.getName()) && sessions.containsKey(cookie.getValue())) {
					return sessions.get(cookie.getValue());
				}
			}
		}
		return null;
	}

	private JSonGatewayResponse goOn(JSonHttpRequest request, String user) throws Exception {
		JSonHttpResponse response = new JSonHttpResponse();
		response.setStatus(HttpServletResponse.SC_CONTINUE);
		JSonHttpRequest attributes = new JSonHttpRequest(request.getRequestURL().toString());
		attributes.setMethod(request.getMethod());
		attributes.setScheme(request.getScheme());
		attributes.setProtocol(request.getProtocol());
		if (user != null) {
			attributes.setAttribute("userName", user);
		}
		return new JSonGatewayResponse(attributes, response);
	}

	private JSonGatewayResponse redirect(JSonHttpRequest request, String location, FriendlyCookie cookie) {
		JSonHttpResponse response = new JSonHttpResponse();
		response.setStatus(HttpServletResponse.SC_FOUND);
		response.addHeader("Location", location);
		if (cookie != null) {
			response.addCookie(cookie);
		}
		return reply(request, response, null);
	}

	private JSonGatewayResponse reply(JSonHttpRequest request, JSonHttpResponse response, JSonGatewayMetadata metadata) {
		return new JSonGatewayResponse(request, response).metadata(metadata);
	}
}
