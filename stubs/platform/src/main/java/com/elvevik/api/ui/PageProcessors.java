/* Stand-in (web platform): the processors run over a page's template ("i18n", "help"). */
package com.elvevik.api.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PageProcessors {

	String[] extensions();
}
