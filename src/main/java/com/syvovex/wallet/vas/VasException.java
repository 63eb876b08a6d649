/*
 * Checked exception for VAS failures, such as an offer record of wrong length; each constructor
 * forwards to Exception's.
 */
package com.syvovex.wallet.vas;

public class VasException extends Exception {
	
	private static final long serialVersionUID = 6488272066048005679L;

	public VasException() {
	}

	public VasException(String message) {
		super(message);
	}

	public VasException(String message, Throwable cause) {
		super(message, cause);
	}

	public VasException(Throwable cause) {
		super(cause);
	}
}
