/*
 * Checked CopniException subtype that FirmwareUpdate catches to retry a load with smaller packets
 * and ignores when reading the version afterwards; constructors pass message and cause through
 * unchanged.
 */
package com.quadedor.copni.exception;

public class CopniCommunicationException extends CopniException {
	private static final long serialVersionUID = -7075278408356618407L;

	public CopniCommunicationException() {
		super();
	}

	public CopniCommunicationException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public CopniCommunicationException(String detailMessage) {
		super(detailMessage);
	}

	public CopniCommunicationException(Throwable throwable) {
		super(throwable);
	}

}
