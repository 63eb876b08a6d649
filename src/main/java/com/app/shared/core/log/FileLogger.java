/*
 * Appends each message, prefixed by the logger name, to a file on external storage whose path
 * comes from LogSettings. Only the single-argument methods write. The Throwable overloads throw,
 * because CompositeLogger turns throwables into separate single-argument messages.
 */
package com.app.shared.core.log;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

class FileLogger implements Logger
{
	private final String prefix;
	public FileLogger(String name)
	{
		prefix = name;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			// For the default "log/file.log" the parent is "log"; a bare name such as "file.log"
			// gives null, so no directory is made.
			String folder = new File(LogSettings.getOutputFile()).getParent();
			if (folder != null)
			{
				final File dir = new File(Environment.getExternalStorageDirectory(), folder);
				if (!dir.exists()) {dir.mkdirs();}
			}
		}
	}
	
	/**
	 * The level is not written again: for prefix "Net" and message "[INFO][main] hi" the line is
	 * "[Net][INFO][main] hi", because CompositeLogger already added the level.
	 */
	private void log(int level, String message)
	{
		final String line = "[" + prefix + "]" + message;
		writeLine(line);
	}
	
	private void writeLine(String texto)
	{
        // The file is reopened in append mode on every line, so a changed output path applies to
        // the next write.
        final File file = new File(Environment.getExternalStorageDirectory(), LogSettings.getOutputFile());

        // Write errors are sent to logcat and never reach the caller.
        try (final BufferedWriter buf = new BufferedWriter(new FileWriter(file, true)))
        {
            buf.write(texto);
            buf.newLine();
            buf.flush();
            buf.close();
        }
        catch (final FileNotFoundException e) {Log.e("LOGGER_ERROR", "Cannot find the log file to write to", e);}
        catch (final IOException e) {Log.e("LOGGER_ERROR", "Cannot log to the log file", e);}
    }
	
	public void trace(String message) {log(0, message);}
	
	public void trace(String message, Throwable t)
	{
		throw new UnsupportedOperationException
		(
			"Method trace(String msg, Throwable t) should never be called" +
			" directly.  CommonLogger should be used."
		);
	}
	
	public void debug(String message) {log(1, message);}
	
	public void debug(String message, Throwable t)
	{
		throw new UnsupportedOperationException
		(
			"Method debug(String msg, Throwable t) should never be called" +
			" directly.  CommonLogger should be used."
		);
	}
	
	public void info(String message) {log(2, message);}
	
	public void info(String message, Throwable t)
	{
		throw new UnsupportedOperationException
		(
			"info debug(String msg, Throwable t) should never be called directly.  CommonLogger should be used."
		);
	}
	
	public void warn(String message) {log(3, message);}
	
	public void warn(String message, Throwable t)
	{
		throw new UnsupportedOperationException
		(
			"Method warn(String msg, Throwable t) should never be called directly.  CommonLogger should be used."
		);
	}
	
	public void error(String message) {log(4, message);}
	
	public void error(String message, Throwable t)
	{
		throw new UnsupportedOperationException("Method error(String msg, Throwable t) should never be called" +
			" directly.  CommonLogger should be used.");
	}
}
