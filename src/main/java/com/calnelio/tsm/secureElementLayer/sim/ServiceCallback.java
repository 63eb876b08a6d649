/*
 * Receives the Open Mobile API binding notification for a SIMConnection, reached through the
 * ServiceThread that created it. It stores the service if the connection has none yet, then
 * collects the reader names. It picks an address and reports the connection state, names and
 * address to the connection's listener.
 */
package com.calnelio.tsm.secureElementLayer.sim;

import android.text.TextUtils;

import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;

class ServiceCallback implements SEService.CallBack
{
	private ServiceThread	thread;
	
	ServiceCallback(ServiceThread thread)
	{
		this.thread = thread;
	}
	
	/**
	 * Called by SEService once it binds. Reader names are gathered from the bound service, which
	 * is stored in connection.seService when that is not yet set.
	 */
	public void serviceConnected(SEService service)
	{
		boolean isConnected = false;
		thread.connection.logger.info("SIM service connected");
		String[] readers = null;
		if (thread.connection.seService == null && service != null)
			thread.connection.seService = service;
		SEService seService = thread.connection.seService;
		// readers stays null when the service is not connected, while a connected service with no
		// readers gives an empty array, and the listener sees that difference.
		if (seService != null
				&& seService.isConnected())
		{
			Reader[] sIMReaders = seService.getReaders();
			
			if (sIMReaders != null && sIMReaders.length != 0)
			{
				readers = new String[sIMReaders.length];
				
				for (int i = 0; i < sIMReaders.length; i++)
				{
					readers[i] = sIMReaders[i].getName();
				}
			}
			else
			{
				readers = new String[0];
			}
		}
		
		String address = thread.connection.configuration.getSeAddress();
		// If address not set
		if (TextUtils.isEmpty(address))
		{
			if (readers != null && readers.length > 0)
			{
				thread.connection.logger.debug("Current address " + readers[0]);
				address = readers[0];
			}
			else
			{
				thread.connection.logger.warn("Current address null");
				address = null;
			}
		}
		
		// Without a registered listener the result is only logged.
		if (thread.connection.serviceListener != null)
		{
			if (thread.connection.seService == null && service != null)
				thread.connection.seService = service;
			
			if (thread.connection.seService != null)
			{
				isConnected = thread.connection.seService.isConnected();
				thread.connection.logger.debug("SEService isConnected: "
						+ (isConnected ? "true" : "false"));
			}
			thread.connection.serviceListener.onServiceResult(isConnected,
					readers, address);
		}
		else
		{
			thread.connection.logger.warn("serviceListener not registered");
		}
	}
	
}
