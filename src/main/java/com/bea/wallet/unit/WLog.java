/*
 * Logs through android.util.Log under one fixed tag, prefixing each message with a debug or normal
 * marker. Each method writes only when LOG_ENABLE is true and otherwise returns -1; with it false
 * as set, nothing is logged.
 */
package com.bea.wallet.unit;

import android.util.Log;

public final class WLog {
    
    private static final String LOG_TAGE = "com.bea.ipay.*";
    
    private final static boolean LOG_ENABLE = false;
    
    /**
     * true：used in debug period
     * false: used during publish application
     */
    private final static boolean LOG_IS_FOR_DEBUG = true;
    
    private final static String LOG_DEBUG_PX = "[BEA-DEBUG]";
    private final static String LOG_NORMAN_PX = "[BEA-LOG]";
    
    /**
     * Private so the class is used only through its static methods.
     */
    private WLog(){
    }
    
    /**
     * Returns the byte count from Log when enabled, -1 otherwise; v, d, i, w and e differ only in
     * log level.
     */
    public static int v(String msg) {
        if(LOG_ENABLE) {
            return Log.v(LOG_TAGE, addLogMessageTag(msg));
        } else {
            return -1;
        }
    }
    
    public static int d(String msg) {
        if(LOG_ENABLE) {
            return Log.d(LOG_TAGE, addLogMessageTag(msg));
        } else {
            return -1;
        }
    }
    
    public static int i(String msg) {
        if(LOG_ENABLE) {
            return Log.i(LOG_TAGE, addLogMessageTag(msg));
        } else {
            return -1;
        }
    }
    
    public static int w(String msg) {
        if(LOG_ENABLE) {
            return Log.w(LOG_TAGE, addLogMessageTag(msg));
        } else {
            return -1;
        }
    }
    
    public static int e(String msg) {
        if(LOG_ENABLE) {
            return Log.e(LOG_TAGE, addLogMessageTag(msg));
        } else {
            return -1;
        }
    }
    
    /**
     * Unlike the level methods, wtf and wtfStack take the caller's tag instead of LOG_TAGE; both
     * call Log.wtf in the same way.
     */
    public static int wtf(String tag, String msg) {
        if(LOG_ENABLE) {
            return Log.wtf(tag, addLogMessageTag(msg));
        } else {
            return -1;
        }
    }
    
    public static int wtfStack(String tag, String msg) {
        if(LOG_ENABLE) {
            return Log.wtf(tag, addLogMessageTag(msg));
        } else {
            return -1;
        }
    }
    
    public static boolean isLogEnable() {
        return LOG_ENABLE;
    }
    
    public static boolean isLogForDebug() {
    	return LOG_IS_FOR_DEBUG;
    }
    
    /**
     * Because LOG_IS_FOR_DEBUG is true, "hello" becomes "[BEA-DEBUG] hello"; with it false the
     * prefix would be "[BEA-LOG]".
     */
    private static String addLogMessageTag(String message) {
    	String _resultMsg = null;
    	if(isLogForDebug()) {
    		_resultMsg = LOG_DEBUG_PX + " " + message;
    	} else {
    		_resultMsg = LOG_NORMAN_PX + " " + message;
    	}
    	return _resultMsg;
    }
    
}
