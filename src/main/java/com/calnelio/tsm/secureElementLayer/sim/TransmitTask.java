/*
 * Callable run by exchangeData on a worker thread; it sends one APDU on the given channel and
 * returns the card's response bytes.
 */
package com.calnelio.tsm.secureElementLayer.sim;

import java.util.concurrent.Callable;

import org.simalliance.openmobileapi.Channel;

class TransmitTask implements Callable
{
	private Channel	channel;
	private byte[]	command;
	
	public TransmitTask(SIMConnection connection, Channel channel,
			byte[] command)
	{
		this.channel = channel;
		this.command = command;
	}
	
	@Override
	public Object call() throws Exception
	{
		return channel.transmit(command);
	}
}
