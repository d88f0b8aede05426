/* Stand-in (web platform): the platform offers the object type's create, update and delete events for notifications. */
package com.elvevik.api.events;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GenerateEventTemplates {

	/** The templates' resource key; blank for the type's own. */
	String value() default "";
}
