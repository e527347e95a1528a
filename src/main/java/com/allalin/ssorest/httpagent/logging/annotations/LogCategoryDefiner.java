package com.allalin.ssorest.httpagent.logging.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Type annotation to define a class that organizes and defines categories for
 * logging messages. Should include a simple text name followed by a Slf4J
 * {@link org.slf4j.Marker} initialized from the simple name.
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LogCategoryDefiner
{
}
