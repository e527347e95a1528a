package com.allalin.ssorest.httpagent.configuration.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.slf4j.event.Level;

/**
 * Annotation to log the name of a field declared as a field of type Boolean or
 * predicate that evaluates either to true or false if the final value is 'true'
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface LogIfTrue
{

    Level level() default Level.INFO;
    String message() default "";
}
