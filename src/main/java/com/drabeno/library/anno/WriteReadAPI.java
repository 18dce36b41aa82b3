/*
 * Member-less marker annotation for types, kept at run time so reflection can detect it.
 */
package com.drabeno.library.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WriteReadAPI{
}
