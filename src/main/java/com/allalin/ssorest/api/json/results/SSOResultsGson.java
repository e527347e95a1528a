/*
 * Converts SSOResults to and from JSON field by field instead of by reflection. deserialize always
 * builds an SSOResultsClientImpl and sets only the keys present in the input. serialize writes
 * every getter, and two of those keys, debugInfo and authFailedMessage, are never read back. The
 * transaction id crosses the wire as its plain value string and is rebuilt as a
 * DefaultTransactionId. toPrettyJSon wires this adapter and MultiValuedPropertiesGSon into a
 * standalone pretty-printing Gson for readable output.
 */
package com.allalin.ssorest.api.json.results;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.allalin.ssorest.common.collections.MultiValuedProperties;
import com.allalin.ssorest.common.json.MultiValuedPropertiesGSon;
import com.allalin.ssorest.httpagent.tid.DefaultTransactionId;

import java.lang.reflect.Type;

public class SSOResultsGson implements JsonSerializer<SSOResults>, JsonDeserializer<SSOResults> {

	@Override
	public SSOResults deserialize(JsonElement json, Type t, JsonDeserializationContext ctx) throws JsonParseException {
		// The input must be a JSON object; getAsJsonObject throws IllegalStateException for an
		// array or primitive.
		JsonObject jsonObject = json.getAsJsonObject();

		// The result is an SSOResultsClientImpl whatever t asks for. A key missing from the input
		// leaves its setter uncalled, so that field keeps the value a new instance starts with.
		SSOResultsClientImpl results = new SSOResultsClientImpl();

		if (jsonObject.has("attributes")){
			JsonObject attributes = jsonObject.get("attributes").getAsJsonObject();
			// The attributes object goes straight to a fresh MultiValuedPropertiesGSon instead of
			// through ctx, so this works even when the calling Gson has no MultiValuedProperties
			// adapter registered.
			results.setAttributes(new MultiValuedPropertiesGSon().deserialize(attributes, MultiValuedProperties.class, ctx));
		}
		
		if (jsonObject.has("message")){
			results.setMessage(jsonObject.get("message").getAsString());
		}

		if (jsonObject.has("clientIP")){
			results.setClientIP(jsonObject.get("clientIP").getAsString());
		}
		if (jsonObject.has("currentTimestamp")){
			results.setCurrentTimestamp(jsonObject.get("currentTimestamp").getAsString());
		}
		if (jsonObject.has("idleSessionTimeout")){
			// getAsInt also parses a string primitive, so both "300" and 300 give 300. A
			// non-numeric string throws NumberFormatException.
			results.setIdleSessionTimeout(jsonObject.get("idleSessionTimeout").getAsInt());
		}
		if (jsonObject.has("maxSessionTimeout")){
			results.setMaxSessionTimeout(jsonObject.get("maxSessionTimeout").getAsInt());
		}
		if (jsonObject.has("reason")){
			results.setReason(jsonObject.get("reason").getAsInt());
		}
		if (jsonObject.has("responseRedirectURL")){
			results.setResponseRedirectURL(jsonObject.get("responseRedirectURL").getAsString());
		}
		if (jsonObject.has("returnCode")){
			results.setReturnCode(jsonObject.get("returnCode").getAsInt());
		}
		if (jsonObject.has("sessionData")){
			results.setSessionData(jsonObject.get("sessionData").getAsString());
		}
		if (jsonObject.has("sessionId")){
			results.setSessionId(jsonObject.get("sessionId").getAsString());
		}
		if (jsonObject.has("sessionIdleTTL")){
			results.setSessionIdleTTL(jsonObject.get("sessionIdleTTL").getAsInt());
		}
		if (jsonObject.has("sessionLastAccessTimestamp")){
			results.setSessionLastAccessTimestamp(jsonObject.get("sessionLastAccessTimestamp").getAsString());
		}
		if (jsonObject.has("sessionMaxTTL")){
			results.setSessionMaxTTL(jsonObject.get("sessionMaxTTL").getAsInt());
		}
		if (jsonObject.has("sessionStartTimestamp")){
			results.setSessionStartTimestamp(jsonObject.get("sessionStartTimestamp").getAsString());
		}
		if (jsonObject.has("ssoToken")){
			results.setSsoToken(jsonObject.get("ssoToken").getAsString());
		}
		if (jsonObject.has("ssoTokenName")){
			results.setSsoTokenName(jsonObject.get("ssoTokenName").getAsString());
		}
		if (jsonObject.has("transactionId")){
			// The plain string is wrapped back into a DefaultTransactionId, which mirrors
			// serialize writing only getValue().
			results.setTransactionId(new DefaultTransactionId(jsonObject.get("transactionId").getAsString()));
		}
		if (jsonObject.has("universalID")){
			results.setUniversalID(jsonObject.get("universalID").getAsString());
		}
		if (jsonObject.has("userDN")){
			results.setUserDN(jsonObject.get("userDN").getAsString());
		}
		if (jsonObject.has("userName")){
			results.setUserName(jsonObject.get("userName").getAsString());
		}
		return results;
	}


	@Override
	public JsonElement serialize(SSOResults source, Type typeOfSrc, JsonSerializationContext context) {
		// Every field is written through context, so nested types such as attributes use whatever
		// adapters the calling Gson has. debugInfo and authFailedMessage are written here but
		// ignored by deserialize, so they are lost on a round trip.
		JsonObject obj = new JsonObject();
		obj.add("attributes", context.serialize(source.getAttributes()));
		obj.add("clientIP", context.serialize(source.getClientIP()));
		obj.add("currentTimestamp", context.serialize(source.getCurrentTimestamp()));
		obj.add("debugInfo", context.serialize(source.getDebugInfo()));
		obj.add("idleSessionTimeout", context.serialize(source.getIdleSessionTimeout()));
		obj.add("maxSessionTimeout", context.serialize(source.getMaxSessionTimeout()));
		obj.add("authFailedMessage", context.serialize(source.getAuthFailedMessage()));
		obj.add("message", context.serialize(source.getMessage()));
		obj.add("reason", context.serialize(source.getReason()));
		obj.add("responseRedirectURL", context.serialize(source.getResponseRedirectURL()));
		obj.add("returnCode", context.serialize(source.getReturnCode()));
		obj.add("sessionData", context.serialize(source.getSessionData()));
		obj.add("sessionId", context.serialize(source.getSessionId()));
		obj.add("sessionLastAccessTimestamp", context.serialize(source.getSessionLastAccessTimestamp()));
		obj.add("sessionIdleTTL", context.serialize(source.getSessionIdleTTL()));
		obj.add("sessionMaxTTL", context.serialize(source.getSessionMaxTTL()));
		obj.add("sessionStartTimestamp", context.serialize(source.getSessionStartTimestamp()));
		obj.add("ssoToken", context.serialize(source.getSsoToken()));
		obj.add("ssoTokenName", context.serialize(source.getSsoTokenName()));
		// The null check turns a missing transaction id into JSON null instead of a
		// NullPointerException. Any TransactionId implementation is flattened to its value string.
		obj.add("transactionId", context.serialize(source.getTransactionId() != null ? source.getTransactionId().getValue() : null));
		obj.add("universalID", context.serialize(source.getUniversalID()));
		obj.add("userDN", context.serialize(source.getUserDN()));
		obj.add("userName", context.serialize(source.getUserName()));

		return obj;
	}

	public static String toPrettyJSon(SSOResults results) {
        // Each call builds a new pretty-printing Gson. registerTypeAdapter here matches
        // MultiValuedProperties only as an exact type, unlike the hierarchy registration in
        // SSOResultMessageBodyProvider. A subclass instance in attributes would therefore get
        // Gson's default reflective handling.
        GsonBuilder gb = new GsonBuilder().setPrettyPrinting();
        gb.registerTypeHierarchyAdapter( SSOResults.class, new SSOResultsGson());
        gb.registerTypeAdapter(MultiValuedProperties.class, new MultiValuedPropertiesGSon());
        final Gson gson = gb.create();
        return gson.toJson(results);
    }
}
