/* Stand-in (web platform): a table column whose cells a service renders. */
package com.elvevik.api.template;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface DynamicColumn {

	String resourceKey();

	/** The {@link DynamicColumnService} bean that renders the column. */
	Class<?> service();
}
