/*
 * Placeholder registry whose listing, query and command methods all return null without reading
 * the records, command or data; only the constructor does work, handing settings and context to
 * AbstractServiceRegistry.
 */
package com.calnelio.tsm.service.contactless;

import android.content.Context;

import com.calnelio.tsm.registry.AbstractServiceRegistry;
import com.calnelio.tsm.registry.RegistryConfig;
import com.calnelio.tsm.registry.ServiceRegistryException;
import com.calnelio.tsm.registry.storage.ServiceRecord;

public class EmptyLegacyService extends AbstractServiceRegistry
{
	public EmptyLegacyService(RegistryConfig providerSettings, Context ctx) throws ServiceRegistryException
	{
		super(providerSettings, ctx);
	}

	@Override
	public ServiceDescriptor[] listServices() throws ServiceRegistryException
	{
		return null;
	}

	@Override
	public ServiceDescriptor[] queryServices(ServiceRecord[] records)
	{
		return null;
	}

	/**
	 * Callers must null-check this, since no ServiceResult carrying a status comes back.
	 */
	@Override
	public ServiceResult executeCommand(ServiceRecord record, ServiceCommand command, byte[] data) throws ServiceRegistryException
	{
		return null;
	}
}
