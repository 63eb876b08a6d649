/*
 * Front end to RegistryDatabase: each call checks its arguments, runs one database operation, then
 * closes the helper, which reopens the database on its next access. addServicesBatch calls
 * addServices once per name and array pair, so every set is committed in its own transaction.
 */
package com.calnelio.tsm.registry.storage;

import android.content.Context;
import android.text.TextUtils;

import com.calnelio.tsm.registry.ServiceRegistryException;

import java.io.IOException;
import java.io.StreamCorruptedException;

public class RegistryStorage
{
	private RegistryDatabase database;

	public RegistryStorage(Context context)
	{
		database = new RegistryDatabase(context);
	}

	public void addServices(String setName, ServiceRecord[] services) throws ServiceRegistryException, IOException
	{
		// A name must have 1 to 30 characters and the array at least one element; a 31-character
		// name, for example, is rejected before the database is touched.
		if (TextUtils.isEmpty(setName) || (setName.length() > 30) || (services == null) || (services.length == 0))
		{
			throw new ServiceRegistryException("Name or Services empty");
		}

		database.addServices(setName, services);
		database.close();
	}

	public void addServicesBatch(String[] setNames, ServiceRecord[][] services) throws ServiceRegistryException,
			IOException
	{
		if (setNames == null || services == null || setNames.length != services.length)
		{
			throw new ServiceRegistryException("Name or Services empty or not of same length");
		}

		// Sets are saved one at a time, so if a later set fails the earlier ones stay stored.
		for (int i = 0; i < setNames.length; i++)
		{
			addServices(setNames[i], services[i]);
		}
	}

	public ServiceRecord[] getServices(String setName) throws StreamCorruptedException, IOException, ClassNotFoundException
	{
		ServiceRecord[] services = database.getServices(setName);
		database.close();
		return services;
	}

	public void removeServices(String setName)
	{
		database.removeServices(setName, true);
		database.close();
	}

	public void clearAll()
	{
		database.removeAllServices();
		database.close();
	}

}
