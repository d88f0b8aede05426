/* Stand-in (task scheduler library): how the scheduler names and places a task class. */
package com.sshtools.gardensched;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TaskConfig {

	/** Which cluster node may run the task. */
	Affinity affinity() default Affinity.ANY;

	/** The i18n bundle of the task's name. */
	String bundle() default "";

	/** The task's key in the bundle and in the scheduler. */
	String key() default "";
}
