/*
 * Checked exception; handlePushMessage rethrows it as PipException prefixed 'Invalid message
 * format exception : '.
 */
package com.calnelio.tsm.postIssuance.exception;

public class FormatException extends Exception {

	public FormatException() {
		super();
	}

	public FormatException(String message) {
		super(message);
	}

}
