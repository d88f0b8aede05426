/* Stand-in (web platform): a check on a field's value. */
package com.elvevik.api.template;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Validator {

	ValidationType type();

	/** The check's argument, e.g. "0-9999" for RANGE. */
	String value() default "";
}
