package com.allalin.ssorest.plugin.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.allalin.ssorest.common.http.ApacheHttpClientHelperUtils.ConnectionPoolMonitorThread;
import com.allalin.ssorest.stubs.GatewayStandIn;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Scanner;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example web application in Jetty, as its web.xml and jetty-env.xml start the filters,
 * against the gateway stand-in on the port its configuration names.
 */
public class SSORestServletFilterPluginTest {

	/**
	 * Shared by every test in the class, so its sessions and its signed state carry from one test
	 * to the next.
	 */
	private static GatewayStandIn gateway;
	private static Server server;
	private static String base;

	/**
	 * Holds what one request returned; location and setCookie stay null when the header is absent,
	 * and for a repeated header HttpURLConnection gives only the last value.
	 */
	static class Reply {
		int status;
		String location;
		String setCookie;
		String body;
	}

	@BeforeClass
	public static void startExample() throws Exception {
		// The port must match the gateway URL in the example's own configuration; the users string
		// becomes two entries, alice and bob, each with a password.
		gateway = new GatewayStandIn(8090, "example-secret", "alice:wonderland,bob:builder");
		gateway.start();
		// Port 0 lets the operating system pick a free port, which is read back from the single
		// connector once the server has started.
		server = new Server(0);
		// Adds the env and plus configurations after fragments, so the entries of jetty-env.xml
		// are bound in JNDI for the filters that read their settings from there.
		Configuration.ClassList.setServerDefault(server).addAfter("org.eclipse.jetty.webapp.FragmentConfiguration",
				"org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration");
		WebAppContext webapp = new WebAppContext("example", "/");
		// The Jasper initializer, the instance manager and the starter bean together let the
		// webapp compile and serve JSP pages in embedded Jetty.
		webapp.setAttribute("org.eclipse.jetty.containerInitializers",
				Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		webapp.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		webapp.addBean(new ServletContainerInitializersStarter(webapp), true);
		server.setHandler(webapp);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stopExample() throws Exception {
		server.stop();
		gateway.stop();
	}

	static Reply request(String url, String cookie, String form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so the 302 and its Location stay visible to the tests.
		connection.setInstanceFollowRedirects(false);
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		if (form != null) {
			// Setting output on makes HttpURLConnection send a POST instead of its default GET.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		Reply reply = new Reply();
		reply.status = connection.getResponseCode();
		reply.location = connection.getHeaderField("Location");
		reply.setCookie = connection.getHeaderField("Set-Cookie");
		// For a status of 400 or more, getInputStream throws, so the body of an error reply is
		// read from the error stream instead.
		InputStream in = reply.status < 400 ? connection.getInputStream() : connection.getErrorStream();
		try (Scanner scanner = new Scanner(in, "UTF-8")) {
			// The \A delimiter matches only at the start of input, so the whole body is one token;
			// an empty body gives "".
			reply.body = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
		}
		return reply;
	}

	/**
	 * Posts alice's valid password and checks for a redirect to the area's protected page with a
	 * new session cookie.
	 */
	private static String signIn(String area) throws IOException {
		Reply login = request(base + "/" + area + "/login", null, "username=alice&password=wonderland");
		assertEquals(302, login.status);
		assertTrue(login.location, login.location.endsWith("/" + area + "/protected/"));
		assertTrue(login.setCookie, login.setCookie.startsWith(GatewayStandIn.SESSION_COOKIE + "="));
		// Keeps only name=value for the Cookie header, so "SSOSESSION=abc; Path=/" becomes
		// "SSOSESSION=abc".
		return login.setCookie.split(";")[0];
	}

	/**
	 * Counts the live pool monitor threads in the whole JVM; the tests only compare two counts, so
	 * other threads of this kind do not matter.
	 */
	private static long liveMonitors() {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> thread instanceof ConnectionPoolMonitorThread && thread.isAlive()).count();
	}

	@Test
	public void protectedPageWithoutSessionRedirectsToLogin() throws IOException {
		Reply reply = request(base + "/app/protected/", null, null);
		assertEquals(302, reply.status);
		assertTrue(reply.location, reply.location.endsWith("/app/login"));
	}

	@Test
	public void loginPageArrivesWithTheLocalTemplate() throws IOException {
		Reply reply = request(base + "/app/login", null, null);
		assertEquals(200, reply.status);
		assertTrue(reply.body, reply.body.contains("<form method=\"post\" action=\"login\">"));
	}

	@Test
	public void goodLoginShowsTheUserOnBothAreas() throws IOException {
		String cookie = signIn("app");
		Reply page = request(base + "/app/protected/", cookie, null);
		assertEquals(200, page.status);
		assertTrue(page.body, page.body.contains("Signed in as alice"));

		// A request with no session must be sent to the login page by the filter configured
		// through JNDI as well.
		assertEquals(302, request(base + "/jndi/protected/", null, null).status);
		// Taken after the JNDI filter has already served one request, so any monitor it starts on
		// first use is counted here, and the later requests must not add any.
		long monitors = liveMonitors();
		String jndiCookie = signIn("jndi");
		for (int i = 0; i < 3; i++) {
			Reply jndiPage = request(base + "/jndi/protected/", jndiCookie, null);
			assertTrue(jndiPage.body, jndiPage.body.contains("Protected page (JNDI)") && jndiPage.body.contains("Signed in as alice"));
		}
		// The filter started from JNDI starts its plugin, and so its pool monitor, only once.
		assertEquals(monitors, liveMonitors());
	}

	@Test
	public void wrongPasswordOrEmptyFieldGetsTheLoginPageAgain() throws IOException {
		for (String form : new String[] { "username=alice&password=queen", "username=&password=wonderland",
				"username=bob&password=" }) {
			Reply reply = request(base + "/app/login", null, form);
			assertEquals(form, 401, reply.status);
			assertTrue(reply.body, reply.body.contains("<form"));
			assertEquals(null, reply.setCookie);
		}
	}

	@Test
	public void unprotectedPagePassesAndShowsTheContentVersion() throws IOException {
		// The path contains no /protected/, so the gateway lets the request go on without a
		// session.
		Reply reply = request(base + "/app/", null, null);
		assertEquals(200, reply.status);
		assertTrue(reply.body, reply.body.contains("Public page"));
		assertTrue(request(base + "/", null, null).body.contains("Content version: 3.0.25-1"));
	}

	/**
	 * The only servlet of the plain server; a body of "passed" shows that a request got through
	 * every filter.
	 */
	public static class PassedServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			resp.getWriter().print("passed");
		}
	}

	@Test
	public void wrongSecretOrNoJndiConfigurationStopsTheRequest() throws Exception {
		GatewayStandIn otherGateway = new GatewayStandIn(8091, "other-secret", "alice:wonderland");
		otherGateway.start();
		Server plain = new Server(0);
		ServletContextHandler context = new ServletContextHandler(plain, "/");
		// Configured directly through init parameters, not through the example's web.xml.
		FilterHolder wrongSecret = new FilterHolder(SSORestServletFilterPlugin.class);
		wrongSecret.setInitParameter("gatewayUrl", "http://localhost:8091/gateway");
		wrongSecret.setInitParameter("secretKey", "example-secret");
		context.addFilter(wrongSecret, "/app/*", EnumSet.of(DispatcherType.REQUEST));
		FilterHolder unbound = new FilterHolder(SSORestServletFilterPlugin.class);
		// Nothing is bound in JNDI for this plain context, so the test expects this filter to
		// answer 500.
		unbound.setInitParameter("useJndiConfigProvider", "true");
		context.addFilter(unbound, "/jndi/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(new ServletHolder(new PassedServlet()), "/*");
		plain.start();
		try {
			String plainBase = "http://localhost:" + ((ServerConnector) plain.getConnectors()[0]).getLocalPort();
			// No filter is mapped to /other, so it reaches the servlet directly.
			assertEquals("passed", request(plainBase + "/other", null, null).body);
			assertEquals(403, request(plainBase + "/app/page", null, null).status);
			assertEquals(500, request(plainBase + "/jndi/page", null, null).status);
		} finally {
			// Runs even when an assertion fails, so port 8091 and the extra server are released
			// for the rest of the run.
			plain.stop();
			otherGateway.stop();
		}
	}
}
