/* Stand-in (web platform): names the licensed feature a type belongs to. */
package com.elvevik.api.permissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LicensedFeature {

	String value();

	FeatureGroup group();
}
