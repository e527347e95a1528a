/*
 * Pairs a recorded HTTP request and response with optional gateway metadata and converts all three
 * to and from JSON with Gson. The class is also its own Gson serializer and deserializer: each
 * static helper registers a new instance for this type. serialize and deserialize pass the request
 * and response to those objects' own serialize and deserialize methods, while metadata goes
 * through the Gson context. The JSON object has the keys request, response and metadata.
 */
package com.allalin.ssorest.api.json.gateway;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.allalin.ssorest.api.json.http.JSonHttpRequest;
import com.allalin.ssorest.api.json.http.JSonHttpResponse;

import java.lang.reflect.Type;

public class JSonGatewayResponse
	implements JsonSerializer<JSonGatewayResponse>, JsonDeserializer<JSonGatewayResponse>
{
	public static String toJson( JSonGatewayResponse response )
	{
		GsonBuilder gb = new GsonBuilder();
		gb.registerTypeAdapter( JSonGatewayResponse.class, new JSonGatewayResponse() );
		Gson gson = gb.create();
		return gson.toJson( response );
	}

	/**
	 * A type hierarchy adapter also sends subclasses of this class through serialize, while toJson
	 * registers the exact type only.
	 */
	public static String toPrettyJson( JSonGatewayResponse response )
	{
		Gson gson = new GsonBuilder().
			setPrettyPrinting().
			registerTypeHierarchyAdapter( JSonGatewayResponse.class, new JSonGatewayResponse() ).
			create();
		return gson.toJson( response );
	}

	public static JSonGatewayResponse fromJson( String responseOutput )
	{
		Gson gson = new GsonBuilder().
			registerTypeAdapter( JSonGatewayResponse.class, new JSonGatewayResponse() ).
			create();
		return gson.fromJson( responseOutput, JSonGatewayResponse.class );
	}

	/**
	 * Both are null after the no-argument constructor until they are set.
	 */
	JSonHttpRequest request;
	JSonHttpResponse response;
	JSonGatewayMetadata metadata = null;

	/**
	 * Used as the adapter instance that is registered with Gson, and for building a response step
	 * by step.
	 */
	public JSonGatewayResponse()
	{

	}

	public JSonGatewayResponse( JSonHttpRequest request, JSonHttpResponse response )
	{
		this.request = request;
		this.response = response;
	}

	/**
	 * metadata is read back through the context; a response without it has null metadata.
	 */
	@Override
	public JSonGatewayResponse deserialize( JsonElement json, Type typeOfT, JsonDeserializationContext context )
		throws JsonParseException
	{
		JsonObject jsonObject = json.getAsJsonObject();

		// Both keys must exist and hold objects; if a key is missing, get returns null and the
		// call throws NullPointerException.
		JsonObject requestObj = jsonObject.get( "request" ).getAsJsonObject();
		JsonObject responseObj = jsonObject.get( "response" ).getAsJsonObject();

		JSonHttpRequest request = new JSonHttpRequest().deserialize( requestObj, JSonHttpRequest.class, context );

		JSonHttpResponse response = new JSonHttpResponse().deserialize( responseObj, JSonHttpResponse.class, context );

		JSonGatewayResponse jgr = new JSonGatewayResponse( request, response );
		jgr.setMetadata( context.deserialize( jsonObject.get( "metadata" ), JSonGatewayMetadata.class ) );
		return jgr;

	}

	@Override
	public JsonElement serialize( JSonGatewayResponse jgr, Type typeOfSrc, JsonSerializationContext context )
	{
		JsonObject obj = new JsonObject();
		// The request and response must be non-null. The request's output is cast to JsonObject so
		// its own metadata key can be removed, which leaves the top-level metadata as the only
		// one.
		JsonObject jre = (JsonObject) jgr.getRequest().
			serialize( jgr.getRequest(), JSonHttpRequest.class, context );
		jre.remove( "metadata" );
		obj.add( "request", jre );
		obj.add( "response", jgr.getResponse().
			serialize( jgr.getResponse(), JSonHttpResponse.class, context ) );
		// A null metadata becomes a JSON null, and Gson leaves it out of the written text unless
		// null serialization is enabled.
		obj.add( "metadata", context.serialize( jgr.getMetadata() ) );
		return obj;
	}

	public JSonHttpRequest getRequest()
	{
		return request;
	}

	public void setRequest( JSonHttpRequest request )
	{
		this.request = request;
	}

	public JSonHttpResponse getResponse()
	{
		return response;
	}

	public void setResponse( JSonHttpResponse response )
	{
		this.response = response;
	}

	/**
	 * Chaining variants of the setters that return this object.
	 */
	public JSonGatewayResponse request( JSonHttpRequest jhr )
	{
		setRequest( jhr );
		return this;
	}

	public JSonGatewayResponse response( JSonHttpResponse jhr )
	{
		setResponse( jhr );
		return this;
	}

	/**
	 * @return the metadata
	 */
	public JSonGatewayMetadata getMetadata()
	{
		return metadata;
	}

	/**
	 * @param meta the metadata to set
	 */
	public void setMetadata( JSonGatewayMetadata meta )
	{
		this.metadata = meta;
	}

	public JSonGatewayResponse metadata( JSonGatewayMetadata meta )
	{
		setMetadata( meta );
		return this;
	}
}
