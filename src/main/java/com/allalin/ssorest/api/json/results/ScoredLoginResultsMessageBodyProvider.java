/*
 * Plugs ScoredLoginResults into the shared Gson JAX-RS body reader and writer for JSON. It limits
 * the provider to that type and adds ScoredLoginResultsGson to the inherited builder, so request
 * and response bodies use the field-by-field mapping.
 */
package com.allalin.ssorest.api.json.results;

import com.google.gson.GsonBuilder;
import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import com.allalin.ssorest.common.json.GsonGenericMessageBodyProvider;

@Produces( MediaType.APPLICATION_JSON )
@Consumes( MediaType.APPLICATION_JSON )
public final class ScoredLoginResultsMessageBodyProvider extends GsonGenericMessageBodyProvider<ScoredLoginResults> {

    @Override
    protected Class<?>[] getBaseTypes() {
        // Restricts this provider to ScoredLoginResults.
        return new Class<?>[] { ScoredLoginResults.class };
    }
    
    /**
     * Override from parent to register our adapters
     */
    @Override
    protected GsonBuilder getGsonBuilder() {
        GsonBuilder gb = super.getGsonBuilder();
        
        // Registering after super keeps whatever the parent configured and adds the custom mapping
        // for this type.
        gb.registerTypeAdapter(ScoredLoginResults.class, new ScoredLoginResultsGson() );
        
        return gb;
    }
}
