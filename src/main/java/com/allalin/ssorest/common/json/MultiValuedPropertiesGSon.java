/*
 * Converts between Gson JSON objects and MultiValuedProperties, where each key holds a list of
 * string values. A key with one value is written as a plain JSON string, and a key with several
 * values as a JSON array. Reading accepts both shapes, so a one-element array that is read in
 * comes back out as a plain string.
 */
package com.allalin.ssorest.common.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.allalin.ssorest.common.collections.MultiValuedProperties;

import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Gson JSON adapter for Multivalued Properties
 *
 */
public class MultiValuedPropertiesGSon implements
		JsonSerializer<MultiValuedProperties>,
		JsonDeserializer<MultiValuedProperties> {

	Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	public MultiValuedProperties deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {
		logger.trace("MultiValuedProperties element {}", json);
		JsonObject jsonObject = json.getAsJsonObject();
		if (jsonObject == null) {
			return null;
		}
		MultiValuedProperties props = new MultiValuedProperties();
		jsonObject
				.entrySet().
				forEach(
						entry -> {
							JsonElement nextElement = entry.getValue();
							if (!nextElement.isJsonArray()) {
								// A scalar becomes a single value, e.g. "uid":"x" adds x under
								// uid; getAsString also turns numbers and booleans into their
								// text.
								props.add(entry.getKey(), nextElement.getAsString());
							} else {
								JsonArray valueArray = nextElement.getAsJsonArray();
								// Each element is added under the same key in array order, so
								// "role":["a","b"] gives role a then b.
								valueArray.forEach(value -> props.add(entry.getKey(), value.getAsString()));
							}
						}
				);
		return props;
	}

	@Override
	public JsonElement serialize(MultiValuedProperties props, Type typeOfT,
			JsonSerializationContext context) {
		if (props == null) {
			return JsonNull.INSTANCE;
		}
		JsonObject obj = new JsonObject();
		props.forEach(
				(key, values) -> {
					// A key whose value list is empty matches neither branch and is left out of
					// the output.
					if (values.size() == 1) {
						obj.addProperty(key, values.get(0));
					} else if (values.size() > 1) {
						JsonArray array = new JsonArray();
						values.forEach(value -> {
									array.add(value); }
						);
						obj.add(key, array);
					}
				}
		);
		return obj;
	}
}
