/*
 * Checks the keep-alive strategies and the connection pool monitor thread. The keepAlive helper
 * builds a 200 response with any number of Keep-Alive headers and asks a strategy for its duration
 * in milliseconds, so each case reads as header text in and milliseconds out. The monitor test
 * records listener callbacks in a shared list to show which lifecycle events a shutdown and an
 * interrupt each produce.
 */
package com.allalin.ssorest.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.allalin.ssorest.common.http.ApacheHttpClientHelperUtils.ConnectionPoolMonitorThread;
import com.allalin.ssorest.common.thread.LifecycleThread;
import com.allalin.ssorest.common.thread.LifecycleThreadListener;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;

public class ApacheHttpClientHelperUtilsTest {

	private static long keepAlive(ConnectionKeepAliveStrategy strategy, String... keepAliveHeaders) {
		HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		for (String header : keepAliveHeaders) {
			response.addHeader("Keep-Alive", header);
		}
		// The context is null, so the duration can come only from the response headers.
		return strategy.getKeepAliveDuration(response, null);
	}

	@Test
	public void keepAliveTakesTheSmallerOfServerTimeoutAndDefault() {
		ConnectionKeepAliveStrategy strategy = ApacheHttpClientHelperUtils.KEEPALIVE_STRATEGY;
		// Traces for the default strategy: with no header the result is 5000 ms; timeout=30 (30000
		// ms) is capped at 5000; timeout=3 gives 3000 wherever it sits in the header; an
		// unparsable timeout=soon is skipped and the next header's 3 is used; a bare "timeout"
		// with no value falls back to 5000.
		assertEquals(5000, keepAlive(strategy));
		assertEquals(5000, keepAlive(strategy, "timeout=30, max=100"));
		assertEquals(3000, keepAlive(strategy, "max=100, timeout=3"));
		assertEquals(3000, keepAlive(strategy, "timeout=soon", "timeout=3"));
		assertEquals(5000, keepAlive(strategy, "timeout"));
	}

	@Test
	public void nonPositiveDefaultUsesTheServerTimeout() {
		// With a default of 0 there is no cap: the server's 30 s becomes 30000 ms, and with no
		// header the duration is 0.
		ConnectionKeepAliveStrategy strategy = ApacheHttpClientHelperUtils.getKeepAliveStrategy(0);
		assertEquals(30000, keepAlive(strategy, "timeout=30"));
		assertEquals(0, keepAlive(strategy));
	}

	@Test
	public void monitorThreadTellsItsListenersAndStopsOnShutdown() throws Exception {
		// A copy-on-write list, because listeners add to it from the monitor thread while the test
		// thread reads it.
		List<String> events = new CopyOnWriteArrayList<>();
		ConnectionPoolMonitorThread monitor = new ConnectionPoolMonitorThread(new PoolingHttpClientConnectionManager(), 10, 20);
		monitor.addLifecycleThreadListener(new LifecycleThreadListener() {
			@Override
			public void onThreadStartCompleted(LifecycleThread thread) {
				events.add("started");
			}

			@Override
			public void onThreadStopped(LifecycleThread thread) {
				events.add("stopped");
			}

			@Override
			public void onThreadInterrupted(LifecycleThread thread) {
				events.add("interrupted");
			}
		});
		// The monitor is a daemon thread, so it cannot keep the JVM alive on its own.
		assertTrue(monitor.isDaemon());
		monitor.start();
		// Gives the thread time to start and report start completion before it is checked.
		Thread.sleep(100);
		assertTrue(monitor.isAlive());
		monitor.shutdown();
		monitor.join(2000);
		assertFalse(monitor.isAlive());
		// A shutdown yields exactly started then stopped, with no interrupted event.
		assertEquals("[started, stopped]", events.toString());

		ConnectionPoolMonitorThread interrupted = new ConnectionPoolMonitorThread(new PoolingHttpClientConnectionManager());
		// This listener leaves out onThreadStartCompleted, so only stopped and interrupted events
		// are added for this monitor.
		interrupted.addLifecycleThreadListener(new LifecycleThreadListener() {
			@Override
			public void onThreadStopped(LifecycleThread thread) {
				events.add("stopped again");
			}

			@Override
			public void onThreadInterrupted(LifecycleThread thread) {
				events.add("interrupted");
			}
		});
		interrupted.start();
		Thread.sleep(100);
		interrupted.interrupt();
		interrupted.join(2000);
		// An interrupt also leaves the monitor marked as shut down.
		assertTrue(interrupted.isShutdown());
		// Four events in total: the two from the first monitor plus "interrupted" and "stopped
		// again", in either order.
		assertEquals(4, events.size());
		assertTrue(events.toString(), events.containsAll(Arrays.asList("interrupted", "stopped again")));
	}

	@Test(expected = IllegalArgumentException.class)
	public void negativeIntervalIsRefused() {
		// setInterval refuses negative values with IllegalArgumentException.
		new ConnectionPoolMonitorThread(new PoolingHttpClientConnectionManager()).setInterval(-1);
	}
}
