package com.app.shared.core.log;

import com.a.a.a.c.PropertiesFile;

/**
 * Stores the actual log configuration, read from the log config asset file.
 * Settings the file does not set keep their default values.
 */
class LogSettings
{
	/******************* Info from config ***************************/
	private static int level = 5; // The logging level; 5 logs nothing.
	/**
	 * Read only when LogManager first creates a logger for a name, so later changes do not affect
	 * loggers already cached.
	 */
	private static boolean fileEnabled = false; // Whether to log to file.
	private static boolean consoleEnabled = false; // Whether to log debug output to console.
	private static boolean timestampEnabled = false; // Whether to place date-time before each message.
	
	/**
	 * True unless the config sets it, so the log file is also deleted on every startup when no
	 * config file exists.
	 */
	private static boolean clearOnStartup = true; // Whether to delete the existing log file each time the app starts.
	/**
	 * Relative to the external storage root; FileLogger and LogConfigLoader both resolve it there.
	 */
	private static String outputFile = "log/file.log"; // The file that will be written to if fileEnabled is true.
	
	/****************** Property keys ***************************/
	private static final String fileEnabledKey = "log.file.enabled";
	/**
	 * These keys must match the spelling used in the config asset file exactly.
	 */
	private static final String consoleEnabledKey = "log.console.enabled";
	private static final String timestampEnabledKey = "timestamp.enabled";
	private static final String levelKey = "logging.level";
	private static final String clearOnStartupKey = "clear.log.on.startup";
	private static final String outputFileKey = "output.file";
	
	/****************** Property values *************************/
	private static final String traceValue = "trace";
	private static final String debugValue = "debug";
	private static final String infoValue = "info";
	private static final String warnValue = "warn";
	private static final String errorValue = "error";
	
	
	/****************************************************************************************************
	 * Returns the loaded level.
	 * 
	 * @return The level loaded from the config file, or the default level if the config file could
	 *         not be found (5, nothing is logged).
	 ***************************************************************************************************/
	public static int getLevel() {return level;}
	
	/****************************************************************************************************
	 * Loads the log settings from the properties file given. Only settings with valid values are loaded,
	 * any that are missing or blank are ignored. If any loaded value is invalid, a LogConfigException
	 * is thrown.
	 * 
	 * @param prop The properties to load the settings from.
	 * 
	 * @throws LogConfigException If any of the values loaded from prop are invalid.
	 ***************************************************************************************************/
	public static void load(PropertiesFile prop) throws LogConfigException
	{
		// Keys are applied one at a time. An invalid value throws after earlier keys have been
		// stored. For example, a bad log.file.enabled leaves a new level and outputFile in place.
		String value = prop.getProperty(levelKey);
		if (value != null && !value.equalsIgnoreCase("")) {parseLevel(value);}
		
		value = prop.getProperty(outputFileKey);
		// The value is used as given; nothing here trims it or checks that it is a valid path.
		if (value != null && !value.equalsIgnoreCase("")) {outputFile = value;}
		
		value = prop.getProperty(fileEnabledKey);
		if (value != null && !value.equalsIgnoreCase("")) {fileEnabled = parseBoolean(value);}
		
		value = prop.getProperty(consoleEnabledKey);
		if (value != null && !value.equalsIgnoreCase("")) {consoleEnabled = parseBoolean(value);}
		
		value = prop.getProperty(clearOnStartupKey);
		if (value != null && !value.equalsIgnoreCase("")) {clearOnStartup = parseBoolean(value);}
		
		value = prop.getProperty(timestampEnabledKey);
		if (value != null && !value.equalsIgnoreCase("")) {timestampEnabled = parseBoolean(value);}
	}
	
	/****************************************************************************************************
	 * Parses the string given to load the log level. Throws a LogConfigException if the string is
	 * not valid.
	 ***************************************************************************************************/
	private static void parseLevel(String str) throws LogConfigException
	{
		// These numbers match the 0 to 4 switch values in CompositeLogger and LogcatLogger. A
		// threshold of 3 (warn) lets only warn and error through; the default 5 lets nothing
		// through.
		if (str.equalsIgnoreCase(traceValue)) {level = 0;}
		else if (str.equalsIgnoreCase(debugValue)) {level = 1;}
		else if (str.equalsIgnoreCase(infoValue)) {level = 2;}
		else if (str.equalsIgnoreCase(warnValue)) {level = 3;}
		else if (str.equalsIgnoreCase(errorValue)) {level = 4;}
		else {throw new LogConfigException("Invalid value in log config file: " + str);}
	}
	
	/****************************************************************************************************
	 * Returns the loaded value for whether the log file is cleared when the app starts.
	 * 
	 * @return The value for "clearOnStartup" loaded from the config file, or the default value
	 *         if the config file could not be found (true).
	 ***************************************************************************************************/
	public static boolean isClearOnStartup() {return clearOnStartup;}
	
	/****************************************************************************************************
	 * Parses the string given to load a boolean value. Throws a LogConfigException if the string
	 * is not valid.
	 ***************************************************************************************************/
	private static boolean parseBoolean(String str) throws LogConfigException
	{
		boolean bool;
		// Only "true" or "false" are accepted, in any case; values such as "yes" or "1" throw.
		if ("true".equalsIgnoreCase(str)) {bool = true;}
		else if ("false".equalsIgnoreCase(str)) {bool = false;}
		else {throw new LogConfigException("Invalid value in log config file: " + str);}
		return bool;
	}
	
	/****************************************************************************************************
	 * Returns the loaded output file for logging to the device file system.
	 * 
	 * @return The value for "outputFile" loaded from the config file, or the default value
	 *         if the config file could not be found ("log/file.log").
	 ***************************************************************************************************/
	public static String getOutputFile() {return outputFile;}
	
	/****************************************************************************************************
	 * Returns the loaded value for whether file logging should be enabled.
	 * 
	 * @return The value for "fileEnabled" loaded from the config file, or the default value
	 *         if the config file could not be found (false).
	 ***************************************************************************************************/
	public static boolean isFileEnabled() {return fileEnabled;}
	
	/****************************************************************************************************
	 * Returns the loaded value for whether console logging should be enabled.
	 * 
	 * @return The value for "consoleEnabled" loaded from the config file, or the default value
	 *         if the config file could not be found (false).
	 ***************************************************************************************************/
	public static boolean isConsoleEnabled() {return consoleEnabled;}
	
	/****************************************************************************************************
	 * Returns the loaded value for whether timestamps should be enabled.
	 * 
	 * @return The value for "timestampEnabled" loaded from the config file, or the default value
	 *         if the config file could not be found (false).
	 ***************************************************************************************************/
	public static boolean isTimestampEnabled() {return timestampEnabled;}
	
	
}
