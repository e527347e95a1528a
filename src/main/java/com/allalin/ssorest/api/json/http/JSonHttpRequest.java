/*
 * Turns a servlet request into a JSON object and rebuilds a JSonHttpRequest from such an object,
 * with the class serving as its own Gson serializer and deserializer for the
 * WebAgentRequestWrapper hierarchy. The static helpers each build a Gson with a fresh instance
 * registered as hierarchy adapter, so serialize and deserialize run on that adapter while the
 * request being converted is a separate object. Serialization reads request getters, headers,
 * cookies, form parameters, attributes and optional gateway metadata. Deserialization requires
 * url, method, scheme and protocol and treats every other key as optional. Two per-instance
 * settings travel with a request: metadata is written out and read back, and skipParameters
 * suppresses form parameters on output.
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
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.allalin.ssorest.api.json.gateway.JSonGatewayMetadata;
import com.allalin.ssorest.common.SSORestException;
import com.allalin.ssorest.common.http.FriendlyCookie;
import com.allalin.ssorest.common.http.WebAgentRequestWrapper;
import com.allalin.ssorest.common.json.FriendlyCookieDeserializer;
import com.allalin.ssorest.common.utils.CaseInsensitiveSet;
import com.allalin.ssorest.common.utils.StringUtil;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSonHttpRequest extends WebAgentRequestWrapper implements
        JsonSerializer<WebAgentRequestWrapper>, JsonDeserializer<WebAgentRequestWrapper> {
    private static final long serialVersionUID = 42496898543549968L;

    /**
     * Gateway metadata written under the "metadata" key by serialize and filled from that key by
     * deserialize; null leaves the key out.
     */
    private JSonGatewayMetadata metadata = null;
    /**
     * When true, serialize leaves out the "parameters" section even for a form post; it is only
     * consulted when the request being serialized is itself a JSonHttpRequest.
     */
    private boolean skipParameters = false;

    /**
     * Used as the bare adapter instance that the static helpers register with Gson.
     */
    public JSonHttpRequest() {
        super();
    }

    public JSonHttpRequest(String url) throws SSORestException {
        super(url, true);
    }

    public JSonHttpRequest(URL url) throws SSORestException {
        super(url, true);
    }

    public JSonHttpRequest(HttpServletRequest request) {
        super(request);
    }

    public JSonHttpRequest(HttpServletRequest request, CaseInsensitiveSet filterHeaders, String cookieZone) {
        super(request, filterHeaders, cookieZone);
    }

    /**
     * Same as the three-argument form, but also sets whether serialize drops form parameters.
     */
    public JSonHttpRequest(HttpServletRequest request, CaseInsensitiveSet filterHeaders,
                           String cookieZone, boolean skipParameters) {
        super(request, filterHeaders, cookieZone);
        this.skipParameters = skipParameters;
    }

    /**
     * Gson selects the adapter by the runtime class, so serialize runs only when the request is a
     * WebAgentRequestWrapper or one of its subclasses; any other request type gets Gson's default
     * reflective handling.
     */
    public static String toJson(HttpServletRequest request) {
        GsonBuilder gb = new GsonBuilder();
        gb.registerTypeHierarchyAdapter(WebAgentRequestWrapper.class, new JSonHttpRequest());
        Gson gson = gb.create();
        return gson.toJson(request);
    }

    /**
     * Same as toJson, with indented output for reading.
     */
    public static String toPrettyJson(HttpServletRequest request) {
        GsonBuilder gb = new GsonBuilder().setPrettyPrinting();
        gb.registerTypeHierarchyAdapter(WebAgentRequestWrapper.class, new JSonHttpRequest());
        Gson gson = gb.create();
        return gson.toJson(request);
    }
    
    /**
     * JSonHttpRequest is a subclass of WebAgentRequestWrapper, so the hierarchy adapter covers
     * this target type and the result comes from deserialize; malformed or incomplete input
     * surfaces as a JsonParseException.
     */
    public static JSonHttpRequest fromJson(String requestOutput) {
        Gson gson = new GsonBuilder()
                .registerTypeHierarchyAdapter(WebAgentRequestWrapper.class, new JSonHttpRequest())
                .create();

        return gson.fromJson(requestOutput, JSonHttpRequest.class);
    }

    /**
     * Builds the JSON object one key at a time from the request's getters; the optional sections
     * (locales, headers, cookies, parameters, attributes, metadata) are added only when their
     * source is present.
     */
    @Override
    public JsonElement serialize(WebAgentRequestWrapper request, Type type, JsonSerializationContext ctx) {
        final Logger logger = LoggerFactory.getLogger(this.getClass());

        JsonObject obj = new JsonObject();
        // A plain Gson without this adapter, so cookies and metadata are written by reflection
        // over their fields.
        Gson gson = new Gson();
        obj.addProperty("method", request.getMethod());

        String qs = request.getQueryString();
        obj.addProperty("queryString", qs);

        String url = request.getRequestURL().toString();
        if (StringUtil.isNotBlank(qs)) {
            url += '?' + qs;
        }
        obj.addProperty("url", url);

        obj.addProperty("protocol", request.getProtocol());
        obj.addProperty("authType", request.getAuthType());
        obj.addProperty("characterEncoding", request.getCharacterEncoding());
        obj.addProperty("contentLength", request.getContentLength());
        obj.addProperty("contentType", request.getContentType());
        obj.addProperty("contextPath", request.getContextPath());
        obj.addProperty("localAddr", request.getLocalAddr());
        obj.addProperty("localName", request.getLocalName());
        obj.addProperty("localPort", request.getLocalPort());
        obj.addProperty("queryString", qs);
        obj.addProperty("remoteAddr", request.getRemoteAddr());
        obj.addProperty("remoteHost", request.getRemoteHost());
        obj.addProperty("remotePort", request.getRemotePort());
        obj.addProperty("remoteUser", request.getRemoteUser());
        obj.addProperty("secure", request.isSecure());
        obj.addProperty("sessionId", request.getRequestedSessionId());
        obj.addProperty("sessionidfromcookie", request.isRequestedSessionIdFromCookie());
        obj.addProperty("sessionidfromurl", request.isRequestedSessionIdFromURL());
        obj.addProperty("sessionidvalid", request.isRequestedSessionIdValid());
        obj.addProperty("scheme", request.getScheme());
        obj.addProperty("serverName", request.getServerName());
        obj.addProperty("serverPort", request.getServerPort());
        obj.addProperty("servletPath", request.getServletPath());

        // Locales
        Enumeration<Locale> locales = request.getLocales();
        // The array is only added when at least one locale is present, so an empty enumeration
        // leaves no "locales" key.
        if (locales != null && locales.hasMoreElements()) {
            JsonArray localesJson = new JsonArray();
            while (locales.hasMoreElements()) {
                Locale locale = locales.nextElement();
                localesJson.add(new JsonPrimitive(locale.toString()));
            }
            obj.add("locales", localesJson);
        }

        // Headers
        if (request.getHeaderNames() != null) {
            // Each header name maps to an array of all its values, so repeated headers keep every
            // value; null values are dropped, and a header whose values are all null still appears
            // with an empty array.
            JsonObject headersJson = new JsonObject();
            Enumeration<String> headernames = request.getHeaderNames();
            while (headernames.hasMoreElements()) {
                String name = headernames.nextElement();
                JsonArray array = new JsonArray();
                Enumeration<String> values = request.getHeaders(name);

                while (values.hasMoreElements()) {
                    String value = values.nextElement();
                    if (value != null) {
                        array.add(new JsonPrimitive(value));
                    }
                }
                headersJson.add(name, array);
            }
            obj.add("headers", headersJson);
        }

        // Cookies
        if (request.getCookies() != null) {
            JsonArray cookiesJson = new JsonArray();
            // Cookies are written in the order getCookies returns them.
            for (Cookie c : request.getCookies()) {
                cookiesJson.add(gson.toJsonTree(c));
            }
            obj.add("cookies", cookiesJson);
         }

        // Parameters
        boolean skip = (request instanceof JSonHttpRequest) && ((JSonHttpRequest)request).isSkipParameters();
        // Parameters are written only for form posts, and not at all when the request is a
        // JSonHttpRequest with skipParameters set; each name maps to an array of its values.
        if (!skip && request.isFormPost()) {
            Enumeration<String> paramnames = request.getParameterNames();
            if (paramnames != null && paramnames.hasMoreElements()) {
                JsonObject paramsJson = new JsonObject();
                while (paramnames.hasMoreElements()) {
                    String name = paramnames.nextElement();
                    String[] values = request.getParameterValues(name);
                    JsonArray valueJson = new JsonArray();
                    for (String value : values) {
                        valueJson.add(new JsonPrimitive(value));
                    }
                    paramsJson.add(name, valueJson);
                }
                obj.add("parameters", paramsJson);
            }
        }

        // Attributes
        Enumeration<String> attrNames = request.getAttributeNames();
        // Attributes are stored as JSON strings: String values as they are, other Serializable
        // values as the JSON text Gson produces for them, so deserialize reads every attribute
        // back as a String.
        if (attrNames != null && attrNames.hasMoreElements()) {
            JsonObject attrsJson = new JsonObject();
            while (attrNames.hasMoreElements()) {
                String name = attrNames.nextElement();

                Object value = request.getAttribute(name);
                // Null values are left out, as are values whose simple class name contains
                // JSSESupport.
                if (value != null && !value.getClass().getSimpleName().contains("JSSESupport")) {
                    // A certificate-chain attribute is reduced to the first certificate's subject
                    // and issuer names, with EMAILADDRESS= shortened to E=, e.g. "EMAILADDRESS=a,
                    // CN=b" becomes "E=a, CN=b"; both become UTF-8 byte arrays, which Gson below
                    // writes as nested number arrays.
                    if (value.getClass().getSimpleName().contains("X509Cert")) {
                        try {
                            X509Certificate[] certs = (X509Certificate[])value;
                            X509Certificate cert = certs[0];
                            String subject = cert.getSubjectDN().getName().replaceAll("EMAILADDRESS=", "E=");
                            String issuer = cert.getIssuerDN().getName().replaceAll("EMAILADDRESS=", "E=");
                            value = new byte[][] { subject.getBytes("UTF-8"), issuer.getBytes("UTF-8") };
                        } catch (Exception e) {
                            logger.error("Caught exception reading X509 attributes: " + e.toString());
                            // Reached on an empty array or a value that is not an
                            // X509Certificate[]; continue drops only this attribute and moves on
                            // to the next name.
                            continue;
                        }
                    }
                    // Non-serializable values are only logged at trace level and omitted.
                    if (value instanceof Serializable) {
                        if (value instanceof String) {
                            attrsJson.add(name, new JsonPrimitive((String)value));
                        } else {
                            try {
                                String valueJson = gson.toJson(value);
                                logger.trace("{} serialzed to String {}", name, value);
                                attrsJson.add(name, new JsonPrimitive(valueJson));
                            } catch (Exception e) {
                                logger.debug("Caught exception serializing attribute {} of type {}: {}. "
                                        + "Usually this is benign because the attribute is not needed for request evaluation",
                                        name, value.getClass().getName(), e.toString());
                            }
                        }
                    } else {
                        logger.trace("Skipping non-serializable attribute {} {}", name, value.getClass().getName());
                    }
                }
            }
            obj.add("attributes", attrsJson);
        }

        // Gateway metadata
        if (request instanceof JSonHttpRequest) {
            JSonGatewayMetadata metadata = ((JSonHttpRequest)request).getMetadata();
            if (metadata != null) {
                obj.add("metadata", gson.toJsonTree(metadata));
            }
        }

        return obj;
    }

    /**
     * Rebuilds a JSonHttpRequest starting from the url key, then applies the scalar fields,
     * headers, parameters, attributes, cookies and metadata. Any exception along the way,
     * including a missing url, method, scheme or protocol where get returns null and getAsString
     * then fails, is wrapped in a JsonParseException.
     */
    @Override
    public JSonHttpRequest deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
        throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        final Logger logger = LoggerFactory.getLogger(this.getClass());
        // Cookies are read into FriendlyCookie objects by FriendlyCookieDeserializer, which is
        // registered only on this local Gson.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(FriendlyCookie.class, new FriendlyCookieDeserializer());
        Gson gson = gsonBuilder.create();

        try {
            // The url as written by serialize already includes the query string; queryString is
            // also set on its own further down.
            JSonHttpRequest request = new JSonHttpRequest(jsonObject.get("url").getAsString());

            request.setMethod(jsonObject.get("method").getAsString());
            request.setScheme(jsonObject.get("scheme").getAsString());
            request.setProtocol(jsonObject.get("protocol").getAsString());

            if (jsonObject.get("authType") != null) {
                request.setAuthType(jsonObject.get("authType").getAsString());
            }
            if (jsonObject.get("characterEncoding") != null) {
                request.setCharacterEncoding(jsonObject.get("characterEncoding").getAsString());
            }
            if (jsonObject.get("body") != null) {
                // The body is encoded with the JSON's characterEncoding, applied just above.
                request.setBody(jsonObject.get("body").getAsString().getBytes(request.getCharacterEncoding()));
            }
            if (jsonObject.get("contentLength") != null) {
                request.setContentLength(jsonObject.get("contentLength").getAsInt());
            }
            if (jsonObject.get("contentType") != null) {
                request.setContentType(jsonObject.get("contentType").getAsString());
            }
            if (jsonObject.get("contextPath") != null) {
                request.setContextPath(jsonObject.get("contextPath").getAsString());
            }
            if (jsonObject.get("localAddr") != null) {
                request.setLocalAddr(jsonObject.get("localAddr").getAsString());
            }
            if (jsonObject.get("localName") != null) {
                request.setLocalName(jsonObject.get("localName").getAsString());
            }
            if (jsonObject.get("localPort") != null) {
                request.setLocalPort(jsonObject.get("localPort").getAsInt());
            }
            if (jsonObject.get("queryString") != null) {
                request.setQueryString(jsonObject.get("queryString").getAsString());
            }
            if (jsonObject.get("remoteAddr") != null) {
                request.setRemoteAddr(jsonObject.get("remoteAddr").getAsString());
            }
            if (jsonObject.get("remoteHost") != null) {
                request.setRemoteHost(jsonObject.get("remoteHost").getAsString());
            }
            if (jsonObject.get("remotePort") != null) {
                request.setRemotePort(jsonObject.get("remotePort").getAsInt());
            }
            if (jsonObject.get("serverName") != null) {
                request.setServerName(jsonObject.get("serverName").getAsString());
            }
            if (jsonObject.get("serverPort") != null) {
                request.setServerPort(jsonObject.get("serverPort").getAsInt());
            }
            if (jsonObject.get("servletPath") != null) {
                request.setServletPath(jsonObject.get("servletPath").getAsString());
            }

            // Headers
            if (jsonObject.get("headers") != null) {
                // addHeader is called once per value, in array order, so a name with several
                // values keeps all of them.
                JsonObject headers = jsonObject.get("headers").getAsJsonObject();
                Set<Map.Entry<String, JsonElement>> s = headers.entrySet();
                for (Map.Entry<String, JsonElement> e : s) {
                    String name = e.getKey();
                    JsonArray values = e.getValue().getAsJsonArray();
                    for (int i = 0; i < values.size(); i++) {
                        String value = values.get(i).getAsString();
                        request.addHeader(name, value);
                        logger.trace("Added header {} to request", name);
                    }
                }
            }

            // Parameters
            if (jsonObject.get("parameters") != null) {
                // Parameters get the same per-value handling through addParameter; serialize
                // writes this key only for a form post whose parameters were not skipped.
                JsonObject parameters = jsonObject.get("parameters").getAsJsonObject();
                Set<Map.Entry<String, JsonElement>> s = parameters.entrySet();
                for (Map.Entry<String, JsonElement> e : s) {
                    String name = e.getKey();
                    JsonArray values = e.getValue().getAsJsonArray();
                    for (int i = 0; i < values.size(); i++) {
                        String value = values.get(i).getAsString();
                        request.addParameter(name, value);
                    }
                }
            }

            // Attributes
            if (jsonObject.get("attributes") != null) {
                // Each attribute is set from the element's string form, matching serialize's
                // string encoding; an object value makes getAsString throw, which fails the whole
                // call.
                JsonObject attributes = jsonObject.get("attributes").getAsJsonObject();
                Set<Map.Entry<String, JsonElement>> s = attributes.entrySet();
                for (Map.Entry<String, JsonElement> e : s) {
                    String name = e.getKey();
                    JsonElement value = e.getValue();
                    logger.trace("Request attribute [name={}][type={}][value={}]", name, value.getClass().getName(),
                            value.getAsString());
                    request.setAttribute(name, value.getAsString());
                }
            }

            // Cookies
            if (jsonObject.get("cookies") != null) {
                JsonArray cookies = jsonObject.get("cookies").getAsJsonArray();
                for (int i = 0; i < cookies.size(); i++) {
                    Cookie c = gson.fromJson(cookies.get(i), FriendlyCookie.class);
                    // Null results from the cookie deserializer are skipped instead of added.
                    if (c != null) {
                        logger.trace("Request cookie [name={}]", c.getName());
                        request.addCookie(c);
                    }
                }
            }

            // Gateway metadata
            if (jsonObject.get("metadata") != null) {
                // Metadata goes through the calling Gson's context, not through the local cookie
                // Gson.
                request.setMetadata(context.deserialize(jsonObject.get("metadata"), JSonGatewayMetadata.class));
            }

            return request;
        } catch (Exception e) {
            throw new JsonParseException("An exception occured during deserializing", e);
        }
    }

    public JSonGatewayMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(JSonGatewayMetadata metadata) {
        this.metadata = metadata;
    }

    public boolean isSkipParameters() {
        return skipParameters;
    }

    public void setSkipParameters(boolean skipParameters) {
        this.skipParameters = skipParameters;
    }

}
