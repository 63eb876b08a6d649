/*
 * Checked exception; the no-argument constructor leaves the message null.
 */
package com.calnelio.tsm.postIssuance.exception;

	public class ProtocolException extends Exception {

		public ProtocolException() {
	    }

	    public ProtocolException(String msg) {
	        super(msg);
	    }

}
