/*
 * Reads and sets the contactless status of payment applets named by ServiceRecords, whose config
 * must be exactly a PaymentAppConfig. Its type picks one of four applet classes, and its AID
 * becomes the description or result message. The two mappings mirror each other: command 0 writes
 * state 20, which queryServices later reads back as status 0, and command 1 writes 30, read back
 * as 1.
 */
package com.calnelio.tsm.service.contactless;

import android.content.Context;

import com.app.shared.core.log.Logger;
import com.app.shared.core.log.LogManager;
import com.calnelio.tsm.mpp.applet.Mpp091Applet;
import com.calnelio.tsm.mpp.applet.PaypassApplet;
import com.calnelio.tsm.mpp.applet.VmpaApplet;
import com.calnelio.tsm.mpp.applet.VmpaPaymentApplet;
import com.calnelio.tsm.apdu.model.ApplicationNotFoundException;
import com.calnelio.tsm.apdu.model.PaymentAppConfig;
import com.calnelio.tsm.apdu.model.PaymentApplet;
import com.calnelio.tsm.registry.AbstractServiceRegistry;
import com.calnelio.tsm.registry.RegistryConfig;
import com.calnelio.tsm.registry.ServiceRegistryException;
import com.calnelio.tsm.registry.storage.ServiceRecord;

public class ContactlessService extends AbstractServiceRegistry
{
	private final Logger logger = LogManager.getLogger(ContactlessService.class);

	public ContactlessService(RegistryConfig providerSettings, Context ctx) throws ServiceRegistryException
	{
		super(providerSettings, ctx);
	}

	@Override
	public ServiceDescriptor[] listServices() throws ServiceRegistryException
	{
		logger.trace("getAllServiceDescriptors");

		// Callers get null here rather than an empty array.
		return null;
	}

	@Override
	public ServiceResult executeCommand(final ServiceRecord r, ServiceCommand s, byte[] data) throws ServiceRegistryException
	{
		logger.trace("setServicesStatus");

		//	Preconditions
		if (r == null || s == null)
			throw new ServiceRegistryException("Records or Services empty");

		// These two calls sit outside the try, so a wrong config or unknown applet type propagates
		// as ServiceRegistryException instead of becoming STATUS_FAILURE.
		final PaymentAppConfig config = castConfiguration(r.getConfig());
		final PaymentApplet processor = createPaymentProcessor(config);
		final ServiceResult result = new ServiceResult();
		result.setMessage(config.getAid());
		try
		{
			final int status = s.getCode();
			logger.debug("mapPaymentStatus - " + status);
			int mode;
			switch(status)
			{
			case 0:
				mode = 20;
				break;
			case 1:
				mode = 30;
				break;
			// This throw lands in the catch below, so an unknown command code yields a
			// STATUS_FAILURE result rather than an exception.
			default:
				throw new ServiceRegistryException("Invalid status " + status);
			}
			if (processor.encrypt(mode, data, 0))
			{
				result.setStatus(ServiceResult.STATUS_SUCCESS);
				processor.setMode(2);
			}
			else
			{
				result.setStatus(ServiceResult.STATUS_FAILURE);
			}
		}
		catch(Exception ex)
		{
			logger.warn("Exception", ex);
			result.setStatus(ServiceResult.STATUS_FAILURE);
		}

		return result;
	}

	@Override
	public ServiceDescriptor[] queryServices(ServiceRecord[] rs) throws ServiceRegistryException
	{
		logger.trace("getServiceDescriptors");

		//	Preconditions
		if (rs == null || rs.length == 0)
			throw new ServiceRegistryException("Empty records");

		final ServiceDescriptor[] list = new ServiceDescriptor[rs.length];
		logger.debug("getServiceDescriptors - records: " + rs.length);
		for (int i = 0; i < rs.length; ++i)
		{
			// A single null record aborts the whole query; no partial list is returned.
			if (rs[i] == null)
				throw new ServiceRegistryException("Empty record at index " + i);

			final PaymentAppConfig config = castConfiguration(rs[i].getConfig());
			list[i] = new ServiceDescriptor();
			list[i].setName(rs[i].getName());
			list[i].setDescription(config.getAid());
			final ServiceCommand status = new ServiceCommand();
			final PaymentApplet processor = createPaymentProcessor(config);
			try
			{
				processor.open();
				final int code = processor.setFlag(false);
				logger.debug("mapContactlessStatus - " + code);
				//	Map the applet state to a service status code
				switch(code)
				{
				case -10:
					status.setCode(2);
					break;
				case 20:
					status.setCode(0);
					break;
				case 30:
					status.setCode(1);
					break;
				default:
					status.setCode(3);
					break;
				}

				processor.closeConnection(false);
			}
			catch (ApplicationNotFoundException ex)
			{
				// A missing applet gets status 3, the same code as an unrecognised state, and the
				// loop moves on to the next record.
				status.setCode(3);
			}
			catch (Exception ex)
			{
				logger.warn("Exception", ex);
				// Any other failure wraps the cause and ends the query, discarding descriptors
				// already built.
				throw new ServiceRegistryException(ex);
			}

			list[i].setStatus(status);
		}

		return list;
	}

	private static PaymentAppConfig castConfiguration(final Object config) throws ServiceRegistryException
	{
		// Exact class equality rejects subclasses of PaymentAppConfig as well as null.
		if (config == null || !config.getClass().equals(PaymentAppConfig.class))
			throw new ServiceRegistryException("Wrong configuration type");

		return (PaymentAppConfig)config;
	}

	private static PaymentApplet createPaymentProcessor(final PaymentAppConfig config) throws ServiceRegistryException
	{
		PaymentApplet processor;
		// A payment type without a case here fails with ServiceRegistryException.
		switch(config.getType())
		{
		case 0:
			processor = new VmpaPaymentApplet(config);
			break;
		case 1:
			processor = new PaypassApplet(config);
			break;
		case 2:
			processor = new Mpp091Applet(config);
			break;
		case 3:
			processor = new VmpaApplet(config);
			break;
		default:
			throw new ServiceRegistryException("Payment type unavailable");
		}

		return processor;
	}
}
