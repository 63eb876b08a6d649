/*
 * Reports the library version as a string constant fixed in code.
 */
package com.calnelio.tsm.agentlibrary.version;

public class VersionInfo {

    public static String getVersion() {

        return "6.1.6";
    }
}
