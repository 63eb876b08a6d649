package com.syvovex.wallet.provisioningProxy;

public interface ProvisioningListener
{
	/**
	 * Receives the action given to launch, not the service parameters.
	 */
	void proxyBeforeLaunching(String action);
	void proxyAfterLaunching(int resultCode, String action, String serviceId);
}
