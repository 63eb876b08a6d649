/*
 * Receives the results of wallet server calls and acts on them. Each result arrives as an Android
 * Message whose Bundle carries "Process", "statusCode", "json" and "Timestamp", and
 * dispatchMessage routes it to one handler per process. Most handlers accept a reply only when the
 * status is 200, the JSON parses and the MAC verifies, and then branch on the return code.
 * Server-issued actions go through dispatchAction, which runs them at once or stores them as
 * pending wallet parameters. The static actionRunning flag and one-shot listeners tie the steps
 * together, and provisioning outcomes come back through proxyAfterLaunching, which updates secure
 * element or database service status.
 */
package com.syvovex.wallet.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.app.shared.core.error.AppException;
import com.syvovex.core.log.Logger;
import com.syvovex.core.json.JsonSerializer;
import com.syvovex.util.HexCodec;
import com.syvovex.util.Validator;
import com.syvovex.wallet.cache.ServiceDetailsDao;
import com.syvovex.wallet.cache.SavedServiceDbHelper;
import com.syvovex.wallet.cache.WalletParamDao;
import com.syvovex.wallet.domain.SavedService;
import com.syvovex.wallet.domain.ServiceDetails;
import com.syvovex.wallet.domain.WalletParam;
import com.syvovex.wallet.jwas.CodeResponse;
import com.syvovex.wallet.jwas.EncryptedDataPairResponse;
import com.syvovex.wallet.jwas.EncryptedDataResponse;
import com.syvovex.wallet.jwas.JwasOperation;
import com.syvovex.wallet.jwas.JwasRequest;
import com.syvovex.wallet.jwas.PinReset;
import com.syvovex.wallet.jwas.ResultResponse;
import com.syvovex.wallet.jwas.ReturnCodeResponse;
import com.syvovex.wallet.jwas.ServiceResponse;
import com.syvovex.wallet.jwas.ServiceStatusResponse;
import com.syvovex.wallet.notification.gcm.GcmRegistrationManager;
import com.syvovex.wallet.object.domain.CardInfo;
import com.syvovex.wallet.object.domain.WalletInfo;
import com.syvovex.wallet.object.listener.SyvovexBankApprovalResponseListener;
import com.syvovex.wallet.object.listener.SyvovexNotificationListener;
import com.syvovex.wallet.object.listener.SyvovexUserNotificationListener;
import com.syvovex.wallet.object.listener.ServiceRegistrationEndCommand;
import com.syvovex.wallet.object.listener.WalletActionListener;
import com.syvovex.wallet.pin.WalletPinManager;
import com.syvovex.wallet.provisioningProxy.ProvisioningController;
import com.syvovex.wallet.provisioningProxy.ProvisioningListener;
import com.syvovex.wallet.secureelement.SeManager;

import java.util.Date;
import java.util.Map;

/**
 * Acts as both notification listener and provisioning listener, and passes itself to
 * ProvisioningController, PinReset and JwasOperation as the callback for later steps.
 */
public class SyvovexCallback implements SyvovexNotificationListener, ProvisioningListener {
	
	/**
	 * Values of the "Process" int in the message bundle, matched in dispatchMessage to pick the
	 * handler.
	 */
	public static final int PROCESS_GCM_REGISTRATION= 1;
	public static final int PROCESS_SERVICE_PRE_REGISTRATION = 2;
	public static final int PROCESS_GET_ACTION = 3;
	public static final int PROCESS_PIN_RESET = 4;
	public static final int PROCESS_KEY_UPDATE = 5;
	public static final int PROCESS_RETURN_ACTION = 6;
	public static final int PROCESS_APPROVAL = 7;
	
	/**
	 * Action prefixes: server action strings start with one of these three letters and are matched
	 * with startsWith. CMS and CMA are passed as calledByAction, CMS from handleGetActionResult
	 * and CMA from handleApprovalResult, and only CMS makes broadcastLifecycleStarted send
	 * anything.
	 */
	public static final String ACTION_CMS = "CMS";
	public static final String ACTION_CMA = "CMA";
	public static final String ACTION_WPR = "WPR";
	public static final String ACTION_SDN = "SDN";
	public static final String ACTION_CTT = "CTT";
	public static final String ACTION_CSS = "CSS";
	public static final String ACTION_CRT = "CRT";
	
	/**
	 * Result flags passed to JwasOperation.actionResult alongside a numeric result code.
	 */
	public static final String STATUS_SUCCESS = "S";
	public static final String STATUS_FAILURE = "F";

	private static Logger logger = Logger.getLogger(SyvovexCallback.class);
	
	/**
	 * Created on the first getInstance call; later calls return the same object and ignore the
	 * context they pass.
	 */
	private static SyvovexCallback instance = null;
	/**
	 * Static and public. Pin reset and service download set it to true when they start, and
	 * notifyEndListener, the end of a download and the failure paths of handleGetActionResult
	 * clear it. While it is true, dispatchAction stores new actions as pending instead of running
	 * them.
	 */
	public static boolean actionRunning = false;
	
	private final Context context;
	/**
	 * This listener and notificationListener are one-shot: the dispatch methods set them to null
	 * after calling them, so each registration receives exactly one result.
	 */
	private SyvovexBankApprovalResponseListener bankApprovalResponseListener;
	private SyvovexNotificationListener notificationListener;
	private ServiceRegistrationEndCommand serviceRegistrationEndCommand;
	private WalletActionListener walletActionListener;
	private GcmStartActionListener gcmPendingActionListener;
	/**
	 * Set by dispatchAction for pin reset; handlePinResetResult reports its final result code
	 * through it.
	 */
	private ProvisioningListener provisioningManagerListener;
	/**
	 * Set when dispatchAction opens the secure element for a foreground action, and cleared when
	 * an action is processed directly; read through isSyncPending.
	 */
	private boolean syncPending = false;
	
	private SyvovexCallback(Context context){
		this.context = context;
	}
	
	public static SyvovexCallback getInstance(Context context) {
		if(instance == null){
			instance = new SyvovexCallback(context);
		}
		return instance;
	}
	
	
	/**
	 * Only the first three characters of action are sent, so "CSS" followed by a service part is
	 * broadcast as "CSS". The action must have at least three characters, or substring throws.
	 */
	private void broadcastLifecycleFinished(int resultCode, String action){
		
		Intent intent = new Intent("com.syvovex.wallet.gcm.actions_LIFECYCLE_FINISHED");

		String lifeCycleAction = action.substring(0, 3);
		
		intent.putExtra("LIFECYCLE_END_ACTION", lifeCycleAction);
		intent.putExtra("LIFECYCLE_END_RESULT", resultCode);
		
		logger.info(Logger.LOG_BROADCAST +
				"action [BROARDCAST_LIFECYCLE_FINISHED], "
				+ "life cycle action [" + lifeCycleAction + "] and "
				+ "result [" + resultCode + "]");
		context.sendBroadcast(intent);
	}
	
	/**
	 * Registration counts as successful only when the status is 200, the MAC verifies, the return
	 * code is "00" and writing the registration ID into the secure element returns 36864. The
	 * finally block always broadcasts the finished intent, adding resultCode 53266 on any failure,
	 * including a caught exception.
	 */
	private void handleGcmRegistrationResult(Bundle data){
		logger.info("In handleGCMRegistrationResult() of SyvovexCallback...");
		String statusCode = data.getString("statusCode");
		boolean success = false;
		
		Intent intent = new Intent("com.syvovex.wallet.gcm.actions_JWAS_REG_FINISHED");
		
		try{
			// Validator.isNumeric guards Integer.valueOf below; non-numeric codes such as
			// "Exception" or "" are only logged.
			if (Validator.isNumeric(statusCode)) {
				
				if (Integer.valueOf(statusCode) == 200) {
					String str = data.getString("json");
					logger.info(Logger.LOG_GCM_REGISTRATION + "Response JSON = " + str);
	
					CodeResponse resp = (CodeResponse) JsonSerializer.fromJson(str, CodeResponse.class);
	
					// verifyMac sets the wallet passcode and timestamp on resp before comparing
					// signatures.
					boolean macVerified = verifyMac(resp, data.getString("Timestamp"));
					logger.info("macVerified = " + macVerified);
					
					if (macVerified) {
						if (resp.getReturnCode().equals("00")) {
							//Update GCM Registration
	
							//Persist in GCMRegistrar
							GCMRegistrar.setRegisteredOnServer(context, true);
							// The server flag is set before refreshRegistration, and the ID is
							// read from the wallet parameter table only afterwards. A missing
							// "gcmRegId" parameter makes getParamValue throw, which the catch
							// turns into a failed broadcast.
							GcmRegistrationManager regManager = new GcmRegistrationManager(context, this);
							regManager.refreshRegistration(false);
							
							//Get GCM Registration ID and persist into Secure Element
							WalletParamDao walletParamDao = (new WalletParamDao(context));
							String gcmRegId = walletParamDao.getByName("gcmRegId").getParamValue();
	
							WalletPinManager walletPinManager = WalletPinManager.getInstance();
							int seResponse = walletPinManager.setRegistrationId(context, gcmRegId);
	
							// 36864 is the only secure element response accepted here; any other
							// value leaves success false.
							if(seResponse == 36864){
								success = true;
							} else {
								logger.error(Logger.LOG_ERROR + "Error occurred during set GCM registration ID into SE");
							}
							
						} else {
							logger.error(Logger.LOG_ERROR + "Incorrect response code");
						}
					} else {
						logger.error(Logger.LOG_ERROR + "Wrong mac verified code");
					}
					
				} else {
					String errorMsg = "Unexpected status code [" + statusCode + "]";
					logger.error(Logger.LOG_ERROR + errorMsg);
				}
				
			} else {

				if (statusCode.equals("Exception")) {
					logger.error(Logger.LOG_ERROR + "Unexpected status code [Exception]");
				} else {
					if (statusCode.equals("")) {
						logger.error(Logger.LOG_ERROR + "Empty status code");
					}
				}
			}
	
		} catch (Exception ex) {
			// The exception is only printed; the finally block still reports failure.
			ex.printStackTrace();
		} finally {
			intent.putExtra("isRegistrationSuccess", success);
			if(!success) intent.putExtra("resultCode", 53266);
			logger.info(Logger.LOG_BROADCAST
					+ "action [BROADCAST_IS_REGISTRATION_SUCCESS] and "
					+ "result code [" + (success ? "" : 45058) + "]");
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Sends the lifecycle-started broadcast first, which happens only when act is CMS. It then
	 * creates a controller with this object as notification listener and no user listener, and
	 * attaches delegateTarget and the context before starting. From dispatchMessage the delegate
	 * is this object itself.
	 */
	private void startProvisioning(ProvisioningListener delegateTarget, String provisioningUrl,String actionCode,String serviceId, String act){
		logger.info("In startProvisioning() of SyvovexCallback...");
		
		broadcastLifecycleStarted(act, actionCode);
		
		ProvisioningController provisioningController = ProvisioningController.createInstance((SyvovexNotificationListener) this,
				(SyvovexUserNotificationListener) null);
		provisioningController.attachContext(delegateTarget, context);

		provisioningController.startProvisioning(actionCode, serviceId, provisioningUrl, null);
	}

	/**
	 * Parses the status text to an int, so "01" becomes 1, stores it on the card info the secure
	 * element manager holds for the AID, and persists that card info through ServiceDetailsDao.
	 */
	private void updateContactlessStatus(String aid, String status){
		logger.info("In getOtiServiceInfo() of SyvovexCallback...");
		
		SeManager seManager = SeManager.getInstance();
		CardInfo cardInfo = seManager.getAidCardInfo(aid);
		
		int ctlsStatus = Integer.parseInt(status);
		cardInfo.setServiceContactlessStatus(ctlsStatus);
		ServiceDetailsDao.getInstance(context).updateServiceByCardInfo(aid, cardInfo);
	}

	/**
	 * act must hold at least 13 characters: characters 0 to 2 are the action code and 3 to 12 the
	 * ten-character service info. For "WPR0123456789" this gives actionCode "WPR" and serviceInfo
	 * "0123456789". A shorter act makes substring throw, which the callers' catch blocks absorb.
	 */
	private void dispatchAction(String act, String serviceId, String serviceVersion, String statusCode, String timestamp, String json, ProvisioningListener delegateTarget, String calledByAction) throws AppException{
		JwasOperation.setActionResult(act);
		
		String serviceInfo = act.substring(3, 13);
		String actionCode = act.substring(0, 3);
		
		WalletParamDao walletParamDao = WalletParamDao.getInstance(context);
		// Foreground defaults to false when the parameter is absent; Boolean.valueOf yields true
		// only for the text "true", ignoring case.
		WalletParam isOnForeGroundParm = walletParamDao.getByName("isOnForeGround");
		Boolean isOnForeGround = false;
		
		if(isOnForeGroundParm != null){
			isOnForeGround = Boolean.valueOf(isOnForeGroundParm.getParamValue());
		}
		
		// Service download needs no secure element, so only other actions try to open it here.
		if(!act.startsWith(ACTION_SDN)){
			SeManager seManager = SeManager.getInstance();
			// Combined with the check below, the secure element is opened exactly when the app is
			// in the foreground and the element is not connected. For example, foreground true and
			// connected false opens it, while foreground false never does.
			boolean pendingGcm = ((!seManager.isSeConnected() && isOnForeGround) || (!actionRunning && isOnForeGround));
			
			if(pendingGcm && !seManager.isSeConnected()){
				if(WalletInfo.getInstance().getSeType() == 0){
					seManager.openService();
				} else {
					if(WalletInfo.getInstance().getSeType() == 1){
						seManager.openService();
					}
				}
				// The branches below check isSeConnected again, so whether the action runs now or
				// is stored depends on whether openService connected.
				syncPending = true;
			}
		}
		
		logger.info("Action is running = " + actionRunning);
		
		// Pin reset runs only when the secure element is connected and no other action runs. The
		// service info is passed as the hex encoding of its bytes, and delegateTarget is kept so
		// handlePinResetResult can report back later.
		if(act.startsWith(ACTION_WPR)){
			if(SeManager.getInstance().isSeConnected() && !actionRunning){
				//Process Wallet Pin Reset
				syncPending = false;
				actionRunning = true;
	
				//Broadcast Lifecycle Started
				broadcastLifecycleStarted(calledByAction, actionCode);
				provisioningManagerListener = delegateTarget;
				PinReset.resetPinGetData(HexCodec.toHexString(serviceInfo.getBytes()), context, this, notificationListener);
	
			} else {
				//Pend Wallet Pin Reset
				addGcmPendingAction(statusCode, timestamp, json, act);
			}

		} else if(act.startsWith(ACTION_SDN)){
			// Download needs only foreground and no running action. It inserts a saved-service
			// record or refreshes its creation date, reports S with code 10 or F with code 10, and
			// clears actionRunning immediately because nothing asynchronous follows.
			if(isOnForeGround && !actionRunning){
				actionRunning = true;
				
				//Broadcast Lifecycle Started
				broadcastLifecycleStarted(calledByAction, actionCode);
				
				boolean saved = true;
				try{
					SavedServiceDbHelper dao = SavedServiceDbHelper.getInstance(context);
					boolean exist = dao.isSavedServiceExist(serviceId);
					
					if(!exist){
						SavedService savedService = new SavedService();
						savedService.setServiceId(serviceId);
						savedService.setCreationDate(new Date());
						dao.insertService(savedService);
					} else {
						dao.updateCreationDateByServiceId(serviceId);
					}
					
				} catch(Exception ex){
					saved = false;
					logger.error("Error while saving download service: " + Log.getStackTraceString(ex));
				}
				
				String resultCode = saved ? STATUS_SUCCESS : STATUS_FAILURE;
				String resultdesc = saved ? "Success" : "Failed";
				JwasOperation.actionResult(this.context, act, resultCode, resultdesc, 10, instance);
				actionRunning = false;
				
			} else {
				//Pend Service Download
				addGcmPendingAction(statusCode, timestamp, json, act);
			}
			
		} else {
			// Terminate, lock and unlock share one pattern: they build a provisioning URL from the
			// "tsmProvisioningUrl" parameter and start provisioning when possible. With base "U",
			// service "7" and version "2" this gives
			// "U?serviceID=7&serviceVersion=2&action=DELETE". These paths do not set
			// actionRunning.
			if(act.startsWith(ACTION_CTT)){
				WalletParamDao dao = WalletParamDao.getInstance(context);
				// A missing parameter makes getParamValue throw; the exception leaves
				// dispatchAction and reaches the caller's catch.
				String baseProvisioningUrl = dao.getByName("tsmProvisioningUrl").getParamValue();
				
				String completeProvisioningUrl = baseProvisioningUrl + "?serviceID=" + serviceId + "&serviceVersion=" + 
						serviceVersion + "&action=DELETE";
				
				if(SeManager.getInstance().isSeConnected() && !actionRunning){
					//Process Terminate
					syncPending = false;
					startProvisioning(delegateTarget, completeProvisioningUrl, actionCode, serviceId, calledByAction);
				} else {
					//Pend service Terminate
					addGcmPendingAction(statusCode, timestamp, json, act);
				}
				
			} else {
				if(act.startsWith(ACTION_CSS)){
					WalletParamDao dao = WalletParamDao.getInstance(context);
					String baseProvisioningUrl = dao.getByName("tsmProvisioningUrl").getParamValue();
					
					String completeProvisioningUrl = baseProvisioningUrl + "?serviceID=" + serviceId + "&serviceVersion=" + 
							serviceVersion + "&action=LOCK";
					
					if(SeManager.getInstance().isSeConnected() && !actionRunning){
						//Process Lock
						syncPending = false;
						startProvisioning(delegateTarget, completeProvisioningUrl, actionCode, serviceId, calledByAction);
					} else {
						//Pend service Lock
						addGcmPendingAction(statusCode, timestamp, json, act);
					}
					
				} else {
					if(act.startsWith(ACTION_CRT)){
						WalletParamDao dao = WalletParamDao.getInstance(context);
						String baseProvisioningUrl = dao.getByName("tsmProvisioningUrl").getParamValue();
						
						String completeProvisioningUrl = baseProvisioningUrl + "?serviceID=" + serviceId + "&serviceVersion=" + 
								serviceVersion + "&action=UNLOCK";
						
						if(SeManager.getInstance().isSeConnected() && !actionRunning){
							//Process Unlock
							syncPending = false;
							startProvisioning(delegateTarget, completeProvisioningUrl, actionCode, serviceId, calledByAction);
						} else {
							//Pend service Unlock
							addGcmPendingAction(statusCode, timestamp, json, act);
						}
						
					} else {
						//Not supported actions
						String str = "Get action stopped. Invalid action [" + act + "]";
						logger.info(Logger.LOG_GET_ACTION + str);
						// Any other prefix, including CMS or CMA themselves, is reported as a
						// failure with code 61449.
						JwasOperation.actionResult(this.context, act, STATUS_FAILURE, str, 61449, instance);
					}
				}
			}
		}
	}
	
	/**
	 * Unlike the one-shot listeners, the command stays registered after it runs.
	 */
	private void notifyServiceRegistrationEnd(boolean success){

		if(serviceRegistrationEndCommand != null){
			serviceRegistrationEndCommand.execute(success);
		}
	}
	
	/**
	 * Writes the wallet's JWAS passcode and the reply timestamp into the request before
	 * computeSignature, so the computed MAC covers both, then compares it with the MAC carried in
	 * the reply. Any exception counts as not verified. The request object is changed by this call.
	 */
	private static boolean verifyMac(JwasRequest request, String timestamp){

		logger.info("In verifyMac() of SyvovexCallback...");
		boolean isMacVerified = false;
		String walletPasscode = WalletInfo.getInstance().getJwasPasscode();
		
		request.setRawPayload(walletPasscode);
		request.setTimestamp(timestamp);
		
		try {
			String mac = request.computeSignature();
			isMacVerified = mac.equals(request.getMac());
		} catch (Exception ex) {
			isMacVerified = false;
			logger.error("Error in computing JWAS response mac, " + Log.getStackTraceString(ex));
		}
		
		return isMacVerified;
	}

	/**
	 * Every failure reports false to the registration end command, but a non-numeric status other
	 * than "Exception" or "" reports nothing.
	 */
	private void handleServicePreRegistrationResult(Bundle data){

		logger.info("In handleServicePreRegistrationResult() of SyvovexCallback...");
		String statusCode = data.getString("statusCode");

		try {

			if (Validator.isNumeric(statusCode)) {
				
				if (Integer.valueOf(statusCode) == 200) {
					String str = data.getString("json");
					logger.info(Logger.LOG_SERVICE_PRE_REGISTRATION + "Response JSON = " + str);
					ReturnCodeResponse resp = (ReturnCodeResponse) JsonSerializer.fromJson(str, ReturnCodeResponse.class);

					boolean macVerified = verifyMac(resp, data.getString("Timestamp"));
					logger.info("macVerified = " + macVerified);
					if (macVerified) {
						if (resp.getReturnCode().equals("00")) {
							notifyServiceRegistrationEnd(true);
						} else {
							notifyServiceRegistrationEnd(false);
						}
					} else {
						notifyServiceRegistrationEnd(false);
					}
					
				} else {
					notifyServiceRegistrationEnd(false);
				}
				
			} else {
				
				if (statusCode.equals("Exception")) {
					notifyServiceRegistrationEnd(false);
				} else {
					if (statusCode.equals("")) {
						notifyServiceRegistrationEnd(false);
					}
				}
			}

		} catch (Exception ex) {
			notifyServiceRegistrationEnd(false);
		}
	}
	
	/**
	 * Sends only when the caller passed CMS, so actions that arrive through approval (CMA) or a
	 * blank caller produce no start broadcast.
	 */
	private void broadcastLifecycleStarted(String action, String actionCode){
		if (!Validator.isBlank(action)
				&& action.equals(ACTION_CMS)) {

			Intent intent = new Intent("com.syvovex.wallet.gcm.actions_BROARDCAST_LIFECYCLE_STARTED");
			intent.putExtra("LIFECYCLE_START_ACTION", actionCode);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * resultCode starts as 57346 with "Failed [Unknown]". Return code "00" resets the PIN in the
	 * secure element, and 36864 there becomes 57345 and unblocks the wallet PIN. Return code "02"
	 * switches to the key-update reset, and other failures map to fixed codes. The finally block
	 * always disconnects the secure element, clears wallet busy and hands resultCode to
	 * provisioningManagerListener.
	 */
	private void handlePinResetResult(Bundle data){

		logger.info("In handlePINResetResult() of SyvovexCallback...");
		String statusCode = data.getString("statusCode");
		int resultCode = 57346;
		String resultDesc = "Failed [Unknown]";
		
		try {

			if (Validator.isNumeric(statusCode)) {
				
				if (Integer.valueOf(statusCode) == 200) {
					String json = data.getString("json");
					logger.info(Logger.LOG_PIN_RESET + "Response JSON = " + json);
					EncryptedDataResponse response = (EncryptedDataResponse) JsonSerializer.fromJson(json, EncryptedDataResponse.class);

					boolean macVerified = verifyMac(response, data.getString("Timestamp"));
					logger.info("macVerified = " + macVerified);
					
					if (macVerified) {
						if (response.getReturnCode().equals("00")) {
							boolean isResetPin = false;
							int statusWord;
							
							statusWord = PinReset.resetPin(response.getEncryptedData(), response.getKeyIndex(),
									WalletInfo.getInstance().getSeId(), this.context, this, this);
								
							if (statusWord == 36864) {
								isResetPin = true;
								WalletInfo.getInstance().setWalletPinBlocked(false);
							}

							String strResult = isResetPin ? STATUS_SUCCESS : STATUS_FAILURE;
							if(isResetPin){
								resultDesc = "Success";
								resultCode = 57345;
							} else {
								resultDesc = "Failed with APDU response status word [" + statusWord + "]";
								resultCode = 57346;
							}
							
							// Numeric-status outcomes are reported through
							// JwasOperation.actionResult; the non-numeric outcomes below notify
							// listeners and broadcast directly instead.
							JwasOperation.actionResult(this.context, ACTION_WPR, strResult, resultDesc, resultCode, getInstance(this.context));
							
						} else if (response.getReturnCode().equals("02")) {
							// Both encrypted blocks go to the key-update reset, and this branch
							// sends no action result. resultCode remains 57346 when the finally
							// block reports it.
							String EData1 = null;
							String EData2 = null;
							
							EData1 = response.getEncryptedData();
							EData2 = response.getEncryptedData2();
							response.getKeyIndex();
							
							PinReset.resetPinWithUpdateKey(EData1, EData2, this.context, this, this);
							
							resultCode = 57346;
							resultDesc = "Failed [Unknown]";
						} else {
							resultCode = 61443;
							resultDesc = "Failed [" + resultCode + "]";
							
							JwasOperation.actionResult(this.context, ACTION_WPR, STATUS_FAILURE, resultDesc, resultCode, getInstance(this.context));
						}
					} else {
						resultCode = 61447;
						resultDesc = "Failed [" + resultCode + "]";
						
						JwasOperation.actionResult(this.context, ACTION_WPR, STATUS_FAILURE, resultDesc, resultCode, getInstance(this.context));
					}
				} else {
					resultCode = 61445;
					resultDesc = "Failed [" + resultCode + "]";
					
					JwasOperation.actionResult(this.context, ACTION_WPR, STATUS_FAILURE, resultDesc, resultCode, getInstance(this.context));
				}
			} else {
				
				// The "Exception" extra tells a failed get-data step (57347) from a failed
				// update-key step (57348), both carrying the APDU status word; any other exception
				// name maps to 61446.
				if (statusCode.equals("Exception")) {
					if (data.getString("Exception").equals("ResetPinGetDataFailed")) {
						int statusWord = data.getInt("StatusWord");

						resultCode = 57347;
						resultDesc = "Get encrypted data failed with APDU response status word [" + statusWord + "]";
					} else if (data.getString("Exception").equals("ResetPinUpdateKeyFailed")) {
						int statusWord = data.getInt("StatusWord");
						
						resultCode = 57348;
						resultDesc = "Get update key failed with APDU response status word [" + statusWord + "]";
						
					} else {
						resultCode = 61446;
						resultDesc = "Failed [" + resultCode + "]";
					}
					
					dispatchBankApprovalResponse(String.valueOf(resultCode));
					notifyEndListener(resultCode);
					broadcastLifecycleFinished(resultCode, ACTION_WPR);
					
				} else {
					// A non-numeric status other than "Exception" or "" keeps the default 57346
					// and notifies nothing before the finally block.
					if (statusCode.equals("")) {
						resultCode = 61444;
						resultDesc = "Failed [" + resultCode + "]";
						
						dispatchBankApprovalResponse(String.valueOf(resultCode));
						notifyEndListener(resultCode);
						broadcastLifecycleFinished(resultCode, ACTION_WPR);
					} else {
						resultCode = 57346;
						resultDesc = "Failed [Unknown]";
					}
				}
			}
		} catch (Exception ex) {
			// Runtime failures, such as a null return code or exception name, end here with 61448.
			resultCode = 61448;
			resultDesc = "Failed [" + resultCode + "]";
			
			dispatchBankApprovalResponse(String.valueOf(resultCode));
			notifyEndListener(resultCode);
			broadcastLifecycleFinished(resultCode, ACTION_WPR);
			
		} finally {
			
			SeManager.getInstance().disconnectTimed();
			WalletInfo.getInstance().setWalletBusy(false);
			logger.info(Logger.LOG_PIN_RESET + resultDesc);
			logger.info("provisioningManagerListener is null = " + (provisioningManagerListener == null));
			//Return result through provisioning manager listener
			if(provisioningManagerListener != null){
				// When the listener is this object, proxyAfterLaunching turns this into
				// notifyEndListener and finishedWalletPinReset.
				provisioningManagerListener.proxyAfterLaunching(resultCode, ACTION_WPR, null);
				
			}
		}
	}

	/**
	 * Acts only on status 200, a verified MAC and return code "00", and calls the wallet action
	 * listener only when the key-update reset returns false. All other statuses and any exception,
	 * including a missing listener, end without a report.
	 */
	private void handleKeyUpdateResult(Bundle data){
		logger.info("In handleKeyUpdateResult() of SyvovexCallback...");
		String statusCode = data.getString("statusCode");

		try {

			if (Validator.isNumeric(statusCode)) {
				
				if (Integer.valueOf(statusCode) == 200) {
					String json = data.getString("json");
					logger.info(Logger.LOG_KEY_UPDATE + "Response JSON = " + json);
					EncryptedDataPairResponse response = 
							(EncryptedDataPairResponse) JsonSerializer.fromJson(json, EncryptedDataPairResponse.class);

					boolean macVerified = verifyMac(response, data.getString("Timestamp"));
					logger.info("macVerified = " + macVerified);
					
					if (macVerified) {
						
						if(response.getReturnCode().equals("00")){
							boolean result = PinReset.resetPinWithUpdateKey(response.getEncryptedData(), 
									response.getEncryptedData2(), this.context, this, this);
							
							if (!result) {
								walletActionListener.finishedWalletPinReset(result);
							}
						}
					}
				}
			} else {
				
				if (statusCode.equals("Exception")) {
				} else if (statusCode.equals("")) {
				}
			}
			
		} catch (Exception ex) {
		}
	}

	/**
	 * resultCode starts from the bundle's own "resultCode" and is replaced only by error codes.
	 * Return codes "00", "91" and "99" are logged and keep it unchanged. The finally block always
	 * reports the final code to the bank approval listener and the end listener and broadcasts it
	 * with act.
	 */
	private void handleReturnActionResult(Bundle data){
		logger.info("In handleReturnActionResult() of SyvovexCallback...");
		String statusCode = data.getString("statusCode");
		int resultCode = data.getInt("resultCode");
		String act = data.getString("action");
		
		try {
			if (Validator.isNumeric(statusCode)) {
				
				if (Integer.valueOf(statusCode) == 200) {
					String json = data.getString("json");
					logger.info(Logger.LOG_RETURN_ACTION + "Response JSON = " + json);
					ResultResponse response = (ResultResponse) JsonSerializer.fromJson(json, ResultResponse.class);

					boolean macVerified = verifyMac(response, data.getString("Timestamp"));
					logger.info("macVerified = " + macVerified);
					
					if (macVerified) {
						if (response.getReturnCode().equals("00")) {
							logger.info(Logger.LOG_RETURN_ACTION + "Result response = Acknowledged");
						} else if (response.getReturnCode().equals("91")) {
							logger.info(Logger.LOG_RETURN_ACTION + "Result response = Record not found");
						} else if(response.getReturnCode().equals("99")) {
							logger.info(Logger.LOG_RETURN_ACTION + "Result responsee = General error");
						} else {
							resultCode = 61443;
						}
					} else {
						resultCode = 61447;
					}
				} else {
					resultCode = 61445;
				}
			} else {
				//Response could not be retrieved
				if (statusCode.equals("Exception")) {
					resultCode = 61446;
				} else if (statusCode.equals("")) {
					resultCode = 61444;
				}
			}

		} catch (Exception ex) {
			resultCode = 61448;
			logger.error(Log.getStackTraceString(ex));
		} finally {
			
			dispatchBankApprovalResponse(String.valueOf(resultCode));
			notifyEndListener(resultCode);
			broadcastLifecycleFinished(resultCode, act);
		}
	}

	/**
	 * On approval "00", the bank listener is told first and then the approved action is dispatched
	 * with provisioningManagerListener as delegate and CMA as caller, so no start broadcast is
	 * sent. Bank rejection "01" and general error "99" both end with 61442, and every path
	 * notifies both listeners.
	 */
	private void handleApprovalResult(Bundle data){
		logger.info("In handleApprovalResult() of SyvovexCallback...");
		String statusCode = data.getString("statusCode");

		try {

			if (Validator.isNumeric(statusCode)) {
				
				if (Integer.valueOf(statusCode) == 200) {
					String json = data.getString("json");
					logger.info(Logger.LOG_APPROVAL + "Response JSON = " + json);
					ServiceResponse response = (ServiceResponse) JsonSerializer.fromJson(json, ServiceResponse.class);
					String timestamp = data.getString("Timestamp");
					
					boolean macVerified = verifyMac(response, timestamp);
					logger.info("macVerified = " + macVerified);
					
					if (macVerified) {
						if (response.getReturnCode().equals("00")) {
							logger.info(Logger.LOG_APPROVAL + "Result response = Approved");
							dispatchBankApprovalResponse(response.getReturnCode());
							dispatchAction(response.getAction(), response.getServiceId(), response.getServiceVersion(), 
									statusCode, timestamp, json, provisioningManagerListener, ACTION_CMA);
						} else if(response.getReturnCode().equals("01")) {
							logger.info(Logger.LOG_APPROVAL + "Result response = Bank Rejected");
							dispatchBankApprovalResponse(response.getReturnCode());
							notifyEndListener(61442);
						} else if(response.getReturnCode().equals("99")) {
							logger.info(Logger.LOG_APPROVAL + "Result responsee = General error");
							dispatchBankApprovalResponse(response.getReturnCode());
							notifyEndListener(61442);
						} else {
							dispatchBankApprovalResponse(String.valueOf(61443));
							notifyEndListener(61443);
						}
					} else {
						dispatchBankApprovalResponse(String.valueOf(61447));
						notifyEndListener(61447);
					}
				} else {
					dispatchBankApprovalResponse(String.valueOf(61445));
					notifyEndListener(61445);
				}
			} else {
				if (statusCode.equals("Exception")) {
					dispatchBankApprovalResponse(String.valueOf(61446));
					notifyEndListener(61446);
				} else if (statusCode.equals("")) {
					dispatchBankApprovalResponse(String.valueOf(61444));
					notifyEndListener(61444);
				} else {
					// Here any other non-numeric status also ends the flow, with 61448.
					dispatchBankApprovalResponse(String.valueOf(61448));
					notifyEndListener(61448);
				}
			}

		} catch (Exception ex) {
			logger.error(Log.getStackTraceString(ex));
			dispatchBankApprovalResponse(String.valueOf(61448));
			notifyEndListener(61448);
		}
	}

	
	/**
	 * Always clears actionRunning so the next action can run, even when no end listener is
	 * registered. The listener is called once and then dropped.
	 */
	public void notifyEndListener(int resultCode){
		actionRunning = false;
		
		if(notificationListener != null) {
			notificationListener.notifyEnd(resultCode);
			notificationListener = null;
		} else{
			logger.info("notifyEndNotificationListener is null");
		}
	}

	
	/**
	 * Success means resultCode 10. On success the service is looked up by ID and its status is
	 * changed according to the action prefix: through the secure element's AID status map for SE
	 * type 0, or through the database status for SE type 1. Every call, successful or not, reports
	 * the result through JwasOperation.actionResult and clears wallet busy.
	 */
	public void performProxyAfterLaunching(int resultCode, String act, String serviceId) {
		logger.info("In performProxyAfterLaunching() of SyvovexCallback...");

		WalletInfo walletInfo = WalletInfo.getInstance();
		
		boolean success = resultCode == 10;
		String result = success ? STATUS_SUCCESS : STATUS_FAILURE;
				
		String aid ="";
		String prevStatus = null;
		String newStatus = null;
		
		if(success){
			ServiceDetailsDao dao = ServiceDetailsDao.getInstance(this.context);
			// A service ID missing from the table gives a null service, and getAid would then
			// throw.
			ServiceDetails service = dao.getServiceByServiceId(serviceId);
			
			aid = service.getAid();
			
			if(walletInfo.getSeType() == 0){
				
				try{
					//Open connection with Secure Element
					SeManager.getInstance().openServiceTimed();

					SeManager seManager = SeManager.getInstance();
					
					// The map holds each AID's status as a two-character string; AIDs not in it
					// are left alone, but the map is still written back below.
					Map<String, String> map = seManager.readAidStatusMap();
					
					if(map.containsKey(aid)){
						prevStatus = map.get(aid);
						
						// Terminate removes the AID from this same map, so the removal takes
						// effect when writeAidStatus runs.
						if(act.startsWith(ACTION_CTT)){
							resetServiceState(aid, map, serviceId);
							
						} else {
							if(act.startsWith(ACTION_CSS)){
								// Lock maps "01" to "03" and "02" to "04"; any other previous
								// status only logs a warning and keeps the map entry.
								if(prevStatus.equals("01")){
									newStatus = "03";
									//Lock applet
									map.put(aid, newStatus);
									
									//Save service status in database
									dao.updateServiceStatus(aid, Integer.valueOf(Integer.parseInt(newStatus)));
								
								} else if(prevStatus.equals("02")){
									newStatus = "04";
									//Lock applet
									map.put(aid, newStatus);
									
									//Save service status in database
									dao.updateServiceStatus(aid, Integer.valueOf(Integer.parseInt(newStatus)));									
								
								} else {
									logger.warn(Logger.LOG_STATUS_CHANGE + "Previous service status is invalid [" + prevStatus + "]");
								}
								
							} else {
								// Unlock reverses the lock mapping, "03" to "01" and "04" to "02",
								// and persists it through updateContactlessStatus rather than
								// updateServiceStatus.
								if(act.startsWith(ACTION_CRT)){
									if(prevStatus.equals("03")){
										newStatus = "01";
										//Unlock applet
										map.put(aid, newStatus);
										
										//Save contactless status in database
										updateContactlessStatus(aid, newStatus);
									
									} else if(prevStatus.equals("04")){
										newStatus = "02";
										//Unlock applet
										map.put(aid, newStatus);
										
										//Save contactless status in database
										updateContactlessStatus(aid, newStatus);

									} else {
										logger.warn(Logger.LOG_STATUS_INVALID + "Previous service status is invalid [" + prevStatus + "]");
									}
								}
							}
						}
					}
					
					//Save service details into SE application folder
					seManager.writeAidStatus(map);
					
				} catch (com.calnelio.tsm.secureElementLayer.protocol.SEException e) {
					// Failures in reading or writing the secure element are logged only; the
					// result below is still reported with the original resultCode.
					logger.error("[" + "SEException" + "] OTI: Fail to write app directory with AID [" + aid + "] and status [" 
							+ newStatus + "]");
					logger.error(Log.getStackTraceString(e));
				} catch (AppException e) {
					logger.error("[" + "SEConnectException" + "] OTI: Fail to write app directory with AID [" + aid + "]"
							+ " and status [" + newStatus + "]");
					logger.error(Log.getStackTraceString(e));
				} finally {
					//Disconnect Open connection with Secure Element
					SeManager.getInstance().disconnectTimed();
				}

			} else {
				// The database holds the status as an Integer, so Integer.parseInt("01") is 1.
				// Lock turns 1 into 3 and 2 into 4, and unlock turns 3 into 1 and 4 into 2. A null
				// status only logs a warning.
				if(walletInfo.getSeType() == 1){
					Integer serviceStatus = service.getServiceStatus();
					
					if(act.startsWith(ACTION_CTT)){
						// No map is passed, so resetServiceState skips the secure element step for
						// this SE type.
						resetServiceState(aid, null, serviceId);
						
					} else {
						if(act.startsWith(ACTION_CSS)){
							if(serviceStatus == null){
								//Log warning message
								logger.warn(Logger.LOG_STATUS_INVALID + "Service locked but cannot update service status. Previous status is invalid [" + serviceStatus + "]");
							} else {
								if(serviceStatus.intValue() == Integer.parseInt("01")){
									logger.warn(Logger.LOG_STATUS_CHANGE + "Service locked [" + "03" + "]");
									
									//Lock applet
									newStatus = "03";
									//Save service status in database
									dao.updateServiceStatus(aid, Integer.valueOf(Integer.parseInt(newStatus)));
									
								} else if(serviceStatus.intValue() == Integer.parseInt("02")){
									logger.warn(Logger.LOG_STATUS_CHANGE + "Service locked [" + "04" + "]");
									
									//Lock applet
									newStatus = "04";
									//Save service status in database
									dao.updateServiceStatus(aid, Integer.valueOf(Integer.parseInt(newStatus)));									
								
								} else {
									//Log warning message
									logger.warn(Logger.LOG_STATUS_INVALID + "Service locked but cannot update service status. Previous status is invalid [" + serviceStatus + "]");
								}
							}
						} else {
							if(act.startsWith(ACTION_CRT)){
								if(serviceStatus == null){
									//Log warning message
									logger.warn(Logger.LOG_STATUS_INVALID + "Service unlocked but cannot update service status. Previous status is invalid [" + serviceStatus + "]");
								} else {
									if(serviceStatus.intValue() == Integer.parseInt("03")){
										logger.warn(Logger.LOG_STATUS_CHANGE + "Service unlocked [" + "01" + "]");
										
										//Unlock applet
										newStatus = "01";
										//Save service status in database
										dao.updateServiceStatus(aid, Integer.valueOf(Integer.parseInt(newStatus)));
										
									} else if(serviceStatus.intValue() == Integer.parseInt("04")){
										logger.warn(Logger.LOG_STATUS_CHANGE + "Service unlocked [" + "02" + "]");
										
										//Unlock applet
										newStatus = "02";
										//Save service status in database
										dao.updateServiceStatus(aid, Integer.valueOf(Integer.parseInt(newStatus)));
									
									} else {
										//Log warning message
										logger.warn(Logger.LOG_STATUS_INVALID + "Service unlocked but cannot update service status. Previous status is invalid [" + serviceStatus + "]");
									}
								}
							}
						}
					}
				}
			}
		}
		
		// The description comes from the provisioning controller's text for the code, for both
		// success and failure.
		String resultDesc = ProvisioningController.describeResultCode(resultCode);
		
		JwasOperation.actionResult(this.context, act, result, resultDesc, resultCode, instance);
		
		walletInfo.setWalletBusy(false);
	}

	
	/**
	 * Passes the intent straight to the wallet action listener, so setWalletActionListener must
	 * have been called first.
	 */
	public void forwardCustomNotification(Intent intent) {
		logger.info("In notifyWallet() of SyvovexCallback...");
		
		walletActionListener.receviedCustomNotification(intent);
	}

	/**
	 * The action, service ID and version are read before the MAC check, so failure reports can
	 * still name the action. Only return code "00" with a verified MAC reaches dispatchAction,
	 * with CMS as caller. A non-200 status, an "Exception" or empty status, and runtime errors
	 * only clear actionRunning and report nothing.
	 */
	public void handleGetActionResult(Bundle data, ProvisioningListener delegateTarget){
		logger.info("In handleGetActionResult() of SyvovexCallback...");
		String statusCode = data.getString("statusCode");

		try {

			if (Validator.isNumeric(statusCode)) {
				
				if (Integer.valueOf(statusCode) == 200) {
					String str = data.getString("json");
					logger.info(Logger.LOG_GET_ACTION + "Response JSON = " + str);
					ServiceStatusResponse resp = (ServiceStatusResponse) JsonSerializer.fromJson(str, ServiceStatusResponse.class);

					String timestamp = data.getString("Timestamp");
					boolean macVerified = verifyMac(resp, timestamp);
					logger.info("macVerified = " + macVerified);
					
					String act = resp.getAction();
					String serviceId = resp.getServiceId();
					String serviceVersion = resp.getServiceVersion();
					
					if (macVerified) {
						if (resp.getReturnCode().equals("00")) {
							dispatchAction(act, serviceId, serviceVersion, statusCode, timestamp, str, delegateTarget, ACTION_CMS);
						} else {
							String error = "Get action stopped. Invalid response code [" + resp.getReturnCode() + "]";
							logger.info(Logger.LOG_GET_ACTION + error);
							JwasOperation.actionResult(this.context, act, STATUS_FAILURE, error, 61443, instance);
						}
					} else {
						//MAC not verified
						String error = "Get action stopped. MAC not verified.";
						logger.info(Logger.LOG_GET_ACTION + error);
						JwasOperation.actionResult(this.context, act, STATUS_FAILURE, error, 61447, instance);
					}
					
				} else {
					logger.info(Logger.LOG_GET_ACTION + "Get action stopped. Status Code != 200.");
					actionRunning = false;
				}
			} else {
				
				if (statusCode.equals("Exception")) {
					String str = data.getString("Exception");
					// The exception name is appended in brackets only when the bundle carries a
					// non-blank one.
					String exception = Validator.isBlank(str) ? "" :(" [" + str + "]");
					logger.info(Logger.LOG_GET_ACTION + "Get action stopped. Exception occurred." + exception);
					actionRunning = false;
				} else {
					if (statusCode.equals("")) {
						logger.info(Logger.LOG_GET_ACTION + "Get action stopped. Empty status code.");
						actionRunning = false;
					}
				}
			}

		} catch (Exception ex) {
			logger.info(Logger.LOG_GET_ACTION + "Get action stopped. Runtime exception occurred.");
			actionRunning = false;
		}
	}

	public void setGcmPendingActionListener(GcmStartActionListener listener){
		gcmPendingActionListener = listener;
	}
	
	/**
	 * Used once: dispatchBankApprovalResponse clears it after calling it.
	 */
	public void setBankApprovalResponseListener(SyvovexBankApprovalResponseListener listener){
		bankApprovalResponseListener = listener;
	}
	
	public void setNotificationListener(SyvovexNotificationListener listener){
		this.notificationListener = listener;
	}
	
	public void setServiceRegistrationEndCommand(ServiceRegistrationEndCommand command){
		this.serviceRegistrationEndCommand = command;
	}
	
	public void setWalletActionListener(WalletActionListener listener){
		walletActionListener = listener;
	}
	
	public void setProvisioningManagerListener(ProvisioningListener listener){
		this.provisioningManagerListener = listener;
	}

	/**
	 * Delivers the status text once, then drops the listener, so a second call only logs.
	 */
	public void dispatchBankApprovalResponse(String status){
		if(bankApprovalResponseListener != null) {
			bankApprovalResponseListener.notifyBankApprovalResponse(status);
			bankApprovalResponseListener = null;
		} else{
			logger.info("bankApprovalResponseListener is null");
		}
	}
	
	/**
	 * Stores an action that cannot run now. The listener, if set, gets a label for the action,
	 * which is empty for download. The stored counter is then incremented and the reply's JSON,
	 * timestamp and status code are saved under keys that end with the new number. For example, a
	 * counter of 2 becomes 3 and the JSON goes to "gcmPendingActionJson_3".
	 */
	public void addGcmPendingAction(String statusCode, String timestamp, String json, String act){
		logger.info("In addGcmPendingAction() of SyvovexCallback...");
		if(gcmPendingActionListener != null){
			String pendingAction = "";

			if(act.startsWith(ACTION_CSS)){
				pendingAction = "lock";
			} else if(act.startsWith(ACTION_CRT)){
				pendingAction = "unlock";
			} else if(act.startsWith(ACTION_CTT)){
				pendingAction = "terminate";
			} else if(act.startsWith(ACTION_WPR)){
				pendingAction = "walletpinreset";
			} 
			gcmPendingActionListener.createdPendingGcmStartAction(context, "GCM message arrived", pendingAction);
		}
		
		WalletParamDao walletParamDao = WalletParamDao.getInstance(this.context);
		WalletParam walletParam = walletParamDao.getByName("gcmPendingActionNum");
		int gcmPendingActionNum = 0;
		
		if(walletParam != null){
			// The counter is stored as decimal text; a non-numeric stored value makes parseInt
			// throw.
			gcmPendingActionNum = Integer.parseInt(walletParam.getParamValue());
		}
		
		gcmPendingActionNum = gcmPendingActionNum + 1;
		walletParamDao.saveWalletParam("gcmPendingActionNum", String.valueOf(gcmPendingActionNum));
		
		walletParamDao.saveWalletParam(String.format("gcmPendingActionJson_%s", String.valueOf(gcmPendingActionNum)), json);

		walletParamDao.saveWalletParam(String.format("gcmPendingActionTimestamp_%s", String.valueOf(gcmPendingActionNum)), timestamp);

		walletParamDao.saveWalletParam(String.format("gcmPendingActionCode_%s", String.valueOf(gcmPendingActionNum)), statusCode);
	}
	
	
	
	/**
	 * For SE type 0, removes the AID from the status map, reading the map from the secure element
	 * when none is passed. Only a map passed in by the caller is written back later, by that
	 * caller. It then clears status, partial PAN and expiry on the service row, and removes the
	 * default card setting when it points at this AID.
	 */
	public void resetServiceState(String aid, Map<String, String> map, String serviceId){
		//Reset applet and SE permissions
		if(WalletInfo.getInstance().getSeType() == 0){
			try{
				//Retrieve application directory
				if(map == null) map = SeManager.getInstance().readAidStatusMap();

				if(map.containsKey(aid)){
					//Remove service AID key and corresponding value from map
					map.remove(aid);
				}
			} catch(AppException ex){
				logger.error("Error retrieving records from application directory");
			}
		}

		//Reset database parameters
		ServiceDetailsDao dao = ServiceDetailsDao.getInstance(this.context);
		// A service ID missing from the table gives null, and the setters below would then throw.
		ServiceDetails service = dao.getServiceByServiceId(serviceId);
		
		//Remove initial service parameters from table
		service.setServiceStatus((Integer) null);
		service.setPartialPan(null);
		service.setExpiryDate(null);
		dao.updateService(aid, service);
		
		//Reset default parameters
		WalletParamDao walletParamDao = WalletParamDao.getInstance(this.context);
		// The default is cleared only when it names the AID being reset.
		WalletParam defaultAidParam = walletParamDao.getByName("defaultCardAid");
		String defaultAid = defaultAidParam == null ? null : defaultAidParam.getParamValue();
		
		if(!Validator.isBlank(defaultAid)){
			if(defaultAid.equals(aid)){
				walletParamDao.deleteByName("defaultCardAid");
			}
		}
	}

	public boolean isSyncPending() {
		return syncPending;
	}
	
	/**
	 * The bundle's "Process" int selects one handler, and an unknown value is ignored. For
	 * get-action results this object is passed as the provisioning delegate. Always returns false.
	 */
	public boolean dispatchMessage(Message msg) {
		logger.info("In handleMessage() of SyvovexCallback...");
		Bundle data = msg.getData();
		int process = data.getInt("Process");
		logger.info("Recevied message: Process = " + process + " with status code [" + data.getString("statusCode") + "]");
		
		switch(process){
			case PROCESS_GCM_REGISTRATION:
				handleGcmRegistrationResult(data);
				break;
				
			case PROCESS_SERVICE_PRE_REGISTRATION:
				handleServicePreRegistrationResult(data);
				break;
				
			case PROCESS_GET_ACTION:
				handleGetActionResult(data, this);
				break;
				
			case PROCESS_PIN_RESET:
				handlePinResetResult(data);
				break;
				
			case PROCESS_KEY_UPDATE:
				handleKeyUpdateResult(data);
				break;
				
			case PROCESS_RETURN_ACTION:
				handleReturnActionResult(data);
				break;
				
			case PROCESS_APPROVAL:
				handleApprovalResult(data);
				break;
		}
		
		return false;
	}
	/******** Override functions *********/
	
	@Override
	public void notifyEnd(int resultCode) {
		// Only logs; end results meant for the app go through notifyEndListener instead.
		logger.info("In notifyEnd() of SyvovexCallback...");
	}
	
	/**
	 * Only logs the call; progress codes are not forwarded.
	 */
	@Override
	public void notifyProgress(int progressCode) {
		logger.info("In notifyProgress() of SyvovexCallback...");
	}
	
	/**
	 * Pin reset reports the exact text ACTION_WPR from handlePinResetResult, so equals is used
	 * here. It counts as success only with 57345, the success code set there. Every other action
	 * goes to performProxyAfterLaunching with its full action string.
	 */
	@Override
	public void proxyAfterLaunching(int resultCode, String act, String serviceId) {
		logger.info("In proxyAfterLaunching() of SyvovexCallback...");
		if(act.equals(ACTION_WPR)){
			logger.info("Finished action = " + act + " with result code [" + resultCode + "]");
			notifyEndListener(resultCode);
			if(resultCode == 57345){
				walletActionListener.finishedWalletPinReset(true);
			} else {
				walletActionListener.finishedWalletPinReset(false);
			}
		} else {
			logger.info("Finished action = " + act + " with result code [" + resultCode + "] and service id [" + serviceId + "]");
			performProxyAfterLaunching(resultCode, act, serviceId);
		}
	}
	
	/**
	 * Opens the secure element before provisioning when the SE type is 0 or the action is pin
	 * reset and it is not already connected. An open failure is only printed, so launching
	 * continues.
	 */
	@Override
	public void proxyBeforeLaunching(String act) {
		logger.info("In proxyBeforeLaunching() of SyvovexCallback...");
		
		if((WalletInfo.getInstance().getSeType() == 0) || act.startsWith(ACTION_WPR)){
			SeManager seManager = SeManager.getInstance();
			if(!seManager.isSeConnected()){
				try {
					seManager.openService();
				} catch (AppException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
