/*
 * Drives one AgentSession and relays its end, progress and user-info callbacks to the wallet's
 * listeners. Each getInstance call builds a new agent with its own session, while the API key
 * lives in a static field shared across instances. A run goes setServiceParameters,
 * setProvisioningManagerListener, then launch, which records the action and service id and starts
 * a pull. notifyEnd later stores the result code, clears the wallet busy flag and passes the code,
 * action and service id back to the provisioning listener.
 */
package com.syvovex.wallet.provisioningProxy;

import com.calnelio.tsm.agentlibrary.apdu.NameValuePair;
import com.calnelio.tsm.agentlibrary.apdu.RequestConfig;
import com.syvovex.core.log.Logger;
import com.syvovex.util.Validator;
import com.syvovex.wallet.object.domain.UserInfo;
import com.syvovex.wallet.object.domain.WalletInfo;
import com.syvovex.wallet.object.listener.SyvovexNotificationListener;
import com.syvovex.wallet.object.listener.SyvovexUserNotificationListener;

public class ProxyAgent implements com.calnelio.tsm.agentlibrary.notification.EndListener,
		com.calnelio.tsm.agentlibrary.notification.ProgressListener
{
	private com.calnelio.tsm.agentlibrary.apdu.AgentSession tsmAgent;

	private static ProxyAgent instance = null;
	/**
	 * Static, so a later instance created with a blank key still sends the last non-blank key in
	 * its server info.
	 */
	private static String apiKey;

	private PpConfiguration ppConfiguration;

	private Logger logger = Logger.getLogger(ProxyAgent.class);

	private SyvovexNotificationListener syvovexListener = null;
	private SyvovexUserNotificationListener syvovexUserListener = null;

	private RequestConfig serviceParameters;
	private ProvisioningListener provisioningManagerListener;

	private String launchAction;
	private String launchServiceId;

	/**
	 * Holds the last code delivered to notifyEnd and stays 0 until then.
	 */
	private int resultCode;
	private UserInfo info;

	public static ProxyAgent getInstance(SyvovexNotificationListener listener,
			SyvovexUserNotificationListener userListener, String key)
	{
		instance = new ProxyAgent(listener, userListener, key);
		return instance;
	}

	private ProxyAgent(SyvovexNotificationListener listener,
			SyvovexUserNotificationListener userListener, String key)
	{
		syvovexListener = listener;
		syvovexUserListener = userListener;
		// keep the previous key when none is given
		if (!Validator.isBlank(key)) {
			apiKey = key;
		}

		com.calnelio.tsm.agentlibrary.apdu.AgentConfig agentConfig = new com.calnelio.tsm.agentlibrary.apdu.AgentConfig();
		// The key travels as the value of a server-info pair named SYVOVEX_TSM.
		NameValuePair serverinfo = new NameValuePair("SYVOVEX_TSM", apiKey);
		agentConfig.setServerInfo(serverinfo);

		tsmAgent = com.calnelio.tsm.agentlibrary.apdu.AgentSession.createInstance(agentConfig, null, null);
		// This agent registers itself for end and progress events, so notifyEnd and notifyProgress
		// run on behalf of the session.
		tsmAgent.setEndListener((com.calnelio.tsm.agentlibrary.notification.EndListener) this);
		tsmAgent.setProgressListener((com.calnelio.tsm.agentlibrary.notification.ProgressListener) this);

		// One UserInfo object is reused; each notifyUserInfo call overwrites its fields before
		// handing it on.
		info = new UserInfo();
	}

	public SyvovexNotificationListener getSyvovexNotificationListener()
	{
		return syvovexListener;
	}

	public PpConfiguration getPpConfiguration()
	{
		return ppConfiguration;
	}

	public final int getResultCode()
	{
		return resultCode;
	}

	public boolean launch(String action, String serviceId)
	{
		logger.info("In launch() of ProxyAgent...");

		// Saved so notifyEnd can report which action and service the finished session belonged to.
		launchAction = action;
		launchServiceId = serviceId;

		if (provisioningManagerListener != null) {
			provisioningManagerListener.proxyBeforeLaunching(launchAction);
		}

		// Uses whatever setServiceParameters last built and returns the boolean from startPull
		// unchanged.
		return tsmAgent.startPull(serviceParameters);
	}

	@Override
	public void notifyEnd(int code)
	{
		logger.info("In notifyEnd() of ProxyAgent...");

		resultCode = code;

		// Cleared on every end, matching the busy flag set by
		// ProvisioningController.startProvisioning.
		WalletInfo.getInstance().setWalletBusy(false);

		if (provisioningManagerListener != null) {
			provisioningManagerListener.proxyAfterLaunching(resultCode,
					launchAction, launchServiceId);
		}
	}

	public boolean notifyIncomingMessage(byte[] msg)
	{
		// Starts a push session from an incoming message instead of a pull.
		return tsmAgent.startPush(msg);
	}

	@Override
	public void notifyProgress(int progressPercent)
	{
		if (syvovexListener != null) {
			syvovexListener.notifyProgress(progressPercent);
		}
	}

	@Override
	public void notifyUserInfo(com.calnelio.tsm.agentlibrary.notification.UserInfo userInfo)
	{
		info.setInstanceAid(userInfo.getInstanceAID());
		info.setLogo(userInfo.getLogo());
		info.setSoId(userInfo.getSoID());
		info.setText(userInfo.getText());
		info.setTitle(userInfo.getTitle());

		if (syvovexUserListener != null) {
			syvovexUserListener.notifyUserInfo(info);
		}
	}

	public void seClose() throws com.calnelio.tsm.agentlibrary.apdu.ScriptParseException
	{
		tsmAgent.pause();
	}

	public byte[] seExchangeAPDU(byte[] apdu) throws Exception
	{
		return tsmAgent.exchangeApdu(apdu);
	}

	public String seGetUniqueId() throws Exception
	{
		return tsmAgent.getSessionId();
	}

	public String seGetVersions() throws Exception
	{
		return tsmAgent.getSessionToken();
	}

	public void seOpen() throws com.calnelio.tsm.agentlibrary.apdu.ScriptParseException
	{
		tsmAgent.stop();
	}

	public final void setSyvovexNotificationListener(
			SyvovexNotificationListener notificationListener)
	{
		this.syvovexListener = notificationListener;
	}

	public final void setSyvovexUserNotificationListener(
			SyvovexUserNotificationListener userNotificationListener)
	{
		this.syvovexUserListener = userNotificationListener;
	}

	public void setPpConfiguration(PpConfiguration ppConfig)
	{
		this.ppConfiguration = ppConfig;
	}

	public void setProvisioningManagerListener(ProvisioningListener listener)
	{
		this.provisioningManagerListener = listener;
	}

	public void setServiceParameters(String serviceParams)
	{
		// Wraps the raw parameter string in a RequestConfig, which launch later passes to
		// startPull.
		serviceParameters = new RequestConfig(serviceParams);
	}

	public int stopSession(long timeout)
	{
		return tsmAgent.abortSession(timeout);
	}
}
