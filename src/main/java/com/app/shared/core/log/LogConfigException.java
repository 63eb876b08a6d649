package com.app.shared.core.log;

/**
 * An exception thrown from the logging configuration. The type of error that triggered this
 * exception is indicated by the message associated with the exception.
 */
public class LogConfigException extends RuntimeException
{
	/**
	 * Unchecked, so configure() and setFactory() can throw it without declaring it.
	 */
	public LogConfigException(String message) {super(message);}
}
