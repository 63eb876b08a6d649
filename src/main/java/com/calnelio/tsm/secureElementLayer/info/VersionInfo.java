package com.calnelio.tsm.secureElementLayer.info;

/**
 * Manages the current software version of SE Layer
 * 
 */
public class VersionInfo {
    /**
     * Software version of the SE Layer
     */
    public static final String VERSION = "6.1.10 alpha 6";

    /**
     * Get the current software version of the SE Layer
     * 
     * @return the version string
     */
    public static String getVersion() {
        // Callers that read VERSION directly get the value inlined at compile time, while this
        // method reads it at run time.
        return VERSION;
    }
}
