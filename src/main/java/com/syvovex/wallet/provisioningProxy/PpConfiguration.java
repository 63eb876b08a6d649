package com.syvovex.wallet.provisioningProxy;

import com.calnelio.tsm.agentlibrary.apdu.AgentConfig;
import com.calnelio.tsm.agentlibrary.apdu.NameValuePair;

/**
 * Keeps service id, account and arguments in one wrapped f instance.
 */
public class PpConfiguration
{
	private f agentConfig;

	public PpConfiguration(String serviceId, l account,
			String[] arguments)
	{
		agentConfig = new f();
		agentConfig.a(serviceId);
		agentConfig.a(account);
		agentConfig.a(arguments);
	}

	public String getServiceName()
	{
		return agentConfig.b();
	}

	public void setAccount(l account)
	{
		agentConfig.a(account);
	}

	public void setServiceId(String serviceName)
	{
		agentConfig.a(serviceName);
	}

	public void setArguments(String[] arguments)
	{
		agentConfig.a(arguments);
	}

	public l getAccount()
	{
		return agentConfig.a();
	}

	public String[] getArguments()
	{
		return agentConfig.d();
	}

	/**
	 * Returns the wrapped instance itself, so changes through it show in this object's getters.
	 */
	public f getConfig()
	{
		return agentConfig;
	}
}
