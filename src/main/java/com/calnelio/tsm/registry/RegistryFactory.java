/*
 * Builds and caches one process-wide service registry, choosing the concrete class from the
 * configured architecture. createRegistry checks its arguments, then builds a new instance only
 * when none exists yet or forceCreation is set. getInstance returns the cached registry, which
 * stays null until createRegistry has succeeded once.
 */
package com.calnelio.tsm.registry;

import android.content.Context;

import com.calnelio.tsm.service.contactless.ContactlessService;
import com.calnelio.tsm.service.contactless.EmptyLegacyService;
import com.calnelio.tsm.service.contactless.NoOpPaymentService;

public class RegistryFactory
{
	private static AbstractServiceRegistry instance;

	public static AbstractServiceRegistry getInstance()
	{
		return instance;
	}

	public static AbstractServiceRegistry createRegistry(RegistryConfig config, Object context, boolean forceCreation)
			throws ServiceRegistryException
	{

		if (null == config)
		{
			throw new ServiceRegistryException("ServiceRegistry getInstance - No configuration");
		}

		if (null == context)
		{
			throw new ServiceRegistryException("ServiceRegistry getInstance - No platform context");
		}

		Context androidContext = null;
		try
		{
			// An object that is not an Android Context fails this cast and is reported as an
			// invalid platform context.
			androidContext = (Context) context;
		}
		catch (Exception ex)
		{
			throw new ServiceRegistryException("Invalid platform context");
		}

		// Without forceCreation an existing instance is returned unchanged, even when config names
		// a different architecture.
		if ((null == instance) || forceCreation)
		{
			switch (config.getArchitecture())
			{
				case RegistryConfig.ARCHITECTURE_ONE:
					instance = new NoOpPaymentService(config, androidContext);
					break;
				case RegistryConfig.ARCHITECTURE_TWO:
					instance = new ContactlessService(config, androidContext);
					break;
				case RegistryConfig.ARCHITECTURE_THREE:
					instance = new EmptyLegacyService(config, androidContext);
					break;
				default:
					throw new ServiceRegistryException("Invalid architecture " + config.getArchitecture());
			}
		}

		return instance;
	}

}
