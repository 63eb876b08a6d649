package com.calnelio.tsm.agentlibrary.apdu;

public class AgentConfig {
	
	private String userAgent;
	
	private boolean enabled;
	
	private String[] domainFilters;
	
	private NameValuePair serverInfo;
	

	/**
	 * Default constructor.
	 */
	public AgentConfig(){
		userAgent     = "";
		enabled = true;
		domainFilters = null;
	}
	
	/**
	 * Copy constructor
	 * @param initialConfig configuration to copy
	 */
	public AgentConfig(AgentConfig initialConfig){
	
		this.userAgent     	= initialConfig.getUserAgent();
		this.enabled = initialConfig.isEnabled();
		this.serverInfo = new NameValuePair(initialConfig.getServerInfo());
		this.domainFilters = initialConfig.getDomainFilters();
	
	}
	
	/**
	 * Getter method for server information
	 * @return NameValuePair to hold server information
	 */
	public NameValuePair getServerInfo() 
	{
		return new NameValuePair(this.serverInfo);
	}

	/**
	 * Setter method for server information 
	 * @param serverInfo NameValuePair to hold server information 
	 */
	public void setServerInfo(NameValuePair serverInfo) 
	{
		 this.serverInfo = new NameValuePair(serverInfo);
	}

	/**
	 * Setter method for user agent.
	 * @param userAgent
	 */
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	/**
	 * Setter method for is Agent Library enabled.
	 * @param enabled
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Setter method for domain filters.
	 * @param domainFilters String array of domain filters
	 */
	public void setDomainFilters(String[] domainFilters) {
		this.domainFilters = domainFilters;
	}

	/**
	 * Getter method for user agent.
	 * @return user agent
	 */
	public String getUserAgent() {
		return userAgent;
	}

	/**
	 * Getter method for is Agent Library enabled.
	 * @return true if Agent Library is enabled; false, otherwise
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Getter method for domain filters. 
	 * @return String array of domain filters
	 */
	public String[] getDomainFilters() {
		return domainFilters;
	}
	
	
	
}
