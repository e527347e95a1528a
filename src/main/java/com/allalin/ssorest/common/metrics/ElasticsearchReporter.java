/*
 * Collects every metric of the registry at each scheduled report into one map and writes all of
 * them to a single index through one bulk request. Then, only when a percolation filter was set,
 * it percolates each metric that passes the filter against the stored queries of the metadata
 * index and hands the hits to every notifier. The Builder gathers the settings, and the
 * constructor copies them once. The Elasticsearch client is created in the constructor and shared
 * by the bulk and the search requests.
 */
package com.allalin.ssorest.common.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.ScheduledReporter;
import com.codahale.metrics.Timer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.allalin.ssorest.common.metrics.percolation.Notifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports every metric of a registry to Elasticsearch in one bulk request per report. Each
 * metric that passes the percolation filter is then percolated against the queries stored in the
 * metadata index, and the notifiers are told the matching query documents.
 */
public class ElasticsearchReporter extends ScheduledReporter {

	/**
	 * Sent as the _type of every bulk action line.
	 */
	private static final String METRIC_TYPE = "metric";

	public static Builder forRegistry(MetricRegistry registry) {
		return new Builder(registry);
	}

	public static class Builder {
		private final MetricRegistry registry;
		private String[] hosts = { "localhost:9200" };
		/**
		 * Null leaves percolation off, so report then only posts the bulk request.
		 */
		private MetricFilter percolationFilter = null;
		private String metaDataIndexName = "metrics-metadata";
		private String metaDataDoc = "doc";
		private final List<Notifier> notifiers = new ArrayList<>();
		private String prefixIndexName = "metrics";
		/**
		 * Null or empty keeps the index name to the prefix alone; otherwise it becomes
		 * prefix-index, e.g. metrics and auth give metrics-auth.
		 */
		private String index = "";

		private Builder(MetricRegistry registry) {
			this.registry = registry;
		}

		public Builder hosts(String... hosts) {
			this.hosts = hosts;
			return this;
		}

		public Builder percolationFilter(MetricFilter percolationFilter) {
			this.percolationFilter = percolationFilter;
			return this;
		}

		public Builder metaDataIndexName(String metaDataIndexName) {
			this.metaDataIndexName = metaDataIndexName;
			return this;
		}

		public Builder metaDataDoc(String metaDataDoc) {
			this.metaDataDoc = metaDataDoc;
			return this;
		}

		public Builder addPercolationNotifier(Notifier notifier) {
			notifiers.add(notifier);
			return this;
		}

		public Builder prefixIndexName(String prefixIndexName) {
			this.prefixIndexName = prefixIndexName;
			return this;
		}

		public Builder index(String index) {
			this.index = index;
			return this;
		}

		/**
		 * @throws IOException when a host is malformed or none is given
		 */
		public ElasticsearchReporter build() throws IOException {
			return new ElasticsearchReporter(this);
		}
	}

	private final Logger logger = LoggerFactory.getLogger(getClass());
	private final ObjectMapper mapper = new ObjectMapper();
	private final RestClient restClient;
	private final MetricFilter percolationFilter;
	private final String metaDataIndexName;
	private final List<Notifier> notifiers;
	private final String indexName;

	private ElasticsearchReporter(Builder builder) throws IOException {
		// Reports every metric of the registry, with rates per second and durations in
		// milliseconds, the same units report passes to each JsonMetric.
		super(builder.registry, "elasticsearch-reporter", MetricFilter.ALL, TimeUnit.SECONDS, TimeUnit.MILLISECONDS);
		restClient = createRestClient(builder.hosts);
		percolationFilter = builder.percolationFilter;
		metaDataIndexName = builder.metaDataIndexName;
		// Copied, so notifiers added to the Builder after build do not reach this reporter.
		notifiers = new ArrayList<>(builder.notifiers);
		indexName = builder.index == null || builder.index.isEmpty() ? builder.prefixIndexName
				: builder.prefixIndexName + "-" + builder.index;
	}

	public static RestClient createRestClient(String... hosts) throws IOException {
		return TransactionReporter.createRestClient(hosts);
	}

	public RestClient getRestClient() {
		return restClient;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void report(SortedMap<String, Gauge> gauges, SortedMap<String, Counter> counters,
			SortedMap<String, Histogram> histograms, SortedMap<String, Meter> meters, SortedMap<String, Timer> timers) {
		// One time for the whole report, so every document of a bulk request carries the same
		// @timestamp.
		Date now = new Date();
		// Insertion order keeps gauges, counters, histograms, meters, then timers; a name present
		// under two types keeps only the later type's metric, so it is sent once.
		Map<String, Metric> metrics = new LinkedHashMap<>();
		metrics.putAll(gauges);
		metrics.putAll(counters);
		metrics.putAll(histograms);
		metrics.putAll(meters);
		metrics.putAll(timers);
		// No metrics means no request at all.
		if (metrics.isEmpty()) {
			return;
		}
		try {
			List<JsonMetrics.JsonMetric> jsonMetrics = new ArrayList<>();
			StringBuilder bulk = new StringBuilder();
			Map<String, String> target = new LinkedHashMap<>();
			target.put("_index", indexName);
			target.put("_type", METRIC_TYPE);
			// The action line is the same for every document, e.g.
			// {"index":{"_index":"metrics","_type":"metric"}}, so it is serialized once.
			String action = mapper.writeValueAsString(Collections.singletonMap("index", target));
			for (Map.Entry<String, Metric> entry : metrics.entrySet()) {
				// With these units the rate factor is one, and a timer's snapshot in nanoseconds
				// is divided by one million, e.g. 2,500,000 ns becomes 2.5.
				JsonMetrics.JsonMetric jsonMetric = new JsonMetrics.JsonMetric(entry.getKey(), entry.getValue(), now,
						TimeUnit.SECONDS, TimeUnit.MILLISECONDS);
				jsonMetrics.add(jsonMetric);
				// The bulk body is newline-delimited JSON: an action line, then the document, each
				// ending in a newline including the last, as the bulk API requires.
				bulk.append(action).append('\n').append(mapper.writeValueAsString(jsonMetric.getDocument())).append('\n');
			}
			post("/_bulk", bulk.toString());
			if (percolationFilter != null) {
				for (JsonMetrics.JsonMetric jsonMetric : jsonMetrics) {
					// The filter sees the original Metric, looked up by name in the merged map,
					// not the JSON document.
					if (percolationFilter.matches(jsonMetric.getName(), metrics.get(jsonMetric.getName()))) {
						Map<String, Map<String, ?>> matches = percolate(jsonMetric);
						// Called for every metric that passes the filter, even when no query
						// matched and matches is empty; each notifier gets the same map.
						notifiers.forEach(notifier -> notifier.notify(indexName, matches));
					}
				}
			}
		} catch (IOException e) {
			// Any serialization or request failure ends the whole report here, so the metrics
			// after the failing one are not percolated in this run.
			logger.error("Failed to report metrics to elasticsearch", e);
		}
	}

	/**
	 * The query documents of the metadata index that match the metric, by id.
	 */
	private Map<String, Map<String, ?>> percolate(JsonMetrics.JsonMetric jsonMetric) throws IOException {
		// Builds {"query":{"percolate":{"field":"query","document":{...}}}}, so the stored queries
		// are read from the field named query in the metadata index.
		Map<String, Object> percolate = new LinkedHashMap<>();
		percolate.put("field", "query");
		percolate.put("document", jsonMetric.getDocument());
		String query = mapper.writeValueAsString(
				Collections.singletonMap("query", Collections.singletonMap("percolate", percolate)));
		// path never returns null; when the answer has no hits.hits, the loop below runs zero
		// times and the result is empty.
		JsonNode hits = post("/" + metaDataIndexName + "/_search", query).path("hits").path("hits");
		Map<String, Map<String, ?>> matches = new LinkedHashMap<>();
		for (JsonNode hit : hits) {
			@SuppressWarnings("unchecked")
			Map<String, ?> source = mapper.convertValue(hit.path("_source"), Map.class);
			// Keyed by the query document's id; a repeated id keeps the later source.
			matches.put(hit.path("_id").asText(), source);
		}
		return matches;
	}

	private JsonNode post(String endpoint, String body) throws IOException {
		// With the low-level RestClient an error status surfaces as a ResponseException, which is
		// an IOException and so ends up logged by report.
		Response response = restClient.performRequest("POST", endpoint, Collections.<String, String>emptyMap(),
				new StringEntity(body, ContentType.APPLICATION_JSON));
		return mapper.readTree(EntityUtils.toString(response.getEntity()));
	}
}
