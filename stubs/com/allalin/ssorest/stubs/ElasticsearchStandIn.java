/*
 * Stand-in for Elasticsearch: a small HTTP server keeping documents in memory, for the calls the
 * metrics code makes: POST /_bulk (index actions), POST|PUT /{index}/{type}/{id} (201 new, 200
 * replaced), GET /{index}/{type}/{id}, and POST /{index}/_search with a percolate query, which
 * answers the stored documents whose "query" (a term or a range on a field) matches the document.
 *
 * Run: ElasticsearchStandIn [port]   (default 9200)
 */
package com.allalin.ssorest.stubs;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_CREATED;
import static java.net.HttpURLConnection.HTTP_NOT_FOUND;
import static java.net.HttpURLConnection.HTTP_OK;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class ElasticsearchStandIn {

	private final ObjectMapper mapper = new ObjectMapper();
	private final HttpServer server;
	/** index -> id -> stored document (with its type) */
	private final Map<String, Map<String, ObjectNode>> indices = new ConcurrentHashMap<>();
	private final AtomicInteger bulkRequests = new AtomicInteger();

	public ElasticsearchStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9200;
		new ElasticsearchStandIn(port).start();
		System.out.println("Elasticsearch stand-in listening on port " + port);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The sources of the documents stored in an index. */
	public List<JsonNode> documents(String index) {
		List<JsonNode> sources = new ArrayList<>();
		index(index).values().forEach(doc -> sources.add(doc.get("_source")));
		return sources;
	}

	private Map<String, ObjectNode> index(String name) {
		return indices.getOrDefault(name, Collections.emptyMap());
	}

	public int bulkRequests() {
		return bulkRequests.get();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
		String body = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).lines()
				.collect(Collectors.joining("\n"));
		try {
			if ("POST".equals(method) && path.length == 1 && "_bulk".equals(path[0])) {
				send(exchange, HTTP_OK, bulk(body));
			} else if ("POST".equals(method) && path.length == 2 && "_search".equals(path[1])) {
				send(exchange, HTTP_OK, percolate(path[0], mapper.readTree(body)));
			} else if (("POST".equals(method) || "PUT".equals(method)) && path.length == 3) {
				boolean created = store(path[0], path[1], path[2], mapper.readTree(body));
				send(exchange, created ? HTTP_CREATED : HTTP_OK, result(path[0], path[1], path[2], created ? "created" : "updated"));
			} else if ("GET".equals(method) && path.length == 3) {
				ObjectNode doc = index(path[0]).get(path[2]);
				if (doc == null) {
					send(exchange, HTTP_NOT_FOUND, result(path[0], path[1], path[2], "not_found").put("found", false));
				} else {
					send(exchange, HTTP_OK, doc.deepCopy().put("found", true));
				}
			} else {
				send(exchange, HTTP_BAD_REQUEST, mapper.createObjectNode().put("error", "unsupported " + method + " " + exchange.getRequestURI()));
			}
		} catch (IOException | RuntimeException e) {
			send(exchange, HTTP_BAD_REQUEST, mapper.createObjectNode().put("error", e.toString()));
		}
	}

	private boolean store(String index, String type, String id, JsonNode source) {
		ObjectNode doc = result(index, type, id, null);
		doc.remove("result");
		doc.set("_source", source);
		return indices.computeIfAbsent(index, k -> new ConcurrentHashMap<>()).put(id, doc) == null;
	}

	private ObjectNode bulk(String body) throws IOException {
		bulkRequests.incrementAndGet();
		ArrayNode items = mapper.createArrayNode();
		Iterator<String> lines = Arrays.stream(body.split("\n")).filter(line -> !line.trim().isEmpty()).iterator();
		while (lines.hasNext()) {
			JsonNode action = mapper.readTree(lines.next()).get("index");
			// Only index actions are accepted here; any other kind, such as create, update or
			// delete, fails the whole request with 400. Elasticsearch's bulk API handles all four.
			if (action == null || !lines.hasNext()) {
				throw new IOException("Only index actions with a document are supported");
			}
			String id = action.hasNonNull("_id") ? action.get("_id").asText() : UUID.randomUUID().toString();
			String index = action.path("_index").asText();
			String type = action.path("_type").asText();
			boolean created = store(index, type, id, mapper.readTree(lines.next()));
			items.addObject().set("index", result(index, type, id, created ? "created" : "updated").put("status", created ? HTTP_CREATED : HTTP_OK));
		}
		// took is fixed at 1 and errors is always false here; Elasticsearch reports the time spent
		// and sets errors when any item fails.
		ObjectNode answer = mapper.createObjectNode().put("took", 1).put("errors", false);
		answer.set("items", items);
		return answer;
	}

	private ObjectNode percolate(String index, JsonNode search) throws IOException {
		JsonNode percolate = search.path("query").path("percolate");
		if (percolate.isMissingNode()) {
			throw new IOException("Only percolate queries are supported");
		}
		// The field defaults to "query" in this stub, while Elasticsearch requires the field
		// parameter of a percolate query.
		String field = percolate.path("field").asText("query");
		JsonNode document = percolate.path("document");
		ArrayNode hits = mapper.createArrayNode();
		for (ObjectNode doc : index(index).values()) {
			JsonNode query = doc.path("_source").path(field);
			if (!query.isMissingNode() && matches(query, document)) {
				hits.add(doc.deepCopy());
			}
		}
		ObjectNode answer = mapper.createObjectNode();
		ObjectNode hitsNode = answer.putObject("hits");
		hitsNode.put("total", hits.size());
		hitsNode.set("hits", hits);
		return answer;
	}

	/** A term query compares the field's value as text, a range query compares numbers. */
	private static boolean matches(JsonNode query, JsonNode document) {
		if (query.has("term")) {
			Map.Entry<String, JsonNode> term = query.get("term").fields().next();
			JsonNode expected = term.getValue().has("value") ? term.getValue().get("value") : term.getValue();
			JsonNode actual = document.get(term.getKey());
			return actual != null && actual.asText().equals(expected.asText());
		}
		if (query.has("range")) {
			Map.Entry<String, JsonNode> range = query.get("range").fields().next();
			JsonNode actual = document.get(range.getKey());
			if (actual == null || !actual.isNumber()) {
				return false;
			}
			double value = actual.asDouble();
			JsonNode bounds = range.getValue();
			return (!bounds.has("gt") || value > bounds.get("gt").asDouble())
					&& (!bounds.has("gte") || value >= bounds.get("gte").asDouble())
					&& (!bounds.has("lt") || value < bounds.get("lt").asDouble())
					&& (!bounds.has("lte") || value <= bounds.get("lte").asDouble());
		}
		// Only term and range queries are evaluated, and any other stored query never matches
		// here. Elasticsearch runs whatever query was stored.
		return false;
	}

	private ObjectNode result(String index, String type, String id, String result) {
		return mapper.createObjectNode().put("_index", index).put("_type", type).put("_id", id).put("result", result);
	}

	private void send(HttpExchange exchange, int status, JsonNode answer) throws IOException {
		byte[] json = mapper.writeValueAsBytes(answer);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, json.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(json);
		}
	}
}
