/*
 * Declares TsmBase, a public class with no fields or methods.
 */
package com.calnelio.tsm.core;

public class TsmBase {
}
