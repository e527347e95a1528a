package com.allalin.ssorest.common.metrics.percolation;

import com.allalin.ssorest.common.metrics.JsonMetrics;

import java.util.Map;

/**
 * Told by the ElasticsearchReporter which stored percolation queries a reported metric matched.
 */
public interface Notifier {

	/**
	 * @deprecated matches are now given together, by index; see notify(String, Map)
	 */
	@Deprecated
	void notify(JsonMetrics.JsonMetric jsonMetric, String matchedId);

	/**
	 * @param sourceIndex the index the metrics were reported to
	 * @param matches the matching query documents by id
	 */
	void notify(String sourceIndex, Map<String, Map<String, ?>> matches);
}
