/*
 * Acts as the wallet SDK's single entry point: a lazily created singleton that ties together the
 * secure element (SE) connection, the wallet PIN, card provisioning, payments, GCM push
 * registration and the stored wallet parameters. setWalletProperties loads configuration into
 * WalletInfo and the WalletParamDao table, and the constructor then reads it and registers a
 * receiver for registration broadcasts. performStartupCheck connects the SE, and isSeValid then
 * checks the stored SE id, the PIN state and the registration id. Card actions build a
 * provisioning URL from the stored tsmProvisioningUrl and hand it to ProvisioningController, whose
 * result returns through proxyAfterLaunching, routed by the currentAction field.
 */
package com.syvovex.wallet.api;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.app.shared.core.error.AppException;
import com.syvovex.core.log.Logger;
import com.syvovex.util.DateUtils;
import com.syvovex.util.StringUtils;
import com.syvovex.util.Validator;
import com.syvovex.wallet.cache.PopulateTables;
import com.syvovex.wallet.cache.SavedServiceDbHelper;
import com.syvovex.wallet.cache.ServiceDetailsDao;
import com.syvovex.wallet.cache.WalletDbInitializer;
import com.syvovex.wallet.cache.WalletParamDao;
import com.syvovex.wallet.common.SyvovexCallback;
import com.syvovex.wallet.common.ServiceConfig;
import com.syvovex.wallet.common.WalletProperties;
import com.syvovex.wallet.common.WalletStatus;
import com.syvovex.wallet.domain.SavedService;
import com.syvovex.wallet.domain.ServiceDetails;
import com.syvovex.wallet.domain.WalletParam;
import com.syvovex.wallet.jwas.JwasOperation;
import com.syvovex.wallet.notification.gcm.GcmRegistrationManager;
import com.syvovex.wallet.object.constant.SyvovexConstants;
import com.syvovex.wallet.object.domain.CardInfo;
import com.syvovex.wallet.object.domain.Service;
import com.syvovex.wallet.object.domain.TransactionLog;
import com.syvovex.wallet.object.domain.WalletInfo;
import com.syvovex.wallet.object.listener.InitializationEndListener;
import com.syvovex.wallet.object.listener.InitializeEndCommand;
import com.syvovex.wallet.object.listener.SyvovexBankApprovalResponseListener;
import com.syvovex.wallet.object.listener.SyvovexCounterResetListener;
import com.syvovex.wallet.object.listener.SyvovexNotificationListener;
import com.syvovex.wallet.object.listener.SyvovexPaymentListener;
import com.syvovex.wallet.object.listener.SyvovexUserNotificationListener;
import com.syvovex.wallet.object.listener.ServiceRegistrationEndCommand;
import com.syvovex.wallet.object.listener.WalletActionListener;
import com.syvovex.wallet.payment.PaymentManager;
import com.syvovex.wallet.payment.PaymentStateListener;
import com.syvovex.wallet.pin.WalletPin;
import com.syvovex.wallet.pin.WalletPinManager;
import com.syvovex.wallet.provisioningProxy.ProvisioningController;
import com.syvovex.wallet.provisioningProxy.ProvisioningListener;
import com.syvovex.wallet.secureelement.SeManager;
import com.syvovex.wallet.secureelement.TsmRequestFactory;
import com.syvovex.wallet.tsm.CounterResetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the payment, provisioning-proxy and initialization-end callbacks so that it can pass
 * itself to PaymentManager, CounterResetManager, SeManager and ProvisioningController. Their
 * completion calls (paymentEnd, endCounterReset, proxyAfterLaunching, notifyInitializationEnd)
 * land back on this single instance.
 */
public class Syvovex implements SyvovexConstants, PaymentStateListener, ProvisioningListener, InitializationEndListener {

	/**
	 * Set on the first getInstance call and kept afterwards, so the Context of that first call is
	 * the one every later method uses.
	 */
	private static Syvovex instance = null;
	private Context context;
	/**
	 * Guards refreshWalletPinState so that isSeValid reads the PIN version and enable flag from
	 * the SE only once; shutdown clears it so the next isSeValid reads them again.
	 */
	private boolean walletPinInitialized;
	/**
	 * regIdChecked and regIdCheckResult cache the outcome of isRegIdValid, so later isSeValid
	 * calls reuse the first result instead of asking the SE again; shutdown clears only
	 * regIdChecked, which forces a fresh check.
	 */
	private boolean regIdChecked;
	private int regIdCheckResult;
	private Logger logger = Logger.getInstance(getClass());
	/**
	 * Passed to every startProvisioning call and written to the log by logSystemInfo.
	 */
	private static final String sdkVersion = "2.3.2";
	/**
	 * Assigned only by downloadCard, terminateCard and runPendingGcmAction, and read by
	 * proxyAfterLaunching to decide how a provisioning result is reported. No other code resets
	 * it, so it keeps the last action that was set.
	 */
	private CardAction currentAction;
	private GcmAndJwasRegistrationReceiver registrationReceiver;
	private WalletActionListener walletActionListener;
	/**
	 * Remembered by downloadCard so that finishServiceDownload can look the service up by id when
	 * provisioning reports result code 10.
	 */
	private String downloadServiceId;
	/**
	 * Saved by downloadCard and terminateCard and handed to SyvovexCallback in
	 * proxyAfterLaunching, because the provisioning result arrives later on a different call.
	 */
	private SyvovexNotificationListener notificationListener;
	/**
	 * Success flag from notifyInitializationEnd, kept so that initEndCommand can receive it once
	 * pending GCM actions have run.
	 */
	private boolean initSuccess;
	
	/**
	 * Set by performStartupCheck and updateSeType. It is executed once and then cleared, either by
	 * runPendingGcmAction when nothing is pending or by proxyAfterLaunching after a replayed GCM
	 * action.
	 */
	private InitializeEndCommand initEndCommand;
	/**
	 * Written to the SE as the registration id in isSeValid before GCM registration is started
	 * again.
	 */
	private static final String unsetPinValue = "FFFFFFFFFFFFFFFFFFFF";
	
	/**
	 * Runs once, from getInstance. The language is applied from the stored or default setting, the
	 * IMEI is saved, SE info is restored and the registration and busy flags are reset before the
	 * receiver is registered.
	 */
	private Syvovex (Context context) {
		this.context = context;
		WalletInfo walletInfo = WalletInfo.getInstance();
		WalletProperties walletProperties = WalletProperties.getInstance();
		logSystemInfo();
		logger.info("walletInfo=" + walletInfo.toString());
		// Reads the default language from WalletProperties, which setWalletProperties initializes,
		// so that static call is expected before the first getInstance.
		this.applyLanguage(walletProperties.getWalletDefaultLanguage());
		this.saveImei(context);
		WalletStatus walletStatus = WalletStatus.getInstance(context);
		walletStatus.restoreSeInfo();
		walletInfo.setRegIdChecked(false);
		walletInfo.setRegIdValid(false);
		walletInfo.setWalletBusy(false);
		// Storing false makes isSeValid return 45075 until notifyInitializationEnd stores true.
		setStartupCheckFinished(false);
		// Listens for the two separate GCM and JWAS finished broadcasts and turns each one into
		// the combined broadcast that the app waits for.
		registrationReceiver = new GcmAndJwasRegistrationReceiver(this, null);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.syvovex.wallet.gcm.actions_GCM_REG_FINISHED");
		filter.addAction("com.syvovex.wallet.gcm.actions_JWAS_REG_FINISHED");
		this.context.registerReceiver(registrationReceiver, filter);
	}
	
	/**
	 * Returns 45057 when SeManager.connect completes without throwing and 45058 otherwise;
	 * exceptions are logged and not rethrown. With forceCreateService false, connect is skipped
	 * when the SE is already connected. Both callers in this class pass true.
	 */
	private int connectSeType(int seType, boolean forceCreateService) {
		int result = 45058;
		try {
			SeManager seManager = SeManager.getInstance();
			if (forceCreateService) {
				seManager.connect(seType);
			}
			else {
				if (!seManager.isSeConnected()) {
					seManager.connect(seType);
				}
			}
			// Reached only when no connect call threw; a skipped connect also counts as 45057.
			result = 45057;
		} catch (AppException e) {
			logger.error("[SESecurityException] Fail to connect SE (SE Type = "
					+ seType + ") - " + Log.getStackTraceString(e));
		} catch (Exception e) {
			logger.error("[Exception] Fail to connect SE (SE Type = "
					+ seType + ") - " + Log.getStackTraceString(e));

		}
		return result;

	}
	/**
	 * Appends serviceID, serviceVersion and action=LOCK to the stored provisioning URL, so
	 * serviceId "S1" with version "2" adds "?serviceID=S1&serviceVersion=2&action=LOCK".
	 * Provisioning starts with action code "CSS" and the method returns 0; a URL that fails
	 * validation returns 53272. currentAction is not changed here, so proxyAfterLaunching routes
	 * the result by the last action set.
	 */
	private int lockCard(SyvovexNotificationListener notificationListener, SyvovexUserNotificationListener listener, String serviceId, String serviceVersion) {
		int result = 53272;
		WalletParamDao walletParamDao = WalletParamDao.getInstance(context);
		WalletParam tsmProvisioningUrl = walletParamDao.getByName("tsmProvisioningUrl");
		String urlValue = tsmProvisioningUrl.getParamValue() + "?serviceID=" + serviceId + "&serviceVersion=" + serviceVersion + "&action=LOCK";
		logger.info("URL=" + urlValue);
		
		if (Validator.isBlank(urlValue)) {
			logger.info("URL should not be empty.");
		}
		else if (!Validator.isUrl(urlValue)) {
			logger.info("Invalid URL.");
		}
		else {
			// The controller gets this instance through attachContext, so proxyBeforeLaunching and
			// proxyAfterLaunching are called around the provisioning run.
			ProvisioningController controller = ProvisioningController.createInstance(notificationListener, listener);
			controller.attachContext(this, context);
			controller.startProvisioning("CSS", serviceId, urlValue, getWalletSdkVersion());
			result = 0;
		}
		return result;
	}
	/**
	 * Builds the suffix that showAlertDialog appends to a message: 45058 gives " [45058]" and null
	 * gives an empty string.
	 */
	private String formatResultSuffix(Integer suffix) {
		return suffix != null ? " [" + suffix + "]" : "";
	}
	/**
	 * Adding 0x100 forces three hex digits, and substring(1) keeps the last two, so each byte
	 * yields exactly two characters. Byte 0x0A becomes 0x10A, "10a", then "0a", and the whole
	 * string is upper-cased at the end to "0A".
	 */
	private static String toHexString(byte[] b) {
		String result = "";
		for (int i = 0; i < b.length; i++) {
			result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
		}
		return result.toUpperCase();
	}

	/**
	 * Builds the card list for an SE of type 0. When isServiceDetailsSet is "true", statuses come
	 * from the database and are pushed into SeManager; otherwise they are read from the SE
	 * application directory. Each AID is then merged with its database row, written back with
	 * updateServiceByCardInfo and added to the result, and the flag is finally stored as "true" so
	 * the next call takes the database path.
	 */
	private List<CardInfo> loadCardInfos(WalletParam isServiceDetailsSet) {
		List<CardInfo> cardInfos = new ArrayList<CardInfo>();
		WalletParamDao walletParamDao = WalletParamDao.getInstance(context);
		SeManager seManager = SeManager.getInstance();
		try {
			ServiceDetailsDao serviceDetailsDao = ServiceDetailsDao.getInstance(context);
			Map<String, String> aidStatusMap = new Hashtable<String, String>();
			// Statuses are kept as two-digit strings; leftPadZeros turns status 3 into "03", which
			// matches the format read from the application directory.
			if (isServiceDetailsSet.getParamValue().equals("true")) {
				logger.info(Logger.TAG_SERVICE + "Retrieving services from database...");
				List<ServiceDetails> sdList = serviceDetailsDao.getAllServices();
				logger.info(Logger.TAG_SERVICE +"serviceDetailsList = " + sdList);
				for (ServiceDetails sd : sdList) {
					// Rows with a null status are left out of the map, so those services produce
					// no card.
					if (sd.getServiceStatus() != null) {
						aidStatusMap.put(sd.getAid(), StringUtils.leftPadZeros(sd.getServiceStatus().toString(), 2));
					}
				}
				seManager.setAidStatusMap(aidStatusMap);
			}
			else {
				// Only the directory path opens the SE, which is why only that path calls
				// disconnectTimed after the loop.
				seManager.openServiceTimed();
				logger.info(Logger.TAG_SERVICE + "Retrieving services from application directory...");
				aidStatusMap = seManager.readAidStatusMap();
			}
			logger.info(Logger.TAG_SERVICE + "aidStatusMap = " + aidStatusMap);
			for (String aid : aidStatusMap.keySet()) {
				CardInfo cardInfo = new CardInfo();
				ServiceDetails sd = serviceDetailsDao.getServiceByAid(aid);
				if (isServiceDetailsSet.getParamValue().equals("true")) {
					cardInfo.setInstanceAid(aid);
					cardInfo.setPartialPan(sd.getPartialPan());
					cardInfo.setExpiryDate(sd.getExpiryDate());
					cardInfo.setCustomerSupportPhoneNumber(sd.getCustomerSupportPhoneNumber());
				}
				else {
					// Directory entries with status "03" or "04" are not read from the card; they
					// get "Unknown" for PAN and expiry date, while other entries are read from the
					// applet.
					if (aidStatusMap.get(aid).equals("03") || aidStatusMap.get(aid).equals("04")) {
						cardInfo.setInstanceAid(aid);
						cardInfo.setPartialPan("Unknown");
						cardInfo.setExpiryDate("Unknown");
					}
					else {
						cardInfo = SeManager.getInstance().getAidCardInfo(aid);
					}
				}
				// A card without an instance AID is logged and skipped, so it is neither written
				// to the database nor returned.
				if (cardInfo.getInstanceAid() == null) {
					logger.warn(Logger.TAG_SERVICE + "Service with AID [" + aid + "] not found");
				}
				else {
					logger.info(Logger.TAG_SERVICE + "Service with AID [" + aid + "] found");
					cardInfo.setHolderName(sd.getHolderName());
					// Converts the two-digit status back to a number, so "03" is stored as 3.
					cardInfo.setServiceContactlessStatus(Integer.parseInt(aidStatusMap.get(aid)));
					cardInfo.setServiceLogoName(sd.getServiceLogoName());
					cardInfo.setServiceIdentifier(sd.getServiceId());
					cardInfo.setServiceVersion(sd.getServiceVersion());
					cardInfo.setServiceName(sd.getServiceName());
					logger.info(Logger.TAG_SERVICE + "cardInfo = " + cardInfo);
					serviceDetailsDao.updateServiceByCardInfo(aid, cardInfo);
					cardInfos.add(cardInfo);
				}
			}
			if (!isServiceDetailsSet.getParamValue().equals("true")){
				seManager.disconnectTimed();
			}
			// Reached only when the loop finishes without an exception; after a failure the flag
			// keeps its old value and the next call takes the same path again.
			walletParamDao.saveWalletParam("isServiceDetailsSet", "true");

		} catch (AppException e) {
			logger.info("[SEConnectException] Fail to get list applications");
			logger.error(Log.getStackTraceString(e));
		} catch (Exception e) {
			logger.info("[Exception] Fail to get list applications");
			logger.error(Log.getStackTraceString(e));
		}
		return cardInfos;

		
	}
	/**
	 * Called from the constructor so that each session's log starts with the device build fields
	 * and the SDK version.
	 */
	private void logSystemInfo() {
		logger.info("---- System Information ----");
		logger.info("os.version  = " + System.getProperty("os.version"));
		logger.info("VERSION     = " + android.os.Build.VERSION.RELEASE);
		logger.info("DEVICE      = " + android.os.Build.DEVICE);
		logger.info("MODEL       = " + android.os.Build.MODEL);
		logger.info("PRODUCT     = " + android.os.Build.PRODUCT);
		logger.info("BRAND       = " + android.os.Build.BRAND);
		logger.info("DISPLAY     = " + android.os.Build.DISPLAY);
		logger.info("CPU_ABI     = " + android.os.Build.CPU_ABI);
		logger.info("CPU_ABI2    = " + android.os.Build.CPU_ABI2);
		logger.info("UNKNOWN     = " + android.os.Build.UNKNOWN);
		logger.info("HARDWARE    = " + android.os.Build.HARDWARE);
		logger.info("ID          = " + android.os.Build.ID);
		logger.info("MANUFACTURER= " + android.os.Build.MANUFACTURER);
		logger.info("USER        = " + android.os.Build.USER);
		logger.info("HOST        = " + android.os.Build.HOST);
		logger.info("---- End of System Information ----");
		logger.info("---- SDK Information ----");
		logger.info("VERSION     = " + getWalletSdkVersion());
		logger.info("---- End of SDK Information ----");
		
	}
	/**
	 * Acts only on result code 10. On an SE of type 0 it adds the AID to the application directory
	 * with status "01" and reads the card from the applet. On type 1 it copies PAN and expiry from
	 * the applet into the database details when the AID is selectable. The resulting card is
	 * stored with status 1, and the SE is closed in the finally block.
	 */
	private void finishServiceDownload(int resultCode, String serviceId) {
		SeManager seManager = SeManager.getInstance();
		if (resultCode == 10) {
			ServiceDetailsDao serviceDetailsDao = ServiceDetailsDao.getInstance(context);
			ServiceDetails serviceDetails = serviceDetailsDao.getServiceByServiceId(serviceId);
			String aid = serviceDetails.getAid();
			logger.info("Successfully downloaded service with serviceId [" + serviceId + "] and aid [" + aid + "]");
			CardInfo newCardInfo = null;
			try {
				seManager.openServiceTimed();
				if (WalletInfo.getInstance().getSeType() == 0) {
					Map<String, String> aidStatusMap = seManager.readAidStatusMap();
					// put either adds the new AID or overwrites its previous status with "01".
					aidStatusMap.put(aid, "01");
					try {
						int writeResult = seManager.writeAidStatus(aidStatusMap);
						logger.info("Write new service to app directory result: " + writeResult);
					} catch (com.calnelio.tsm.secureElementLayer.protocol.SEException e) {
						logger.error("[SEException] OTI: Failed to write to app directory with AID [" + aid + "] and status [01]");
						logger.error(Log.getStackTraceString(e));
					}
					// Runs even if the directory write failed, because that SEException is caught
					// and only logged.
					newCardInfo = seManager.getAidCardInfo(aid);
				}
				else if (WalletInfo.getInstance().getSeType() == 1) {
					try {
						if (seManager.isAidSelectable(aid)) {
							newCardInfo = serviceDetails.toCardInfo();
							CardInfo tempCardInfo = seManager.readCardInfo(serviceDetails.getServiceName(), aid, serviceDetails.getPaymentType());
							newCardInfo.setPartialPan(tempCardInfo.getPartialPan());
							newCardInfo.setExpiryDate(tempCardInfo.getExpiryDate());
						}
					} catch (com.calnelio.tsm.apdu.model.PayappException e) {
						logger.error("[AppletException] UICC: Failed to get service details with AID [" + serviceDetails.getAid() + "]");
						logger.error(Log.getStackTraceString(e));
					} catch (com.calnelio.tsm.secureElementLayer.protocol.SEException e) {
						logger.error("[SEException] UICC: Failed to get service details with AID [" + serviceDetails.getAid() + "]");
						logger.error(Log.getStackTraceString(e));
					} catch (Exception e) {
						logger.error("[Exception] UICC: Failed to get service details with AID [" + serviceDetails.getAid() + "]");
						logger.error(Log.getStackTraceString(e));
					}
				}
				// Skipped when the SE type is neither 0 nor 1, when the AID was not selectable, or
				// when reading it failed, so the database row then keeps its earlier status.
				if (newCardInfo != null && !Validator.isBlank(newCardInfo.getInstanceAid())) {
					newCardInfo.setServiceContactlessStatus(Integer.parseInt("01"));
					serviceDetailsDao.updateServiceByCardInfo(aid, newCardInfo);
				}
				// With list-service-download enabled, the downloaded service is removed from the
				// saved list so that getAllDownloadServices no longer offers it.
				if (WalletProperties.getInstance().isListServiceDownload()) {
					SavedServiceDbHelper.getInstance(context).deleteByServiceId(serviceId);
				}
			} catch (AppException e) {
				logger.error("[SEConnectException] Erorr occurred in finishedServiceDownload");
				logger.error(Log.getStackTraceString(e));
			} finally {
				seManager.disconnectTimed(); // the payment applet closed the SIM connection under it: the next access opens it again
			}
		}
	}
	private void saveImei(Context context) {
		WalletInfo walletInfo = WalletInfo.getInstance();
		TelephonyManager telephonyManager = ((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE));
		// TelephonyManager.getDeviceId needs the READ_PHONE_STATE permission; from Android 10 it
		// is refused to ordinary apps, and no IMEI is stored.
		try {
			walletInfo.setImei(telephonyManager.getDeviceId());
		} catch (SecurityException e) {
			logger.warn("IMEI not available: " + e.getMessage());
		}
		// The "imei" parameter is written only when an IMEI was read, so a null IMEI leaves any
		// earlier stored value in place.
		WalletParamDao walletParamDao = WalletParamDao.getInstance(this.context);
		if (walletInfo.getImei() != null) {
			walletParamDao.saveWalletParam("imei", walletInfo.getImei());
		}
	}
	

	/**
	 * Creates a controller from the two listeners and stops provisioning on it; nothing is started
	 * here.
	 */
	public void runProvisioningProxy(SyvovexNotificationListener notificationListener, SyvovexUserNotificationListener listener){
		ProvisioningController provisioningProxy = ProvisioningController.createInstance(notificationListener, listener);
		provisioningProxy.stopProvisioning();
	}
	/**
	 * The stored "language" parameter takes precedence over the default from properties. A value
	 * with a hyphen is split into language and country, so "zh-TW" becomes Locale("zh", "TW") and
	 * "en" becomes Locale("en"); parts after a second hyphen are ignored. The locale is applied to
	 * the application's resource configuration.
	 */
	private void applyLanguage(String walletDefaultLanguage) {
		Resources resources = context.getResources();
		Configuration configuration = resources.getConfiguration();
		WalletInfo walletInfo = WalletInfo.getInstance();
		WalletParamDao walletParamDao = WalletParamDao.getInstance(context);
		WalletParam walletParam = walletParamDao.getByName("language");
		if (walletParam == null) {
			walletInfo.setLanguage(walletDefaultLanguage);
		}
		else {
			walletInfo.setLanguage(walletParam.getParamValue());
		}
		String walletLanguage = WalletInfo.getInstance().getLanguage();
		if (walletLanguage.indexOf('-') != -1) {
			String[] languageCountry = walletLanguage.split("-");
			// substring(0) returns the whole country part unchanged.
			configuration.locale = new Locale(languageCountry[0], languageCountry[1].substring(0));
		}
		else {
			configuration.locale = new Locale(walletLanguage);
		}
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}
	/**
	 * Applies a locale to the resources without saving it; setLanguage calls this and also stores
	 * the combined value.
	 */
	private void updateLocale(String lang, String locale) {
		Locale lc = new Locale(lang, locale);
		Resources res = context.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = lc;
		res.updateConfiguration(conf, dm);
	}
	/**
	 * Copies the raw service properties resource to a temporary file and compares its MD5
	 * with the one stored before.
	 * @return true if the properties changed or no comparison was possible
	 */
	private static boolean copyPropertiesIfChanged(Context context, int id) {
     
        // isChanged starts as true, so any exception before the comparison makes the caller treat
        // the properties as changed and reload the service configuration.
        InputStream serviceProperties = null;
        FileOutputStream out = null;
        boolean isChanged = true;
        
        // The copy is written to a "properties" folder inside the app's files directory and is
        // created if it is missing.
        String path = context.getFilesDir() + File.separator + "properties";
        File f = new File(path);
                        
        if (!f.exists()) {
                f.mkdirs();
        }
        
        path = f.getAbsolutePath() +  File.separator + "service.properties";
        f = new File(path);
        
        if (!f.exists()) {                            
            try {
                f.createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
    	}
        
        // Copies the raw resource in 1 KB blocks; the loop ends when read returns 0 or -1.
        try {
                serviceProperties = context.getResources().openRawResource(id);
                out = new FileOutputStream(f.getAbsolutePath());
                byte[] buf = new byte[1024];
                int len;
                while ((len = serviceProperties.read(buf)) > 0)
                {
                        out.write(buf, 0, len);
                }
        } catch(FileNotFoundException fe){
                fe.printStackTrace();
        } catch(IOException ie){
                ie.printStackTrace();
        } finally {
                try {
                        serviceProperties.close();
                        out.close();
                } catch (IOException e) {
                        e.printStackTrace();
                }
        }
        
        // A second pass reads the copied file back and feeds it through MD5 in 1 KB blocks; -1
        // ends the loop and a zero-length read adds nothing.
        InputStream issStream = null;
        try{
                issStream = new FileInputStream(path);
                byte[] buffer = new byte[1024];
                MessageDigest md = MessageDigest.getInstance("MD5");
                int numRead = 0;
               
                while (numRead != -1) {
                        numRead =  issStream.read(buffer);
                        if (numRead > 0)
                                md.update(buffer, 0, numRead);
                }
                byte [] md5Bytes = md.digest();
                // The temporary copy is deleted as soon as the digest is taken; only the hex
                // digest is kept, under "servicePropertiesMd5".
                f.delete();
                String finalPropertiesMD5 = toHexString(md5Bytes);
                WalletParamDao walletParamDao = WalletParamDao.getInstance(context);
                WalletParam oldWalletParam = walletParamDao.getByName("servicePropertiesMd5");
                // On the first run there is nothing stored to compare with, so the digest is saved
                // and isChanged stays true.
                if(oldWalletParam == null) {
                	walletParamDao.saveWalletParam("servicePropertiesMd5", finalPropertiesMD5);
                }
                else {
                	String oldPropertiesMD5 = oldWalletParam.getParamValue();
                	// The new digest is stored before the comparison, so the next call compares
                	// against this one.
                	walletParamDao.saveWalletParam("servicePropertiesMd5", finalPropertiesMD5);
                	isChanged = !(finalPropertiesMD5.equals(oldPropertiesMD5));	
                }
                
        }catch(Exception e){
                e.printStackTrace();
        }finally{
                if(issStream != null){
                        try {
                                issStream.close();
                        } catch (Exception e) {
                                e.printStackTrace();
                        }
                }
        }
        
        return isChanged;
	}
	/**
	 * Deletes children depth first before the directory itself, because File.delete fails on a
	 * non-empty directory. The first child that cannot be deleted stops the walk and returns
	 * false, leaving the remaining entries in place.
	 */
	private static boolean deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory != null) {
			if (fileOrDirectory.isDirectory()) {
				String[] children = fileOrDirectory.list();
				for (int i = 0; i < children.length; i++) {
					boolean bRet = deleteRecursive(new File(fileOrDirectory,
							children[i]));
					if (!bRet) {
						return false;
					}
				}
			}
		}
		return fileOrDirectory.delete();
	}

	/**
	 * Opens the SE and asks WalletPinManager to set the enable flag on the card; only result 36864
	 * returns true. The SE is left open, and enableWalletPin closes it with disconnectTimed after
	 * this call.
	 */
	private boolean setPinEnableOnSe(boolean isWalletPinEnable) {
		logger.info("In setWalletPinEnable() of Syvovex...");
		SeManager seManager = SeManager.getInstance();
		seManager.openServiceTimed();
		int setPinEnableResult = WalletPinManager.getInstance().setPinEnabledOnCard(isWalletPinEnable);
		logger.info("setPinEnableResult(" + isWalletPinEnable + ")=" + String.valueOf(setPinEnableResult));
		boolean result = false;
		switch (setPinEnableResult) {
		case 36864:
			result = true;
			break;
		default:
			result = false;
			break;
	
		}
		return result;
	}

	/**
	 * Same flow as lockCard but with action=UNLOCK in the URL and action code "CRT"; it returns 0
	 * once provisioning starts and 53272 for a URL that fails validation.
	 */
	private int unlockCard(SyvovexNotificationListener notificationListener, SyvovexUserNotificationListener listener, String serviceId, String serviceVersion) {
		int result = 53272;
		WalletParamDao walletParamDao = WalletParamDao.getInstance(context);
		WalletParam tsmProvisioningUrl = walletParamDao.getByName("tsmProvisioningUrl");
		String urlValue = tsmProvisioningUrl.getParamValue() + "?serviceID=" + serviceId + "&serviceVersion=" + serviceVersion + "&action=UNLOCK";
		logger.info("URL=" + urlValue);
		if (Validator.isBlank(urlValue)) {
			logger.info("URL should not be empty.");
		}
		else if (!Validator.isUrl(urlValue)) {
			logger.info("Invalid URL.");
		}
		else {
			ProvisioningController controller = ProvisioningController.createInstance(notificationListener, listener);
			controller.attachContext(this, context);
			controller.startProvisioning("CRT", serviceId, urlValue, getWalletSdkVersion());
			result = 0;
		}
		return result;
	}
	/**
	 * Called once per instance from isSeValid. A PIN version of 49206 is stored as "0000"; any
	 * other value is turned into four hex digits, so 256 gives "0100" and 272 gives "0110".
	 * Version "0100" reads the enable flag from the database, any other version asks the SE. A
	 * stored walletReady of "false" then forces the flag to true.
	 */
	private void refreshWalletPinState(){
		WalletInfo walletInfo = WalletInfo.getInstance();
		int walletPinStatus = getWalletPinVersion();
		boolean walletPinEnable = false;
		if(walletPinStatus != 49206){
			String walletPinVersionInHex = Integer.toHexString(walletPinStatus);
			// Integer.toHexString drops leading zeros, so 256 gives "100", which leftPadZeros
			// restores to "0100", the form that enableWalletPin and setWalletPinEnable compare
			// against.
			walletPinVersionInHex = StringUtils.leftPadZeros(walletPinVersionInHex, 4);	
			logger.info("walletPinVersionInHex = " + walletPinVersionInHex);
			walletInfo.setWalletPinVersionNo(walletPinVersionInHex);
		}else{
			logger.info("failed to get wallet PIN, walletPinVersionInHex = 0000");
			walletInfo.setWalletPinVersionNo("0000");
		}
		if (walletInfo.getWalletPinVersionNo().equals("0100")) {
			walletPinEnable = readWalletPinEnabled();
			walletInfo.setWalletPinEnable(walletPinEnable);
		} else {
			walletPinEnable = isWalletPinEnableFromSe();
			walletInfo.setWalletPinEnable(walletPinEnable);
		}
		logger.info("walletPinEnabled = " + walletInfo.isWalletPinEnable());
		
		WalletParamDao walletParamDao = WalletParamDao.getInstance(context);
		// The walletReady parameter must already exist, since getParamValue is called on the
		// lookup result without a null check.
		String walletReady = walletParamDao.getByName("walletReady").getParamValue();
		if(walletReady.equals("false")){
			logger.info("[WALLET_REGISTRATION] walletPinEnabled set to true");
			walletInfo.setWalletPinEnable(true);
		}
	}

	/**
	 * Stored as the string "true" or "false" under "isAfterPerformStartCheck", which
	 * isFinishedPerformStartupCheck parses back.
	 */
	private void setStartupCheckFinished(boolean isFinishedPerformStartupCheck) {
		logger.info("In setIsFinishedPerformStartupCheck() of Syvovex...");
		WalletParamDao walletParamDao = WalletParamDao.getInstance(context);
		walletParamDao.saveWalletParam("isAfterPerformStartCheck", String.valueOf(isFinishedPerformStartupCheck));
	}
	/**
	 * Returns 53256 only when the SE holds a registration-id hash equal to the hash of the stored
	 * gcmRegId. It returns 26900 when the PIN status is 40963 or 40965, when no gcmRegId is
	 * stored, or when the SE reports 26900, and 53257 on a hash mismatch. isSeValid re-registers
	 * with GCM for 26900 and 53257 and returns 45058 for any other value.
	 */
	private int isRegIdValid() {
		int status = 53257;
		logger.info("In isRegIdValid of Syvovex...");
		int walletPinStatus = this.getWalletPinStatus();
		switch(walletPinStatus){
			case 40963:
			case 40965:
				logger.info("PIN not set or error, do not get reg ID from SE");
				status = 26900;
				break;
			default:
				// The default label holds every PIN status other than the two above, so only those
				// two skip the SE lookup.
				WalletParamDao walletParamDao = WalletParamDao.getInstance(context);
				WalletParam gcmRegId = walletParamDao.getByName("gcmRegId");
				if (gcmRegId == null || Validator.isBlank(gcmRegId.getParamValue())) {
					status = 26900;
					break;
				}
				String localRegId = gcmRegId.getParamValue();
				WalletPinManager pinManager = WalletPinManager.getInstance();
				int registrationResult = pinManager.getRegistrationId();
				switch (registrationResult) {
					case 26900:
						logger.info("isRegIdValid() - Registration ID not exist");
						status = 26900;
						break;
					case 36864:
						// The SE hash is read from WalletInfo after getRegistrationId returns
						// 36864 and is compared with the hash of the locally stored ID. Only a
						// match persists seType and seId and yields 53256. A mismatch or a null SE
						// hash keeps the initial 53257. SE results other than 26900 and 36864 give
						// 45058.
						WalletInfo walletInfo = WalletInfo.getInstance();
						String seRegIdHash = walletInfo.getRegIdHashFromSe();
						String walletRegIdHash = pinManager.hashData(localRegId);
						logger.info("seRegIdHash     = " + seRegIdHash);
						logger.info("walletRegIdHash = " + walletRegIdHash);
						if(seRegIdHash != null && seRegIdHash.equals(walletRegIdHash)){
							walletParamDao.saveWalletParam("seType", walletInfo.getSeType().toString());
							walletParamDao.saveWalletParam("seId", walletInfo.getSeId());
							status = 53256;
						}
						break;
					default:
						status = 45058;
						break;
				}
				break;
		}
		return status;
	}
	/**
	 * Uses the untimed disconnect; any exception is logged and not rethrown, so shutdown always
	 * completes.
	 */
	private void releaseSeResources(){
		try {
			SeManager.getInstance().disconnect();
		} catch (Exception e) {
			logger.error("[Exception] Fail to disconnect SE - " + Log.getStackTraceString(e));
		}
	}
	/**
	 * A missing "walletPinEnabled" parameter is created as "false" and false is returned; only the
	 * exact value "true" yields true.
	 */
	private boolean readWalletPinEnabled(){
		boolean result = false;
		WalletParamDao walletParamDao = WalletParamDao.getInstance(context);
		WalletParam walletPinEnableState = walletParamDao.getByName("walletPinEnabled");
		if(walletPinEnableState == null) {
			walletParamDao.saveWalletParam("walletPinEnabled", "false");
		}
		else {
			if(walletPinEnableState.getParamValue().equals("true")) {
				result = true;
			}
		}
		return result;
	}
	/**
	 * Returns the raw value from the SE; refreshWalletPinState converts it into the four-digit
	 * version string.
	 */
	private int getWalletPinVersion(){
		logger.info("In getWalletPinVersion() of Syvovex...");
		WalletPinManager walletPinManager = WalletPinManager.getInstance();
		int pinVersion = walletPinManager.getPinVersion();
		return pinVersion;
	}
	/**
	 * SE result 1 gives true and 2 gives false; any other result, including an error, also gives
	 * true. Each outcome is mirrored into the "walletPinEnabled" parameter, and the SE is left
	 * open.
	 */
	private boolean isWalletPinEnableFromSe(){
		logger.info("In isWalletPinEnableFromSe() of Syvovex...");
		SeManager seManager = SeManager.getInstance();
		seManager.openServiceTimed();
		boolean result = false;
		int isPinEnableResult = WalletPinManager.getInstance().isPinEnabled();
		logger.info("isPinEnableResult=" + String.valueOf(isPinEnableResult));
		WalletParamDao walletParamDao = WalletParamDao.getInstance(context);
		switch (isPinEnableResult) {
		case 1:
			walletParamDao.saveWalletParam("walletPinEnabled", "true");
			result = true;
			break;
		case 2:
			walletParamDao.saveWalletParam("walletPinEnabled", "false");
			break;
		default:
			walletParamDao.saveWalletParam("walletPinEnabled", "true");
			result = true;
			break;
		}
		return result;
	}
	/**
	 * The Context passed on later calls is ignored once the instance exists, and the constructor's
	 * side effects, such as registering the receiver, happen only on the first call.
	 */
	public static Syvovex getInstance(Context context) {
		if (instance == null) {
			instance = new Syvovex(context);
		}
		return instance;
	}

	/**
	 * Writes the stored gcmRegId into the SE. The parameter must exist, since its value is read
	 * without a null check; the result is only logged.
	 */
	private void setRegistrationIdInSe() {
		WalletParamDao walletParamDao = new WalletParamDao(context);
		WalletParam gcmRegIdParam = walletParamDao.getByName("gcmRegId");
		WalletPinManager walletPinManager = WalletPinManager.getInstance();
		int result = walletPinManager.setRegistrationId(context, gcmRegIdParam.getParamValue());
		logger.info(Logger.TAG_REGISTRATION + "Set registration ID in SE result = " + result);
	}

	/**
	 * A missing parameter counts as not finished; Boolean.valueOf returns true only for "true",
	 * ignoring case, and false for anything else.
	 */
	private boolean isFinishedPerformStartupCheck(){
		logger.info("In isFinishedPerformStartupCheck() of Syvovex...");
		WalletParamDao walletParamDao = WalletParamDao.getInstance(context);
		WalletParam walletParam = walletParamDao.getByName("isAfterPerformStartCheck");
		return walletParam == null ? false : Boolean.valueOf(walletParam.getParamValue());
	}
	/**
	 * Static setup that loads the wallet properties from resId, copies their flags into
	 * WalletInfo, creates the database and fills the wallet parameter table through
	 * PopulateTables. It then reloads the service configuration from serviceResId if that
	 * resource's MD5 changed.
	 */
	public static void setWalletProperties(Context context, int resId,
			int serviceResId) {
		WalletProperties.init(context, resId);
		WalletProperties properties = WalletProperties.getInstance();
		WalletInfo walletInfo = WalletInfo.getInstance();
		walletInfo.setBankName(properties.getBankName());
		walletInfo.setServiceRegSupported(properties.isServiceRegistration());
		walletInfo.setManualWalletPinReset(properties.isManualWalletPinReset());
		walletInfo.setManualServiceTermination(properties
				.isManualServiceTermination());
		walletInfo.setManualCounterReset(properties.isManualCounterReset());
		walletInfo.setServiceRegSupported(properties.isServiceRegistration());
		walletInfo.setReportEmail(properties.getReportEmail());
		// Either VAS credential being non-blank enables MCVAS; with both blank the flag is left as
		// it was.
		if (!Validator.isBlank(properties.getVasDevId()) || !Validator.isBlank(properties.getVasDevPwd())) {
			walletInfo.setMcvasSupported(true);
		}
		new Logger(context,
				properties.isFuncLoggerEnabled(), properties.isSeLoggerEnabled());
		new WalletDbInitializer(context); // runs the database initialization
		WalletParamDao walletParamDao = WalletParamDao.getInstance(context);
		PopulateTables populateTables = new PopulateTables();
		populateTables.setWalletParamDao(walletParamDao);
		populateTables.setVasDevId(properties.getVasDevId());
		populateTables.setVasDevPwd(properties.getVasDevPwd());
		populateTables.setBankCode(properties.getBankCode());
		populateTables.setGcmSenderId(properties.getGcmSenderId());
		populateTables.setWalletIdleTimeout(String.valueOf(properties.getWalletIdleTimeout()));
		populateTables.setJwasRegisterUrl(properties.getJwasRegisterUrl());
		populateTables.setJwasServicePreRegUrl(properties
				.getJwasServicePreRegUrl());
		populateTables.setJwasGetActionUrl(properties.getJwasGetActionUrl());
		populateTables.setJwasPinResetUrl(properties.getJwasPinResetUrl());
		populateTables.setJwasPinPublicKeyUpdateUrl(properties
				.getJwasPinPublicKeyUpdateUrl());
		populateTables.setJwasActionResultUrl(properties
				.getJwasActionResultUrl());
		populateTables.setJwasApprovalUrl(properties.getJwasApprovalUrl());
		populateTables.setJwasServiceDownloadResultUrl(properties
				.getJwasServiceDownloadResultUrl());
		populateTables.setTsmProvisioningUrl(properties
				.getTsmProvisioningUrl());
		populateTables.setTsmCounterResetUrl(properties
				.getTsmCounterResetUrl());
		populateTables.setJwasPasscode(properties.getJsonAccessCode());
		populateTables.setLoggerFuncEnabled(String.valueOf(properties.isFuncLoggerEnabled()));
		populateTables.setLoggerSeEnabled(String.valueOf(properties.isSeLoggerEnabled()));
		// Parameters are written to the table first, and applyToWalletInfo then copies them into
		// the WalletInfo singleton.
		populateTables.populateWalletParams();
		populateTables.applyToWalletInfo();
		
		// A changed service resource resets isServiceDetailsSet to false, so the next
		// getAllApplications rebuilds the card list from the SE instead of the database.
		if(copyPropertiesIfChanged(context, serviceResId)) {
			walletParamDao.saveWalletParam("isServiceDetailsSet", Boolean.toString(false));
			ServiceConfig.init(context, serviceResId);
		}
	}
	
	
	/**
	 * Opens the SE, delegates the change to WalletPinManager, closes the SE and returns the
	 * manager's result code unchanged.
	 */
	public int changeWalletPin(String oldPin, String newPin, String confirmNewPin) {
		logger.info("In changeWalletPin() of Syvovex...");
		SeManager seManager = SeManager.getInstance();
		seManager.openServiceTimed();
		int changePinResult = 0;
		WalletPinManager walletPinManager = WalletPinManager.getInstance();
		changePinResult = walletPinManager.changeWalletPin(oldPin, newPin, confirmNewPin);
		logger.info(Logger.TAG_PIN + "Change PIN result = " + changePinResult);
		seManager.disconnectTimed();
		return changePinResult;
	}
	
	/**
	 * The parent of the cache directory is the app's data directory; every entry in it except
	 * "lib" is deleted recursively, and the data directory itself stays.
	 */
	public void clearApplicationData() {
		logger.info("In clearApplicationData() of Syvovex...");
		File cache = context.getCacheDir();
		File appDir = new File(cache.getParent());
		if (appDir.exists()) {
			String[] files = appDir.list();
			for (String s : files) {
				if (!s.equals("lib")) {
					deleteRecursive(new File(appDir, s));
				}
			}
		}
	}
	
	/**
	 * Returns 61441 while a background job holds the busy flag and 53273 for a blank AID.
	 * Otherwise it starts the reset against the stored tsmCounterResetUrl and returns 57349 at
	 * once; the outcome arrives through the listener and endCounterReset.
	 */
	public int counterReset(String aid, SyvovexCounterResetListener counterResetListener) {
		int status = 0;
		if (WalletInfo.getInstance().isWalletBusy()) {
			logger.info(Logger.TAG_COUNTER_RESET + "Background job (CMS/CMA) is running.");
			status = 61441;
		}
		else if (Validator.isBlank(aid)) {
			status = 53273;
		}
		else {
			WalletParamDao walletParamDao = WalletParamDao.getInstance(context);
			WalletParam tsmCounterResetUrl = walletParamDao.getByName("tsmCounterResetUrl");
			String urlValue = tsmCounterResetUrl.getParamValue();
			CounterResetManager counterResetCma = CounterResetManager.getInstance();
			counterResetCma.setResetListener(counterResetListener);
			// Passing this lets CounterResetManager call startCounterReset and endCounterReset on
			// this instance.
			counterResetCma.setPaymentHandler(this);
			counterResetCma.resetCounter(urlValue, aid);
			status = 57349;
		}
		return status;
	}
	/**
	 * An activation code that is blank, shorter than 6 characters or not numeric returns 53271:
	 * "12345" fails the length check and "12a456" the numeric check. A blank serviceId returns
	 * 53280 and a blank version 53281, and a URL that fails validation returns 53272. On success
	 * provisioning starts and 57353 is returned immediately.
	 */
	public int downloadCard(SyvovexNotificationListener notificationListener, SyvovexUserNotificationListener listener, String serviceId, String serviceVersion, String activationCode) {		int result = 53271;
		if (Validator.isBlank(activationCode)) {
			logger.info("Activation code should not be empty.");
		}
		else if (activationCode.length() < 6) {
			logger.info("Activation code should contain at least 6 characters.");
		}
		else if (!Validator.isNumeric(activationCode)) {
			logger.info("Activation code should contain numeric characters.");
		}
		else if (Validator.isBlank(serviceId)) {
			result = 53280;
		}
		else if (Validator.isBlank(serviceVersion)) {
			result = 53281;
		}
		else {
			// Stored before the URL is checked, for proxyAfterLaunching to pass to
			// finishServiceDownload.
			downloadServiceId = serviceId;
			boolean isServiceExist = true;
			ServiceDetailsDao serviceDetailsDao = ServiceDetailsDao.getInstance(context);
			ServiceDetails serviceDetails = serviceDetailsDao.getServiceByServiceId(serviceId);
			// A database row with a null status counts as not installed and is requested with
			// action=INSTALL; a row with a status gets action=UPDATE.
			if (serviceDetails.getServiceStatus() == null) {
				isServiceExist = false;
			}
			WalletParamDao walletParamDao = WalletParamDao.getInstance(context);
			WalletParam tsmProvisioningUrl = walletParamDao.getByName("tsmProvisioningUrl");
			String urlValue = null;
			if (!isServiceExist) {
				urlValue = tsmProvisioningUrl.getParamValue() + "?serviceID=" + serviceId + "&activationCode=" + activationCode + "&serviceVersion=" + serviceVersion + "&action=INSTALL";
			}
			else {
				urlValue = tsmProvisioningUrl.getParamValue() + "?serviceID=" + serviceId + "&activationCode=" + activationCode + "&serviceVersion=" + serviceVersion + "&action=UPDATE";
			}
			// the activation code is masked in the log
			logger.info("URL=" + urlValue.replace(activationCode, "******"));
			if (Validator.isBlank(urlValue)) {
				logger.info("URL should not be empty.");
				result = 53272;
			}
			else if (!Validator.isUrl(urlValue)) {
				logger.info("Invalid URL.");
				result = 53272;
			}
			else {
				// Setting the action here makes proxyAfterLaunching run finishServiceDownload on
				// result 10.
				currentAction = CardAction.ACTION_DOWNLOAD_CARD;
				this.notificationListener = notificationListener;
				ProvisioningController controller = ProvisioningController.createInstance(notificationListener, listener);
				controller.attachContext(this, context);
				controller.startProvisioning(null, serviceId, urlValue, getWalletSdkVersion());
				result = 57353;
			}
		}
		return result;
	}
	
	/**
	 * For PIN version "0100" the flag is only stored in the "walletPinEnabled" parameter; for
	 * "0110" it is written to the card through setPinEnableOnSe. Any other version changes
	 * nothing. WalletInfo follows the requested value in both branches without checking the
	 * boolean returned by setPinEnableOnSe.
	 */
	public void enableWalletPin(boolean isWalletPinEnable) {
		WalletInfo walletInfo = WalletInfo.getInstance();
		SeManager seManager = SeManager.getInstance();
		if (walletInfo.getWalletPinVersionNo().equals(
				"0100")) {
			seManager.openServiceTimed();
			WalletParamDao walletParamDao = WalletParamDao
					.getInstance(context);
			walletParamDao.saveWalletParam(
					"walletPinEnabled",
					String.valueOf(isWalletPinEnable));
			walletInfo.setWalletPinEnable(isWalletPinEnable);
			seManager.disconnectTimed();
		} else if (walletInfo.getWalletPinVersionNo().equals(
				"0110")) {
			seManager.openServiceTimed();
			setPinEnableOnSe(isWalletPinEnable);
			walletInfo.setWalletPinEnable(isWalletPinEnable);
			seManager.disconnectTimed();
		}
	}
	
	/**
	 * Returns at once; the SE is closed on a separate thread by WalletRefreshRunnable.
	 */
	@Override
	public void endCounterReset() {
		logger.info("In endCounterReset() of Syvovex...");
		Thread thread = new Thread(new WalletRefreshRunnable(this));
		thread.start();

	}
	
	/**
	 * Cancels the payment in progress; any exception from PaymentManager propagates to the caller.
	 */
	public void endPayment() throws Exception {
		logger.info("In endPayment() of Syvovex...");
		PaymentManager.getInstance().cancelPayment();
	}
	
	/**
	 * SE type 1 syncs with the SE only on the first call (while isServiceDetailsSet is not "true")
	 * and then lists the available services from the database. SE type 0 builds the list through
	 * loadCardInfos. Any other SE type returns an empty list.
	 */
	public List<CardInfo> getAllApplications() {
		
		logger.info("In getAllApplications() of Syvovex...");
		List<CardInfo> cardInfos = new ArrayList<CardInfo>();
		WalletInfo walletInfo = WalletInfo.getInstance();
		
		if (walletInfo.getSeType() == 1) {
			WalletParamDao walletParamDao = WalletParamDao.getInstance(context);
			WalletParam isServiceDetailsSet = walletParamDao.getByName("isServiceDetailsSet");
			if (isServiceDetailsSet.getParamValue().equals("true")) {	
				logger.info(Logger.TAG_SERVICE + "Retrieving services from database...");
			}
			else {
				logger.info(Logger.TAG_SERVICE + "Retrieving services from SE...");
				syncApplications();
				// Marks the database as filled even when syncApplications reports a failure, so
				// later calls read only from the database.
				walletParamDao.updateByName("isServiceDetailsSet", Boolean.toString(true));
			}
			ServiceDetailsDao serviceDetailsDao = ServiceDetailsDao.getInstance(context);
			List<ServiceDetails> allAvailableServices = serviceDetailsDao.getAllAvailableServices();
			
			for (ServiceDetails os:allAvailableServices) {
				cardInfos.add(os.toCardInfo());
			}
			
		}
		else if (walletInfo.getSeType() == 0) {
			WalletParamDao walletParamDao = WalletParamDao.getInstance(context);
			WalletParam isServiceDetailsSet = walletParamDao.getByName("isServiceDetailsSet");
			// On the first run this reads the SE application directory, and loadCardInfos stores
			// "true" at its end.
			cardInfos = loadCardInfos(isServiceDetailsSet);
			if (!isServiceDetailsSet.getParamValue().equals("true")) {
				// Runs only on a first run. The parameter is fetched again, so this pass reads the
				// freshly stored "true" and rebuilds the list from the database rows written by
				// the first pass.
				cardInfos = loadCardInfos(walletParamDao.getByName("isServiceDetailsSet"));
			}
		}
		
		logger.info(Logger.TAG_SERVICE + "Applications found = " + cardInfos);
		if (cardInfos == null) {
			cardInfos = new ArrayList<CardInfo>();
		}
		return cardInfos;
	}
	
	/**
	 * With list-service-download off, every service in the database is offered with downloadReady
	 * false. Otherwise only saved services with a database row are offered, with downloadReady
	 * true and a "yyyy-MM-dd HH:mm" creation date. Payment types 1 and 2 map to brand 0 and types
	 * 0 and 3 to brand 1; other types leave the brand unset.
	 */
	public List<com.syvovex.wallet.object.domain.Service> getAllDownloadServices() {
		logger.info("In getAllDownloadServices() of Syvovex...");
		List<com.syvovex.wallet.object.domain.Service> result = new ArrayList<com.syvovex.wallet.object.domain.Service>();
		if (!WalletProperties.getInstance().isListServiceDownload()) {
			ServiceDetailsDao serviceDetailsDao = ServiceDetailsDao.getInstance(context);
			List<ServiceDetails> serviceList = serviceDetailsDao.getAllServices();
			for (ServiceDetails sd : serviceList) {
				com.syvovex.wallet.object.domain.Service s = new com.syvovex.wallet.object.domain.Service();
				s.setServiceId(sd.getServiceId());
				s.setServiceName(sd.getServiceName());
				s.setServiceLogoName(sd.getServiceLogoName());
				s.setServiceVersion(sd.getServiceVersion());
				if (sd.getPaymentType() == 1 || sd.getPaymentType() == 2) {
					s.setServiceBrand(0);
				}
				else if (sd.getPaymentType() == 0 || sd.getPaymentType() == 3) {
					s.setServiceBrand(1);
				}
				s.setAid(sd.getAid());
				s.setDownloadReady(false);
				result.add(s);
			}
		}
		else {
			List<SavedService> savedServices = SavedServiceDbHelper.getInstance(context).getAllSavedServices();
			Map<String, ServiceDetails> serviceDetailsList = ServiceDetailsDao.getInstance(context).getServiceIdDetailsMap();
			for (SavedService ss : savedServices) {
				ServiceDetails sd = serviceDetailsList.get(ss.getServiceId());
				if (sd != null) {
					com.syvovex.wallet.object.domain.Service s = new com.syvovex.wallet.object.domain.Service();
					s.setServiceId(ss.getServiceId());
					s.setServiceName(sd.getServiceName());
					s.setServiceLogoName(sd.getServiceLogoName());
					s.setServiceVersion(sd.getServiceVersion());
					s.setCreationDate(DateUtils.formatDate(ss.getCreationDate(), "yyyy-MM-dd HH:mm"));
					if (sd.getPaymentType() == 1 || sd.getPaymentType() == 2) {
						s.setServiceBrand(0);
					}
					else if (sd.getPaymentType() == 0 || sd.getPaymentType() == 3) {
						s.setServiceBrand(1);
					}
					s.setAid(sd.getAid());
					s.setDownloadReady(true);
					result.add(s);
				}
				else {
					// A saved service without a matching database row is logged and left out of
					// the result.
					logger.error("Get saved services - No service found with service ID [" + ss.getServiceId() + "]");
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns the SE connection type, or 0 when anything throws; the finally block closes the SE
	 * even after the return.
	 */
	public int getBatteryState() {
		logger.info("In getBatteryState() of Syvovex...");
		SeManager seManager = SeManager.getInstance();
		try {
			seManager.openServiceTimed();
			int mode = SeManager.getInstance().getConnectionType();
			return mode;
		} catch (Exception e) {
			return 0;
		}
		finally {
			seManager.disconnectTimed();
		}

	}
	
	/**
	 * Reads the card from the database, not from the SE; any exception is printed and an empty
	 * CardInfo is returned instead of null.
	 */
	public CardInfo getCardInfo(String instanceAid) {
		logger.info("In getCardInfo() of Syvovex...");
		CardInfo cardInfo = null;
		try {
			ServiceDetailsDao serviceDetailsDao = ServiceDetailsDao.getInstance(context);
			cardInfo = serviceDetailsDao.getServiceByAid(instanceAid).toCardInfo();
			logger.info("CardInfo=" + cardInfo.toString());
		}catch (Exception e) {
			e.printStackTrace();
			cardInfo = new CardInfo();
		}
		return cardInfo;

	}
	
	/**
	 * Returns the element at pos; an index outside the list makes List.get throw.
	 */
	public CardInfo getCardInfo(List<CardInfo> cardInfos, int pos) {
		logger.info("In getCardInfo() with position of Syvovex...");
		CardInfo cardInfo = null;
		cardInfo = cardInfos.get(pos);
		logger.info("CardInfo=" + cardInfo.toString());
		return cardInfo;
	}

	/**
	 * Only the exact values "zh-CN" and "zh-TW" pick the Chinese pages; any other language,
	 * including "zh" alone, gets the English URL. getQuesAndAnsUrl and getTermsAndCondUrl use the
	 * same rule.
	 */
	public String getContactUs() {
		String walletLang = WalletInfo.getInstance().getLanguage();
		WalletProperties walletProperties = WalletProperties.getInstance();
		return walletLang.equals("zh-CN") ? walletProperties
				.getContactUsUrlSimChi()
				: walletLang
						.equals("zh-TW") ? walletProperties
						.getContactUsUrlTradChi() : walletProperties
						.getContactUsUrlEng();
	}
	
	/**
	 * Returns null until setDefaultCardAid has stored a value.
	 */
	public String getDefaultCardAid() {
		WalletParamDao walletParamDao = WalletParamDao.getInstance(context);
		String defaultCardAid = null;
		WalletParam defaultCardAidParam = walletParamDao.getByName("defaultCardAid");
		if (defaultCardAidParam != null) {
			defaultCardAid = defaultCardAidParam.getParamValue();
		}
		return defaultCardAid;
	}
	
	public String getQuesAndAnsUrl() {
		String walletLang = WalletInfo.getInstance().getLanguage();
		return walletLang.equals("zh-CN") ? WalletProperties
				.getInstance().getQuesAndAnsUrlSimChi()
				: walletLang
						.equals("zh-TW") ? WalletProperties
						.getInstance().getQuesAndAnsUrlTradChi()
						: WalletProperties.getInstance().getQuesAndAnsUrlEng();
	}
	
	/**
	 * When no database row matches, an empty Service is returned rather than null; the brand
	 * mapping is the same as in getAllDownloadServices.
	 */
	public Service getServiceByAid(String aid) {
		logger.info("Getting service by AID [" + aid + "]");
		ServiceDetails serviceDetails = ServiceDetailsDao.getInstance(context).getServiceByAid(aid);
		Service service = new Service();
		if (serviceDetails != null) {
			service.setAid(serviceDetails.getAid());
			service.setServiceId(serviceDetails.getServiceId());
			service.setServiceVersion(serviceDetails.getServiceVersion());
			service.setServiceLogoName(serviceDetails.getServiceLogoName());
			service.setServiceName(serviceDetails.getServiceName());
			if (serviceDetails.getPaymentType() == 1 || serviceDetails.getPaymentType() == 2) {
				service.setServiceBrand(0);
			}
			else if (serviceDetails.getPaymentType() == 0 || serviceDetails.getPaymentType() == 3) {
				service.setServiceBrand(1);
			}
		}
		return service;
	}

	public List<Integer> getSupportedSecureElements() {
		WalletProperties walletProperties = WalletProperties.getInstance();
		List<Integer> supportedSeTypes = walletProperties.getSupportedElements();
		return supportedSeTypes;
	}
	
	public String getTermsAndCondUrl() {
		String walletLang = WalletInfo.getInstance().getLanguage();
		return walletLang.equals("zh-CN") ? WalletProperties
				.getInstance().getTermsAndCondUrlSimChi()
				: walletLang
						.equals("zh-TW") ? WalletProperties
						.getInstance().getTermsAndCondUrlTradChi()
						: WalletProperties.getInstance().getTermsAndCondUrlEng();
	}
	
	/**
	 * SE type 1 reads UICC logs without opening the SE; type 0 opens and closes it around the
	 * read. A null result, an exception or any other SE type yields an empty list, so the caller
	 * never receives null.
	 */
	public List<TransactionLog> getTransactionLogs(String instanceAid) {
		logger.info("In getTransactionLogs() of Syvovex...");
		int seType = WalletInfo.getInstance().getSeType();
		SeManager seManager = SeManager.getInstance();
		List<TransactionLog> transactionLogs = null;
		if (seType == 1) {
			try {
				transactionLogs = seManager.getUiccTransactionLogs(instanceAid);
				if (transactionLogs == null) {
					transactionLogs = new ArrayList<TransactionLog>();
				}
			}
			catch (Exception e) {
				transactionLogs = new ArrayList<TransactionLog>();
			}
		}
		else if (seType == 0) {
			try {
				seManager.openServiceTimed();
				transactionLogs = seManager.getCopniTransactionLogs(instanceAid);
				if (transactionLogs == null) {
					transactionLogs = new ArrayList<TransactionLog>();
				}
			} catch (Exception e) {
				transactionLogs = new ArrayList<TransactionLog>();
			}
			finally {
				seManager.disconnectTimed();
			}
		}
		else {
			transactionLogs = new ArrayList<TransactionLog>();
		}
		return transactionLogs;
	}
	
	/**
	 * The busy flag is raised around the SE query and the selected AID is cleared. SE result 1
	 * maps to 40963, 2 to 40961 and 11 to 40964, which also marks the PIN as blocked; any other
	 * result gives 40965. The SE is left open for the caller.
	 */
	public int getWalletPinStatus() {
		logger.info("In getWalletPinStatus() of Syvovex...");
		int result = 40965;
		WalletInfo walletInfo = WalletInfo.getInstance();
		walletInfo.setWalletBusy(true);
		walletInfo.setSelectedAid("");
		SeManager.getInstance().openServiceTimed();
		WalletPinManager walletPinManager = WalletPinManager.getInstance();
		int walletPinStatusResult = walletPinManager.getPinStatus();
		logger.info("pinStatusResult=" + String.valueOf(walletPinStatusResult));
		WalletPin pin = WalletPin.getInstance();
		// A public key is generated only when the status is 1 or 2, none exists yet and no RSA
		// generation is running, so repeated calls start at most one key generation while one is
		// in progress.
		if (pin.isRsaInProgress() == false && pin.getPublicKey() == null && (walletPinStatusResult == 1 || walletPinStatusResult == 2)) {
			walletPinManager = WalletPinManager.getInstance();
			walletPinManager.generatePublicKey();
		}
		walletInfo.setWalletBusy(false);
		switch (walletPinStatusResult) {
		case 1:
			result = 40963;
			break;
		case 2:
			result = 40961;
			break;
		case 11:
			WalletInfo.getInstance().setWalletPinBlocked(true);
			result = 40964;
			break;
		}
		return result;
	}
	
	public String getWalletSdkVersion() {
		return sdkVersion;
	}
	
	public String getWalletVersion() {
		return WalletProperties.getInstance().getVersion();
	}

	/**
	 * True only when a stored gcmPendingActionNum is above 0; a non-numeric value makes
	 * Integer.parseInt throw.
	 */
	public boolean hasPendingGcmAction() {
		boolean result = false;
		WalletParamDao walletParamDao = WalletParamDao.getInstance(context);
		WalletParam pendingActionNum = walletParamDao.getByName("gcmPendingActionNum");
		if (pendingActionNum != null) {
			int actionNum = Integer.parseInt(pendingActionNum.getParamValue());
			if (actionNum > 0) {
				result = true;
			}
		}
		return result;
	}
	public boolean isNetworkAvailable() {
		WalletStatus walletStatus = WalletStatus.getInstance(context);
		return walletStatus.isNetworkConnected();
	}
	/**
	 * Returns 53251 when there is no network and 53250 otherwise; isSeValid returns the same 53251
	 * when it cannot re-register offline.
	 */
	@Deprecated
	public int isNetworkAvailableForRegId() {
		int result = 0;
		WalletStatus walletStatus = WalletStatus.getInstance(context);
		if (!walletStatus.isNetworkConnected()) {
			result = 53251;
			logger.info("Network connection is not available");

		} else {
			result = 53250;
		}
		return result;
	}
	/**
	 * Returns 53253 when NFC is off and 53252 when it is on.
	 */
	public int isNfcAvailable() {
		int result = 0;
		WalletStatus walletStatus = WalletStatus.getInstance(context);
		if (!walletStatus.isNfcEnabled()) {
			result = 53253;
			logger.info("NFC not enabled");

		} else {
			result = 53252;
		}
		return result;
	}
	public boolean isOnForeground() {
		logger.info("In isOnForeground() of Syvovex...");
		WalletParamDao walletParamDao = WalletParamDao.getInstance(context);
		WalletParam walletParam = walletParamDao.getByName("isOnForeGround");
		// Counts as foreground until a value was stored. isFinishedPerformStartupCheck defaults
		// to false instead.
		return walletParam == null ? true : Boolean.valueOf(walletParam.getParamValue());
	}
	public boolean isOnline() {
		WalletStatus walletStatus = WalletStatus.getInstance(context);
		return walletStatus.isNetworkConnected();
	}
	/**
	 * Returns 45075 until the startup check has finished, 45060 when the stored SE id differs from
	 * the current one, 45074 when the PIN is blocked, and 45061 both when the SE cannot be
	 * connected and when every check passes. During re-registration it can also return 53251 when
	 * offline, 49187 when the registration id cannot be written, or 45058 for an unexpected check
	 * result. Each return path closes the SE first.
	 */
	public int isSeValid() {
		logger.info("In isSeValid() of Syvovex...");
		int status = 45061;
		if (!isFinishedPerformStartupCheck()) {
			status = 45075;
		}
		else {
			SeManager seManager = SeManager.getInstance();
			// One attempt is made to open the SE; if it is still not connected afterwards, the
			// method returns 45061.
			if (!seManager.isSeConnected()) {
				seManager.openServiceTimed();
			}
			if (!seManager.isSeConnected()) {
				seManager.disconnectTimed();
				return status;
			}
			WalletInfo walletInfo = WalletInfo.getInstance();
			String currentSeId = walletInfo.getSeId();
			logger.info("currentSeId=" + currentSeId);
			WalletParamDao walletParamDao = WalletParamDao.getInstance(context);
			WalletParam walletSeId = walletParamDao
					.getByName("seId");
			int registrationResult;
			// With no stored seId, the id comparison, PIN refresh and registration-id checks are
			// all skipped; isRegIdValid stores seId only after a matching hash.
			if(walletSeId != null){
				String previousSeId = walletSeId.getParamValue();
				logger.info("previousSeId=" + previousSeId);

				if (!previousSeId.equals(currentSeId)) {
					logger.warn("Error: Existing SE ID and wallet SE ID are not consistent");
					status = 45060;
					seManager.disconnectTimed();
					return status;
				} else {
					logger.debug("Existing SE ID and wallet SE ID are consistent");
					if(walletPinInitialized == false){
						refreshWalletPinState();
						walletPinInitialized = true;
					}
					if (!Validator.isBlank(walletInfo.getSeId())) {
						// The cached result is reused, so while it stays 26900 or 53257, each
						// isSeValid call writes the registration id again and restarts GCM
						// registration until shutdown clears the cache.
						if(regIdChecked == false) {
							logger.info("start to check Reg Id");
							regIdCheckResult = isRegIdValid();
							regIdChecked = true;
						}
						switch (regIdCheckResult) {
						case 26900:
						case 53257:
							walletInfo.setRegIdValid(false);
							logger.info("reg Id invalid, start to reg GCM");
							WalletPinManager walletPinManager = WalletPinManager.getInstance();
							// The placeholder registration id must be written successfully (36864)
							// before GCM registration starts; the new id reaches the SE later
							// through setRegistrationIdInSe in verifyWalletPin.
							registrationResult = walletPinManager.setRegistrationId(context, unsetPinValue);
							if (registrationResult == 36864) {
								WalletStatus walletStatus = WalletStatus.getInstance(context);
								if (walletStatus.isNetworkConnected()) {
									registerGcm();
									seManager.disconnectTimed();
								}
								else {
									seManager.disconnectTimed();
									return 53251;
								}
							}
							else {
								seManager.disconnectTimed();
								return 49187;
							}
							break;
						case 53256:
							logger.info("reg Id valid");
							walletInfo.setRegIdValid(true);
							
							// A valid id needs no new registration, so the success broadcast is
							// sent directly on the same action that the registration receiver
							// sends.
							Intent intent = new Intent("com.syvovex.wallet.gcm.actions_GCM_AND_JWAS_REG_FINISHED");
							intent.putExtra("isRegistrationSuccess", true);
							context.sendBroadcast(intent);
							break;
						default:
							seManager.disconnectTimed();
							return 45058;
						}
					}
				}
			}
			// The blocked flag is set by getWalletPinStatus when the SE reports status 11.
			if (WalletInfo.getInstance().isWalletPinBlocked()) {
				status = 45074;
				seManager.disconnectTimed();
				return status;
			}
			seManager.disconnectTimed();
		}
		return status;
	}
	public boolean isServiceConnected() {
		boolean result = SeManager.getInstance().isSeConnected();
		logger.info("isServiceConnected=" + result);
		return result;
	}
	
	/**
	 * Returns false without touching the SE unless WalletInfo reports the COPNI device as plugged;
	 * otherwise it returns the result of SeManager.initialize.
	 */
	public boolean isSuccessOnTestingConnectionToSe() {
		logger.info("In isSuccessOnTestingConnectionToSe() of Syvovex...");
		boolean isTestSuccess = false;
		WalletInfo walletInfo = WalletInfo.getInstance();
		boolean isCopniPlugged = walletInfo.isCopniPlugged();
		if(!isCopniPlugged){
			logger.info("COPNI Wave device is not plugged.");
			isTestSuccess = false;
		}
		else{
			isTestSuccess = SeManager.getInstance().initialize(context);
		}
		return isTestSuccess;
	}
	
	@Deprecated
	public boolean isWalletPinStatusBlocked() {
		return WalletInfo.getInstance().isWalletPinBlocked();
	}
	
	/**
	 * Opens the SE only for SE type 0, builds the service record from the database row for the AID
	 * and starts the payment with counter reset enabled. The SE stays open until PaymentManager
	 * calls paymentEnd.
	 */
	public int makePayment(String instanceAid, SyvovexPaymentListener paymentListener, SyvovexCounterResetListener counterResetListener) throws Exception{
		logger.info("In makePayment() of Syvovex...");
		WalletInfo walletInfo = WalletInfo.getInstance();
		if(walletInfo.getSeType() == 0) {
			SeManager seManager = SeManager.getInstance();
			seManager.openServiceTimed();
		}
		logger.info("Set PayAppConfig manually...");
		
		ServiceDetailsDao serviceDetailsDao = ServiceDetailsDao.getInstance(context);
		ServiceDetails serviceDetails = serviceDetailsDao.getServiceByAid(instanceAid);
		com.calnelio.tsm.registry.storage.ServiceRecord srvRecord = TsmRequestFactory.getInstance().buildCardInfoRequest(serviceDetails.getServiceName(), instanceAid, serviceDetails.getPaymentType());
		return PaymentManager.getInstance().startPayment(srvRecord, paymentListener, counterResetListener, this, true);

	}
	
	
	/**
	 * Unlike the three-argument overload, this opens the SE whenever it is not connected, whatever
	 * the SE type, and lets the caller choose whether a counter reset follows.
	 */
	public int makePayment(String instanceAid, boolean hasCounterReset, SyvovexPaymentListener paymentListener, SyvovexCounterResetListener counterResetListener) throws Exception {
		
		logger.info("In makePayment() of Syvovex...");
		SeManager seManager = SeManager.getInstance();
		if(!seManager.isSeConnected()){
			seManager.openServiceTimed();
		}
		logger.info("Set PayAppConfig manually...");
		ServiceDetailsDao serviceDetailsDao = ServiceDetailsDao.getInstance(context);
		ServiceDetails serviceDetails = serviceDetailsDao.getServiceByAid(instanceAid);
		com.calnelio.tsm.registry.storage.ServiceRecord srvRecord = TsmRequestFactory.getInstance().buildCardInfoRequest(serviceDetails.getServiceName(), instanceAid, serviceDetails.getPaymentType());
		return PaymentManager.getInstance().startPayment(srvRecord, paymentListener, counterResetListener, this, hasCounterReset);
	}
	
	/**
	 * Always opens the SE and starts the payment without a counter-reset listener and with counter
	 * reset disabled.
	 */
	public int makePaymentOnly(String instanceAid, SyvovexPaymentListener paymentListener) throws Exception{
		
		logger.info("In makePaymentOnly() of Syvovex...");
		SeManager seManager = SeManager.getInstance();
		seManager.openServiceTimed();
		logger.info("Set PayAppConfig manually...");

		ServiceDetailsDao serviceDetailsDao = ServiceDetailsDao.getInstance(context);
		ServiceDetails serviceDetails = serviceDetailsDao.getServiceByAid(instanceAid);
		com.calnelio.tsm.registry.storage.ServiceRecord srvRecord = TsmRequestFactory.getInstance().buildCardInfoRequest(serviceDetails.getServiceName(), instanceAid, serviceDetails.getPaymentType());

		return PaymentManager.getInstance().startPayment(srvRecord, paymentListener, null, this, false);
		
	}
	/**
	 * A failure is broadcast as an unsuccessful registration with result code 45058. On success a
	 * missing gcmReady parameter is created as "false". If the startup check has not been marked
	 * finished, it is marked now, the success is kept for initEndCommand and pending GCM actions
	 * are replayed, which either runs or defers that command.
	 */
	@Override
	public void notifyInitializationEnd(boolean success) {
		logger.info("In notifyInitializationEnd() of Syvovex...");
		
		if (!success) {
			Intent intent = new Intent("com.syvovex.wallet.gcm.actions_GCM_AND_JWAS_REG_FINISHED");
			intent.putExtra("isRegistrationSuccess", false);
			intent.putExtra("resultCode", 45058);
			logger.info(Logger.TAG_GCM_JWAS + "action [BROARDCAST_GCM_AND_JWAS_REG_FINISHED] and result code [" + 45058 + "]");
			context.sendBroadcast(intent);
		}
		else {
			WalletParamDao walletParamDao = WalletParamDao.getInstance(context);
			WalletParam gcmReady = walletParamDao.getByName("gcmReady");
			if (gcmReady == null) {
				walletParamDao.saveWalletParam("gcmReady", String.valueOf(false));
			}	
			if(!isFinishedPerformStartupCheck()){
				setStartupCheckFinished(true);
				initSuccess = success;
				runPendingGcmAction();
			}
			else {
				logger.info("performStartupCheck not finished");
			}	
		}
	}
	
	/**
	 * On success the SE checks are run again through isSeValid and its status is discarded; the
	 * outcome reaches the app through the broadcasts isSeValid sends.
	 */
	@Override
	public void notifyReInitializationEnd(boolean success) {
		logger.info("In notifyReInitializationEnd() of Syvovex...");
		if (!success) {
			Intent intent = new Intent("com.syvovex.wallet.gcm.actions_GCM_AND_JWAS_REG_FINISHED");
			intent.putExtra("isRegistrationSuccess", false);
			intent.putExtra("resultCode", 45058);
			logger.info(Logger.TAG_GCM_JWAS + "action [BROARDCAST_GCM_AND_JWAS_REG_FINISHED] and result code [" + 45058 + "]");
			context.sendBroadcast(intent);
		} else {
			isSeValid();
		}
	}
	/**
	 * Untimed open of the SE service; an AppException is logged and not rethrown.
	 */
	public void onServiceConnected() {
		try {
			SeManager seManager = SeManager.getInstance();
			seManager.openService();
		} catch (AppException e) {
			logger.error("[Exception] Fail to open connection - "
					+ Log.getStackTraceString(e));
		}
			
	}
	/**
	 * Untimed close of the SE service; an AppException is logged and not rethrown.
	 */
	public void onServiceDisconnected() {
		try {
			SeManager seManager = SeManager.getInstance();
			seManager.closeService();
		} catch (AppException e) {
			logger.error("[Exception] Fail to close connection - "
					+ Log.getStackTraceString(e));
		}
	}
	/**
	 * Closes the SE connection that makePayment opened, once PaymentManager reports the end of the
	 * payment.
	 */
	@Override
	public void paymentEnd() {
		logger.info("In paymentEnd() of Syvovex...");
		SeManager.getInstance().disconnectTimed();
	}
	/**
	 * Passes null, so no command runs when initialization ends.
	 */
	@Deprecated
	public int performStartupCheck() {
		return performStartupCheck(null);
	}
	/**
	 * Checks the stored Secure Element (SE) type and connects to the SE.
	 * @param initCommand executed once the wallet initialization is finished
	 * @return 53265 if the OTI device is not plugged, 53255 if no SE type is stored,
	 * 45058 if the SE connection failed, 53249 if the SE is connected
	 */
	public int performStartupCheck(InitializeEndCommand initCommand) {
		logger.info("In performStartupCheck() of Syvovex...");
		// Clearing the flag makes isSeValid return 45075 until notifyInitializationEnd marks the
		// check finished.
		setStartupCheckFinished(false);
		// Kept until runPendingGcmAction or proxyAfterLaunching executes it.
		initEndCommand = initCommand;
		int status = 53249;
		WalletStatus walletStatus = WalletStatus.getInstance(context);
		if(walletStatus.restoreSeInfo()){
			WalletInfo walletInfo = WalletInfo.getInstance();
			// SE type 0 needs the external OTI device, so a missing device returns 53265 without
			// trying to connect.
			if(walletInfo.getSeType() == 0 && !walletInfo.isCopniPlugged()){
				logger.info("OTI not plugged");
				status = 53265;
			}
			else{
				// Connects even if a connection exists, then maps 45057 to 53249 and any other
				// result to 45058.
				status = connectSeType(walletInfo.getSeType(), true);
				if (status == 45057) {
					status = 53249;
				} else {
					status = 45058;
				}
			}
		}
		else{
			logger.info("SE type not exist");
			status = 53255;
		}
		return status;
	}
	@Override
	public void proxyAfterLaunching(int resultCode, String action, String serviceId) {
		logger.info("In proxyAfterLaunching() of Syvovex...");
		logger.info("provisioning action = " + currentAction);
		logger.info("resultCode = " + resultCode);
		SyvovexCallback syvovexCallback = SyvovexCallback.getInstance(context);
	
		if (currentAction == CardAction.ACTION_DOWNLOAD_CARD) {
			// Only result code 10 updates the SE directory and the database; other codes are only
			// reported to the listener.
			if (resultCode == 10) {
				finishServiceDownload(resultCode, downloadServiceId);
			}
			syvovexCallback.setNotificationListener(notificationListener);
			syvovexCallback.notifyEndListener(resultCode);
		}
		else if (currentAction == CardAction.ACTION_GCM && !action.equals("WPR")) {
			syvovexCallback.setNotificationListener(notificationListener);
			syvovexCallback.performProxyAfterLaunching(resultCode, action, serviceId);
		}
		else if (currentAction == CardAction.ACTION_GCM && action.equals("WPR")){
			syvovexCallback.setNotificationListener(notificationListener);
			syvovexCallback.notifyEndListener(resultCode);
		}
		else if (currentAction == CardAction.ACTION_TERMINATE_CARD) {
			syvovexCallback.setNotificationListener(notificationListener);
			syvovexCallback.performProxyAfterLaunching(resultCode, action, serviceId);
		}
		else {
			// Reached when no card or GCM action is current, for example after resetPin. Only
			// 57345 reports the PIN reset as successful. The WalletActionListener is notified only
			// if setListener was called. action is dereferenced on this path and on the GCM
			// paths, so it must be non-null there.
			if (action.equals("WPR") && walletActionListener != null) {
				if (resultCode == 57345) {
					walletActionListener.finishedWalletPinReset(true);
				}
				else {
					walletActionListener.finishedWalletPinReset(false);
				}
			}
		}
		// After a replayed GCM action, the init command deferred by runPendingGcmAction runs once
		// with initSuccess, is cleared and the busy flag is released.
		if (currentAction == CardAction.ACTION_GCM && this.initEndCommand != null) {
			this.initEndCommand.execute(initSuccess);
			initEndCommand = null;
			WalletInfo.getInstance().setWalletBusy(false);
		}
	}
	/**
	 * Opens the SE before provisioning only for SE type 0; other types are left to the
	 * provisioning layer.
	 */
	@Override
	public void proxyBeforeLaunching(String action) {
		logger.info("In proxyBeforeLaunching() of Syvovex...");
		WalletInfo walletInfo = WalletInfo.getInstance();
		if(walletInfo.getSeType() == 0){
			SeManager seManager = SeManager.getInstance();
			seManager.openServiceTimed();
		}
	}
	/**
	 * Starts device registration with SyvovexCallback as the listener; the receiver registered in
	 * the constructor listens for the GCM and JWAS finished broadcasts.
	 */
	public void registerGcm() {
		SyvovexCallback listener = SyvovexCallback.getInstance(context);
		GcmRegistrationManager gcmRegistrationManager = new GcmRegistrationManager(context, listener);
		gcmRegistrationManager.registerDevice();
	}
	/**
	 * Offline, the command is executed with false at once when it is non-null. Online, it is
	 * stored in SyvovexCallback and the JWAS pre-registration request is sent with that callback.
	 */
	public void requestServicePreRegistration(ServiceRegistrationEndCommand serviceRegistrationEndCommand, String aid, String serviceVersion) {
		boolean networkConnected = WalletStatus.getInstance(context).isNetworkConnected();
		if(networkConnected) {
			SyvovexCallback syvovexCallback = SyvovexCallback.getInstance(context);
			syvovexCallback.setServiceRegistrationEndCommand(serviceRegistrationEndCommand);
			JwasOperation.registerPreService(context, aid, serviceVersion, syvovexCallback);
		}
		else {
			if(serviceRegistrationEndCommand != null) {
				serviceRegistrationEndCommand.execute(false);
			}
			logger.error("No network available");
		}
		
	}
	/**
	 * Shared by showAlertDialog and the toast methods to turn resource ids into text.
	 */
	public String resIdToString(int resId) {
		String result = context.getResources().getString(resId);
		if (result == null) {
			return "";
		}
		return result;
	}
	/**
	 * Returns 61441 while a background job holds the busy flag. Otherwise it registers the
	 * listeners, installs this instance as provisioning manager listener, requests approval with
	 * action "WPR" and the bank code, and returns 57360 at once. currentAction is not set here.
	 */
	public int resetPin(SyvovexNotificationListener notificationListener, SyvovexBankApprovalResponseListener approvalResponseListener, String bankCode) {
		int result = 0;
		if (WalletInfo.getInstance().isWalletBusy()) {
			logger.info(Logger.TAG_PIN_RESET + "Background job (CMS/CMA) is running.");
			result = 61441;
		}
		else {
			SyvovexCallback listener = SyvovexCallback.getInstance(context);
			listener.setBankApprovalResponseListener(approvalResponseListener);
			listener.setNotificationListener(notificationListener);
			listener.setProvisioningManagerListener(this);
			JwasOperation.requestApproval(context, "WPR", bankCode, null, null, listener);
			result = 57360;
		}
		return result;
	}
	
	/**
	 * Replays GCM actions saved while the wallet was not ready, but only when the count is above
	 * 0, the startup check has finished and the network is up. The count is reset to "0" before
	 * the replay, and entries 1 to n are read, so a count of 2 reads the keys ending in _1 and _2.
	 * If nothing is replayed, the pending init command runs here; otherwise proxyAfterLaunching
	 * runs it after the action completes.
	 */
	public boolean runPendingGcmAction() {
		logger.info("In runPendingGcmAction() of Syvovex...");
		int gcmPendingActionNum = 0;
		WalletParamDao walletParamDao = WalletParamDao.getInstance(context);
		WalletParam gcmParamNum = walletParamDao.getByName("gcmPendingActionNum");
		if (gcmParamNum != null) {
			gcmPendingActionNum = Integer.parseInt(gcmParamNum.getParamValue());
			
		}
		boolean isWalletInitialized = isFinishedPerformStartupCheck();
		if (gcmPendingActionNum > 0 && isWalletInitialized && isNetworkAvailable()) {
			// Resetting first keeps the same actions from being replayed twice; entries after a
			// missing one are not retried, since the count is already 0.
			walletParamDao.saveWalletParam("gcmPendingActionNum", "0");
			currentAction = CardAction.ACTION_GCM;
			for (int i = 1; i <= gcmPendingActionNum; i++) {
				WalletParam gcmParamCode = walletParamDao.getByName(String.format("gcmPendingActionCode_%s", i));
				WalletParam gcmParamTimestamp = walletParamDao.getByName(String.format("gcmPendingActionTimestamp_%s", i));
				WalletParam gcmParamJson = walletParamDao.getByName(String.format("gcmPendingActionJson_%s", i));
				// A missing code, timestamp or JSON entry ends the replay and returns false;
				// actions already handed over stay handed over.
				if (gcmParamCode == null || gcmParamTimestamp == null || gcmParamJson == null) {
					return false;
				}
				String code = gcmParamCode.getParamValue();
				String timestamp = gcmParamTimestamp.getParamValue();
				String json = gcmParamJson.getParamValue();
				Bundle bundle = new Bundle();
				bundle.putString("statusCode", code);
				bundle.putString("Timestamp", timestamp);
				bundle.putString("json", json);
				SyvovexCallback syvovexCallback = SyvovexCallback.getInstance(context);
				syvovexCallback.handleGetActionResult(bundle, this);
			}
		}
		else {
			if (this.initEndCommand != null) {
				this.initEndCommand.execute(initSuccess);
				this.initEndCommand = null;
			}
		}
		return true;
	}
	
	/**
	 * Saves the AID as the default card. On SE type 1 a different previous AID's PPSE entry is
	 * disabled before the new one is enabled, and the SE is closed afterwards. Setting the same
	 * AID again only rewrites its entry as enabled.
	 */
	public void setDefaultCardAid(String cardAid) {
		logger.info("Set default card = " + cardAid);
		WalletParamDao walletParamDao = WalletParamDao.getInstance(context);
		String previousAid = getDefaultCardAid();
		walletParamDao.saveWalletParam("defaultCardAid", cardAid);
		// On the SIM the terminal finds the default card in the PPSE; the reader shows the paying card only while paying.
		if (WalletInfo.getInstance().getSeType() == 1) {
			try {
				if (previousAid != null && !previousAid.equals(cardAid)) SeManager.getInstance().writeAidEntry(previousAid, false);
				logger.info("PPSE entry = " + SeManager.getInstance().writeAidEntry(cardAid, true));
			} catch (Exception e) {
				logger.error(Log.getStackTraceString(e));
			} finally {
				SeManager.getInstance().disconnectTimed(); // closed after the write, as after every SE access
			}
		}
	}
	
	public void setIsOnForeground(boolean isOnForeground) {
		logger.info("In setIsOnForeground() of Syvovex...");
		WalletParamDao walletParamDao = WalletParamDao.getInstance(context);
		walletParamDao.saveWalletParam("isOnForeGround", String.valueOf(isOnForeground));
	}
	
	/**
	 * Joins language and country with a hyphen, so ("zh", "TW") is stored as "zh-TW", the form
	 * applyLanguage splits at the next start and the URL getters compare against.
	 */
	public void setLanguage(String lang, String locale) {
		updateLocale(lang, locale);
		String newLang = lang + "-" + locale;
		WalletInfo walletInfo = WalletInfo.getInstance();
		walletInfo.setLanguage(newLang);
		WalletParamDao walletParamDao = WalletParamDao.getInstance(context);
		walletParamDao.saveWalletParam("language", newLang);
	}

	
	/**
	 * Gives the listener the stored context, registers it with SyvovexCallback and keeps it for
	 * PIN-reset results. It also hands the same context to PaymentManager, SeManager and
	 * CounterResetManager, makes this instance the SE listener and clears the counter-reset
	 * counters.
	 */
	public void setListener(WalletActionListener listener) {
		listener.setContext(context);
		SyvovexCallback syvovexCallback = SyvovexCallback.getInstance(context);
		syvovexCallback.setWalletActionListener(listener);
		this.walletActionListener = listener;
		PaymentManager paymentManager = PaymentManager.getInstance();
		paymentManager.setContext(context);
		SeManager seManager = SeManager.getInstance();
		seManager.setListener(this);
		seManager.setContext(context);
		CounterResetManager counterResetManager = CounterResetManager.getInstance();
		counterResetManager.setContext(context);
		counterResetManager.clearCounters();		
	}
	/**
	 * The string is saved before it is parsed, so a non-numeric timeout is stored and then makes
	 * Integer.parseInt throw before WalletInfo is updated.
	 */
	public void setWalletIdleTimeout(String timeout){
		WalletParamDao walletParamDao = WalletParamDao.getInstance(context);
		walletParamDao.saveWalletParam("walletIdleTimeout", timeout);
		WalletInfo.getInstance().setWalletIdleTimeout(Integer.parseInt(timeout));
	}
	public int setWalletPinEnable(boolean isWalletPinEnable, boolean isSettingPin, String pin, String confirmPin) {
		logger.info("In setWalletPinEnable() of Syvovex...");
		int facadeResult = 0;
		WalletInfo walletInfo = WalletInfo.getInstance();
		SeManager seManager = SeManager.getInstance();
		// For PIN versions "0100" and "0110" the call becomes a PIN set or verify; once that passes,
		// enableWalletPin stores isWalletPinEnable. For other versions the SE's 36864 is mapped to
		// 49156, and any other SE result is returned to the caller unchanged.
		if (walletInfo.getWalletPinVersionNo().equals(
				"0100") || walletInfo.getWalletPinVersionNo().equals("0110")) {
			facadeResult = verifyWalletPin(isSettingPin, pin, confirmPin);
			if (facadeResult == 49156) {
				enableWalletPin(isWalletPinEnable);
			}
		}
		else {
			// The SE is closed in the finally block even when setPinEnabled throws.
			seManager.openServiceTimed();
			try {
				int result = WalletPinManager.getInstance().setPinEnabled(isWalletPinEnable, pin);
				logger.info("setPinEnableResult(" + isWalletPinEnable + ")=" + String.valueOf(result));
				switch (result) {
				
				case 36864:
					facadeResult = 49156;
					walletInfo.setWalletPinEnable(isWalletPinEnable);
					break;
				default:
					facadeResult = result;
					break;
				}
			} finally {
				seManager.disconnectTimed();
			}
		}
		
		return facadeResult;
	}
	/**
	 * Uses the Context passed in, not the stored one, to build the dialog. A title id of 0 leaves
	 * the title out, a suffix of 45058 turns the message into "text [45058]", and a null cancel
	 * listener is not set.
	 */
	public void showAlertDialog(Context context, int titleResId,
			int messageResId, Integer messageSuffix, int negativeButtonId,
			DialogInterface.OnClickListener negativeClickListener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		if (titleResId != 0) {
			alertBuilder.setTitle(resIdToString(titleResId));
		}
		alertBuilder.setMessage(resIdToString(messageResId) + formatResultSuffix(messageSuffix));
		alertBuilder.setNegativeButton(resIdToString(negativeButtonId),
				negativeClickListener);
		if (cancelListener != null) {
			alertBuilder.setOnCancelListener(cancelListener);
		}
		alertBuilder.show();

	}
	/**
	 * Clears the once-per-instance guards so the next isSeValid refreshes the PIN state and
	 * re-checks the registration id, then disconnects the SE. The singleton itself is kept.
	 */
	public void shutdown() {
		GCMRegistrar.onDestroy(context);
		regIdChecked = false;
		walletPinInitialized = false;
		releaseSeResources();
	}
	@Override
	public void startCounterReset() {
		logger.info("In startCounterReset() of Syvovex...");

	}
	
	/**
	 * Raises the busy flag, reconciles each database service with what the SE actually holds and
	 * clears the flag in the finally block. Failures and any exception return 45073; otherwise the
	 * result is 45072, including for an SE type other than 0 or 1, which does nothing.
	 */
	public int syncApplications() {
		logger.info("In syncApplications() of Syvovex...");
		WalletInfo walletInfo = WalletInfo.getInstance();
		walletInfo.setWalletBusy(true);
		SeManager seManager = SeManager.getInstance();
		int walletSeType = walletInfo.getSeType();
		int result = 45072;
		try {
			if (walletSeType == 1) {
				ServiceDetailsDao serviceDetailsDao = ServiceDetailsDao.getInstance(context);
				List<ServiceDetails> serviceDetailsList = serviceDetailsDao.getAllServices();
				for (ServiceDetails serviceDetails : serviceDetailsList) {
					
					String aid = serviceDetails.getAid();
					Integer serviceStatus = serviceDetails.getServiceStatus();
			
					// SE type 1: a selectable AID without a status is new, so its PAN and expiry
					// are read and it is stored with status 1. Existing status 3 becomes 1 and 4
					// becomes 2. A non-selectable AID keeps status 3 or 4 and otherwise has its
					// status cleared to null.
					if (seManager.isAidSelectable(serviceDetails.getAid())) {
						if (serviceStatus == null) {
							logger.info(Logger.TAG_SYNC + "New AID = " + aid + " [ACTIVATED]");
							CardInfo cardInfo = serviceDetails.toCardInfo();
							try {
								CardInfo tempCardInfo = seManager.readCardInfo(serviceDetails.getServiceName(), aid, serviceDetails.getPaymentType());
								cardInfo.setPartialPan(tempCardInfo.getPartialPan());
								cardInfo.setExpiryDate(tempCardInfo.getExpiryDate());
							} catch (com.calnelio.tsm.apdu.model.PayappException e) {
								logger.error(Logger.TAG_SYNC + "Failed to get service details with AID [" + serviceDetails.getAid() + "]");
								logger.error(Log.getStackTraceString(e));
								// A failed card read reopens the SE, and the card is still stored
								// with status 1 using its database values.
								seManager.openServiceTimed();
							}
							cardInfo.setServiceContactlessStatus(Integer.parseInt("01"));
							serviceDetailsDao.updateServiceByCardInfo(aid, cardInfo);
						}
						else {
							logger.info(Logger.TAG_SYNC + "AID = " + aid + " [ACTIVATED]");
							if (serviceStatus == Integer.parseInt("03")) {
								serviceDetailsDao.updateServiceStatus(aid, Integer.parseInt("01"));
							} else if (serviceStatus == Integer.parseInt("04")) {
								serviceDetailsDao.updateServiceStatus(aid, Integer.parseInt("02"));
							}
						}
					}
					else {
						if (serviceStatus != null) {
							if (serviceStatus != Integer.parseInt("04") && serviceStatus != Integer.parseInt("03")) {
								logger.info(Logger.TAG_SYNC + "AID = " + aid + " [NOT FOUND]");	
								serviceDetailsDao.updateServiceStatus(aid,
										(Integer) null);
							}
							else {
								logger.info(Logger.TAG_SYNC + "AID = " + aid + " [LOCKED]");
								serviceDetailsDao.updateServiceStatus(aid, serviceStatus);
							}
						}
						else {
							logger.info(Logger.TAG_SYNC + "AID = " + aid + " [NOT FOUND]");
							serviceDetailsDao.updateServiceStatus(aid,
									(Integer) null);
						}
					}
				}
				result = 45072;
			}
			else if (walletSeType == 0) {
				// SE type 0: statuses are taken from the application directory, and a new
				// directory map is built from the database services. Only selectable AIDs and
				// locked ("03" or "04") entries go into it, so other AIDs drop out of the
				// directory that is written back.
				seManager.openServiceTimed();
				ServiceDetailsDao serviceDetailsDao = ServiceDetailsDao.getInstance(context);
				List<ServiceDetails> serviceDetailsList = serviceDetailsDao.getAllServices();
				Map<String, String> aidStatusMapBefore = seManager.readAidStatusMap();
				Map<String, String> aidStatusMapAfter = new HashMap<String, String>();
				for (ServiceDetails serviceDetails : serviceDetailsList) {
					
					String aid = serviceDetails.getAid();
					String appDirectoryServiceContactlessStatus = aidStatusMapBefore.get(aid);
					boolean isAppDirectoryContainAid = false;
		
					if (!Validator.isBlank(appDirectoryServiceContactlessStatus)) {
						isAppDirectoryContainAid = true;
					}
					if (seManager.isAidSelectable(aid)) {
						CardInfo cardInfo = seManager.getAidCardInfo(aid);
						String instanceAidServiceContactlessStatus = appDirectoryServiceContactlessStatus;
						// A selectable AID missing from the directory becomes "01"; "03" becomes
						// "01", "04" becomes "02", and any other directory status is kept.
						if (!isAppDirectoryContainAid) {
							instanceAidServiceContactlessStatus = "01";
							logger.info(Logger.TAG_SYNC + "New AID = " + aid + " is found in SE");
						}
						else if (appDirectoryServiceContactlessStatus.equals("03")) {
							instanceAidServiceContactlessStatus = "01";
						}
						else if (appDirectoryServiceContactlessStatus.equals("04")) {
							instanceAidServiceContactlessStatus = "02";
						}
							
						cardInfo.setServiceContactlessStatus(Integer.parseInt(instanceAidServiceContactlessStatus));
						serviceDetailsDao.updateServiceByCardInfo(aid, cardInfo);
						logger.info(Logger.TAG_SYNC + "AID = " + aid + " [ACTIVATED (" + instanceAidServiceContactlessStatus + ")]");
						
						aidStatusMapAfter.put(aid, instanceAidServiceContactlessStatus);
					}
					else {
						if (isAppDirectoryContainAid) {
							if (appDirectoryServiceContactlessStatus.equals("04") || appDirectoryServiceContactlessStatus.equals("03")) {
								logger.info(Logger.TAG_SYNC + "AID = " + aid + " [LOCKED]");
								aidStatusMapAfter.put(aid, appDirectoryServiceContactlessStatus);
								serviceDetailsDao.updateServiceStatus(aid, Integer.parseInt(appDirectoryServiceContactlessStatus));
							}
							else {
								logger.info(Logger.TAG_SYNC + "AID = " + aid + " [NOT FOUND]");	
								serviceDetailsDao.updateServiceStatus(aid,
										(Integer) null);
							}
						}	
						else {
							logger.info(Logger.TAG_SYNC + "AID = " + aid + " [NOT FOUND]");
							serviceDetailsDao.updateServiceStatus(aid,
									(Integer) null);
						}
					}
				}
				logger.info(Logger.TAG_SYNC + "APP DIRECTORY (BEFORE) - " + aidStatusMapBefore.toString());
				logger.info(Logger.TAG_SYNC + "APP DIRECTORY (AFTER) - " + aidStatusMapAfter.toString());
				int statusWriteResult = seManager.writeAidStatus(aidStatusMapAfter);
				// Only write result 49188 counts as success (45072); any other write result gives
				// 45073.
				if (statusWriteResult == 49188) {
					result = 45072;
				}
				else {
					result = 45073;
				}
			}
		} catch (Exception e) {
			logger.error(Logger.TAG_SYNC + "Fail to synchronize cards");
			logger.error(Log.getStackTraceString(e));
			result = 45073;
		} finally {
			seManager.disconnectTimed();
			walletInfo.setWalletBusy(false);
		}
		return result;
	}
	
	/**
	 * Returns 61441 while a background job holds the busy flag and 53280 or 53281 for a blank id
	 * or version. Otherwise it sets the listeners and currentAction, starts the bank approval
	 * request on a background task and returns 57352 without waiting.
	 */
	public int terminateCard(SyvovexNotificationListener notificationListener, SyvovexBankApprovalResponseListener responseListener, String serviceId, String serviceVersion) {
		int result = 0;
		if (WalletInfo.getInstance().isWalletBusy()) {
			logger.info(Logger.TAG_COUNTER_RESET + "Background job (CMS/CMA) is running. Counter reset stopped.");
			result = 61441;
		}
		else if (Validator.isBlank(serviceId)) {
			result = 53280;
		}
		else if (Validator.isBlank(serviceVersion)) {
			result = 53281;
		}
		else {
			SyvovexCallback listener = SyvovexCallback.getInstance(context);
			listener.setBankApprovalResponseListener(responseListener);
			listener.setNotificationListener(notificationListener);
			listener.setProvisioningManagerListener(this);
			currentAction = CardAction.ACTION_TERMINATE_CARD;
			this.notificationListener = notificationListener;
			BackgroundCardTask backgroundCardTask = new BackgroundCardTask(this, serviceId,serviceVersion, listener);
			// The three null arguments fill the Void varargs, which doInBackground ignores.
			backgroundCardTask.execute(null, null, null);
			result = 57352;
		}
		return result;
	}
	public void toast(int strResId) {
		Toast.makeText(context, resIdToString(strResId), Toast.LENGTH_LONG)
				.show();
	}
	
	/**
	 * Appends the result code in brackets, so resource text plus code 45058 shows "text [45058]".
	 */
	public void toast(int strResId, int resultCode) {
		Toast.makeText(
				context,
				resIdToString(strResId) + " [" + String.valueOf(resultCode)
						+ "]", Toast.LENGTH_LONG).show();
	}
	/**
	 * Applies the same activation-code checks as downloadCard (53271 on failure) but does not
	 * check serviceId or version and does not change currentAction. The URL always uses
	 * action=UPDATE, and 0 is returned once provisioning starts, or 53272 for a URL that fails
	 * validation.
	 */
	public int updateCard(SyvovexNotificationListener notificationListener, SyvovexUserNotificationListener listener, String serviceId, String serviceVersion, String activationCode) {
		int result = 53271;
		if (Validator.isBlank(activationCode)) {
			logger.info("Activation code should not be empty.");
		}
		else if (activationCode.length() < 6) {
			logger.info("Activation code should contain at least 6 characters.");
		}
		else if (!Validator.isNumeric(activationCode)) {
			logger.info("Activation code should contain numeric characters.");
		}
		else {
			WalletParamDao walletParamDao = WalletParamDao.getInstance(context);
			WalletParam tsmProvisioningUrl = walletParamDao.getByName("tsmProvisioningUrl");
			String urlValue = tsmProvisioningUrl.getParamValue() + "?serviceID=" + serviceId + "&activationCode=" + activationCode + "&serviceVersion=" + serviceVersion + "&action=UPDATE";
			// the activation code is masked in the log
			logger.info("URL=" + urlValue.replace(activationCode, "******"));
			if (Validator.isBlank(urlValue)) {
				logger.info("URL should not be empty.");
				result = 53272;
			}
			else if (!Validator.isUrl(urlValue)) {
				logger.info("Invalid URL.");
				result = 53272;
			}
			else {
				ProvisioningController controller = ProvisioningController.createInstance(notificationListener, listener);
				controller.attachContext(this, context);
				controller.startProvisioning(null, serviceId, urlValue, getWalletSdkVersion());
				result = 0;
			}
		}
		return result;
	}

	/**
	 * Stores the init command and connects to the requested SE type. A successful connect (45057)
	 * saves the type in WalletInfo and returns 40966, even if saving threw; any other result
	 * returns 45058.
	 */
	public int updateSeType(int seType, InitializeEndCommand initCommand) {
		initEndCommand = initCommand;
		WalletInfo walletInfo = WalletInfo.getInstance();
		int result = connectSeType(seType, true);
		if (result == 45057) {
			try {
				walletInfo.setSeType(seType);
			} catch (Exception e) {
				e.printStackTrace();
			}

			result = 40966;
		} else {
			result = 45058;
		}
		return result;
	}

	/**
	 * Raises the busy flag, opens the SE and validates the inputs; only format result 49158 goes
	 * on to the SE. Setting a PIN maps SE result 36864 to 49168 and verifying maps it to 49156;
	 * other codes are returned unchanged. The finally block closes the SE and clears the busy
	 * flag.
	 */
	public int verifyWalletPin(boolean isSettingPin, String pin,
			String confirmPin) {
		logger.info("In verifyWalletPin() of Syvovex...");
		WalletInfo walletInfo = WalletInfo.getInstance();
		walletInfo.setWalletBusy(true);
		SeManager seManager = SeManager.getInstance();
		seManager.openServiceTimed();
		int pinFormatResult = 0;
		int facadeResult = 0; 
		int verifyPinResult = 0;
		WalletPinManager walletPinManager = null;
		try{
			walletPinManager = WalletPinManager.getInstance();
			pinFormatResult = walletPinManager.validatePinInputs(isSettingPin,
					pin, confirmPin);
			logger.info(Logger.TAG_PIN + "Verify PIN format result = " + pinFormatResult);
			WalletStatus walletStatus = WalletStatus.getInstance(context);
			// Readiness is captured before the PIN is set or verified, so initWalletState runs
			// only when this call turns a not-ready wallet into a ready one.
			boolean beforeWalletReady = walletStatus.isWalletReady();
			switch (pinFormatResult) {
			case 49158:
				if (isSettingPin) {
					verifyPinResult = walletPinManager.setWalletPin(pin,
							confirmPin);
					logger.info(Logger.TAG_PIN + "Set PIN result = " + pinFormatResult);
					switch(verifyPinResult){
					case 36864:
						facadeResult = 49168;
						// Once the PIN passes, a registration id that is not yet valid is written
						// to the SE if GCM is ready.
						if (!walletInfo.isRegIdValid()) {
							if (GcmRegistrationManager.isGcmReady(context)) {
								setRegistrationIdInSe();
							}
						}
						if(!beforeWalletReady){
							walletStatus.initWalletState();
						}
						break;
					default:
						facadeResult = verifyPinResult;
					}
					
				} else {
					verifyPinResult = walletPinManager.verifyWalletPin(pin);
					logger.info(Logger.TAG_PIN + "Verify PIN result = " + pinFormatResult);
					switch(verifyPinResult){
					case 36864:
						if (!walletInfo.isRegIdValid()) {
							if (GcmRegistrationManager.isGcmReady(context)) {
								setRegistrationIdInSe();
							}
						}
						if(!beforeWalletReady){
							walletStatus.initWalletState();
						}
						facadeResult = 49156;
						break;
					default:
						facadeResult = verifyPinResult;
					}
				}
				break;
			default:
				facadeResult = pinFormatResult;
				break;
			}
		}
		finally{
			seManager.disconnectTimed();
			walletInfo.setWalletBusy(false);
		}
		
		return facadeResult;
	}


	/**
	 * Selects the branch proxyAfterLaunching takes for a provisioning result.
	 */
	enum CardAction {ACTION_DOWNLOAD_CARD, ACTION_TERMINATE_CARD, ACTION_GCM}

	/**
	 * Turns the end of the GCM or the wallet-server registration into the combined
	 * GCM_AND_JWAS_REG_FINISHED broadcast that the app waits for, and records whether the
	 * registration id is now valid. The second constructor argument is not used.
	 */
	private static class GcmAndJwasRegistrationReceiver extends BroadcastReceiver {
		private final Syvovex syvovex;

		GcmAndJwasRegistrationReceiver(Syvovex syvovex, Object unused) {
			this.syvovex = syvovex;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra counts as failure, and the result updates WalletInfo's
			// registration-valid flag before the combined broadcast is sent.
			boolean success = intent.getBooleanExtra(BROADCAST_IS_REGISTRATION_SUCCESS, false);
			WalletInfo.getInstance().setRegIdValid(success);
			Intent finished = new Intent(BROARDCAST_GCM_AND_JWAS_REG_FINISHED);
			finished.putExtra(BROADCAST_IS_REGISTRATION_SUCCESS, success);
			if (!success) {
				// On failure the incoming result code is passed on, or GCM_REGISTATION_FAIL when
				// the incoming intent has none.
				finished.putExtra(BROADCAST_RESULT_CODE, intent.getIntExtra(BROADCAST_RESULT_CODE, GCM_REGISTATION_FAIL));
			}
			syvovex.logger.info(Logger.TAG_GCM_JWAS + "action [" + intent.getAction() + "] and result [" + success + "]");
			syvovex.context.sendBroadcast(finished);
		}
	}

	/**
	 * Refresh after a counter reset on the reader: closing the SE lets the connection write the
	 * pending service status of the reset card.
	 */
	private static class WalletRefreshRunnable implements Runnable {
		private final Syvovex syvovex;

		WalletRefreshRunnable(Syvovex syvovex) {
			this.syvovex = syvovex;
		}

		/**
		 * Uses the untimed disconnect; an AppException is logged and the thread ends.
		 */
		public void run() {
			try {
				SeManager.getInstance().disconnect();
			} catch (AppException e) {
				syvovex.logger.error("Wallet refresh failed: " + Log.getStackTraceString(e));
			}
		}
	}

	/** Asks the bank to approve the termination of a card, off the UI thread. */
	private static class BackgroundCardTask extends AsyncTask<Void, Void, Void> {
		private final Syvovex syvovex;
		private final String serviceId;
		private final String serviceVersion;
		private final SyvovexCallback callback;

		BackgroundCardTask(Syvovex syvovex, String serviceId, String serviceVersion, SyvovexCallback callback) {
			this.syvovex = syvovex;
			this.serviceId = serviceId;
			this.serviceVersion = serviceVersion;
			this.callback = callback;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Sends the approval request with action "CTT" and no bank code; the response goes to
			// the callback, which terminateCard has already given this Syvovex as provisioning
			// manager listener.
			JwasOperation.requestApproval(syvovex.context, "CTT", null, serviceId, serviceVersion, callback);
			return null;
		}
	}
}
