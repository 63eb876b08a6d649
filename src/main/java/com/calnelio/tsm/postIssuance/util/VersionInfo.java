/*
 * Returns the library's version as a fixed string constant.
 */
package com.calnelio.tsm.postIssuance.util;

/**
 * Provide versioning information
 */

public class VersionInfo {

	public static String getVersion() {
		return "6.1.6";
	}

}
