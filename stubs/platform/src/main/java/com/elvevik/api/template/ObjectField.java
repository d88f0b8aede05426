/* Stand-in (web platform): a stored, editable field of an object type. */
package com.elvevik.api.template;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ObjectField {

	FieldType type();

	String defaultValue() default "";

	/** The view (form tab) the field is shown in; blank for the main one. */
	String view() default "";

	FieldRenderer renderer() default FieldRenderer.DEFAULT;

	int weight() default 0;

	/** The resource key of the referenced type. */
	String references() default "";

	/** Renderer hints, "name=value" pairs. */
	String meta() default "";

	boolean readOnly() default false;

	boolean hidden() default false;

	boolean searchable() default false;

	boolean unique() default false;

	/** The field holds the object's display name. */
	boolean nameField() default false;

	FieldOptions[] options() default {};

	/** The i18n bundle of the label; blank for the type's. */
	String bundle() default "";
}
