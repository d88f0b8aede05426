/* Stand-in (web platform): declares a type the platform stores, lists and edits. */
package com.elvevik.api.template;

import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.entity.ObjectType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ObjectDefinition {

	String resourceKey();

	/** The i18n bundle; blank for the resource key. */
	String bundle() default "";

	ObjectScope scope() default ObjectScope.TENANT;

	ObjectType type() default ObjectType.COLLECTION;

	boolean creatable() default true;

	boolean updatable() default true;

	boolean deletable() default true;

	String defaultColumn() default "";
}
