/*
 * Converts SessionTimers to and from JSON with Gson, field by field. Serialization always writes
 * the four timers and both timestamps, and adds debugInfo only when it is set. Deserialization
 * builds a bean with the no-argument constructor and sets only the keys present in the input, so
 * missing timers stay at -1.
 */
package com.allalin.ssorest.api.json.results;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class SessionTimersGson implements JsonSerializer<SessionTimers>, JsonDeserializer<SessionTimers> {

    @Override
    public JsonElement serialize(SessionTimers st, Type type, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        
        // Each timer is written even when it still holds -1.
        obj.add("idleTimeout", context.serialize( st.getIdleTimeout() ));
        obj.add("idleTTL", context.serialize( st.getIdleTTL() ));
        obj.add("maxTimeout", context.serialize( st.getMaxTimeout() ));
        obj.add("maxTTL", context.serialize( st.getMaxTTL() ));
        obj.add("sessionLastAccessTimestamp", context.serialize( st.getSessionLastAccessTimestamp() ));
        obj.add("sessionStartTimestamp", context.serialize( st.getSessionStartTimestamp() ));

        // debugInfo is left out entirely when null, so its key appears only for sessions that
        // carry debug data.
        if (st.getDebugInfo() != null) {
            obj.add("debugInfo", context.serialize ( st.getDebugInfo()));
        }

        return obj;
    }

    @Override
    public SessionTimers deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        // Starts from the defaults, so a missing "maxTTL" key, for example, leaves maxTTL at -1.
        SessionTimers timers = new SessionTimers();

        if (jsonObject.has("idleTimeout")) {
            timers.setIdleTimeout( jsonObject.get("idleTimeout").getAsInt());
        }
        
        if (jsonObject.has("idleTTL")) {
            timers.setIdleTTL( jsonObject.get("idleTTL").getAsInt());
        }
        
        if (jsonObject.has("maxTimeout")) {
            timers.setMaxTimeout( jsonObject.get("maxTimeout").getAsInt());
        }
        
        if (jsonObject.has("maxTTL")) {
            timers.setMaxTTL( jsonObject.get("maxTTL").getAsInt());
        }
        
        if (jsonObject.has("sessionLastAccessTimestamp")) {
            timers.setSessionLastAccessTimestamp(jsonObject.get("sessionLastAccessTimestamp").getAsString());
        }

        if (jsonObject.has("sessionStartTimestamp")) {
            timers.setSessionStartTimestamp(jsonObject.get("sessionStartTimestamp").getAsString());
        }

        // Only the six scalar fields are read; debugInfo keeps its null default even when the
        // input contains it.
        return timers;
    }

}
