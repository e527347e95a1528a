/*
 * Runtime-visible annotation that gives a type a phase name and an integer priority, which is 100
 * unless set. It may be repeated on one type through ProcessorPhases.
 */
package com.allalin.ssorest.httpagent.processor.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention( RetentionPolicy.RUNTIME )
@Target( { ElementType.TYPE } )
@Repeatable(ProcessorPhases.class)
public @interface ProcessorPhase {

    String value();

    int priority() default 100;

}
