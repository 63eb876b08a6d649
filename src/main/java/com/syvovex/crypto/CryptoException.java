/*
 * Signals a failed cryptographic operation with a message and an optional cause; the one-argument
 * constructor passes a null cause.
 */
package com.syvovex.crypto;

public class CryptoException extends Exception {

    private static final long serialVersionUID = 8810959361229350792L;

    public CryptoException(String message) {
        this(message, null);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
