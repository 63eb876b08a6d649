/*
 * Process-wide logging switch: one lazily created instance, shared by every caller, writes verbose
 * messages to the Android log only after enable() has been called.
 */
package com.calnelio.tsm.common.util.log;

import android.util.Log;

public class Logger
{
	public static final int LEVEL_BASIC = 1;

	private static Logger instance = null;

	private boolean enabled = false;

	private int level = -1;

	private Logger()
	{
		level = LEVEL_BASIC;
		enabled = false;
	}

	public static Logger getInstance()
	{
		if (null == instance)
		{
			instance = new Logger();
		}

		return instance;
	}

	public static Logger getInstanceForTag(String tag)
	{
		// The tag is ignored and every tag yields the same instance, so enabling logging anywhere
		// enables it for all callers.
		return getInstance();
	}

	public void setLevel(int level)
	{
		this.level = level;
	}

	public void logKeyValue(String name, String value)
	{

	}

	public void logVerbose(String message)
	{
		if (enabled)
		{
			Log.v("", " " + message);
		}
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void enable() throws Exception
	{

		enabled = true;
	}

	public void disable()
	{
		enabled = false;
	}

	public int getLevel()
	{
		return level;
	}

}
