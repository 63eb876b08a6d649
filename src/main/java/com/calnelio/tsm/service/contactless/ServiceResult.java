package com.calnelio.tsm.service.contactless;

import java.util.Vector;

/**
 * Outcome of a service command. Status stays STATUS_FAILURE (0) until it is set explicitly.
 */
public class ServiceResult
{
	public final static int STATUS_FAILURE = 0;
	public final static int STATUS_SUCCESS = 1;

	private String details;
	private String message;
	private Vector items;
	/**
	 * anchor for status entry. <br>
	 *
	 * @see #STATUS_FAILURE
	 * @see #STATUS_SUCCESS
	 *
	 */
	private int status;

	public void setStatus(int status)
	{
		this.status = status;
	}

	public String getMessage()
	{
		return this.message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	/**
	 * return items entry
	 *
	 * @return items entry
	 */
	public String[] getItems()
	{
		// Every stored item must be a String, or the copy throws ArrayStoreException. A null
		// vector gives null.
		return items == null ? null : (String[])items.toArray(new String[items.size()]);
	}
	/**
	 * set items entry
	 *
	 * @param items entry to set
	 */
	public void setItems(Vector items)
	{
		this.items = items;
	}

	public int getStatus()
	{
		return this.status;
	}

	public void setDetails(String details)
	{
		this.details = details;
	}

	public String getDetails()
	{
		return this.details;
	}
}
