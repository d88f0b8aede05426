/* Stand-in (web platform): the path of a page below /app/ui/; "{name}" parts fill the same-named field. */
package com.elvevik.api.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RequestPage {

	String path();
}
