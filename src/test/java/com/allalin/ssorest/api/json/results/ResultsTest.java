/*
 * Checks that SSO result types survive JSON through their JAX-RS providers and Gson adapters, and
 * XML through JAXB where adapters exist. The two helpers read SSOResults from a UTF-8 JSON string
 * and write them back through the provider. This lets each case compare a parsed result, its
 * written JSON and a second read. Further cases cover session timers, scored login results with
 * their advice map, multi-valued properties, and the refusal of malformed input.
 */
package com.allalin.ssorest.api.json.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.allalin.ssorest.api.MultiValuedPropertiesJAXBAdapter;
import com.allalin.ssorest.common.collections.MultiValuedProperties;
import com.allalin.ssorest.common.json.MultiValuedPropertiesGSon;
import com.allalin.ssorest.httpagent.tid.DefaultTransactionId;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

public class ResultsTest {

	private static final MediaType JSON = MediaType.APPLICATION_JSON_TYPE;

	private static SSOResults readResults(String json) throws IOException {
		// Uses a fresh provider on each call. The first case asserts that the result is an
		// SSOResultsClientImpl.
		return new SSOResultMessageBodyProvider<SSOResults>().readFrom(SSOResults.class, SSOResults.class, null, JSON, null,
				new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
	}

	private static String writeResults(SSOResults results) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Writing declares SSOResultsClientImpl, the class that readResults is shown to produce.
		new SSOResultMessageBodyProvider<SSOResults>().writeTo(results, SSOResultsClientImpl.class, SSOResultsClientImpl.class,
				null, JSON, null, out);
		return out.toString("UTF-8");
	}

	@Test
	public void ssoResultsThroughTheirProvider() throws IOException {
		// sessionIdleTTL arrives as the string "30" and is read as the number 30. With returnCode
		// 2, the message is exposed as the auth-failed message.
		SSOResults results = readResults("{\"returnCode\":2,\"message\":\"bad password\",\"userName\":\"alice\","
				+ "\"attributes\":{\"group\":[\"a\",\"b\"],\"mail\":\"a@example.org\"},\"transactionId\":\"t-1\","
				+ "\"sessionIdleTTL\":\"30\",\"maxSessionTimeout\":600,\"sessionStartTimestamp\":\"s0\",\"sessionLastAccessTimestamp\":\"s1\"}");
		assertTrue(results instanceof SSOResultsClientImpl);
		assertEquals("bad password", results.getAuthFailedMessage());
		assertEquals("alice", results.getUserName());
		assertEquals(Arrays.asList("a", "b"), results.getAttributes().get("group"));
		assertEquals("t-1", results.getTransactionId().getValue());
		assertEquals(30, results.getSessionIdleTTL());

		String json = writeResults(results);
		// Attributes keep their shape when written: a name with two values as an array, a name
		// with one value as a plain string.
		assertEquals(JsonParser.parseString("{\"group\":[\"a\",\"b\"],\"mail\":\"a@example.org\"}"),
				JsonParser.parseString(json).getAsJsonObject().get("attributes"));
		// The message is written back under the key authFailedMessage.
		assertEquals("bad password", JsonParser.parseString(json).getAsJsonObject().get("authFailedMessage").getAsString());
		SSOResults back = readResults(json);
		assertEquals("t-1", back.getTransactionId().getValue());
		assertEquals(30, back.getSessionIdleTTL());
		assertEquals("s1", back.getSessionLastAccessTimestamp());

		// With returnCode 1, the message welcome gives no auth-failed message, and toString shows
		// every unset timer as 0.
		SSOResults success = readResults("{\"returnCode\":1,\"message\":\"welcome\"}");
		assertNull(success.getAuthFailedMessage());
		assertEquals("SSOResultsClientImpl [rc=1, reason=0, message=welcome, sessionIdleTTL=0, sessionMaxTTL=0, "
				+ "maxSessionTimeout=0, idleSessionTimeout=0]", success.toString());
	}

	@Test
	public void sessionTimersFromAResultSurviveJson() throws IOException {
		SSOResultsClientImpl results = (SSOResultsClientImpl) readResults("{\"sessionIdleTTL\":30,\"sessionMaxTTL\":60,"
				+ "\"maxSessionTimeout\":600,\"idleSessionTimeout\":300,\"sessionStartTimestamp\":\"s0\"}");
		results.setSessionLastAccessTimestamp("s1");
		results.setDebugInfo(new SSOResultsDebugInfo("server", "thread", 5));
		// The timers take their values from the result. Built from null, the idle TTL is -1.
		SessionTimers timers = new SessionTimers(results);
		assertEquals(600, timers.getMaxTimeout());
		assertEquals(60, timers.getMaxTTL());
		assertEquals(-1, new SessionTimers(null).getIdleTTL());

		// SessionTimersGson is registered for SessionTimers only, and the round trip goes through
		// it.
		Gson gson = new GsonBuilder().registerTypeAdapter(SessionTimers.class, new SessionTimersGson()).create();
		SessionTimers back = gson.fromJson(gson.toJson(timers), SessionTimers.class);
		// The original's debug info is cleared before it is compared with the copy.
		timers.setDebugInfo(null);
		assertEquals(timers, back);
	}

	@Test
	public void scoredLoginResultsThroughTheirProvidersAndAdapters() throws Exception {
		ScoredLoginResults results = new ScoredLoginResults();
		results.setReturnCode(3);
		results.setSessionToken("tok");
		results.addAdvice(ScoredLoginResults.ADVICE_SCORE, "42");
		// Adding a second value under the same advice key replaces the first and returns the
		// previous value, 42.
		assertEquals("42", results.addAdvice(ScoredLoginResults.ADVICE_SCORE, "43"));
		// The score results are set as a JSON string, and the assert below reads risk from them as
		// a nested object in the written JSON.
		results.setScoreResults("{\"risk\":\"low\"}");
		results.setTransactionId(new DefaultTransactionId("t-9"));

		ScoredLoginResultsMessageBodyProvider provider = new ScoredLoginResultsMessageBodyProvider();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		provider.writeTo(results, ScoredLoginResults.class, ScoredLoginResults.class, null, JSON, null, out);
		assertEquals("low", JsonParser.parseString(out.toString("UTF-8")).getAsJsonObject()
				.getAsJsonObject("scoreResults").get("risk").getAsString());
		ScoredLoginResults back = provider.readFrom(ScoredLoginResults.class, ScoredLoginResults.class, null, JSON, null,
				new ByteArrayInputStream(out.toByteArray()));
		assertEquals("t-9", back.getTransactionId().getValue());
		// The read copy is given the original's transaction id object before the whole-object
		// comparison; its value t-9 was checked just above.
		back.setTransactionId(results.getTransactionId());
		assertEquals(results, back);
		assertTrue(ScoredLoginResultsGson.toPrettyJSon(results).contains("\"transactionId\": \"t-9\""));

		ByteArrayOutputStream text = new ByteArrayOutputStream();
		ScoredLoginResultsStringProvider stringProvider = new ScoredLoginResultsStringProvider();
		assertTrue(stringProvider.isWriteable(ScoredLoginResults.class, null, null, MediaType.TEXT_PLAIN_TYPE));
		stringProvider.writeTo(new ScoredLoginResults(), ScoredLoginResults.class, null, null, MediaType.TEXT_PLAIN_TYPE, null, text);
		// A fresh result with nothing set prints as -1 through the plain-text provider.
		assertEquals("-1", text.toString("UTF-8"));

		ScoredLoginResults.AdviceAdapter adapter = new ScoredLoginResults.AdviceAdapter();
		Map<String, String> advice = Collections.singletonMap(ScoredLoginResults.ADVICE_REDIRECT, "/home");
		assertEquals(advice, adapter.unmarshal(adapter.marshal(advice)));
		// Marshalling null advice and unmarshalling it gives an empty map, not null.
		assertTrue(adapter.unmarshal(adapter.marshal(null)).isEmpty());

		JAXBContext xml = JAXBContext.newInstance(ScoredLoginResults.class);
		StringWriter xmlText = new StringWriter();
		// The JAXB round trip must keep the advice map equal.
		xml.createMarshaller().marshal(results, xmlText);
		assertEquals(results.getAdvice(), ((ScoredLoginResults) xml.createUnmarshaller().unmarshal(new StringReader(xmlText.toString()))).getAdvice());
	}

	@Test
	public void multiValuedPropertiesRoundTrips() throws Exception {
		MultiValuedProperties props = new MultiValuedProperties();
		props.add("group", "a");
		props.add("group", "b");
		props.add("mail", "a@example.org");

		Gson gson = new GsonBuilder().registerTypeAdapter(MultiValuedProperties.class, new MultiValuedPropertiesGSon()).create();
		// A name with one value is written as a string and a name with several as an array; here
		// group comes before mail.
		assertEquals("{\"group\":[\"a\",\"b\"],\"mail\":\"a@example.org\"}", gson.toJson(props));
		assertEquals(props, gson.fromJson(gson.toJson(props), MultiValuedProperties.class));

		MultiValuedPropertiesJAXBAdapter adapter = new MultiValuedPropertiesJAXBAdapter();
		assertEquals(props, adapter.unmarshal(adapter.marshal(props)));
		JAXBContext xml = JAXBContext.newInstance(MultiValuedPropertiesJAXBAdapter.JAXBType.class);
		StringWriter xmlText = new StringWriter();
		// The adapted value is wrapped in a JAXBElement named attributes so it can be marshalled,
		// then unmarshalled with its declared type.
		xml.createMarshaller().marshal(new JAXBElement<>(new QName("attributes"), MultiValuedPropertiesJAXBAdapter.JAXBType.class,
				adapter.marshal(props)), xmlText);
		assertEquals(props, adapter.unmarshal(xml.createUnmarshaller().unmarshal(new StreamSource(new StringReader(xmlText.toString())),
				MultiValuedPropertiesJAXBAdapter.JAXBType.class).getValue()));
		// A name holding an empty list is dropped by the adapter round trip, leaving only group
		// and mail.
		props.put("empty", Collections.<String>emptyList());
		assertEquals(Arrays.asList("group", "mail"), Arrays.asList(adapter.unmarshal(adapter.marshal(props)).keySet().toArray()));
		// A null input marshals to null.
		assertNull(adapter.marshal(null));
	}

	@Test
	public void attributesMustBeAnObject() throws IOException {
		try {
			// Attributes given as a JSON array instead of an object are refused. Gson reports a
			// JsonSyntaxException whose cause is an IllegalStateException.
			readResults("{\"returnCode\":1,\"attributes\":[\"a\"]}");
			throw new AssertionError("accepted array attributes");
		} catch (com.google.gson.JsonSyntaxException e) {
			assertTrue(e.getCause() instanceof IllegalStateException);
		}
	}

	@Test(expected = com.google.gson.JsonSyntaxException.class)
	public void malformedResultsAreRefused() throws IOException {
		// Truncated JSON must raise JsonSyntaxException.
		readResults("{\"returnCode\":");
	}
}
