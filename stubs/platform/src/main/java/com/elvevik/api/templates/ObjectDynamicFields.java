/* Stand-in (web platform): several dynamic form fields. */
package com.elvevik.api.templates;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ObjectDynamicFields {

	ObjectDynamicField[] value();
}
