package com.syvovex.wallet.notification.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.syvovex.core.log.Logger;
import com.syvovex.wallet.cache.WalletParamDao;
import com.syvovex.wallet.common.GcmStartActionListener;
import com.syvovex.wallet.common.SyvovexCallback;
import com.syvovex.wallet.jwas.JwasOperation;
import com.syvovex.wallet.jwas.LifeCycleManagement;
import com.syvovex.wallet.object.constant.SyvovexConstants;

/**
 * This class is responsible for processing GCM messages and GCM registration
 * in the phone. Messages are forwarded to be processed elsewhere.
 */
public class GCMIntentService extends GCMBaseIntentService implements GcmStartActionListener {
	
    /** The Array of sender IDs. (Note that it is just 1) */
    private static String[] senderIds = new String[1];
    
    /** The logger object */
    private static Logger logger = Logger.getLogger(GCMIntentService.class);
	
    /**
     * Sets the sender ID.
     *
     * @param senderId the sender ID
     */
	public static void addSenderIds(String senderId) {
		// Overwrites the single slot, so only the latest sender ID is kept. getSenderIds hands out
		// this same array.
		senderIds[0] = senderId;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.syvovex.wallet.common.GcmStartActionListener#createdPendingGcmStartAction
	 * (android.content.Context, java.lang.String, java.lang.String)
	 */
	@Override
	public void createdPendingGcmStartAction(Context context, String formValue, String packageName) {
		// formValue and packageName are ignored here. Only the broadcast action tells receivers
		// that a pending action was created.
		Intent myIntent = new Intent(SyvovexConstants.BROARDCAST_GCM_PENDING_GCM_CREATED);
		context.sendBroadcast(myIntent);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.google.android.gcm.GCMBaseIntentService#getSenderIds(android.content
	 * .Context)
	 */
	@Override
	protected String[] getSenderIds(Context context) {
		// Returns the shared array. Its only element is null until addSenderIds has been called.
		return senderIds;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.google.android.gcm.GCMBaseIntentService#onDeletedMessages(android.
	 * content.Context, int)
	 */
	@Override
	protected void onDeletedMessages(Context context, int total) {
		logger.info("Received deleted messages notification");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.google.android.gcm.GCMBaseIntentService#onError(android.content.Context
	 * , java.lang.String)
	 */
	@Override
	public void onError(Context context, String errorId) {
		// Every registration error is reported as a failed combined GCM and JWAS registration with
		// GCM_REGISTATION_FAIL. The errorId only goes to the log.
		Intent myintent = new Intent(SyvovexConstants.BROARDCAST_GCM_AND_JWAS_REG_FINISHED);
		myintent.putExtra(SyvovexConstants.BROADCAST_IS_REGISTRATION_SUCCESS, false);
		myintent.putExtra(SyvovexConstants.BROADCAST_RESULT_CODE, SyvovexConstants.GCM_REGISTATION_FAIL);
        context.sendBroadcast(myintent);
        logger.debug(Logger.PREFIX_BROADCAST + "action [BROARDCAST_GCM_AND_JWAS_REG_FINISHED] and result [" + SyvovexConstants.GCM_REGISTATION_FAIL + "]");
		logger.info("GCM Intent received error: " + errorId);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.google.android.gcm.GCMBaseIntentService#onMessage(android.content.Context
	 * , android.content.Intent)
	 */
	@Override
	protected void onMessage(Context context, Intent data) {
		logger.info("Received message. Extras: " + data.getExtras());
		// Registers this service as the pending-action listener before the message is dispatched,
		// so the callback can reach createdPendingGcmStartAction.
		SyvovexCallback syvovexCallback = SyvovexCallback.getInstance(context.getApplicationContext());
		syvovexCallback.setGcmPendingActionListener(this);
		
		// collapse_key selects the route. "JWAS" goes to lifecycle handling, and any other value
		// is forwarded as a custom notification.
		String action = data.getStringExtra("collapse_key");		
		if("JWAS".equals(action)){
		    LifeCycleManagement.receiveNotification(context.getApplicationContext(), syvovexCallback);
		}
		else{
		    syvovexCallback.forwardCustomNotification(data);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.google.android.gcm.GCMBaseIntentService#onRecoverableError(android.
	 * content.Context, java.lang.String)
	 */
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		logger.info("Received recoverable error: " + errorId);
		// Logs the error, then leaves the retry decision to the library default.
		return super.onRecoverableError(context, errorId);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.google.android.gcm.GCMBaseIntentService#onRegistered(android.content
	 * .Context, java.lang.String)
	 */
	@Override
	protected void onRegistered(Context context, String registrationId) {
		logger.info("Device registered: regId = " + registrationId);
		WalletParamDao walletParamDao = new WalletParamDao(context);
		// The ID brought by this callback replaces any stored one, so the server registration below
		// and GcmRegistrationManager.refreshRegistration compare against the current ID.
		walletParamDao.saveWalletParam("gcmRegId", registrationId);
		
		// Server registration runs on every callback.
		JwasOperation.registerGcm(context, registrationId, SyvovexCallback.getInstance(context.getApplicationContext()));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.google.android.gcm.GCMBaseIntentService#onUnregistered(android.content
	 * .Context, java.lang.String)
	 */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		logger.info("Device unregistered");
	}
}
