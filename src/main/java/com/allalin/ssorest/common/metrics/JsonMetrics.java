package com.allalin.ssorest.common.metrics;

import com.codahale.metrics.Counting;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metered;
import com.codahale.metrics.Metric;
import com.codahale.metrics.Sampling;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Metrics as the JSON documents the ElasticsearchReporter sends.
 */
public final class JsonMetrics {

	private JsonMetrics() {
	}

	/**
	 * One reported metric: its name, the time of the report and its figures.
	 */
	public static class JsonMetric {
		private final String name;
		private final Date timestamp;
		private final Map<String, Object> document = new LinkedHashMap<>();

		/**
		 * Takes the figures the metric has: the count, the rates of meters and timers, the value of
		 * a gauge and the snapshot of histograms and timers (durations of timers in durationUnit).
		 */
		public JsonMetric(String name, Metric metric, Date timestamp, TimeUnit rateUnit, TimeUnit durationUnit) {
			this.name = name;
			this.timestamp = timestamp;
			document.put("name", name);
			document.put("@timestamp", timestamp);
			if (metric instanceof Gauge) {
				document.put("value", ((Gauge<?>) metric).getValue());
			}
			if (metric instanceof Counting) {
				document.put("count", ((Counting) metric).getCount());
			}
			if (metric instanceof Metered) {
				Metered meter = (Metered) metric;
				double factor = rateUnit.toSeconds(1);
				document.put("m1_rate", meter.getOneMinuteRate() * factor);
				document.put("m5_rate", meter.getFiveMinuteRate() * factor);
				document.put("m15_rate", meter.getFifteenMinuteRate() * factor);
				document.put("mean_rate", meter.getMeanRate() * factor);
			}
			if (metric instanceof Sampling) {
				Snapshot snapshot = ((Sampling) metric).getSnapshot();
				double factor = metric instanceof Timer ? 1.0 / durationUnit.toNanos(1) : 1.0;
				document.put("min", snapshot.getMin() * factor);
				document.put("max", snapshot.getMax() * factor);
				document.put("mean", snapshot.getMean() * factor);
				document.put("stddev", snapshot.getStdDev() * factor);
				document.put("p50", snapshot.getMedian() * factor);
				document.put("p75", snapshot.get75thPercentile() * factor);
				document.put("p95", snapshot.get95thPercentile() * factor);
				document.put("p98", snapshot.get98thPercentile() * factor);
				document.put("p99", snapshot.get99thPercentile() * factor);
				document.put("p999", snapshot.get999thPercentile() * factor);
			}
		}

		public String getName() {
			return name;
		}

		public Date getTimestamp() {
			return timestamp;
		}

		/**
		 * The document as field name to value.
		 */
		public Map<String, Object> getDocument() {
			return document;
		}
	}
}
