package com.allalin.ssorest.httpagent.configuration.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An annotation for fields of fields where the local field should contain the
 * items found in the target parameter. This annotation muse be used with the
 * {@link ACOParameter} annotation where {@link ACOParameter#multiValued() } is
 * also set to the value of "true". This field may be either a {@link Set} or a
 * {@link List} (java.util).
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ParseToInitialize
{

    String delimiter() default ",";
}
