package com.calnelio.tsm.postIssuance.connection;

import android.content.Context;
import android.text.TextUtils;

import com.app.shared.core.log.LogManager;
import com.app.shared.core.log.Logger;
import com.calnelio.tsm.apdu.model.AppletConstants;
import com.calnelio.tsm.apdu.model.AppletFactory;
import com.calnelio.tsm.apdu.model.ApplicationNotFoundException;
import com.calnelio.tsm.apdu.model.PayappException;
import com.calnelio.tsm.apdu.model.PaymentAppConfig;
import com.calnelio.tsm.apdu.model.PaymentApplet;
import com.calnelio.tsm.postIssuance.apdu.IssuerScriptProcessor;
import com.calnelio.tsm.postIssuance.callback.StageCallback;
import com.calnelio.tsm.postIssuance.client.ClientConfig;
import com.calnelio.tsm.postIssuance.client.MessageCodes;
import com.calnelio.tsm.postIssuance.client.ProtocolParams;
import com.calnelio.tsm.postIssuance.datastructure.BaseRequest;
import com.calnelio.tsm.postIssuance.datastructure.RetryPolicy;
import com.calnelio.tsm.postIssuance.datastructure.RetryableRequest;
import com.calnelio.tsm.postIssuance.exception.PipException;
import com.calnelio.tsm.postIssuance.exception.TimeoutException2;
import com.calnelio.tsm.postIssuance.util.PostIssuanceUtils;
import com.calnelio.tsm.secureElementLayer.protocol.SECommunicationException;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnection;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnectionFactory;
import com.calnelio.tsm.secureElementLayer.protocol.SEException;
import com.calnelio.tsm.secureElementLayer.protocol.SEOpenException;
import com.calnelio.tsm.util.HexUtils;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import org.apache.http.message.BasicNameValuePair;

/**
 * This class is responsible for generic workflow of a post-issuance session.
 */
public abstract class PostIssuanceSession implements AppletConstants,
        SessionMarker, SessionCallback, MessageCodes {
    
    protected final Logger log = LogManager.getLogger(PostIssuanceSession.class);

    /** Any context that is required for the connection interfaces. */
    protected Context context = null;

    /** SE connection instance. */
    protected SEConnection seConnection = null;

    /** Applet instance. */
    protected PaymentApplet appletHandle = null;

    /** The Handler interface for any callback. */
    protected StageCallback listener;

    /** The post-issuance request. */
    protected RetryableRequest request = null;

    /** The HTTP connection instance. */
    protected ApacheHttpTransport httpConnection = null;

    protected IssuerScriptProcessor issuerProcessor = null;

    /** Connection and retry configuration. */
    private ConnectionConfig retryConfig;

    /** Application config for possible revertion to old config */
    private PaymentAppConfig previousAppletConfig = null;

    /**
     * Cleared by cancel and restored to its entry value when start finishes.
     */
    private Date savedStartTime = null;

    /** Protocol parameters taken from the client configuration. */
    protected ProtocolParams responseHandler = null;

    protected byte[] responseData;

    /** Status byte whose upper nibble selects which advice messages are sent. */
    protected byte adviceStatus = 0;

    protected String applicationId;

    protected String serverMessageId;

    protected Vector pendingItems;

    /**
     * Lines of the form key=value, searched by getResponseValue.
     */
    Vector responseLines = null;

    protected boolean sessionActive = true;

    protected volatile boolean cancelled = false;

    private int stateMarker = 0x1105;

    protected ClientConfig clientConfig;

    protected String messageType = null;

    protected int protocolCode = -1;

    protected String contentType = null;

    /** Error code of the last failed HTTP exchange. */
    protected int errorCode = -1;

    protected int resultCode = -1;

    private Date cancelTime = null;

    protected String requestReasonCode;

    protected String phoneId = null;

    protected String deviceInfo = "";

    /** Number of retries before returning error to ui. */
    private int retryCount;

    /**
     * -1 means no postponed advice. It is set by checkCancelled and by notifyUiAndSendAdvice while
     * cancelled, and start sends it.
     */
    private int postponedAdviceCode = -1;

    /**
     * Constructor.
     * 
     * @param context The context required for SE connections that is to be used
     *            by this session.
     * @param clientConfig The client configuration for this object.
     * @param request The post-issuance request handled by this session.
     * @throws PipException if the request URL is empty or no SE connection
     *             can be obtained.
     */

    public PostIssuanceSession(Context context, ClientConfig clientConfig,
            RetryableRequest request) throws PipException {
        log.info("**************** Creating New ACME Session ****************");
        this.context = context;
        this.clientConfig = clientConfig;

        // Any non-zero mode is only logged; the session always proceeds over HTTP.
        if (this.clientConfig.getMode() != 0) {
            log.debug("Non-HTTP connection type not supported. Using type HTTP instead.");
        }

        // This is checked before the SE connection is obtained, so an empty URL fails without
        // touching the SE.
        if (TextUtils.isEmpty(request.getUrl())) {
            throw new PipException("(Error) Request URL is empty.");
        }

        retryConfig = new ConnectionConfig();
        retryConfig.setTimeout(0);

        RetryPolicy policy = null;
        // A retry policy on the request takes precedence over the one in the client configuration.
        if (request.getRetryPolicy() != null) {
            policy = request.getRetryPolicy();
        } else {
            policy = clientConfig.getRetryPolicy();
        }

        // The client timeout remains only when neither source has a policy; otherwise the policy's
        // retry timeout replaces it.
        retryConfig.setCode(clientConfig.getTimeout());
        if (policy != null) {
            retryConfig.setCode(policy.getRetryTimeout());
            // The delay goes into setRetries and the count into setInterval. sendHttpRequest
            // sleeps for getRetries() ms, and openHttpConnection reads the count from
            // getInterval().
            retryConfig.setRetries(policy.getRetryDelay());
            retryConfig.setInterval(policy.getRetryCount());
        }

        // Obtain the SE connection
        log.info("** Getting SE Instance");
        try {
            seConnection = SEConnectionFactory.getInstance(null);

            if (seConnection == null) {
                throw new PipException("(Error) SE Connection instance is null.");
            } else {
                log.debug("** mSeConnection!= null");
            }
        } catch (PipException e) {
            // This also catches the null-instance exception thrown just above, so every failure
            // leaves as a PipException.
            throw new PipException("(Error) SE instance is null. "
                    + e.toString());
        } catch (SEException e) {
            throw new PipException("(Error) Unable to get SE instance. "
                    + e.toString());
        } catch (Exception e) {
            throw new PipException("(Error) SE instance initiate error. "
                    + e.toString());
        }

        // initSession runs after request and responseHandler are set, so implementations can use
        // both.
        this.request = request;
        responseHandler = clientConfig.getInfo();

        // Initialize any required shared resources.
        initSession();

        log.info("**************** Created New ACME Session ****************");

    }

    /**
     * Returns the configuration to restore later, or null when nothing needs restoring: either no
     * applet existed or it already uses the requested AID.
     */
    private PaymentAppConfig switchApplet(BaseRequest request)
            throws PipException, Exception {

        PaymentAppConfig previousConfig = null;

        appletHandle = AppletFactory.getInstance();
        if (appletHandle != null) {
            // The existing applet is reused as it is, and null is returned so restoreApplet does
            // nothing.
            if (request.getAid().compareTo(appletHandle.getConfig().getAid()) == 0) {
                log.debug("** Aid received same with the existing one");
                return null;
            }
            previousConfig = appletHandle.getConfig();
            appletHandle.closeConnection(false);
        }

        try {

            log.debug("** Switching payment applet aid to : " + request.getAid());
            PaymentAppConfig aidConfig = new PaymentAppConfig();
            aidConfig.setAid(request.getAid());

            // Protocols 0 and 2 get applet types 0 and 3 with a retry count of 1. Protocol 1 gets
            // type 1 and keeps the default retry count. Any other value is rejected.
            if (request.getProtocol() == 0) {
                aidConfig.setPositionsForType(PaymentAppConfig.TYPE_VMPA14);
                aidConfig.setType(PaymentAppConfig.TYPE_VMPA14);
                aidConfig.setRetryCount(1);
            } else if (request.getProtocol() == 2) {
                aidConfig.setPositionsForType(PaymentAppConfig.TYPE_VMPA142);
                aidConfig.setType(PaymentAppConfig.TYPE_VMPA142);
                aidConfig.setRetryCount(1);
            } else if (request.getProtocol() == 1) {
                aidConfig
                        .setPositionsForType(PaymentAppConfig.TYPE_MPP10);
                aidConfig.setType(PaymentAppConfig.TYPE_MPP10);
            } else {
                throw new PipException(
                        "Session : Invalid request protocol.");
            }
            appletHandle = AppletFactory.createApplet(aidConfig);

            log.debug("** Switched payment applet aid to : " + request.getAid());
        } catch (PipException e) {
            log.error("Err invalid protocol : " + e.getMessage());
            // On any failure the earlier applet is recreated and opened before the exception is
            // rethrown.
            restoreApplet(previousConfig);
            throw e;
        } catch (Exception e) {
            log.error("Err recreatePaymentApplet : " + e.getMessage());
            restoreApplet(previousConfig);
            throw e;
        }

        return previousConfig;
    }

    /**
     * A null configuration makes this a no-op, which covers both null results of switchApplet.
     */
    private void restoreApplet(PaymentAppConfig previousConfig)
            throws SEException, Exception {

        if (previousConfig != null) {
            if (appletHandle != null) {
                appletHandle.closeConnection(false);
            }
            log.debug("** Restoring to old configuration AID : "
                    + previousConfig.getAid());

            appletHandle = AppletFactory.createApplet(previousConfig);
            appletHandle.open();
        }
    }

    /**
     * This will send status advice message to HTTP server if the given code
     * matches one of the advice states enabled by the advice status byte.
     * 
     * @param currentCode Current advice code of the application to send to
     *            server.
     * @param unCoditionalUpdate If false, the CVR of the issuer processor is
     *            sent as form parameter.
     * @return always false.
     * 
     * @throws UnknownHostException
     * @throws TimeoutException2
     * @throws Exception
     */
    private boolean sendAdvice(int currentCode, boolean unCoditionalUpdate)
            throws TimeoutException2, UnknownHostException, IOException,
            InterruptedException, Exception {
        log.info("[sendHttpAdvice]");

        // The mask 0xF drops the sign bits that the shift copies in when adviceStatus is negative;
        // for 0xF0 the shift gives -1 and the mask leaves 0x0F.
        byte status = (byte) ((byte) (adviceStatus >> 4) & 0xF);

        // Bit 0x20 is always part of the mask, so a code without 0x20 never matches a case and no
        // advice is sent.
        byte toBeSent = (byte) (status | (byte) 0x20);

        boolean sendAdvice = false;
        // Only an exact masked value sends advice. For adviceStatus 0x30 the mask is 0x23, so code
        // 0x22 gives 34 and is sent, while 0x23 gives 35 and is not. Code 0x28 needs bit 3 of the
        // upper nibble.
        switch ((byte) (toBeSent & (byte) currentCode)) {
            case 33:
                sendAdvice = true;
                // Script results go out with 0x28 added, so 0x21 is sent as 0x29 and 0x22 as 0x2A.
                currentCode = currentCode | 0x28;
                log.debug("Script unsuccessful. Sending Authorization Advice Request");
                break;
            case 34:
                sendAdvice = true;
                currentCode = currentCode | 0x28;
                log.debug("Script successful. Sending Authorization Advice Request");
                break;
            case 40:
                sendAdvice = true;
                log.debug("Message successful. Sending Authorization Advice Request");
                break;
            case 36:
                sendAdvice = true;
                log.debug("Message unsuccessful. Sending Authorization Advice Request");
                break;
            default:
                log.debug("No need to send Authorization Advice Request");
                break;
        }

        if (sendAdvice) {
            try {
                openHttpConnection();

                sendHeaders();
                setProtocolCode(protocolCode);

                httpConnection.addHeader("X-PostIssuance-MessageType", messageType);
                httpConnection.addHeader("X-PostIssuance-RequestReasonCode",
                        requestReasonCode);
                httpConnection
                        .addHeader("X-PostIssuance-AdviceCode", HexUtils.toHex(currentCode)
                                + "00");

                if (contentType != null) {
                    httpConnection.addHeader("Content-Type", contentType);
                }
                ArrayList<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();

                if (!unCoditionalUpdate) {
                    if (issuerProcessor != null) {
                        // With no CVR available, the parameter is still sent, with an empty value.
                        final String cvr = issuerProcessor.getCvr() != null ? issuerProcessor
                                .getCvr().getValue() : "";
                        // send the params.
                        nvps.add(new BasicNameValuePair(
                                "CVR", cvr));
                    }
                }
                // The form entity is set even when the list is empty, as in the unconditional case
                // or when there is no issuer processor.
                httpConnection.setFormEntity(nvps);

                httpConnection.getRequestHeaders();
                sendHttpRequest(true);

            } catch (TimeoutException2 e) {
                log.error("Network connection error.");
                throw e;
            } catch (UnknownHostException e) {
                log.error("Unknown Host Exception");
                throw e;
            } catch (IOException e) {
                log.error("Error in IO. Related to Socket connection.");
                throw e;
            } catch (InterruptedException e) {
                log.error("Thread interruption exception.");
                throw e;
            } catch (Exception e) {
                log.error("General Exception");
                throw e;
            } finally {
                // This runs on success and on every rethrown failure, so each advice leaves
                // httpConnection null.
                cleanHttpConnection();
            }
        }

        // The return value never shows whether advice was sent; failures surface only as
        // exceptions.
        return false;
    }

    /**
     * Cancels an on-going downloadJar operation.
     */
    @Override
    public void cancel() {

        log.info("Attempt to cancel session.");

        final Date cancelTime = this.cancelTime;
        this.cancelTime = null;

        // The cancelled flag is set even when the session is not active; the listener is only told
        // that the cancel cannot take effect now.
        if (!sessionActive) {
            listener.onStage(16404, null);
            log.debug("Not possible to cancel session at this time.");
        }

        savedStartTime = null;
        // Nothing is interrupted here; the flag takes effect at the next checkCancelled call.
        cancelled = true;
    }

    /**
     * This is the common start method for all the concrete types of protocol
     * ways.
     */
    @Override
    public void start(StageCallback callback)
            throws PayappException, SECommunicationException,
            SEOpenException, SEException, Exception {

        Exception exception = null;
        listener = callback;

        /**
         * This keeps the reference so that it can be later restored to
         * pre-session state.
         */
        Date timeReserved = savedStartTime;

        try {
            // 4096 is reported before any SE work. A failure switching or opening the applet is
            // reported as 16401 and rethrown.
            listener.onStage(4096, null);

            // create and over-write the AID received from invoker
            previousAppletConfig = switchApplet(request);

            // open the application
            appletHandle.open();

        } catch (PayappException e) {
            listener.onStage(16401, e);
            throw e;
        } catch (SECommunicationException e) {
            listener.onStage(16401, e);
            throw e;
        } catch (SEOpenException e) {
            listener.onStage(16401, e);
            throw e;
        } catch (SEException e) {
            listener.onStage(16401, e);
            throw e;
        } catch (Exception e) {
            listener.onStage(16401, e);
            throw e;
        }

        // prepareApplet runs inside the held-failure block, so the restore and postponed advice
        // below still run when it fails.
        try {
            try {
                prepareApplet();
            } catch (PipException e) {
                listener.onStage(16401, e);
                throw e;
            }
            // Failures are held rather than thrown, so the applet is restored and postponed advice
            // is sent first; the held exception is rethrown at the end.
            process(callback);
        } catch (ApplicationNotFoundException e) {
            exception = e;
            log.error("** Applet not found : " + e.getMessage());
        } catch (SECommunicationException e) {
            exception = e;
            log.error("** SE Security issue : " + e.getMessage());
        } catch (SEOpenException e) {
            exception = e;
            log.error("** SE Connection issue : " + e.getMessage());
        } catch (PayappException e) {
            exception = e;
            log.error("** Applet issue : " + e.getMessage());
        } catch (SEException e) {
            exception = e;
            log.error("** SE Connection issue : " + e.getMessage());
        } catch (PipException e) {
            exception = e;
            log.error("** Post issuance session processing issue : " + e.getMessage());
        } catch (Exception e) {
            exception = e;
            log.error("** Unknown issue : " + exception.getMessage());
        }

        // restore to previous config
        restoreApplet(previousAppletConfig);

        // Advice postponed during a cancel is sent only after the applet is restored. Its failures
        // are logged and never replace the processing exception.
        if (postponedAdviceCode != -1) {
            try {
                log.info("Sending postponed HTTP Advice Request.");

                sendAdvice(postponedAdviceCode, false);
            } catch (TimeoutException2 e) {
                log.error("Sending of HTTP Advice Exception, Connection problem: "
                        + e.toString());
            } catch (UnknownHostException e) {
                log.error("Sending of HTTP Advice Exception, Unknown host problem: "
                        + e.toString());
            } catch (IOException e) {
                log
                        .error("Sending of HTTP Advice Exception, IO problem(suspect socket connection problem): "
                                + e.toString());
            } catch (InterruptedException e) {
                log
                        .error("Sending of HTTP Advice Exception, thread interruption problem: "
                                + e.toString());
            } catch (Exception e) {
                log
                        .error("Sending of HTTP Advice Exception, general exception: "
                                + e.toString());
            }
        }

        // savedStartTime returns to its value at entry, undoing a cancel that cleared it during
        // the session.
        savedStartTime = timeReserved;

        if (exception != null) {
            throw exception;
        }
    }

    /**
     * Utility to retrieve and validate a value from the response content for a
     * given key.
     * 
     * @param key The key to be searched for in response content.
     * @param isMandatory Currently not evaluated; a missing key always yields
     *            an empty value.
     * @return String value for the given response key.
     * @throws PipException if the key is present with an empty value or the
     *             content cannot be read.
     */
    protected final String getResponseValue(String key, boolean isMandatory)
            throws PipException {

        String responseValue = "";
        try {
            for (int cursor = 0; cursor < responseLines.size(); cursor++) {

                // Splitting on every '=' means a value that itself contains '=' yields more than
                // two parts and is treated as empty, so "K=a=b" throws.
                final String[] items = ((String) responseLines.elementAt(cursor))
                        .split("=");

                // The key matches as a substring of the key part, and the first matching line
                // wins; key "ID" also matches a line "APPID=...".
                if (TextUtils.indexOf(items[0], key) != -1) {
                    if (items.length == 2 && !TextUtils.isEmpty(items[1])
                            && items[1].trim().length() > 0)
                        responseValue = items[1];

                    // A value of only whitespace counts as empty.
                    if (TextUtils.isEmpty(responseValue)) {
                        throw new PipException("(Error) "+key+" is empty");
                    }
                    return responseValue;
                }
            }

            // A missing key returns an empty string, not an error.
            return "";
        } catch (PipException e) {
            throw e;
        } catch (Exception e) {
            // A null responseLines also ends up here, as a PipException.
            throw new PipException("(Error) Retrieving response content: "
                    + key);
        }
    }

    /**
     * Clean up of SE connection resources.
     */
    protected void cleanupSeConnections() {
        log.info("Clean up SE connections.");

        if (appletHandle != null) {
            try {
                appletHandle.closeConnection(true);
            } catch (SEException e) {
                log.debug("Unable to close SE Connection: " + e.toString());
            } catch (Exception e) {
                log.debug("Payment Applet close connection exception: "
                        + e.toString());
            }
            // References are cleared even when closing fails, so a second call does nothing.
            appletHandle = null;
        }

        if (seConnection != null) {
            try {
                seConnection.close();
            } catch (SEException e) {
                log.debug("Unable to close SE Connection: " + e.toString());
            } catch (Exception e) {
                log.debug("SE close connection exception: " + e.toString());
            }
            seConnection = null;
        }
    }

    /**
     * Check whether a cancel has been requested by the user or another thread
     * on this object.
     * 
     * @param currentCode Advice code stored as postponed advice when the
     *            session was cancelled.
     * @throws InterruptedException thrown in case a cancel has been called on
     *             this object.
     */
    protected final void checkCancelled(int currentCode)
            throws InterruptedException {

        if (cancelled) {
            // The code is stored even when it is -1, so a plain check after a cancel clears any
            // advice postponed earlier, and start then sends none.
            postponedAdviceCode = currentCode;
            final Date time = cancelTime;
            {
                throw new InterruptedException();
            }
        }
    }

    /**
     * Utility method to generically notify various stages and also propagate
     * errors through a Exception.
     */

    protected final void notifyUi(int mMessage, Object data, int mCode) {
        notifyUiAndSendAdvice(mMessage, data, mCode, false);
    }

    /**
     * This never throws. Failures of the advice, the listener or the server-address update are
     * only logged.
     */
    protected final void notifyUiAndSendAdvice(int message, Object data,
            int code, boolean uncoditional) {
        log.debug("**notifyUiaSendAdviceThrowExp");

        log.debug("adviceCode : " + code);
        log.debug("message : " + message);

        try {

            // Codes of zero or below send no advice.
            if (code > 0) {
                try {
                    // While cancelled, the code is deferred to start, which sends it after
                    // restoring the applet.
                    if (cancelled) {
                        log
                                .debug("Session interrupted. Sending of advice postponed after se connection is closed.");
                        postponedAdviceCode = code;
                    } else {

                        sendAdvice(code, uncoditional);
                    }
                } catch (TimeoutException2 e) {
                    log
                            .warn("Advice message is not able to send to server due to connection issue.");
                } catch (Exception e) {
                    log
                            .warn("Advice message is not able to send to server.");
                }
            }

            listener.onStage(message, data);

            // Only messages with bit 0x8000 set update the server address, e.g. 32769 (0x8001).
            // notifyCompleted passes 32769 straight to the listener, so it does not trigger this
            // update.
            if ((message & 0x8000) == 0x8000) {

                /**
                 * Update the server address from the current card.
                 */
                PostIssuanceUtils.updateServerAddress(request.getUrl(),
                        appletHandle, context);
            }
        } catch (PipException e) {
            log.warn("Suppects last update record could not be updated");
        } catch (Exception e) {
            log.warn("Suppects last update record could not be updated");
        }
    }

    @Override
    public void run(StageCallback callback) {
        log.debug("Not implemented.");
    }

    protected final void checkHeader(String key, String value)
            throws PipException {
    
        final String responseValue = httpConnection.getHeader(key);
        if (!TextUtils.equals(responseValue, value)) {
            throw new PipException("(Error) Unexpected header in HttpResponse. "
                    + key + "=" + responseValue);
        }
    }

    /**
     * This method will send the http message and retry based on the attemtps
     * set.
     * 
     * @param expectEmptyPacket If true, an HTTP 204 response is accepted as
     *            success.
     * @throws TimeoutException2
     * @throws InterruptedException
     * @throws Exception
     */
    protected final void sendHttpRequest(boolean expectEmptyPacket)
            throws TimeoutException2, InterruptedException, Exception {
    
        try {
    
            /**
             * Check for network connection availability. If so, then proceed to
             * establish a connection.
             */
            try {
                ConnectionFactory.checkInternetConnection(context, listener);
            } catch (TimeoutException2 e) {
                // This is set before rethrowing so callers can tell a missing network apart from a
                // failed exchange.
                errorCode = 16385;
                throw e;
            }
    
            /** Notify that the connection is being established. */
            listener.onStage(4097, null);
    
            // One is added so the configured count means retries, not attempts: a count of 2
            // allows three attempts. The count is reset only by openHttpConnection, so a second
            // call on the same connection continues from whatever is left.
            retryCount = retryCount + 1;
    
            int i = 1;
            TimeoutException2 exception = null;
            int code = 0;
    
            while (retryCount > 0) {
                // This is polled before each attempt. A cancel raises InterruptedException, which
                // the TimeoutException2 handler below does not catch.
                checkCancelled(-1);
                try {
                    log.debug("Connection attempt number: " + i);
                    i++;
    
                    httpConnection.execute();
    
                    exception = null;
                    code = httpConnection.getStatusCode();
    
                    log.debug("HTTP Status: " + code);
                } catch (TimeoutException2 e) {
                    exception = e;
                }
    
                if ((code == 200)
                        || (code == 204 && expectEmptyPacket)) {
                    listener.onStage(4098, null);
                    break;
                }
                /**
                 * If timeout error OR network issues OR server issue, then
                 * undergo retries.
                 */
                if ((code == 408) || (code >= 500)
                        || (exception != null)) {
                    retryCount--;
                    log.debug("Problem connecting to server.");
    
                    if (retryCount > 0) {
    
                        log.debug("Remaining retries = " + retryCount
                                + "; Retry delay(ms) = "
                                + retryConfig.getRetries());
                        // A delay of zero or less retries immediately.
                        if (retryConfig.getRetries() > 0) {
                            Thread.sleep(retryConfig.getRetries());
                        }
                        // A received response is drained before the next attempt, and the resume
                        // header marks the request as a repeat.
                        if (code != 0) {
                            /** Code is zero if exception occured. */
                            httpConnection.consumeResponse();
                            httpConnection.addHeader("X-PostIssuance-Resume", "true");
                        }
                    } else if (exception != null && exception.getCode() == 0) {
                        errorCode = 16384;
                        throw exception;
                    } else {
                        errorCode = 16395;
                        throw (exception != null) ? exception
                                : new TimeoutException2("Invalid HTTP response "
                                        + code);
                    }
                } else {
                    errorCode = 16395;
                    throw exception != null ? exception : new TimeoutException2(
                            "Invalid HTTP response " + code);
                }
            }
    
        } catch (TimeoutException2 e) {

            // Discard any content.
            httpConnection.consumeResponse();
            throw e;
        }
    }

    protected final void cleanHttpConnection() {

        if (httpConnection != null) {
            log.info("Clean HTTP connection.");

            httpConnection.reset();
        }
        // The field is cleared unconditionally, so the method can be called when no connection is
        // open.
        httpConnection = null;
    }

    /**
     * This method needs to be implemented by concrete classes
     * 
     * @throws TimeoutException2
     */
    protected abstract void setProtocolCode(int code) throws TimeoutException2;

    /**
     * The method to process the request
     */
    public abstract void process(StageCallback callback)
            throws ApplicationNotFoundException, SECommunicationException,
            SEOpenException, PayappException, SEException, PipException,
            Exception;

    /**
     * Check whether a cancel has been requested by the user or another thread
     * on this object.
     * 
     * @throws InterruptedException thrown in case a cancel has been called on
     *             this object.
     */
    protected final void checkInterrupted() throws InterruptedException {
        this.checkCancelled(-1);
    }

    /**
     * Notification to the UI to say that post-issuance has completed
     * successfully.
     */
    protected final void notifyCompleted() {
        listener.onStage(32769, null);
    }

    /**
     * Open the connection to the server for HTTP protocol and initialize any
     * related values.
     * 
     * @throws UnknownHostException
     * @throws IOException
     */
    protected final void openHttpConnection() throws UnknownHostException,
            IOException {

        httpConnection = (ApacheHttpTransport) ConnectionFactory
                .createConnection(context, retryConfig);
        httpConnection.setUrl(request.getUrl());

        // Each new connection gets a fresh retry budget from the configured count.
        retryCount = retryConfig.getInterval();

    }

    protected final void sendHeaders() throws TimeoutException2 {
        httpConnection.addHeader("X-PostIssuance-Protocol", "acme.post-issuance.UIA-messaging/1.0");
        // A new random message ID is generated on every call, including each advice request.
        httpConnection.addHeader("X-PostIssuance-UIAMessageID",
                PostIssuanceUtils.generateRandomHexId());

        httpConnection.addHeader("X-PostIssuance-PhoneID", phoneId);
        httpConnection.addHeader("X-PostIssuance-ApplicationID", applicationId);
        // The server message ID is sent only when non-empty.
        if (!TextUtils.isEmpty(serverMessageId)) {
            httpConnection
                    .addHeader("X-PostIssuance-ServerMessageID", serverMessageId);
        }

    }

    /**
     * Method is used to prepare card while initialization of session.
     * 
     * @throws PipException
     */
    protected abstract void prepareApplet() throws PipException;

    /**
     * Method used to initiate session resources.
     * 
     * @throws PipException
     */
    protected abstract void initSession() throws PipException;
}
