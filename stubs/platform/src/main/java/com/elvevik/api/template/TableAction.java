/* Stand-in (web platform): a button in an object type's table. */
package com.elvevik.api.template;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(ElementType.TYPE)
public @interface TableAction {

	enum Target {
		/** One button per row; "{uuid}" in the URL is the row's UUID. */
		ROW
	}

	String bundle();

	String resourceKey();

	String icon() default "";

	Target target();

	String url();

	/** Runs when the row is clicked. */
	boolean defaultAction() default false;
}
