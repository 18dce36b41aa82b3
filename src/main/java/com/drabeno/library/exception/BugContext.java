/*
 * Holds the library's fixed log and exception message texts as public string constants, split into
 * log texts and exception texts, with no methods or state.
 */
package com.drabeno.library.exception;

public class BugContext {
    /**
     * BLE LOG
     */
    public static final String LOG_WARNING_RE_INIT_CONFIG = "Try to initialize DrabeNo which had already been initialized before."
            + " To re-init DrabeNo with new configuration call BleManager.destroy() at first." ;
    /**
     * Each log text is a complete sentence with no format placeholders, so callers can log it as
     * it stands.
     */
    public static final String LOG_DESTROY = "Destroy DrabeNo" ;
    public static final String LOG_INIT_CONFIG = "Initialize DrabeNo with configuration" ;
    /**
     * EXCEPTION
     */
    public static final String EXCEPTION_FORGOT_UUID_VALUE = "you set configUUID is true,But you forget set value to UUID,so call ";
    /**
     * The mac and name texts match the MatchType setting they mention, and each is a whole message
     * on its own.
     */
    public static final String EXCEPTION_FORGOT_BLUETOOTHMAC = "you set MatchType is mac match,But you forget set value to bluetooth mac";
    public static final String EXCEPTION_FORGOT_BLUETOOTHNAME = "you set MatchType is name match,But you forget set value to bluetooth name";
    public static final String EXCEPTION_FORGOT_INIT_INAPPLICATION = "forget init Application()?";
    public static final String EXCEPTION_INIT_CONFIG_WITH_NULL = "DrabeNo configuration can not be initialized with null";
}
