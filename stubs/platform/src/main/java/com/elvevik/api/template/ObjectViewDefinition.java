/* Stand-in (web platform): a view (form tab) of an object type. */
package com.elvevik.api.template;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ObjectViewDefinition {

	String value();

	int weight() default 0;

	String bundle() default "";
}
