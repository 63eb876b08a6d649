package com.app.shared.core.log;

import android.util.Log;

/**
 * The default factory for logging. Creates a new FileLogger or LogcatLogger
 * as requested, and configures logging from the log config asset file.
 */
public class DefaultLoggerFactory implements LoggerFactory
{
	public Logger createLogcatLogger(String name) {return new LogcatLogger(name);}
	public void configure()
	{
		try {LogConfigLoader.load();}
		catch (final LogConfigException e)
		{
			Log.e("LOGGER CREATOR", "Unable to configure logs", e);
			// Logged to logcat and then rethrown, so the caller of setFactory still sees the
			// failure; the exception is unchecked.
			throw e;
		}
	}
	public Logger createFileLogger(String name) {return new FileLogger(name);}
}
