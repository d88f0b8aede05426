/* Stand-in (web platform): the columns of an object type's table. */
package com.elvevik.api.template;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TableView {

	String[] defaultColumns();

	DynamicColumn[] otherColumns() default {};

	boolean multipleDelete() default false;
}
