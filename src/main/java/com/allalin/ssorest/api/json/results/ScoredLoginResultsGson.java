/*
 * Converts ScoredLoginResults to and from JSON with Gson, using fixed member names. The serializer
 * writes every field. The deserializer sets only the members present, so absent ones keep the
 * class defaults. scoreResults travels as nested JSON rather than as a string. transactionId
 * travels as its string value and is rebuilt through TransactionIdFactory.
 */
package com.allalin.ssorest.api.json.results;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.allalin.ssorest.httpagent.tid.TransactionIdFactory;

import java.lang.reflect.Type;
import java.util.Map;

public class ScoredLoginResultsGson implements JsonSerializer<ScoredLoginResults>, JsonDeserializer<ScoredLoginResults> {
    /**
     * Builds a new Gson on each call. Registering as a type hierarchy adapter routes subclasses
     * through this serializer too.
     */
    public static String toPrettyJSon(ScoredLoginResults results) {
        GsonBuilder gb = new GsonBuilder().setPrettyPrinting();
        gb.registerTypeHierarchyAdapter(ScoredLoginResults.class, new ScoredLoginResultsGson() );
        Gson gson = gb.create();
        return gson.toJson( results );
    }
    
    @Override
    public ScoredLoginResults deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A TypeToken keeps the Map<String, String> type arguments, which erasure would otherwise
        // lose.
        Type typeOfMap = new TypeToken<Map<String, String>>(){}.getType();
        
        // Throws IllegalStateException if the JSON is not an object.
        JsonObject jsonObject = json.getAsJsonObject();
        ScoredLoginResults results = new ScoredLoginResults();
 
        // Missing members leave the defaults in place, for example returnCode -1 and reason 0.
        if ( jsonObject.has("advice") ) {
            Map<String, String> advice = context.deserialize( jsonObject.get("advice"),  typeOfMap);
            results.setAdvice( advice );
        }
        
        if ( jsonObject.has("message") ) {
            results.setMessage( jsonObject.get("message").getAsString() );
        }
        
        if ( jsonObject.has("reason") ) {
            results.setReason( jsonObject.get("reason").getAsInt() );
        }
        
        if ( jsonObject.has("returnCode") ) {
            results.setReturnCode( jsonObject.get("returnCode").getAsInt() );
        }
        
        if ( jsonObject.has("sessionToken") ) {
            results.setSessionToken( jsonObject.get("sessionToken").getAsString() );
        }

        if ( jsonObject.has("sessionTokenName") ) {
            results.setSessionTokenName( jsonObject.get("sessionTokenName").getAsString() );
        }
        
        if ( jsonObject.has("scoreResults") ) {
            // Written as nested JSON; kept again as its JSON text.
            results.setScoreResults( jsonObject.get("scoreResults").toString() );
        }

        if ( jsonObject.has("transactionId") ) {
            // Reads the string written by serialize and hands it to the factory to rebuild the id.
            results.setTransactionId( TransactionIdFactory.fromString(jsonObject.get("transactionId").getAsString()) );
        }
        
        return results;
    }

    @Override
    public JsonElement serialize(ScoredLoginResults src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        
        obj.add("advice", context.serialize( src.getAdvice() ));
        // A null value becomes JsonNull. The Gson built in toPrettyJSon does not enable
        // serializeNulls, so such members are left out of its output.
        obj.add("message", context.serialize( src.getMessage() ));
        obj.add("reason", context.serialize( src.getReason() ));
        obj.add("returnCode", context.serialize( src.getReturnCode() ));
        
        String scoreResults = src.getScoreResults();
        // Malformed scoreResults text makes the parser throw a JsonSyntaxException.
        obj.add("scoreResults", scoreResults != null ? new JsonParser().parse(scoreResults) : null );
        
        obj.add("sessionToken", context.serialize( src.getSessionToken() ));
        obj.add("sessionTokenName", context.serialize( src.getSessionTokenName() ));
        // Writes only the id's getValue result, which deserialize passes back to
        // TransactionIdFactory.fromString.
        obj.add("transactionId", context.serialize( src.getTransactionId() != null ? src.getTransactionId().getValue() : null ));
        
        return obj;
    }
}
