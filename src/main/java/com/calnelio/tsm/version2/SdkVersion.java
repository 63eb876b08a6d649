package com.calnelio.tsm.version2;

/**
 * this is the sdk version definition. <br>
 *
 */
public class SdkVersion
{
	/**
	 * getVersion returns this value unchanged, so the reported SDK version is set here.
	 */
	public final static String VERSION = "6.1.3";

	/**
	 * return the SDK version
	 *
	 * @return the SDK version
	 */
	public static String getVersion()
	{
		return VERSION;
	}
}
