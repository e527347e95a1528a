package com.allalin.ssorest.httpagent.configuration;

/**
 * Implemented by classes annotated with @ACOParameter that provide one value per parameter.
 */
public interface ACOParameterProvider {
}
