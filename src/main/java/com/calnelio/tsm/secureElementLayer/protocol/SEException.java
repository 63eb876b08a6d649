package com.calnelio.tsm.secureElementLayer.protocol;

/**
 * Exception raised when there are secure element issues
 * 
 */
public class SEException extends Exception {

    public SEException() {
    }

    public SEException(String detail) {
        super(detail);
    }

    /**
     * Throwable sets the message to the cause's toString.
     */
    public SEException(Exception e) {
        super(e);
    }
}
