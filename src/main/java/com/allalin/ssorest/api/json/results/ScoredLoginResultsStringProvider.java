/*
 * Writes a ScoredLoginResults as plain text to JAX-RS responses that ask for text/plain. The body
 * is only the decimal return code encoded as UTF-8, so a result with returnCode -1 produces the
 * two bytes "-1". No length is reported in advance.
 */
package com.allalin.ssorest.api.json.results;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

/**
 * Implements a basic MessageBodyWriter that just returns the return code of a ScoredLoginResults object.
 */
@Provider
@Produces( MediaType.TEXT_PLAIN )
public class ScoredLoginResultsStringProvider implements MessageBodyWriter<ScoredLoginResults> {

    @Override
    public long getSize(ScoredLoginResults slr, Class<?> c, Type genericType, Annotation[] ann, MediaType mediaType) {
        // Returning -1 tells the JAX-RS runtime the length is not known ahead of time.
        return -1;
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] ann, MediaType mediaType) {
        // Accepts ScoredLoginResults and any subclass of it.
        return ScoredLoginResults.class.isAssignableFrom(type);
    }

    /**
     * Every other field, including the message and the session token, is left out of the body.
     */
    @Override
    public void writeTo(ScoredLoginResults slr, Class<?> type, Type genericType, Annotation[] ann, MediaType mediaType, MultivaluedMap<String, Object> map, OutputStream os) throws IOException, WebApplicationException {
        // just write the return code
        os.write( Integer.toString( slr.getReturnCode()).getBytes( StandardCharsets.UTF_8 ));
    }
    
}
