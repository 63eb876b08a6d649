package com.calnelio.tsm.apdu.model;

/**
 * Exception generic to this library. It is the base of the exceptions thrown by the payment operations
 * and may carry an error code.
 */
public class PayappException extends  Exception{

	/**
	 * Stays 0 unless the two-argument constructor or setErrorCode assigns it. No other constructor
	 * here sets it, so a code of 0 cannot be told apart from "no code given".
	 */
	private int errorCode;

	/**
	 * Default constructor with no parameter. Instantiates a generic payment exception.
	 */

	public PayappException(){
		super();
	}

	/**
	 * Constructor with a {@link Exception} object as a parameter.
	 * 
	 * @param e An Exception object giving details of the error which occurred.
	 * 
	 */

	public PayappException(Exception e){
		// Per Throwable, the message becomes the cause's toString(), and the error code stays 0.
		super(e);
	}


	/**
	 * Constructor with a String object as a parameter.
	 * @param msg A String message to be displayed in the Exception call stack.
	 */

	public PayappException(String msg){
		super(msg);
	}

	/**
	 * Constructor with a String object and an error code as parameters.
	 * @param msg A String message to be displayed in the Exception call stack.
	 * @param errorCode The error code linked with this exception.
	 */
	public PayappException(String msg,int errorCode){
		super(msg);
		this.errorCode=errorCode;
	}


	/**
	 * Getter method retrieving the error code linked with this exception.
	 * @return The error code linked to this exception.
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Setter method modifying the error code linked with this exception.
	 * @param errorCode The new error code.
	 */

	public void setErrorCode(int errorCode) {
		// The code can be changed after construction, so a catcher may add one before rethrowing.
		this.errorCode = errorCode;
	}



}
