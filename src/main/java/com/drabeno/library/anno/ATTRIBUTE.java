/*
 * Runtime-retained method annotation pairing a byte array to write with the attribute kind it
 * targets, which defaults to CHARACTERISTIC.
 */
package com.drabeno.library.anno;

import com.drabeno.library.config.BleConfig;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
public @interface ATTRIBUTE {
    BleConfig.WriteReadAttribute WriteReadAttribute() default BleConfig.WriteReadAttribute.CHARACTERISTIC;
    /**
     * Required, since it has no default.
     */
    byte[] writeValue();
}
