/*
 * Compiles small source strings with the system Java compiler and checks the diagnostics
 * ACOAnnotationsProcessor reports for combinations of the configuration annotations. The compile
 * helper prepends the package and imports to a class body, compiles into a temporary directory and
 * returns every diagnostic as a string, so an empty list means no message at all. Most cases
 * install the processor explicitly; the last one relies on the compiler finding it by itself, and
 * checks the kind and wording of each message.
 */
package com.allalin.ssorest.httpagent.configuration.annotations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.junit.Test;

public class ACOAnnotationsProcessorTest {

	/**
	 * Each body must declare class Sample, since the source URI and the expected messages both use
	 * sample.Sample.
	 */
	private static final String IMPORTS = "package sample;\n"
			+ "import com.allalin.ssorest.httpagent.configuration.*;\n"
			+ "import com.allalin.ssorest.httpagent.configuration.annotations.*;\n";

	/**
	 * Compiles the class with the project's classes on the class path and gives its diagnostics as
	 * "KIND message". Without an explicit processor, the compiler finds it through the jar's
	 * META-INF/services registration.
	 */
	private static List<String> compile(String body, boolean explicitProcessor) throws Exception {
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
		// The source lives in memory; its URI path matches the package and class name, as javac
		// expects.
		JavaFileObject source = new SimpleJavaFileObject(URI.create("string:///sample/Sample.java"), JavaFileObject.Kind.SOURCE) {
			@Override
			public CharSequence getCharContent(boolean ignoreEncodingErrors) {
				return IMPORTS + body;
			}
		};
		// Compiles for release 8 with the test's class path so the annotations and provider
		// interfaces resolve.
		List<String> options = Arrays.asList("--release", "8", "-classpath", System.getProperty("java.class.path"),
				"-d", Files.createTempDirectory("aco").toString());
		JavaCompiler.CompilationTask task = compiler.getTask(null, null, diagnostics, options, null,
				Collections.singletonList(source));
		if (explicitProcessor) {
			task.setProcessors(Collections.singletonList(new ACOAnnotationsProcessor()));
		}
		task.call();
		List<String> messages = new ArrayList<>();
		for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
			messages.add(diagnostic.getKind() + " " + diagnostic.getMessage(null));
		}
		return messages;
	}

	@Test
	public void correctClassGetsNoMessage() throws Exception {
		// Every annotation used together with the matching multi-parameter interface yields no
		// diagnostic.
		assertEquals(Collections.emptyList(), compile("@ParseToInitialize @ACOParameter(multiValued = true) @GreaterThanZero\n"
				+ "public class Sample implements ACOMultiParameterProvider {}\n", true));
	}

	@Test
	public void parseToInitializeWithoutMultiValuedParameterWarns() throws Exception {
		List<String> messages = compile("@ParseToInitialize @ACOParameter\n"
				+ "public class Sample implements ACOParameterProvider {}\n", true);
		// Messages are the processor's constant prefix followed by the qualified class name; this
		// one is a MANDATORY_WARNING.
		assertEquals(Collections.singletonList("MANDATORY_WARNING " + ACOAnnotationsProcessor.MUST_BE_MULTIVALUED + "sample.Sample"),
				messages);
	}

	@Test
	public void parameterClassWithoutProviderWarns() throws Exception {
		// An @ACOParameter class that implements no provider interface gets a plain WARNING.
		List<String> messages = compile("@ACOParameter public class Sample extends java.util.ArrayList<String> {}\n", true);
		assertEquals(Collections.singletonList("WARNING " + ACOAnnotationsProcessor.MUST_IMPLEMENT_PROVIDER + "sample.Sample"),
				messages);
		// Implementing the provider through an abstract superclass is enough to avoid the warning.
		assertTrue(compile("abstract class Base implements ACOParameterProvider {}\n"
				+ "@ACOParameter public class Sample extends Base {}\n", true).isEmpty());
	}

	@Test
	public void bothZeroChecksFailTheBuildThroughTheRegisteredProcessor() throws Exception {
		// Using both zero-check annotations yields exactly one ERROR; using only one of them
		// yields no error.
		List<String> messages = compile("@GreaterThanZero @GreaterOrEqualToZero public class Sample {}\n", false);
		assertEquals(1, messages.size());
		assertTrue(messages.get(0), messages.get(0).startsWith("ERROR Class may not be annotated by both"));
		assertFalse(compile("@GreaterOrEqualToZero public class Sample {}\n", false).stream().anyMatch(m -> m.startsWith("ERROR")));
	}
}
