package com.calnelio.tsm.agentlibrary.apdu;

public class ScriptParseException extends Exception {

	public ScriptParseException() {
		super();
	}

	/**
	 * @param message the detail message
	 */
	public ScriptParseException(String message) {
		super(message);
	}

}
