/*
 * A container the compiler fills when ACOParameter is repeated on one class or field; value()
 * holds every repeated instance.
 */
package com.allalin.ssorest.httpagent.configuration.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Documented
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface ACOParameters
{

     ACOParameter[] value();
}
