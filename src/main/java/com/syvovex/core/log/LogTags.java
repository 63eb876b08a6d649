package com.syvovex.core.log;

/** Message prefixes of the payment log. */
public final class LogTags {
	public static final String PAYMENT_PREFIX = "[Payment] ";
	public static final String RESET_PREFIX = "[Counter reset] ";

	private LogTags() {}
}
