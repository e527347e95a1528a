package com.allalin.ssorest.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replaces $$name$$ with the value mapped for name. Unknown names are written back unchanged.
 * Bytes that may start a token are held back until it is clear whether they do.
 */
public class TemplatingOutputStream extends FilterOutputStream {

  Logger logger = null;

  Map<String, String> tokenMap = null;
  byte delimiter = '$';
  int delimitercount = 0;
  boolean wantFlush = false;
  boolean tokenizingNow = false;
  boolean readingToken = false;
  ByteArrayOutputStream tokenBuffer = null;

  public TemplatingOutputStream(OutputStream out, Map<String, String> tokenMap) {
    super(out);
    this.tokenMap = tokenMap;
    logger = LoggerFactory.getLogger(this.getClass());
  }

  @Override
  public void write(int b) throws IOException {
    // Without any tokens to replace, pass everything straight through
    if (tokenMap == null || tokenMap.size() == 0) {
      out.write(b);
      return;
    }

    // Not tokenizing, just pass it through, except that
    // we are looking for the delimiter char to start
    if (!tokenizingNow) {
      if (b == delimiter) {
        tokenizingNow = true;
        delimitercount = 1;
      } else {
        // Nothing going on with tokens, so send it on through
        out.write(b);
      }
      return;
    }

    // At this point a delimiter byte has been seen and is being held back.
    // Tokens are enclosed in doubled delimiters, e.g. $$name$$
    if (b == delimiter) {
      delimitercount++;
      // The count resets after each pair, so an opening $$ and a closing $$ are each counted
      // separately.
      if (delimitercount == 2) {
        delimitercount = 0;
        if (!readingToken) {
          // starting a token
          readingToken = true;
          tokenBuffer = new ByteArrayOutputStream();
        } else {
          // ending a token
          String token = new String(tokenBuffer.toByteArray(), StandardCharsets.UTF_8);
          // The token name is looked up exactly as collected, without trimming.
          String newvalue = tokenMap.get(token);
          if (newvalue == null) {
            // restore this token to what it looks like
            out.write(new byte[] { delimiter, delimiter });
            tokenBuffer.writeTo(out);
            out.write(new byte[] { delimiter, delimiter });
          } else {
            logger.trace("Replacing token {} with value {}", token, newvalue);
            out.write(newvalue.getBytes(StandardCharsets.UTF_8));
          }
          readingToken = false;
          tokenizingNow = false;
          if (wantFlush) {
            // Completes a flush that was requested while this token was still open.
            flush();
          }
        }
      }

    } else {
      // The delimiter byte count is only meaningful for consecutive
      // delimiter bytes
      if (!readingToken) {
        // A single delimiter not followed by another one: emit it
        // unchanged along with this byte
        out.write(delimiter);
        out.write(b);
        tokenizingNow = false;
        if (wantFlush) {
          flush();
        }
      } else {
        // A single delimiter inside a token is part of its text; the token's bytes are kept as
        // they came.
        if (delimitercount == 1) {
          tokenBuffer.write(delimiter);
        }
        tokenBuffer.write(b);
      }
      delimitercount = 0;
    }
  }

  @Override
  public void write(byte[] b) throws IOException {
    for (byte x : b) {
      write(x);
    }
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    // Routed through the single-byte write so that a token split across several calls is still
    // recognized.
    write(Arrays.copyOfRange(b, off, off + len));
  }

  /**
   * While bytes are held back, flushing is deferred and carried out once the pending token or
   * delimiter has been resolved.
   */
  @Override
  public void flush() throws IOException {
    if (!tokenizingNow) {
      super.flush();
      wantFlush = false;
    } else {
      // Flushing has to be delayed until we are no longer in
      // the midst of processing a token
      wantFlush = true;
    }
  }

  /**
   * Bytes still held back at the end are written as they came: a lone delimiter, or an unclosed
   * token with its opening delimiters.
   */
  @Override
  public void close() throws IOException {
    if (tokenizingNow) {
      if (readingToken) {
        out.write(new byte[] { delimiter, delimiter });
        tokenBuffer.writeTo(out);
      }
      for (int i = 0; i < delimitercount; i++) {
        out.write(delimiter);
      }
      tokenizingNow = false;
      readingToken = false;
    }
    super.close();
  }
}
