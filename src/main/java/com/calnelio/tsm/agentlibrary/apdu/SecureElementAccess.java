package com.calnelio.tsm.agentlibrary.apdu;

/**
 * Marker interface of the Agent Library class that reaches the secure element.
 */
interface SecureElementAccess {

}
