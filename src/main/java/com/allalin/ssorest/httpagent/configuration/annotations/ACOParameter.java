/*
 * A runtime-retained, repeatable annotation describing a configuration parameter on a field or
 * type use: its name, default text, value type, whether it takes several values or a map, and
 * lookup options. When it is repeated on one element, the compiler wraps the instances in
 * ACOParameters. The processor reads multiValued and checks annotated classes for the provider
 * interfaces.
 */
package com.allalin.ssorest.httpagent.configuration.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Repeatable(ACOParameters.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.FIELD})
public @interface ACOParameter
{

     String name() default "";
     String defaultValue() default "";
     Type type() default Type.STRING;
     boolean multiValued() default false;
     boolean mapValued() default false;
     boolean isExternalAco() default false;
     String localLookup() default "";

     public enum Type
     {
          STRING("java.lang.String"),
          INTEGER("java.lang.Integer"),
          BOOLEAN("java.lang.Boolean"),
          FLOAT("java.lang.Float");

          private final String value;

          private Type(String str)
          {
               this.value = str;
          }

          /**
           * Returns the fully qualified Java class name, for example INTEGER gives
           * java.lang.Integer, rather than the constant's own name.
           */
          @Override
          public String toString()
          {
               return value;
          }
     };
}
