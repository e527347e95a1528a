/*
 * Stores the gateway status in Elasticsearch each time percolation results arrive. The constructor
 * builds a REST client for the given hosts. If that fails, the client stays null and every later
 * notify returns without doing anything. For each matched key, one document is posted with that
 * match's "status" value. When nothing matched, status 0 is posted. Each document carries type,
 * status and a timestamp and goes to /indexName/docType/sourceIndex, so sourceIndex is the
 * document id and a later post for the same source replaces the earlier one.
 */
package com.allalin.ssorest.common.metrics;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import com.allalin.ssorest.common.metrics.percolation.Notifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Percolation notifier that stores the gateway status in elasticsearch
 */
public class StoreNotifier implements Notifier{

	private RestClient restClient = null;
	private static String STATUS_KEY = "status";
	private static String TYPE_KEY = "type";
	private static String GATEWAY_TYPE = "ssorest-gateway";
	private String[] hosts = { "localhost:9200" };
	/**
	 * Status written when no percolation query matched.
	 */
	private Integer GREEN_STATUS = 0;
	private String indexName;
	private String docType;
	private String timestampFieldname = "@timestamp";

	public StoreNotifier(final String indexName, final String docType, final String... hosts) {
		this.hosts = hosts;
		try {
			restClient = ElasticsearchReporter.createRestClient(hosts);
		} catch (IOException e) {
			// Construction does not fail; with a null client the notifier stays inert.
			getLogger().warn("failed to initialize StoreNotifier {}", hosts, e);
		}
		this.indexName = indexName;
		this.docType = docType;

	}

	@Deprecated
	@Override
	public void notify(final JsonMetrics.JsonMetric jsonMetric, final String matchedId) {
		// we do nothing, This method is deprecated
	}

	@Override
	public void notify(final String sourceIndex, final Map<String, Map<String, ?>> matches) {

		if (restClient == null)
			return;

		try {
			// With several matches, every POST goes to the same id, so the status from the key
			// iterated last is the one that remains. For example, {"q1":{"status":2}} stores 2. A
			// match map without "status" stores a JSON null.
			if ((matches != null) && (matches.size() > 0)) {
				for (final String key : matches.keySet()) {
					updateSystemStatus(sourceIndex, matches.get(key).get(STATUS_KEY));
				}
			} else {
				updateSystemStatus(sourceIndex, GREEN_STATUS);
			}
		} catch (IOException ex) {
			getLogger().error("Error updating status to {}", hosts, ex);
		}
	}

	private void updateSystemStatus(final String sourceIndex, final Object status) throws IOException {
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			final JsonGenerator json = new JsonFactory().createGenerator(baos);
			// The ObjectMapper codec lets writeObjectField serialize any value, such as the status
			// object and the Date. With default settings the Date is written as epoch
			// milliseconds.
			json.setCodec(new ObjectMapper());
			json.writeStartObject();
			json.writeObjectField(TYPE_KEY, GATEWAY_TYPE);
			json.writeObjectField(STATUS_KEY, status);
			json.writeObjectField(timestampFieldname, new Date());
			json.writeEndObject();
			json.flush();
			final Response response = restClient.performRequest("POST",
					"/" + indexName + "/" + docType + "/" + sourceIndex,
					Collections.<String, String>emptyMap(),
					new StringEntity(baos.toString(StandardCharsets.UTF_8.name()), ContentType.APPLICATION_JSON));
			// Both 200 and 201 count as success. Any other code ends the update with an exception.
			if ((response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
					&& (response.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED)) {
				// we get 201 whiling creating a new entry. and 200 when updating the old  entry 
				throw new RuntimeException("Error updateSystemStatus ");
			}
		} finally {
			if (baos != null) {
				baos.close();
			}
		}
	}

	private Logger getLogger() {
		return LoggerFactory.getLogger(this.getClass());
	}

	/**
	 * Lets MetricRegistryHelper close the client on shutdown. It may be null.
	 */
	public RestClient getRestClient() {
		return restClient;
	}
}
