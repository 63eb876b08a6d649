package com.calnelio.tsm.secureElementLayer.protocol;

/**
 * Exception raised when there are SE service issues, e.g. when the request for the acces to the SE has failed
 * 
 * 
 */
public class SEServiceException extends SEException {

    public SEServiceException() {
    }

    /**
     * The parameter is a message string, not a wrapped exception.
     */
    public SEServiceException(String e) {
        super(e);
    }
}
