package com.calnelio.tsm.registry;

import android.content.Context;
import android.text.TextUtils;

import com.calnelio.tsm.service.contactless.ServiceCommand;
import com.calnelio.tsm.service.contactless.ServiceDescriptor;
import com.calnelio.tsm.service.contactless.ServiceResult;
import com.calnelio.tsm.registry.storage.RegistryStorage;
import com.calnelio.tsm.registry.storage.ServiceRecord;

import java.io.IOException;

/**
 * Base of the registry implementations. Stored service sets live in a local database; command
 * execution and service queries are left to subclasses.
 */
public abstract class AbstractServiceRegistry
{
	private RegistryStorage storage;

	/**
	 * Static, so each new instance replaces the configuration seen by all instances.
	 */
	protected static RegistryConfig config;

	public AbstractServiceRegistry(RegistryConfig config, Object context) throws ServiceRegistryException
	{

		if (null == config)
		{
			throw new ServiceRegistryException("ServiceRegistry getInstance - No configuration");
		}

		// context must be an android Context; any other object fails here with ClassCastException.
		storage = new RegistryStorage((Context) context);

		AbstractServiceRegistry.config = config;
	}

	public abstract ServiceResult executeCommand(ServiceRecord service, ServiceCommand command, byte[] inBuf)
			throws ServiceRegistryException;

	/**
	 * Removes all services from the local storage.
	 */
	public void clearServices() throws ServiceRegistryException
	{
		storage.clearAll();
	}

	/**
	 * Adds a set of {@link ServiceRecord}s to the registry.
	 * 
	 * @param setName the name the services are stored under
	 * @param services an array of {@link ServiceRecord}s
	 */
	public void addServices(String setName, ServiceRecord[] services) throws ServiceRegistryException
	{
		try
		{
			storage.addServices(setName, services);
		}
		catch (IOException e)
		{
			// Only the message is kept; the original exception is not attached as the cause.
			throw new ServiceRegistryException(e.getMessage());
		}
	}

	/**
	 * Adds several sets of {@link ServiceRecord}s to the registry in one go.
	 * <p>
	 * If the two arrays differ in length no data will be added to the registry
	 * 
	 * @param setNames the names the sets are stored under
	 * @param services an array of arrays of {@link ServiceRecord}s
	 */
	public void addServicesBatch(String[] setNames, ServiceRecord[][] services) throws ServiceRegistryException
	{
		try
		{
			// Each set is committed in its own transaction. A failure on a later set leaves the
			// earlier sets stored.
			storage.addServicesBatch(setNames, services);
		}
		catch (IOException e)
		{
			throw new ServiceRegistryException(e.getMessage());
		}
	}

	/**
	 * Retrieves a set of {@link ServiceRecord}s
	 * 
	 * @param setName the name of the set to be retrieved
	 * @return the {@link ServiceRecord}s as an array, or null if none are found
	 */
	public ServiceRecord[] getServices(String setName) throws ServiceRegistryException
	{
		// A null or empty name is rejected before storage is touched.
		if (TextUtils.isEmpty(setName))
		{
			throw new ServiceRegistryException("Cannot get service, name empty");
		}

		ServiceRecord[] services;
		try
		{
			services = storage.getServices(setName);
		}
		catch (Exception e)
		{
			throw new ServiceRegistryException(e.getMessage());
		}

		return services;
	}

	public abstract ServiceDescriptor[] queryServices(ServiceRecord[] services) throws ServiceRegistryException;

	/**
	 * Removes a set of {@link ServiceRecord}s.
	 * 
	 * @param setName the name of the set to be removed
	 */
	public void removeServices(String setName) throws ServiceRegistryException
	{
		if (TextUtils.isEmpty(setName))
		{
			throw new ServiceRegistryException("Cannot delete, name empty");
		}

		// Removing a name that is not stored changes nothing.
		storage.removeServices(setName);
	}

	public abstract ServiceDescriptor[] listServices() throws ServiceRegistryException;

}
