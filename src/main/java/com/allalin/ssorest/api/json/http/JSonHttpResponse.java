/*
 * Converts a WebAgentResponseWrapper to a JSON object and back, with the class serving as its own
 * Gson serializer and deserializer. The key constants name the sections both directions share:
 * status, headers, cookies, attributes and body. Serialization omits empty sections and sends the
 * body as Base64 of its UTF-8 bytes. Deserialization requires only status and writes a decoded
 * body into the new response's output stream.
 */
package com.allalin.ssorest.api.json.http;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import org.apache.commons.codec.binary.Base64;
import com.allalin.ssorest.common.http.FriendlyCookie;
import com.allalin.ssorest.common.http.WebAgentResponseWrapper;
import com.allalin.ssorest.common.json.FriendlyCookieDeserializer;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class JSonHttpResponse extends WebAgentResponseWrapper
    implements JsonDeserializer<WebAgentResponseWrapper>, JsonSerializer<WebAgentResponseWrapper> {

    public static final String STATUS_STR = "status";
    public static final String HEADERS_STR = "headers";
    public static final String COOKIES_STR = "cookies";
    public static final String ATTRIBUTES_STR = "attributes";
    public static final String BODY_STR = "body";
    
    /**
     * The adapter applies to WebAgentResponseWrapper and all its subclasses, chosen by the
     * response's runtime class.
     */
    public static String toJson(WebAgentResponseWrapper response) {
        GsonBuilder gb = new GsonBuilder();
        gb.registerTypeHierarchyAdapter(WebAgentResponseWrapper.class, new JSonHttpResponse());
        Gson gson = gb.create();
        return gson.toJson(response);
    }

    public static String toPrettyJson(WebAgentResponseWrapper response) {
        GsonBuilder gb = new GsonBuilder().setPrettyPrinting();
        gb.registerTypeHierarchyAdapter(WebAgentResponseWrapper.class, new JSonHttpResponse());
        Gson gson = gb.create();
        return gson.toJson(response);
    }
    
    /**
     * Returns the JSonHttpResponse built by deserialize, typed as the base class; bad input
     * surfaces as a JsonParseException.
     */
    public static WebAgentResponseWrapper fromJson(String responseOutput) {
        Gson gson = new GsonBuilder()
                .registerTypeHierarchyAdapter(WebAgentResponseWrapper.class, new JSonHttpResponse())
                .create();

        return gson.fromJson(responseOutput, JSonHttpResponse.class);
    }

    public JSonHttpResponse() {
        super();
    }

    public JSonHttpResponse(HttpServletResponse response) {
        super(response);
    }

    @Override
    public JsonElement serialize(WebAgentResponseWrapper src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        // Plain Gson; the header and attribute maps become JSON objects of string arrays, the
        // shape deserialize reads back.
        Gson gson = new Gson();

        // Status code
        obj.addProperty(STATUS_STR, src.getStatus());

        // Content-type; the mimetype
        obj.addProperty("Content-Type", src.getContentType());

        // Headers
        if (src.getHeaders() != null) {
            HashMap<String, Vector<String>> headers = src.getHeaders();
            // An empty map, like a null one, leaves the key out.
            if (headers.size() > 0) {
                obj.add(HEADERS_STR, gson.toJsonTree(headers));
            }
        }

        // Cookies
        if (src.getCookies() != null) {
            JsonArray cookiesJson = new JsonArray();
            for (Cookie c : src.getCookies()) {
                cookiesJson.add(gson.toJsonTree(c));
            }
            // A cookie list that is present but empty also leaves the key out.
            if (cookiesJson.size() > 0) {
               obj.add(COOKIES_STR, cookiesJson);
            }
        }

        // Attributes
        if (src.getAttributes() != null) {
            HashMap<String, Vector<String>> attributes = src.getAttributes();
            if (attributes.size() > 0) {
                obj.add(ATTRIBUTES_STR, gson.toJsonTree(attributes));
            }
        }

        // Body content, base64 encoded
        String bodyContent = src.getBodyContent();
        // Null and empty bodies write neither body nor Content-Length. Content-Length counts UTF-8
        // bytes, not characters: "é" gives 2 bytes, Base64 "w6k=" and Content-Length 2.
        if (bodyContent != null && ! "".equals(bodyContent)) {
            byte[] body = bodyContent.getBytes(StandardCharsets.UTF_8);
            obj.addProperty(BODY_STR, Base64.encodeBase64String(body));
            obj.addProperty("Content-Length", body.length);
        }

        return obj;
    }

    /**
     * Only status is required; a missing status makes get return null so the call fails, and this
     * or any other exception inside is wrapped in a JsonParseException.
     */
    @Override
    public JSonHttpResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(FriendlyCookie.class, new FriendlyCookieDeserializer());
        Gson gson = gsonBuilder.create();

        try {
            JSonHttpResponse response = new JSonHttpResponse();
            response.setStatus(jsonObject.get(STATUS_STR).getAsInt());

            // Headers
            if (jsonObject.get(HEADERS_STR) != null) {
                JsonObject headers = jsonObject.get(HEADERS_STR).getAsJsonObject();
                Set<Map.Entry<String, JsonElement>> s = headers.entrySet();
                for (Map.Entry<String, JsonElement> e : s) {
                    String name = e.getKey();
                    JsonArray values = e.getValue().getAsJsonArray();
                    for (int i = 0; i < values.size(); i++) {
                        String value = values.get(i).getAsString();
                        // addHeader is called once per value, in array order.
                        response.addHeader(name, value);
                    }
                }
            }

            // Cookies
            if (jsonObject.get(COOKIES_STR) != null) {
                JsonArray cookies = jsonObject.get(COOKIES_STR).getAsJsonArray();
                for (int i = 0; i < cookies.size(); i++) {
                    Cookie c = gson.fromJson(cookies.get(i), FriendlyCookie.class);
                    response.addCookie(c);
                }
            }

            // Attributes
            if (jsonObject.get(ATTRIBUTES_STR) != null) {
                JsonObject attributes = jsonObject.get(ATTRIBUTES_STR).getAsJsonObject();
                Set<Map.Entry<String, JsonElement>> s = attributes.entrySet();
                for (Map.Entry<String, JsonElement> e : s) {
                    String name = e.getKey();
                    JsonArray values = e.getValue().getAsJsonArray();
                    for (int i = 0; i < values.size(); i++) {
                        String value = values.get(i).getAsString();
                        // setAttribute is called once per array value, in order.
                        response.setAttribute(name, value);
                    }
                }
            }

            // Body, optional, base64 encoded
            if (jsonObject.get(BODY_STR) != null) {
                String body = jsonObject.get(BODY_STR).getAsString();
                // An empty body string is skipped; otherwise the decoded bytes go to the output
                // stream and Content-Length is set from their count, e.g. "aGk=" writes the 2
                // bytes of "hi" and sets 2.
                if (body.length() > 0) {
                    byte[] decoded = Base64.decodeBase64(body);
                    response.getOutputStream().write(decoded);
                    response.setContentLength(decoded.length);
                }
            }

            return response;
        } catch (Exception e) {
            throw new JsonParseException("An exception occured during deserializing", e);
        }
    }

    /**
     * Narrows the return type by casting the base result, so it holds only when the base error
     * returns a JSonHttpResponse; any other return value makes the cast throw ClassCastException.
     */
    @Override
    public JSonHttpResponse error(int sc, String message) throws IOException {
        return (JSonHttpResponse)super.error(sc, message);
    }

}
