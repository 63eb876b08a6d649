package com.app.shared.core.log;

/**
 * A simple interface for a factory to construct loggers with.
 */
public interface LoggerFactory
{
	Logger createLogcatLogger(String name);
	Logger createFileLogger(String name);
	/**
	 * Called by LogManager.setFactory right after the factory is stored; it may throw
	 * LogConfigException.
	 */
	void configure();
}
