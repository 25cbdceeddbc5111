/** Stand-in for the access gateway SDK (the host that loads this plug-in): only what the plug-in and the example use. */
package com.teltatec.pa.sdk.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a configuration field that the gateway UI shows. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface UIElement {
	int order();

	ConfigurationType type();

	String label();

	boolean required() default false;

	boolean advanced() default false;

	String defaultValue() default "";

	Help help() default @Help(title = "", content = "");

	Class<?> modelAccessor() default Void.class;
}
