/*
 * Runs one post-issuance session between a secure-element payment applet and a remote server, and
 * reports the outcome as stage codes on a StageCallback. start gets the SE connection, switches
 * the applet to the session AID, and picks an HTTP or socket transport and its address. It then
 * calls runSession, and afterwards resets the transport and restores the previous applet before
 * rethrowing any stored error. runSession alternates server messages (0101/0104, 0201/0204,
 * 0301/0302) with APDUs sent to the applet, and keeps each parsed reply in a field that later
 * steps read. run is a separate entry that switches the AID and sends one configured command; all
 * paths share seConnection, which only start assigns, and paymentApplet, which switchAid and
 * restoreAid replace.
 */
package com.calnelio.tsm.postIssuance.connection;

import android.content.Context;
import android.text.TextUtils;

import com.app.shared.core.log.LogManager;
import com.app.shared.core.log.Logger;
import com.calnelio.tsm.apdu.commands.ApduCommands;
import com.calnelio.tsm.carddata.CardDetails;
import com.calnelio.tsm.apdu.model.AppletFactory;
import com.calnelio.tsm.apdu.model.ApplicationNotFoundException;
import com.calnelio.tsm.apdu.model.PayappException;
import com.calnelio.tsm.apdu.model.PaymentAppConfig;
import com.calnelio.tsm.apdu.model.PaymentApplet;
import com.calnelio.tsm.postIssuance.exception.FormatException;
import com.calnelio.tsm.postIssuance.exception.PipException;
import com.calnelio.tsm.postIssuance.exception.ProtocolException;
import com.calnelio.tsm.postIssuance.exception.TimeoutException2;
import com.calnelio.tsm.postIssuance.client.ClientConfig;
import com.calnelio.tsm.postIssuance.client.MessageCodes;
import com.calnelio.tsm.postIssuance.callback.StageCallback;
import com.calnelio.tsm.postIssuance.datastructure.AidRecord;
import com.calnelio.tsm.postIssuance.datastructure.BaseRequest;
import com.calnelio.tsm.postIssuance.datastructure.CardRecordA;
import com.calnelio.tsm.postIssuance.datastructure.CardRecordB;
import com.calnelio.tsm.postIssuance.datastructure.ConfigRequest;
import com.calnelio.tsm.postIssuance.datastructure.InitUpdateResponse;
import com.calnelio.tsm.postIssuance.datastructure.PostIssuanceMessages;
import com.calnelio.tsm.postIssuance.datastructure.ScriptResponse;
import com.calnelio.tsm.postIssuance.datastructure.SelectResponse;
import com.calnelio.tsm.postIssuance.datastructure.StatusCode;
import com.calnelio.tsm.postIssuance.datastructure.TransactionInfo;
import com.calnelio.tsm.b.records.RecordParser;
import com.calnelio.tsm.secureElementLayer.protocol.SECommunicationException;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnection;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnectionFactory;
import com.calnelio.tsm.secureElementLayer.protocol.SEException;
import com.calnelio.tsm.secureElementLayer.protocol.SEOpenException;
import com.calnelio.tsm.tlv.BerTlvReader;
import com.calnelio.tsm.util.HexUtils;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Each instance holds the state of a single session: the message fields are filled in stage order,
 * so every later stage reads values that an earlier stage must have set successfully.
 */
public class PostIssuanceSession2 implements SessionMarker, SessionCallback, MessageCodes {

    private final Logger logger = LogManager.getLogger(PostIssuanceSession2.class);

    private Context context = null;

    /**
     * Assigned only in start from SEConnectionFactory and passed to every APDU exchange; run also
     * uses it, so it is still null there unless start has already run on this instance.
     */
    private SEConnection seConnection = null;

    /**
     * The applet that every APDU in this class is sent to; switchAid and restoreAid replace it, so
     * which applet receives a command depends on how far the switch and restore steps have gone.
     */
    private PaymentApplet paymentApplet = null;
    /**
     * Parsed 0104 reply; its payload becomes the data of the Initialize Update command in stage 1.
     */
    private SelectResponse message0104 = null;
    /**
     * Parsed 0204 reply; it supplies the authenticate, store-data and MAC commands, plus an
     * optional new server address.
     */
    private CardRecordA message0204 = null;
    /**
     * Parsed 0302 reply; it supplies the chip data, the balance, the MAC and the response codes
     * that the final analysis reads.
     */
    private CardRecordB message0302 = null;

    /**
     * Set from the callback argument at the top of runSession; start's own early failures report
     * through its parameter instead of this field.
     */
    private StageCallback listener;
    /**
     * Balance parsed from the 0302 message id; it stays null when that id is absent and is then
     * passed as null to the request-type-4 and request-type-3 success callbacks.
     */
    private StatusCode returnedBalance = null;

    /**
     * Supplies the mode (only logged), the retry timeout copied into ConnectionConfig, and the
     * session id, where 2 selects the simulated path in runSession.
     */
    private ClientConfig otaConfig;
    /**
     * Per-session inputs as the code reads them: the AID for switchAid, getScript as the server
     * address, the request type, the cryptogram type, getCardNumber as the default authorized
     * amount, and getResponseCode as the command hex that run sends.
     */
    private ConfigRequest sessionConfig = null;

    /**
     * Created in start by ConnectionFactory; each server exchange sets a body, calls sendWithRetry
     * and then reads getResultString, so only one request is in flight at a time.
     */
    private HttpTransport connection = null;

    /**
     * Parsed Initialize Update reply; its session id, card type, region and terminal values are
     * the only inputs to message 0201.
     */
    private TransactionInfo initUpdateResponse = null;
    /**
     * Set only after a whole issuer script list has run without throwing; request types 0 and 3
     * choose their final stage code from these two flags.
     */
    private boolean issuerScriptsExecuted = false;
    private boolean issuerScript72Executed = false;

    /**
     * Config of the applet that was current before switchAid changed it; while null, restoreAid
     * does nothing. It is never cleared, so each restoreAid call builds and opens that applet
     * again.
     */
    private PaymentAppConfig previousAid = null;
    /**
     * Set by the first logElapsedTime call; later calls measure from this instant, so every logged
     * time is cumulative from the start of the session.
     */
    private Date processingStartTime = null;

    /**
     * Only stores its arguments; no SE, applet or network work happens until start or run is
     * called.
     */
    public PostIssuanceSession2(Context context, ClientConfig otaConfig, ConfigRequest sessionConfig) throws PipException, SEException, PayappException {
        logger.info("**************** Creating New Session ****************");

        this.context = context;
        this.otaConfig = otaConfig;
        this.sessionConfig = sessionConfig;
    }

    /**
     * Executes the request whose body the caller has already set. If the first attempt throws
     * anything, it executes once more with the same body, and whatever that second attempt throws
     * goes to the caller, where a TimeoutException2 code picks the stage reported.
     */
    private void sendWithRetry() throws TimeoutException2 {
        try {
            connection.execute();
        } catch (TimeoutException2 te) {
            logger.info("** Retrying...");
            connection.execute();
        } catch (Exception e) {
            logger.info("** Retrying...");
            connection.execute();
        }
    }

    /**
     * Makes the applet for the requested AID current. If the factory's current applet already has
     * that AID, it keeps that applet and returns. Otherwise it records the current config for
     * restoreAid, builds a TYPE_VMPA14 config with a retry count of 1, then creates and opens the
     * new applet. When the factory has no current applet, previousAid keeps its old value.
     */
    private void switchAid(BaseRequest message0101) throws NullPointerException, Exception {
        paymentApplet = AppletFactory.getInstance();
        if (paymentApplet != null) {
            // An equal AID (compareTo returns 0) avoids reopening the applet and leaves
            // previousAid unchanged.
            if (message0101.getAid().compareTo(paymentApplet.getConfig().getAid()) == 0) {
                logger.info("** Aid received same with the existing one");
                return;
            }

            previousAid = paymentApplet.getConfig();
        }

        logger.debug("** Switching payment applet aid to : " + message0101.getAid());
        PaymentAppConfig paConfig = new PaymentAppConfig();
        paConfig.setAid(message0101.getAid());
        paConfig.setPositionsForType(PaymentAppConfig.TYPE_VMPA14);
        paConfig.setType(PaymentAppConfig.TYPE_VMPA14);
        paConfig.setRetryCount(1);
        // The field is replaced before open; if open throws, paymentApplet already refers to the
        // new applet while previousAid holds the old config, which is what the callers' restoreAid
        // depends on.
        paymentApplet = AppletFactory.createApplet(paConfig);
        paymentApplet.open();
        logger.debug("** Switched payment applet aid to : " + message0101.getAid());
    }

    /**
     * Runs each tag-86 command found in one issuer script template; null or empty input does
     * nothing. Each entry from splitScriptCommands is turned back into a TLV, and its value is
     * sent wrapped in a 0x82 command. A reply that is neither 9000 nor a 62 or 63 warning throws
     * PipException, so the later commands in that list are never sent.
     */
    private void executeIssuerScripts(String scriptData) throws NullPointerException, Exception {
        if (scriptData != null && scriptData.length() > 0) {
            String[] condition = splitScriptCommands(scriptData);
            String conditionTag = "86";

            // Entry 0 is the empty placeholder from splitScriptCommands, so the real command count
            // is one less than the array length.
            logger.debug("** Total APDUs : " + (condition.length - 1));

            for (int conditionCount = 0; conditionCount < condition.length; conditionCount++) {
                if (conditionCount != 0) {
                    // Prefixing "86" rebuilds a full TLV from the length-and-value part; for
                    // example "0401020304" becomes "860401020304", whose tag-86 value is
                    // "01020304".
                    BerTlvReader apdu = new BerTlvReader(HexUtils.hexToBytes(conditionTag + condition[conditionCount]));
                    String tags[] = {conditionTag};

                    String[] dataExtracted = RecordParser.extractValues(apdu, 0, tags);
                    if (dataExtracted != null && dataExtracted.length > 0) {
                        logger.debug("** Executing Issuer Scripts : " + dataExtracted[0]);

                        String real71Apdu = dataExtracted[0];
                        // Layout: header 00820000, a length taken from the value's byte count (hex
                        // length / 2, which is 4 for "01020304"), the value itself, and a trailing
                        // Le of 00.
                        String tempCommand = "00820000" + HexUtils.toHex(real71Apdu.length() / 2) + real71Apdu + "00";

                        byte[] tempResponse = ApduCommands.exchangeCommand(paymentApplet, seConnection, tempCommand, true, "executeIssuerCommand", true, true);
                        boolean tempValidation = false;

                        // A null reply, or one shorter than two bytes, has no full status word and
                        // counts as a failure.
                        if (tempResponse == null || tempResponse.length < 2) {
                            tempValidation = false;
                        } else {
                            // 9000 and the 62xx / 63xx warnings count as success
                            tempValidation = ((tempResponse[tempResponse.length - 2] == (byte) 0x90) && (tempResponse[tempResponse.length - 1] == (byte) 0x00)) ? true : false;
                            // For the warning cases only SW1 is tested, so any SW2 that follows 62
                            // or 63 passes.
                            tempValidation = (tempResponse[tempResponse.length - 2] == (byte) 0x62) ? true : tempValidation;
                            tempValidation = (tempResponse[tempResponse.length - 2] == (byte) 0x63) ? true : tempValidation;
                        }

                        if (!tempValidation) {
                            throw new PipException("Session : Execute Issuer Script 71 error");
                        }

                        logger.debug("** Executed Issuer Scripts : " + dataExtracted[0]);
                    }
                }
            }
        }
    }

    /**
     * Walks a hex BER-TLV string and collects every primitive tag 86 as its length-and-value hex,
     * leaving out the tag. Constructed tags are entered rather than skipped, so tag 86 is found
     * inside templates such as 71; other primitive tags are stepped over by their length. Trace:
     * "7106860401020304" enters 71, finds 86 with length 04, and returns ["", "0401020304"].
     */
    private String[] splitScriptCommands(String scriptData) {
        List<String> parts = new ArrayList<String>();
        // This placeholder at index 0 is the reason executeIssuerScripts skips its first entry.
        parts.add("");
        int pos = 0;
        // Each step needs at least a tag byte and a length byte (four hex characters); any shorter
        // tail is ignored.
        while (pos + 4 <= scriptData.length()) {
            int firstByte = Integer.parseInt(scriptData.substring(pos, pos + 2), 16);
            // A first byte whose low five bits are all set, such as 9F, starts a two-byte tag, so
            // the length field begins four characters later instead of two.
            int tagLength = ((firstByte & 0x1F) == 0x1F) ? 4 : 2;
            int lenPos = pos + tagLength;
            int len = Integer.parseInt(scriptData.substring(lenPos, lenPos + 2), 16);
            int lenBytes = 1;
            // Above 0x80, the low seven bits count the length bytes that follow; for example 81 C8
            // gives lenBytes 2 and len 200. A byte of exactly 0x80 is read as a plain length of
            // 128.
            if (len > 0x80) {
                lenBytes = 1 + (len & 0x7F);
                len = Integer.parseInt(scriptData.substring(lenPos + 2, lenPos + lenBytes * 2), 16);
            }
            int valuePos = lenPos + lenBytes * 2;
            // Bit 0x20 of the first byte marks a constructed tag; parsing continues at its first
            // inner TLV instead of jumping past its value.
            if ((firstByte & 0x20) != 0) {
                pos = valuePos;
                continue;
            }
            // The end offset is in hex characters, two per value byte.
            int end = valuePos + len * 2;
            // The stored part starts at the length field, not at the tag, because the caller puts
            // "86" back in front.
            if (tagLength == 2 && scriptData.startsWith("86", pos)) {
                parts.add(scriptData.substring(lenPos, end));
            }
            pos = end;
        }
        return parts.toArray(new String[0]);
    }

    /**
     * Sends a ready-made hex command taken from a server message to the current applet, with both
     * trailing flags false. The raw reply is returned, and callers judge it with
     * SEConnectionFactory.isSuccess.
     */
    private byte[] sendApdu(String data, String identifier) throws ApplicationNotFoundException, SECommunicationException, SEOpenException, SEException, PayappException, Exception {
        return ApduCommands.exchangeCommand(paymentApplet, seConnection, data, true, identifier, false, false);
    }

    /**
     * Closes the current applet with closeConnection(false), then creates and opens one from
     * previousAid; without a recorded previous AID it leaves the session applet current. start
     * calls it after runSession whatever the outcome, and when the AID switch fails; run calls it
     * only on failure.
     */
    private void restoreAid() throws SEException, PayappException, Exception {
        if (previousAid != null) {
            if(paymentApplet != null) {
                paymentApplet.closeConnection(false);
            }

            logger.debug("** Restoring to old configuration AID : " + previousAid.getAid());
            paymentApplet = AppletFactory.createApplet(previousAid);
            paymentApplet.open();
        }
    }

    /**
     * The first call records the start instant and ignores command. Each later call logs the
     * milliseconds since that instant under the command label; for example, a call 1.25 s after
     * the first one logs 1250.
     */
    private void logElapsedTime(String command) {
        if (processingStartTime == null) {
            processingStartTime = Calendar.getInstance().getTime();
            logger.info("** Start Logging Processing Time");
        } else {
            Date endingTime = Calendar.getInstance().getTime();

            if(processingStartTime != null && endingTime != null) {
                long diff = endingTime.getTime() - processingStartTime.getTime();
                logger.info("** " + command + " : " + diff + " MilliSeconds");
            }
        }
    }

    /**
     * Sends the MAC hex from a server reply behind header 84DE0000, with HexUtils.toHex of its
     * byte count as the length (20 hex characters give 10) and no Le byte. The raw reply is
     * returned for isSuccess to judge.
     */
    private byte[] verifyMac(String commandResponse) throws ApplicationNotFoundException, SECommunicationException, SEOpenException, SEException, PayappException, Exception {
        String commandLength = HexUtils.toHex(commandResponse.length() / 2);
        String actualCommand = "84DE0000" + commandLength + commandResponse;
        return ApduCommands.exchangeCommand(paymentApplet, seConnection, actualCommand, true, "verifyMAC", false, true);
    }

    @Override
    public void cancel() {
        logger.warn("Not implemented. ");
    }

    @Override
    public void start(StageCallback listener) throws PipException, Exception {
        // These two carry a runSession failure past the cleanup steps so that it can be rethrown
        // afterwards.
        boolean error1 = false;
        Exception returnedErrorInfo = null;

        // This is the first call, so it only starts the clock that all later timing logs measure
        // from.
        logElapsedTime(null);

        logger.info("** Getting SE Instance");
        try {
            // A null connection is turned into SEException so that it ends with the same "SE Layer
            // problem" message; any other failure gets the "SE Library is null" message.
            seConnection = SEConnectionFactory.getInstance(null);
            if (seConnection == null) {
                throw new SEException();
            }
        } catch (SEException se) {
            throw new PipException("Session : SE Layer problem");
        } catch (Exception e) {
            throw new PipException("Session : SE Library is null");
        }

        try {
            // open is called here even after switchAid has opened a new applet or kept the
            // existing one, so the applet in use is open before any command is sent.
            switchAid(sessionConfig);
            paymentApplet.open();
        } catch (SEException se) {
            // A failed switch reports stage 16395 with the raw exception and undoes the switch
            // before rethrowing.
            listener.onStage(16395, se);
            restoreAid();
            throw new PipException("Session : SE Layer problem");
        } catch (Exception e) {
            listener.onStage(16395, e);
            restoreAid();
            throw e;
        }

        ClientConfig config = otaConfig;

        logger.debug("** getOTAConnectionType=" + otaConfig.getMode());

        // Configuration part
        logger.info("** Configuring Connection Parameters");
        try {
            ConnectionConfig connectionConfig = new ConnectionConfig();
            // The retry policy's timeout goes in through setCode; setTimeout below is given 1 on
            // both socket paths and 0 on the http path.
            connectionConfig.setCode(config.getRetryPolicy().getRetryTimeout());

            // The script value is used as the server address. An empty value selects option 1, an
            // http: prefix in any letter case selects option 2, and anything else, including an
            // https: address, selects option 3 as IP and port.
            String url = sessionConfig.getScript();

            if (TextUtils.isEmpty(url)) {
                // Option 1: no address given, so it is read from persistent
                // storage or, failing that, from the applet.

                logger.debug("** Conn - Connection setup with option 1");
                logger.debug("** Conn - Type is Socket");
                logger.debug("** Conn - Ip and port retrieve from applet");

                connectionConfig.setTimeout(1);
                connection = ConnectionFactory.createConnection(context,
                        connectionConfig);

                String tempMAID = paymentApplet.getConfig().getAid();
                // An address saved by an earlier session's 0204 message takes priority over the
                // applet's values; a request-type-1 session stores null here, which sends the next
                // session to the applet branch.
                AidRecord temp = AidRecord.load(tempMAID, context);
                if (temp != null && temp.getIpAndPort() != null
                        && temp.getIpAndPort().length() != 0) {
                    // Record found in persistent storage
                    logger.info("** Conn - Set IP and Ports From Persistance Storage");
                    try {
                        logger.debug("** Conn - IP and Port : "
                                + temp.getIpAndPort());
                        // formatAddress turns the stored value into the URL; both its
                        // ProtocolException and any other failure become UnknownHostException,
                        // which the outer catch turns into PipException.
                        url = PostIssuanceMessages.formatAddress(temp
                                .getIpAndPort());
                        connection.setUrl(url);
                    } catch (ProtocolException pe) {
                        throw new UnknownHostException(
                                "Ip and port convertion failed, suspect format problem.");
                    } catch (Exception e) {
                        throw new UnknownHostException(
                                "Ip and port convertion failed");
                    }
                } else {
                    // No stored record, so read them from the applet.

                    logger.debug("** Conn - Set IP and Ports From Applet");
                    // The card detail's currency and language getters are used as the IP and port,
                    // joined with a colon; if either part is null or empty, setup stops with
                    // UnknownHostException.
                    CardDetails statusData = paymentApplet.getUnprotectedCardDetail();
                    if (statusData.getCurrency() == null
                            || statusData.getCurrency().length() == 0
                            || statusData.getLanguage() == null
                            || statusData.getLanguage().length() == 0) {
                        throw new UnknownHostException("Unknown Address");
                    }

                    logger.debug("** Conn - IP and Port : "
                            + statusData.getCurrency() + ":"
                            + statusData.getLanguage());
                    connection.setUrl(statusData.getCurrency() + ":"
                            + statusData.getLanguage());
                }
            } else if (url.toLowerCase().startsWith("http:")) {
                logger.debug("** Conn - Connection setup with option 2");
                logger.debug("** Conn - Type is Http");
                logger.debug("** Conn - url is " + url);

                connectionConfig.setTimeout(0);
                connection = ConnectionFactory.createConnection(context,
                        connectionConfig);
                connection.setUrl(url);

            } else {
                logger.debug("** Conn - Connection setup with option 3");

                logger.debug("** Conn - Type is Socket");
                logger.debug("** Conn - ip and port is " + url);

                connectionConfig.setTimeout(1);
                connection = ConnectionFactory.createConnection(context,
                        connectionConfig);
                connection.setUrl(url);
            }
            logger.info("**************** Successfully Created New Session ****************");
        } catch (UnknownHostException ue) {
            throw new PipException(ue.getMessage());
        } catch (IOException ie) {
            throw new PipException(ie.getMessage());
        }

        try {
            // Each catch below differs only in its log text: the exception is stored, flagged, and
            // rethrown after cleanup.
            runSession(listener);
        } catch (ApplicationNotFoundException ae) {
            returnedErrorInfo = ae;
            logger.debug("** Applet not found :" + ae.getMessage());
            error1 = true;
        } catch (SEException se) {
            returnedErrorInfo = se;
            logger.debug("** SE Layer problem :" + se.getMessage());
            error1 = true;
        } catch (PayappException pa) {
            returnedErrorInfo = pa;
            logger.debug("** PaymentApplet problem :" + pa.getMessage());
            error1 = true;
        } catch (Exception e) {
            returnedErrorInfo = e;
            logger.debug("** Error Exception :" + e.getMessage());
            error1 = true;
        }

        try {
            // Reset failures are swallowed so that they cannot hide the session result or stop
            // restoreAid from running.
            connection.reset();
        } catch (TimeoutException2 te) {
        } catch (Exception e) {
        }

        // Runs whether runSession succeeded or not, so any applet that switchAid put in place is
        // replaced by the previous one before start returns or throws.
        restoreAid();
        logElapsedTime("Total Processing Time");
        if (error1) {
            // The stored exception is thrown as caught, not wrapped, so callers see runSession's
            // PipException or the original SE or applet exception.
            throw returnedErrorInfo;
        }
    }

    @Override
    public void run(StageCallback callback) throws PipException, Exception {
        try {
            switchAid(sessionConfig);

            logger.info("** Disabling payment");
            String tempCommand = sessionConfig.getResponseCode();

            if (!SEConnectionFactory.isSuccess(ApduCommands.exchangeCommand(paymentApplet, seConnection, tempCommand, true,
                    "disablePaymentCommand", false, false))) {
                throw new PipException(
                        "Disable Payment Failed");
            }
            logger.info("** Disabled payment");
        } catch (PipException pe) {
            restoreAid();
            throw pe;
        } catch (Exception e) {
            restoreAid();
            throw e;
        }
    }

    /**
     * Performs the three server exchanges and the card commands between them, reporting progress
     * and failures as callback stage codes. At each step, a failure reports that step's code and
     * throws PipException, so no later step runs. With session id 2 it only waits three seconds
     * and reports the success code for the request type.
     */
    public void runSession(StageCallback callback) throws ApplicationNotFoundException, SECommunicationException, SEOpenException, PayappException, SEException, PipException, Exception {
        logger.info("**************** Execute session ****************");
        listener = callback;

        // Session id 2 never contacts the card or the server; it reports the same codes the real
        // path uses on success for request types 1, 4, 2, 3 and 0, and reports nothing for any
        // other type.
        if (otaConfig.getSessionId() == 2) {
            try {
                Thread.sleep(3000);

                int requestCode = sessionConfig.getRequestType();

                if (requestCode == 1) {
                    listener.onStage(32769, null);
                } else if (requestCode == 4) {
                    listener.onStage(32784, null);
                } else if (requestCode == 2) {
                    listener.onStage(32776, null);
                } else if (requestCode == 3) {
                    listener.onStage(32800, null);
                } else if (requestCode == 0) {
                    listener.onStage(32832, null);
                }
            } catch (InterruptedException ie) {
            }
        } else {
            // Check AID
            String MAID = null;
            try {
                // Label 1 is the MAID that messages 0101 and 0301 carry; a null or empty label is
                // treated as an SE connection failure and reported as 16395.
                MAID = paymentApplet.getLabel(1);
                logger.debug("MAID : " + MAID);
                if (MAID == null || MAID.length() == 0) {
                    throw new PipException();
                }
            } catch (SEException se) {
                PipException pe = new PipException("Not able to establish connection with SE : " + se.getMessage());
                listener.onStage(16395, pe);
                throw pe;
            } catch (Exception e) {
                PipException pe = new PipException("Not able to establish connection with SE : " + e.getMessage());
                listener.onStage(16395, pe);
                throw pe;
            }

            // Online
            listener.onStage(4096, null);

            // An offline device stops with stage 16385 before any server traffic.
            if (!ConnectionFactory.isOnline(context)) {
                PipException IpE = new PipException("No Internet Connectivity.");
                listener.onStage(16385, IpE);
                throw IpE;
            }

            logger.info("**** Hooking to server");
            try {
                // An unreachable host throws here and lands in the generic handler below, which
                // reports 16395.
                if (!connection.isHostReachable()) {
                    throw new PipException("Connection Error");
                }
            } catch (TimeoutException2 te) {
                // A TimeoutException2 with code 0 reports 16384, and any other timeout reports the
                // stage's own code; every server exchange below repeats this split.
                if (te.getCode() == 0) {
                    listener.onStage(16384, te);
                } else {
                    listener.onStage(16395, te);
                }
                throw new PipException(te.getMessage());
            } catch (Exception e) {
                listener.onStage(16395, e);
                throw new PipException(e.getMessage());
            }
            logger.info("**** Hooked to server");


            logElapsedTime("Before running message 01");
            // Message 1
            logger.info("****** Stage 1 Started  ******");
            listener.onStage(4097, null);
            try {
                // Message 0101 is built from the MAID alone.
                byte[] tempRequestMessage0101 = PostIssuanceMessages.buildInitRequest(MAID);

                logger.debug("** Send Message 0101 : " + tempRequestMessage0101);
                connection.setBody(tempRequestMessage0101);
                sendWithRetry();

                String tempResponseMessage0104 = connection.getResultString();
                logger.debug("** Receive Message 0104 : " + tempResponseMessage0104);

                logger.info("** Interpreting Message 0104");
                // A FormatException from parsing reports 16395 and throws a fixed "Invalid Message
                // Format" message.
                message0104 = PostIssuanceMessages.parseSelectResponse(tempResponseMessage0104);
                logger.info("** Interpreted Message 0104");
            } catch (FormatException fe) {
                listener.onStage(16395, fe);
                throw new PipException("Session : Invalid Message Format");
            } catch (TimeoutException2 te) {
                if (te.getCode() == 0) {
                    listener.onStage(16384, te);
                } else {
                    listener.onStage(16395, te);
                }
                throw new PipException(te.getMessage());
            } catch (Exception e) {
                listener.onStage(16395, e);
                throw new PipException("Session : " + e.getMessage());
            }

            try {
                logElapsedTime("Executing Initialize Update APDU");

                // The header fixes the data length at 08, so the command carries 8 bytes (16 hex
                // characters) of 0104 payload.
                String tempCommand = message0104.getPayload();
                tempCommand = "8050900008" + tempCommand;

                byte[] tempResponse = ApduCommands.exchangeCommand(paymentApplet, seConnection, tempCommand, true, "initializeUpdate", false, true);

                if (!SEConnectionFactory.isSuccess(tempResponse)) {
                    throw new PipException(
                            "Session : Initialize Update Is Failed");
                }

                // The whole reply, status word included, is passed as hex to
                // parseInitializeUpdate.
                String apduResponse = HexUtils.bytesToHexSeparated(tempResponse, "");
                initUpdateResponse = PostIssuanceMessages
                        .parseInitializeUpdate(apduResponse);

                logElapsedTime("Executed InitializedUpdate APDU");
            } catch (SEException se) {
                listener.onStage(16395, se);
                throw new PipException("Session SE layer error : " + se.getMessage());
            } catch (PayappException pa) {
                listener.onStage(16395, pa);
                throw new PipException("Session PA layer error : " + pa.getMessage());
            } catch (Exception e) {
                listener.onStage(16395, e);
                throw new PipException("Session : " + e.getMessage());
            }
            logger.info("****** Stage 1 Ended  ******");
            logElapsedTime("After running message 01");

            // Message 2
            logger.info("****** Stage 2 Started  ******");
            try {
                logger.info("** Constructing Message 0201");

                // Message 0201 is built only from the Initialize Update fields, so it depends on
                // stage 1 having succeeded.
                byte[] tempData = PostIssuanceMessages.buildExternalAuthenticate(
                        initUpdateResponse.getSessionId(),
                        initUpdateResponse.getCardType(),
                        initUpdateResponse.getRegion(),
                        initUpdateResponse.getTerminal());

                logger.info("** Constructed Message 0201");
                logger.debug("** Send Message 0201 : " + HexUtils.bytesToHexSeparated(tempData, ""));

                connection.setBody(tempData);
                sendWithRetry();

                String responseMessage0202 = connection.getResultString();
                logger.debug("** Receive Message 0204 : " + responseMessage0202);

                logger.info("** Interpreting Message 0204");
                // parseUpdateResponse fills the fields used next: requestReason (a new address),
                // serialNumber (the authenticate command), phoneId (the store-data command) and
                // responseCode (the MAC).
                message0204 = PostIssuanceMessages
                        .parseUpdateResponse(responseMessage0202);

                logger.info("** Interpreted Message 0204");

                // A non-empty value is saved as this AID's IP and port with lastUpdated 0, so
                // option 1 in a later start reads it.
                if (null != message0204.getRequestReason()
                        && message0204.getRequestReason().length() > 0) {
                    logger.info("** Updating Address and Port");

                    String currentAid = paymentApplet.getConfig().getAid();
                    AidRecord aid = AidRecord.load(currentAid, context);

                    if (aid == null) {
                        aid = new AidRecord();
                    }

                    try {
                        aid.setAid(currentAid);
                        logger.debug("** Address and Port : "
                                + message0204.getRequestReason());
                        aid.setIpAndPort(message0204.getRequestReason());
                        aid.setLastUpdated(0);
                        AidRecord.save(aid, context);
                    } catch (PipException pe) {
                        // Both store failures throw inside the outer try, so they reach its
                        // generic handler and surface as stage 16396 with a "Session : Error"
                        // prefix.
                        throw new PipException("Not able to store ip address");
                    } catch (Exception e) {
                        throw new PipException("Not able to store ip address");
                    }
                    logger.info("** Updated Address and Port");
                }

            } catch (FormatException fe) {
                // Stage 2 message and storage failures report 16396.
                listener.onStage(16396, fe);
                throw new PipException("Session : Invalid Message Format");
            } catch (TimeoutException2 te) {
                if (te.getCode() == 0) {
                    listener.onStage(16384, te);
                } else {
                    listener.onStage(16396, te);
                }

                throw new PipException(te.getMessage());
            } catch (Exception e) {
                listener.onStage(16396, e);
                throw new PipException("Session : Error " + e.getMessage());
            }

            try {
                logElapsedTime("Verifying External Authenticate Command in 0204");
                // The 0204 commands run in a fixed order: authenticate, then store data, then the
                // MAC check. Each must pass isSuccess before the next is sent, and a failure
                // reports 16396 with a new PipException carrying only the message.
                if (!SEConnectionFactory.isSuccess(sendApdu(message0204.getSerialNumber(), "Verify External Command"))) {
                    throw new PipException(
                            "Session : Execute Auth Command Failed");
                }

                logElapsedTime("Verified External Authenticate Command in 0204");
            } catch (PipException PE) {
                PipException pe = new PipException(PE.getMessage());
                listener.onStage(16396, pe);
                throw pe;
            } catch (Exception e) {
                PipException pe = new PipException(e.getMessage());
                listener.onStage(16396, pe);
                throw pe;
            }

            try {
                logElapsedTime("Executing Store Data in 0204");
                if (!SEConnectionFactory.isSuccess(sendApdu(message0204.getPhoneId(), "Store Data Command"))) {
                    throw new PipException(
                            "Session : Execute Store Data Command Failed");
                }

                logElapsedTime("Executed Store Data in 0204");
            } catch (PipException PE) {
                PipException pe = new PipException(PE.getMessage());
                listener.onStage(16396, pe);
                throw pe;
            } catch (Exception e) {
                PipException pe = new PipException(e.getMessage());
                listener.onStage(16396, pe);
                throw pe;
            }

            logElapsedTime("Verifying MAC in 0204");
            try {
                logElapsedTime("Verifying MAC 0204");
                // A MAC failure here reports 16397, the only step that uses that code.
                if (!SEConnectionFactory.isSuccess(verifyMac(message0204.getResponseCode()))) {
                    throw new PipException("Session : Execute Verify Mac Error");
                }
                logElapsedTime("Verified MAC 0204");
            } catch (PipException pe) {
                PipException pE = new PipException(pe.getMessage());
                listener.onStage(16397, pE);
                throw pE;
            } catch (Exception e) {
                PipException pE = new PipException(e.getMessage());
                listener.onStage(16397, pE);
                throw pE;
            }
            logElapsedTime("Verified MAC in 0204");

            logger.info("****** Stage 2 Ended  ******");
            logElapsedTime("After running message 02");

            // Stored Country and Currency Code in local variable
            String CountryCode = "";
            String CurrencyCode = "";

            // Message 3
            logger.info("****** Stage 3 Started  ******");
            // Stage 4098 opens stage 3; from here on most failures report 16398.
            listener.onStage(4098, null);

            try {
                logger.info("** Retrieving Country Code");
                // Both codes are read from the applet, and each must be 4 hex characters to pass
                // the MSU checks; the country code is also sent in message 0301.
                CountryCode = paymentApplet.getIssuerCountryCode();
                logger.info("** Retrieved Country Code");
            } catch (SEException se) {
                PipException pe = new PipException(
                        "Session : Get Country Code Error");
                listener.onStage(16398, pe);
                throw pe;
            } catch (PayappException pa) {
                PipException pe = new PipException(
                        "Session : Get Country Code Error");
                listener.onStage(16398, pe);
                throw pe;
            } catch (Exception e) {
                PipException pe = new PipException(
                        "Session : Get Country Code Error");
                listener.onStage(16398, pe);
                throw pe;
            }

            try {
                logger.info("** Retrieving Currency Code");
                CurrencyCode = paymentApplet.getCurrencyCode();
                logger.info("** Retrieved Currency Code");
            } catch (SEException se) {
                PipException pe = new PipException(
                        "Session : Get Currency Code Error");
                listener.onStage(16398, pe);
                throw pe;
            } catch (PayappException pa) {
                PipException pe = new PipException(
                        "Session : Get Currency Code Error");
                listener.onStage(16398, pe);
                throw pe;
            } catch (Exception e) {
                PipException pe = new PipException(
                        "Session : Get Currency Code Error");
                listener.onStage(16398, pe);
                throw pe;
            }

            InitUpdateResponse getMSUData = null;

            logElapsedTime("Executing MSU Command");
            try {
                // Must run before getCryptogramType, whose value picks the branch below and is
                // sent again in message 0301.
                sessionConfig.resolveCryptogramType();

                logger.info("** Constructing MSU Command");

                String CryptogramId = sessionConfig.getCryptogramType();
                String messageTransactionDate = message0204.getMessageId();
                String messageUnpredictableNumber = message0204.getSessionId();
                // This is the default authorized amount for the E5/F5 and E9/F9 branches, which do
                // not override it, so it must already be 12 characters long.
                String authorizedAmount = sessionConfig.getCardNumber();
                int transactionType = sessionConfig.getRequestType();

                // configs[0] and uiConfigs[4] are always read, and entries 10 to 15 are read in
                // one branch; arrays that are too short throw and end as the generic MSU error
                // 16398.
                int[] configs = paymentApplet.getUiConfiguration();
                int[] uiConfigs = paymentApplet.getIuroConfiguration();

                logger.info("** Getting payment type");
                logger.debug("** UI Config : " + configs);
                String paymentType = HexUtils.toHex(configs[0]);
                logger.info("** Getting IURO amount options");
                int uiTransresultAmount = uiConfigs[4];

                // Fields of the MSU command data
                String AmountPaidCr = "";
                String CountryCodeCr = "";
                String TerminalTypeCr = "";
                String AppliedAmountCr = "";
                String transactionDate = "";
                String transactionTypeCode = "";
                String unpredictableNumber = "";

                // Each cryptogram pair fills the eight MSU fields, and most branches share the
                // 10-character zero terminal field and the 12-digit zero other amount. An unknown
                // cryptogram type blanks the authorized amount, so the length check below rejects
                // it.
                if ((CryptogramId.compareTo("E2") == 0)
                        || (CryptogramId.compareTo("F2") == 0)) {
                    logger.info("** Processing Mobile update request");
                    if (paymentType.compareTo("00") == 0) {
                        logger.info("** Is Prepaid");
                        transactionTypeCode = "00";
                        transactionDate = messageTransactionDate;
                        AppliedAmountCr = CurrencyCode;
                        TerminalTypeCr = "0000000000";
                        CountryCodeCr = CountryCode;
                        AmountPaidCr = "000000000000";
                        authorizedAmount = "000000000000";
                        unpredictableNumber = messageUnpredictableNumber;
                    } else {
                        logger.info("** Is Credit or debit");
                        // uiConfigs[4] decides where the authorized amount comes from: 0 takes six
                        // stored config values, 1 computes a remaining limit from the card, and
                        // any other value leaves the amount empty so the check fails.
                        if (uiTransresultAmount == 0) {
                            logger.info("** Getting authorised amount");
                            // Six config values, each cast to a byte, are hex-formatted into the
                            // amount; the check below requires the result to be 12 characters.
                            authorizedAmount = HexUtils.bytesToHexSeparated(new byte[]{(byte) uiConfigs[10], (byte) uiConfigs[11], (byte) uiConfigs[12], (byte) uiConfigs[13], (byte) uiConfigs[14], (byte) uiConfigs[15]}, "");
                            transactionTypeCode = "00";
                            transactionDate = messageTransactionDate;
                            AppliedAmountCr = CurrencyCode;
                            TerminalTypeCr = "0000000000";
                            CountryCodeCr = CountryCode;
                            AmountPaidCr = "000000000000";
                            unpredictableNumber = messageUnpredictableNumber;
                        } else if (uiTransresultAmount == 0x01) {
                            logger.info("** Getting offline spending amount");
                            // The offline spending amount is read with GET DATA first; for the
                            // upper limit, a second GET DATA is tried when isSuccess rejects the
                            // first. The spending reply itself is not checked.
                            byte[] offlineSpending = ApduCommands.exchangeCommand(paymentApplet, seConnection, "80CA9F5D0000", true, "getAOSL", true, true);
                            logger.info("** Getting upper limit(CTTAUL)");
                            byte[] upperlimit = ApduCommands.exchangeCommand(paymentApplet, seConnection, "80CA9F5C0000", true, "getCTTAUL", true, true);
                            if (!SEConnectionFactory.isSuccess(upperlimit)) {
                                logger.info("** Getting upper limit(CTTAL)");
                                upperlimit = ApduCommands.exchangeCommand(paymentApplet, seConnection, "80CA9F540000", true, "getCTTAL", true, true);
                            }
                            // each answer ends with its 6-byte BCD amount (n12) before the status word
                            long ulimit = Long.parseLong(HexUtils.bytesToHexSeparated(Arrays.copyOfRange(upperlimit, upperlimit.length - 8, upperlimit.length - 2), ""));
                            long offlineSpend = Long.parseLong(HexUtils.bytesToHexSeparated(Arrays.copyOfRange(offlineSpending, offlineSpending.length - 8, offlineSpending.length - 2), ""));
                            logger.info("** Calculating final amount");
                            // Example: upper limit bytes 00 00 00 01 00 00 parse as 10000 and
                            // spending bytes 00 00 00 00 25 00 as 2500, so the amount is
                            // "000000007500".
                            authorizedAmount = String.format(Locale.US, "%012d", ulimit - offlineSpend);
                            transactionTypeCode = "00";
                            transactionDate = messageTransactionDate;
                            AppliedAmountCr = CurrencyCode;
                            TerminalTypeCr = "0000000000";
                            CountryCodeCr = CountryCode;
                            AmountPaidCr = "000000000000";
                            unpredictableNumber = messageUnpredictableNumber;
                        } else {
                            unpredictableNumber = messageUnpredictableNumber;
                            transactionTypeCode = "00";
                            transactionDate = messageTransactionDate;
                            AppliedAmountCr = CurrencyCode;
                            TerminalTypeCr = "0000000000";
                            CountryCodeCr = CountryCode;
                            AmountPaidCr = "000000000000";
                            // An empty amount fails the 12-character check, so this mode never
                            // produces an MSU command.
                            authorizedAmount = "";
                        }
                    }
                } else if ((CryptogramId.compareTo("E5") == 0)
                        || (CryptogramId.compareTo("F5") == 0)) {
                    // E5/F5 uses type code "28"; request type 2 sends a zero other amount and type
                    // 3 sends 1, while any other type leaves it empty and fails the check.
                    if (transactionType == 2) {
                        AppliedAmountCr = CurrencyCode;
                        TerminalTypeCr = "0000000000";
                        CountryCodeCr = CountryCode;
                        AmountPaidCr = "000000000000";
                        transactionTypeCode = "28";
                        transactionDate = messageTransactionDate;
                        unpredictableNumber = messageUnpredictableNumber;
                    } else if (transactionType == 3) {
                        AppliedAmountCr = CurrencyCode;
                        TerminalTypeCr = "0000000000";
                        CountryCodeCr = CountryCode;
                        AmountPaidCr = "000000000001";
                        transactionTypeCode = "28";
                        transactionDate = messageTransactionDate;
                        unpredictableNumber = messageUnpredictableNumber;
                    } else {
                        transactionDate = messageTransactionDate;
                        AppliedAmountCr = CurrencyCode;
                        TerminalTypeCr = "0000000000";
                        CountryCodeCr = CountryCode;
                        transactionTypeCode = "28";
                        unpredictableNumber = messageUnpredictableNumber;
                    }
                } else if ((CryptogramId.compareTo("E3") == 0)
                        || (CryptogramId.compareTo("F3") == 0)) {
                    // E3/F3 uses type code "30" with both amounts zero, so the session's card
                    // number value is not used.
                    TerminalTypeCr = "0000000000";
                    CountryCodeCr = CountryCode;
                    AmountPaidCr = "000000000000";
                    transactionTypeCode = "30";
                    transactionDate = messageTransactionDate;
                    unpredictableNumber = messageUnpredictableNumber;
                    authorizedAmount = "000000000000";
                    AppliedAmountCr = CurrencyCode;
                } else if ((CryptogramId.compareTo("E9") == 0)
                        || (CryptogramId.compareTo("F9") == 0)) {
                    // E9/F9 uses type code "00" and keeps the authorized amount taken from
                    // sessionConfig.
                    AppliedAmountCr = CurrencyCode;
                    TerminalTypeCr = "0000000000";
                    CountryCodeCr = CountryCode;
                    AmountPaidCr = "000000000000";
                    transactionTypeCode = "00";
                    transactionDate = messageTransactionDate;
                    unpredictableNumber = messageUnpredictableNumber;
                } else {
                    authorizedAmount = "";
                }

                // Each check rejects a null or wrongly sized field with its own message before
                // anything is sent; all lengths are in hex characters.
                if (authorizedAmount == null || authorizedAmount.length() != 12) {
                    throw new PipException(
                            "Session : GET MSU authorized amount is not valid");
                }

                if (AmountPaidCr.length() != 12) {
                    throw new PipException(
                            "Session : GET MSU other amount is not valid");
                }

                if (CountryCodeCr == null || CountryCodeCr.length() != 4) {
                    throw new PipException(
                            "Session : GET MSU country code is not valid");
                }

                if (AppliedAmountCr == null || AppliedAmountCr.length() != 4) {
                    throw new PipException(
                            "Session : GET MSU transaction country code is not valid");
                }

                if (TerminalTypeCr.length() != 10) {
                    throw new PipException(
                            "Session : GET MSU verification result is not valid");
                }

                if (transactionDate == null || transactionDate.length() != 6) {
                    throw new PipException(
                            "Session : GET MSU transaction date is not valid");
                }

                if (transactionTypeCode.length() != 2) {
                    throw new PipException(
                            "Session : GET MSU transaction type is not valid");
                }

                if (unpredictableNumber == null || unpredictableNumber.length() != 8) {
                    throw new PipException(
                            "Session : GET MSU unpredictable number is not valid");
                }

                // Tag 83 and length 1D, then the fields in this order: 12+12+4+10+4+6+2+8 = 58 hex
                // characters, which is 29 bytes, or 0x1D.
                String MSUCommand = new StringBuffer().append("83").append("1D").append(authorizedAmount)
                        .append(AmountPaidCr).append(CountryCodeCr).append(TerminalTypeCr)
                        .append(AppliedAmountCr).append(transactionDate).append(transactionTypeCode)
                        .append(unpredictableNumber).toString();
                logger.info("** MSU Command : " + MSUCommand);
                logger.info("** Constructed MSU Command");

                logger.info("** Getting Full MSU Command");
                // The data is 31 bytes (2 for the tag and length plus 29), which gives the 1F
                // after 80D20100; the reply is parsed into header, length, payload and cryptogram
                // for message 0301.
                getMSUData = PostIssuanceMessages
                        .parseInitUpdateResponse(ApduCommands.exchangeCommand(paymentApplet, seConnection, "80D201001F" + MSUCommand, true, "getMSU", false, true));
                logger.info("** Received Full MSU Command");

            } catch (SEException se) {
                PipException pe = new PipException(
                        "Session : Parse MSU Data error, SE Layer error");
                listener.onStage(16398, pe);
                throw pe;
            } catch (PayappException pa) {
                PipException pe = new PipException(
                        "Session : Parse MSU Data error, PA Layer error");
                listener.onStage(16398, pe);
                throw pe;
            } catch (Exception e) {
                PipException pe = new PipException(
                        "Session : Parse MSU Data error");
                listener.onStage(16398, pe);
                throw pe;
            }
            logElapsedTime("Executed MSU Command");


            // Message 3
            try {

                // Message 0301 carries the cryptogram type, the MAID, the country code and the
                // four parts of the MSU reply.
                byte[] tempRequestMessage0301 = PostIssuanceMessages
                        .buildTransactionRequest(sessionConfig.getCryptogramType(), MAID, CountryCode,
                                getMSUData.getHeader(),

                                getMSUData.getLengthHex(),
                                getMSUData.getPayload(), getMSUData.getCryptogram());

                logger.debug("** Send Message 0301 : " + HexUtils.bytesToHexSeparated(tempRequestMessage0301, ""));

                connection.setBody(tempRequestMessage0301);
                sendWithRetry();

                String responseMessage0302 = connection.getResultString();
                logger.debug("** Received Message 0302 : " + responseMessage0302);

                logger.info("** Interpreting Message 0302");
                // parseRecordResponse supplies requestReason (chip data), messageId (balance),
                // responseCode (MAC), and expiryDate, serialNumber and phoneId, which the final
                // analysis reads.
                message0302 = PostIssuanceMessages.parseRecordResponse(responseMessage0302);
                logger.info("** Interpreted Message 0302");
            } catch (TimeoutException2 te) {
                if (te.getCode() == 0) {
                    listener.onStage(16384, te);
                } else {
                    listener.onStage(16398, te);
                }
                throw new PipException(te.getMessage());
            } catch (Exception e) {
                PipException pe = new PipException(e.getMessage());
                listener.onStage(16398, pe);
                throw pe;
            }

            try {
                // Without chip data no card commands run here, and both script flags stay false.
                if (null != message0302.getRequestReason()
                        && message0302.getRequestReason().length() > 0) {
                    logger.info("** Interpreting Chip Data 0302");
                    ScriptResponse tlvScripts = PostIssuanceMessages.parseIssuerScripts(message0302.getRequestReason());
                    logger.info("** Interpreted Chip Data 0302");
                    // Issuer authentication data is sent before any script, as 00820000 plus a
                    // length and the data, with no Le byte, unlike the script commands.
                    if (tlvScripts.getIssuerAuthData() != null) {
                        logElapsedTime("Executing Issuer Auth Data");

                        String tempIncomingData = tlvScripts.getIssuerAuthData();
                        String tempCommand = "00820000"
                                + HexUtils.toHex(tempIncomingData.length() / 2)
                                + tempIncomingData;

                        if (!SEConnectionFactory.isSuccess(ApduCommands.exchangeCommand(paymentApplet, seConnection, tempCommand, true, "executeEMVExternalCommand", false, true))) {
                            throw new PipException(
                                    "Session : Execute external command Error");
                        }

                        logElapsedTime("Executed Issuer Auth Data");
                    }

                    if (tlvScripts.getScript1() != null) {
                        logger.debug("** Executing Issuer Script 71 0302");
                        // The list from getScript1 runs before the one from getScript2. A flag is
                        // set only after its whole list succeeds, and a failure in either list
                        // stops stage 3 with 16398.
                        executeIssuerScripts(tlvScripts.getScript1());
                        issuerScriptsExecuted = true;
                        logger.debug("** Executed Issuer Script 71 0302");
                    }

                    if (tlvScripts.getScript2() != null) {
                        logger.debug("** Executing Issuer Script 72 0302");
                        executeIssuerScripts(tlvScripts.getScript2());
                        issuerScriptsExecuted = true;
                        issuerScript72Executed = true;
                        logger.debug("** Executed Issuer Script 72 0302");
                    }
                } else {
                    logger.debug("** No Chip Data");
                }
            } catch (SEException se) {
                PipException pe = new PipException(
                        "Session Exception, SE Layer error: "
                                + se.getMessage());
                listener.onStage(16398, pe);
                throw pe;
            } catch (PayappException pa) {
                PipException pe = new PipException(
                        "Session Exception, PA Layer error: "
                                + pa.getMessage());
                listener.onStage(16398, pe);
                throw pe;
            } catch (Exception e) {
                PipException pe = new PipException(
                        "Session Exception: "
                                + e.getMessage());
                listener.onStage(16398, pe);
                throw pe;
            }


            // Extract Returned Balance
            try {
                // A null message id skips balance parsing, so returnedBalance keeps its earlier
                // value, which is null on a fresh session.
                if (null != message0302.getMessageId()) {
                    returnedBalance = PostIssuanceMessages
                            .parseBalance(message0302.getMessageId());

                    logger.debug("getAccountType : " + returnedBalance.getMajorCode());
                    logger.debug("getAmount : " + returnedBalance.getReference());
                    logger.debug("getAmountSign : " + returnedBalance.getDetail());
                    logger.debug("getAmountType : " + returnedBalance.getMinorCode());
                    logger.debug("getCurrencyCode : " + returnedBalance.getStatus());
                    logger.debug("getInterpretedAmountType : " + returnedBalance.toStatusIndex());

                } else {
                    logger.debug("** No Returned Balance");
                }
            } catch (FormatException fe) {
                PipException pe = new PipException(
                        "Session : Extract Returned Balance _ "
                                + fe.getMessage());
                listener.onStage(16398, pe);
                throw pe;
            } catch (Exception e) {
                PipException pe = new PipException(
                        "Session : Extract Returned Balance _ "
                                + e.getMessage());
                listener.onStage(16398, pe);
                throw pe;
            }

            // Verify MAC of message 0302
            try {
                // The 0302 MAC check reports 16400 on failure, and it runs only after the scripts
                // and the balance parsing have succeeded.
                logElapsedTime("Verifying MAC 0302");
                if (!SEConnectionFactory.isSuccess(verifyMac(message0302.getResponseCode()))) {
                    throw new PipException("Session : Execute Verify Mac Error");
                }
                logElapsedTime("Verified MAC 0302");
            } catch (SEException se) {
                PipException pe = new PipException(
                        se.getMessage());
                listener.onStage(16400, pe);
                throw pe;
            } catch (Exception e) {
                PipException pe = new PipException(
                        e.getMessage());
                listener.onStage(16400, pe);
                throw pe;
            }
            logElapsedTime("After running message 03");

            if (null == message0302) {
                PipException pe = new PipException("Message 0302 is null");
                listener.onStage(16398, pe);
                throw pe;
            }

            logger.info("** Analyzing 0302 Message");

            // Analyze Service Response Code
            int requestCode = sessionConfig.getRequestType();

            // Three 0302 fields decide the outcome: expiryDate must be "00", serialNumber is the
            // service response code, and phoneId carries the data type and any returned digits.
            String mgResponseCode = message0302.getExpiryDate();
            String serviceResponseCode = message0302.getSerialNumber();
            String authorizationIdResponse = message0302.getPhoneId();
            String dataType = null;

            logger.debug("** MG Response Code : " + mgResponseCode);
            logger.debug("** Service Response Code : " + serviceResponseCode);
            logger.debug("** Authorization ID Response : "
                    + authorizationIdResponse);

            // An empty or one-character phoneId leaves dataType null, and a null dataType fails
            // every data type test below.
            if (authorizationIdResponse.length() > 1) {
                dataType = authorizationIdResponse.substring(0, 1);
            }

            // Any MG code other than "00" stops with 16398 before any request-type outcome is
            // reported.
            if (mgResponseCode.compareTo("00") != 0) {
                logger.debug("** MG Response Code Not OK");
                PipException pe = new PipException(
                        "MG Response code error.");
                listener.onStage(16398, pe);
                throw pe;
            }

            // Request type 1 clears the stored address and stamps the current time, so the next
            // session's option 1 reads the address from the applet; it then reports 32769 without
            // looking at the service code.
            if (requestCode == 1) {
                logger.info("** Checking Issuer Update Request");

                String currentAid = paymentApplet.getConfig().getAid();
                logger.debug("** AID for this request : " + currentAid);

                AidRecord aid = AidRecord.load(currentAid, context);

                try {
                    logger.info("** Updating Last Updated Datetime");
                    if (aid == null) {
                        aid = new AidRecord();
                    }

                    long datetime = Calendar.getInstance().getTimeInMillis();

                    aid.setAid(currentAid);
                    aid.setIpAndPort(null);
                    aid.setLastUpdated(datetime);
                    AidRecord.save(aid, context);

                    logger.info("** Updated Last Updated Datetime");
                } catch (PipException pe) {
                    PipException PE = new PipException(
                            "Not able to update latest datetime : "
                                    + pe.getMessage());
                    listener.onStage(16398, PE);
                    throw PE;
                } catch (Exception e) {
                    PipException PE = new PipException(
                            "Not able to update latest datetime : "
                                    + e.getMessage());
                    listener.onStage(16398, PE);
                    throw PE;
                }

                listener.onStage(32769, null);
            } else if (requestCode == 4) {
                // Only service code "00" reports here, passing the balance, which may be null.
                if (serviceResponseCode.compareTo("00") == 0) {
                    listener.onStage(32784,
                            returnedBalance);
                }
            } else if (requestCode == 2) {
                // Request type 2 maps "05" to 16386, "51" and "57" both to 16387, and "00" to
                // 32776 or 8192 by data type; any other combination reports nothing.
                if (serviceResponseCode.compareTo("05") == 0) {
                    listener.onStage(16386, null);
                } else if (serviceResponseCode.compareTo("51") == 0) {
                    listener.onStage(16387, null);
                } else if (serviceResponseCode.compareTo("57") == 0) {
                    listener.onStage(16387, null);
                } else if (serviceResponseCode.compareTo("00") == 0
                        && dataType != null && dataType.compareTo("0") == 0) {
                    listener.onStage(32776, null);
                } else if (serviceResponseCode.compareTo("00") == 0
                        && dataType != null && dataType.compareTo("1") == 0) {
                    listener.onStage(8192, null);
                }
            } else if (requestCode == 3) {
                // At most one code is reported for request type 3. With "00", a phoneId starting
                // with "1" gives 32800 with the balance when no script from getScript2 ran, or
                // 8193 when one did; data type "0" gives 32800. This test takes phoneId's first
                // character directly, so with "00" an empty phoneId throws here.
                if (serviceResponseCode.compareTo("00") == 0
                        && authorizationIdResponse.substring(0, 1).compareTo("1") == 0
                        && !issuerScript72Executed) {
                    listener.onStage(32800, returnedBalance);
                }
                if (serviceResponseCode.compareTo("05") == 0) {
                    listener.onStage(16390, null);
                } else if (serviceResponseCode.compareTo("51") == 0) {
                    listener.onStage(16391, null);
                } else if (serviceResponseCode.compareTo("57") == 0) {
                    listener.onStage(16392, null);
                } else if (serviceResponseCode.compareTo("00") == 0
                        && dataType != null && dataType.compareTo("1") == 0
                        && issuerScript72Executed) {
                    listener.onStage(8193, null);
                } else if (serviceResponseCode.compareTo("00") == 0
                        && dataType != null && dataType.compareTo("0") == 0) {
                    listener.onStage(32800, returnedBalance);
                }
            } else if (requestCode == 0) {
                // Request type 0 with service code "00" reports 16394 if any issuer script ran,
                // and otherwise 32832 with the first three characters of phoneId; a shorter
                // phoneId throws.
                if (serviceResponseCode.compareTo("00") == 0
                        && issuerScriptsExecuted) {
                    listener.onStage(16394, null);
                } else if (serviceResponseCode.compareTo("00") == 0
                        && !issuerScriptsExecuted) {
                    authorizationIdResponse = authorizationIdResponse.substring(0, 3);
                    listener.onStage(32832,
                            authorizationIdResponse);
                }
            }

            // The closing 80EA0000 command follows the outcome callback. Its reply is not checked,
            // and it never runs when an earlier step has thrown.
            logElapsedTime("After handle message 0302");
            // End the Session
            ApduCommands.exchangeCommand(paymentApplet, seConnection, "80EA0000", true, "terminateSession", false, false);
        }
    }
}
