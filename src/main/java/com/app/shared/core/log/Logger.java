package com.app.shared.core.log;

/**
 * A named logger, obtained from {@link LogManager}. Each level takes a message, and optionally
 * a throwable whose description follows the message.
 */
public interface Logger
{
	/** Logs a message at the trace level. */
	void trace(String message);
	
	/** Logs a message and a throwable at the trace level. */
	void trace(String message, Throwable throwable);
	
	/** Logs a message at the debug level. */
	void debug(String message);
	
	/** Logs a message and a throwable at the debug level. */
	void debug(String message, Throwable throwable);
	
	/** Logs a message at the info level. */
	void info(String message);
	
	/** Logs a message and a throwable at the info level. */
	void info(String message, Throwable throwable);
	
	/** Logs a message at the warn level. */
	void warn(String message);
	
	/** Logs a message and a throwable at the warn level. */
	void warn(String message, Throwable throwable);
	
	/** Logs a message at the error level. */
	void error(String message);
	
	/** Logs a message and a throwable at the error level. */
	void error(String message, Throwable throwable);
}
