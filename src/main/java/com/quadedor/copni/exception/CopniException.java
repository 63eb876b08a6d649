/*
 * Checked base exception whose four constructors pass message and cause unchanged to Exception;
 * count is a public static integer shared across all instances and callers.
 */
package com.quadedor.copni.exception;

public class CopniException extends Exception {
	private static final long serialVersionUID = 8522856599820958134L;
	
	public static int count;

	public CopniException() {
		super();
	}

	public CopniException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public CopniException(String detailMessage) {
		super(detailMessage);
	}

	public CopniException(Throwable throwable) {
		super(throwable);
	}

}
