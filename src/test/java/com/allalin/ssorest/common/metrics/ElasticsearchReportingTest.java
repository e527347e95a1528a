/*
 * Runs one in-memory imitation of Elasticsearch for the whole class and checks, by polling the
 * documents it stores, what the metrics helper and the transaction reporter send to it. The first
 * test covers registry metrics, a gateway status in the metadata index that follows stored
 * percolate queries, and silence after the thread the helper listens to shuts down. The second
 * covers queued transactions, including entries added while a send is under way. Both tests share
 * the server, its documents and its bulk counter, so counts are taken as differences or filtered
 * by field.
 */
package com.allalin.ssorest.common.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.allalin.ssorest.common.http.ApacheHttpClientHelperUtils.ConnectionPoolMonitorThread;
import com.allalin.ssorest.stubs.ElasticsearchStandIn;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Predicate;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.elasticsearch.client.RestClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Metrics and transactions reported to the Elasticsearch stand-in on localhost:9200, the server
 * both reporters use by default.
 */
public class ElasticsearchReportingTest {

	/**
	 * Started once before the first test and stopped after the last, so documents and the bulk
	 * counter carry over between tests.
	 */
	private static ElasticsearchStandIn elasticsearch;

	@BeforeClass
	public static void startElasticsearch() throws IOException {
		elasticsearch = new ElasticsearchStandIn(9200);
		elasticsearch.start();
	}

	@AfterClass
	public static void stopElasticsearch() {
		elasticsearch.stop();
	}

	/**
	 * Polls up to 100 times, 100 ms apart (about ten seconds), and returns the first stored source
	 * the condition accepts. Each pass asks for a fresh list, so sends that land between passes
	 * are seen.
	 */
	private static JsonNode await(String index, Predicate<JsonNode> condition) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (JsonNode doc : elasticsearch.documents(index)) {
				if (condition.test(doc)) {
					return doc;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No matching document in " + index + ": " + elasticsearch.documents(index));
	}

	@Test
	public void startMetricsReportsTheRegistryAndStoresTheGatewayStatus() throws Exception {
		MetricRegistryHelper helper = MetricRegistryHelper.getInstance();
		// Values are recorded before reporting starts, so the first report already carries counts
		// of 3 and 2 and one 20 ms timer sample.
		helper.getSuccessAuthMeter().mark(3);
		helper.getProtectedResourceCounter().inc(2);
		helper.getMetricRegistry().timer(MetricRegistryHelper.GATEWAY_ENDPOINTS_EVALUATE).update(20, TimeUnit.MILLISECONDS);
		helper.setMetricPeriod(1);
		helper.setEnabledMetric(true);
		helper.startMetrics();

		JsonNode meter = await("ssorest-metrics", doc -> MetricRegistryHelper.SUCCESS_AUTH_REQUESTS_NAME.equals(doc.path("name").asText()));
		assertEquals(3, meter.path("count").asInt());
		assertTrue(meter.has("m1_rate") && meter.has("@timestamp"));
		assertEquals(2, await("ssorest-metrics", doc -> MetricRegistryHelper.PROTECTED_RESOURCE_REQUEST_COUNT
				.equals(doc.path("name").asText())).path("count").asInt());
		assertTrue(await("ssorest-metrics", doc -> "memory.heap.used".equals(doc.path("name").asText())).has("value"));

		// No stored query matches yet: the gateway status of the metrics index is green (0).
		await("metrics-metadata", doc -> "ssorest-gateway".equals(doc.path("type").asText()) && doc.path("status").asInt(-1) == 0);

		// The first stored query matches any reported document whose max field is at least 10; the
		// second matches by name a metric this test never updates.
		try (RestClient client = ElasticsearchReporter.createRestClient("localhost:9200")) {
			client.performRequest("PUT", "/metrics-metadata/doc/slow-gateway", Collections.<String, String>emptyMap(),
					new StringEntity("{\"query\":{\"range\":{\"max\":{\"gte\":10}}},\"status\":2}", ContentType.APPLICATION_JSON));
			client.performRequest("PUT", "/metrics-metadata/doc/other-metric", Collections.<String, String>emptyMap(),
					new StringEntity("{\"query\":{\"term\":{\"name\":\"requests.failed.auth\"}},\"status\":3}", ContentType.APPLICATION_JSON));
		}
		// The status must move to 2, the value stored with the range query. asInt() gives 0 for a
		// missing field, so a document without a status cannot pass.
		await("metrics-metadata", doc -> "ssorest-gateway".equals(doc.path("type").asText()) && doc.path("status").asInt() == 2);

		// Once the thread it listens to stops, the helper closes its clients and nothing more is sent.
		ConnectionPoolMonitorThread thread = new ConnectionPoolMonitorThread(new PoolingHttpClientConnectionManager());
		thread.addLifecycleThreadListener(helper);
		thread.start();
		thread.shutdown();
		thread.join(2000);
		int sent = elasticsearch.bulkRequests();
		// An unchanged bulk count after this pause shows that the closed helper sent nothing more.
		Thread.sleep(2500);
		assertEquals(sent, elasticsearch.bulkRequests());
	}

	@Test
	public void transactionReporterPostsItsDataOnceItsThreadStarts() throws Exception {
		int sent = elasticsearch.bulkRequests();
		TransactionReporter idle = new TransactionReporter();
		ConnectionPoolMonitorThread idleThread = new ConnectionPoolMonitorThread(new PoolingHttpClientConnectionManager());
		idleThread.addLifecycleThreadListener(idle);
		idleThread.start();
		Thread.sleep(500);
		// A reporter with nothing queued keeps running after its thread starts, yet it posts no
		// bulk request within half a second.
		assertTrue(idle.isAlive());
		assertEquals(sent, elasticsearch.bulkRequests());
		idleThread.shutdown();

		TransactionReporter reporter = new TransactionReporter();
		LinkedHashMap<String, String> transaction = new LinkedHashMap<>();
		transaction.put("user", "alice");
		transaction.put("result", "granted");
		reporter.getData().add(transaction);
		ConnectionPoolMonitorThread thread = new ConnectionPoolMonitorThread(new PoolingHttpClientConnectionManager());
		thread.addLifecycleThreadListener(reporter);
		thread.start();
		assertEquals("granted", await("transactions", doc -> "alice".equals(doc.path("user").asText())).path("result").asText());
		List<JsonNode> docs = elasticsearch.documents("transactions");
		// Exactly one document shows that the entry was sent once and not repeated; this relies on
		// no earlier test writing to the transactions index.
		assertEquals(1, docs.size());
		thread.shutdown();

		// Entries added while earlier ones are being sent go with a later send, none lost.
		TransactionReporter busy = new TransactionReporter();
		// 1000 entries are queued before start, and the producer adds 2000 more, one per
		// millisecond of parkNanos(1000000), so about two seconds of adds overlap the sends.
		for (int i = 0; i < 1000; i++) {
			// The cast is needed because Collections.singletonMap is declared to return Map; the
			// map it returns is serializable.
			busy.getData().add((Serializable) Collections.singletonMap("seq", i));
		}
		Thread producer = new Thread(() -> {
			for (int i = 1000; i < 3000; i++) {
				busy.getData().add((Serializable) Collections.singletonMap("seq", i));
				LockSupport.parkNanos(1000000);
			}
		});
		ConnectionPoolMonitorThread busyThread = new ConnectionPoolMonitorThread(new PoolingHttpClientConnectionManager());
		busyThread.addLifecycleThreadListener(busy);
		busyThread.start();
		producer.start();
		producer.join();
		long arrived = 0;
		// Counts only documents that have a seq field, so the alice entry is left out. Reaching
		// 3000 means each entry became its own document, none dropped or overwritten.
		for (int i = 0; i < 100 && arrived < 3000; i++) {
			Thread.sleep(100);
			arrived = elasticsearch.documents("transactions").stream().filter(doc -> doc.has("seq")).count();
		}
		assertEquals(3000, arrived);
		busyThread.shutdown();
	}

	@Test
	public void createRestClientRefusesEmptyOrMalformedHosts() {
		// Two cases: no hosts at all, and a host with a space and a non-numeric port. Both must
		// make createRestClient throw IOException; close is reached only if a host list is
		// accepted.
		for (String[] hosts : new String[][] { {}, { "http://bad host:92x" } }) {
			try {
				ElasticsearchReporter.createRestClient(hosts).close();
				fail("accepted " + String.join(",", hosts));
			} catch (IOException expected) {
				// refused
			}
		}
	}
}
