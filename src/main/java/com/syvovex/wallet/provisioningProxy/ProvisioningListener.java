package com.syvovex.wallet.provisioningProxy;

public interface ProvisioningListener
{
	/**
	 * Receives the first argument given to launch, not the service parameters.
	 */
	void proxyBeforeLaunching(String serviceParameters);
	void proxyAfterLaunching(int resultCode, String arg1, String arg2);
}
