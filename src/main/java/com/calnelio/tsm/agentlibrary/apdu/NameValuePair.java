package com.calnelio.tsm.agentlibrary.apdu;

/**
 * Holds a name and a value.
 */
public class NameValuePair {
	
	private String name;
	
	private String value;
	
	/**
	 *  Default constructor.
	 */
	public NameValuePair(){    }
	
	/**
	 *  Copy constructor.
	 */
	public NameValuePair(NameValuePair nameValuePair){
		
		if(nameValuePair!=null)
		{
			/**
			 * name and value should be inmutables, no need to clone objects.
			 */
			this.name  = nameValuePair.getName();
			this.value = nameValuePair.getValue();
		}
	}
	
	/**
	 *  Constructor with parameters
	 *  @param name
	 *  @param value
	 */
	public NameValuePair(String name, String value){
		
		this.name  = name;
		this.value = value;
		
	}
		
	
	/**
	 * Getter method for the name
	 * @return name 
	 */
	public String getName(){
		return name;
	}

	/**
	 * Setter method for the name
	 * @param name
	 */
	public void setName(String name){
		this.name = name;
	}

	/**
	 * Getter method for the value
	 * @return value
	 */
	public String getValue(){
		return value;
	}

	/**
	 * Setter method for the value
	 * @param value
	 */
	public void setValue(String value){
		this.value = value;
	}
}
