/*
 * Holds fixed library values: a keystore path and type, and a version string.
 */
package com.app.shared.core;

/**
 * Library-wide constants.
 */
public final class Constants {
	public static final String cacertsPath = "security/cacerts.bks";
	public static final String keystoreType = "BKS";
	public static final String version = "6.1.0";
	
	private Constants(){}
}
