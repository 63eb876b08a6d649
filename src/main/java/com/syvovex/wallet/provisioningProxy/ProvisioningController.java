/*
 * Starts and stops provisioning sessions through ProxyAgent and turns numeric session result codes
 * into readable text. createInstance stores the two notification listeners, attachContext supplies
 * the provisioning listener, and startProvisioning hands them all to a ProxyAgent before
 * launching. attachContext should therefore run first, so that launch and end callbacks reach that
 * listener. The wallet is marked busy on start, and ProxyAgent.notifyEnd clears it.
 */
package com.syvovex.wallet.provisioningProxy;

import android.content.Context;

import com.syvovex.wallet.object.domain.WalletInfo;
import com.syvovex.wallet.object.listener.SyvovexNotificationListener;
import com.syvovex.wallet.object.listener.SyvovexUserNotificationListener;

public class ProvisioningController
{
	/**
	 * Replaced on every createInstance call rather than reused.
	 */
	private static ProvisioningController instance = null;

	private ProvisioningListener provisioningListener;
	private SyvovexNotificationListener notificationListener;
	private SyvovexUserNotificationListener userNotificationListener;
	private Context context;

	/**
	 * Builds a fresh controller on each call, so earlier instances keep their old listeners while
	 * the static reference points to the newest one.
	 */
	public static ProvisioningController createInstance(
			SyvovexNotificationListener notificationListener,
			SyvovexUserNotificationListener userNotificationListener)
	{
		instance = new ProvisioningController(notificationListener,
				userNotificationListener);

		return instance;
	}

	/**
	 * Maps a result code to a message with the code in brackets. For example, 1030 yields "Error
	 * while opening a connection with the secure element [1030]", 1011 gives the same text, and
	 * any unlisted code such as 7 yields "Unknown [7]".
	 */
	public static String describeResultCode(int resultCode)
	{
		String strResultCode;

		switch (resultCode)
		{
		case 12:
			strResultCode = "Request in progress [" + resultCode + "]";
			break;

		case 99:
			strResultCode = "Server error [" + resultCode + "]";
			break;

		case 13:
			strResultCode = "Wrong parameter [" + resultCode + "]";
			break;

		case 40:
			strResultCode = "No card data available for download. [" + resultCode + "]";
			break;
			
		case 55:
			strResultCode = "Mobile subscription is not allowed to do ROH [" + resultCode + "]";
			break;

		case 56:
			strResultCode = "Secure element is not allowed to do ROH [" + resultCode + "]";
			break;

		case 2:
			strResultCode = "Secure element not found [" + resultCode + "]";
			break;

		case 19:
			strResultCode = "SE insufficient memory [" + resultCode + "]";
			break;

		case 20:
			strResultCode = "Authentication blocked [" + resultCode + "]";
			break;

		case -8:
			strResultCode = "Authentication failed, the last digit indicates the number of remaining re-tries for authentication ["
					+ resultCode + "]";
			break;

		case 30:
			strResultCode = "Authentication failed, with remaining retries is 10 or more ["
					+ resultCode + "]";
			break;

		case 31:
			strResultCode = "Authentication expired [" + resultCode + "]";
			break;

		case 35:
			strResultCode = "JWAS action authorization rejected [" + resultCode + "]";
			break;

		case 1042:
			strResultCode = "Exception occured when processing session [" + resultCode + "]";
			break;

		case 1:
			strResultCode = "Connection error [" + resultCode + "]";
			break;
			
		case 1030:
			strResultCode = "Error while opening a connection with the secure element [" + resultCode + "]";
			break;
			
		case 1011:
			strResultCode = "Error while opening a connection with the secure element [" + resultCode + "]";
			break;
			
		case 1010:
			strResultCode = "Error while parsing APDU script [" + resultCode + "]";
			break;
			
		case 1015:
			strResultCode = "Error while executing APDU command [" + resultCode + "]";
			break;
			
		case 1016:
			strResultCode = "Error while creating APDU response script [" + resultCode + "]";
			break;
			
		case 1031:
			strResultCode = "Could not get UID of secure element [" + resultCode + "]";
			break;
			
		case 1041:
			strResultCode = "Next request URL is empty [" + resultCode + "]";
			break;
			
		case 1040:
			strResultCode = "Error constructing next request URL [" + resultCode + "]";
			break;
			
		case 1020:
			strResultCode = "Bad HTTP response status code received. OTA session will be stopped [" + resultCode + "]";
			break;
			
		case 1021:
			strResultCode = "The field Admin-Protocol in the HTTP response is not consistent [" + resultCode + "]";
			break;
			
		case 1022:
			strResultCode = "The field Content-Type in the HTTP response is not consistent [" + resultCode + "]";
			break;
			
		case 1023:
			strResultCode = "Inconsistent HTTP response format. Empty body and no next URI [" + resultCode + "]";
			break;
			
		case 3:
			strResultCode = "Session has been stopped by user interface application [" + resultCode + "]";
			break;
			
		case 10:
			strResultCode = "The session ended with success. The script has been executed successfully on the secure element [" + resultCode + "]";
			break;
			
		case 11:
			strResultCode = "The session failed. The script executed on the secure element failed [" + resultCode + "]";
			break;
			
		default:
			strResultCode = "Unknown [" + resultCode + "]";
			break;
		}

		return strResultCode;
	}

	public void stopProvisioning()
	{
		// A null key makes ProxyAgent keep the API key stored by an earlier call, so stopping
		// needs no server value.
		ProxyAgent ppManager = ProxyAgent
				.getInstance(notificationListener, userNotificationListener, null);
		
		// 1000 is passed as the abort timeout to AgentSession.abortSession, and the returned
		// status is discarded.
		ppManager.stopSession(1000);
	}
	
	private ProvisioningController(
			SyvovexNotificationListener notificationListener,
			SyvovexUserNotificationListener userNotificationListener)
	{
		this.notificationListener = notificationListener;
		this.userNotificationListener = userNotificationListener;
	}

	public void attachContext(ProvisioningListener listener, Context context)
	{
		// Only stored here; startProvisioning reads the listener when it sets up the agent.
		this.provisioningListener = listener;
		this.context = context;
	}

	public void startProvisioning(String action, String serviceId, String serviceParameters, String server)
	{
		// Set before the session starts, so the wallet reads as busy until ProxyAgent.notifyEnd
		// resets it.
		WalletInfo.getInstance().setWalletBusy(true);
		ProxyAgent ppManager = ProxyAgent
				.getInstance(notificationListener, userNotificationListener, server);
		// Parameters and listener must be set before launch, which reports the action to the
		// listener and then pulls with these parameters.
		ppManager.setServiceParameters(serviceParameters);
		ppManager.setProvisioningManagerListener(provisioningListener);
		ppManager.launch(action, serviceId);
	}

}
