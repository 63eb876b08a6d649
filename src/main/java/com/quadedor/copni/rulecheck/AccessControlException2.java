package com.quadedor.copni.rulecheck;

/**
 * Failure while reading or applying the access rules; the cause, if any, is set by the caller
 * with initCause.
 */
public class AccessControlException2 extends Exception {
	private static final long serialVersionUID = 1L;

	public enum ErrorCode {
		READ_AC_MAIN_FILE,
		READ_AC_CONDITIONS_FILE,
		CALCULATE_CERTIFICATE_HASH,
		READ_RULES_AND_CONDITIONS,
		READ_ODF_FILE,
		READ_DODF_FILE,
		IS_APDU_ALLOWED
	}

	ErrorCode errorCode;

	public AccessControlException2(ErrorCode errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}
}
