package com.allalin.ssorest.httpagent.configuration.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.slf4j.event.Level;

/**
 * Force value of a field annotated with this annotation to be checked for if it
 * is greater or equal to zero.
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.FIELD})
public @interface GreaterOrEqualToZero
{

    // Level used when the value is negative; WARN by default. A class may not also carry
    // @GreaterThanZero.
    Level level() default Level.WARN;

    String altMessage() default "";
}
