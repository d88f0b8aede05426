/* Stand-in (web platform): a controller method that runs in a logged-in (or system) context. */
package com.elvevik.api.permissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AuthenticatedContext {

	/** Runs as the session's user. */
	boolean user() default false;

	/** Runs in the system context. */
	boolean system() default false;
}
