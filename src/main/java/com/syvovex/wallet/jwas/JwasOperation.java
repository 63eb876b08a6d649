/*
 * Builds signed JSON requests from WalletInfo and the caller's arguments, posts them through
 * MessageSender and reports each outcome to a SyvovexCallback as a Message whose Bundle holds
 * statusCode, json or Exception, Timestamp and a Process tag. registerGcm, registerPreService and
 * requestApproval do this on the calling thread, loading their URLs lazily from WalletParamDao
 * into static fields. getAction, actionResult, walletPinKeyUpdate and walletPinReset instead start
 * task objects, which reach back through the package-level delegate methods and URL accessors. The
 * static actionResult string is shared state, set and cleared under the class lock.
 */
package com.syvovex.wallet.jwas;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.syvovex.core.log.Logger;
import com.syvovex.core.json.JsonSerializer;
import com.syvovex.core.net.MessageResponse;
import com.syvovex.core.net.MessageSender;
import com.syvovex.util.Validator;
import com.syvovex.wallet.cache.WalletParamDao;
import com.syvovex.wallet.common.SyvovexCallback;
import com.syvovex.wallet.domain.WalletParam;
import com.syvovex.wallet.object.domain.WalletInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class JwasOperation {

    private static Logger logger = Logger.forClass(JwasOperation.class);
    /**
     * Cached endpoint URLs, empty until filled. The three synchronous operations load their own
     * from a wallet parameter whenever the cache is blank and reuse it afterwards; the rest change
     * only through the package-level setters.
     */
    private static String gcmRegUrl = "";
    private static String preRegUrl = "";
    private static String pinResetUrl = "";
    private static String walletPinUrl = "";
    private static String pinKeyUpdateUrl = "";
    private static String pinUpdateUrl = "";
    private static String approvalUrl = "";
    private static String actionUrl = "";
    /**
     * Shared action result, written by setActionResult and clearActionResult under the class lock
     * and returned by getActionResult.
     */
    private static String actionResult = "";

    /**
     * Sent as os_type by registerGcm.
     */
    private static final String registrationFlag = "1";

    /**
     * Posts messageString to urlString and turns every outcome into a Bundle rather than an
     * exception. A response gives statusCode as its status number in text and json as its body. A
     * null response gives both as empty strings. A thrown exception gives statusCode "Exception"
     * with a label naming the caught type under Exception. flag goes straight to
     * MessageSender.send; the synchronous operations pass 2.
     */
    private static Bundle sendMessage(String urlString, String messageString, int flag) {
        logger.debug("send Message to " + urlString);

        MessageSender messageSender = new MessageSender();
        MessageResponse messageResponse;
        Bundle resBundle = new Bundle();
        try {
            messageResponse = messageSender.send(messageString, urlString, flag, false);
        } catch (IOException e) {
            e.printStackTrace();
            resBundle.putString("statusCode", "Exception");
            resBundle.putString("Exception", "IOException");
            return resBundle;
        } catch (NoSuchAlgorithmException e) {
            resBundle.putString("statusCode", "Exception");
            resBundle.putString("Exception", "NoSuchAlgorithmException");
            return resBundle;
        } catch (KeyManagementException e) {
            resBundle.putString("statusCode", "Exception");
            resBundle.putString("Exception", "KeyManagementException");
            return resBundle;
        } catch (CertificateException e) {
            resBundle.putString("statusCode", "Exception");
            resBundle.putString("Exception", "CertificateException");
            return resBundle;
        } catch (IllegalArgumentException e) {
            resBundle.putString("statusCode", "Exception");
            resBundle.putString("Exception", "IllegalArgumentException");
            return resBundle;
        } catch (Exception e) {
            e.printStackTrace();
            resBundle.putString("statusCode", "Exception");
            resBundle.putString("Exception", "Exception");
            return resBundle;
        }
        if (messageResponse != null) {
            resBundle.putString("statusCode", String.valueOf(messageResponse.getStatusCode()));
            resBundle.putString("json", messageResponse.getBody());
        } else {
            resBundle.putString("statusCode", "");
            resBundle.putString("json", "");
        }
        return resBundle;
    }
    
    /**
     * Applies the same outcome mapping as sendMessage, but builds MessageSender with cert; callers
     * reach it through delegateSendMessageWithCert.
     */
    private static Bundle sendMessageWithCert(X509Certificate cert, String urlString, String messageString, int flag) {
        logger.debug("send Message to " + urlString);

        MessageSender messageSender = new MessageSender(cert);
        MessageResponse messageResponse;
        Bundle resBundle = new Bundle();
        try {
            messageResponse = messageSender.send(messageString, urlString, flag, false);
        } catch (IOException e) {
            e.printStackTrace();
            resBundle.putString("statusCode", "Exception");
            resBundle.putString("Exception", "IOException");
            return resBundle;
        } catch (NoSuchAlgorithmException e) {
            resBundle.putString("statusCode", "Exception");
            resBundle.putString("Exception", "NoSuchAlgorithmException");
            return resBundle;
        } catch (KeyManagementException e) {
            resBundle.putString("statusCode", "Exception");
            resBundle.putString("Exception", "KeyManagementException");
            return resBundle;
        } catch (CertificateException e) {
            resBundle.putString("statusCode", "Exception");
            resBundle.putString("Exception", "CertificateException");
            return resBundle;
        } catch (IllegalArgumentException e) {
            resBundle.putString("statusCode", "Exception");
            resBundle.putString("Exception", "IllegalArgumentException");
            return resBundle;
        } catch (Exception e) {
            e.printStackTrace();
            resBundle.putString("statusCode", "Exception");
            resBundle.putString("Exception", "Exception");
            return resBundle;
        }
        if (messageResponse != null) {
            resBundle.putString("statusCode", String.valueOf(messageResponse.getStatusCode()));
            resBundle.putString("json", messageResponse.getBody());
        } else {
            resBundle.putString("statusCode", "");
            resBundle.putString("json", "");
        }
        return resBundle;
    }

    /**
     * Returns whatever setActionResult last stored, or "" initially and after clearActionResult.
     */
    public static String getActionResult() {
        return actionResult;
    }

    /**
     * Loads the trusted JWAS certificate stored as a Base64 wallet parameter.
     */
    private static X509Certificate loadTrustedCertificate(Context context) {
        WalletParamDao walletParamDao = new WalletParamDao(context);
        WalletParam certParam = walletParamDao.getByName("jwasCert");
        X509Certificate rootCert = null;

        // A missing jwasCert parameter or a parse failure leaves rootCert null; the
        // CertificateException is logged, not thrown.
        if (certParam != null) {
            // Malformed Base64 makes decode throw IllegalArgumentException, which this method does
            // not catch.
            byte[] bytes = Base64.decode(certParam.getParamValue(), Base64.DEFAULT);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
            try {
                rootCert = (X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(inputStream);
            } catch (CertificateException e) {
                logger.info("Error in converting trusted X509 cert, " + Log.getStackTraceString(e));
            }
        }
        return rootCert;

    }

    /**
     * Returns right after starting a GetActionTask with context and callback; this method builds
     * no request itself.
     */
    public static void getAction(Context context, SyvovexCallback callback) {
        logger.info("In getAction() of JWASOperation...");
        new GetActionTask(context, callback).execute(null, null, null);
    }

    /**
     * The request is built, sent and its result dispatched to the callback before this method
     * returns, unlike getAction, which hands off to a task.
     */
    public static void registerGcm(Context context, String gcmId, SyvovexCallback callback) {
        logger.info("In registerGCM() of JWASOperation...");
        Bundle resBundle = null;
        try {
            // Only a blank cached URL triggers the lookup. If JWAS_GCM_REG_URL is missing,
            // walletParam is null and the resulting exception is caught below as
            // RequestFormingException.
            if (Validator.isBlank(gcmRegUrl)) {
                WalletParamDao walletParamDao = new WalletParamDao(context);
                WalletParam walletParam = walletParamDao.getByName("JWAS_GCM_REG_URL");
                synchronized (gcmRegUrl) {
                    gcmRegUrl = walletParam.getParamValue();
                }
            }
            String dataString = gcmRegUrl;

            WalletInfo walletInfo = WalletInfo.getInstance();
            RegistrationRequest rr = new RegistrationRequest();
            // The payload, SE and owner fields come from the WalletInfo singleton, so it must
            // already be filled, for example by LifeCycleManagement.receiveNotification; seType is
            // its int turned to text, and refOwner is the bank code.
            rr.setRawPayload(walletInfo.getJwasPasscode());
            rr.setSeId(walletInfo.getSeId());
            rr.setSeType(String.valueOf(walletInfo.getSeType()));
            rr.setRefOwner(walletInfo.getBankCode());
            rr.setRegId(gcmId);
            rr.setOsType(registrationFlag);
            // The pattern yields 17 digits down to milliseconds (4+2+2+2+2+2+3).
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            rr.setTimestamp(dateFormat.format(Calendar.getInstance().getTime()));

            // All fields, timestamp included, are set before computeSignature runs, and its result
            // is stored as mac before serialization.
            String mac = rr.computeSignature();
            rr.setMac(mac);

            String encString = JsonSerializer.toJson(rr);
            logger.debug(new StringBuilder(String.valueOf(Logger.GCM_LOG_PREFIX)).append("Request JSON = ").append(encString).toString());

            // Timestamp is added only on this path, echoing the value sent in the request; when
            // building the request throws, the Bundle has no Timestamp.
            resBundle = JwasOperation.sendMessage(dataString, encString, 2);
            resBundle.putString("Timestamp", rr.getTimestamp());
        } catch (Exception e) {
            logger.error("Error during creating JWAS request, " + Log.getStackTraceString(e));
            resBundle = new Bundle();
            resBundle.putString("statusCode", "Exception");
            resBundle.putString("Exception", "RequestFormingException");
        }
        // Process identifies the operation for the callback: 1 here, 2 in registerPreService, 7 in
        // requestApproval. It is set on the success and failure paths alike.
        resBundle.putInt("Process", 1);
        Message message = new Message();
        message.setData(resBundle);
        callback.dispatchMessage(message);
    }

    /**
     * Follows registerGcm step for step, using the JWAS_PRE_REG_URL parameter and a
     * PreRegistrationRequest. The jwaspasscode argument becomes veri_code, while the raw payload
     * still comes from WalletInfo's stored passcode; results carry Process 2.
     */
    public static void registerPreService(Context context, String jwaspasscode, String extra, SyvovexCallback callback) {
        logger.info("In registerPreService() of JWASOperation...");
        Bundle resBundle = null;
        try {
            if (Validator.isBlank(preRegUrl)) {
                WalletParamDao walletParamDao = new WalletParamDao(context);
                WalletParam walletParam = walletParamDao.getByName("JWAS_PRE_REG_URL");
                synchronized (preRegUrl) {
                    preRegUrl = walletParam.getParamValue();
                }
            }
            String dataString = preRegUrl;

            WalletInfo walletInfo = WalletInfo.getInstance();
            PreRegistrationRequest prr = new PreRegistrationRequest();
            prr.setRawPayload(walletInfo.getJwasPasscode());
            prr.setSeId(walletInfo.getSeId());
            prr.setSeType(String.valueOf(walletInfo.getSeType()));
            prr.setRefOwner(walletInfo.getBankCode());
            prr.setVeriCode(jwaspasscode);
            prr.setExtra(extra);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            prr.setTimestamp(dateFormat.format(Calendar.getInstance().getTime()));

            String mac = prr.computeSignature();
            prr.setMac(mac);

            String encString = JsonSerializer.toJson(prr);
            logger.debug(new StringBuilder(String.valueOf(Logger.PRE_REG_LOG_PREFIX)).append("Request JSON = ").append(encString).toString());

            resBundle = JwasOperation.sendMessage(dataString, encString, 2);
            // As in registerGcm, Timestamp echoes the sent value and is missing when building
            // fails.
            resBundle.putString("Timestamp", prr.getTimestamp());
        } catch (Exception e) {
            logger.error("Error during creating JWAS request, " + Log.getStackTraceString(e));
            resBundle = new Bundle();
            resBundle.putString("statusCode", "Exception");
            resBundle.putString("Exception", "RequestFormingException");
        }
        resBundle.putInt("Process", 2);
        Message message = new Message();
        message.setData(resBundle);
        callback.dispatchMessage(message);
    }

    /**
     * The task's constructor takes the action before the context.
     */
    public static void actionResult(Context context, String action, String result, String resultDesc, int resultCode, SyvovexCallback callback) {
        logger.info("In actionResult() of JWASOperation...");
        new ActionResultTask(action, context, result, resultDesc, resultCode, callback).execute(null, null, null);
    }

    /**
     * Runs on the calling thread like registerGcm, loading the URL from the jwasApprovalUrl
     * parameter and sending a ServiceRequest built from the caller's action, bank reference data,
     * service id and version; results carry Process 7.
     */
    public static void requestApproval(Context context, String action, String bankRefData, String serviceId, String serviceVersion, SyvovexCallback callback) {
        logger.info("In requestApproval() of JWASOperation...");
        Bundle resBundle = null;
        try {
            if (Validator.isBlank(approvalUrl)) {
                WalletParamDao walletParamDao = new WalletParamDao(context);
                WalletParam walletParam = walletParamDao.getByName("jwasApprovalUrl");
                synchronized (approvalUrl) {
                    approvalUrl = walletParam.getParamValue();
                }
            }

            String dataString = approvalUrl;

            WalletInfo walletInfo = WalletInfo.getInstance();
            ServiceRequest sr = new ServiceRequest();
            sr.setRawPayload(walletInfo.getJwasPasscode());
            sr.setSeId(walletInfo.getSeId());
            sr.setSeType(String.valueOf(walletInfo.getSeType()));
            sr.setRefOwner(walletInfo.getBankCode());
            sr.setBankRefData(bankRefData);
            sr.setServiceId(serviceId);
            sr.setAction(action);
            sr.setServiceVersion(serviceVersion);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            sr.setTimestamp(dateFormat.format(Calendar.getInstance().getTime()));

            String mac = sr.computeSignature();
            sr.setMac(mac);

            String encString = JsonSerializer.toJson(sr);
            logger.debug(new StringBuilder(String.valueOf(Logger.APPROVAL_LOG_PREFIX)).append("Request JSON = ").append(encString).toString());

            resBundle = JwasOperation.sendMessage(dataString, encString, 2);
            resBundle.putString("Timestamp", sr.getTimestamp());
        } catch (Exception e) {
            logger.error("Error during creating JWAS request, " + Log.getStackTraceString(e));
            resBundle = new Bundle();
            resBundle.putString("statusCode", "Exception");
            resBundle.putString("Exception", "RequestFormingException");
        }
        resBundle.putInt("Process", 7);
        Message message = new Message();
        message.setData(resBundle);
        callback.dispatchMessage(message);

    }

    /**
     * Locks the class object rather than the field, so this and clearActionResult exclude each
     * other even though actionResult is reassigned.
     */
    public static void setActionResult(String result) {
        synchronized (JwasOperation.class) {
            actionResult = result;
        }
    }

    // Package-level access for the background tasks of this package.
    static Bundle delegateSendMessage(String urlString, String messageString, int flag) {
        return JwasOperation.sendMessage(urlString, messageString, flag);
    }

    /**
     * Exposes sendMessageWithCert to the package's tasks, which can obtain cert through
     * delegateLoadCertificate; that returns null when no usable certificate is stored.
     */
    static Bundle delegateSendMessageWithCert(X509Certificate cert, String urlString, String messageString, int flag) {
        return JwasOperation.sendMessageWithCert(cert, urlString, messageString, flag);
    }

    static X509Certificate delegateLoadCertificate(Context context) {
        return JwasOperation.loadTrustedCertificate(context);
    }

    /**
     * Starts a PinKeyUpdateTask with the PIN and returns; nothing is loaded or sent in this
     * method.
     */
    public static void walletPinKeyUpdate(Context context, String jwaspin, SyvovexCallback callback) {
        logger.info("In walletPinKeyUpdate() of JWASOperation...");
        new PinKeyUpdateTask(context, jwaspin, callback).execute(null, null, null);
    }

    /**
     * Starts a PinResetTask with the PIN and key and returns without waiting.
     */
    public static void walletPinReset(Context context, String jwaspin, String jwaskey, SyvovexCallback callback) {
        logger.info("In walletPinReset() of JWASOperation...");
        new PinResetTask(context, jwaspin, jwaskey, callback).execute(null, null, null);
    }

    /**
     * Resets to the empty string, the field's initial value, so getActionResult returns "" rather
     * than null after a clear.
     */
    public static void clearActionResult() {
        synchronized (JwasOperation.class) {
            actionResult = "";
        }
    }

    /**
     * These package-level setters and getters hold the URLs for the task-based operations; unlike
     * the lazy lookups above, they never read WalletParamDao and take no lock.
     */
    static void setPinResetUrl(String url) {
        pinResetUrl = url;
    }

    /**
     * Lets the package's tasks log through this class's logger.
     */
    static Logger getLogger() {
        return logger;
    }

    static void setPinKeyUpdateUrl(String url) {
        pinKeyUpdateUrl = url;
    }

    static String getPinResetUrl() {
        return pinResetUrl;
    }

    static void setPinUpdateUrl(String url) {
        pinUpdateUrl = url;
    }

    static String getPinKeyUpdateUrl() {
        return pinKeyUpdateUrl;
    }

    static void setActionUrl(String url) {
        actionUrl = url;
    }

    static String getPinUpdateUrl() {
        return pinUpdateUrl;
    }

    static void setWalletPinUrl(String url) {
        walletPinUrl = url;
    }

    static String getActionUrl() {
        return actionUrl;
    }

    static String getWalletPinUrl() {
        return walletPinUrl;
    }

}
