/* Stand-in (web platform): lists a settings object on the configuration page. */
package com.elvevik.api.ui.pages.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfigurationItem {

	String icon();
}
