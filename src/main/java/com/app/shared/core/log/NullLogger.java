package com.app.shared.core.log;

/**
 * A {@link Logger} implementation that ignores all requests
 * for logging statements.
 */
class NullLogger implements Logger
{
	/** This method ignores the message. */
	public void trace(String message) {}
	
	/** This method ignores the message. */
	public void trace(String message, Throwable throwable) {}
	
	/** This method ignores the message. */
	public void debug(String message) {}
	
	/** This method ignores the message. */
	public void debug(String message, Throwable throwable) {}
	
	/** This method ignores the message. */
	public void info(String message) {}
	
	/** This method ignores the message. */
	public void info(String message, Throwable throwable) {}
	
	/** This method ignores the message. */
	public void warn(String message) {}
	
	/** This method ignores the message. */
	public void warn(String message, Throwable throwable) {}
	
	/** This method ignores the message. */
	public void error(String message) {}
	
	/** This method ignores the message. */
	public void error(String message, Throwable throwable) {}
}
