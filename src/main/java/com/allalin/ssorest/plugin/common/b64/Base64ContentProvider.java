/*
 * Contract for obtaining Base64Content for a URI, given a context name and a container context of
 * generic type.
 */
package com.allalin.ssorest.plugin.common.b64;

import java.io.IOException;

public interface Base64ContentProvider<T> {
  public Base64Content getBase64Content(String uri, String contextName, T containerContext) throws IOException;
}
