package com.allalin.ssorest.httpagent.configuration;

/**
 * Implemented by classes annotated with @ACOParameter that provide several values per parameter.
 */
public interface ACOMultiParameterProvider {
}
