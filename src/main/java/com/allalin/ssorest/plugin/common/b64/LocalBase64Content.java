/*
 * Holds the base64 text of a file or of a stream. File content is read again by reload whenever
 * isStale sees the file's modification time change. Stream content is read once at construction,
 * never goes stale, and its reload does nothing.
 */
package com.allalin.ssorest.plugin.common.b64;

import org.apache.commons.codec.binary.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base64 of a local file, stale once the file's modification time changes, or of a stream, read
 * once and never stale.
 */
public class LocalBase64Content implements Base64Content {

  private final String path;
  private String content;
  private long lastModified;

  public LocalBase64Content(String path) throws IOException {
    this.path = path;
    reload();
  }

  public LocalBase64Content(InputStream stream) throws IOException {
    if (stream == null) {
      throw new IOException("No content stream");
    }
    this.path = null;
    // For a stream this is the construction time.
    this.lastModified = System.currentTimeMillis();
    try (InputStream is = stream) {
      content = encode(is);
    }
  }

  private static String encode(InputStream is) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int n;
    while ((n = is.read(buffer)) != -1) {
      bytes.write(buffer, 0, n);
    }
    return Base64.encodeBase64String(bytes.toByteArray());
  }

  @Override
  public void reload() throws IOException {
    if (path != null) {
      File file = new File(path);
      // Taken before reading, so a change made while reading still shows as stale at the next
      // check.
      long modified = file.lastModified();
      try (InputStream is = new FileInputStream(file)) {
        content = encode(is);
      }
      lastModified = modified;
    }
  }

  @Override
  public boolean isStale() {
    // File.lastModified gives 0 for a missing file, so deleting the file makes the content stale
    // and the next reload throws FileNotFoundException.
    return path != null && new File(path).lastModified() != lastModified;
  }

  @Override
  public String getContent() {
    return content;
  }

  @Override
  public long getLastModified() {
    return lastModified;
  }
}
