package com.app.shared.core.log;

import com.app.shared.core.error.AppException;

import java.util.Calendar;
import java.util.Vector;

/**
 * A {@link Logger} implementation that hands out the logging requests
 * to one or more loggers specified upon creation.
 * <p>Messages are forwarded only when logging is enabled, and satisfies
 * the minimal level specified by {@link LogSettings#getLevel() LogSettings}.
 * In addition, the level, thread name and optionally a timestamp are added to the message.</p>
 */
class CompositeLogger implements Logger
{
	/**
	 * Every element must be a Logger, because dispatch casts each one. An empty vector drops every
	 * message, even when logging is enabled.
	 */
	private Vector loggers;
	public CompositeLogger(Vector loggerVector) {loggers = loggerVector;}
	
	
	/****************************************************************************************************
	 * Return a string containing the timestamp.
	 ***************************************************************************************************/
	private String timestamp()
	{
		final Calendar cal = Calendar.getInstance();
		// Calendar months start at zero, so January is 0 and is printed as 1.
		final int month = cal.get(Calendar.MONTH) + 1;
		final int day = cal.get(Calendar.DAY_OF_MONTH);
		final int year = cal.get(Calendar.YEAR);
		final int hour = cal.get(Calendar.HOUR_OF_DAY);
		final int minute = cal.get(Calendar.MINUTE);
		final int second = cal.get(Calendar.SECOND);
		
		final StringBuffer date = new StringBuffer();
		// Fields are not zero-padded, so a minute of 5 prints as "5", not "05", and timestamps do
		// not sort correctly as text.
		date.append(year).append("-").append(month).append("-").append(day).append("/");
		date.append(hour).append(":").append(minute).append(":").append(second);
		return date.toString();
	}
	
	/****************************************************************************************************
	 * Forwards a request to all the loggers with the specified log level.
	 ***************************************************************************************************/
	private void dispatch(int priority, String message)
	{
		// Formatted once, so every logger gets the same timestamp and thread name for one request.
		final String formattedMessage = format(priority, message);
		for (int i = 0; i < loggers.size(); i++)
		{
			final Logger logger = (Logger)loggers.elementAt(i);
			switch (priority)
			{
				case 0: logger.trace(formattedMessage); break;
				case 1: logger.debug(formattedMessage); break;
				case 2: logger.info(formattedMessage); break;
				case 3: logger.warn(formattedMessage); break;
				case 4: logger.error(formattedMessage); break;
			}
		}
	}
	
	/****************************************************************************************************
	 * Forwards an exception to all the loggers with the specified log level.
	 ***************************************************************************************************/
	private void dispatchThrowable(int priority, Throwable throwable)
	{
		// A null throwable adds nothing beyond the message already dispatched.
		if (throwable != null)
		{
			dispatch(priority, throwable.toString());
			Throwable t = throwable;
			// The chain is followed only through AppException causes. For an AppException wrapping
			// an IOException that wraps something else, the AppException and the IOException are
			// printed and the walk stops.
			while (t instanceof AppException)
			{
				t = t.getCause();
				// Each cause becomes a separate message with its own prefix, sent at the same
				// level as the request.
				if (t != null) {dispatch(priority, "Caused by: " + t.toString());}
			}
		}
	}
	
	/****************************************************************************************************
	 * Returns true if the request should be forwarded. This is dependent on whether logging is
	 * enabled, and on the level of the logging request.
	 * 
	 * @param level Level of the logging request.
	 * 
	 * @return true if logging is enabled, and {@code LogSettings.getLevel() <= level}, false otherwise.
	 ***************************************************************************************************/
	private boolean isEnabled(int level) {return LogManager.isEnabled() && LogSettings.getLevel() <= level;}
	
	/****************************************************************************************************
	 * Returns a message prefixed with the timestamp, level and thread name of the logging request.
	 ***************************************************************************************************/
	private String format(int level, String message)
	{
		String timestamp = "";
		if (LogSettings.isTimestampEnabled())
		{
			timestamp = timestamp();
			timestamp = new StringBuffer().append("[").append(timestamp).append("]").toString();
		}
		
		String currentLevel = "";
		// A level outside 0 to 4 leaves empty brackets, "[]".
		switch (level)
		{
			case 0: currentLevel = "TRACE"; break;
			case 1: currentLevel = "DEBUG"; break;
			case 2: currentLevel = "INFO"; break;
			case 3: currentLevel = "WARNING"; break;
			case 4: currentLevel = "ERROR"; break;
		}
		
		// The result looks like "[timestamp][INFO][main] text"; without timestamps it starts at
		// the level. The only space comes after the thread name.
		return new StringBuffer().append(timestamp)
		.append("[").append(currentLevel).append("]")
		.append("[").append(Thread.currentThread().getName()).append("] ")
		.append(message)
		.toString();
	}
	
	/** Forwards a request with the trace level to the other loggers only if
	 * {@link #isEnabled(int)} returns true for that level. */
	public void trace(String message) {if (isEnabled(0)) {dispatch(0, message);}}
	
	/** Forwards a request with the trace level to the other loggers only if
	 * {@link #isEnabled(int)} returns true. */
	public void trace(String message, Throwable throwable)
	{
		if (isEnabled(0))
		{
			dispatch(0, message);
			// The message goes out first, then the throwable lines, all at the same level; see
			// dispatchThrowable.
			dispatchThrowable(0, throwable);
		}
	}

	/** Forwards a request with the debug level to the other loggers only if
	 * {@link #isEnabled(int)} returns true. */
	public void debug(String message) {if (isEnabled(1)) {dispatch(1, message);}}

	/** Forwards a request with the debug level to the other loggers only if
	 * {@link #isEnabled(int)} returns true. */
	public void debug(String message, Throwable throwable)
	{
		if (isEnabled(1))
		{
			dispatch(1, message);
			dispatchThrowable(1, throwable);
		}
	}

	/** Forwards a request with the info level to the other loggers only if
	 * {@link #isEnabled(int)} returns true. */
	public void info(String message) {if (isEnabled(2)) {dispatch(2, message);}}

	/** Forwards a request with the info level to the other loggers only if
	 * {@link #isEnabled(int)} returns true. */
	public void info(String message, Throwable throwable)
	{
		if (isEnabled(2))
		{
			dispatch(2, message);
			dispatchThrowable(2, throwable);
		}
	}

	/** Forwards a request with the warn level to the other loggers only if
	 * {@link #isEnabled(int)} returns true. */
	public void warn(String message) {if (isEnabled(3)) {dispatch(3, message);}}

	/** Forwards a request with the warn level to the other loggers only if
	 * {@link #isEnabled(int)} returns true. */
	public void warn(String message, Throwable throwable)
	{
		if (isEnabled(3))
		{
			dispatch(3, message);
			dispatchThrowable(3, throwable);
		}
	}

	/** Forwards a request with the error level to the other loggers only if
	 * {@link #isEnabled(int)} returns true. */
	public void error(String message) {if (isEnabled(4)) {dispatch(4, message);}}

	/** Forwards a request with the error level to the other loggers only if
	 * {@link #isEnabled(int)} returns true. */
	public void error(String message, Throwable throwable)
	{
		if (isEnabled(4))
		{
			dispatch(4, message);
			dispatchThrowable(4, throwable);
		}
	}
}
