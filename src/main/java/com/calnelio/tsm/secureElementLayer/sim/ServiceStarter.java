/*
 * Runnable submitted by requestService that starts a ServiceThread and returns. A failure to start
 * is rethrown as RuntimeException, which the caller's Future reports as ExecutionException.
 */
package com.calnelio.tsm.secureElementLayer.sim;

class ServiceStarter implements Runnable
{
	private SIMConnection	connection;
	
	ServiceStarter(SIMConnection connection)
	{
		this.connection = connection;
	}
	
	@Override
	public void run()
	{
		try
		{
			new ServiceThread(connection).start();
		}
		
		catch (IllegalThreadStateException e)
		{
			throw new RuntimeException(e);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
