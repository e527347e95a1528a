package com.allalin.ssorest.common.metrics;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.module.afterburner.AfterburnerModule;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import com.allalin.ssorest.common.thread.LifecycleThread;
import com.allalin.ssorest.common.thread.LifecycleThreadListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Reporter thread that periodically sends the collected transaction data to
 * elasticsearch using the Bulk API.
 * <p>
 * After each send the next interval is the base refresh interval divided by the
 * number of full bulk chunks (of 500 entries) just sent plus one, so the interval
 * gets shorter as more transactions are collected, and longer again as fewer are.
 *
 */
public class TransactionReporter extends Thread implements
		LifecycleThreadListener {

	private String[] hosts = { "localhost:9200" };
	private String index = "transactions";
	private int bulkSize = 500;
	private volatile boolean isRunning = false;
	private final long baseRefreshInterval = 6000;
	private long refreshInterval = baseRefreshInterval;
	List<Serializable> data;
	private static final char NEW_LINE = '\n';
	private static long threadCounter = 0;
	private RestClient restClient = null;
	private String type = "transaction_data";

	private ObjectMapper objectMapper;
	// this should be thread safe and reusable
	private ObjectWriter writer;

	public TransactionReporter() throws IOException {
		super();
		// Connects to the default hosts. An empty or invalid list fails the constructor with
		// IOException.
		restClient = createRestClient(hosts);
		this.objectMapper = new ObjectMapper();
		objectMapper
				.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);

		// With these closing features left on, every writeValue would close the shared stream and
		// the next bulk line could not be appended.
		objectMapper.configure(SerializationFeature.CLOSE_CLOSEABLE, false);

		objectMapper.configure(JsonGenerator.Feature.AUTO_CLOSE_JSON_CONTENT, false);

		objectMapper.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);

		objectMapper.registerModule(new AfterburnerModule());

		this.writer = this.objectMapper.writer();
		// The reporter reads a snapshot while producers keep adding, and then removes only what
		// it sent.
		data = new CopyOnWriteArrayList<>();

		this.setName("TransactionReporter-" + getNextThreadCounter());
		getLogger().info("Initialization complete");

	}

	/**
	 * Static and synchronized so names stay unique across instances: "TransactionReporter-1",
	 * "TransactionReporter-2".
	 */
	private static synchronized long getNextThreadCounter() {
		return ++threadCounter;
	}

	@Override
	public void onThreadStartCompleted(LifecycleThread thread) {
		LifecycleThreadListener.super.onThreadStartCompleted(thread);
		if (!isRunning) {
			start();
		}
	}

	private void performBulkRequest(ByteArrayOutputStream baos)
			throws IOException {
		// An empty body is never sent, so quiet periods make no request.
		if (baos == null || baos.size() == 0) {
			return;
		}
		Response response = restClient.performRequest("POST", "/_bulk",
				Collections.<String, String> emptyMap(),
				new StringEntity(baos.toString(StandardCharsets.UTF_8.name()),
						ContentType.APPLICATION_JSON));
		// Any status other than 200 is only logged. The entries are still discarded once this
		// method returns.
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			// we have a problem let's dump this info to the log
			getLogger().error("Reporting returned code {} {}: {}",
					response.getStatusLine().getStatusCode(),
					response.getStatusLine().getReasonPhrase());
		}
	}

	private void writeDataToElasticSearch() throws IOException {
		getLogger().trace("{} entries to write.",
				(data == null) ? 0 : data.size());
		if (data != null) {

			ByteArrayOutputStream reporterBaos = new ByteArrayOutputStream();

			List<Serializable> sent = new ArrayList<>(data);
			for (Serializable serializable : sent) {
				writeJsonData(serializable, writer, reporterBaos);
			}
			reporterBaos.flush();
			performBulkRequest(reporterBaos);
			// shorten the interval according to the amount of data just sent
			refreshInterval = baseRefreshInterval / ((sent.size() / bulkSize) + 1);
			// entries added meanwhile stand after the sent ones and stay for the next send
			for (int i = 0; i < sent.size(); i++) {
				data.remove(0);
			}
		}

	}

	private void writeJsonData(Serializable data, ObjectWriter writer,
			OutputStream out) throws IOException {
		// each bulk entry is an index header line followed by the document line
		writer.writeValue(out, new TransactionIndexOperationHeader(index, type));
		// Bulk bodies are newline-delimited, and the last line must also end with a newline.
		out.write(NEW_LINE);
		writer.writeValue(out, data);
		out.write(NEW_LINE);
		out.flush();
	}

	private Logger getLogger() {
		return LoggerFactory.getLogger(this.getClass());
	}

	@Override
	public void run() {
		isRunning = true;
		getLogger().info("Transaction ElasticSearch Reporter started");
		// A stop request takes effect only after the current sleep. The client is closed once the
		// loop exits.
		while (isRunning) {
			try {
				writeDataToElasticSearch();
			} catch (IOException e) {
				getLogger().error("Error writting data to elasitcsearch", e);
			}
			try {
				sleep(refreshInterval);
			} catch (InterruptedException e) {
				getLogger().error("Error in thread management", e);
			}
		}
		stopRestClient();
	}

	@Override
	public void onThreadStopped(LifecycleThread thread) {
		// confirm the thread should shutdown. No need to send anymore data
		isRunning = false;
	}

	/**
	 * Creates the rest client.
	 *
	 * @param hosts
	 *            the hosts
	 * @return the rest client
	 * @throws IOException
	 *             if a host address is incorrect or no host is given
	 */
	public static RestClient createRestClient(final String[] hosts)
			throws IOException {
		final List<HttpHost> httpHosts = new ArrayList<>();
		try {
			for (final String host : hosts) {
				httpHosts.add(HttpHost.create(host));
			}
		} catch (final RuntimeException ex) {
			throw new IOException("Incorrect reporter server address", ex);
		}
		if (httpHosts.size() == 0) {
			throw new IOException("No reporter server configured");
		}
		return RestClient.builder(httpHosts.toArray(new HttpHost[httpHosts
				.size()])).build();

	}

	/**
	 * The same list for the reporter's whole life; what is sent is removed from it.
	 */
	public List<Serializable> getData() {
		return data;
	}

	static class TransactionIndexOperationHeader implements Serializable {

		private static final long serialVersionUID = 2095579048385788588L;

		Map<String, String> index = new HashMap<>();

		/**
		 * Serialized through getIndex as
		 * {"index":{"_index":"transactions","_type":"transaction_data"}}, the bulk action line.
		 */
		public TransactionIndexOperationHeader(String _index, String _type) {
			super();
			index.put("_index", _index);
			index.put("_type", _type);
		}

		public Map<String, String> getIndex() {
			return index;
		}

		public void setIndex(Map<String, String> index) {
			this.index = index;
		}
	}

	@Override
	public void onThreadInterrupted(LifecycleThread thread) {
		isRunning = false;
	}

	private void stopRestClient() {
		if (restClient != null) {
			try {
				restClient.close();
			} catch (IOException e) {
				getLogger().error(
						"Not able to stop elasticsearch rest client. ", e);
			}
		}
	}

}
