/*
 * Mutable record for one service: ContactlessService fills name from the record, description with
 * the applet AID and status with a ServiceCommand whose code carries the mapped state, and never
 * sets data.
 */
package com.calnelio.tsm.service.contactless;

public class ServiceDescriptor
{
	private String name;
	private String description;
	private ServiceCommand status;
	private byte[] data;

	public void setStatus(ServiceCommand status)
	{
		this.status = status;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * set data entry
	 *
	 * @param data entry to set
	 */
	public void setData(byte[] data)
	{
		this.data = data;
	}
	/**
	 * return data entry
	 *
	 * @return data entry
	 */
	public byte[] getData()
	{
		return data;
	}

	public String getName()
	{
		return this.name;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getDescription()
	{
		return this.description;
	}

	public ServiceCommand getStatus()
	{
		return this.status;
	}
}
