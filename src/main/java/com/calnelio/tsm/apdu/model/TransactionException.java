package com.calnelio.tsm.apdu.model;

/**
 * Transaction Exception linked with transaction operations.
 * 
 */

public class TransactionException extends PayappException {

	/**
	 * Default constructor with no parameter.
	 */
	public TransactionException(){
		// No constructor here takes an error code, so getErrorCode returns 0 until setErrorCode is
		// called.
		super();

	}

	/**
	 * Constructor with a {@link Exception} object as a parameter.
	 * @param e The original Exception which caused this one.
	 */

	public TransactionException(Exception e){
		// The message comes from the cause's toString().
		super(e);
	}

	/**
	 * Constructor with a String object as a parameter.
	 * @param msg A message which details the exact cause of the exceptional behaviour.
	 */
	public TransactionException(String msg){
		super(msg);
	}
}
