/*
 * Unit tests for small helpers of the utils package: name=value parsing, properties that fall back
 * to prefixed system properties, reflective checks of serialization hooks, serialVersionUID code
 * generation, an HMAC-SHA1 signature, a stream that replaces $$name$$ tokens as it writes, and
 * finding a class's outermost class. The nested classes Plain, Direct and Inherited are fixtures
 * for the serialization checks.
 */
package com.allalin.ssorest.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void nameValueParserTrimsNamesAndKeepsValues() {
		// Only the first '=' splits: the name is trimmed to "name" while the value keeps " a=b "
		// with its spaces. A leading '=' leaves the whole text as the name, and no '=' gives an
		// empty value.
		NameValueParser nvp = new NameValueParser(" name = a=b ");
		assertEquals("name", nvp.getName());
		assertEquals(" a=b ", nvp.getValue());
		assertEquals("=x", new NameValueParser("=x").getName());
		assertEquals("", new NameValueParser("flag").getValue());

		// A repeated name keeps its last value: a=1 followed by a=3 leaves "3", with two keys in
		// all.
		Map<String, String> pairs = NameValueParser.parseMultipleNVPs("a=1;b=2;a=3", ";");
		assertEquals("3", pairs.get("a"));
		assertEquals("2", pairs.get("b"));
		assertEquals(2, pairs.size());
	}

	@Test
	public void systemPropertiesWithThePrefixBecomeDefaults() {
		System.setProperty("utilstest.db.url", "jdbc:x");
		try {
			// The prefix and its dot are stripped, so utilstest.db.url is read as db.url; a value
			// set directly then overrides it.
			PropertiesWithSystemDefaults props = PropertiesWithSystemDefaults.createProperties("utilstest");
			assertEquals("jdbc:x", props.getProperty("db.url"));
			props.setProperty("db.url", "jdbc:y");
			assertEquals("jdbc:y", props.getProperty("db.url"));
			assertNull(props.getProperty("utilstest.db.url"));
		} finally {
			System.clearProperty("utilstest.db.url");
		}
	}

	static class Plain {
	}

	/**
	 * All three hooks are public. Java serialization calls writeObject and readObject only when
	 * they are private, but the checks below expect SerializableUtils to report them anyway.
	 */
	static class Direct implements Serializable {
		private static final long serialVersionUID = 42L;

		public Object writeReplace() {
			return this;
		}

		public void writeObject(ObjectOutputStream out) {
		}

		public void readObject(ObjectInputStream in) {
		}
	}

	/**
	 * Declares no hooks of its own, so it only inherits Serializable and writeReplace from Direct.
	 */
	static class Inherited extends Direct {
		private static final long serialVersionUID = 7L;
	}

	@Test
	public void serializableUtilsInspectClasses() throws Exception {
		assertTrue(SerializableUtils.isDirectlySerializable(Direct.class));
		// Not directly serializable because Serializable comes through its superclass, though
		// isSerializable still holds for it.
		assertFalse(SerializableUtils.isDirectlySerializable(Inherited.class));
		assertTrue(SerializableUtils.isSerializable(Inherited.class));
		assertFalse(SerializableUtils.isExternalizable(Direct.class));
		assertTrue(SerializableUtils.hasWriteReplaceMethod(Inherited.class));
		assertTrue(SerializableUtils.hasWriteObjectMethod(Direct.class));
		assertTrue(SerializableUtils.hasReadObjectMethod(Direct.class));
		assertFalse(SerializableUtils.hasReadResolveMethod(Direct.class));
		assertFalse(SerializableUtils.hasReadObjectNoDataMethod(Direct.class));
		// ArrayList declares both as private, as serialization asks.
		assertTrue(SerializableUtils.hasReadObjectMethod(ArrayList.class));
		assertTrue(SerializableUtils.hasWriteObjectMethod(ArrayList.class));

		// The expected line has four spaces of indent and Direct's declared value 42. The name has
		// a dot before Direct, not the $ of its binary name, so the lookup has to accept that
		// form.
		assertEquals("    static final long serialVersionUID = 42L;",
				SerializableUtils.generateSerialVersionUIDJavaCode("com.allalin.ssorest.common.utils.UtilsTest.Direct"));
		assertNull(SerializableUtils.generateSerialVersionUIDJavaCode(Plain.class.getName()));
	}

	@Test(expected = ClassNotFoundException.class)
	public void unknownClassHasNoSerialVersionUID() throws Exception {
		SerializableUtils.generateSerialVersionUIDJavaCode("no.such.Clazz");
	}

	@Test
	public void signatureIsBase64OfHmacSha1() throws Exception {
		// RFC 2202, test case 2
		assertEquals("7/zfauXrL6LSdBbV8YTfnCWafHk=", Signature.calculateRFC2104HMAC("what do ya want for nothing?", "Jefe"));
	}

	@Test(expected = java.security.SignatureException.class)
	public void signatureWithoutKeyFails() throws Exception {
		Signature.calculateRFC2104HMAC("data", null);
	}

	/**
	 * Each string goes in one write call, so tokens split across writes get tested. Closing the
	 * stream before reading releases whatever it still holds back.
	 */
	private static String template(Map<String, String> tokens, String... writes) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TemplatingOutputStream templating = new TemplatingOutputStream(out, tokens);
		for (String write : writes) {
			templating.write(write.getBytes(StandardCharsets.UTF_8));
		}
		templating.close();
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	public void templatingReplacesKnownTokensOnly() throws IOException {
		Map<String, String> tokens = new HashMap<>();
		tokens.put("user", "alice");
		// $$user$$ becomes alice, and an unknown name such as other stays as written. A lone $
		// before 5 passes through. In the pieces "Hi $", "$us", "er$", "$." the token is assembled
		// across four writes and still replaced.
		assertEquals("Hello alice!", template(tokens, "Hello $$user$$!"));
		assertEquals("Hello $$other$$!", template(tokens, "Hello $$other$$!"));
		assertEquals("costs $5", template(tokens, "costs $5"));
		assertEquals("Hi alice.", template(tokens, "Hi $", "$us", "er$", "$."));
		assertEquals("$$user$$", template(Collections.<String, String>emptyMap(), "$$user$$"));
		// What is still held back when the stream closes is written as it came.
		assertEquals("costs 5$", template(tokens, "costs 5$"));
		// An unfinished token such as $$us is written out unchanged when the stream closes.
		assertEquals("Hello $$us", template(tokens, "Hello $$us"));
	}

	@Test
	public void templatingDefersFlushInsideAToken() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TemplatingOutputStream templating = new TemplatingOutputStream(out, Collections.singletonMap("a", "b"));
		templating.write("x$$a".getBytes(StandardCharsets.UTF_8));
		// flush writes only "x"; "$$a" may still begin a token, so it stays held back.
		templating.flush();
		assertEquals("x", out.toString("UTF-8"));
		// The closing "$$" completes the token, and "b" is written out without another flush or a
		// close.
		templating.write("$$".getBytes(StandardCharsets.UTF_8));
		assertEquals("xb", out.toString("UTF-8"));
	}

	@Test
	public void outermostClassOfANestedClass() {
		assertEquals(UtilsTest.class, IntrospectionUtils.getOutermostClass(Inherited.class));
		// A top-level class is its own outermost class, while a nested one resolves to UtilsTest.
		assertEquals(UtilsTest.class, IntrospectionUtils.getOutermostClass(UtilsTest.class));
	}
}
