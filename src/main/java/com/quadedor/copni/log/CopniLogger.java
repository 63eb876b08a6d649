/*
 * Static logging facade over android.util.Log in which only info and error write anything;
 * verbose, debug, warn, logBlocks and logItems discard their input, though callers still build the
 * message strings.
 */
package com.quadedor.copni.log;

import android.util.Log;

import com.quadedor.copni.rulecheck.AccessRecord;
import com.quadedor.copni.rulecheck.FirmwareBlock;

import java.util.List;

public class CopniLogger {

	/**
	 * Public shared counter, incremented by each FirmwareUpdate constructed while
	 * FirmwareData.firmwareRevision is nonzero.
	 */
	public static int callCount;
	
	public static void logBlocks(List<AccessRecord> list){
	}
	
	public static void logItems(List<FirmwareBlock> list){
	}

	public static void verbose(String tag, String message) { 
	}
	
	public static void debug(String tag, String message) { 
	}
	
	public static void info(String tag, String message) { 
		Log.i(tag, message);
	}
	
	public static void warn(String tag, String message) { 
	}

	public static void error(String tag, String message) { 
		Log.e(tag, message); 
	}
	
}
