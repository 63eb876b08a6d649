/*
 * Talks to a SIM secure element through the Open Mobile API, and its methods must be called in a
 * fixed order. requestService binds the SEService on a helper thread, and the listener is told the
 * reader names. open then picks a reader and opens a session, exchangeData sends APDUs on a
 * logical channel, and close or releaseService tear things down. A select-by-AID command opens a
 * new logical channel instead of being transmitted, while other commands run on a worker thread so
 * a configured timeout can bound them. A static shadow-session flag lets a session supplied from
 * outside replace the open, close and service lifecycle.
 */
package com.calnelio.tsm.secureElementLayer.sim;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.app.shared.core.log.Logger;
import com.app.shared.core.log.LogManager;
import com.calnelio.tsm.secureElementLayer.protocol.SEConfiguration;
import com.calnelio.tsm.secureElementLayer.protocol.SECommunicationException;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnection;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnectionFactory;
import com.calnelio.tsm.secureElementLayer.protocol.SEException;
import com.calnelio.tsm.secureElementLayer.protocol.SEGenericException;
import com.calnelio.tsm.secureElementLayer.protocol.SEOpenException;
import com.calnelio.tsm.secureElementLayer.protocol.SEServiceException;
import com.calnelio.tsm.secureElementLayer.protocol.SEServiceListener;
import com.calnelio.tsm.util.HexUtils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

/**
 * SIMConnection implementation of {@code SEConnection} with SE on the SIM card.
 * This implementation is using the OMAPI framework.
 * 
 */
public class SIMConnection implements SEConnection
{

	/**
	 * Package-private so ServiceCallback can log through this connection's logger.
	 */
	final Logger							logger					= LogManager
																			.getLogger(SIMConnection.class);
	
	/** The configuration for the connection */
	SEConfiguration							configuration;
	
	/** The application context, used for the SE service and the ICCID */
	Context									context;
	
	/** The SE service instance */
	volatile SEService						seService				= null;
	
	/** The SE reader instance */
	private Reader							reader					= null;
	
	/** The SE session instance */
	private Session							session					= null;
	/**
	 * The current logical channel. A select-by-AID in exchangeData replaces it, other commands
	 * reuse it or first open one to the configured application ID, and close or
	 * disableShadowSession close it.
	 */
	private Channel							channel					= null;
	/**
	 * Static, so it is shared by every SIMConnection in the process: once setShadowSession runs on
	 * any instance, open, close, requestService and setSEAddressToConnect do nothing on all of
	 * them until disableShadowSession clears it.
	 */
	private static boolean					shadowSession			= false;
	// last Command and respond
	private String							lastCommand				= "";
	/**
	 * Both are overwritten at the start of each exchangeData call. During a select they briefly
	 * hold readable text, and at the end lastResponse holds the hex of the returned bytes, for
	 * example 9000 after a channel opens.
	 */
	private String							lastResponse			= "";
	/**
	 * SEServiceListener used for the notification of the requestService function
	 */
	SEServiceListener						serviceListener			= null;
	
	/**
	 * Runs ServiceStarter for requestService. releaseService shuts it down, and requestService
	 * makes a new pool when it finds it shut down. exchangeData builds its own single-thread pool
	 * per command instead.
	 */
	private ExecutorService					executor				= Executors
																			.newFixedThreadPool(1);
	
	/** Creates a connection using a copy of the given configuration */
	public SIMConnection(SEConfiguration configuration)
	{
		this.configuration = new SEConfiguration(configuration);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws SEException
	{
		// With a shadow session set nothing is closed here; disableShadowSession is what closes
		// the channel in that mode.
		if (shadowSession)
		{
			logger.info("shadow session is set. close will not take any action.");
		}
		else
		{
			logger.info("SIMConnection close");
			try
			{
				// The channel is closed before the session it was opened on. seService and
				// serviceListener stay set, so open can run again without another requestService.
				if (channel != null)
				{
					channel.close();
					channel = null;
				}
				if (session != null)
				{
					session.close();
					session = null;
				}
				this.reader = null;
			}
			catch (RuntimeException e)
			{
				// Any failure while closing becomes an SEException carrying only the exception
				// text, and fields not yet cleared keep their old values.
				throw new SEException("" + e);
			}
			catch (Exception e)
			{
				throw new SEException("" + e);
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void disableContactless() throws SEException
	{
		logger.info("disableContactless not implemented");
		
	};
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean disableShadowSession()
	{
		// Closes the channel and clears the shared flag but keeps the session given to
		// setShadowSession. Returns false, changing nothing, when no shadow session was set.
		if (shadowSession)
		{
			if (channel != null)
			{
				channel.close();
				channel = null;
			}
			shadowSession = false;
			return true;
		}
		else
			return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void enableContactless() throws SEException
	{
		logger.info("enableContactless not implemented");
	};
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] exchangeData(byte[] apdu) throws SEException,
			SECommunicationException, SEGenericException
	{
		// result stays null when the APDU is null or has at most four bytes, since neither branch
		// below runs; no command reaches the card in that case.
		byte[] result = null;
		try
		{
			lastCommand = HexUtils.bytesToHexSeparated(apdu, "");
			lastResponse = "";
			logger.debug("==> " + lastCommand);
			// Select
			if (apdu != null && apdu.length > 4)
			{
				// Instruction byte 0xA4 with P1 0x04 marks a select by AID. The AID is the data
				// field whose length is byte 4, masked so lengths above 127 stay positive; for
				// example 00 A4 04 00 02 A0 01 gives AID A001.
				if (apdu[1] == (byte) 0xA4 && apdu[2] == 0x04)
				{
					String hexAid = HexUtils
							.bytesToHexRange(apdu, 5, apdu[4] & 0x00FF, "");
					
					// A select never reuses the current channel: the old one is closed and a new
					// logical channel is opened with the AID, so the select APDU itself is never
					// transmitted.
					if (channel != null && !channel.isClosed())
					{
						channel.close();
						channel = null;
					}
					try
					{
						lastCommand = "Open channel (select) with " + hexAid;
						lastResponse = "";
						logger.debug("Open channel (select) with " + hexAid);
						channel = session.openLogicalChannel(HexUtils
								.hexToBytes(hexAid));
						if (channel == null)
						{
							logger.warn("No channel opened");
							throw new Exception("No channel opened");
						}
						else
						{
							lastResponse = "Channel opened";
							// The success status is built here because openLogicalChannel did the
							// select rather than a transmitted APDU.
							result = new byte[] { (byte) 0x90, (byte) 0x00 };
						}
					}
					catch (SecurityException e)
					{
						throw new SECommunicationException(e);
					}
					catch (Exception e)
					{
						// Any other failure, including the no-channel case above, is not thrown:
						// the channel is dropped and AA AA is returned as the status, so callers
						// must check the status bytes.
						logger.error("Impossible to select " + hexAid
								+ "(Select APDU response != 0x9000)");
						logger.error("API exception info --> ", e);
						channel = null;
						result = new byte[] { (byte) 0xAA, (byte) 0xAA };
					}
				}
				else
				{

					// open channel for the the card manager
					if (channel == null)
					{
						logger.debug("Open channel with the card manager");
						// A non-select command with no channel first opens one to the configured
						// application ID, so the first command after open goes to that
						// application.
						channel = session.openLogicalChannel(HexUtils
								.hexToBytes(configuration.getApplicationId()));
					}
					if (channel == null)
					{
						logger.warn("No channel opened");
						throw new Exception("No channel opened");
					}
					else
					{
						// Transmit runs on its own thread so the wait below can be bounded; a new
						// pool is created and shut down for every command.
						final FutureTask<byte[]> futureTask = new FutureTask<byte[]>(
								new TransmitTask(this, channel, apdu));
						
						ExecutorService executorService = Executors
								.newFixedThreadPool(1);
						executorService.execute(futureTask);
						try
						{
							// A negative timeout waits without limit. Zero times out unless the
							// transmit has already finished, and 500 waits half a second.
							if (configuration.getTimeoutMs() >= 0)
							{
								result = futureTask.get(
										configuration.getTimeoutMs(),
										TimeUnit.MILLISECONDS);
							}
							else
							{
								result = futureTask.get();
							}
						}
						catch (TimeoutException e)
						{
							logger.error("Timeout exception. The timeout is set to : "
									+ configuration.getTimeoutMs());
							// cancel(true) interrupts the transmit thread. The timeout surfaces as
							// SEGenericException, which the outer handler rethrows unchanged.
							futureTask.cancel(true);
							throw new SEGenericException();
						}
						catch (Exception e)
						{
							// Other failures, such as an interrupted wait or an exception from
							// transmit, become an SEException without a message.
							logger.error("Apdu exchange error : " + e);
							futureTask.cancel(true);
							throw new SEException();
							
						}
						finally
						{
							executorService.shutdown();
						}
					}
				}
			}
			lastResponse = HexUtils.bytesToHexSeparated(result, "");
			logger.debug("<== " + lastResponse);
		}
		catch (SecurityException e)
		{
			throw new SECommunicationException(e);
		}
		catch (SECommunicationException e)
		{
			throw e;
		}
		catch (SEGenericException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			// Remaining failures, such as the no-channel Exception, are wrapped in SEException
			// with the exception text; SecurityException maps to SECommunicationException instead.
			throw new SEException("" + e);
		}
		
		return result;
	};
	
	/*
	 * @see com.calnelio.tsm.secureElementLayer.protocol.SEConnection#getConfiguration()
	 */
	@Override
	public SEConfiguration getConfiguration()
	{
		return this.configuration;
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @see com.calnelio.tsm.secureElementLayer.protocol.SEConnection#getLastCommand()
	 */
	@Override
	public String getLastCommand()
	{
		return this.lastCommand;
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @see com.calnelio.tsm.secureElementLayer.protocol.SEConnection#getLastResponse()
	 */
	@Override
	public String getLastResponse()
	{
		return this.lastResponse;
	}
	
	/*
	 * @see com.calnelio.tsm.secureElementLayer.protocol.SEConnection#getUniqueID()
	 */
	@Override
	public String getUniqueID() throws SEException, SECommunicationException
	{
		String iccid = null;
		try
		{
			logger.debug("Configured Unique ID: "
					+ this.configuration.getSimulationScript());
			
			// A non-empty simulation script value is returned as the ID directly, without touching
			// the card.
			if (!TextUtils.isEmpty(configuration.getSimulationScript()))
			{
				logger.info("Retrieve configured ICCID");
				iccid = configuration.getSimulationScript();
			}
			else
			{
				// Secure Element Id get requested
				final int type = this.configuration.getSlot();
				
				// The slot value picks the source: -1 or 3 read the ICCID, 0 returns a fixed test
				// ID, and anything else throws.
				if (type == -1 || type == 3)
				{
					logger.info("Retrieve ICCID");
					
					// The retry count value is read as the retrieval method here.
					final int method = this.configuration.getRetryCount();
					
					// Methods 0 and 1 read the ICCID from the file 2FE2,
					// method 2 asks the Android API
					if (method == 1 || method == 0)
					{
						logger.debug("Retrieving UID from file system : " + method);
						
						logger.info("Get ICCID with APDU");
						// The card manager must first be selected through SEConnectionFactory; a
						// failed select throws before any file access.
						if (!SEConnectionFactory.isSuccess(SEConnectionFactory
								.select(this.configuration.getApplicationId())))
						{
							throw new SEException(
									"Impossible to select the card manager "
											+ this.configuration
													.getApplicationId());
						}
						
						// select the file 2FE2
						logger.debug("SEConnection SIM select 00A40804022FE2");
						// P1 here is 0x08, not 0x04, so exchangeData transmits this on the current
						// channel rather than opening a new one. Its response is not checked.
						exchangeData(HexUtils.hexToBytes("00A40804022FE2"));
						
						// read the file
						logger.debug("SEConnection SIM read 00B000000A");
						byte[] res = exchangeData(HexUtils
								.hexToBytes("00B000000A"));
						
						logger.debug("SEConnection SIM getUID response "
								+ HexUtils.bytesToHexSeparated(res, " "));
						
						// Needs 0x90 second from the end. The hex string then loses its last four
						// characters and, if still of even length, one more, so 24 characters
						// become 20 and then 19.
						if (res.length > 1
								&& res[res.length - 2] == (byte) 0x90)
						{
							String scontent = HexUtils.bytesToReversedHex(res,
									"");
							iccid = scontent.substring(0,
									(scontent.length() - 4));
							if (iccid.length() >= 4 && iccid.length() % 2 == 0)
								iccid = iccid.substring(0,
										(iccid.length() - 1));
						}
						else
						{
							throw new SEException(
									"Impossible to get iccid from file system.");
						}
					}
					else if (method == 2)
					{
						logger.debug("Retrieving UID from android api : " + method);
						logger.info("Get ICCID with API");
						// This path needs context, which requestService sets. A missing manager or
						// serial number yields an empty ID rather than an error.
						final TelephonyManager telephonyManager = (TelephonyManager) context
								.getSystemService(Context.TELEPHONY_SERVICE);
						if (telephonyManager == null)
						{
							logger.warn("Cannot get TelephonyManager");
							iccid = "";
						}
						else if (telephonyManager.getSimSerialNumber() != null
								&& telephonyManager.getSimSerialNumber().length() > 0)
						{
							iccid = telephonyManager.getSimSerialNumber();
						}
						else
						{
							iccid = "";
						}
					}
					else
					{
						throw new SEException(
								"Unrecognized Secure element ID method configured");
					}
				}
				else if (type == 0)
				{
					logger.info("Retrieve TEST SEID");
					iccid = "01020304050607080910";
				}
				else
				{
					throw new SEException(
							"Secure element ID type not supported");
				}
			}
			logger.debug("UID: " + iccid);
		}
		catch (SecurityException e)
		{
			throw new SECommunicationException(e);
		}
		catch (SECommunicationException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			// Any other failure, including the SEExceptions thrown above, becomes an SEException
			// with the original text; SecurityException maps to SECommunicationException.
			throw new SEException("" + e);
		}
		
		logger.debug("Unique ID Retrieved: " + iccid);
		return iccid;
	};
	
	/**
	 * Get versions of implementation for debugging purpose
	 * 
	 * @return versions of implementation
	 */
	@Override
	public String getVersions() throws SEException
	{
		logger.info("Secure element connection implementation = SIMConnection");
		return "OpenmobileAPI v2.2.2";
	};
	
	@Override
	public boolean isShadowSessionSet()
	{
		return shadowSession;
	}
	
	/**
	 * @throws SEOpenException
	 * @inheritDoc
	 */
	@Override
	public void open() throws SEException, SECommunicationException,
			SEOpenException
	{
		// In shadow mode the session from setShadowSession is used as is, so no reader or session
		// is opened.
		if (shadowSession)
		{
			logger.info("shadow session is set. open will not take any action.");
		}
		else
		{
			logger.info("SIMConnection open");
			try
			{
				// open needs requestService first, and seService must have been set by the binding
				// before the readers are queried.
				if (serviceListener != null)
				{
					Reader[] readers;
					logger.info("get Readers");
					readers = seService.getReaders();
					
					if (readers.length > 0)
					{
						if (TextUtils.isEmpty(configuration.getSeAddress()))
						{
							// With no configured address the first reader is taken.
							this.reader = readers[0];
						}
						else
						{
							// Names match case-insensitively and the loop does not stop, so the
							// last matching reader wins.
							for (Reader readerSearch : readers)
							{
								logger.info("Reader : " + readerSearch.getName());
								if (readerSearch.getName().equalsIgnoreCase(
										configuration.getSeAddress()))
								{
									this.reader = readerSearch;
								}
							}
							if (this.reader == null)
							{
								throw new SEOpenException(
										"No secure element with the name "
												+ configuration.getSeAddress()
												+ " has been found."
												+ " Check the parameter seAddress");
							}
							else
							{
								logger.info("Reader ["
										+ configuration.getSeAddress()
										+ "] found.");
							}
						}
					}
					else
					{
						throw new SEOpenException(
								"No secure element has been found.");
					}
					
					// exchangeData and getUniqueID open their channels on this session.
					session = this.reader.openSession();
					session.getATR();
				}
				else
				{
					throw new Exception("Service not ready.");
				}
				
			}
			catch (SecurityException e)
			{
				throw new SECommunicationException(e);
			}
			catch (SECommunicationException e)
			{
				throw new SECommunicationException(e);
			}
			catch (SEOpenException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				// Any other failure, including the not-ready case, is wrapped as SEException with
				// the exception text.
				throw new SEException("" + e);
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void releaseService()
	{
		logger.info("SIMConnection releaseService");
		if (seService != null)
		{
			// Unbinds the service and stops the starter pool; requestService must run again before
			// open, and it rebuilds the pool.
			seService.shutdown();
			seService = null;
		}
		executor.shutdown();
		
	};
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.calnelio.tsm.secureElementLayer.protocol.SEConnection#requestService(com.calnelio
	 * .tsm.secureElementLayer.protocol.SEServiceListener)
	 */
	@Override
	public void requestService(SEServiceListener listener)
			throws SEServiceException, SEException
	{
		if (shadowSession)
		{
			logger.info("shadow session is set. requestService will not take any action.");
		}
		else
		{
			logger.info("SIMConnection requestService");
			this.serviceListener = listener;
			
			// The configuration callback must be the Android Context: a null one throws, and a
			// different type fails the cast.
			final Object context = configuration.getCallback();
			if (context == null)
			{
				throw new SEException("Application reference not set.");
			}
			this.context = (Context) context;
			
			// check if there is no SIM card
			final TelephonyManager telephony = (TelephonyManager) this.context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Only GSM phones are checked for an absent SIM; other phone types go on to bind the
			// service.
			if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)
			{
				if (telephony.getSimState() == TelephonyManager.SIM_STATE_ABSENT)
				{
					throw new SEServiceException("SIM Card not present.");
				}
			}
			
			if (shadowSession)
			{
				logger.info("shadow session is set. doRequestSEService will not take any action.");
			}
			else
			{
				if (executor.isShutdown())
				{
					// After releaseService the pool is shut down, so a fresh one is made.
					executor = Executors.newFixedThreadPool(1);
				}
				Future<?> future = executor.submit(new ServiceStarter(this));
				
				try
				{
					// The 3-second wait covers only starting ServiceThread, not the binding.
					// Success is reported later by ServiceCallback, while any failure or timeout
					// here reports false with no readers and no address right away.
					future.get(3000, TimeUnit.MILLISECONDS);
				}
				catch (InterruptedException e)
				{
					logger.info("SIM service request error!");
					serviceListener.onServiceResult(false, null, null);
					future.cancel(true);
				}
				catch (ExecutionException e)
				{
					logger.info("SIM service request error!");
					serviceListener.onServiceResult(false, null, null);
					future.cancel(true);
				}
				catch (TimeoutException e)
				{
					logger.info("SIM service request timeout!");
					serviceListener.onServiceResult(false, null, null);
					future.cancel(true);
				}
				catch (Exception e)
				{
					logger.info("SIM service request error!");
					serviceListener.onServiceResult(false, null, null);
					future.cancel(true);
				}
			}
		}
		
	}
	
	/*
	 * @see com.calnelio.tsm.secureElementLayer.protocol.SEConnection#setSEAddressToConnect
	 * (java.lang.String)
	 */
	@Override
	public void setSEAddressToConnect(String seReference)
	{
		if (shadowSession)
		{
			logger.info("shadow session is set. setSEAddressToConnect will not take any action.");
		}
		else
		{
			this.configuration.setSeAddress(seReference);
		}
	}
	
	/**
	 * @see com.calnelio.tsm.secureElementLayer.protocol.SEConnection#setShadowSession(java.lang.Object)
	 */
	@Override
	public void setShadowSession(Object session)
	{
		// Sets the shared static flag for all instances and adopts the given object as the
		// session; anything that is not a Session throws ClassCastException.
		shadowSession = true;
		this.session = (Session) session;
	}
	
	/**
	 * @param simulationScript
	 * @see com.calnelio.tsm.secureElementLayer.protocol.SEConnection#setSimulationScript(java.lang.String[])
	 * @return return false for SIMConnection
	 */
	@Override
	public boolean setSimulationScript(String[] simulationScript)
	{
		// Scripts are not supported by this connection, so the call always reports false.
		return false;
	}
	
}
