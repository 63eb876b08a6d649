package com.calnelio.tsm.postIssuance.connection;

import android.content.Context;
import android.text.TextUtils;

import com.calnelio.tsm.util.HexUtils;
import com.calnelio.tsm.apdu.model.AppletFactory;
import com.calnelio.tsm.apdu.model.ApplicationNotFoundException;
import com.calnelio.tsm.apdu.model.PayappException;
import com.calnelio.tsm.postIssuance.callback.StageCallback;
import com.calnelio.tsm.postIssuance.client.ClientConfig;
import com.calnelio.tsm.postIssuance.datastructure.ConfigHolder;
import com.calnelio.tsm.postIssuance.datastructure.RetryableRequest;
import com.calnelio.tsm.postIssuance.exception.PipException;
import com.calnelio.tsm.postIssuance.exception.TimeoutException2;
import com.calnelio.tsm.postIssuance.apdu.IssuerScriptProcessor;
import com.calnelio.tsm.postIssuance.util.PostIssuanceUtils;
import com.calnelio.tsm.secureElementLayer.protocol.SECommunicationException;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnectionFactory;
import com.calnelio.tsm.secureElementLayer.protocol.SEException;
import com.calnelio.tsm.secureElementLayer.protocol.SEOpenException;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Issuer update flow: fetch the server's unpredictable number, build chip request data, send the
 * authorization request, pass the issuer response to the applet, then run any scripts the server
 * attached.
 */
public class IssuerUpdateSession extends PostIssuanceSession {

    public IssuerUpdateSession(Context context, ClientConfig config, RetryableRequest request) throws PipException {
        super(context, config, request);
        this.context = context;
        log.debug("**************** Created GTO Session for MPP Issuer Update ****************");
    }

    /**
     * This method sends the chip request data to the postIssuance server and evaluates the
     * authorization response.
     *
     * @return String the Issuer authentication data
     */
    private String sendAuthorizationRequest(String apduData) throws TimeoutException2, InterruptedException, Exception {

        // Reset to -1 so a failure in this step does not report a code left over from an earlier
        // step.
        errorCode = -1;
        deviceInfo = "Send Authorization Request";

        String issuerAuthenticationData = null;

        try {
            log.trace("[" + deviceInfo + "]");

            openHttpConnection();
            // set HTTP header fields
            sendHeaders();

            // Protocol code 1 selects the custom headers for the authorization request. The
            // unpredictable number request uses 0.
            setProtocolCode(1);
            httpConnection.addHeader("X-PostIssuance-MessageType", "UIA-Authorization-Request");
            httpConnection.addHeader("X-PostIssuance-RequestReasonCode", requestReasonCode);
            httpConnection.addHeader("Content-Type", "application/vnd.gemalto.post-issuance.chip-data;version=1.0");

            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("ChipDataRequest", apduData));
            httpConnection.setFormEntity(nameValuePairs);

            //log all request headers
            httpConnection.getRequestHeaders();

            sendHttpRequest(true);
            // Cancellation stays refused from the moment the request is sent until process
            // re-enables it after the applet step.
            sessionActive = false;
            log.debug("Session cancellation temporarily not allowed.");
            // evaluate the server response and evaluate the authentication data
            // (if ARPC is received)
            issuerAuthenticationData = handleAuthResponse(requestReasonCode);
        } catch (TimeoutException2 e) {
            throw e;
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        } finally {
            // Runs on success and on every rethrow, so the connection is released before the
            // applet is contacted.
            cleanHttpConnection();
        }
        log.debug("IssuerAuthenticationData=" + issuerAuthenticationData);
        return issuerAuthenticationData;
    }

    /**
     * This method parses whether a response from the postIssuance server indicates that issuer
     * scripts are included. In case scripts are included, the IssuerScripts are extracted from
     * the HTTP response.
     *
     * @return boolean returns true in case scripts are included in the HTTP response (evaluation successful)
     * or false otherwise (scripts evaluation failed).
     */
    private boolean extractIssuerScripts() {
        // Returns false when the 0x10 flag of the information byte is clear, when IssuerScript is
        // empty, or when decoding or parsing throws. scripts is assigned only when parsing
        // succeeds.
        String issuerScripts = null; // hex string
        boolean scriptsExtracted = true;
        // Scripts are attached only if Bit 5 is set
        if ((responseData[0] & 0x10) == 0x10) {
            log.debug("Information Byte: Scripts attached.");
            try {
                issuerScripts = getResponseValue("IssuerScript", true);
                log.debug("issuerScripts=" + issuerScripts);
                if (TextUtils.isEmpty(issuerScripts)) {
                    throw new PipException("No script attached");
                }

                byte[] bscript = HexUtils.hexToBytes(issuerScripts);
                log.debug("scripts=" + HexUtils.bytesToHexSeparated(bscript, ""));
                log.trace("prepare scripts");

                pendingItems = issuerProcessor.parseIssuerScripts(114, bscript);

                return scriptsExtracted;
            } catch (PipException e) {
                if (issuerScripts == null) {
                    log.debug("Scripts expected, but no scripts attached!");
                }
                return false;
            } catch (Exception e) {
                if (issuerScripts == null) {
                    log.debug("Scripts expected, but no scripts attached!");
                }
                return false;
            }
        } else {
            scriptsExtracted = false;
        }
        return scriptsExtracted;
    }

    /**
     * This method parses the HTTP response and evaluates the ARPC if received. Further, the response
     * is evaluated and accepted or rejected.
     *
     * @param requestReasonCode the request reason code
     * @return String (hex) returns the Issuer Authentication Values
     */
    private String handleAuthResponse(String requestReasonCode) throws PipException {
        // Header, message ID and status failures leave with errorCode 16416. The information byte
        // checks below sit outside the try, so their own codes are not overwritten.
        String autData = null;
        byte infoByte;
        try {

            // all 2nd GEN_AC commands must deliver the following header values...
            checkHeader("X-PostIssuance-MessageType", "PIMS-Authorization-Response");

            checkHeader("X-PostIssuance-RequestReasonCode", requestReasonCode);

            checkHeader("Content-Type",
                    "application/vnd.gemalto.post-issuance.authorization-response;version=1.0");

            String msgId = httpConnection.getHeader("X-PostIssuance-ServerMessageID");
            // The ID must equal the one stored by analyzeUnpredictableNbrResponse, so the
            // unpredictable number request has to run first in the same session.
            if (TextUtils.isEmpty(msgId) || (!msgId.equals(serverMessageId))) {
                throw new PipException("Invalid or empty ServerMessageID in HttpResponse.");
            }

            String statusCode = httpConnection.getHeader("X-PostIssuance-ResponseStatusCode");

            if (TextUtils.isEmpty(statusCode)) {
                throw new PipException("ResponseStatusCode not set in HttpResponse.");
            }
            log.debug("ResponseStatusCode: " + statusCode);

            // The status code needs at least two bytes. For example, "9000" gives info byte 0x90
            // (0x80 and 0x10 set) and instruction byte 0x00. A shorter value throws and is wrapped
            // as a PipException with 16416.
            responseData = HexUtils.hexToBytes(statusCode);
            infoByte = responseData[0];
            adviceStatus = responseData[1];

            log.debug("infoByte=" + HexUtils.bytesToHexSeparated(new byte[]{infoByte}, ""));
            log.debug("instructionByte=" + HexUtils.bytesToHexSeparated(new byte[]{adviceStatus}, ""));

            // The authentication results availability bit in the information byte of the postIssuance Web Response
            if ((infoByte & 0x80) == 0x80) {
                // resultLines is refreshed from this response only when 0x80 is set. In script
                // state the authentication data stays null even then.
                responseLines = httpConnection.getResultList();
                // Get Issuer Authentication Data from HTTP response
                if (issuerProcessor.isOnline()) {
                    autData = getResponseValue("IssuerAuthenticationData", true);
                } else {
                    log.info("Already in script state. Ignoring authentication data.");
                }
            }

        } catch (PipException ex) {
            log.error("Server response is not expected. " + ex.getMessage());
            errorCode = 16416;
            throw ex;
        } catch (Exception ex) {
            log.error("Unexpected response from the server. " + ex.getMessage());
            errorCode = 16416;
            throw new PipException(ex.toString());
        }

        // 0x40 is tested before the verification bits, so a byte with both 0x40 and 0x20 set
        // reports No Action Required.
        if ((infoByte & 0x40) == 0x40) {
            errorCode = 33024;
            throw new PipException("No Action Required");
        }

        // Fails when 0x20 is set, or when none of 0x80, 0x40 and 0x20 is set. For example, an info
        // byte of 0x10 alone fails here.
        if (((infoByte & 0x20) == 0x20)
                || ((infoByte & 0xE0) == 0x00)) {
            errorCode = 16408;
            throw new PipException("Verification Failed");
        }
        return autData;
    }

    /**
     * This method evaluates whether ARPC data was received and sends it to the applet
     *
     * @param aut the Issuer Authentication Data
     * @return boolean true if success
     */
    private boolean sendServerResponseToApplet(String aut) {
        // A PipException from the processor is swallowed and reported as false, which process then
        // turns into notification 16398.
        boolean success = false;
        deviceInfo = "Send Server Response to Applet";

        try {
            success = issuerProcessor.processIssuerResponse(aut, responseData[0]);
        } catch (PipException ex) {
        }
        return success;
    }

    /**
     * This method runs the issuer update session
     *
     * @param callback the callback that is used to send messages to the UI layer
     */
    @Override
    public final void process(StageCallback callback) throws ApplicationNotFoundException, SECommunicationException, SEOpenException, PayappException, SEException, PipException, Exception {
        messageType = "UIA-Authorization-Advice";
        listener = callback;
        protocolCode = 2;

        // Session id 2 only waits 3 s and reports completion, with no server or secure element
        // traffic. An interrupt during the wait ends it silently, and cleanupSeConnections is not called
        // on this path.
        if (clientConfig.getSessionId() == 2) {// simulation mode
            try {
                log.debug("Handle Simulation Mode");
                Thread.sleep(3000);
                notifyCompleted();

            } catch (InterruptedException ex) {
            }
        } else {
            try {

                phoneId = PostIssuanceUtils.getIccId(context, seConnection);

                if (TextUtils.isEmpty(phoneId)) {
                    errorCode = 16414;
                    throw new PipException("Phone Id is missing");
                }

                // Secure element connections are cleaned before the server exchange, and again
                // before the script processor takes the applet handle.
                cleanupSeConnections();
                String anp = sendUnpredictableNbrRequest();

                cleanupSeConnections();
                appletHandle = AppletFactory.getInstance();
                seConnection = SEConnectionFactory.getInstance(null);

                // Built with the server's unpredictable number. It must exist before
                // generateChipRequestData and sendAuthorizationRequest, which both use it.
                issuerProcessor = new IssuerScriptProcessor(seConnection, appletHandle, anp, listener);

                issuerProcessor.setListener(responseHandler);

                boolean success = true;
                String apduData = generateChipRequestData();
                String aut = sendAuthorizationRequest(apduData);

                // && binds tighter than ||. The check fails when online without authentication
                // data, or whenever responseData was never set.
                if ((issuerProcessor.isOnline()) && (TextUtils.isEmpty(aut)) || (responseData == null)) {
                    throw new PipException("Error in request, or no decision flag set, or general Issuer Update error");
                }

                byte infoByte = responseData[0];
                ConfigHolder configHolder = new ConfigHolder();

                if (issuerProcessor.isOnline()) {
                    // The last four hex characters are the ARPC response code. For example, aut
                    // "0123456789AB" gives "89AB". A shorter aut throws and is reported through
                    // the catch below.
                    String arpc = aut.substring(aut.length() - 4);
                    log.debug("Sending ARPC response code to UI: " + arpc);
                    listener.onStage(4358, arpc);
                    success = sendServerResponseToApplet(aut);
                } else {
                    log.info("Applet is already is script state. Skipped 2nd generate AC.");
                }
                configHolder.setConfig(issuerProcessor.getCvr());

                // Reached only when nothing threw. On earlier failures cancellable stays as
                // sendAuthorizationRequest left it.
                sessionActive = true;
                log.debug("Session cancellation allowed.");

                if (!success) {
                    notifyUi(16398, configHolder, 36);
                } else {
                    if ((infoByte & 0x40) == 0x40) {
                        notifyUi(16405, configHolder, 40);
                    } else if ((infoByte & 0x10) == 0x00) {
                        notifyUi(32769, configHolder, 40);
                    } else if ((infoByte & 0x10) == 0x10) {
                        //success but check whether scripts are required
                        int resultMessage;
                        int nextStage;

                        // Exact comparison with 0x11, unlike the masked tests in initSession.
                        if (request.getRequestType() == 0x11) {
                            log.debug("Reset counter request executed successfully.");
                        }
                        checkCancelled(33);

                        // A script execution failure still reports 16399 with next stage 33.
                        // Missing or unparsable scripts report 16398.
                        if (extractIssuerScripts()) {
                            boolean res = executeIssuerScripts();
                            if (res) {
                                resultMessage = 32771;
                                nextStage = 34;
                                log.debug("Added notification message: SUCCESS_PIMS_UPDATE");
                                log.debug("Added notification message: SUCCESS_ISSUER_SCRIPT");
                            } else {
                                resultMessage = 16399;
                                nextStage = 33;
                                log.debug("Added notification message: SUCCESS_ISSUER_UPDATE");
                            }

                            configHolder.setItems(issuerProcessor.getPairs());

                            notifyUi(resultMessage, configHolder, nextStage);
                        } else {
                            notifyUi(16398, configHolder, 33);
                        }
                    }
                }

            } catch (final InterruptedException ex) {
                log.debug("Session interrupted!");
                notifyUi(16403, ex, 0);
            } catch (final Exception ex) {
                // Any exception raised after an interrupt request is reported as interruption
                // (16403) instead of errorCode.
                if (this.cancelled) {
                    log.debug("Session interrupted!");
                    notifyUi(16403, ex, 0);
                } else {
                    log.debug("PIMS Session Exception" + ex.toString());
                    // errorCode holds the code set by the failing step, or -1 when that step set
                    // none.
                    notifyUi(this.errorCode, ex, this.resultCode);
                }
            } finally {
                // Runs on every outcome of the live path. interrupted is cleared afterwards so the
                // next call starts unflagged.
                cleanupSeConnections();
                this.cancelled = false;
            }
        }

    }

    /**
     * This method builds the message AID from the card state AID
     */
    @Override
    protected final void prepareApplet() throws PipException {
        // The first 10 characters and the rest become separate path segments. For example,
        // "0102030405060708" gives "//aid/0102030405/060708". An AID shorter than 10 characters
        // throws and is wrapped. An empty AID leaves messageAid unchanged.
        try {
            if (!TextUtils.isEmpty(request.getAid())) {
                applicationId = request.getAid();
                applicationId = "//aid/" + request.getAid().substring(0, 10) + "/" + request.getAid().substring(10);
            }
        } catch (IndexOutOfBoundsException ex) {
            throw new PipException("(ERROR) Retrieving message AID. " + ex.toString());
        } catch (Exception ex) {
            throw new PipException("(ERROR) Retrieving message AID. " + ex.toString());
        }
    }

    /**
     * This method sets a set of custom HTTP headers
     */
    @Override
    protected final void setProtocolCode(int code) throws TimeoutException2 {
        // A null map adds no custom headers.
        Map<String, String> headers = this.request.getHeaders(code);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                httpConnection.addHeader(entry.getKey(), entry.getValue());
                log.debug("Custom header set: " + entry.getKey() + "=" + entry.getValue());
            }
        }
    }

    /**
     * Every mask includes bit 0x10, so a flag counts only when 0x10 is also set. For example,
     * request type 0x12 gives r1 0x0800 and r2 96. Request type 0x1A matches both 0x12 and 0x18,
     * giving r1 0x1800 and r2 96.
     */
    @Override
    protected final void initSession() throws PipException {
        int r1 = 0x0000;
        int r2 = 64;

        if ((request.getRequestType() & 0x14) == 0x14) {
            // Plain assignment works only because this is the first flag tested.
            r1 = 0x0400;
        }

        if ((request.getRequestType() & 0x11) == 0x11) {
            r1 |= 0x8000;
        }

        if ((request.getRequestType() & 0x12) == 0x12) {
            r1 |= 0x0800;
            r2 = 96;
        }

        if ((request.getRequestType() & 0x18) == 0x18) {
            r1 |= 0x1000;
            // 64 | 0x20 is 96, the same as the 0x12 case, so r2 is 96 if either flag matched.
            r2 |= 0x20;
        }

        // Format: r1 in hex, then "00", then r2 as four hex digits.
        String inxStr = HexUtils.toHex(r1) + "00" + HexUtils.toHexFixedLength(r2, 4);

        // Checked after the string is built. A request type matching no mask, e.g. 0x01, is
        // rejected and requestReasonCode keeps its old value.
        if (r1 == 0x00000000) {
            throw new PipException("Invalid request reason code: 0x00000000!");
        }

        requestReasonCode = inxStr;
    }

    /**
     * This method sends the prepared issuer scripts to the applet.
     *
     * @return boolean true if success
     */
    private boolean executeIssuerScripts() {
        // Returns false when no scripts were parsed or sending throws. Errors are only logged.
        boolean success = false;
        deviceInfo = "[Execute Issuer Scripts]";

        try {
            if (pendingItems != null) {
                issuerProcessor.sendIssuerScripts(pendingItems);
                success = true;
            }
        } catch (PipException ex) {
            log.error("Issuer scripts execution error. " + ex.getMessage());
        } catch (Exception ex) {
            log.error("Issuer scripts execution error. " + ex.getMessage());
        }
        return success;
    }

    /**
     * This method sends a request to the postIssuance server asking for an unpredictable number from the
     * server to include to the data that is sent later in the actual update request.
     *
     * @return String the unpredictable number
     */
    private String sendUnpredictableNbrRequest() throws TimeoutException2, InterruptedException, Exception {
        deviceInfo = "Send Unpredictable Nbr Request";
        String an = null;

        try {
            log.trace("[" + deviceInfo + "]");

            openHttpConnection();
            sendHeaders();
            setProtocolCode(0);
            httpConnection.addHeader("X-PostIssuance-MessageType", "UIA-Unpredictable-Number-Request");
            httpConnection.addHeader("X-PostIssuance-UnpredictableNbrRequestFlag", "true");
            // The request carries no body; the flag header alone asks for the number.
            httpConnection.addHeader("Content-Type", "");
            httpConnection.setBody((byte[]) null);
            httpConnection.getRequestHeaders();//log all request headers

            sendHttpRequest(false);

            // extract the AN from HTTP response
            an = analyzeUnpredictableNbrResponse();

        } catch (TimeoutException2 e) {
            cleanHttpConnection();
            throw e;
        } catch (InterruptedException e) {
            cleanHttpConnection();
            throw e;
        } catch (Exception e) {
            cleanHttpConnection();
            throw e;
        } finally {
            cleanHttpConnection();
        }

        log.debug("HTTPResponse Unpredictable number=" + an);
        return an;
    }

    /**
     * This method reads the AN.
     *
     * @return String the unpredictable number
     */
    private String analyzeUnpredictableNbrResponse() throws PipException {
        log.trace("analyzeUnpredictableNbrResponse");

        try {
            // Stores serverMessageId, which handleAuthResponse later requires the authorization
            // response to echo.
            checkHeader("X-PostIssuance-MessageType", "PIMS-Unpredictable-Number-Response");

            // The content type of the resulting HTTP document must be of type "application/vnd.gemalto.post-issuance.unpredictable-nbr;version=1.0"
            checkHeader("Content-Type", "application/vnd.gemalto.post-issuance.unpredictable-nbr;version=1.0");

            // Verify the ServerMessageID of the HTTP response is valid and not empty
            serverMessageId = httpConnection.getHeader("X-PostIssuance-ServerMessageID");
            log.debug("ServerMessageID=" + serverMessageId);
            if (TextUtils.isEmpty(serverMessageId)) {
                throw new PipException("ServerMessageID is not set in HttpResponse.");
            }
            responseLines = httpConnection.getResultList();
            return getResponseValue("UnpredictableNumber", true);
        } catch (PipException e) {
            errorCode = 16416;
            throw e;
        }
    }

    /**
     * This method generates the chip request data
     */
    private String generateChipRequestData() throws PipException, Exception {
        deviceInfo = "Generate Chip Request Data";
        String str = null;
        errorCode = -1;
        try {
            str = issuerProcessor.generateChipRequestData();
            log.debug("ChipDataRequest built");
            return str;
        } catch (PipException ex) {
            // 16417 marks failures during chip data generation.
            errorCode = 16417;
            throw ex;
        } catch (Exception ex) {
            errorCode = 16417;
            throw ex;
        }
    }
}
