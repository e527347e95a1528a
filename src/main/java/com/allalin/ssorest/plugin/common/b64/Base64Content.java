/*
 * Contract for reloadable content exposing its text, staleness and last-modified time.
 */
package com.allalin.ssorest.plugin.common.b64;

import java.io.IOException;

public interface Base64Content {
  public void reload() throws IOException;

  public boolean isStale();

  public String getContent();

  public long getLastModified();
}
