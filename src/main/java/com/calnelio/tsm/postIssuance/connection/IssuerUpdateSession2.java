/*
 * Runs one issuer update between an applet in the secure element and a post-issuance server, as
 * three HTTP request and response pairs. process first loads the MAV and IURO configurations, the
 * phone id and connectivity. It then sends message 0101 and checks reply 0104, opens a secure
 * channel with INITIALIZE UPDATE and sends 0201, whose reply 0204 is passed to the applet, and
 * finally sends 0301, built from MSU data from buildMsuCommand and the applet, and checks reply
 * 0302 or error message 0000. The analyze methods leave their results in fields such as msg0104,
 * msg0204, chipData, infoByte and the 0000 and error flags, which later steps and the outcome
 * block of process read, while errorCode carries the cause of a failure. prepareApplet and
 * initSession supply maid and requestReasonCode for the requests, and mode 2 of the client
 * configuration replaces the whole run with a simulated wait.
 */
package com.calnelio.tsm.postIssuance.connection;

import android.content.Context;
import android.text.TextUtils;

import com.calnelio.tsm.util.HexUtils;
import com.calnelio.tsm.apdu.commands.ApduCommands;
import com.calnelio.tsm.apdu.model.ApplicationNotFoundException;
import com.calnelio.tsm.apdu.model.PayappException;
import com.calnelio.tsm.postIssuance.apdu.PostIssuanceApduSession;
import com.calnelio.tsm.postIssuance.callback.StageCallback;
import com.calnelio.tsm.postIssuance.client.ClientConfig;
import com.calnelio.tsm.postIssuance.datastructure.CardRecordA;
import com.calnelio.tsm.postIssuance.datastructure.CardRecordB;
import com.calnelio.tsm.postIssuance.datastructure.InitUpdateResponse;
import com.calnelio.tsm.postIssuance.datastructure.ItemList;
import com.calnelio.tsm.postIssuance.datastructure.PostIssuanceMessages;
import com.calnelio.tsm.postIssuance.datastructure.RetryableRequest;
import com.calnelio.tsm.postIssuance.datastructure.ScriptResponse;
import com.calnelio.tsm.postIssuance.datastructure.SelectResponse;
import com.calnelio.tsm.postIssuance.datastructure.StatusMessage;
import com.calnelio.tsm.postIssuance.datastructure.TransactionInfo;
import com.calnelio.tsm.postIssuance.datastructure.VmgRequest;
import com.calnelio.tsm.postIssuance.exception.FormatException;
import com.calnelio.tsm.postIssuance.exception.PipException;
import com.calnelio.tsm.postIssuance.exception.ProtocolException;
import com.calnelio.tsm.postIssuance.exception.TimeoutException2;
import com.calnelio.tsm.postIssuance.util.PostIssuanceUtils;
import com.calnelio.tsm.secureElementLayer.protocol.SECommunicationException;
import com.calnelio.tsm.secureElementLayer.protocol.SEException;
import com.calnelio.tsm.secureElementLayer.protocol.SEOpenException;

import java.text.DecimalFormat;
import java.util.Map;
import java.util.Set;

/*
  VMG session handler
 */
public class IssuerUpdateSession2 extends PostIssuanceSession {

    /**
     * Cleared in the finally block of process, whatever the outcome of the session.
     */
    private boolean running = false;
    /**
     * Created in process only after reply 0104 has been accepted, so it is still null when an
     * earlier step fails; cleanupSeConnections checks for null before terminating it.
     */
    private PostIssuanceApduSession secureChannel = null; // secure session
    /**
     * Filled by prepareApplet through getMaid, so when set it holds a 20-character label; process
     * puts it into messages 0101 and 0301.
     */
    private String maid = null; // mobile application id
    /**
     * Set by analyzeMessage0104; its payload is the input of INITIALIZE UPDATE when process opens
     * the secure channel.
     */
    private SelectResponse msg0104 = null; // server challenge message
    /**
     * Set by analyzeMessage0204; besides the authentication parts sent to the applet, its message
     * id and session id become the transaction date and the unpredictable number of the MSU
     * command.
     */
    private CardRecordA msg0204 = null; // establish secure channel response
    /**
     * Result of initializeUpdate; its session id, card type, region and terminal values are the
     * four parts of message 0201.
     */
    private TransactionInfo hostChallengeResult = null; // host challenge result
    /**
     * First byte of the X-PostIssuance-ResponseStatusCode header of the last response: bit 0x40
     * marks a response error, bit 0x20 a request error and bit 0x10 attached scripts.
     */
    private byte infoByte = 0x00;
    /**
     * True only when the 0302 chip data carried issuer authentication data; with no scripts
     * attached it selects reason 32769 instead of 33024.
     */
    private boolean chipDataProcessed = false;

    /**
     * An empty string means no script: prepareIssuerScripts tests both with TextUtils.isEmpty and
     * tries the tag 72 script before this one.
     */
    private String script71 = ""; // issuer scripts 71
    private String script72 = ""; // issuer scripts 72

    /**
     * Set when the response to message 0301 is message 0000; process then swallows the resulting
     * exception and reports through notifyUi instead of rethrowing it.
     */
    private boolean message0000Received = false;

    /**
     * Set when the info byte has bit 0x40; analyzeMessage0302 then returns before reading the
     * body, so no chip data or scripts exist, and process reports reason 33024.
     */
    private boolean responseErrorFlag = false;

    /**
     * Null until a 0302 body carries chip data; process clears it at the start of each run so a
     * previous run's data is not applied again.
     */
    private ScriptResponse chipData = null; // chip data

    /**
     * The same object as request, kept with its concrete type for isEncrypted and for the UI
     * fallbacks of the MAV and IURO configurations.
     */
    private VmgRequest sessionRequest = null;

    /**
     * Read by index: element 4 chooses how the amount is built and elements 10 to 15 hold the six
     * bytes of a fixed amount.
     */
    private int[] iuroConfig = null; // IURO config
    /**
     * Element 7 must equal 1, otherwise process ends the session with 16409.
     */
    private int[] mavConfig = null; // MAV config

    public IssuerUpdateSession2(final Context context, final ClientConfig devConfig,
            final RetryableRequest request) throws PipException {
        super(context, devConfig, request);
        this.context = context;
        // The cast throws ClassCastException for any request that is not a VmgRequest, so this
        // session accepts only that request type.
        this.sessionRequest = (VmgRequest) request;
        log.debug("**************** Created GTO Session for VMPA Issuer Update ****************");
    }

    /*
     * Build complete command body 83 1D <gt_mobileupdaterequestbodydata>
     */
    private String buildMsuCommand(String processingType, String countryCode,
            String currencyCode, String transactionDate,
            String unpredictableCode, int cardState) throws ApplicationNotFoundException,
            SECommunicationException, SEOpenException, PayappException, SEException, PipException {

        // All eight fields start empty; only the E2 and F2 processing types with an amount type of
        // 0 or 1 fill every one, and every other path is stopped by the length checks after the
        // branch.
        String amount = "";
        String amountOther = "";

        String countryCodeFinal = "";
        String verificationResult = "";
        String currencyCodeFinal = "";
        String transactionType = "";
        String unpredictableCodeFinal = "";
        String transactionDateFinal = "";

        log.debug("MSU DATA:");
        log.debug("ProcessingType:" + processingType);
        log.debug("TerminalCountryCode:" + countryCode);
        log.debug("TransactionCurrencyCode:" + currencyCode);
        log.debug("TransactionDate:" + transactionDate);
        log.debug("UnpredictableNumber:" + unpredictableCode);
        log.debug("ActionType:" + cardState);

        log.info("** Getting payment type");

        log.debug("** UI Config : " + mavConfig);

        // Check IURO Configuration
        log.info("** Getting IURO amount options");

        // Selects the amount source: 0 takes a fixed amount from the configuration, 1 computes the
        // amount left under the upper limit, and any other value leaves the amount empty. An
        // iuroConfig with fewer than five elements throws ArrayIndexOutOfBoundsException here.
        int type = this.iuroConfig[4];

        if ((processingType.compareTo("E2") == 0) || (processingType.compareTo("F2") == 0)) {

            // Means, it is E2, or F2 type, we need to IURO and amount.
            // IS Update mobile request.

            log.info("** Processing Mobile update request");

            log.info("** Is Credit or debit");

            // The caller's values are taken unchanged; their lengths are checked only after the
            // branch.
            countryCodeFinal = countryCode;
            currencyCodeFinal = currencyCode;
            unpredictableCodeFinal = unpredictableCode;
            transactionDateFinal = transactionDate;

            if (type == 0) {
                // Get user provided amount
                byte[] reqAuthorisedAmount = new byte[] { (byte) iuroConfig[10],
                        (byte) iuroConfig[11], (byte) iuroConfig[12], (byte) iuroConfig[13],
                        (byte) iuroConfig[14], (byte) iuroConfig[15] };
                // Each int is cast to a byte, keeping its low eight bits, and written as two hex
                // digits, so six bytes give the 12 characters that the amount check requires; for
                // example 00 00 00 00 10 00 becomes 000000001000.
                String reqAuthorisedAmount1 = HexUtils.bytesToHexSeparated(reqAuthorisedAmount, "");
                amount = reqAuthorisedAmount1;
                log.debug("** Getting authorised amount : " + amount);
                // Fixed zero values sized for the command: 10 digits of verification results, 12
                // of other amount and 2 of transaction type.
                verificationResult = "0000000000";
                amountOther = "000000000000";
                transactionType = "00";
            } else if (type == 1) {
                // Offline Spending Amount, zero when it cannot be read
                byte[] offlineSpendingAmount = { 0, 0, 0, 0, 0, 0 };

                // Upper Limit
                byte[] upperLimit = null;

                try {
                    // CTTAUL is read first; on any exception CTTAL is read instead, and an
                    // exception from that second read leaves this method.
                    upperLimit = secureChannel.getCttaul();
                    log.debug("** Getting upper limit(CTTAUL) : " + HexUtils.bytesToHexSeparated(upperLimit, ""));
                } catch (PipException e1) {
                    upperLimit = secureChannel.getCttal();
                    log.debug("** Getting upper limit(CTTAL) : " + HexUtils.bytesToHexSeparated(upperLimit, ""));
                } catch (Exception e) {
                    upperLimit = secureChannel.getCttal();
                    log.debug("** Getting upper limit(CTTAL) : " + HexUtils.bytesToHexSeparated(upperLimit, ""));
                }

                try {
                    // When this read fails the zero amount set above stays, so the whole upper
                    // limit becomes the amount.
                    offlineSpendingAmount = secureChannel.getAosl();
                    log.debug("** Getting offline spending amount : " + HexUtils.bytesToHexSeparated(offlineSpendingAmount, ""));
                } catch (PipException e) {
                    // keep the zero amount
                } catch (Exception e) {
                    // keep the zero amount
                }

                // The hex digits of each amount are read as a decimal number, so bytes 00 00 00 01
                // 50 00 give 15000. If a byte holds a hex digit from A to F, Double.valueOf throws
                // NumberFormatException, and that exception leaves this method.
                double upperLimitD = Double.valueOf(HexUtils.bytesToHexSeparated(upperLimit, ""));
                double offlineSpendingAmountD = Double.valueOf(HexUtils.bytesToHexSeparated(offlineSpendingAmount, ""));
                log.debug("** upperLimitD : " + String.valueOf(upperLimitD));
                log.debug("** offlineSpendingAmountD : " + offlineSpendingAmountD);
                // Worked example: an upper limit of 15000 and an offline spending amount of 2000
                // give 13000, which the pattern below writes as 000000013000.
                double res = upperLimitD - offlineSpendingAmountD;

                // The pattern pads to 12 digits. When the offline amount exceeds the limit the
                // result is negative and gets a minus sign, 13 characters, and a result with more
                // than 12 digits is longer as well; both fail the amount check below.
                String finalValue = new DecimalFormat("000000000000").format(res);
                amount = finalValue;
                log.debug("** Calculating final amount : " + finalValue);
                verificationResult = "0000000000";
                amountOther = "000000000000";
                transactionType = "00";
            } else {
                // The other fields get their usual fixed values, but the empty amount makes the
                // first length check throw.
                transactionType = "00";
                verificationResult = "0000000000";
                amountOther = "000000000000";
                amount = "";
            }
        }
        // Any other processing type leaves every field empty

        if ((amount == null) || (amount.length() != 12)) {
            // Each field must have its exact hex length because the command joins them without
            // separators; the first mismatch throws PipException and no command is returned.
            throw new PipException("Session : GET MSU authorized amount is not valid");
        }

        if ((amountOther.length() != 12)) {
            throw new PipException("Session : GET MSU other amount is not valid");
        }

        if ((countryCodeFinal == null) || (countryCodeFinal.length() != 4)) {
            throw new PipException("Session : GET MSU country code is not valid");
        }

        if ((currencyCodeFinal == null) || (currencyCodeFinal.length() != 4)) {
            throw new PipException("Session : GET MSU transaction country code is not valid");
        }

        if ((verificationResult.length() != 10)) {
            throw new PipException("Session : GET MSU verification result is not valid");
        }

        if ((transactionDateFinal == null) || (transactionDateFinal.length() != 6)) {
            throw new PipException("Session : GET MSU transaction date is not valid");
        }

        if ((transactionType.length() != 2)) {
            throw new PipException("Session : GET MSU transaction type is not valid");
        }

        // Last check; the eight lengths add up to 58 hex digits, 29 bytes, which is the 1D length
        // written after tag 83 in the returned command.
        if ((unpredictableCodeFinal == null) || (unpredictableCodeFinal.length() != 8)) {
            throw new PipException("Session : GET MSU unpredictable number is not valid");
        }

        /*
         * 12 : Amount, Authorised, 12 : Amount, Other, 04 : Country code,
         * 10 : Verification Results, 04 : Currency Code, 06 : Transaction Date,
         * 02 : Transaction type, 08 : Unpredictable Number
         */

        return "83" + "1D" + amount + amountOther + countryCodeFinal
                + verificationResult + currencyCodeFinal + transactionDateFinal
                + transactionType + unpredictableCodeFinal;
    }

    /*
     * analyze the received Message_0104.
     */
    private void analyzeMessage0104() throws PipException {
        // Reads the server's reply to message 0101 and fills msg0104. A failure while reading or
        // parsing sets errorCode 16416, a response code other than 00 sets 16410, and every
        // exception leaves as a PipException whose message names its kind, keeping the code set
        // before it.
        log.info("analyzeMessage0104");
        try {
            // Get HTTP response
            httpConnection.logResponseHeaders();

            try {

                // checkHeader is called for the message type and the content type before the body
                // is read, so a reply of another kind fails before any parsing.
                checkHeader("X-PostIssuance-MessageType",
                        "POST-ISSUANCE-SERVER-Host-Challenge-Response");
                checkHeader("Content-Type",
                        "application/vnd.gemalto.post-issuance.vmg-msg0104");

                // Stored in the inherited serverMessageId field; a missing or empty value is an
                // error with code 16416.
                serverMessageId = httpConnection.getHeader("X-PostIssuance-ServerMessageID");
                log.debug("ServerMessageID=" + serverMessageId);
                if (TextUtils.isEmpty(serverMessageId)) {
                    throw new PipException("ServerMessageID is not set in HttpResponse.");
                }

                // Parse first message
                byte[] msg0104Data = httpConnection.getResultBytes();
                if ((msg0104Data == null) || (msg0104Data.length == 0)) {
                    throw new PipException("Message 0104 is not set in HttpResponse.");
                }

                // The body becomes one hex string without separators, the form the
                // PostIssuanceMessages parser is given.
                String msg0104HexData = HexUtils.bytesToHexSeparated(msg0104Data, "");

                log.info("** Interpreting Message 0104:" + msg0104HexData);

                msg0104 = PostIssuanceMessages.parseSelectResponse(msg0104HexData); // Message 0104
                // The message number must be 0104 and the sequence 01; anything else is treated
                // like a format error with 16416.
                if (!msg0104.getHeader().equals("0104") || !msg0104.getSequence().equals("01")) {
                    throw new PipException("Unexpected Message 0104: " + msg0104HexData);
                }

            } catch (PipException e1) {
                // Both catches only record the code and rethrow, leaving the wrapping into a
                // PipException to the outer catches.
                this.errorCode = 16416;
                throw e1;
            } catch (Exception e1) {
                this.errorCode = 16416;
                throw e1;
            }

            // Checked only after parsing succeeded, so a well-formed message with flags other than
            // 00 gets 16410 rather than 16416.
            if (!msg0104.getFlags().equals("00")) {
                this.errorCode = 16410;
                throw new PipException("Unexpected MG Response Code Message 0104: " + msg0104.getFlags());
            }

        } catch (FormatException e) {
            throw new PipException("Msg0104 exception: " + e.toString());
        } catch (TimeoutException2 e) {
            throw new PipException("HTTP response exception: " + e.toString());
        } catch (Exception e) {
            throw new PipException("Unexpected error Msg0104: " + e.toString());
        }
    }

    /*
     * analyze the received Message_0204.
     */
    private void analyzeMessage0204() throws PipException {
        // Checks the secure channel reply the same way as message 0104, then passes its three
        // parts to the applet. Header and parse failures set 16416, a response code other than 00
        // sets 16410 and a failed APDU sets 16411; the outer catches add 16401 only when errorCode
        // is still negative.
        log.info("analyzeMessage0204");
        try {
            // Get HTTP response
            httpConnection.logResponseHeaders();

            try {
                // Check header fields
                checkHeader("X-PostIssuance-MessageType",
                        "POST-ISSUANCE-SERVER-Establish-SC-Response");
                checkHeader("Content-Type",
                        "application/vnd.gemalto.post-issuance.vmg-msg0204-v01");

                serverMessageId = httpConnection.getHeader("X-PostIssuance-ServerMessageID");
                log.debug("ServerMessageID=" + serverMessageId);
                if (TextUtils.isEmpty(serverMessageId)) {
                    throw new PipException("ServerMessageID is not set in HttpResponse.");
                }

                // Parse first message
                byte[] msg0204Data = httpConnection.getResultBytes();
                if ((msg0204Data == null) || (msg0204Data.length == 0)) {
                    throw new PipException("Message 0204 is not set in HttpResponse.");
                }
                String msg0204HexData = HexUtils.bytesToHexSeparated(msg0204Data, "");

                log.info("** Interpreting Message 0204:" + msg0204HexData);

                msg0204 = PostIssuanceMessages.parseUpdateResponse(msg0204HexData); // Message 0204

                // The values read through getIssuerId and getCardNumber must be 0204 and 01,
                // matching the message number and sequence checked for message 0104.
                if (!msg0204.getIssuerId().equals("0204")
                        || !msg0204.getCardNumber().equals("01")) {
                    throw new PipException("Unexpected Message 0204: " + msg0204HexData);
                }

            } catch (PipException e1) {
                this.errorCode = 16416;
                throw e1;
            } catch (Exception e1) {
                this.errorCode = 16416;
                throw e1;
            }

            // The value of getExpiryDate is reported as the response code; 00 is the only accepted
            // value.
            if (!msg0204.getExpiryDate().equals("00")) {
                this.errorCode = 16410;
                throw new PipException("Unexpected MG Response Code Message 0204: " + msg0204.getExpiryDate());
            }

            // Send EXTERNAL AUTH APDU
            try {
                // The three APDUs run in this order, each only after the previous one returned;
                // any failure sets 16411 and replaces the cause with a fixed message, so the
                // original exception text does not reach the caller.
                secureChannel.externalAuthenticate(msg0204.getSerialNumber());
            } catch (PipException ex) {
                this.errorCode = 16411;
                throw new PipException("Failed to execute VMPA EXTERNAL AUTHENTICATE APDU");
            } catch (Exception ex) {
                this.errorCode = 16411;
                throw new PipException("Failed to execute VMPA EXTERNAL AUTHENTICATE APDU");
            }

            // Send storeData apdu
            try {
                // The part read through getPhoneId is written to the applet before the MAC is
                // verified.
                secureChannel.storeData(msg0204.getPhoneId());
            } catch (PipException ex) {
                this.errorCode = 16411;
                throw new PipException("Failed to execute STORE DATA APDU");
            } catch (Exception ex) {
                this.errorCode = 16411;
                throw new PipException("Failed to execute STORE DATA APDU");
            }

            // Send verify MAC apdu
            try {
                // Only after the applet accepts this MAC does analyzeMessage0204 return normally
                // and process move on to the issuer update.
                secureChannel.verifyMac(msg0204.getResponseCode());
            } catch (PipException ex) {
                this.errorCode = 16411;
                throw new PipException("Failed to execute VERIFY MAC");
            } catch (Exception ex) {
                this.errorCode = 16411;
                throw new PipException("Failed to execute VERIFY MAC");
            }

        } catch (FormatException e) {
            // Codes set earlier in this method are kept; 16401 is used only while errorCode is
            // still negative.
            if (this.errorCode < 0) {
                this.errorCode = 16401;
            }
            throw new PipException("Msg0204 exception: " + e.toString());
        } catch (TimeoutException2 e) {
            if (this.errorCode < 0) {
                this.errorCode = 16401;
            }
            throw new PipException("HTTP response exception: " + e.toString());
        } catch (Exception e) {
            if (this.errorCode < 0) {
                this.errorCode = 16401;
            }
            throw new PipException("Unexpected exception:" + e.toString());
        }
    }

    /*
     * analyze the received Message_0302.
     */
    private void analyzeMessage0302() throws PipException {
        // Handles the reply to message 0301, which can be a normal 0302, the error message 0000,
        // or a reply carrying only a status header. The status header is checked first, then the
        // body decides between 0000 and 0302; a valid 0302 has its MAC verified and its chip data
        // parsed into chipData. failureCode follows each step so the final catch stores the code
        // of the step that failed.
        log.info("analyzeMessage0302");
        // error code reported when the current step fails
        int failureCode = 16401;
        try {

            // Get HTTP response
            httpConnection.logResponseHeaders();

            // The header must hold 6 hex digits, 3 bytes: the info byte, the advice status and one
            // byte not read here. For example 100000 gives info byte 0x10 and advice status 0x00.
            String infoByteString = httpConnection.getHeader("X-PostIssuance-ResponseStatusCode");

            if (TextUtils.isEmpty(infoByteString) || (infoByteString.length() != 6)) {
                failureCode = 16416;
                throw new PipException("Message 0302 status response is not attached or status response is invalid.");
            }

            // Verify Status Code of message 0302
            responseData = HexUtils.hexToBytes(infoByteString);
            // responseData is an inherited field; prepareIssuerScripts later reads its first byte,
            // so it keeps the header bytes parsed here.
            infoByte = responseData[0];
            adviceStatus = responseData[1];

            // A response error ends the analysis without reading the body. With header 500000, for
            // example, 0x50 has bit 0x40 set, so the flag is raised even though bit 0x10 is set
            // too.
            if ((infoByte & 0x40) == 0x40) {
                this.responseErrorFlag = true;
                return;
            }
            // Bit 0x20 is looked at only when 0x40 is clear, and fails the step with 16408.
            if ((infoByte & 0x20) == 0x20) {
                failureCode = 16408;
                throw new PipException("Server response error in request");
            }

            // Parse second message
            failureCode = 16416;
            // From here a missing or empty body is a format failure with 16416.
            byte[] msg0302Data = httpConnection.getResultBytes();
            if ((msg0302Data == null) || (msg0302Data.length == 0)) {
                throw new PipException("Message 0302 is not set in HttpResponse.");
            }

            String msg0302HexData = HexUtils.bytesToHexSeparated(msg0302Data, "");

            // Message 0000 is recognised by hex characters 6 to 9, the fourth and fifth bytes of
            // the body; a body of 5 bytes or less, 10 hex digits, is also treated as message 0000.
            failureCode = 16401;
            log.info("analyzeMessage0000");
            // Message 0000 is recognised by its message number
            if ((msg0302HexData == null) || (msg0302HexData.length() <= 10)
                    || msg0302HexData.substring(6, 10).equals("0000")) {

                log.info("check for message 0000 : " + msg0302HexData);

                checkHeader("X-PostIssuance-MessageType",
                        "POST-ISSUANCE-SERVER-Error-Message");
                checkHeader("Content-Type",
                        "application/vnd.gemalto.post-issuance.vmg-msg0000");

                // Analyze status code
                infoByteString = httpConnection.getHeader("X-PostIssuance-ResponseStatusCode");

                // The status header is read again and must still be 6 hex digits; infoByte and
                // adviceStatus are taken from it as before.
                if (TextUtils.isEmpty(infoByteString)
                        || (infoByteString.length() != 6)) {
                    throw new PipException(
                            "Message 0000 status response is not attached or status response is invalid.");
                }

                // Status data contains the information byte and the advice status
                responseData = HexUtils.hexToBytes(infoByteString);

                infoByte = responseData[0];
                adviceStatus = responseData[1];

                String msg0000Data = "Exception Msg 0000: ";
                String error = "";
                // 16405 is the default for message 0000; statuses 91, 82 and 90 replace it with
                // 16412, 16413 and 16407, and every status selects the label appended to the
                // exception message.
                this.errorCode = 16405;

                try {
                    StatusMessage statusMessage = PostIssuanceMessages.parseStatusMessage(msg0302HexData);

                    if (statusMessage.getStatus().equals("80")) {
                        error = " ERR_CODE_BAD_MSG_ENVELOPE";
                    } else if (statusMessage.getStatus().equals("92")) {
                        error = " ERR_CODE_MSG_VERSION_NOT_SUPPORTED";
                    } else if (statusMessage.getStatus().equals("91")) {
                        this.errorCode = 16412;
                        error = " ERR_CODE_NO_SUBSCRIBTION";
                    } else if (statusMessage.getStatus().equals("83")) {
                        error = " ERR_CODE_PROCESS_FAILURE";
                    } else if (statusMessage.getStatus().equals("84")) {
                        error = " ERR_CODE_RESUME_DENIED";
                    } else if (statusMessage.getStatus().equals("85")) {
                        error = " ERR_CODE_SECURITY_VER_FAILURE";
                    } else if (statusMessage.getStatus().equals("82")) {
                        this.errorCode = 16413;
                        error = " ERR_CODE_SESSION_EXPIRED";
                    } else if (statusMessage.getStatus().equals("81")) {
                        error = " ERR_CODE_SESSION_ID_MISMATCH";
                    } else if (statusMessage.getStatus().equals("90")) {
                        this.errorCode = 16407;
                        error = " ERR_CODE_UNSUPPORTED_SERVICE";
                    } else {
                        error = " UNDEFINED";
                    }

                } catch (FormatException e) {
                    // A body that cannot be parsed still counts as message 0000; only the message
                    // text changes and no label is appended.
                    msg0000Data = "Msg0000 Format Invalid";
                }

                // Set before the throw so that process, catching the exception, knows message 0000
                // arrived and reports it instead of rethrowing.
                this.message0000Received = true; // Message 0000 is received
                throw new PipException(msg0000Data + error);
            }

            // A normal 0302 needs its own message type, content type and a server message id; each
            // failure is a format failure with 16416.
            failureCode = 16416;
            checkHeader("X-PostIssuance-MessageType",
                    "POST-ISSUANCE-SERVER-Issuer-Update-Response");
            checkHeader("Content-Type",
                    "application/vnd.gemalto.post-issuance.vmg-msg0302-v01");

            serverMessageId = httpConnection.getHeader("X-PostIssuance-ServerMessageID");
            if (TextUtils.isEmpty(serverMessageId)) {
                throw new PipException("ServerMessageID is not set in HttpResponse.");
            }

            log.info("** Interpreting Message 0302:" + msg0302HexData);
            // Parse second message details
            CardRecordB msg0302 = PostIssuanceMessages.parseRecordResponse(msg0302HexData); // Message 0302

            log.info("** Checking Message 0302");
            // Message number 0302 and sequence 01 are required, as for the two earlier replies.
            if (!msg0302.getIssuerId().equals("0302")
                    || !msg0302.getCardNumber().equals("01")) {
                throw new PipException("Unexpected Message 0302: " + msg0302HexData);
            }

            failureCode = 16401;
            // 00 is the only successful response code; any other value fails with 16410.
            boolean responseCodeOk = msg0302.getExpiryDate().equals("00"); // Check MG Response Code

            if (!responseCodeOk) {
                failureCode = 16410;
                throw new PipException("Unexpected MG Response Code Message 0302: "
                        + msg0302.getExpiryDate());
            }

            // Send Verify MAC APDU
            try {
                // A failed VERIFY MAC here sets 16417, unlike the 16411 used for the same APDU in
                // analyzeMessage0204.
                secureChannel.verifyMac(msg0302.getResponseCode());
            } catch (PipException ex) {
                failureCode = 16417;
                throw new PipException("Failed to execute VERIFY MAC");
            } catch (Exception ex) {
                failureCode = 16417;
                throw new PipException("Failed to execute VERIFY MAC");
            }

            // Process script message attached
            log.info("** Processing Chip Data");
            // A reply without chip data is still a success: chipData stays null and process acts
            // on the info byte alone.
            if ((msg0302.getRequestReason() == null) || (msg0302.getRequestReason().length() <= 0)) {
                log.debug("** No Chip Data");
                return;
            }

            // There is script data to process
            log.info("** Interpreting Chip Data 0302");
            failureCode = 16416;
            // A parse failure here fails with 16416; the issuer authentication data and scripts
            // are only logged here and applied later by process.
            chipData = PostIssuanceMessages.parseIssuerScripts(msg0302.getRequestReason());
            log.debug("IAD : " + chipData.getIssuerAuthData());
            log.debug("S71 : " + chipData.getScript1());
            log.debug("S72 : " + chipData.getScript2());

            failureCode = 16401;
            log.info("** Interpreted Chip Data 0302");

        } catch (FormatException e) {
            // The code of the failed step is always stored, replacing any errorCode set earlier in
            // this method.
            this.errorCode = failureCode;
            throw new PipException("Msg0302 exception: " + e.toString());
        } catch (Exception e) {
            this.errorCode = failureCode;
            throw new PipException("Unexpected exception Msg 0302: " + e.toString());
        }
    }

    /*
     * get Mobile Application Id
     */
    private String getMaid() throws PipException {
        // Reads label 1 from the applet handle and accepts only a 20-character value; a
        // PipException passes through unchanged and any other exception becomes a PipException
        // about the SE connection.
        try {
            final String maid = appletHandle.getLabel(1);

            log.debug("MAID : " + maid);
            // Check maid
            if ((maid == null) || (maid.length() == 0)) {
                throw new PipException("VMPA MAID is empty!.");
            } else if (maid.length() != 20) {
                throw new PipException("VMPA MAID is value is not expected!");
            }
            return maid;
        } catch (PipException e) {
            throw e;
        } catch (Exception e2) {
            throw new PipException("Not able to establish connection with SE : " + e2.getMessage());
        }
    }

    /*
     * Check Script and prepare APDU pairs <MSG 0302 IM_CSU01 & server commands>
     */
    private boolean prepareIssuerScripts() {
        // Builds pendingItems from one issuer script, and only when bit 0x10 of the first status
        // byte is set. Returns true only when parsing succeeded; every failure, including having
        // no script at all, is swallowed and gives false.
        boolean scriptPrepeared = false;

        if ((responseData[0] & 0x10) == 0x10) {

            log.debug("Information Byte: Scripts attached.");
            try {

                if (!TextUtils.isEmpty(this.script72)) {
                    byte[] messageEncoded = HexUtils.hexToBytes(this.script72);
                    log.debug("scripts=" + HexUtils.bytesToHexSeparated(messageEncoded, ""));
                    log.info("prepare scripts");
                    // 114 and 113 are 0x72 and 0x71, the tag of the script passed in; the tag 72
                    // script is used whenever it is present.
                    pendingItems = secureChannel.parseIssuerScript(114, messageEncoded);
                    scriptPrepeared = true;
                } else if (!TextUtils.isEmpty(this.script71)) {
                    byte[] messageEncoded = HexUtils.hexToBytes(this.script71);
                    log.debug("scripts=" + HexUtils.bytesToHexSeparated(messageEncoded, ""));
                    log.info("prepare scripts");
                    pendingItems = secureChannel.parseIssuerScript(113, messageEncoded);
                    scriptPrepeared = true;
                } else {
                    throw new PipException("No script attached");
                }
            } catch (PipException e) {
                log.debug("Scripts expected, but no scripts attached!");
            } catch (Exception e) {
                log.debug("Scripts expected, but no scripts attached!");
            }
        }
        return scriptPrepeared;
    }

    /*
     * execute issuer scripts
     */
    private boolean executeIssuerScripts() {
        // True only when pendingItems is set and executeApdus returns without an exception;
        // process turns false into reason 16399 with result 33.
        boolean scriptsExecuted = false;
        deviceInfo = "[Execute Issuer Scripts]";

        try {
            if (pendingItems != null) {
                secureChannel.executeApdus(pendingItems);
                scriptsExecuted = true;
            } // if not pending items, get out with scriptsExecuted = false value and print issuer update was success
        } catch (PipException e) {
            // failure is reported through the return value
        } catch (Exception e) {
            // failure is reported through the return value
        }
        return scriptsExecuted;
    }

    @Override
    protected final void cleanupSeConnections() {
        // The secure channel exists only after reply 0104 was accepted, so sessions that failed
        // earlier go straight to the inherited cleanup.
        if (secureChannel != null) {
            try {
                // when we finish the session for the VMPA in the SE,
                // terminates the connection with the channel.
                secureChannel.terminateConnection();

                // Encrypted requests also close the applet handle; errors from either call are
                // only logged, so super.cleanupSeConnections still runs.
                if (sessionRequest.isEncrypted() && (appletHandle != null)) {
                    log.debug("Delete command encipherment session key");
                    appletHandle.close();
                }
            } catch (PipException e) {
                log.debug("Close VMPA and VMG Connection error");
            } catch (Exception e2) {
                log.debug("Close VMPA and VMG Connection error");
            }
        }

        super.cleanupSeConnections();
    }

    @Override
    protected final void setProtocolCode(final int protocolId) throws TimeoutException2 {

        // Copies the request's extra headers for this protocol id onto httpConnection; process
        // passes 0, 1 and 2 for messages 0101, 0201 and 0301, after openHttpConnection. A null map
        // adds nothing, and a key or value that is not a String throws ClassCastException.
        final Map customHeaders = request.getHeaders(protocolId);
        if (customHeaders != null) {
            for (final Map.Entry header : (Set<Map.Entry>) customHeaders.entrySet()) {
                httpConnection.addHeader((String) header.getKey(),
                        (String) header.getValue());
                log.debug("Custom header set: " + header.getKey() + "="
                        + header.getValue());
            }
        }
    }

    @Override
    public final void process(final StageCallback intf) throws ApplicationNotFoundException,
            SECommunicationException, SEOpenException, PayappException, SEException,
            PipException, Exception {

        // Mode 2 runs the simulation instead: a fixed three-second wait, then
        // notifyCompleted. An interrupt during the wait ends the call quietly.
        if ((clientConfig == null) || (clientConfig.getMode() != 2)) {

            // Per-run state is reset first, so chip data and its flag from a previous run of this
            // object are not applied again.
            this.listener = intf;
            chipData = null; // chip data
            chipDataProcessed = false;
            this.messageType = "UIA-Issuer-Update-Result"; // For result message
            this.protocolCode = 3; // UIA_SA_CU_RESULT
            this.contentType = "application/vnd.gemalto.post-issuance.issuer-update-result";

            try {
                // The applet connection is closed and reopened before any configuration is read;
                // encrypted requests also reset the handle.
                this.appletHandle.closeConnection(false);
                this.appletHandle.open();

                if (sessionRequest.isEncrypted()) {
                    this.appletHandle.reset();
                }

                // Each configuration is read from the applet first; the request's UI values are
                // parsed only when that read throws or returns null or an empty array.
                boolean mavPassed = false;

                // Get MAV Configuration
                try {
                    this.mavConfig = this.appletHandle.getUiConfiguration();
                    if ((this.mavConfig == null) || (this.mavConfig.length == 0)) {
                        throw new PipException("MAV Configuration from applet is not expected");
                    }
                    log.debug("Retrieved MAV Configuration from Applet");
                    mavPassed = true;
                } catch (PipException e2) {
                    // fall back to the configuration from the UI
                } catch (Exception e2) {
                    // fall back to the configuration from the UI
                }

                try {
                    if (!mavPassed) {
                        // We get MAV from UI only when it is actually needed.
                        boolean mav2Passed = false;
                        if ((sessionRequest.getResponseHandler() != null)
                                && (sessionRequest.getResponseHandler().getMav() != null)) {

                            try {
                                // parseFlags8 turns the hex text of the UI MAV bytes into the int
                                // array; a parse failure leaves mav2Passed false.
                                this.mavConfig = ApduCommands
                                        .parseFlags8(HexUtils.bytesToHexSeparated(sessionRequest.getResponseHandler().getMav(), ""));
                                log.debug("Retrieved MAV Configuration from UI");
                                mav2Passed = true;
                            } catch (final IndexOutOfBoundsException | NumberFormatException ex) {
                                // invalid MAV configuration received from UI
                            } catch (Exception ex1) {
                                // invalid MAV configuration received from UI
                            }
                        }

                        // Without a MAV from either source the session ends with 16409 through the
                        // catch below.
                        if ((this.mavConfig == null) || !mav2Passed) {
                            throw new PipException("Unable to retrieve MAV Config either from applet or configuration");
                        }
                    }

                    // Get IURO Configuration
                    boolean iuroAppletPassed = false;
                    try {
                        // IURO follows the same applet-then-UI order, with parseFlags20 for the UI
                        // bytes.
                        this.iuroConfig = this.appletHandle.getIuroConfiguration();
                        if ((this.iuroConfig == null) || (this.iuroConfig.length == 0)) {
                            throw new PipException("IURO from applet is not expected");
                        }
                        log.debug("Retrieved IURO Configuration from Applet");
                        iuroAppletPassed = true;

                    } catch (PipException e2) {
                        // fall back to the configuration from the UI
                    } catch (Exception e2) {
                        // fall back to the configuration from the UI
                    }

                    if (!iuroAppletPassed) {
                        // We get IURO from UI only when it is actually needed.
                        boolean iuroUiPassed = false;
                        if ((sessionRequest.getResponseHandler() != null)
                                && (sessionRequest.getResponseHandler().getIuro() != null)) {

                            try {
                                this.iuroConfig = ApduCommands
                                        .parseFlags20(HexUtils.bytesToHexSeparated(sessionRequest.getResponseHandler().getIuro(), ""));
                                log.debug("Retrieved IURO Configuration from UI");
                                iuroUiPassed = true;
                            } catch (final IndexOutOfBoundsException | NumberFormatException ex) {
                                // invalid IURO configuration received from UI
                            } catch (Exception ex1) {
                                // invalid IURO configuration received from UI
                            }
                        }

                        if ((this.iuroConfig == null) || !iuroUiPassed) {
                            throw new PipException("Unable to retrieve IURO Config either from applet or configuration");
                        }
                    }
                } catch (PipException e2) {
                    // Every configuration failure that arrives as a PipException is reported as
                    // 16409.
                    this.errorCode = 16409;
                    throw e2;
                }

                try {
                    // Only element 7 equal to 1 is accepted. A MAV with fewer than 8 elements
                    // throws ArrayIndexOutOfBoundsException, which this catch does not handle, so
                    // that case does not get 16409.
                    if (this.mavConfig[7] != 1) {
                        throw new PipException("Configuration not supported");
                    }
                } catch (PipException e2) {
                    this.errorCode = 16409;
                    throw e2;
                }

                // Get PhoneID and check if it is Null
                phoneId = PostIssuanceUtils.getIccId(context, seConnection);
                // The ICCID read through the SE connection serves as phoneId; an empty value ends
                // the session with 16414.
                if (TextUtils.isEmpty(phoneId)) {
                    this.errorCode = 16414;
                    throw new PipException("Phone Id is missing");
                }

                // Check Internet Connectivity before starting session
                try {
                    // Only TimeoutException2 is mapped to 16385 before being rethrown.
                    ConnectionFactory.checkInternetConnection(context, this.listener);
                } catch (final TimeoutException2 ex) {
                    this.errorCode = 16385;
                    throw ex;
                }

                // Prepare Secure Channel Message for Server

                checkInterrupted();

                try {
                    // Exchange 1: message 0101 built from maid is sent and the reply must pass
                    // analyzeMessage0104. Interruptions pass through unchanged; other exceptions
                    // become a PipException with the same message, keeping any errorCode the
                    // analysis set. The finally block closes the HTTP connection on every path.
                    deviceInfo = "PrepareSecureChannel";
                    log.info("[" + deviceInfo + "]");

                    // Get Message_0101
                    byte[] msg0101 = PostIssuanceMessages.buildInitRequest(maid);

                    // Process HTTP connection with server
                    // Create new connection
                    openHttpConnection();
                    sendHeaders();
                    setProtocolCode(0);

                    httpConnection.addHeader("X-PostIssuance-MessageType", "UIA-Host-Challenge-Request");
                    httpConnection.addHeader("Content-Type", "application/vnd.gemalto.post-issuance.vmg-msg0101");
                    httpConnection.addHeader("X-PostIssuance-RequestReasonCode", requestReasonCode);
                    // Adding Message_0101 to http content
                    log.debug("msg0101=" + HexUtils.bytesToHexSeparated(msg0101, ""));
                    httpConnection.setBody(msg0101);
                    httpConnection.getRequestHeaders();
                    checkInterrupted();
                    sendHttpRequest(false);
                    checkInterrupted();
                    analyzeMessage0104();

                } catch (final InterruptedException ex) {
                    cleanHttpConnection();
                    throw ex;
                } catch (final Exception ex) {
                    throw new PipException(ex.getMessage());
                } finally {
                    cleanHttpConnection();
                }

                // Open the APDU session with the applet
                secureChannel = new PostIssuanceApduSession(seConnection, this.appletHandle);

                // Establish Secure Channel
                try {
                    // The APDU session above is created on the same SE connection and applet
                    // handle and is used by every later APDU of this run.
                    deviceInfo = "Establish Secure Channel";
                    log.info("[" + deviceInfo + "]");

                    byte[] msg0201;

                    try {
                        // INITIALIZE UPDATE takes the payload of message 0104; its failure, or a
                        // failure building message 0201 from its result, sets 16417.
                        hostChallengeResult = secureChannel.initializeUpdate(msg0104.getPayload());
                        msg0201 = PostIssuanceMessages.buildExternalAuthenticate(hostChallengeResult.getSessionId(),// Hexstring
                                hostChallengeResult.getCardType(),// Hexstring
                                hostChallengeResult.getRegion(), // Hexstring
                                hostChallengeResult.getTerminal());// Hexstring

                    } catch (PipException e2) {
                        this.errorCode = 16417;
                        throw e2;
                    } catch (Exception e2) {
                        this.errorCode = 16417;
                        throw e2;
                    }

                    // Open HTTP Connection for send
                    openHttpConnection();
                    // Exchange 2 uses a new HTTP connection; when analyzeMessage0204 returns,
                    // EXTERNAL AUTHENTICATE, STORE DATA and VERIFY MAC have all succeeded on the
                    // applet.
                    sendHeaders();
                    httpConnection.addHeader("X-PostIssuance-MessageType", "UIA-Host-Challenge-Response");
                    httpConnection.addHeader("Content-Type", "application/vnd.gemalto.post-issuance.vmg-msg0201-v01");
                    httpConnection.addHeader("X-PostIssuance-RequestReasonCode", requestReasonCode);
                    setProtocolCode(1); // UIA_SA_MSG0201
                    log.debug("MSG 0201 : " + HexUtils.bytesToHexSeparated(msg0201, ""));
                    httpConnection.setBody(msg0201);
                    httpConnection.getRequestHeaders();
                    checkInterrupted();
                    sendHttpRequest(false);
                    checkInterrupted();
                    // analyze response from server 0204
                    analyzeMessage0204();

                } catch (InterruptedException ex) {
                    cleanHttpConnection();
                    throw ex;
                } catch (Exception ex) {
                    throw new PipException(ex.getMessage());
                } finally {
                    cleanHttpConnection();
                }

                try {
                    try {
                        deviceInfo = "Execute Issuer Update";
                        log.info("[" + deviceInfo + "]");
                        // Exchange 3 builds message 0301 from MSU data. The inner catch wraps
                        // every failure except an interruption in a PipException prefixed by its
                        // kind, using 16401 when errorCode is still -1; the outer catches rethrow
                        // unless message 0000 was received.
                        String countryCode = "";
                        String currencyCode = "";

                        try {
                            log.info("** Retrieving Country Code");
                            // A failure to read the country code, or the currency code below, ends
                            // exchange 3 with a fixed message and no specific errorCode, so the
                            // 16401 fallback applies.
                            countryCode = this.appletHandle.getIssuerCountryCode();
                        } catch (SEException se) {
                            throw new PipException("Session : Get Country Code Error");
                        } catch (PayappException pe) {
                            throw new PipException("Session : Get Country Code Error");
                        } catch (Exception ex) {
                            throw new PipException("Session : Get Country Code Error");
                        }

                        try {
                            log.info("** Retrieving Currency Code");
                            currencyCode = this.appletHandle.getCurrencyCode();
                        } catch (SEException se) {
                            throw new PipException("Session : Get Country Code Error");
                        } catch (PayappException pe) {
                            throw new PipException("Session : Get Country Code Error");
                        } catch (Exception ex) {
                            throw new PipException("Session : Get Currency Code Error");
                        }

                        InitUpdateResponse msuParsed;
                        String appletStatus;

                        try {

                            // The status derived from the IURO configuration is the processing
                            // type, which buildMsuCommand accepts only as E2 or F2.
                            appletStatus = PostIssuanceUtils.getAppletStatusByte(iuroConfig);

                            // Get MSU Command data.
                            log.info("** Constructing MSU Command");
                            // The transaction date and unpredictable number come from message
                            // 0204; the request type is passed as the action type, which
                            // buildMsuCommand only logs.
                            String msuCmd = buildMsuCommand(appletStatus, countryCode,
                                    currencyCode, msg0204.getMessageId(), msg0204.getSessionId(),
                                    this.request.getRequestType());
                            log.info("** MSU Command : " + msuCmd);

                            log.info("** Constructed MSU Command");
                            log.info("** Getting Full MSU Command");

                            // The applet completes the MSU command through the secure channel and
                            // its reply is parsed; every failure here, including the length checks
                            // of buildMsuCommand, becomes the same Parse MSU Data error.
                            msuParsed = PostIssuanceMessages.parseInitUpdateResponse(secureChannel.getMsu(msuCmd));
                            log.info("** Received Full MSU Command");
                        } catch (ProtocolException pe) {
                            throw new PipException("Session : Parse MSU Data error");
                        } catch (Exception pe) {
                            throw new PipException("Session : Parse MSU Data error");
                        }

                        // Get msg 0301 from mobile update data
                        byte[] msg0301;

                        // Message 0301 joins the applet status, maid and country code with the
                        // header, length, payload and cryptogram of the parsed MSU reply.
                        msg0301 = PostIssuanceMessages.buildTransactionRequest(
                                appletStatus, maid, countryCode, msuParsed.getHeader(),
                                msuParsed.getLengthHex(), msuParsed.getPayload(),
                                msuParsed.getCryptogram());

                        // Open HTTP Connection for send

                        openHttpConnection();
                        sendHeaders();
                        setProtocolCode(2); // UIA_UA_MSG0301
                        httpConnection.addHeader("X-PostIssuance-MessageType", "UIA-Issuer-Update-Request");
                        httpConnection.addHeader("Content-Type", "application/vnd.gemalto.post-issuance.vmg-msg0301-v01");
                        httpConnection.addHeader("X-PostIssuance-RequestReasonCode", requestReasonCode);
                        // Adding Message_0301 to http content
                        log.debug("msg0301=" + HexUtils.bytesToHexSeparated(msg0301, ""));
                        httpConnection.setBody(msg0301);
                        httpConnection.getRequestHeaders();
                        checkInterrupted();
                        sendHttpRequest(false);
                        checkInterrupted();
                        // Fills chipData, infoByte and the flags read below; for message 0000 it
                        // throws after setting message0000Received.
                        analyzeMessage0302();

                    } catch (InterruptedException ex) {
                        cleanHttpConnection();
                        throw ex;
                    } catch (Exception ex) {
                        String exceptionPrefix = "";
                        if (ex instanceof FormatException)
                            exceptionPrefix = "Msg0302 exception: ";
                        else if (ex instanceof TimeoutException2)
                            exceptionPrefix = "HTTP response exception: ";

                        // -1 marks an unset code, and 16401 is the general fallback.
                        this.errorCode = (this.errorCode == -1) ? 16401 : this.errorCode;
                        throw new PipException(exceptionPrefix + ex.toString());
                    } finally {
                        cleanHttpConnection();
                    }
                } catch (InterruptedException ex) {
                    // a received message 0000 is reported below
                    if (!message0000Received) {
                        throw ex;
                    }
                    // With message 0000 received the failure is not rethrown; control continues to
                    // the outcome block, which reports it through notifyUi.
                    log.debug("Interruption error, Message 0000 is found");
                } catch (PipException ex) {
                    if (!message0000Received) {
                        throw ex;
                    }
                    log.debug("Session Error, Message 0000 is found");
                } catch (Exception ex) {
                    if (!message0000Received) {
                        throw ex;
                    }
                    log.debug("Message 0000 is found");
                }

                // Process the chip data received in message 0302
                boolean chipDataValid;
                try {
                    // Chip data is applied before any script: issuer authentication data goes to
                    // the applet with EMV EXTERNAL AUTHENTICATE and must return an acceptable
                    // status, and scripts 71 and 72 may not both be present. Any failure marks the
                    // chip data invalid instead of ending the session.
                    if (chipData == null) {
                        log.debug("No Chip data to process");
                    } else {
                        if (chipData.getIssuerAuthData() != null) {
                            // Set before the APDU, so a failed authentication still counts as
                            // processed; the invalid chip data branch below is checked first, so
                            // that case reports 16398.
                            chipDataProcessed = true;
                            byte[] authResponse = this.secureChannel.emvExternalAuthenticate(chipData.getIssuerAuthData());
                            if (!PostIssuanceApduSession.isAcceptableStatus(authResponse)) {
                                throw new PipException("Session : Execute external command Error");
                            }
                        }
                        if ((chipData.getScript1() != null) && (chipData.getScript2() != null)) {
                            throw new PipException("Not processing 71 and 72 together");
                        }
                        if (chipData.getScript1() != null) {
                            log.debug("** Detected Script tag 71");
                            // The script strings are kept for prepareIssuerScripts, which reads
                            // them only when the info byte announces scripts.
                            script71 = chipData.getScript1();
                        }
                        if (chipData.getScript2() != null) {
                            log.debug("** Detected Script tag 72");
                            script72 = chipData.getScript2();
                        }
                    }
                    chipDataValid = true;
                } catch (PipException e) {
                    log.debug("Error in session : " + e.getMessage());
                    chipDataValid = false;
                } catch (Exception e) {
                    log.debug("Error : " + e.getMessage());
                    chipDataValid = false;
                }

                log.debug("INFO BYTE: " + (int) infoByte);
                log.debug("INSTRUCTION BYTE: " + (int) adviceStatus);
                // Outcome, decided in this order: response error flag, message 0000, invalid chip
                // data, then bit 0x10 of the info byte. A response error reports 33024 with result
                // 40, and invalid chip data 16398 with result 36.
                ItemList resultList = new ItemList();
                if (responseErrorFlag) {
                    notifyUiAndSendAdvice(33024, null, 40, true);
                } else if (message0000Received) {
                    notifyUi(this.errorCode, resultList, 36);
                } else if (!chipDataValid) {
                    notifyUi(16398, resultList, 36);
                } else if ((infoByte & 0x10) == 0) {
                    if (chipDataProcessed) {
                        notifyUiAndSendAdvice(32769, null, 40, true);
                    } else {
                        notifyUiAndSendAdvice(33024, null, 40, true);
                    }
                } else if ((infoByte & 0x10) == 0x10) {
                    // Scripts are attached to the response
                    resultCode = 33;
                    // resultCode is set to 33 before the script steps, so an exception from them
                    // is reported by the final catch with result 33. Scripts that cannot be
                    // prepared give 16398 with result 33.
                    if (prepareIssuerScripts()) {
                        int scriptResultCode;
                        int scriptReasonCode;
                        // Scripts that run give 32771 with result 34, scripts that fail give 16399
                        // with result 33; the APDU pairs from the secure channel are attached in
                        // both cases.
                        if (executeIssuerScripts()) {
                            scriptResultCode = 34;
                            scriptReasonCode = 32771;
                            log.debug("Added notification message: SUCCESS_ISSUER_SCRIPT");
                        } else {
                            log.debug("Added notification message: SUCCESS_ISSUER_UPDATE");
                            scriptReasonCode = 16399;
                            scriptResultCode = 33;
                        }
                        resultList.setItems(this.secureChannel.getApduPairs());
                        notifyUiAndSendAdvice(scriptReasonCode, resultList, scriptResultCode, true);
                    } else {
                        notifyUiAndSendAdvice(16398, resultList, 33, true);
                    }
                } else {
                    log.warn("Not expecting conditions with info byte 0000");
                }

            } catch (InterruptedException e) {
                log.error("Session interrupted!");
                // An interruption at any stage is reported as 16403 with result 0.
                notifyUiAndSendAdvice(16403, e, 0, true);
            } catch (final Exception e) {
                log.error("GTO VMPA Session Exception: " + e.toString());
                // Other failures report errorCode, or 16401 while it is still -1, together with
                // the resultCode reached so far.
                notifyUiAndSendAdvice((this.errorCode == -1) ? 16401 : this.errorCode, e, resultCode, true);
            } finally {

                // Runs on success, failure and interruption alike, so the secure channel and the
                // inherited SE connections are always released.
                cleanupSeConnections();
                running = false;
            }
        } else {
            try {
                log.debug("Handle Simulation Mode");
                // Simulation opens no connection and sends nothing; it only waits and reports
                // completion.
                Thread.sleep(3000L);
                notifyCompleted();
            } catch (InterruptedException e) {
                // simulation interrupted, nothing to report
            }
        }
    }

    @Override
    protected final void prepareApplet() throws PipException {
        // maid is also stored as applicationId; a missing or wrong-length label stops here with
        // the PipException from getMaid.
        this.maid = getMaid();
        applicationId = maid;
    }

    @Override
    protected final void initSession() throws PipException {
        // request reason code: primary code, "00" and the secondary code on 4 digits
        int primaryCode = 0x00000000;
        int secondaryCode = 0x00000040;

        // Each mask tests two bits at once and every mask includes 0x20, so a request type without
        // bit 0x20 leaves primaryCode at zero and is rejected below. Example: 0x26 matches 0x24
        // and 0x22 but not 0x21 or 0x28, giving primary 0xC00 and secondary 0x60.
        if ((request.getRequestType() & 0x24) == 0x24) {
            primaryCode |= 0x00000400;
        }

        if ((request.getRequestType() & 0x21) == 0x21) {
            primaryCode |= 0x00008000;
        }

        if ((request.getRequestType() & 0x22) == 0x22) {
            primaryCode |= 0x00000800;
            // Secondary 0x40 becomes 0x60 here, and the 0x28 case ORs in 0x20, which also gives
            // 0x60; with both matches it stays 0x60.
            secondaryCode = 0x00000060;
        }

        if ((request.getRequestType() & 0x28) == 0x28) {
            primaryCode |= 0x00001000;
            secondaryCode |= 0x00000020;
        }

        String primaryCodeString = HexUtils.toHex(primaryCode);
        String secondaryCodeString = "00";
        String thirdCodeString = HexUtils.toHexFixedLength(secondaryCode, 4);

        String requestReasonCode = primaryCodeString + secondaryCodeString
                + thirdCodeString;

        // The zero check follows the string building, so nothing is stored when it fails;
        // otherwise requestReasonCode goes into the header of each of the three requests.
        if (primaryCode == 0x00000000) {
            throw new PipException("Invalid request reason code: 0x00000000!");
        }

        this.requestReasonCode = requestReasonCode;
    }

}
