package com.allalin.ssorest.httpagent.configuration.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.slf4j.event.Level;

/**
 * Annotation to log the value of a field when the value has been initialized
 * meaning it's not null, or in the case of "messy" booleans (e.g. string or int
 * values that can represent 'true' or 'false'), it's not the default FALSE
 * value.
 * <p>
 * If the value is a {@link String} then if the annotation is not "sensitive",
 * meaning 'sensitive' is not set to "true", then the value, converted to a
 * String, will be included in the value of the message.
 * </p>
 * <p>
 * If the value is boolean then the message is
 * "configParameter=true/false".
 * </p>
 * <p>
 * If the value is a not a null String or false, then the message will take on
 * the form of "configParameter=message".
 * </p>
 *
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.FIELD})
public @interface LogWhenInitialized
{

    public static final String TRUE = "true";
    public static final String FALSE = "false";
    // SLF4J patterns whose placeholders are filled in order with name then value. For example,
    // "timeout" and 30 give "timeout=30".
    public static final String DEFAULT_LWI_MESSAGE = "{}={}";
    // Has only one placeholder, so only the name is printed and the value stays hidden.
    public static final String DEFAULT_LWI_SENSITIVE_MESSAGE = "{}=<not shown>";
    // Pattern for a parameter that was not set, e.g. "timeout not specified, default=30".
    public static final String DEFAULT_LINI_MESSAGE = "{} not specified, default={}";

    Level level() default Level.INFO;

    boolean printDefault() default true;

    String message() default "";

    String trueString() default TRUE;

    String falseString() default FALSE;

    // When true, the value is replaced by the sensitive pattern in the log entry.
    boolean sensitive() default false;

}
