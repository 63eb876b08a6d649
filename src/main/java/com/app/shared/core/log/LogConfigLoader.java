package com.app.shared.core.log;

import android.content.Context;
import android.os.Environment;

import com.app.shared.core.ContextHolder;
import com.a.a.a.c.PropertiesFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

class LogConfigLoader
{
	private static final String CONFIG_PATH = "config/log.config";
	/**
	 * Set only after a load that completes; if load throws, this stays false and the next call
	 * tries again.
	 */
	private static boolean loaded = false;
	
	/****************************************************************************************************
	 * Loads the log config settings from the {@link #CONFIG_PATH} assets file, then deletes the log
	 * file if the "clearOnStartup" config option is set to true. Does nothing once loaded.
	 * If the config file does not exist, then the default values for the config are used:
	 * level = 5 (nothing is logged)<br>
	 * clearOnStartup = true<br>
	 * outputFile = log/file.log (on the external storage)<br>
	 * fileEnabled = false (file logging is disabled)<br>
	 * consoleEnabled = false (console logging is disabled)
	 ***************************************************************************************************/
	public static synchronized void load() throws LogConfigException
	{
		if (!loaded)
		{
			final Context context = ContextHolder.getContext();
			// ContextHolder.setContext must run before the first load.
			if (context == null) {throw new LogConfigException("Android Context not set, unable to read configuration file.");}
			
			InputStream in = null;
			// A missing config file leaves the default settings in place.
			try {in = context.getAssets().open(CONFIG_PATH);} catch (final IOException e) {}
			
			if (in != null)
			{
				PropertiesFile prop = null;
				try
				{
					try {prop = new PropertiesFile(in);}
					catch (final IOException e) {throw new LogConfigException("Failed to read " + CONFIG_PATH + "\nCaused by: " + e.getMessage());}
					// Settings override the defaults key by key; an invalid value throws out of load
					// before the log file is cleared.
					LogSettings.load(prop);
				}
				finally {try {in.close();} catch (final IOException e) {}}
			}
			
			// Runs after the settings are loaded, so the configured outputFile is the one deleted.
			// With no config file the default "log/file.log" is deleted.
			if (LogSettings.isClearOnStartup()) {deleteLogFile();}
			loaded = true;
		}
	}
	
	/****************************************************************************************************
	 * Deletes the log file.
	 * 
	 * @throws LogConfigException If the log file cannot be deleted.
	 ***************************************************************************************************/
	private static void deleteLogFile() throws LogConfigException
	{
		final File logfile = new File(Environment.getExternalStorageDirectory(), LogSettings.getOutputFile());
		if (logfile.exists() && !logfile.delete()) {throw new LogConfigException("Failed to delete log file.");}
	}
}
