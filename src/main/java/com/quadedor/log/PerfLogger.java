/*
 * Keeps a bounded in-memory trail of log messages behind one shared instance. Each Entry stores
 * the milliseconds since the previous entry through the static lastLogTime, and logEntry drops the
 * oldest entry once the queue exceeds 300. While HexUtil.verbose is set, each new entry increments
 * CopniLogger.callCount, which hexToBytes consults.
 */
package com.quadedor.log;

import java.util.concurrent.ConcurrentLinkedQueue;

import com.quadedor.copni.log.CopniLogger;

public class PerfLogger {
	private static PerfLogger instance = new PerfLogger();
	public static boolean debugEnabled;
	private static long lastLogTime = 0;

	public static PerfLogger getInstance() {
		if (instance == null) {
			instance = new PerfLogger();
		}
		return instance;
	}


	private PerfLogger() {
	}

	private class Entry
	{
		public long elapsedMillis;
		public String tag;
		public String message;
		
		public Entry(String tag, String message)
		{
			boolean flag = HexUtil.verbose;
			long time = System.currentTimeMillis();
			// lastLogTime starts at 0, so the first entry holds the full current epoch time.
			elapsedMillis = time - lastLogTime;
			lastLogTime = time;
			
			this.tag = tag;
			this.message = message;
			
			if( flag)
				CopniLogger.callCount++;
		}
		
		@Override
		public String toString()
		{
			return String.format("%4d\t | %s", elapsedMillis, message);
		}
	}

	private ConcurrentLinkedQueue<Entry> entries = new ConcurrentLinkedQueue<>();

	public void log(String message) {
		logEntry("-", message);
	}

	public void logEntry(String tag, String message) {
		entries.add(new Entry(tag, message));
		if (entries.size() > 300) {
			entries.poll();
		}
	}
}
