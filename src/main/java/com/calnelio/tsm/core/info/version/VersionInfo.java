/*
 * Holds a fixed version string as a constant and returns it from a static getter.
 */
package com.calnelio.tsm.core.info.version;

public class VersionInfo {

	public static final String VERSION = "6.1.6";

	public static String getVersion() {
		return VERSION;
	}
}
