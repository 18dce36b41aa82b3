/*
 * Runtime-retained method annotation holding service, characteristic and descriptor UUID strings,
 * each of which may be left out.
 */
package com.drabeno.library.anno;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
public @interface UUID {
    String UUIDService() default "";
    String UUIDCharacteristic() default "";
    String UUIDDescriptor() default "";
}
