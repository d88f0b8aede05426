/* Stand-in (web platform): what users may do with a tenant task from the scheduler's pages. */
package com.elvevik.api.scheduler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TenantTaskConfig {

	boolean allowRunNow() default true;

	boolean allowTenantRunNow() default true;

	boolean allowCancel() default true;

	boolean allowTenantCancel() default true;
}
