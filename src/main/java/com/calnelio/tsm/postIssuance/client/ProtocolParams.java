/*
 * Four string fields with defaults, either all replaced by the second constructor or changed one
 * by one through setters; nothing here checks length, content or null.
 */
package com.calnelio.tsm.postIssuance.client;

public class ProtocolParams 
{

	/**
	 * The defaults are digit strings of 4, 10, 2 and 2 characters; callers replacing them decide
	 * whether to keep those widths.
	 */
	private String code = "0000";
	private String serialNumber = "0000000000";
	private String type = "22";
	private String version = "00";

	public ProtocolParams()
	{
		
	}
	
	public ProtocolParams(String code,String serialNumber,
			               String type,String version)
	{
      this.code = code;
      this.serialNumber = serialNumber;  
      this.type = type;
      this.version = version;
	}
	
	public String getCode() 
	{
		return code;
	}

	public void setCode(String code) 
	{
		this.code = code;
	}

	public String getSerialNumber() 
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) 
	{
		this.serialNumber = serialNumber;
	}

	public String getType() 
	{
		return type;
	}

	public void setType(String type) 
	{
		this.type = type;
	}

	public String getVersion() 
	{
		return version;
	}

	public void setVersion(String version) 
	{
		this.version = version;
	}
	
	 
}
