/*
 * Connects the custom SSOResults JSON mapping to a JAX-RS reader/writer for application/json
 * bodies. It extends the generic Gson provider, names SSOResults as its base type, and adds two
 * type-hierarchy adapters to the builder the parent supplies, so SSOResults subclasses and the
 * MultiValuedProperties values inside them use the hand-written converters.
 */
package com.allalin.ssorest.api.json.results;

import com.google.gson.GsonBuilder;
import com.allalin.ssorest.api.MessagesMarker;
import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import com.allalin.ssorest.common.collections.MultiValuedProperties;
import com.allalin.ssorest.common.json.GsonGenericMessageBodyProvider;
import com.allalin.ssorest.common.json.MultiValuedPropertiesGSon;
import com.allalin.ssorest.httpagent.logging.annotations.LogCategory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Produces(value = { "application/json" })
@Consumes(value = { "application/json" })
@LogCategory(MessagesMarker.CATEGORY_FRAMEWORK_MARKER_MESSAGES)
public class SSOResultMessageBodyProvider<T extends SSOResults> extends GsonGenericMessageBodyProvider<T> {

	// Keyed on getClass(), so log lines carry the concrete runtime class name, including for any
	// subclass.
	Logger logger = LoggerFactory.getLogger(getClass());
	
	public SSOResultMessageBodyProvider(){
		super();
		logger.trace("Instantiating a new {}", getClass().getSimpleName());
	}
	
	@Override
	protected GsonBuilder getGsonBuilder() {
		logger.trace("Getting a new GsonBuilder");
		GsonBuilder gsonBuilder = super.getGsonBuilder();
		// Registering by hierarchy makes each adapter also cover subclasses, so an
		// SSOResultsClientImpl instance uses SSOResultsGson too.
		gsonBuilder.registerTypeHierarchyAdapter( SSOResults.class, new SSOResultsGson());
		gsonBuilder.registerTypeHierarchyAdapter(MultiValuedProperties.class, new MultiValuedPropertiesGSon());
		return gsonBuilder;
	}

	@Override
	protected Class<?>[] getBaseTypes() {
		// SSOResults is the only base type reported, the same type whose hierarchy the adapter
		// above covers.
		return new Class<?>[] {SSOResults.class};
	}

}
