/*
 * Keeps one shared Dropwizard MetricRegistry in which the constructor creates six meters (success,
 * failed and error, each for auth and az requests) and two counters (protected and not protected
 * resource requests), and hands them out through getters. The setters hold reporting settings that
 * startMetrics reads once, so they must be called before it. When metrics are enabled,
 * startMetrics can add JVM gauge sets, then builds an ElasticsearchReporter that reports the whole
 * registry every metricPeriod seconds and passes percolation results to a StoreNotifier. When the
 * lifecycle thread stops or is interrupted, the REST clients of the notifier and the reporter are
 * closed.
 */
package com.allalin.ssorest.common.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.jvm.GarbageCollectorMetricSet;
import com.codahale.metrics.jvm.MemoryUsageGaugeSet;
import com.codahale.metrics.jvm.ThreadStatesGaugeSet;
import com.allalin.ssorest.common.thread.LifecycleThread;
import com.allalin.ssorest.common.thread.LifecycleThreadListener;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.client.RestClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for metrics
 *
 */
public class MetricRegistryHelper implements LifecycleThreadListener {
	public static final String SUCCESS_AUTH_REQUESTS_NAME = "requests.success.auth";
	public static final String FAILED_AUTH_REQUESTS_NAME = "requests.failed.auth";
	public static final String ERROR_AUTH_REQUESTS_NAME = "requests.error.auth";
	public static final String SUCCESS_AZ_REQUESTS_NAME = "requests.success.az";
	public static final String FAILED_AZ_REQUESTS_NAME = "requests.failed.az";
	public static final String ERROR_AZ_REQUESTS_NAME = "requests.error.az";
	/**
	 * Per-plugin counter names are this prefix plus the plugin id, so "p1" gives
	 * "plugins.requests.p1".
	 */
	public static final String PLUGINS_VALIDATED_COUNT_PREFIX = "plugins.requests.";
	public static final String PROTECTED_RESOURCE_REQUEST_COUNT = "resource.requests.protected";
	public static final String NOT_PROTECTED_RESOURCE_REQUEST_COUNT = "resource.requests.not_protected";
	/**
	 * The reporter's percolation filter passes only the metric with this name, compared ignoring
	 * case.
	 */
	public static final String GATEWAY_ENDPOINTS_EVALUATE = "gateway.endpoints.evaluate";

	public static final String GC_NAME = "gc";
	public static final String MEMORY_NAME = "memory";
	public static final String THREADS_NAME = "threads";

	/**
	 * Created when the class loads, so every caller of getInstance shares this one registry and
	 * its meters.
	 */
	private static MetricRegistryHelper instance = new MetricRegistryHelper();
	private final MetricRegistry metricRegistry;

	/**
	 * Period in seconds, passed to reporter.start together with TimeUnit.SECONDS.
	 */
	private int metricPeriod = 60;
	private String dataServer = "localhost:9200";
	private String preIndexName = "ssorest-metrics";
	private String metaDataIndexName = "metrics-metadata";
	private String metaDataDoc = "doc";
	private String indexName = "";

	private boolean enabledJvm = true; // enable/disable java monitoring
	private boolean enabledMetric = false; // enable/disable metric monitoring

	private Meter successAuthMeter;
	private Meter failedAuthMeter;
	private Meter errorAuthMeter;
	private Meter successAzMeter;
	private Meter failedAzMeter;
	private Meter errorAzMeter;

	private Counter protectedResourceCounter;
	private Counter notProtectedResourceCounter;
	private StoreNotifier storeNotifier;
	private ElasticsearchReporter reporter;

	/**
	 * Creating the meters and counters here means the getters never return null, even when
	 * startMetrics never runs.
	 */
	private MetricRegistryHelper() {
		metricRegistry = new MetricRegistry();

		successAuthMeter = metricRegistry.meter(SUCCESS_AUTH_REQUESTS_NAME);
		failedAuthMeter = metricRegistry.meter(FAILED_AUTH_REQUESTS_NAME);
		errorAuthMeter = metricRegistry.meter(ERROR_AUTH_REQUESTS_NAME);

		successAzMeter = metricRegistry.meter(SUCCESS_AZ_REQUESTS_NAME);
		failedAzMeter = metricRegistry.meter(FAILED_AZ_REQUESTS_NAME);
		errorAzMeter = metricRegistry.meter(ERROR_AZ_REQUESTS_NAME);

		protectedResourceCounter = metricRegistry
				.counter(PROTECTED_RESOURCE_REQUEST_COUNT);
		notProtectedResourceCounter = metricRegistry
				.counter(NOT_PROTECTED_RESOURCE_REQUEST_COUNT);

	}

	public static MetricRegistryHelper getInstance() {
		return instance;
	}

	public MetricRegistry getMetricRegistry() {
		return metricRegistry;
	}

	public Meter getSuccessAuthMeter() {
		return successAuthMeter;
	}

	public Meter getFailedAuthMeter() {
		return failedAuthMeter;
	}

	public Meter getErrorAuthMeter() {
		return errorAuthMeter;
	}

	public Meter getSuccessAzMeter() {
		return successAzMeter;
	}

	public Meter getFailedAzMeter() {
		return failedAzMeter;
	}

	public Meter getErrorAzMeter() {
		return errorAzMeter;
	}

	public Counter getProtectedResourceCounter() {
		return protectedResourceCounter;
	}

	public Counter getNotProtectedResourceCounter() {
		return notProtectedResourceCounter;
	}

	public void setDataServer(String dataServer) {
		this.dataServer = dataServer;
	}

	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	/**
	 * Read only by startMetrics, so a change after the reporter has started has no effect.
	 */
	public void setMetricPeriod(int metricPeriod) {
		this.metricPeriod = metricPeriod;
	}

	public void setEnabledJvm(boolean enabledJvm) {
		this.enabledJvm = enabledJvm;
	}

	public void setEnabledMetric(boolean enabledMetric) {
		this.enabledMetric = enabledMetric;
	}

	/**
	 * MetricRegistry.register rejects a name that is already registered, so this can run only once
	 * per registry. A second startMetrics call with the JVM flag on would throw.
	 */
	private void enableJvm() {
		// Java VM
		metricRegistry.register(GC_NAME, new GarbageCollectorMetricSet());
		metricRegistry.register(MEMORY_NAME, new MemoryUsageGaugeSet());
		metricRegistry.register(THREADS_NAME, new ThreadStatesGaugeSet());
	}

	/**
	 * Returns before creating anything when metrics are disabled, so storeNotifier and reporter
	 * stay null and the stop callbacks skip them.
	 */
	public void startMetrics() throws IOException {
		if (!enabledMetric)
			return;
		if (enabledJvm) {
			enableJvm();
		}

		// The notifier writes to the same metadata index and document type that the reporter is
		// given, with dataServer as its only host.
		storeNotifier = new StoreNotifier(metaDataIndexName, metaDataDoc, dataServer);

		reporter = ElasticsearchReporter
				.forRegistry(metricRegistry)
				.hosts(dataServer)
				.percolationFilter(
						(name, metric) -> name.equalsIgnoreCase(GATEWAY_ENDPOINTS_EVALUATE))
				.metaDataIndexName(metaDataIndexName).metaDataDoc(metaDataDoc)
				.addPercolationNotifier(storeNotifier)
				.prefixIndexName(preIndexName). 
				index(indexName).build();
		// Reporting starts only after the notifier and filter are set, so the first report already
		// has them.
		reporter.start(metricPeriod, TimeUnit.SECONDS);
	}

	/**
	 * Obtain a counter for the credentials validation API for a single instance
	 * plugin
	 *
	 * @param pluginId
	 *            the plugin id
	 *
	 * @return the counter for this plugin
	 */
	public Counter getPluginRequestCounter(String pluginId) {
		// MetricRegistry.counter returns the existing counter for a name it already holds, so
		// repeated calls with the same id share one count. A null id gives
		// "plugins.requests.null".
		return metricRegistry.counter(PLUGINS_VALIDATED_COUNT_PREFIX
				+ pluginId);
	}

	@Override
	public void onThreadStopped(LifecycleThread thread) {
		// Each field is null if startMetrics was not called or returned early, hence the checks.
		if (storeNotifier != null)
			stopRestClient(storeNotifier.getRestClient());
		if (reporter != null)
			stopRestClient(reporter.getRestClient());

	}

	/**
	 * A failed close is logged instead of rethrown, so the caller can still close the second
	 * client.
	 */
	private void stopRestClient(RestClient restClient) {
		if (restClient != null) {
			try {
				restClient.close();
			} catch (IOException e) {
				getLogger().error("Not able to stop elasticsearch rest client. ", e);
			}
		}
	}

	/**
	 * Same cleanup as onThreadStopped, so either way of ending the thread releases both clients.
	 */
	@Override
	public void onThreadInterrupted(LifecycleThread thread) {
		if (storeNotifier != null)
			stopRestClient(storeNotifier.getRestClient());
		if (reporter != null)
			stopRestClient(reporter.getRestClient());
	}

	private Logger getLogger() {
		return LoggerFactory.getLogger(this.getClass());
	}
}
