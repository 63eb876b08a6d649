/*
 * Integer constants for service type values, with zero meaning none.
 */
package com.calnelio.tsm.registry.storage;

public class ServiceType
{
	public static final int TYPE_NONE = 0;

	public static final int TYPE_FIRST = 1;

	public static final int TYPE_SECOND = 2;
}
