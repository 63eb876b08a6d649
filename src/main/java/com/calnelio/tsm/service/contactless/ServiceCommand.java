package com.calnelio.tsm.service.contactless;

/**
 * Status code of a contactless service: 0 active, 1 blocked, 2 locked, 3 unknown. As a command it
 * asks for status 0 or 1.
 */
public class ServiceCommand
{
	private int code;
	private Integer contactlessStatus;
	private Integer priority;

	public int getCode()
	{
		return this.code;
	}

	public void setCode(int code)
	{
		this.code = code;
	}

	public Integer getContactlessStatus()
	{
		return this.contactlessStatus;
	}

	public Integer getPriority()
	{
		return this.priority;
	}
}
