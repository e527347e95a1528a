/*
 * Checks LocalBase64Content, which holds content Base64 encoded. Built from a file path, it turns
 * stale once the file's modification time moves past the one it recorded, and reload clears that
 * and re-reads the file; built from a stream, it is read once, never turns stale and refuses a
 * null stream.
 */
package com.allalin.ssorest.plugin.common.b64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;

public class LocalBase64ContentTest {

	/**
	 * Decodes the Base64 content back to UTF-8 text for comparison.
	 */
	private static String decode(Base64Content content) {
		return new String(Base64.getDecoder().decode(content.getContent()), StandardCharsets.UTF_8);
	}

	@Test
	public void fileContentIsStaleOnceTheFileChangesUntilReloaded() throws IOException {
		File file = File.createTempFile("login", ".html");
		Files.write(file.toPath(), "<p>one</p>".getBytes(StandardCharsets.UTF_8));
		Base64Content content = new LocalBase64Content(file.getPath());
		assertEquals("<p>one</p>", decode(content));
		assertFalse(content.isStale());

		Files.write(file.toPath(), "<p>two</p>".getBytes(StandardCharsets.UTF_8));
		// The new write alone may not move the modification time past the recorded one, so it is
		// pushed 2 s later to make staleness certain.
		assertTrue(file.setLastModified(content.getLastModified() + 2000));
		assertTrue(content.isStale());
		content.reload();
		assertFalse(content.isStale());
		assertEquals("<p>two</p>", decode(content));
	}

	@Test
	public void streamContentIsReadOnceAndNeverStale() throws IOException {
		Base64Content content = new LocalBase64Content(new ByteArrayInputStream("page".getBytes(StandardCharsets.UTF_8)));
		// Reloading stream content keeps what was read and leaves it fresh.
		content.reload();
		assertFalse(content.isStale());
		assertEquals("page", decode(content));
	}

	@Test(expected = IOException.class)
	public void missingStreamIsAnError() throws IOException {
		// The cast picks the stream constructor over the path one; a null stream fails at
		// construction with IOException.
		new LocalBase64Content((InputStream) null);
	}
}
