/*
 * Empty Serializable base type with a fixed serialVersionUID, which OnWriteReadBundle extends.
 */
package com.drabeno.library.bundle;

import java.io.Serializable;

public class OnBundle implements Serializable {

    private static final long serialVersionUID = -3860495047770510574L;
}
