/*
 * Mutable holder for four int connection settings (code, timeout, interval, retries) that
 * ConnectionFactory reads when it builds a transport; setters accept any value without checks, and
 * fields left unset stay 0.
 */
package com.calnelio.tsm.postIssuance.connection;

public class ConnectionConfig
{
	private int code;
	private int timeout;
	private int interval;
	private int retries;

	public final int getCode()
	{
		return code;
	}
	public final void setCode(int code)
	{
		this.code = code;
	}
	public final int getTimeout()
	{
		return timeout;
	}
	public final void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}
	public final int getInterval()
	{
		return interval;
	}
	public final void setInterval(int interval)
	{
		this.interval = interval;
	}
	public final int getRetries()
	{
		return retries;
	}
	public final void setRetries(int retries)
	{
		this.retries = retries;
	}
}
