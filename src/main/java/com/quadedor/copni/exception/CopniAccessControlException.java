package com.quadedor.copni.exception;

/**
 * Thrown when access control rejects an APDU.
 */
public class CopniAccessControlException extends CopniException {
	private static final long serialVersionUID = 1L;

	public CopniAccessControlException(String detailMessage) {
		super(detailMessage);
	}

}
