/*
 * Stand-in for jaul's application annotation: marks the class that is an updateable application
 * and gives its id. Written from its callers in this repository.
 */
package com.sshtools.jaul;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JaulApp {
	String id();
}
