/*
 * Thread that creates the Open Mobile API SEService for a connection, using its context and a
 * ServiceCallback that reports back once the service binds.
 */
package com.calnelio.tsm.secureElementLayer.sim;

import org.simalliance.openmobileapi.SEService;

class ServiceThread extends Thread
{
	final SIMConnection						connection;
	
	private org.simalliance.openmobileapi.SEService.CallBack	callback;
	
	public ServiceThread(SIMConnection connection)
	{
		
		callback = new ServiceCallback(this);
		this.connection = connection;
	}
	
	@Override
	public void run()
	{
		// seService is volatile, so this write from the helper thread is visible to open and
		// releaseService on other threads.
		connection.seService = new SEService(connection.context, callback);
	}
}
