/*
 * Plain checked exception with an optional message and no other state.
 */
package com.calnelio.tsm.postIssuance.exception;

public class DataException extends Exception {

	public DataException() {
		super();
	}

	public DataException(String message) {
		super(message);
	}

}
