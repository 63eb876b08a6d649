package com.calnelio.tsm.secureElementLayer.protocol;

/**
 * Exception raised when an error occurs during SE open operation
 * 
 */
public class SEOpenException extends SEException {

    public SEOpenException() {
    }

    /**
     * The detail text becomes the exception message unchanged.
     */
    public SEOpenException(String detail) {
        super(detail);
    }
}
