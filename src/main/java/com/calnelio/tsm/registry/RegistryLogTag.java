/*
 * Defines a constant tag string for registry log messages.
 */
package com.calnelio.tsm.registry;

public class RegistryLogTag
{
	public static final String LOG_TAG = "--> ServiceReg <--";
}
