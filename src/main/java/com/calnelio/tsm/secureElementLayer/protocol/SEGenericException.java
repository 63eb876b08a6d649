package com.calnelio.tsm.secureElementLayer.protocol;

/**
 * Used when a non-communication exception occurs
 * 
 * 
 */
public class SEGenericException extends SEException {

}
