/*
 * Turns a JSON object back into a FriendlyCookie, copying each optional attribute onto the cookie
 * only when its key is present, so absent keys keep the defaults Cookie sets itself.
 */
package com.allalin.ssorest.common.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.allalin.ssorest.common.http.FriendlyCookie;

import java.lang.reflect.Type;

/**
 * Reads back the fields that Gson reflects out of a Cookie. name is required; every other field
 * is applied only when present.
 */
public class FriendlyCookieDeserializer implements JsonDeserializer<FriendlyCookie> {

	@Override
	public FriendlyCookie deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		JsonObject obj = json.getAsJsonObject();
		// The name must be present and not JSON null or reading it fails; the value may be absent
		// or null.
		FriendlyCookie cookie = new FriendlyCookie(obj.get("name").getAsString(), string(obj, "value"));
		if (obj.has("comment")) {
			cookie.setComment(string(obj, "comment"));
		}
		if (obj.has("domain")) {
			cookie.setDomain(string(obj, "domain"));
		}
		if (obj.has("maxAge")) {
			cookie.setMaxAge(obj.get("maxAge").getAsInt());
		}
		if (obj.has("path")) {
			cookie.setPath(string(obj, "path"));
		}
		if (obj.has("secure")) {
			cookie.setSecure(obj.get("secure").getAsBoolean());
		}
		if (obj.has("version")) {
			cookie.setVersion(obj.get("version").getAsInt());
		}
		if (obj.has("isHttpOnly")) {
			cookie.setHttpOnly(obj.get("isHttpOnly").getAsBoolean());
		}
		return cookie;
	}

	private static String string(JsonObject obj, String name) {
		JsonElement element = obj.get(name);
		// Maps both an absent key and an explicit JSON null to Java null.
		return element == null || element.isJsonNull() ? null : element.getAsString();
	}
}
