/*
 * Exposes the library's version string both as a constant and through a static getter.
 */
package com.calnelio.tsm.common.version;

public class Version
{
	public static final String VERSION = "6.1.6";
	
	public static String getVersion()
	{
		return VERSION;
	}
}
