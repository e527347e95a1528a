package com.allalin.ssorest.common.http;

import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.protocol.HttpContext;
import com.allalin.ssorest.common.thread.LifecycleThread;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides some useful service methods to work with Apache HttpClient
 * 
 *
 */
public final class ApacheHttpClientHelperUtils {

	/**
	 * Built once with the 5-second default. Use getKeepAliveStrategy(long) for another default.
	 */
	public static final ConnectionKeepAliveStrategy KEEPALIVE_STRATEGY = getKeepAliveStrategy();

	private ApacheHttpClientHelperUtils() {
	}

	/**
	 * This thread is a background monitor that will wake up every interval (5 seconds by default), monitor the
	 * stats for the pool of connections, and close expired or idle connections.
	 * 
	 */
	public final static class ConnectionPoolMonitorThread extends LifecycleThread {
		private final PoolingHttpClientConnectionManager connMgr;
		private final AtomicBoolean shutdown = new AtomicBoolean(false);
		private boolean debugStats = false;
		private int idleTimeout = 0;
		private int interval = DEFAULT_INTERVAL;

		/**
		 * The default time interval between when the stats are checked and expired connections are closed. 
		 */
		public static final int DEFAULT_INTERVAL = 5000; // 5 seconds is the default interval for checking the connection pool

		private Logger logger;

		public ConnectionPoolMonitorThread(PoolingHttpClientConnectionManager connMgr) {
			this.connMgr = connMgr;
			// As a daemon thread, the monitor never keeps the JVM from exiting.
			setDaemon(true);
		}

		public ConnectionPoolMonitorThread(PoolingHttpClientConnectionManager connMgr, int idleTimeout) {
			this(connMgr);
			this.idleTimeout = idleTimeout;
		}

		public ConnectionPoolMonitorThread(PoolingHttpClientConnectionManager connMgr, int idleTimeout, int interval) {
			this(connMgr);
			this.idleTimeout = idleTimeout;
			this.interval = interval;
		}

		@Override
		public void runLifecycleThread() {
			logger = LoggerFactory.getLogger(getClass());
			try {
				synchronized (this) {
					while (!shutdown.get() && !isInterrupted()) {
						// Waiting on this monitor lets shutdown()'s notifyAll end the sleep early.
						// The flag is read under the same monitor, so a shutdown() that comes
						// before the wait is not missed.
						// An interval of 0 makes wait block until notified, so no sweep runs on a
						// timer.
						wait(interval);
						// Close idle or expired connections
						if (idleTimeout > 0) {
							connMgr.closeIdleConnections(idleTimeout, TimeUnit.SECONDS);
						}
						else {
							connMgr.closeExpiredConnections();
						}
						if (debugStats) {
							logger.debug("Pool stats: {}", connMgr.getTotalStats());
						}
						else {
							logger.trace("Pool stats: {}", connMgr.getTotalStats());
						}
					}
				}
			}
			catch (InterruptedException e) {
				// Being interrupted marks the monitor shut down, so isShutdown() reports true
				// after the loop ends.
				shutdown();
			}
		}

		public void shutdown() {
			// compareAndSet makes only the first call notify. Later calls do nothing.
			if (shutdown.compareAndSet(false, true)) {
				synchronized (this) {
					notifyAll();
				}
			}
		}

		public boolean isShutdown() {
			return shutdown.get();
		}

		/**
		 * Sets the time interval between when the stats are checked and expired connections are closed. Optimal value depends
		 * on the idle timeout you will also be setting on the client. These settings will
		 * be dependent on the characteristics of the application doing the calling.
		 * 
		 * @param monitorInterval
		 *           The time interval between when the stats are checked and expired connections are closed (in milliseconds).
		 */
		public void setInterval(int monitorInterval) {
			// Zero is accepted and makes the monitor wait until notified.
			if (monitorInterval < 0) {
				throw new IllegalArgumentException("monitorInterval cannot be negative");
			}
			this.interval = monitorInterval;
		}

		/**
		 * Sets the timeout for an idle connection. If your client will be making requests in bursts, it would be very helpful to set
		 * this to a small amount, i.e. 30 seconds. This will allow to to actively throttle idle connections, but it will also
		 * allow for a reasonable number of connections to remain open when traffic ramps back up.
		 * 
		 * @param idleTimeout
		 *           The maximum idle time for a persistent connection (in seconds).
		 */
		public void setIdleTimeout(int idleTimeout) {
			if (idleTimeout < 0) {
				throw new IllegalArgumentException("idleTimeout cannot be negative");
			}
			this.idleTimeout = idleTimeout;
		}

		/**
		 * Sets a boolean if you'd like the stats logged at the debug rather than trace level. It may be handy in runtime
		 * troubleshooting to see. 
		 * @param debugStats
		 */
		public void setDebugStats(boolean debugStats) {
			this.debugStats = debugStats;
		}

	}

	/**
	 * Returns a strategy that determines how long a connection can be maintained to be reused for the life of the client.
	 * 
	 * This will use a default keep alive of 5 seconds if the HTTP Keep-Alive header was not present.
	 * 
	 * @return A keep alive strategy that will determine how long to keep connections alive.
	 */
	public static ConnectionKeepAliveStrategy getKeepAliveStrategy() {
		return getKeepAliveStrategy(5);
	}

	/**
	 * If the HTTP "Keep-Alive" header is present, this strategy will determine how long to keep a connection open based on the
	 * server's keep-alive value. Otherwise, it will use a default keep-alive set to the default passed in. If the HTTP
	 * "Keep-Alive" header was sent, and it is greater than a positive default value passed in, the default value is used.
	 * 
	 * @param defaultHttpKeepAlive The default value to keep a connection open for in seconds.
	 * @return A keep alive strategy returning the time to keep an idle connection open in milliseconds.
	 */
	public static ConnectionKeepAliveStrategy getKeepAliveStrategy(final long defaultHttpKeepAlive) {

		return new ConnectionKeepAliveStrategy() {
			@Override
			public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
				HeaderElementIterator it = new BasicHeaderElementIterator(response.headerIterator(
						"Keep-Alive"));
				while (it.hasNext()) {
					HeaderElement he = it.nextElement();
					String param = he.getName();
					String value = he.getValue();
					// Only a "timeout" element with a value counts. A non-numeric value is skipped
					// and the scan goes on to the next element.
					if (value != null && "timeout".equalsIgnoreCase(param)) {
						try {
							long lval = Long.parseLong(value);
							// Returns the smaller of the server's timeout and the default, in
							// milliseconds, but only when the default is positive. With a default
							// of 5, "timeout=30" gives 5000 and "timeout=3" gives 3000. With a
							// default of 0 or less, the server's value is used as is.
							return ((defaultHttpKeepAlive < lval) && defaultHttpKeepAlive > 0 ? defaultHttpKeepAlive
									: lval) * 1000L;
						}
						catch (NumberFormatException ignore) {
							// Do nothing
						}
					}
				}
				// This is reached when there is no usable timeout. A default of 5 gives 5000 ms,
				// and a non-positive default is passed through unchanged.
				return defaultHttpKeepAlive * 1000L;
			}
		};
	}
}
