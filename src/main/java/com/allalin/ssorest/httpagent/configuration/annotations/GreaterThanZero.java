package com.allalin.ssorest.httpagent.configuration.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.slf4j.event.Level;

/**
 * Force value of a field annotated with this annotation to be checked for if it
 * is greater than zero.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface GreaterThanZero
{

    /**
     * Level used when the value is zero or below; WARN unless set.
     */
    Level level() default Level.WARN;
    String altMessage() default "";
}
