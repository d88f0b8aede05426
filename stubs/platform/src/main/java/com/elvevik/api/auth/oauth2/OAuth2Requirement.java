/* Stand-in (web platform): a controller method that takes a bearer token of the given scope. */
package com.elvevik.api.auth.oauth2;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OAuth2Requirement {

	/** The scope id. */
	String value();

	/** When false, a request without a token still reaches the method. */
	boolean required() default true;
}
