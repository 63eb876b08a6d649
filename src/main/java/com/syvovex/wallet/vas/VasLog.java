package com.syvovex.wallet.vas;

import com.syvovex.core.log.Logger;

/** Static front of the VAS log: messages go to the SDK logger, prefixed with their tag. */
final class VasLog {

	private static final Logger logger = Logger.getLogger(VasLog.class);

	private VasLog() {}

	static void trace(String tag, String message) {logger.trace("[" + tag + "] " + message);}

	static void debug(String tag, String message) {logger.debug("[" + tag + "] " + message);}

	static void error(String tag, String message) {logger.error("[" + tag + "] " + message);}
}
