/*
 * Builds the plugin's JAX-RS web target from a Jersey client running on the Apache HTTP connector,
 * with the caller's connection manager, request config and provider classes.
 */
package com.allalin.ssorest.plugin.common.jersey;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.HttpClientConnectionManager;
import org.glassfish.jersey.apache.connector.ApacheClientProperties;
import org.glassfish.jersey.apache.connector.ApacheConnectorProvider;
import org.glassfish.jersey.client.ClientConfig;
import com.allalin.ssorest.plugin.common.AbstractHttpServletPlugin;

import java.net.URI;

public abstract class AbstractHttpServletPluginJersey<T> extends AbstractHttpServletPlugin<T> {
  @Override
  protected WebTarget createJaxRSWebTarget(URI gatewayUri, HttpClientConnectionManager ccm, RequestConfig requestConfig,
      Class<?>[] providers) {
    // Sharing the manager stops Jersey closing it with this client, leaving ownership with the
    // caller.
    final ClientConfig cc = new ClientConfig()
        .connectorProvider(new ApacheConnectorProvider())
        .property(ApacheClientProperties.CONNECTION_MANAGER, ccm)
        .property(ApacheClientProperties.CONNECTION_MANAGER_SHARED, true)
        .property(ApacheClientProperties.REQUEST_CONFIG, requestConfig);

    // Providers must be registered before the client is built; an empty array registers none.
    for (final Class<?> providerClass : providers) {
      cc.register(providerClass);
    }
    final Client jerseyClient = ClientBuilder.newClient(cc);

    return jerseyClient.target(gatewayUri);
  }
}
