package com.getcapacitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stands in for Capacitor's NativePlugin annotation. The bridge registers a plug-in under name and
 * hands it the activity and permission results whose request code is in requestCodes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NativePlugin {
    String name();

    int[] requestCodes() default {};

    String[] permissions() default {};
}
