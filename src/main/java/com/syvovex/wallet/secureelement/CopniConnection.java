/*
 * Wraps a Copni device handle as an SEConnection so the TSM layer can open a session, send APDUs
 * and close it again. requestService must run first: it either adopts a Copni object passed as the
 * configuration's shadow session, marking the connection external, or builds a new one from the
 * callback Context. open connects and sets the connected flag. transmitApdu sends each command,
 * keeps the command and reply as hex strings, and stores a successfully selected AID in
 * WalletInfo. close disconnects, and when CounterResetManager holds an AID it reopens once to push
 * a service status update. The copni and connected fields are copied into the static shared
 * instance so code using getInstance sees the same device state.
 */
package com.syvovex.wallet.secureelement;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.syvovex.core.log.Logger;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnection;
import com.syvovex.core.log.Logger;
import com.syvovex.util.Validator;
import com.syvovex.wallet.object.domain.WalletInfo;
import com.syvovex.wallet.tsm.CounterResetManager;
import com.quadedor.copni.BatchApduRequest;
import com.quadedor.copni.BatchApduResponse;
import com.quadedor.copni.Copni;
import com.quadedor.copni.CopniInterface;
import com.quadedor.copni.exception.CopniAccessControlException;
import com.quadedor.copni.exception.CopniCommunicationException;

import java.util.ArrayList;
import java.util.List;

public class CopniConnection implements SEConnection
{
	/**
	 * Used as the reply timeout in milliseconds for exchangeData; 32000 still fits in a short (max
	 * 32767), so the cast in transmitApdu keeps the value.
	 */
	private static final int GEMALTO_MAX_RESPONSE = 32000;
	/**
	 * Timeout in milliseconds for batch exchanges and exchangeWalletData, also cast to short
	 * before reaching Copni.
	 */
	private static final int BATCH_TIMEOUT_MS = 5000;
	/**
	 * Shared instance written to directly by open, close and requestService, so it must exist
	 * before those run.
	 */
	private static CopniConnection instance = null;
	private final Logger logger = Logger.getLogger(CopniConnection.class);

	private com.calnelio.tsm.secureElementLayer.protocol.SEConfiguration configuration;
	private Context context = null;
	private Copni copni = null;
	private String lastCommand = null;
	private String lastResponse = null;
	/**
	 * True when the Copni object came from the configuration's shadow session; open then skips
	 * connect and close skips disconnect.
	 */
	private boolean externalConnection = false;
	/**
	 * Set by open and cleared by close; isSessionReady reports it only while copni also says it is
	 * connected.
	 */
	private boolean connected = false;

	/**
	 * Creates the shared instance with the no-argument constructor on first use, leaving its copni
	 * null until requestService or open fills it in.
	 */
	public static CopniConnection getInstance()
	{
		if (CopniConnection.instance == null)
		{
			CopniConnection.instance = new CopniConnection();
		}

		return CopniConnection.instance;
	}

	/**
	 * Requires copni to have been set by requestService or open first.
	 */
	public com.quadedor.copni.CopniInterface.TapResult waitForContactlessTap(short milisecPollInterval, short numPolls)
		throws CopniCommunicationException
	{
		logger.debug("[waitForContactlessTap]");
		return copni.waitForContactlessTapEx(milisecPollInterval, numPolls);
	}

	/**
	 * Returns an empty list when Copni throws an access-control or communication exception,
	 * because those are only printed, so callers cannot tell a failed batch from an empty one by
	 * the result.
	 */
	public List<BatchApduResponse> exchangeBatchApdu(List<BatchApduRequest> requests)
	{
		List<BatchApduResponse> response = new ArrayList<BatchApduResponse>();
		try
		{
			logger.debug("*************************Starting getting APDU************************************");
			long startTime = System.currentTimeMillis();

			response = copni.batchAPDU(requests, (short) CopniConnection.BATCH_TIMEOUT_MS);

			long endTime = System.currentTimeMillis();
			logger.debug("Batch execution time = " + String.valueOf((endTime - startTime)));
			logger.debug("*************************After getting APDU********* Response size : " + response.size());
		}
		catch (CopniAccessControlException acEx)
		{
			acEx.printStackTrace();
		}
		catch (CopniCommunicationException cEx)
		{
			cEx.printStackTrace();
		}

		return response;
	}

	public void setContactlessState(boolean enable)
		throws com.quadedor.copni.exception.CopniCommunicationException
	{
		logger.debug("[setContactlessState]");
		copni.setContactlessState(enable);
	}


	public byte[] exchangeWalletData(byte[] commandApdu)
		throws com.calnelio.tsm.secureElementLayer.protocol.SEException, com.calnelio.tsm.secureElementLayer.protocol.SECommunicationException
	{
		logger.debug("[exchangeData by Wallet]");
		logger.debug("[mCopni is null?] " + String.valueOf(copni == null));

		// Waits 5000 ms for the reply, while exchangeData waits 32000 ms.
		return transmitApdu(commandApdu, CopniConnection.BATCH_TIMEOUT_MS);
	}

	/**
	 * Converts the command to contiguous hex, since the empty separator puts no spaces between
	 * bytes, so character offsets map to byte positions (two characters per byte).
	 */
	public byte[] transmitApdu(byte[] commandApdu, int timeoutMs)
		throws com.calnelio.tsm.secureElementLayer.protocol.SEException, com.calnelio.tsm.secureElementLayer.protocol.SECommunicationException
	{
		logger.debug("[exchangeDataInOtiSe]");
		logger.debug("[mCopni is null?] " + String.valueOf(copni == null));
		try
		{
			logger.debug("==> " + com.calnelio.tsm.util.HexUtils.bytesToHexSeparated(commandApdu, ""));

			lastCommand = com.calnelio.tsm.util.HexUtils.bytesToHexSeparated(commandApdu, "");
			String aid = "";
			// Characters 2 to 6 are the INS and P1 bytes; "A404" marks a SELECT by name, whose
			// data field is the AID.
			if (lastCommand.substring(2, 6).equals("A404"))
			{
				// Lc sits at characters 8 to 10 and counts bytes, so it is doubled to get hex
				// characters; for "00A4040003112233" Lc is "03", lcLength is 6 and aid becomes
				// "112233".
				int lcLength = Integer.parseInt(lastCommand.substring(8, 10), 16)*2;
				aid = lastCommand.substring(10, 10 + lcLength);
				logger.debug("current select AID = " + aid);
			}

			// The timeout is narrowed to short, so it must stay at or below 32767 ms; both callers
			// pass 5000 or 32000.
			byte[] response = copni.request(commandApdu, (short) timeoutMs);

			if (response != null)
				logger.debug("<== " + com.calnelio.tsm.util.HexUtils.bytesToHexSeparated(response, ""));

			lastResponse = com.calnelio.tsm.util.HexUtils.bytesToHexSeparated(response, "");

			if (lastCommand.substring(2, 6).equals("A404"))
			{
				String last = "";
				// Hex replies always have an even length, so anything longer than two characters
				// holds at least four, and the last four are the status word; shorter replies
				// leave last empty and count as a failed select.
				if (lastResponse.length() > 2)
				{
					last = lastResponse.substring(lastResponse.length()-4);
				}

				// Only a 9000 status records the AID; on failure WalletInfo keeps whatever
				// selection it had before.
				if (last.equals("9000"))
				{
					WalletInfo.getInstance().setSelectedAid(aid);
					logger.debug("success to select = " + aid);
				}
				else logger.debug("fail to select = " + aid);
			}

			return response;
		}
		catch (CopniCommunicationException e)
		{
			throw new com.calnelio.tsm.secureElementLayer.protocol.SEException("Not able to connect SE due to : " + Log.getStackTraceString(e));
		}
		catch (Exception e)
		{
			// Also catches runtime errors, such as the substring calls on a command shorter than
			// three bytes, and reports them with the same message as a communication failure.
			throw new com.calnelio.tsm.secureElementLayer.protocol.SEException("Not able to connect SE due to : " + Log.getStackTraceString(e));
		}
	}

	public CopniInterface.FieldSenseStatus getFieldSenseStatus() throws CopniCommunicationException
	{
		logger.debug("[getFieldSense]");
		return copni.getFieldSense();
	}

	/**
	 * Maps the device state to 1 for low battery and 2 otherwise, and returns 0 when the query
	 * throws.
	 */
	public int getBatteryStatus()
	{
		try
		{
			return copni.isBatteryLow() ? 1 : 2;
		}
		catch (CopniCommunicationException e)
		{}
		return 0;
	}

	/**
	 * configuration stays null with this constructor, so requestService and getConfiguration only
	 * work on objects built with the configuration constructor.
	 */
	public CopniConnection()
	{
		connected = false;
	}

	/**
	 * Keeps its own copy of the configuration and calls getInstance so the shared instance exists
	 * before open and requestService write into it.
	 */
	public CopniConnection(com.calnelio.tsm.secureElementLayer.protocol.SEConfiguration configuration)
	{
		logger.debug("[CopniOTIConnection]");
		this.configuration = new com.calnelio.tsm.secureElementLayer.protocol.SEConfiguration(configuration);

		CopniConnection.getInstance();
	}

	/* (non-Javadoc)
	 * @see com.calnelio.tsm.secureElementLayer.protocol.SEConnection#close()
	 */
	@Override
	public void close() throws com.calnelio.tsm.secureElementLayer.protocol.SEException
	{
		logger.debug("[close]");
		if (externalConnection)
			logger.debug("External connection used.");

		// Leaves an externally supplied Copni connected; only a connection this class opened is
		// torn down.
		if (copni != null && copni.isConnected() && !externalConnection)
		{
			copni.disconnect();
			connected = false;
			if (CopniConnection.instance != null)
			{
				CopniConnection.instance.connected = connected;
			}

			// A pending AID from CounterResetManager makes close reopen the device, set that
			// service's status to "02" and clear the AID. The finally block disconnects again even
			// if the update throws, and the AID is only cleared on success, so it is retried at
			// the next close.
			CounterResetManager resetMgr = CounterResetManager.getInstance();
			String aid = resetMgr.getAid();
			if (!Validator.isBlank(aid))
			{
				logger.debug(String.valueOf(Logger.LOG_PREFIX) + "Updating service status...");
				open();
				try
				{
					SeManager.getInstance().updateServiceStatus(aid, "02");
					resetMgr.setAid(null);
				}
				finally
				{
					copni.disconnect();
					connected = false;
					if (CopniConnection.instance != null)
					{
						CopniConnection.instance.connected = connected;
					}
				}
			}
		}
	}

	public boolean isSessionReady()
	{
		// Needs both the device's own connection state and the flag set by open.
		return (copni != null && copni.isConnected()) ? connected : false;
	}

	@Override
	public void disableContactless() throws com.calnelio.tsm.secureElementLayer.protocol.SEException
	{
	}

	@Override
	public boolean disableShadowSession()
	{
		return false;
	}

	@Override
	public void enableContactless() throws com.calnelio.tsm.secureElementLayer.protocol.SEException
	{
	}

	@Override
	public byte[] exchangeData(byte[] commandApdu)
		throws com.calnelio.tsm.secureElementLayer.protocol.SEException, com.calnelio.tsm.secureElementLayer.protocol.SECommunicationException
	{
		logger.debug("[exchangeData by Gemalto Lib]");
		logger.debug("[mCopni is null?] " + String.valueOf(copni == null));

		// Entry point used through the SEConnection interface; it shares transmitApdu with
		// exchangeWalletData and differs only in the longer timeout.
		return transmitApdu(commandApdu, CopniConnection.GEMALTO_MAX_RESPONSE);
	}

	@Override
	public com.calnelio.tsm.secureElementLayer.protocol.SEConfiguration getConfiguration()
	{
		logger.debug("[getConfiguration]");
		return configuration;
	}

	@Override
	public String getLastCommand()
	{
		logger.debug("[getLastCommand]");
		return lastCommand;
	}

	@Override
	public String getLastResponse()
	{
		logger.debug("[getLastResponse]");
		return lastResponse;
	}

	/**
	 * Gets the unique identifier of the SE.
	 *
	 * @return A unique identifier of the SE.
	 */
	@Override
	public String getUniqueID()
		throws com.calnelio.tsm.secureElementLayer.protocol.SEException, com.calnelio.tsm.secureElementLayer.protocol.SECommunicationException
	{
		logger.debug("[getUniqueID]");
		String info;
		try
		{
			// An empty id is rejected with SEException, which is not a CopniCommunicationException
			// and so passes straight out of the catch below.
			info = copni.getDeviceId();
			if (TextUtils.isEmpty(info))
			{
				throw new com.calnelio.tsm.secureElementLayer.protocol.SEException("Device id is empty");
			}
		}
		catch (CopniCommunicationException e)
		{
			logger.error("Not able to get device id due to : " + Log.getStackTraceString(e));
			throw new com.calnelio.tsm.secureElementLayer.protocol.SEException("Not able to get device id due to : " + Log.getStackTraceString(e));
		}

		StringBuilder strDeviceId = new StringBuilder();
		// Pads the device id on both sides; an id of "1234" yields "FFFFFF1234FFF".
		strDeviceId.append("FFFFFF").append(info).append("FFF");

		return strDeviceId.toString();
	}

	@Override
	public String getVersions() throws com.calnelio.tsm.secureElementLayer.protocol.SEException
	{
		logger.debug("[getVersions]");
		StringBuffer sb = new StringBuffer();

		try
		{
			// Builds two lines, one for the main app version and one for the phone library
			// version.
			sb.append("Main App : ").append(copni.getVersion(CopniInterface.Component.MAIN_APP)).append("\n").append(
				"Phone Lib : ").append(copni.getVersion(CopniInterface.Component.PHONE_LIB));
		}
		catch (CopniCommunicationException e)
		{
			logger.error("Not able to get version due to : " + Log.getStackTraceString(e));
			throw new com.calnelio.tsm.secureElementLayer.protocol.SEException("Not able to get version due to : " + Log.getStackTraceString(e));
		}

		return sb.toString();
	}

	@Override
	public boolean isShadowSessionSet()
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see com.calnelio.tsm.secureElementLayer.protocol.SEConnection#open()
	 */
	@Override
	public void open() throws com.calnelio.tsm.secureElementLayer.protocol.SEException, com.calnelio.tsm.secureElementLayer.protocol.SECommunicationException,
		com.calnelio.tsm.secureElementLayer.protocol.SEOpenException
	{
		logger.debug("[open]");
		if (externalConnection)
		{
			logger.debug("External connection used.");
		}

		try
		{
			// Creates a Copni from the stored context when requestService did not supply one, and
			// clears the selected AID because a new device object has no applet selected.
			if (copni == null)
			{
				this.copni = new Copni(context);
				CopniConnection.instance.copni = copni;
				WalletInfo.getInstance().setSelectedAid("");
			}

			// External connections are never connected here; the check below then fails if the
			// supplier left them disconnected.
			if (!externalConnection && !copni.isConnected())
			{
				try
				{
					copni.connect();
				}
				catch (CopniCommunicationException e)
				{
					logger.error(Log.getStackTraceString(e));
					throw new com.calnelio.tsm.secureElementLayer.protocol.SEException("[CopniCommunicationException] not able to connect to copni device");
				}
				WalletInfo.getInstance().setSelectedAid("");
			}

			if (!copni.isConnected())
			{
				connected = false;
				if (CopniConnection.instance != null)
					CopniConnection.instance.connected = connected;

				WalletInfo.getInstance().setSelectedAid("");
				logger.error("copni device is not connected");
				throw new com.calnelio.tsm.secureElementLayer.protocol.SEException("copni device is not connected");
			}

			connected = true;
			CopniConnection.instance.connected = connected;
			logger.info("copni device is connected");
		}
		catch (com.calnelio.tsm.secureElementLayer.protocol.SEException ex)
		{
			// Every SEException from the steps above, including the ones thrown in this block,
			// ends up here; the original is logged and a generic message is rethrown after the
			// flag is cleared.
			connected = false;
			if (CopniConnection.instance != null)
				CopniConnection.instance.connected = connected;

			logger.error(Log.getStackTraceString(ex));
			throw new com.calnelio.tsm.secureElementLayer.protocol.SEException("not able to connect to copni device");
		}
	}

	/* (non-Javadoc)
	 * @see com.calnelio.tsm.secureElementLayer.protocol.SEConnection#releaseService()
	 */
	@Override
	public void releaseService()
	{
		logger.info("releaseService, method not implemented for this kind of SE!");
	}

	/* (non-Javadoc)
	 * @see com.calnelio.tsm.secureElementLayer.protocol.SEConnection#requestService(com.calnelio.tsm.secureElementLayer.protocol.SEServiceListener)
	 */
	@Override
	public void requestService(com.calnelio.tsm.secureElementLayer.protocol.SEServiceListener listener)
		throws com.calnelio.tsm.secureElementLayer.protocol.SEServiceException, com.calnelio.tsm.secureElementLayer.protocol.SEException
	{
		// Must run before open. The shadow session is only adopted when its class name contains
		// "Copni", and it is then cast to Copni.
		logger.debug("[requestService]");
		// Reuse a Copni instance supplied through the configuration, otherwise create one from the application context
		if (configuration.getShadowSession() != null
				&& configuration.getShadowSession().getClass().getName().indexOf("Copni") != -1)
		{
			this.copni = (Copni) configuration.getShadowSession();
			externalConnection = true;
		}
		else
		{
			Object ctx = configuration.getCallback();
			if (ctx == null)
				throw new com.calnelio.tsm.secureElementLayer.protocol.SEException("Application reference not set.");

			this.context = (Context) ctx;
			this.copni = new Copni(context);

			externalConnection = false;
			CopniConnection.instance.copni = copni;
		}

		// Reports success once either branch completes; a missing callback throws before this
		// point instead.
		listener.onServiceResult(true, null, null);
	}

	/**
	 * Uses a separate Copni so the shared session is untouched; any exception from connect or
	 * getDeviceId makes the result false, and the finally block powers down the SE and disconnects
	 * whether or not the probe succeeded.
	 */
	public boolean isDeviceReachable(Context context)
	{
		boolean deviceReachable = true;

		Copni local = new Copni(context);
		try
		{
			local.connect();
			local.getDeviceId();
		}
		catch (Exception e)
		{
			deviceReachable = false;
		}
		finally
		{
			try
			{
				local.sePowerDown();
				local.disconnect();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return deviceReachable;
	}

	@Override
	public void setSEAddressToConnect(String address) {}

	@Override
	public void setShadowSession(Object shadowSession) {}

	@Override
	public boolean setSimulationScript(String[] script)
	{
		return false;
	}
}
