/*
 * Checked exception for registry failures, carrying nothing, a wrapped cause, or a message.
 */
package com.calnelio.tsm.registry;

public class ServiceRegistryException extends Exception
{	
	public ServiceRegistryException()
	{
		super();
	}
	
	public ServiceRegistryException(Exception e)
	{
		super(e);
	}
	
	public ServiceRegistryException (String message)
	{
		super(message);
	}
}
