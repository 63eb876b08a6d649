package com.calnelio.tsm.secureElementLayer.protocol;

/**
 * Exception raised when there are communication issues
 * 
 */
public class SECommunicationException extends SEException {

    public SECommunicationException() {
    }

    /**
     * Keeps the failure as the cause, and the message becomes its toString.
     */
    public SECommunicationException(Exception e) {
        super(e);
    }
}
