/*
 * Drives a payment applet on a secure element through APDU exchanges, or a CardStateStore that
 * simulates the card when the configuration is flagged as simulated. Nearly every operation
 * follows one pattern: send a command through ApduCommands over seConnection, check the status
 * word and the exact reply length, read values at fixed byte offsets, and on any unexpected reply
 * call disconnect and throw PayappException. connectionState records whether the channel is open
 * with the applet selected; openConnection sets it and disconnect clears it. lastCode keeps the
 * most recent code given to sendCommand so getCryptogram can repeat verification between its
 * steps, while setMode and decrypt wipe it.
 */
package com.calnelio.tsm.mpp.applet;

import android.content.Context;
import android.text.TextUtils;

import com.app.shared.core.log.Logger;
import com.app.shared.core.log.LogManager;
import com.calnelio.tsm.apdu.model.AppletConstants;
import com.calnelio.tsm.apdu.model.ApplicationNotFoundException;
import com.calnelio.tsm.apdu.model.CertificateException2;
import com.calnelio.tsm.apdu.model.PayappException;
import com.calnelio.tsm.apdu.model.PaymentAppConfig;
import com.calnelio.tsm.apdu.model.PaymentApplet;
import com.calnelio.tsm.apdu.model.TransactionException;
import com.calnelio.tsm.apdu.commands.ApduCommands;
import com.calnelio.tsm.emv.keys.EmvCardResponse;
import com.calnelio.tsm.emv.keys.EmvKeyRecoverer;
import com.calnelio.tsm.emv.keys.RsaPublicKeyData;
import com.calnelio.tsm.carddata.CardDetails;
import com.calnelio.tsm.carddata.CardInfo2;
import com.calnelio.tsm.carddata.CardStateStore;
import com.calnelio.tsm.carddata.CryptoParams;
import com.calnelio.tsm.carddata.StatusRecord;
import com.calnelio.tsm.carddata.StatusWords;
import com.calnelio.tsm.carddata.TransactionLog2;
import com.calnelio.tsm.secureElementLayer.protocol.SECommunicationException;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnection;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnectionFactory;
import com.calnelio.tsm.secureElementLayer.protocol.SEException;
import com.calnelio.tsm.secureElementLayer.protocol.SEOpenException;
import com.calnelio.tsm.b.currency.BcdFormatter;
import com.calnelio.tsm.util.HexUtils;
import com.calnelio.tsm.b.records.RecordParser;
import com.calnelio.tsm.tlv.BerTlvReader;

import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * SW_SUCCESS, which the simulated branches of encrypt compare against, comes from one of the
 * implemented interfaces rather than from this class.
 */
public class Mpp091Applet implements StatusWords, PaymentApplet, AppletConstants {

    // *********************************************************************************************************************************
    // Members
    // *********************************************************************************************************************************
    private SEConnection seConnection = null;

    /**
     * Simulated card state, created only when the configuration is simulated; every use of it sits
     * inside an isSimulated branch, so on a real secure element it stays null and is never
     * touched.
     */
    private CardStateStore localCardlet = null;

    // 0: connection closed, 2: connection open and applet selected
    private int connectionState = 0;

    /**
     * Copy of the code last passed to sendCommand. getCryptogram resends it before each card step,
     * and clearLastCode zeroes its bytes before dropping the reference so the code does not stay
     * in memory.
     */
    private byte[] lastCode = null;

    /**
     * Simulation only: getPaymentInfo flips it on each call, so successive simulated reads
     * alternate between transaction result 3 and 6, starting with 3.
     */
    private boolean transactionToggle = true;

    /**
     * Cache of the TLV paths parsed from the first profile parameter. It is filled on the first
     * getCardDetails call that parses successfully and reused afterwards without reparsing; while
     * it is null the next call tries again.
     */
    private String[] cardDetailsPositions = null;

    private final Logger logger = LogManager.getLogger(Mpp091Applet.class);

    /**
     * Collects the records parsed by retrieveCardData and is handed to cardDataHandler as its
     * parser in reset; created only on a real secure element.
     */
    private EmvCardResponse cardInformation = null;

    /**
     * Holds the CA keys and the ICC public key; whether it holds an ICC key decides if sendCommand
     * enciphers the PIN. It is null in simulation, so getIccPublicKey, setIccPublicKey and reset
     * need a real secure element.
     */
    private EmvKeyRecoverer cardDataHandler = null;

    /**
     * Private copy made in the constructor; every simulated or real decision, AID, timeout, extra
     * tag and TLV path is read from it.
     */
    private PaymentAppConfig config;

    // *********************************************************************************************************************************
    // Methods
    // *********************************************************************************************************************************
    public Mpp091Applet(PaymentAppConfig config) {
        // Copies the configuration first, then sets up either the simulated store or the
        // secure-element objects, never both. In simulation the extra object must be an Android
        // Context or the cast throws. In the real branch a missing connection or bridge AID is
        // only logged and any exception is logged and swallowed, so that branch never makes
        // construction fail; later calls then meet the null members.
        this.config = new PaymentAppConfig(config);
        if (config.isSimulated()) {
            localCardlet = new CardStateStore((Context) config.getExtra());
            CardStateStore.isSimulated();
            localCardlet.resetToDefaults();
        } else {
            try {
                seConnection = SEConnectionFactory.getInstance(null);
                if (seConnection == null) {
                    logger.warn("The secure element should be instanciated first");
                }
                if (TextUtils.isEmpty(config.getAidPrefix())) {
                    logger.warn("The MPP 0.91 implementation works only with a bridge applet. Set the bridge AID.");
                }
                this.cardInformation = new EmvCardResponse();
                this.cardDataHandler = new EmvKeyRecoverer(config.getApplets());
                // Hash verification of offline records follows the verbose flag of the
                // configuration; retrieveCardData only builds the hashed data when it is on.
                this.cardDataHandler.setHashVerificationEnabled(config.isVerbose());
            } catch (final RuntimeException e) {
                logger.error("The secure element layer could not be instanciated");
            } catch (final Exception e) {
                logger.error("The secure element layer could not be instanciated");
            }
        }
    }

    /**
     * Forgets the cached code before anything else, so even in simulation or when the card rejects
     * the command the next getCryptogram has no code to replay. On a real card a status word other
     * than success closes the connection and throws with the reply in hex.
     */
    private void resetCodeVerification() throws PayappException, SEException, ApplicationNotFoundException,
            SECommunicationException, SEOpenException {
        logger.trace("[resetCodeVerification]");
        boolean shouldDisconnect = false;
        String errorMsg = null;
        byte[] response = null;

        this.clearLastCode();

        if (!config.isSimulated()) {
            response = ApduCommands.exchangeCommand(this, seConnection, "", true,
                    "[resetCodeVerification]", false, true);
            if (!SEConnectionFactory.isSuccess(response)) { // should be
                // 0x9000
                shouldDisconnect = true;
                errorMsg = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(response, "");
            }
        }

        if (shouldDisconnect) {
            this.disconnect();
            throw new PayappException(errorMsg);
        }
    }

    /**
     * Same shape as resetCodeVerification without touching lastCode: one command to the card,
     * nothing at all in simulation, and a non-success status disconnects and throws with the reply
     * in hex.
     */
    private void resetTransactionContext() throws PayappException, SEException, ApplicationNotFoundException,
            SECommunicationException, SEOpenException {
        logger.trace("[resetTransactionContext]");
        boolean shouldDisconnect = false;
        byte[] response = null;
        String errorMsg = null;

        if (!config.isSimulated()) {
            response = ApduCommands.exchangeCommand(this, seConnection, "", true,
                    "[resetTransactionContext]", false, true);
            if (!SEConnectionFactory.isSuccess(response)) { // should be
                // 0x9000
                shouldDisconnect = true;
                errorMsg = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(response, "");
            }
        }

        if (shouldDisconnect) {
            this.disconnect();
            throw new PayappException(errorMsg);
        }
    }

    /**
     * Overwrites every byte with zero before releasing the array, because this array is the only
     * place the code is kept after sendCommand copies it; with nothing cached it does nothing.
     */
    private void clearLastCode() {
        if (this.lastCode != null) {
            for (int i = 0; i < this.lastCode.length; i++) {
                this.lastCode[i] = 0;
            }
            this.lastCode = null;
        }
    }

    /**
     * Reads the records listed by the processing options and passes them to the card information parser.
     *
     * @throws CertificateException2
     */
    private void retrieveCardData() throws CertificateException2 {
        // Reads the EMV Application File Locator at path /77/94 and the Application Interchange
        // Profile at /77/82 from the sendGetProcessingOptions reply. A missing locator aborts,
        // while a failure in a single record is only logged so the remaining records still reach
        // cardInformation. Every error, the missing locator included, leaves through the outer
        // handlers rewrapped as CertificateException2 with the original text appended.
        final StringBuffer hashedData = new StringBuffer();
        try {
            byte[] response = null;
            Vector responses = new Vector();
            response = this.sendGetProcessingOptions();
            final BerTlvReader tlvReader = new BerTlvReader(response);
            final String[] tags = {"/77/94", "/77/82"};
            // Values come back in the order of tags, so values[0] is the locator and values[1] the
            // profile; the code takes null as the path being absent.
            final String[] values = RecordParser.extractValues(tlvReader, 0, tags);
            final String afl = values[0];

            final String aip = values[1];

            if (afl == null) {
                throw new CertificateException2("Error while retrieving data from applet. ");
            }
            // readRecords returns one hex string per record, each starting with a one-byte marker
            // ahead of the record itself, which the loop strips off before parsing.
            responses = ApduCommands.readRecords(this, seConnection, afl);
            for (int i = 0; i < responses.size(); i++) {
                try {
                    final byte[] br = HexUtils.hexToBytes((String) responses.elementAt(i));
                    final byte[] nbr = new byte[br.length - 1];
                    System.arraycopy(br, 1, nbr, 0, nbr.length);
                    // Only records whose marker is 1 feed the hashed data, and only while hash
                    // verification is on; their hex is appended in read order, so the locator's
                    // record order decides the order of the concatenation.
                    if (cardDataHandler.isHashVerificationEnabled() && (br[0] == 1)) {
						logger.debug("Fetch Offline data authentication.");
						hashedData.append(HexUtils.bytesToHexSeparated(nbr, ""));
						final BerTlvReader tlvReader2 = new BerTlvReader(nbr);
						final String[] tags2 = {
                                ""
						};
						final String[] values2 = RecordParser.extractValues(tlvReader2, 0, tags2);
						// The profile hex is appended only when the record's first extracted value
						// is the text 82 and a profile was found, so it lands directly after that
						// record's bytes in the hashed data.
						if (aip != null) {
							if (!TextUtils.isEmpty(values2[0])) {
								if (values2[0].equals("82")) {
									hashedData.append(aip);
								}
							}
                        }
                    }
                    // Every record is parsed whatever its marker, so cardInformation also receives
                    // records that were not added to the hashed data.
                    cardInformation.parseResponse(nbr);
                } catch (final ArrayIndexOutOfBoundsException e) {
                    logger.warn("[getCardInformation]" + " - ArrayIndexOutOfBoundsException: ", e);
                } catch (final IndexOutOfBoundsException e) {
                    logger.warn("[getCardInformation]" + " - IndexOutOfBoundsException: ", e);
                } catch (final NumberFormatException e) {
                    logger.warn("[getCardInformation]" + " - NumberFormatException: ", e);
                } catch (final Exception e) {
                    logger.warn("[getCardInformation]" + " - Exception: ", e);
                }
            }
            // The concatenated hex is converted and handed over in one piece after all records
            // were read.
            cardInformation.setRawData(HexUtils.hexToBytes(hashedData.toString()));
            logger.debug("" + cardInformation.getRawDataHex());
        } catch (final SEOpenException e) {
            throw new CertificateException2("Error while retrieving data from applet. " + e.toString());
        } catch (final ApplicationNotFoundException e) {
            throw new CertificateException2("Error while retrieving data from applet. " + e.toString());
        } catch (final SECommunicationException e) {
            throw new CertificateException2("Error while retrieving data from applet. " + e.toString());
        } catch (final PayappException e) {
            throw new CertificateException2("Error while retrieving data from applet. " + e.toString());
        } catch (final SEException e) {
            throw new CertificateException2("Error while retrieving data from applet. " + e.toString());
        } catch (final Exception e) {
            throw new CertificateException2("Error while retrieving data from applet. " + e.toString());
        }
    }

    /**
     * Decodes the layout handed over by getPaymentInfo: byte 0 the context result, bytes 1 and 2
     * the currency code high byte first, bytes 3 to 8 the amount, byte 10 the PIN status and byte
     * 11 the lastCVC3Dec value; byte 9 is not read. Bytes 0x09 0x78 give currency 0x0978 = 2424.
     * The context result and PIN status then pick the transaction result code, and only the branch
     * for results 3 and 19 talks to the card.
     */
    private CryptoParams parseTransactionContext(byte[] data) throws ApplicationNotFoundException,
            SECommunicationException, SEOpenException {

        final CryptoParams info = new CryptoParams();
        final byte contextResult = data[0];
        final int currencyCode = (data[1] << 8) + data[2];
        final byte[] amount = new byte[6];
        System.arraycopy(data, 3, amount, 0, amount.length);
        final byte pinStatus = data[10];
        final byte lastCVC3Dec = data[11];

        info.setCurrencyCode(currencyCode);
        info.setTransactionType(0);
        info.setAmount(amount);

        // Mapping: 0 gives -2, 2 gives 1, 3 or 19 with PIN status 0 or 1 takes the newest log
        // entry's result, 1 or 17 with PIN status 2 or lastCVC3Dec 1 gives 3, and anything else
        // gives 0. 19 and 17 are 3 and 1 with bit 0x10 also set, so that bit does not change the
        // outcome in these two branches.
        if (contextResult == 0) {
            info.setTransactionResult(-2);
        } else if (contextResult == 2) {
            info.setTransactionResult(1);
        } else if ((contextResult == 3 || contextResult == 19) && (pinStatus == 1 || pinStatus == 0)) {
            logger.trace("Getting transaction information");
            try {
                TransactionLog2[] transactionLogs = null;
                // Reads one record, number 1, and takes its result. Connection errors propagate
                // unchanged, while any other failure, including a null array when the card has no
                // record, falls back to result 6.
                transactionLogs = this.getLogEntries(1);
                info.setTransactionResult(transactionLogs[0].getTransactionResult());
            } catch (final SECommunicationException e) {
                throw e;
            } catch (final SEOpenException e1) {
                throw e1;
            } catch (final ApplicationNotFoundException e2) {
                throw e2;
            } catch (final Exception e3) {
                info.setTransactionResult(6);
                logger.warn("Could not get accepted online or offline : ", e3);
            }

        } else if ((contextResult == 1 || contextResult == 17) && (pinStatus == 2 || lastCVC3Dec == 1)) {
            info.setTransactionResult(3);
        } else {
            info.setTransactionResult(0);
        }

        logger.debug("Context Result : " + contextResult);
        logger.debug("Pin Status : " + pinStatus);
        return info;
    }

    /**
     * Tries to extract a field value from a string. The field name must be
     * followed by a one-character separator; the value ends at the next space.
     *
     * @param buffer
     * @param field
     * @return the field value or null
     */
    private static String extractFieldValue(String buffer, String field) {
        // Uses the first occurrence of field. For the buffer POSITION_PAN=/70/5A
        // POSITION_CVC2=/9F/10 and field POSITION_PAN it returns /70/5A. If the field name ends
        // the buffer with no separator after it, substring throws, and parseCardDataPositions
        // turns that into a null result.
        String returnValue = null;
        final int fieldIndex = buffer.indexOf(field);
        String leftPart = null;
        if (fieldIndex != -1) {
            leftPart = buffer.substring(fieldIndex + field.length() + 1);
            final int pos = leftPart.indexOf(" ");
            if (pos == -1) {
                returnValue = leftPart.substring(0, leftPart.length());
            } else {
                returnValue = leftPart.substring(0, pos);
            }
        }
        return returnValue;
    }

    /**
     * Removes trailing padding bytes from a byte array
     *
     * @param source
     *            Source byte array
     * @param paddingStr
     *            Padding byte as hex string
     * @return the byte array without padding, or null if it could not be converted
     */
    private static byte[] stripPadding(byte[] source, String paddingStr) {
        // Works on the hex text: while its last two characters equal paddingStr they are chopped
        // off, at most one pair per source byte, then the text is converted back. For {0x41, 0x42,
        // 0xFF, 0xFF} with FF the text 4142FFFF becomes 4142, giving {0x41, 0x42}. The match is
        // plain string equality, so paddingStr has to be written exactly as HexUtils formats
        // bytes. The one-pair-per-byte bound stops the loop before substring can run on an empty
        // text when every byte is padding.
        if ((source == null || source.length <= 0)) {
            return source;
        }

        String hexStr = HexUtils.bytesToHexSeparated(source, "");

        boolean goOn = true;
        final int hexStrLen = hexStr.length();
        for (int i = 0; goOn && i < hexStrLen / 2; i++) {
            if (hexStr.substring(hexStr.length() - 2).equals(paddingStr)) {
                hexStr = hexStr.substring(0, hexStr.length() - 2);
            } else {
                goOn = false;
            }
        }

        try {
            source = HexUtils.hexToBytes(hexStr);
        } catch (final IndexOutOfBoundsException e) {
            source = null;
        } catch (final NumberFormatException e) {
            source = null;
        } catch (final Exception ignore) {
            source = null;
        }

        return source;
    }

    /**
     * Extracts the card detail TLV positions from the profile parameter string
     *
     * @param buffer
     *            Profile parameter string
     * @return Positions or null if they could not be extracted
     */
    private String[] parseCardDataPositions(String buffer) {
        // getCardDetails reads the result by index, so index 0 holds the value after POSITION_PAN
        // and index 4 the value after POSITION_CARDHOLDER_NAME. A name absent from the buffer
        // leaves a null entry rather than failing; only an exception, such as a null buffer or a
        // name with nothing after it, makes the whole result null.
        String[] returnArray = null;
        // the order matters
        final String[] fieldIdentifiers = {
                "POSITION_PAN", "POSITION_EXPIRATION_DATE", "POSITION_VALID_FROM_DATE", "POSITION_CVC2",
                "POSITION_CARDHOLDER_NAME"
		};

        try {
            final String[] fieldValues = new String[fieldIdentifiers.length];
            for (int i = 0; i < fieldIdentifiers.length; i++) {
                fieldValues[i] = extractFieldValue(buffer, fieldIdentifiers[i]);
            }
            returnArray = fieldValues;
        } catch (final ArrayIndexOutOfBoundsException e) {
            returnArray = null;
        } catch (final Exception e) {
            returnArray = null;
        }

        return returnArray;
    }

    /**
     * Turns the amount text into twelve digits, decodes them as hex into six bytes and places them
     * at the front of a 48-byte zero buffer sent as the command data. For 12.34 the digits are
     * 000000001234 and the buffer starts 00 00 00 00 12 34, followed by 42 zero bytes. An
     * SEException disconnects and propagates; any other failure disconnects and becomes a
     * PayappException with an empty message.
     */
    private byte[] generateAC(String atc) throws PayappException, SEException, Exception {
        byte[] response = null;
        boolean shouldDisconnect = false;

        try {
            atc = "" + padAmountToTwelve(atc);

            atc = "" + atc;
            final byte[] tempCmd = new byte[48];

            for (int i = 0; i < tempCmd.length; i++) {
                tempCmd[i] = 0;
            }
            // Twelve decimal digits read as hex give six bytes holding two digits each, so the
            // amount travels as packed BCD.
            final byte[] tempData = HexUtils.hexToBytes(atc);
            System.arraycopy(tempData, 0, tempCmd, 0, tempData.length);
            response = ApduCommands.exchangeCommand(this, seConnection,
                    HexUtils.bytesToHexSeparated(tempCmd, ""), true, "[generateAC]", false, true);
        } catch (final SEException e) {
            this.disconnect();
            throw e;
        } catch (final Exception e) {
            this.disconnect();
            shouldDisconnect = true;
            response = null;
        }

        if (shouldDisconnect) {
            this.disconnect();
            throw new PayappException("");
        }

        return response;
    }

    /*
     * Formats the amount with 12 digits. pads with 0 on left.
     */
    private static String padAmountToTwelve(String amount) {
        // Removes the decimal point and prepends zeros until the text is twelve characters long;
        // an amount without a point gets two zeros appended first, so it counts as whole units.
        // Examples: 12.34 becomes 000000001234 and 5 becomes 000000000500. Only the point is
        // removed, so the digits after it are taken as given.
        String st1 = "";
        int dotPos = -1;
        dotPos = amount.indexOf(".");
        if (dotPos != -1) {
            st1 = amount.substring(0, dotPos);
            st1 += amount.substring(dotPos + 1);
        } else {
            st1 = amount + "00";
        }

        while (st1.length() != 12) {
            st1 = "0" + st1;
        }
        return st1;
    }

    /**
     * Brings the connection to state 2 (open with the applet selected) and does nothing when it is
     * already there, so callers may invoke it before every command. The channel is opened only
     * from state 0. Any failure disconnects first, rethrows the secure-element exception types
     * unchanged and wraps anything else in PayappException.
     */
    private void openConnection(int initialState) throws PayappException, SEException, ApplicationNotFoundException,
            SECommunicationException, SEOpenException {

        try {
            if (connectionState != 2) {
                logger.trace("[openConnection]");
                if (config.isSimulated()) {
                    connectionState = 2;
                } else {

                    if (connectionState == 0) {
                        seConnection.open();
                    }

                    // With a bridge prefix the prefix AID is selected and then a bridge command
                    // chosen by initialState is sent; without one the configured AID is selected
                    // directly.
                    if (!TextUtils.isEmpty(config.getAidPrefix())) {
                        final byte[] selectAppletStatus = SEConnectionFactory.select(config.getAidPrefix());

                        if (!SEConnectionFactory.isSuccess(selectAppletStatus)) {
                            throw new ApplicationNotFoundException("Impossible to associate with the applet.");
                        }
                        String selectBridgeApdu = "";
                        // open passes 0 and getPaymentInfo passes 1; any other value takes the
                        // default branch.
                        switch (initialState) {
                            case 0 :
                                selectBridgeApdu = "";
                                break;
                            case 1 :
                                selectBridgeApdu = "";
                                break;
                            default :
                                selectBridgeApdu = "";
                                break;
                        }
                        final byte[] selectBridge = HexUtils.hexToBytes(selectBridgeApdu);

                        // The bridge command goes over seConnection and must succeed, otherwise
                        // ApplicationNotFoundException is thrown, which the handler below rethrows
                        // after disconnecting.
                        final byte[] bridgeStatus = seConnection.exchangeData(selectBridge);
                        if (!SEConnectionFactory.isSuccess(bridgeStatus)) {
                            throw new ApplicationNotFoundException("Impossible to select the bridge.");
                        }
                    } else {
                        final byte[] selectAppletStatus = SEConnectionFactory.select(config.getAid());

                        if (!SEConnectionFactory.isSuccess(selectAppletStatus)) {
                            throw new ApplicationNotFoundException("Impossible to select the applet.");
                        }
                    }
                    // Set only after every step succeeded, so a failure part way leaves the state
                    // at 0 through disconnect.
                    connectionState = 2;
                }
            }

        } catch (final SEOpenException e) {
            this.disconnect();
            throw e;
        } catch (final SECommunicationException e) {
            this.disconnect();
            throw e;
        } catch (final ApplicationNotFoundException e) {
            this.disconnect();
            throw e;
        } catch (final SEException e) {
            this.disconnect();
            throw e;
        } catch (final Exception e) {
            this.disconnect();
            throw new PayappException(e);
        }
    }

    /**
     * Closes the channel if there is one and returns the state to 0. Every exception is swallowed
     * so it can run inside error paths without replacing the original failure; if close itself
     * throws, the assignment is skipped and connectionState keeps its old value.
     */
    private void disconnect() {
        try {
            if (seConnection != null) {
                seConnection.close();
            }
            connectionState = 0;
        } catch (final SEException securityException) {
        } catch (final Exception ignore) {
        }
    }

    /**
     * Opens and selects the applet when needed, sends one command and returns the whole reply
     * including the status word without checking it; getCryptogram does the check. In simulation
     * nothing is sent and null is returned. Secure-element errors disconnect and propagate; any
     * other error disconnects and becomes a PayappException with an empty message.
     */
    private byte[] getProcessingOptions() throws PayappException, SEException, ApplicationNotFoundException,
            SECommunicationException, SEOpenException {
        boolean shouldDisconnect = false;
        byte[] response = null;
        byte[] payload = null;

        logger.trace("[getProcessingOptions]");

        try {
            if (!config.isSimulated()) {
                open();
                payload = HexUtils.hexToBytes("");
                response = seConnection.exchangeData(payload);
            }
        } catch (final SEOpenException e) {
            this.disconnect();
            throw e;
        } catch (final SECommunicationException e) {
            this.disconnect();
            throw e;
        } catch (final SEException e) {
            this.disconnect();
            throw e;
        } catch (final ApplicationNotFoundException e) {
            this.disconnect();
            throw e;
        } catch (final Exception e) {
            this.disconnect();
            shouldDisconnect = true;
        }

        if (shouldDisconnect) {
            throw new PayappException("");
        }
        return response;
    }

    /**
     * Same exchange as getProcessingOptions, but an unexpected error keeps its text in the
     * PayappException. The PIN operations that call it first discard the reply, so for them its
     * effect is the open() call and the command reaching the card.
     */
    private byte[] sendGetProcessingOptions() throws PayappException, SEException, ApplicationNotFoundException,
            SECommunicationException, SEOpenException {
        byte[] response = null;
        logger.trace("[sendGetProcessingOptions]");

        try {
            if (!config.isSimulated()) {
                open();
                final byte[] payload = HexUtils.hexToBytes("");
                response = seConnection.exchangeData(payload);
            }
        } catch (final SEOpenException e) {
            this.disconnect();
            throw e;
        } catch (final SECommunicationException e) {
            this.disconnect();
            throw e;
        } catch (final SEException e) {
            this.disconnect();
            throw e;
        } catch (final ApplicationNotFoundException e) {
            this.disconnect();
            throw e;
        } catch (final Exception e) {
            this.disconnect();
            throw new PayappException(e.toString());
        }
        return response;
    }

    /**
     * Checks in the applet status whether the PIN has to be changed.
     *
     * @return true if a PIN change is required
     * @throws PayappException
     * @throws SEException
     * @throws ApplicationNotFoundException
     * @throws SECommunicationException
     * @throws SEOpenException
     */
    private boolean isPinChangeRequired() throws PayappException, SEException, ApplicationNotFoundException,
            SECommunicationException, SEOpenException {
        // Starts from true and turns false unless bit 0 of byte 3 in a six-byte success reply is
        // set; for the reply 00 00 01 05 90 00, byte 3 is 0x05, bit 0 is set and the result stays
        // true. A wrong length or status disconnects and throws.
        logger.trace("[isPINChangeRequired]");
        String errorMsg = null;

        boolean returnValue = true;
        boolean shouldDisconnect = false;
        if (config.isSimulated()) {
            returnValue = false; // always false
        } else {
            final byte[] responseData = ApduCommands.exchangeCommand(this, seConnection, "", true,
                    "[isPINChangeRequired]", false, true);

            if (!SEConnectionFactory.isSuccess(responseData) || responseData.length != 6) {
                shouldDisconnect = true;
                errorMsg = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(responseData, "");
                returnValue = false;
            } else {
                final byte statusFlag = responseData[3];
                if ((statusFlag & 1) == 0) {
                    returnValue = false;
                }
            }
        }

        if (shouldDisconnect) {
            this.disconnect();
            throw new PayappException("" + errorMsg);
        }

        return returnValue;
    }

    /**
     * Only code type 0 is read; any other type returns 10 without a command. shouldDisconnect
     * starts true and is cleared only on the success paths, so every rejected reply ends in
     * disconnect and throw. The reply must be six bytes with byte 2 equal to 1, and byte 3, the
     * counter, may not exceed 15; for 00 00 01 03 90 00 the result is 3.
     */
    @Override
    public int getPinTryCounter(int codeType) throws PayappException, SEException, ApplicationNotFoundException,
            SECommunicationException, SEOpenException {
        logger.trace("[getPINTryCounter]");

        boolean shouldDisconnect = true;
        String errorMsg = null;

        int returnValue = 0;

        if (codeType == 0) {
            if (config.isSimulated()) {
                returnValue = localCardlet.getPinRetries();
                shouldDisconnect = false;
            } else {
                final byte[] responseData = ApduCommands.exchangeCommand(this, seConnection, "", true,
                        "[getPINTryCounter]", false, true);
                if (!SEConnectionFactory.isSuccess(responseData) || responseData.length != 6 || responseData[2] != 1) {
                    errorMsg = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(responseData, "");
                } else {
                    if (responseData[3] > 15) {
                        errorMsg = "PIN try counter should not more than 15. The value from applet is "
                                + responseData[3];
                    } else {
                        returnValue = (int) responseData[3];
                        shouldDisconnect = false;
                    }
                }
            }
        } else {
            logger.info("Get PUK Try counter not supported. Hard coded value returned.");
            returnValue = 10;
            shouldDisconnect = false;
        }

        if (shouldDisconnect) {
            this.disconnect();
            throw new PayappException(errorMsg);
        }

        return returnValue;
    }

    /**
     * Verifies a code and maps the status word to -1 on success, 0 for 0x63C0 or 0x6983 and -2 for
     * 0x63C1 to 0x63CF; callers test for -1. Any other status word disconnects and throws. Only
     * code type 0 reaches the card; other types return -2. The code is copied into lastCode before
     * anything is sent, so it is cached even when verification then fails.
     */
    @Override
    public int sendCommand(int codeType, byte[] code, int codeOperation) throws PayappException, SEException,
            ApplicationNotFoundException, SECommunicationException, SEOpenException {
        String debugTag = "[verify]";
        logger.debug("[verify]" + " - code type: " + ApduCommands.getCodeTypeName(codeType) + " - purpose: "
                + ApduCommands.getCodePurposeName(codeOperation));
        int returnValue = -2;
        boolean shouldDisconnect = false;
        this.lastCode = new byte[code.length];
        System.arraycopy(code, 0, this.lastCode, 0, code.length);
        int responseValue = 0x0000;
        if (codeType == 0) {
            if (config.isSimulated()) {
                boolean putSet = false;
                returnValue = localCardlet.verifyPin(code, putSet, false);
            } else {
                // Once cardDataHandler holds an ICC public key the PIN is enciphered: the card's
                // challenge is fetched, its bytes without the two status bytes become the
                // challenge, and the packed PIN is enciphered against it. Without a key the code
                // is sent in a plain key block.
                if (this.cardDataHandler.getIccKey() != null) {
                    byte[] response = ApduCommands.exchangeCommand(this, seConnection, "", true, "[getChallenge]",
                            false, false);
                    if (!SEConnectionFactory.isSuccess(response)) { // should
                        // be
                        // 0x9000
                        throw new PayappException("Invalid SW = " + HexUtils.toHex(SEConnectionFactory.getStatusWord(response)));
                    }

                    final byte[] challenge = new byte[response.length - 2];
                    System.arraycopy(response, 0, challenge, 0, challenge.length);

                    this.cardDataHandler.validateIccKey();
                    final byte[] code1 = ApduCommands.packPlainCode(code);
                    byte[] fullEncryptedData = this.cardDataHandler.encipherPin(challenge, code1);
                    // When encipherment returns null nothing is sent and responseValue stays 0,
                    // which the switch below treats as an unexpected status word.
                    if (fullEncryptedData != null) {
                        responseValue = ApduCommands.sendDataCommand(this, seConnection, "", fullEncryptedData,
                                "[verify enciphered pin]", false);
                    }
                    debugTag = "[verify enciphered pin]";
                } else {
                    responseValue = ApduCommands.sendKeyBlock(this, seConnection, "", code, "[verify]", false);
                }

                switch (responseValue) {
                    case 0x63C0 :
                    case 0x6983 :
                        returnValue = 0;
                        break;
                    case 0x63C1 :
                    case 0x63C2 :
                    case 0x63C3 :
                    case 0x63C4 :
                    case 0x63C5 :
                    case 0x63C6 :
                    case 0x63C7 :
                    case 0x63C8 :
                    case 0x63C9 :
                    case 0x63CA :
                    case 0x63CB :
                    case 0x63CC :
                    case 0x63CD :
                    case 0x63CE :
                    case 0x63CF :
                        returnValue = -2;
                        break;
                    case 0x9000 :
                        returnValue = -1;
                        break;
                    default :
                        returnValue = -2;
                        shouldDisconnect = true;
                        break;
                }
            }
        } else {
            logger.info("Verify PUK not supported.");
            returnValue = -2;
        }
        if (shouldDisconnect) {
            this.disconnect();
            throw new PayappException("Error in " + debugTag + " : Status word not expected");
        }
        return returnValue;
    }

    @Override
    public int initialize(boolean enableDebug, boolean closeIfEnabled) throws PayappException, SEException,
            ApplicationNotFoundException, SECommunicationException, SEOpenException {
        throw new PayappException("Not implemented yet.");
    }

    /**
     * Builds a reply in template 77 from several card commands and needs a bridge prefix. Order:
     * processing options, whose status must be 9000, verify lastCode, read the ATC, verify again,
     * read the PAN sequence data, verify again, then generate the cryptogram for the amount in cp.
     * lastCode must therefore come from an earlier sendCommand and not have been wiped by setMode
     * or decrypt. The verify results are not inspected; only exceptions stop the sequence.
     * Simulation returns an empty string.
     */
    @Override
    public String getCryptogram(StatusRecord cp) throws PayappException, SEException, ApplicationNotFoundException,
            SECommunicationException, SEOpenException {
        logger.trace("[getCryptogram]");
        logger.info("The parameter securityLevel of the cryptogram parameters is not used.");

        String result = null;
        boolean shouldDisconnect = false;

        try {
            if (config.isSimulated()) {
                result = "";
            } else if (!TextUtils.isEmpty(config.getAidPrefix())) {
                byte[] processingOptionsAC4 = getProcessingOptions();
                String processingOptionsAC4Hex = HexUtils.bytesToHexSeparated(processingOptionsAC4, "");
                // The last four hex characters of the reply are its status word, kept so it can be
                // appended after the finished template.
                String statusWordAfterAC4 = processingOptionsAC4Hex.substring(processingOptionsAC4Hex.length() - 4);
                if (!statusWordAfterAC4.equals("9000")) {
                    throw new PayappException("Get Cryptogram status : " + statusWordAfterAC4);
                }

                this.sendCommand(0, this.lastCode, 0);

                byte[] atcResult = null;
                String dataMessage = "";
                boolean shouldDisconnect1 = false;
                byte[] response = ApduCommands.exchangeCommand(this, seConnection, dataMessage, true, "", false, true);

                // The ATC reply must be longer than four bytes; everything before the trailing
                // status word is kept.
                if (!SEConnectionFactory.isSuccess(response) || response.length <= 4) {
                    shouldDisconnect1 = true;
                    dataMessage = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(response, "");
                } else {
                    atcResult = new byte[response.length - 2];
                    System.arraycopy(response, 0, atcResult, 0, atcResult.length);
                }

                if (shouldDisconnect1) {
                    this.disconnect();
                    throw new PayappException(dataMessage);
                }

                this.sendCommand(0, this.lastCode, 0);

                byte[] panSqn = null;
                dataMessage = "[getPANSQN]";
                shouldDisconnect1 = false;

                byte[] response1 = ApduCommands.exchangeCommand(this, seConnection, "", true, dataMessage, false, true);

                // Exactly six bytes are accepted here: four data bytes and the status word.
                if (!SEConnectionFactory.isSuccess(response1) || response1.length != 6) {
                    shouldDisconnect1 = true;
                    dataMessage = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(response1, "");
                } else {
                    panSqn = new byte[response1.length - 2];
                    System.arraycopy(response1, 0, panSqn, 0, panSqn.length);
                }

                if (shouldDisconnect1) {
                    this.disconnect();
                    throw new PayappException(dataMessage);
                }

                this.sendCommand(0, this.lastCode, 0);

                final byte[] createAC = generateAC(cp.getValue());

                // Body order: ATC hex, PAN sequence hex and the twelve-digit amount, then four
                // values from the cryptogram reply, then the profile from the processing options
                // reply preceded by 8202, tag 82 with length 2.
                result = HexUtils.bytesToHexSeparated(atcResult, "")
                        + HexUtils.bytesToHexSeparated(panSqn, "")
                        + "" + padAmountToTwelve(cp.getValue()) + "";

                final BerTlvReader tlv = new BerTlvReader(createAC);
                final String[] cidTags = {
                        "", "", "", ""
				};
                final String[] cidValues = RecordParser.extractValues(tlv, 0, cidTags);
                result += cidValues[0] + cidValues[1] + cidValues[2] + cidValues[3];
                String aipData = "";
                aipData = "8202";
                BerTlvReader tlvReader_ = new BerTlvReader(processingOptionsAC4);
                final String[] tags_ = {
                        "/77/82"
				};
                final String[] values_ = RecordParser.extractValues(tlvReader_, 0, tags_);
                aipData += values_[0];
                result += aipData;

                // The length byte is the body size in bytes, half its hex length; a 60-character
                // body gives 30, written 1E. The byte cast keeps only the low eight bits of larger
                // sizes.
                String resultLen = HexUtils.toHexByte((byte) (result.length() / 2));
                result = "77" + resultLen + result;
                // The saved status word follows the template and is not counted in its length.
                result += statusWordAfterAC4;
            } else {
                throw new PayappException("The getCryptogram method works only with the bridge applet.");
            }
        } catch (final SEOpenException e) {
            this.disconnect();
            throw e;
        } catch (final SECommunicationException e) {
            this.disconnect();
            throw e;
        } catch (final SEException e) {
            this.disconnect();
            throw e;
        } catch (final ApplicationNotFoundException e) {
            this.disconnect();
            throw e;
        } catch (Exception e) {
            // Every other exception, including the PayappExceptions thrown inside this method,
            // ends here, so the caller receives a PayappException with an empty message after a
            // disconnect.
            result = "";
            shouldDisconnect = true;
        }

        if (shouldDisconnect) {
            this.disconnect();
            throw new PayappException("");
        }

        return result;
    }

    /**
     * Public entry to openConnection with initial state 0; the processing options helpers call it
     * before each of their commands.
     */
    @Override
    public void open() throws PayappException, SEException, ApplicationNotFoundException,
            SECommunicationException, SEOpenException {

        this.openConnection(0);
    }

    /**
     * From now on sendCommand takes the enciphered path with this key.
     */
    @Override
    public void setIccPublicKey(RsaPublicKeyData key) {
        logger.trace("[setICCPublicKey]");
        this.cardDataHandler.setIccKey(key);
    }

    @Override
    public void setAlias(String alias) throws PayappException, CertificateException2 {
        logger.trace("setCommandEnciphermentSessionKey");
        throw new PayappException("Not implemented yet.");
    }

    /**
     * Ignores isRestore and only makes sure the connection is open with the applet selected.
     */
    @Override
    public void setEnabled(boolean isRestore) throws PayappException, SEException, ApplicationNotFoundException,
            SECommunicationException, SEOpenException {

        this.open();
    }

    /**
     * Sends processing options, then changes the PIN in one of two ways. With code types 0 and 0,
     * newCode is verified through sendCommand and only when that returns -1 is oldCode sent as a
     * key block; a failed verification returns false without an exception. With current type 1 and
     * new type 0, oldCode and newCode go together in one data block and status 0x6A82 returns
     * false. Other combinations, or a null newCode, return false after a warning. Any other
     * non-success status disconnects and throws.
     */
    @Override
    public boolean verifySignature(int curCodeType, byte[] newCode, int newCodeType, byte[] oldCode)
            throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException,
            SEOpenException {

        logger.debug("[changePIN]" + " - code type: " + ApduCommands.getCodeTypeName(curCodeType) + " - new code type: "
                + ApduCommands.getCodeTypeName(newCodeType));
        boolean returnValue = false;
        boolean shouldDisconnect = false;
        String errorMsg = "";
        int responseValue;

        this.sendGetProcessingOptions();

        if (newCode != null && curCodeType == 0 && newCodeType == 0) {
            int sentCommandResponseValue = this.sendCommand(curCodeType, newCode, 0);
            if (sentCommandResponseValue == -1) {
                // Simulation stores oldCode as the PIN and continues as if the card had answered
                // 0x9000.
                if (config.isSimulated()) {
                    localCardlet.setPin(oldCode);
                    responseValue = 0x9000;
                } else {
                    responseValue = ApduCommands.sendKeyBlock(this, seConnection, "", oldCode, "[changePIN]", false);
                }

                if (responseValue != 0x9000) {
                    shouldDisconnect = true;
                    errorMsg = "Error in " + "[changePIN]" + " : Status word != 0x9000";
                } else {
                    returnValue = true;
                }
            }
        } else if (newCode != null && curCodeType == 1 && newCodeType == 0) {
            if (config.isSimulated()) {
                localCardlet.setPin(oldCode);
                responseValue = 0x9000;
            } else {
                responseValue = ApduCommands
                        .sendDataBlock(this, seConnection, "", oldCode, newCode, "[changePIN]", false);
            }

            if (responseValue == 0x6A82) {
                returnValue = false;
            } else if (responseValue != 0x9000) {
                shouldDisconnect = true;
                errorMsg = "Error in " + "[changePIN]" + " : Status word != 0x9000";
            } else {
                returnValue = true;
            }
        } else {
            logger.warn("Wrong parameters. Only Change PIN with PIN and Change PIN with PUK are supported.");
        }
        if (shouldDisconnect) {
            this.disconnect();
            throw new PayappException("" + errorMsg);
        }
        return returnValue;
    }

    /**
     * Answers false in every case and sends no command; the arguments are not read.
     */
    @Override
    public boolean isIssuerUpdateRequiredDuringPayment(String tag, long result, boolean resumable) throws ApplicationNotFoundException,
            SECommunicationException, SEOpenException, PayappException, SEException {

        logger.trace("[isIssuerUpdateRequireDuringPayment]");
        logger.info("isIssuerUpdateRequireDuringPayment not supported.");
        final boolean returnValue = false;
        logger.debug("isRequired = " + returnValue);
        return returnValue;
    }

    @Override
    public boolean isPasscodeRequiredForIssuerUpdate(boolean required, boolean isRequired, long result)
            throws ApplicationNotFoundException, SECommunicationException, SEOpenException, PayappException,
            SEException {

        throw new PayappException("Not implemented yet.");
    }

    /**
     * Sends processing options, then pukCode as a raw block. Status 0x9000 returns true, 0x6A82
     * returns false without an exception, and any other status disconnects and throws. Simulation
     * resets the store's counter and always counts as success.
     */
    @Override
    public boolean resetCodeTryCounter(byte[] pukCode) throws PayappException, SEException, ApplicationNotFoundException,
            SECommunicationException, SEOpenException {

        logger.trace("[resetCodeTryCounter]");
        boolean returnValue = true;
        boolean shouldDisconnect = false;
        String errorMsg = null;
        int responseCode;

        this.sendGetProcessingOptions();

        if (config.isSimulated()) {
            localCardlet.resetPinRetries();
            responseCode = 0x9000;
        } else {
            responseCode = ApduCommands
                    .sendRawBlock(this, seConnection, "", pukCode, "[resetCodeTryCounter]", false);
        }

        if (responseCode == 0x6A82) {
            returnValue = false;
        } else if (responseCode != 0x9000) {
            errorMsg = "Error in " + "[resetCodeTryCounter]" + " : Status word != 0x9000";
            returnValue = false;
            shouldDisconnect = true;
        }

        if (shouldDisconnect) {
            this.disconnect();
            throw new PayappException("" + errorMsg);
        }
        return returnValue;
    }

    /**
     * Returns fixed text without contacting the card; only the real branch adds the build line and
     * a trailing newline.
     */
    @Override
    public String getVersion() throws PayappException, SEException {
        logger.trace("[getVersion]");
        String returnValue = "";

        if (config.isSimulated()) {
            returnValue = "Class name = Payment applet library implementation = MobilePaypass091\n"
                    + "Applet version = simulation";
        } else {
            returnValue = "Class name = Payment applet library implementation = MobilePaypass091\n"
                    + "Applet version = MPP 0.91\n";
            returnValue += "Build version = unknown\n";
        }
        return returnValue;
    }

    /**
     * Mode 0 resets the transaction context and then the code verification, mode 2 only the code
     * verification and mode 1 only the transaction context; other values do nothing. Modes 0 and 2
     * therefore also wipe lastCode.
     */
    @Override
    public void setMode(int mode) throws PayappException, SEException, ApplicationNotFoundException,
            SECommunicationException, SEOpenException {

        logger.debug("[reset]" + " - resetType = " + ApduCommands.getResetModeName(mode));
        switch (mode) {
            case 0 :
                resetTransactionContext();
                // falls through
            case 2 :
                resetCodeVerification();
                break;
            case 1 :
                resetTransactionContext();
                break;
            default :
                break;
        }
    }

    /**
     * With close true the channel is closed only when the state is not already 0, and an error
     * from close propagates with the state unchanged. With close false it calls disconnect, which
     * swallows errors. Exceptions other than SEException are wrapped in SEException carrying the
     * exception's text.
     */
    @Override
    public void closeConnection(boolean close) throws SEException {

        logger.trace("[closeConnection]");
        try {
            if (close) {
                if (connectionState != 0) {
                    if (config.isSimulated()) {
                        connectionState = 0;
                    } else {
                        seConnection.close();
                        connectionState = 0;
                    }
                }
            } else {
                this.disconnect();
            }
        } catch (final SEException e) {
            throw e;
        } catch (final Exception e) {
            throw new SEException("" + e);
        }
    }

    /**
     * Sets the PIN entry policy after sending processing options: 0 sets bits 0x18 of the card's
     * status byte and 1 clears them; other values return false without contacting the card. A
     * non-null result is verified first and must give -1, otherwise false is returned; null skips
     * verification. Once that check passes lastCode is wiped, then the status byte is read and
     * written back.
     */
    @Override
    public boolean decrypt(int pinPolicy, byte[] result, int codePurpose) throws PayappException, SEException,
            ApplicationNotFoundException, SECommunicationException, SEOpenException {

        logger.debug("[setPINEntryPolicy]" + " - policy = " + ApduCommands.getPinPolicyName(pinPolicy));
        boolean returnValue = true;
        boolean shoudDisconnect = false;
        String userMessage = "";

        if (pinPolicy >= 0 && pinPolicy <= 1) {
            this.sendGetProcessingOptions();
            returnValue = true;
            if (result == null || this.sendCommand(0, result, codePurpose) == -1) {
                this.clearLastCode();
                if (config.isSimulated()) {
                    localCardlet.setPinMode(pinPolicy);
                    returnValue = true;
                } else {
                    final byte[] response = ApduCommands.exchangeCommand(this, seConnection, "", true,
                            "[setPINEntryPolicy]", false, true);
                    // Same reply shape as getPinEntryPolicy: six bytes with byte 2 equal to 1, the
                    // status byte at index 3.
                    if (!SEConnectionFactory.isSuccess(response) || response.length != 6 || response[2] != 1) {
                        shoudDisconnect = true;
                        returnValue = false;
                        userMessage = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(response, "");
                    } else {
                        final byte statusAval = response[3];
                        byte statusAwant = 0x00;
                        // Example: status byte 0x05 becomes 0x1D for policy 0; for policy 1, 0x1D
                        // AND 0xE7 gives 0x05 again. All other bits are kept, so only bits 3 and 4
                        // change.
                        final byte mask = (byte) 0x18; // 00011000
                        if (pinPolicy == 0) {
                            statusAwant = (byte) (statusAval | mask);
                        } else {
                            statusAwant = (byte) (statusAval & (mask ^ 0xFF));
                        }
                        final byte[] statusByte = new byte[] {
                                statusAwant
						};
                        final byte[] response1 = ApduCommands.exchangeWithData(this, seConnection, "", statusByte,
                                "[setPINEntryPolicy]");

                        if (!SEConnectionFactory.isSuccess(response1)) {
                            shoudDisconnect = true;
                            returnValue = false;
                            userMessage = "Error in " + "[setPINEntryPolicy]" + " : Status word != 0x9000";
                        }
                    }
                }
            } else {
                returnValue = false;
            }
        } else {
            shoudDisconnect = false;
            returnValue = false;
            logger.debug("(WARNING)  " + "[setPINEntryPolicy]" + " - Wrong parameters.");
        }

        if (shoudDisconnect) {
            this.disconnect();
            throw new PayappException(userMessage);
        }

        return returnValue;
    }

    /**
     * Reads the status byte that decrypt writes and tests only bit 0x10: set gives 0, clear gives
     * 1, so 0x1D reads as policy 0 and 0x05 as policy 1. Any reply other than six bytes with byte
     * 2 equal to 1 disconnects and throws. Simulation returns the store's mode.
     */
    @Override
    public int getPinEntryPolicy() throws PayappException, SEException, ApplicationNotFoundException,
            SECommunicationException, SEOpenException {

        logger.trace("[getPINEntryPolicy]");
        int returnValue = 1;
        boolean shoudDisconnect = false;
        String userMessage = null;
        byte[] response = null;

        if (config.isSimulated()) {
            final int pinMode = localCardlet.getPinMode();

            returnValue = pinMode;
        } else {
            response = ApduCommands.exchangeCommand(this, seConnection, "", true, "[getPINEntryPolicy]", false, true);
            if (!SEConnectionFactory.isSuccess(response) || response.length != 6 || response[2] != 1) {
                shoudDisconnect = true;
                userMessage = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(response, "");
            } else {
                final byte statusAval = response[3];
                final byte mask = (byte) 0x10; // 00010000
                if ((statusAval & mask) == mask) {
                    returnValue = 0;
                }
            }
        }

        if (shoudDisconnect) {
            this.disconnect();
            throw new PayappException(userMessage);
        }

        return returnValue;
    }

    /**
     * Reads one of two 16-bit values. Reference 0 falls back to the configured read timeout and
     * reference 1 to the write timeout, both in simulation and when the card answers 0x6A88. A
     * valid reply is seven bytes with byte 2 equal to 2; any other reference or reply disconnects
     * and throws.
     */
    @Override
    public int getLength(int dataRef) throws PayappException, SEException, ApplicationNotFoundException,
            SECommunicationException, SEOpenException {

        logger.debug("[getIntegerData]" + " - reference = " + ApduCommands.getDataIntName(dataRef));
        int returnValue = -1;
        boolean shoudDisconnect = false;
        String userMessage = "";

        switch (dataRef) {
            case 0 : {
                if (config.isSimulated()) {
                    returnValue = config.getReadTimeout();
                } else {
                    final byte[] response = ApduCommands.exchangeCommand(this, seConnection, "", true,
                            "[getIntegerData]", false, true);
                    final int sw = SEConnectionFactory.getStatusWord(response);
                    // A reply of the wrong shape is accepted only when its status word is 0x6A88,
                    // and then the configured default is returned.
                    if (!SEConnectionFactory.isSuccess(response) || response.length != 7 || response[2] != 2) {
                        if (sw == 0x6A88) {
                            logger.info("The data " + ApduCommands.getDataIntName(dataRef)
                                    + " is not personalized. Default value "
                                    + "defaultTimeOutForPayPinVerification" + " of the configuration returned.");
                            returnValue = config.getReadTimeout();
                        } else {
                            shoudDisconnect = true;
                            userMessage = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(response, "");
                        }
                    } else {
                        // Bytes 3 and 4 form the value high byte first, so 0x01 0x2C gives 300;
                        // masking with 0xFF stops sign extension, so 0x80 0x00 gives 32768 rather
                        // than a negative number.
                        returnValue = ((response[3] & 0xFF) << 8) + (response[4] & 0xFF);
                    }
                }
                break;
            }
            case 1 : {
                if (config.isSimulated()) {
                    returnValue = config.getWriteTimeout();
                } else {
                    final byte[] response = ApduCommands.exchangeCommand(this, seConnection, "", true,
                            "[getIntegerData]", false, true);
                    final int sw = SEConnectionFactory.getStatusWord(response);
                    if (!SEConnectionFactory.isSuccess(response) || response.length != 7 || response[2] != 2) {
                        if (sw == 0x6A88) {
                            logger.info("The data " + ApduCommands.getDataIntName(dataRef)
                                    + " is not personalized. Default value "
                                    + "defaultTimeOutForPayDoubleTap" + " of the configuration returned.");
                            returnValue = config.getWriteTimeout();
                        } else {
                            shoudDisconnect = true;
                            userMessage = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(response, "");
                        }
                    } else {
                        returnValue = ((response[3] & 0xFF) << 8) + (response[4] & 0xFF);
                    }
                }
                break;
            }
            default :
                shoudDisconnect = true;
                userMessage = "Unknown reference";
                break;
        }

        if (shoudDisconnect) {
            this.disconnect();
            throw new PayappException(userMessage);
        }

        return returnValue;
    }

    /**
     * Reports the application status as an int. Selection status 0xAAAA throws, 0x6A81 gives -10
     * and 0x9000 marks the connection as selected; any other status leaves the result 0 without
     * further commands. With writePIN set, a required PIN change gives -50 and a try counter at or
     * below 0 gives -20, both before the status command is sent.
     */
    @Override
    public int setFlag(boolean writePIN) throws PayappException, SEException, ApplicationNotFoundException,
            SECommunicationException, SEOpenException {

        logger.trace("[getStatus]");

        boolean shoudDisconnect = false;
        String userMessage = "";
        byte[] response = null;
        int int_returnValue = 0;
        byte[] payload = null;

        // Both start at 0xFF and are replaced from bytes 3 and 4 of a seven-byte status reply.
        final byte[] statusFlags = {(byte) 0xff, (byte) 0xff
        };

        try {
            if (config.isSimulated()) {
                final int status = localCardlet.getApplicationStatus();
                int_returnValue = status;
            } else {

                // Opens the channel directly, whatever connectionState says, instead of going
                // through openConnection.
                seConnection.open();
                int slectionResult = 0;
                boolean selectionFailed = false;
                boolean selectionSuccessful = false;
                if (!TextUtils.isEmpty(config.getAidPrefix())) {
                    final byte[] selectAppletStatus = SEConnectionFactory.select(config.getAidPrefix());

                    if (!SEConnectionFactory.isSuccess(selectAppletStatus)) {
                        throw new ApplicationNotFoundException("Impossible to associate with the applet.");
                    }
                    payload = HexUtils.hexToBytes("");

                    slectionResult = SEConnectionFactory.getStatusWord(seConnection.exchangeData(payload));
                } else {
                    final byte[] selectAppletStatus = SEConnectionFactory.select(config.getAid());

                    slectionResult = SEConnectionFactory.getStatusWord(selectAppletStatus);
                }

                if (slectionResult == 0xAAAA) {
                    throw new ApplicationNotFoundException("Impossible to associate with the applet.");
                } else if (slectionResult == 0x6A81) { // 0x6A81
                    selectionFailed = true;
                } else if (slectionResult == 0x9000) {
                    selectionSuccessful = true;
                    connectionState = 2;
                }

                if (selectionFailed) {
                    int_returnValue = -10;
                } else if (selectionSuccessful) {
                    // Each writePIN check sends its own command; with writePIN false neither runs
                    // and the status command follows at once.
                    if (writePIN && this.isPinChangeRequired()) {
                        int_returnValue = -50;
                    } else if (writePIN && this.getPinTryCounter(0) <= 0) {
                        int_returnValue = -20;
                    } else {
                        response = ApduCommands.exchangeCommand(this, seConnection, "", true, "[getStatus]",
                                true, false);
                        if (!SEConnectionFactory.isSuccess(response) || response.length != 7) {
                            shoudDisconnect = true;
                            userMessage = "Error in " + "[getStatus]" + " : Status word != 0x9000";
                        } else {
                            // The masks clear bits 3 to 6 of the first byte and bits 1 to 6 of the
                            // second. If neither top bit is set and the first byte has its low
                            // three bits all set, bit 0 of the second byte picks 20 or 30: 0x07
                            // and 0x01 give 20, 0x07 and 0x00 give 30. Low bits not all set leave
                            // 0, and a top bit set gives -10.
                            statusFlags[0] = (byte) (response[3] & ~0x78);
                            statusFlags[1] = (byte) (response[4] & ~0x7E);
                            if ((statusFlags[0] & 0x80) != 0x80 && (statusFlags[1] & 0x80) != 0x80) {
                                if ((statusFlags[0] & 0x07) == 0x07) {
                                    if ((statusFlags[1] & 0x01) == 0x01) {
                                        int_returnValue = 20;
                                    } else {
                                        int_returnValue = 30;
                                    }
                                } else {
                                    userMessage = "";
                                }
                            } else {
                                int_returnValue = -10;
                            }
                        }
                    }
                }
            }
        } catch (final SEOpenException e) {
            this.disconnect();
            throw e;
        } catch (final SECommunicationException e) {
            this.disconnect();
            throw e;
        } catch (final SEException e) {
            this.disconnect();
            throw e;
        } catch (final ApplicationNotFoundException e) {
            this.disconnect();
            throw e;
        } catch (final Exception e) {
            // Any other exception becomes a PayappException carrying userMessage, which is still
            // empty unless the status command failed.
            shoudDisconnect = true;
        }

        if (shoudDisconnect) {
            this.disconnect();
            throw new PayappException(userMessage);
        }

        logger.debug("status = " + ApduCommands.getStatusName(int_returnValue));

        return int_returnValue;
    }

    /**
     * Changes the application status: 20 activates and 30 blocks; any other value returns false
     * with a warning. Activation returns true only on 0x9000, false on the tries-remaining and
     * blocked statuses, and disconnects and throws on anything else. Blocking with data first
     * verifies it through sendCommand and returns false unless that gives -1, then sends the block
     * command and returns true.
     */
    @Override
    public boolean encrypt(int status, byte[] data, int uComplement) throws PayappException, SEException,
            ApplicationNotFoundException, SECommunicationException, SEOpenException {

        logger.debug(" [setStatus]" + " - status = " + ApduCommands.getStatusName(status));
        boolean returnValue = true;
        boolean shoudDisconnect = false;
        String userMessage = "";

        switch (status) {
            case 20 : {
                int responseValue;

                if (data == null) {
                    logger.warn("The PIN code need to be passed in parameter to activate");
                }

                if (config.isSimulated()) {
                    if (localCardlet.activate() != SW_SUCCESS) {
                        shoudDisconnect = true;
                        userMessage = "Error in " + "[setStatus]" + " : Status word != 0x9000";
                    }
                    returnValue = false;
                    break;
                }

                // Empty data counts as no data and sends the bare activation command; otherwise
                // data goes in a key block.
                if (data == null || data.length == 0) {
                    responseValue = ApduCommands.sendAndGetStatus(this, seConnection, "", "[setStatus]");
                } else {
                    responseValue = ApduCommands.sendKeyBlock(this, seConnection, "", data, "[setStatus]",
                            true);
                }

                switch (responseValue) {
                    case 0x63C0 :
                    case 0x63C1 :
                    case 0x63C2 :
                    case 0x63C3 :
                    case 0x63C4 :
                    case 0x63C5 :
                    case 0x63C6 :
                    case 0x63C7 :
                    case 0x63C8 :
                    case 0x63C9 :
                    case 0x63CA :
                    case 0x63CB :
                    case 0x63CC :
                    case 0x63CD :
                    case 0x63CE :
                    case 0x63CF :
                    case 0x6983 :
                        returnValue = false;
                        break;
                    case 0x9000 :
                        returnValue = true;
                        break;
                    default :
                        shoudDisconnect = true;
                        returnValue = false;
                        userMessage = "Error in " + "[setStatus]" + " : Status word != 0x9000";
                        break;
                }
                break;
            }
            case 30 : {
                // With null data the block command is sent without any verification.
                if (data != null && this.sendCommand(0, data, 0) != -1) {
                    returnValue = false;
                    break;
                }
                if (config.isSimulated()) {
                    if (localCardlet.block() != SW_SUCCESS) {
                        shoudDisconnect = true;
                        userMessage = "Error in " + "[setStatus]" + " : Status word != 0x9000";
                    }
                } else {
                    final byte[] response = ApduCommands.exchangeCommand(this, seConnection, "", true,
                            "[setStatus]", false, true);
                    if (!SEConnectionFactory.isSuccess(response)) { // should
                        // be
                        // 0x9000
                        shoudDisconnect = true;
                        userMessage = "Error in " + "[setStatus]" + " : Status word != 0x9000";
                    }
                }
                returnValue = true;
                break;
            }

            default :
                logger.warn("[setStatus]" + " - Wrong parameters.");
                returnValue = false;
                break;
        }

        if (shoudDisconnect) {
            this.disconnect();
            throw new PayappException(userMessage);
        }

        return returnValue;
    }

    /**
     * Same as setFlag(true), so it also runs the PIN change and try counter checks.
     */
    @Override
    public int getCount() throws PayappException, SEException, ApplicationNotFoundException,
            SECommunicationException, SEOpenException {
        return setFlag(true);
    }

    @Override
    public CryptoParams getPaymentRecord(boolean forcePin) throws PayappException, SEException,
            ApplicationNotFoundException, SECommunicationException, SEOpenException, CertificateException2,
            TransactionException {

        throw new PayappException("Not implemented yet.");
    }

    /**
     * Reference 0 reads a string: the reply must exceed five bytes, its three leading bytes and
     * the two status bytes are dropped, trailing 0xFF bytes are stripped and the rest becomes a
     * String in the platform charset; an 8-byte reply yields three text bytes. Reference 1 returns
     * an empty string without a command; other references disconnect and throw.
     */
    @Override
    public String getLabel(int dataRef) throws PayappException, SEException, ApplicationNotFoundException,
            SECommunicationException, SEOpenException {

        logger.debug("[getStringData]" + " - reference = " + ApduCommands.getDataStrName(dataRef));
        String returnValue = "";
        boolean shoudDisconnect = false;
        String userMessage = "";

        switch (dataRef) {
            case 0 : {
                if (config.isSimulated()) {
                    returnValue = "SECURITYWORDTEST";
                } else {
                    final byte[] response = ApduCommands.exchangeCommand(this, seConnection, "", true,
                            "[getStringData]", false, true);
                    if (!SEConnectionFactory.isSuccess(response) || response.length <= 5) { // should
                        // be
                        // 0x9000
                        shoudDisconnect = true;
                        userMessage = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(response, "");
                    } else {
                        final byte[] respdata = new byte[response.length - 5];
                        System.arraycopy(response, 3, respdata, 0, respdata.length);
                        final byte[] trimmedData = stripPadding(respdata, "FF");
                        returnValue = (trimmedData != null) ? new String(trimmedData) : "Undisplayable";
                    }
                }
                break;
            }

            case 1 : {
                logger.info("The data " + ApduCommands.getDataStrName(dataRef)
                        + " is not supported. Empty string returned.");
                break;
            }
            default :
                shoudDisconnect = true;
                userMessage = "Unknown reference";
                break;
        }

        if (shoudDisconnect) {
            this.disconnect();
            throw new PayappException(userMessage);
        }

        return returnValue;
    }

    /**
     * Returns 17 when bit 0 or bit 1 of byte 4 is set in a 22-byte reply with byte 2 equal to 17,
     * else 0; a reply of another shape also gives 0 without error. Byte 4 = 0x02 gives 17, 0x04
     * gives 0. Any exception is logged, then the connection is dropped and a PayappException with
     * an empty message is thrown.
     */
    @Override
    public int getIssuerUpdatesRequired() throws PayappException {

        logger.trace("[getIssuerUpdatesRequired]");

        int returnValue = 0;
        boolean shoudDisconnect = false;
        boolean warningLimit = true;
        byte[] response = null;

        try {
            response = ApduCommands.exchangeCommand(this, seConnection, "", true, "[getIssuerUpdatesRequired]",
                    true, false);
            if (SEConnectionFactory.isSuccess(response) && response.length == 22 && response[2] == 17) {
                final byte resultAsByte = response[4];
                if ((resultAsByte & 0x02) != 0x02 && (resultAsByte & 0x01) != 0x01) {
                    warningLimit = false;
                }

                if (warningLimit) {
                    logger.warn("Counter warning limits reached! Need to reset the counters.");
                    returnValue = 17;
                }
            }

        } catch (final SEOpenException e) {
            logger.warn("[getIssuerUpdatesRequired]" + " SEConnectionException: ", e);
            shoudDisconnect = true;
        } catch (final ApplicationNotFoundException e) {
            logger.warn("[getIssuerUpdatesRequired]" + " ApplicationNotFoundException: ", e);
            shoudDisconnect = true;
        } catch (final SECommunicationException e) {
            logger.warn("[getIssuerUpdatesRequired]" + " SESecurityException: ", e);
            shoudDisconnect = true;
        } catch (final SEException e) {
            logger.warn("[getIssuerUpdatesRequired]" + " SEException: ", e);
            shoudDisconnect = true;
        } catch (final PayappException e) {
            logger.warn("[getIssuerUpdatesRequired]" + " AppletException: ", e);
            shoudDisconnect = true;
        } catch (final Exception e) {
            logger.warn("[getIssuerUpdatesRequired]" + " Exception: ", e);
            shoudDisconnect = true;
        }

        if (shoudDisconnect) {
            this.disconnect();
            throw new PayappException("");
        }

        return returnValue;
    }

    /**
     * Reads log records one by one from number 1 until the card answers 0x6A83 or 0x6A86, an error
     * occurs or the requested count is reached; with entries 0 there is no limit. Returns null
     * when no record was read, which includes any negative count. Simulation returns ten fixed
     * entries whatever entries says.
     */
    @Override
    public TransactionLog2[] getLogEntries(int entries) throws PayappException, SEException,
            ApplicationNotFoundException, SECommunicationException, SEOpenException {

        boolean shoudDisconnect = false;
        String userMessage = "";
        String recDataObjectName = "";
        final Vector recRegistry = new Vector();
        TransactionLog2[] returnValue = null;
        int recNr = 1;
        int numberOfRecordsToBeRead = entries;
        int sw = 0;
        byte[] response;
        logger.trace("[Get Last Transaction Log]");

        // All ten simulated entries carry result 6, type 0 and empty date, time and amount; every
        // entry but the first also carries currency 2424.
        if (config.isSimulated()) {
            returnValue = new TransactionLog2[10];
            TransactionLog2 log0 = new TransactionLog2();
            log0.setTransactionResult(6);
            log0.setTransactionType(0);
            log0.setDate(new byte[] {});
            log0.setTime(new byte[] {});
            log0.setAmount(new byte[] {});
            returnValue[0] = log0;
            TransactionLog2 log1 = new TransactionLog2();
            log1.setTransactionResult(6);
            log1.setTransactionType(0);
            log1.setDate(new byte[] {});
            log1.setTime(new byte[] {});
            log1.setAmount(new byte[] {});
            log1.setCurrencyCode(2424);
            returnValue[1] = log1;
            TransactionLog2 log2 = new TransactionLog2();
            log2.setTransactionResult(6);
            log2.setTransactionType(0);
            log2.setDate(new byte[] {});
            log2.setTime(new byte[] {});
            log2.setAmount(new byte[] {});
            log2.setCurrencyCode(2424);
            returnValue[2] = log2;
            TransactionLog2 log3 = new TransactionLog2();
            log3.setTransactionResult(6);
            log3.setTransactionType(0);
            log3.setTime(new byte[] {});
            log3.setDate(new byte[] {});
            log3.setAmount(new byte[] {});
            log3.setCurrencyCode(2424);
            returnValue[3] = log3;
            TransactionLog2 log4 = new TransactionLog2();
            log4.setTransactionResult(6);
            log4.setTransactionType(0);
            log4.setTime(new byte[] {});
            log4.setDate(new byte[] {});
            log4.setAmount(new byte[] {});
            log4.setCurrencyCode(2424);
            returnValue[4] = log4;
            TransactionLog2 log5 = new TransactionLog2();
            log5.setTransactionResult(6);
            log5.setTransactionType(0);
            log5.setDate(new byte[] {});
            log5.setTime(new byte[] {});
            log5.setAmount(new byte[] {});
            log5.setCurrencyCode(2424);
            returnValue[5] = log5;
            TransactionLog2 log6 = new TransactionLog2();
            log6.setTransactionResult(6);
            log6.setTransactionType(0);
            log6.setDate(new byte[] {});
            log6.setTime(new byte[] {});
            log6.setAmount(new byte[] {});
            log6.setCurrencyCode(2424);
            returnValue[6] = log6;
            TransactionLog2 log7 = new TransactionLog2();
            log7.setTransactionResult(6);
            log7.setTransactionType(0);
            log7.setDate(new byte[] {});
            log7.setTime(new byte[] {});
            log7.setAmount(new byte[] {});
            log7.setCurrencyCode(2424);
            returnValue[7] = log7;
            TransactionLog2 log8 = new TransactionLog2();
            log8.setTransactionResult(6);
            log8.setTransactionType(0);
            log8.setDate(new byte[] {});
            log8.setTime(new byte[] {});
            log8.setAmount(new byte[] {});
            log8.setCurrencyCode(2424);
            returnValue[8] = log8;
            TransactionLog2 log9 = new TransactionLog2();
            log9.setTransactionResult(6);
            log9.setTransactionType(0);
            log9.setDate(new byte[] {});
            log9.setTime(new byte[] {});
            log9.setAmount(new byte[] {});
            log9.setCurrencyCode(2424);
            returnValue[9] = log9;
        } else {
            if (entries == 0) {
                numberOfRecordsToBeRead = recRegistry.size() + 1;
            }

            while (sw != 0x6A83 && sw != 0x6A86 && !shoudDisconnect
                    && recRegistry.size() < numberOfRecordsToBeRead) {
                // The record number replaces XX in the command as a two-character hex number, so
                // record 5 is sent as 05.
                recDataObjectName = ApduCommands.replaceFirst("", "XX",
                        HexUtils.toHexFixedLength(recNr, 2));
                response = ApduCommands.exchangeCommand(this, seConnection, recDataObjectName, true,
                        "[Get Last Transaction Log]", false, true);
                sw = SEConnectionFactory.getStatusWord(response);
                if (sw == 0x6A83 || sw == 0x6A86) {
                    // no more records: leave the loop without an error
                    if (sw == 0x6A86 && recNr == 0) {
                        shoudDisconnect = true;
                        userMessage = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(response, "");
                    }
                } else {
                    // A data record must be exactly 22 bytes: 20 bytes of log data and the status
                    // word.
                    if (!SEConnectionFactory.isSuccess(response) || response.length != 22) {
                        shoudDisconnect = true;
                        userMessage = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(response, "");
                    } else {
                        final byte[] responseData = new byte[response.length - 2];
                        System.arraycopy(response, 0, responseData, 0, responseData.length);
                        TransactionLog2 extractedLog = new TransactionLog2();
                        if (responseData != null && responseData.length == 20) {
                            final byte[] amount = new byte[6];
                            final byte[] date = new byte[3];
                            final byte[] time = new byte[6];
                            final byte[] counter = new byte[2];

                            // Layout of the 20 bytes: byte 0 the result (0x80 gives 7, 0x00 gives
                            // 5, 0x40 gives 8, anything else 0), bytes 1 to 6 the amount, 7 and 8
                            // the currency high byte first, 9 to 11 the date, 12 and 13 the
                            // counter, 14 to 19 the time. ByteBuffer reads the counter big-endian
                            // as a signed short: 0x00 0x2A gives 42 and 0xFF 0xFF gives -1.
                            switch (responseData[0]) {
                                case (byte) 0x80 :
                                    extractedLog.setTransactionResult(7);
                                    break;
                                case 0x00 :
                                    extractedLog.setTransactionResult(5);
                                    break;
                                case 0x40 :
                                    extractedLog.setTransactionResult(8);
                                    break;
                                default :
                                    extractedLog.setTransactionResult(0);
                                    break;
                            }
                            extractedLog.setTransactionType(0);
                            System.arraycopy(responseData, 1, amount, 0, 6);
                            extractedLog.setAmount(amount);
                            extractedLog.setCurrencyCode(((responseData[7] & 0xFF) << 8) + (responseData[8] & 0xFF));
                            System.arraycopy(responseData, 9, date, 0, 3);
                            extractedLog.setDate(date);
                            System.arraycopy(responseData, 12, counter, 0, 2);
                            System.arraycopy(responseData, 14, time, 0, 6);
                            extractedLog.setTime(time);
                            extractedLog.setTransactionCounter(ByteBuffer.wrap(counter).getShort());

                        }

                        recRegistry.addElement(extractedLog);
                    }
                }

                recNr++;

                // With no limit the target is moved one past the records read after each step, so
                // the size test never ends the loop by itself and only the end statuses or an
                // error stop it.
                if (entries == 0) {
                    numberOfRecordsToBeRead = recRegistry.size() + 1;
                }
            }

            if (recRegistry.size() > 0) {
                returnValue = new TransactionLog2[recRegistry.size()];
                for (int i = 0; i < recRegistry.size(); i++) {
                    returnValue[i] = (TransactionLog2) recRegistry.elementAt(i);
                }
            }
        }

        if (shoudDisconnect) {
            this.disconnect();
            throw new PayappException(userMessage);
        }

        return returnValue;
    }

    /**
     * Answers false in every case and sends no command.
     */
    @Override
    public boolean isIssuerApprovalRequired() {

        logger.trace("[isIssuerApprovalRequired]");
        logger.info("isIssuerApprovalRequired not supported.");
        final boolean returnValue = false;
        logger.debug("isRequired = " + returnValue);
        return false;
    }

    /**
     * Feature numbers 1 to 3, 5 to 7 and 9 to 15 are reported as supported; 4, 8 and every value
     * outside 1 to 15 are not. No card command is involved.
     */
    @Override
    public boolean isSupported(int feature) {

        boolean returnValue = false;

        switch (feature) {
            case 1 :
            case 2 :
            case 3 :
            case 5 :
            case 6 :
            case 7 :
            case 9 :
            case 10 :
            case 11 :
            case 12 :
            case 13 :
            case 14 :
            case 15 :
                returnValue = true;
                break;
            default :
                break;
        }

        return returnValue;
    }

    /**
     * Forces a fresh connection, disconnect followed by openConnection with initial state 1, then
     * reads the transaction context. The 22-byte reply with byte 2 equal to 17 is decoded by
     * parseTransactionContext from offset 7; any other reply disconnects and throws. Simulation
     * alternates between two fixed contexts.
     */
    @Override
    public CryptoParams getPaymentInfo() throws PayappException, SEException, ApplicationNotFoundException,
            SECommunicationException, SEOpenException {

        logger.trace("[getTransactionContext]");
        boolean shoudDisconnect = false;
        String userMessage = "";
        byte[] response = null;
        CryptoParams returnValue = null;
        if (config.isSimulated()) {
            returnValue = new CryptoParams();
            if (transactionToggle) {
                returnValue.setTransactionType(0);
                returnValue.setTransactionResult(3);
                returnValue.setAmount(new byte[] {
                        0, 0, 0, 0, 0, 34
                });
                returnValue.setCurrencyCode(2424);
                returnValue.setDate(new byte[] {});
            } else {
                returnValue.setTransactionType(0);
                returnValue.setTransactionResult(6);
                returnValue.setAmount(new byte[] {
                        0, 0, 0, 0, 0, 34
                });
                returnValue.setCurrencyCode(2424);
                returnValue.setDate(new byte[] {});
            }
            transactionToggle = !transactionToggle;
        } else {
            this.disconnect();
            boolean bridgeActive = true;

            try {
                this.openConnection(1);
            } catch (final SEOpenException e) {
                this.disconnect();
                throw e;
            } catch (final SECommunicationException e) {
                this.disconnect();
                throw e;
            } catch (final ApplicationNotFoundException e) {
                this.disconnect();
                throw e;
            } catch (final Exception e) {
                // Whatever openConnection throws beyond the three types rethrown above, including
                // the PayappException it wraps unexpected errors in, lands here and is not treated
                // as an error but as a context with result -1.
                logger.info("The bridge indicates that the transaction event does not come from the MPP");
                bridgeActive = false;
            }

            if (!bridgeActive) {
                returnValue = new CryptoParams();
                returnValue.setTransactionResult(-1);
            } else {
                response = ApduCommands.exchangeCommand(this, seConnection, "", true, "[getTransactionContext]",
                        true, false);

                if (!SEConnectionFactory.isSuccess(response) || response.length != 22 || response[2] != 17) {
                    shoudDisconnect = true;
                    userMessage = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(response, "");
                } else {

                    // Fifteen bytes from offset 7 onward, trailing status word included;
                    // parseTransactionContext reads only the first twelve.
                    final byte[] dataBuff = new byte[response.length - 7];
                    System.arraycopy(response, 7, dataBuff, 0, dataBuff.length);

                    returnValue = parseTransactionContext(dataBuff);
                }
            }
        }

        if (shoudDisconnect) {
            this.disconnect();
            throw new PayappException(userMessage);
        }

        if (returnValue != null) {
            logger.debug("Transaction result = " + ApduCommands.getTransactionOutputName(returnValue.getTransactionResult()));
        }

        return returnValue;
    }

    @Override
    public void setApplicationRestriction(int slot) throws ApplicationNotFoundException, SECommunicationException, SEOpenException,
            PayappException, SEException {
        throw new PayappException("Not implemented yet.");
    }

    /**
     * Reads one card data reply and stores it, minus the status word, as hex in the label, then
     * extracts the optional extra tags and the five positioned values. Positioned values are
     * looked up in the full reply, status word included, and each is used only when its length
     * matches, so a wrong-sized value leaves that field unset instead of failing.
     */
    @Override
    public CardInfo2 getCardDetails() throws PayappException, SEException, ApplicationNotFoundException,
            SECommunicationException, SEOpenException {

        logger.trace("[getCardDetails]");
        logger.info("The parameter profileParameters[0] of the configuration is used and optionally additionalCardDetailsTags");
        CardInfo2 returnValue = new CardInfo2();
        boolean shoudDisconnect = false;
        String userMessage = "";

        if (config.isSimulated()) {
            returnValue.setExpiryDate("");
            returnValue.setCardType("08/12");
            returnValue.setCardholderName("02/10");
            returnValue.setIssuerCode("456");
        } else {
            byte[] response = null;
            response = ApduCommands
                    .exchangeCommand(this, seConnection, "", true, "[getCardDetails]", false, true);

            if (!SEConnectionFactory.isSuccess(response) || response.length <= 2) {
                shoudDisconnect = true;
                userMessage = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(response, "");
            } else {
                final byte[] dataBuff = new byte[response.length - 2];
                System.arraycopy(response, 0, dataBuff, 0, dataBuff.length);
                returnValue.setLabel(HexUtils.bytesToHexSeparated(dataBuff, ""));

                try {
                    // Extra tag values go into supportedAids in the configured order, with null
                    // values replaced by empty strings; any failure here is only logged and the
                    // positioned values are still read.
                    final String[] additionalTags = config.getTags();
                    if (additionalTags != null && additionalTags.length > 0) {
                        final String[] additionalDetails = new String[additionalTags.length];
                        final BerTlvReader tlvReader = new BerTlvReader(dataBuff);
                        final String[] values = RecordParser.extractValues(tlvReader, 0, additionalTags);
                        if (values != null) {
                            for (int i = 0; i < additionalDetails.length; i++) {
                                additionalDetails[i] = "";
                                if (values[i] != null) {
                                    additionalDetails[i] = values[i];
                                }
                            }
                        } else {
                            for (int i = 0; i < additionalDetails.length; i++) {
                                additionalDetails[i] = "";
                            }
                        }
                        returnValue.setSupportedAids(additionalDetails);
                    }
                } catch (final ArrayIndexOutOfBoundsException e) {
                    logger.warn("[getCardDetails]" + " - Error while retrieveing the additional tag values");
                } catch (final Exception e) {
                    logger.warn("[getCardDetails]" + " - Error while retrieveing the additional tag values");
                }

                // Only an exception while fetching the first profile parameter, such as an empty
                // parameter array, disconnects and throws; when parseCardDataPositions yields null
                // the positioned fields stay unset and parsing is tried again on the next call.
                if (cardDetailsPositions == null) {
                    try {
                        cardDetailsPositions = this.parseCardDataPositions(config.getPositions()[0]);
                    } catch (final ArrayIndexOutOfBoundsException e) {
                        cardDetailsPositions = null;
                        shoudDisconnect = true;
                        userMessage = "Error while getting the TLV positions for the card details. Check the profile parameter 0";
                    } catch (final Exception e) {
                        cardDetailsPositions = null;
                        shoudDisconnect = true;
                        userMessage = "Error while getting the TLV positions for the card details. Check the profile parameter 0";
                    }
                }

                if (cardDetailsPositions != null) {
                    final BerTlvReader tlvReader = new BerTlvReader(response);
                    final String[] cardDetailsValues = RecordParser.extractValues(tlvReader, 0, cardDetailsPositions);
                    if (cardDetailsValues != null) {
                        // Index 0, the value found after POSITION_PAN, must be 16 hex characters
                        // and is grouped by formatGroupedCode before being stored.
                        if (cardDetailsValues[0] != null && cardDetailsValues[0].length() == 16) {
                            returnValue.setExpiryDate(ApduCommands.formatGroupedCode(cardDetailsValues[0]));
                        }
                        if (cardDetailsValues[1] != null && cardDetailsValues[1].length() == 6) {
                            // The first two hex pairs swap places and the third is dropped before
                            // decimalJoin, so 251231 becomes 1225; index 2 below is handled the
                            // same way.
                            String s = cardDetailsValues[1].substring(2, 4) + cardDetailsValues[1].substring(0, 2);
                            returnValue.setCardType(ApduCommands.decimalJoin(s, "/"));
                        }
                        if (cardDetailsValues[2] != null && cardDetailsValues[2].length() == 6) {
                            String s1 = cardDetailsValues[2].substring(2, 4) + cardDetailsValues[2].substring(0, 2);
                            returnValue.setCardholderName(ApduCommands.decimalJoin(s1, "/"));
                        }
                        if (cardDetailsValues[3] != null && cardDetailsValues[3].length() == 4) {
                            // Index 3 must be four characters and loses its first one, so 0123
                            // gives 123.
                            returnValue.setIssuerCode(cardDetailsValues[3].substring(1));
                        }
                        if (cardDetailsValues[4] != null) {
                            String cardNumber = "";
                            try {
                                // Index 4 is decoded from hex and read as text in the platform
                                // charset; any decoding error leaves an empty number.
                                cardNumber = new String(HexUtils.hexToBytes(cardDetailsValues[4]));
                            } catch (final IndexOutOfBoundsException ignore) {
                                cardNumber = "";
                            } catch (final NumberFormatException ignore) {
                                cardNumber = "";
                            } catch (final Exception ignore) {
                                cardNumber = "";
                            }
                            returnValue.setCardNumber(cardNumber);
                        }
                    } else {
                        shoudDisconnect = true;
                        userMessage = "" + "[getCardDetails]" + " : "
                                + "The card details could not be found in the card layout description.";
                    }
                }
            }
        }

        if (shoudDisconnect) {
            this.disconnect();
            throw new PayappException(userMessage);
        }
        return returnValue;
    }

    /**
     * Reads an eleven-byte reply with byte 2 equal to 6 and formats the six bytes from offset 3
     * with BcdFormatter; any other reply disconnects and throws. Simulation formats fixed bytes
     * with the same formatter.
     */
    @Override
    public String getOfflineBalance() throws PayappException, SEException, ApplicationNotFoundException,
            SECommunicationException, SEOpenException {

        String returnValue = null;
        boolean shoudDisconnect = false;
        String userMessage = null;

        logger.trace("[getOfflineBalance]");
        if (config.isSimulated()) {
            returnValue = BcdFormatter.formatAmount(new byte[] {
                    0, 0, 0, 1, 17, 17
            });
        } else {
            final byte[] response = ApduCommands.exchangeCommand(this, seConnection, "", true, "[getOfflineBalance]",
                    false, true);

            if (!SEConnectionFactory.isSuccess(response) || response.length != 11 || response[2] != 6) {
                shoudDisconnect = true;
                userMessage = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(response, "");
            } else {
                final byte[] data = new byte[6];
                System.arraycopy(response, 3, data, 0, data.length);
                returnValue = BcdFormatter.formatAmount(data);
            }
        }

        if (shoudDisconnect) {
            this.disconnect();
            throw new PayappException(userMessage);
        }
        return returnValue;
    }

    @Override
    public int[] getUiConfiguration() throws PayappException, SEException {
        throw new PayappException("Not implemented yet.");
    }

    /**
     * Returns cardDataHandler's current key; cardDataHandler is null in simulation, so this needs
     * a real secure element.
     */
    @Override
    public RsaPublicKeyData getIccPublicKey() {

        return this.cardDataHandler.getIccKey();
    }

    /**
     * Requires at least one CA key, then reads the card records, hands cardInformation to
     * cardDataHandler as its parser, recovers the public keys and validates the ICC key, in that
     * order. Any CertificateException2, one raised while reading records included, is replaced by
     * a message about the CA key; other errors keep their text. Both paths drop the connection
     * through closeConnection(false) before throwing.
     */
    @Override
    public void reset() throws CertificateException2, SEException {

        logger.trace("[decryptCertificate]" + " - " + "START");
        try {
            if (this.cardDataHandler.getCaKeys() == null || this.cardDataHandler.getCaKeys().length == 0) {
                throw new CertificateException2("Certification Authority Public Key is null or invalid. ");
            }

            this.retrieveCardData();
            this.cardDataHandler.setParser(cardInformation);
            this.cardDataHandler.recoverPublicKeys();
            this.cardDataHandler.validateIccKey();
        } catch (CertificateException2 e) {
            this.closeConnection(false);
            throw new CertificateException2("No valid CA Key found. ");
        } catch (final Exception e) {
            this.closeConnection(false);
            throw new CertificateException2("Error during certificate decryption process. " + e.toString());
        }
    }

    @Override
    public String getIssuerCountryCode() throws PayappException {
        throw new PayappException("Not implemented yet.");
    }

    @Override
    public String getCurrencyCode() throws PayappException {
        throw new PayappException("Not implemented yet.");
    }

    @Override
    public int[] getIuroConfiguration() throws PayappException, SEException, ApplicationNotFoundException,
            SECommunicationException, SEOpenException {

        throw new PayappException("Not implemented yet.");
    }

    @Override
    public CardDetails getUnprotectedCardDetail() throws PayappException, SEException, ApplicationNotFoundException,
            SECommunicationException, SEOpenException {

        throw new PayappException("Not implemented yet.");
    }

    /**
     * Returns the internal copy itself, so changes made through it by the caller apply to this
     * applet as well.
     */
    @Override
    public PaymentAppConfig getConfig() {
        return config;
    }

    @Override
    public void start() throws PayappException {
        throw new PayappException("Not implemented yet.");
    }

    @Override
    public void stop() throws PayappException {
        throw new PayappException("Not implemented yet.");
    }

    @Override
    public void close() throws PayappException {
        throw new PayappException("Not implemented yet.");
    }

    @Override
    public int getApplicationRestriction() throws ApplicationNotFoundException, SECommunicationException, SEOpenException,
            PayappException, SEException {
        throw new PayappException("Not implemented yet.");
    }

    @Override
    public String getInfo() throws PayappException {
		logger.trace("getCommandEnciphermentSessionKey");
		throw new PayappException("Not implemented yet.");
	}
}
