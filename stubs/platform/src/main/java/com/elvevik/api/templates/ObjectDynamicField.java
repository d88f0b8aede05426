/* Stand-in (web platform): a form field shown only while another field has a value ("!V" for any other). */
package com.elvevik.api.templates;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ObjectDynamicField {

	String field();

	String dependsOn();

	String dependsValue();
}
