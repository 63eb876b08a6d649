package com.app.shared.core.log;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Manages the access to named loggers within the system. Each logger is mapped to a
 * logical name, and that name is used to identify the logger in future requests.
 * All logging can be enabled/disabled by using setEnabled(boolean enabled).
 * <p>For instance, the following example lets various components of an application
 * share one logger:</p>
 * <code><pre>
 * public class MyApp1 
 * {
 *     public MyApp1()
 *     {
 *         Logger logger = LogManager.getLogger("Module 1");
 *         logger.trace("MyApp1 constructed");
 *         logger.debug("MyApp1 starting");
 *     }
 * }
 * 
 * public class MyApp2
 * {
 *     public MyApp2()
 *     {
 *         Logger logger = LogManager.getLogger("Module 1");
 *         logger.info("MyApp1 started");
 *     }
 * }
 * </pre></code>
 */
public final class LogManager
{
	/**
	 * Created when the class loads, so every static method works on the same instance.
	 */
	private static final LogManager instance = new LogManager();
	
	/**
	 * The factory for creating loggers and configuring logging.
	 */
	private LoggerFactory factory;
	
	/** Indicates whether all logging is on or off. Defaults to false (logging is off). */
	private boolean enabled = false;
	
	/**
	 * A simple hashtable to store the logger mapping.
	 * The table keys are Strings (the loggers name), the values are the Logger objects.
	 */
	private final Hashtable loggers = new Hashtable();
	
	
	/**
	 * The singleton class cannot be instantiated; use the static methods.
	 */
	private LogManager(){}
	
	
	/****************************************************************************************************
	 * Finds or creates a logger for the specified <code>Class</code>.
	 * The Classname is used as the Loggername.
	 * 
	 * @param clazz the Class whose name should be used as the logger name; null is not allowed
	 * @return the Logger for this <code>Class</code>
	 ***************************************************************************************************/
	public static Logger getLogger(Class clazz) {return getLogger(clazz.getName());}
	
	/****************************************************************************************************
	 * Finds or creates a Logger for the specified loggername.
	 *
	 * @param loggername the name of the logger; null is not allowed
	 * @return the Logger corresponding to the input name argument
	 ***************************************************************************************************/
	public static Logger getLogger(String loggername) {return instance.lookupLogger(loggername);}
	
	/****************************************************************************************************
	 * Sets the logger factory and lets it configure logging.
	 * @param loggerFactory a logger factory; null turns off logging without setting a factory
	 ***************************************************************************************************/
	public static void setFactory(LoggerFactory loggerFactory)
	{
		// A null factory only disables logging; the previous factory and the cached loggers are
		// kept.
		if (loggerFactory == null) {setEnabled(false);}
		else
		{
			instance.factory = loggerFactory;
			// Runs after the assignment, so if configure throws, the new factory is still set.
			instance.factory.configure();
		}
	}
	
	/****************************************************************************************************
	 * Sets the enabled state of the LogManager.
	 * @param isEnabled the new enablement value
	 ***************************************************************************************************/
	public static void setEnabled(boolean isEnabled) {instance.enabled = isEnabled;}
	
	/**
	 * @return true if the LogManager is enabled
	 */
	public static boolean isEnabled() {return instance.enabled;}
	
	/****************************************************************************************************
	 * Finds or creates a Logger for the specified loggername.
	 * 
	 * @param loggername the name of the logger; null is not allowed
	 * @return the Logger corresponding to the input name argument
	 ***************************************************************************************************/
	private synchronized Logger lookupLogger(String loggername)
	{
		// Loggers are cached by name. Which outputs a logger uses is fixed at its first lookup, so
		// settings loaded later do not change existing loggers.
		Logger l = (Logger)loggers.get(loggername);
		if (l == null)
		{
			// This local list shadows the cache field; this.loggers below refers to the cache.
			final Vector loggers = new Vector();
			// The factory is needed only when console or file output is on. With both off it is
			// not touched, and the logger gets an empty list and prints nothing.
			if (LogSettings.isConsoleEnabled()) {loggers.addElement(factory.createLogcatLogger(loggername));}
			if (LogSettings.isFileEnabled()) {loggers.addElement(factory.createFileLogger(loggername));}
			l = new CompositeLogger(loggers);
			this.loggers.put(loggername, l);
		}
		return l;
	}
}
