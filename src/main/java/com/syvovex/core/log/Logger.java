/*
 * Wraps a named logger from LogManager and forwards every level call straight to it, with e going
 * to error and log going to debug. getLogger, getInstance and forClass are one factory, and each
 * call builds a new wrapper around LogManager.getLogger for the class name. The public constructor
 * is used for its side effect: it names its logger after this class and sets LogManager's enabled
 * flag. The constants are message prefixes, and several are aliases that point at another constant
 * here.
 */
package com.syvovex.core.log;

import android.content.Context;

import com.app.shared.core.log.LogManager;

/**
 * The wallet SDK's logger: a named logger of com.app.shared.core.log with the short names and
 * message prefixes the SDK uses. Constructing one with a Context switches logging on or off.
 */
public class Logger implements com.app.shared.core.log.Logger {

	public static final String LOG_PREFIX = "[Wallet] ";
	/**
	 * PREFIX, LOG_BROADCAST, LOG_GET_ACTION, LOG_KEY_UPDATE, LOG_PIN_RESET, APPROVAL_LOG_PREFIX,
	 * GCM_LOG_PREFIX and PRE_REG_LOG_PREFIX each refer to another constant of this class, so
	 * editing the source constant changes its alias too.
	 */
	public static final String PREFIX = LOG_PREFIX;
	public static final String PREFIX_BROADCAST = "[Broadcast] ";
	public static final String PREFIX_GCM = "[GCM] ";
	public static final String TAG_SE = "[SE] ";
	public static final String TAG_DIRECTORY = "[Directory] ";
	public static final String TAG_SERVICE = "[Service] ";
	public static final String TAG_SYNC = "[Sync] ";
	public static final String TAG_PIN = "[PIN] ";
	public static final String TAG_PIN_RESET = "[PIN reset] ";
	/**
	 * This holds the same text as LogTags.RESET_PREFIX but is a separate literal, so editing one
	 * leaves the other unchanged.
	 */
	public static final String TAG_COUNTER_RESET = "[Counter reset] ";
	public static final String TAG_GCM_JWAS = "[GCM/JWAS] ";
	public static final String TAG_REGISTRATION = "[Registration] ";
	public static final String TAG_ACTION_RESULT = "[Action result] ";
	public static final String TAG_GET_ACTION = "[Get action] ";
	public static final String TAG_PIN_KEY_UPDATE = "[PIN key update] ";
	public static final String LOG_APPROVAL = "[Approval] ";
	public static final String LOG_BROADCAST = PREFIX_BROADCAST;
	public static final String LOG_ERROR = "[Error] ";
	public static final String LOG_GCM_REGISTRATION = "[GCM registration] ";
	public static final String LOG_GET_ACTION = TAG_GET_ACTION;
	public static final String LOG_KEY_UPDATE = TAG_PIN_KEY_UPDATE;
	public static final String LOG_PIN_RESET = TAG_PIN_RESET;
	public static final String LOG_RETURN_ACTION = "[Return action] ";
	public static final String LOG_SERVICE_PRE_REGISTRATION = "[Service pre-registration] ";
	public static final String LOG_STATUS_CHANGE = "[Status change] ";
	public static final String LOG_STATUS_INVALID = "[Status invalid] ";
	public static final String APPROVAL_LOG_PREFIX = LOG_APPROVAL;
	public static final String GCM_LOG_PREFIX = PREFIX_GCM;
	public static final String PRE_REG_LOG_PREFIX = LOG_SERVICE_PRE_REGISTRATION;

	/**
	 * Every level method forwards here, and the target is fixed once the constructor has run.
	 */
	private final com.app.shared.core.log.Logger target;

	private Logger(String name) {
		// The name decides which logger LogManager hands back, and callers pass either a class
		// name or this class's name.
		target = LogManager.getLogger(name);
	}

	/** Switches the SDK's logging on when either the function log or the SE log is enabled. */
	public Logger(Context context, boolean funcEnabled, boolean seEnabled) {
		this(Logger.class.getName());
		// The flag is the OR of the two switches, so (false, true) or (true, false) enables
		// logging and only (false, false) disables it.
		LogManager.setEnabled(funcEnabled || seEnabled);
	}

	/** Returns the logger of the class; a null class gets the SDK's common logger. */
	public static Logger getLogger(Class clazz) {
		// A null class falls back to this class's name, so such loggers carry the same name as the
		// one the Context constructor creates.
		return new Logger(clazz == null ? Logger.class.getName() : clazz.getName());
	}

	/**
	 * Same result as getLogger, kept as a second entry name.
	 */
	public static Logger getInstance(Class clazz) {return getLogger(clazz);}

	public static Logger forClass(Class clazz) {return getLogger(clazz);}

	public void e(String message) {target.error(message);}

	/**
	 * log writes at debug level, not at info.
	 */
	public void log(String message) {target.debug(message);}

	public void trace(String message) {target.trace(message);}
	public void trace(String message, Throwable throwable) {target.trace(message, throwable);}
	public void debug(String message) {target.debug(message);}
	public void debug(String message, Throwable throwable) {target.debug(message, throwable);}
	public void info(String message) {target.info(message);}
	public void info(String message, Throwable throwable) {target.info(message, throwable);}
	public void warn(String message) {target.warn(message);}
	public void warn(String message, Throwable throwable) {target.warn(message, throwable);}
	public void error(String message) {target.error(message);}
	public void error(String message, Throwable throwable) {target.error(message, throwable);}
}
