package com.calnelio.tsm.apdu.model;

/**
 * Exception thrown when the payment application cannot be found.
 * 
 */
public class ApplicationNotFoundException extends PayappException {

	/**
	 * Default constructor with no parameter.
	 */
	public ApplicationNotFoundException(){
		// Only message constructors exist, and the code stays 0 unless set. A catch of
		// PayappException also catches this type.
		super();

	}
	/**
	 * Constructor with a String object as a parameter.
	 * @param msg A message which details the exact cause of the exceptional behaviour.
	 */

	public ApplicationNotFoundException(String msg){
		super(msg);
	}
}
