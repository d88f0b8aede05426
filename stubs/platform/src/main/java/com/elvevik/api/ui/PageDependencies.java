/* Stand-in (web platform): the script and style bundles a page loads. */
package com.elvevik.api.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PageDependencies {

	String[] extensions();
}
