/*
 * Logging at three levels, each call taking a tag and message.
 */
package com.syvovex.wallet.vas;

public interface VasLogger {
	void trace(String tag, String message);
	void debug(String tag, String message);
	void error(String tag, String message);
}
