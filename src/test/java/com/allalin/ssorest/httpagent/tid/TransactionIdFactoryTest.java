/*
 * Tests how TransactionIdFactory picks its provider: the built-in random UUID provider in this
 * JVM, an annotated provider compiled at runtime onto an extra class path, and a provider class
 * named by a system property, plus the XML adapter. The call helper loads a separate copy of the
 * factory through its own class loader and reads the result by reflection, because classes from
 * that loader are not the ones this test sees. System state changed for a case is restored in
 * finally blocks.
 */
package com.allalin.ssorest.httpagent.tid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * The factory chooses its default provider once, when its class is initialized. The default
 * path runs in this JVM; the cases that need another choice use a fresh copy of the factory in a
 * class loader of their own.
 */
public class TransactionIdFactoryTest {

	/** A provider that is not annotated, chosen only through the system property. */
	public static class CountingProvider implements ITransactionIdProvider {
		/**
		 * Counts per instance; a first result of "count-1" shows which instance served the first
		 * id.
		 */
		private int count = 0;

		@Override
		public TransactionId getTransactionId() {
			return new DefaultTransactionId("count-" + (++count));
		}
	}

	/**
	 * Calls the static method of a fresh factory and gives the class and value of the transaction
	 * id.
	 */
	private static String call(File extraClasses, String method) throws Exception {
		// The current class path is copied entry by entry so the new loader can load the project
		// classes itself.
		List<URL> urls = new ArrayList<>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			urls.add(new File(entry).toURI().toURL());
		}
		if (extraClasses != null) {
			urls.add(extraClasses.toURI().toURL());
		}
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		// The parent is the system loader's parent, so project classes are not shared but loaded
		// again, giving the factory a fresh static initialization.
		try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent())) {
			// The new loader is also made the context loader for the call and restored in finally,
			// so provider lookup during initialization can see the extra classes.
			Thread.currentThread().setContextClassLoader(loader);
			Class<?> factory = loader.loadClass(TransactionIdFactory.class.getName());
			Object tid = factory.getMethod(method).invoke(null);
			// Reflection is used because the id's class comes from the other loader, so casting it
			// to TransactionId here would fail.
			return tid.getClass().getSimpleName() + ":" + tid.getClass().getMethod("getValue").invoke(tid);
		} finally {
			Thread.currentThread().setContextClassLoader(previous);
		}
	}

	@Test
	public void defaultProviderGivesRandomUuids() {
		TransactionId first = TransactionIdFactory.getTransactionId();
		assertTrue(first instanceof DefaultTransactionId);
		// The value matches the lowercase UUID text form, and two calls give different values.
		assertTrue(first.getValue(), first.getValue().matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
		assertNotEquals(first.getValue(), TransactionIdFactory.getTransactionId().getValue());
	}

	@Test
	public void annotatedDefaultProviderIsFoundOnTheClassPath() throws Exception {
		Path dir = Files.createTempDirectory("tid");
		Path source = dir.resolve("PrefixedProvider.java");
		Files.write(source, ("import com.allalin.ssorest.httpagent.tid.*;\n"
				+ "@TransactionIdProvider(name = \"prefixed\", defaultProvider = true)\n"
				+ "public class PrefixedProvider implements ITransactionIdProvider {\n"
				+ "  public TransactionId getTransactionId() { return new DefaultTransactionId(\"prefixed-1\"); }\n"
				+ "}\n").getBytes(StandardCharsets.UTF_8));
		// -proc:none keeps annotation processors from running on the sample; an exit code of 0
		// means it compiled.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-proc:none",
				"-cp", System.getProperty("java.class.path"), "-d", dir.toString(), source.toString()));

		// The compiled class, marked defaultProvider, is picked over the built-in provider and its
		// id comes back as DefaultTransactionId.
		assertEquals("DefaultTransactionId:prefixed-1", call(dir.toFile(), "getTransactionId"));
	}

	@Test
	public void systemPropertyNamesTheDefaultProvider() throws Exception {
		// Set before call so the fresh factory sees it while initializing.
		System.setProperty(TransactionIdFactory.TRANSACTIONID_PROVIDER_CLASSNAME_PROPERTY, CountingProvider.class.getName());
		try {
			assertEquals("DefaultTransactionId:count-1", call(null, "getTransactionId"));
		} finally {
			System.clearProperty(TransactionIdFactory.TRANSACTIONID_PROVIDER_CLASSNAME_PROPERTY);
		}
	}

	@Test
	public void theXmlAdapterKeepsTheValue() throws Exception {
		TransactionIdFactory.Adapter adapter = new TransactionIdFactory.Adapter();
		// Unmarshalling and then marshalling gives back the same string.
		assertEquals("abc-123", adapter.marshal(adapter.unmarshal("abc-123")));
	}
}
