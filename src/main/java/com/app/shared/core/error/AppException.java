/*
 * Checked exception that keeps its own cause and optional error code instead of passing them to
 * Exception; CompositeLogger follows getCause through chained AppExceptions when logging.
 */
package com.app.shared.core.error;

public class AppException extends Exception
{
	private Throwable cause = null;
	private String errorCode = null;
	
	public AppException(){}
	public AppException(String message) {super(message);}
	
	public AppException(String message, Throwable cause)
	{
		super(message);
		this.cause = cause;
		// When wrapping an AppException whose code is "E1", the new exception also gets code "E1".
		if (cause instanceof AppException) {errorCode = ((AppException)cause).getErrorCode();}
	}
	
	public AppException(String message, String errorCode)
	{
		super(message);
		this.errorCode = errorCode;
	}
	
	public AppException(String message, String errorCode, Throwable cause)
	{
		super(message);
		this.errorCode = errorCode;
		this.cause = cause;
	}
	
	public final String getErrorCode() {return errorCode;}
	public Throwable getCause() {return cause;}
	public void printStackTrace() {}
}
