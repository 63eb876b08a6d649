/*
 * Holds a service id, an account pair and an argument array by writing them straight into one
 * AgentConfig. Each getter reads back from that object, and getConfig hands out the same instance
 * that later setters keep changing.
 */
package com.syvovex.wallet.provisioningProxy;

import com.calnelio.tsm.agentlibrary.apdu.AgentConfig;
import com.calnelio.tsm.agentlibrary.apdu.NameValuePair;

/**
 * Keeps service id, account and arguments in one wrapped AgentConfig.
 */
public class PpConfiguration
{
	/**
	 * The only state: the service id maps to the user agent, the account to the server info and
	 * the arguments to the domain filters.
	 */
	private AgentConfig agentConfig;

	public PpConfiguration(String serviceId, NameValuePair account,
			String[] arguments)
	{
		agentConfig = new AgentConfig();
		agentConfig.setUserAgent(serviceId);
		agentConfig.setServerInfo(account);
		agentConfig.setDomainFilters(arguments);
	}

	public String getServiceName()
	{
		return agentConfig.getUserAgent();
	}

	public void setAccount(NameValuePair account)
	{
		agentConfig.setServerInfo(account);
	}

	public void setServiceId(String serviceName)
	{
		agentConfig.setUserAgent(serviceName);
	}

	public void setArguments(String[] arguments)
	{
		agentConfig.setDomainFilters(arguments);
	}

	public NameValuePair getAccount()
	{
		return agentConfig.getServerInfo();
	}

	public String[] getArguments()
	{
		return agentConfig.getDomainFilters();
	}

	public AgentConfig getConfig()
	{
		return agentConfig;
	}
}
