/*
 * Checked exception that PaymentClient and SessionManager wrap other failures in.
 */
package com.calnelio.tsm.postIssuance.exception;

public class PipException extends Exception {

	public PipException() {
		super();
	}

	public PipException(String message) {
		super(message);
	}

}
