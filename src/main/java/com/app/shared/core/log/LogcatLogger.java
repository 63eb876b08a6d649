/*
 * Sends single-argument log calls to Android logcat, using the logger's name as the tag and
 * mapping levels 0 to 4 onto verbose, debug, info, warn and error. The Throwable overloads do
 * nothing; CompositeLogger passes throwables as separate single-argument messages instead.
 */
package com.app.shared.core.log;

import android.util.Log;

class LogcatLogger implements Logger
{
	public LogcatLogger(String name)
	{
		tag = name;
	}
	
	private void log(int level, String message)
	{
		// Levels outside 0 to 4 match no case and are dropped.
		switch (level)
		{
			case 0: Log.v(tag, message); break;
			case 1: Log.d(tag, message); break;
			case 2: Log.i(tag, message); break;
			case 3: Log.w(tag, message); break;
			case 4: Log.e(tag, message); break;
		}
	}
	
	public void trace(String message) {log(0, message);}
	public void trace(String message, Throwable throwable) {}
	
	public void debug(String message) {log(1, message);}
	public void debug(String message, Throwable throwable) {}
	
	public void info(String message) {log(2, message);}
	public void info(String message, Throwable throwable) {}
	
	public void warn(String message) {log(3, message);}
	public void warn(String message, Throwable throwable) {}
	
	public void error(String message) {log(4, message);}
	public void error(String message, Throwable throwable) {}
	
	private final String tag;
}
