package com.allalin.ssorest.httpagent.configuration.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.slf4j.event.Level;

/**
 * Check that a field of type {@code String} is not null, not an empty string,
 * and doesn't contain only whitespace characters.
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface NotBlank
{

    /**
     * Reported at TRACE by default, well below the WARN used by the zero checks.
     */
    Level level() default Level.TRACE;
    String altMessage() default "";
}
