package com.allalin.ssorest.httpagent.configuration.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.slf4j.event.Level;

/**
 * Annotation to log the value of a field when the value has not be initialized
 * to something other than null. Can be used for both ints and boolean fields.
 * In the case of a boolean field, you may want to not only log that it was not
 * initialized, but what the default value is, either "true" or "false".
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.LOCAL_VARIABLE, ElementType.FIELD, ElementType.TYPE_USE})
public @interface LogIfNotInitialized
{

    // Default words printed for a boolean's default value; trueString and falseString can replace
    // them.
    public static final String TRUE = "true";
    public static final String FALSE = "false";

    Level level() default Level.DEBUG;
    // Whether the log entry also shows the value that applies when nothing was set.
    boolean printDefault() default true;
    String message() default "";
    String trueString() default TRUE;
    String falseString() default FALSE;
}
