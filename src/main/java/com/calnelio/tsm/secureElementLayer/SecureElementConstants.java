/*
 * Declares a public class that has no fields or methods.
 */
package com.calnelio.tsm.secureElementLayer;

public class SecureElementConstants {
}
