/* Stand-in (web platform): a menu entry for an object type's table or for a page. */
package com.elvevik.api.ui.menu;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PageMenu {

	/** The UUID of the parent entry. */
	String parent();

	String icon() default "";

	int weight() default 0;

	/** The licensed feature the entry needs. */
	String feature() default "";

	String withPermission() default "";

	/** The entry is shown only to users without this permission. */
	String withoutPermission() default "";

	/** The target; blank for the type's table. */
	String path() default "";

	String bundle() default "";

	String i18n() default "";
}
