/*
 * Serves as the JAX-RS body reader and writer for JSON gateway traffic. It builds its Gson
 * configuration by registering custom adapters for request wrappers, response wrappers and gateway
 * responses. The generic base provider does the actual reading and writing.
 */
package com.allalin.ssorest.api.json.gateway;

import com.google.gson.GsonBuilder;
import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;
import com.allalin.ssorest.api.json.http.JSonHttpRequest;
import com.allalin.ssorest.api.json.http.JSonHttpResponse;
import com.allalin.ssorest.common.http.WebAgentRequestWrapper;
import com.allalin.ssorest.common.http.WebAgentResponseWrapper;
import com.allalin.ssorest.common.json.GsonGenericMessageBodyProvider;

@Provider
@Produces(
	{
	MediaType.APPLICATION_JSON
	} )
@Consumes(
	{
	MediaType.APPLICATION_JSON
	} )
public class JSonGatewayMessageBodyProvider<T extends WebAgentResponseWrapper>
	extends GsonGenericMessageBodyProvider<T>
{

	@Override
	protected GsonBuilder getGsonBuilder()
	{
		GsonBuilder gsonBuilder = new GsonBuilder();
		// The hierarchy registrations mean any subclass of the request or response wrapper is also
		// handled by the JSonHttpRequest or JSonHttpResponse adapter.
		gsonBuilder.registerTypeHierarchyAdapter( WebAgentRequestWrapper.class, new JSonHttpRequest() );
		gsonBuilder.registerTypeHierarchyAdapter( WebAgentResponseWrapper.class, new JSonHttpResponse() );
		// Unlike the two lines above, this registration is by exact type, so it covers
		// JSonGatewayResponse itself and not its subclasses.
		gsonBuilder.registerTypeAdapter( JSonGatewayResponse.class, new JSonGatewayResponse() );
		return gsonBuilder;
	}

	@Override
	protected Class<?>[] getBaseTypes()
	{
		// Returns the same three types that have adapters registered above, in one array.
		return new Class<?>[]
		{
			WebAgentRequestWrapper.class, WebAgentResponseWrapper.class, JSonGatewayResponse.class
		};
	}

}
