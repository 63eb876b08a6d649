/*
 * Implements a payment-applet interface over a secure-element connection or, when the
 * configuration is simulated, over a local CardStateStore. Public methods follow one pattern: send
 * an APDU through ApduCommands, check the trailing status word with SEConnectionFactory, strip
 * those two bytes, decrypt the body with the PinCipher session key when ICC key data is set, then
 * parse fixed offsets or BER-TLV. Instance state ties the calls together: open and setEnabled
 * select the applet, initialize captures the status bytes that the issuer-update and
 * payment-record queries read, and reset sets up the session key that protected reads need. On
 * failure many methods close the connection quietly and then throw PayappException.
 */
package com.calnelio.tsm.mpp.applet;

import android.content.Context;
import android.text.TextUtils;

import com.app.shared.core.log.LogManager;
import com.app.shared.core.log.Logger;
import com.calnelio.tsm.apdu.model.AppletConstants;
import com.calnelio.tsm.apdu.model.ApplicationNotFoundException;
import com.calnelio.tsm.apdu.model.CertificateException2;
import com.calnelio.tsm.apdu.model.PayappException;
import com.calnelio.tsm.apdu.model.PaymentAppConfig;
import com.calnelio.tsm.apdu.model.PaymentApplet;
import com.calnelio.tsm.apdu.model.TransactionException;
import com.calnelio.tsm.apdu.commands.ApduCommands;
import com.calnelio.tsm.emv.keys.EmvCardResponse;
import com.calnelio.tsm.emv.keys.KeyStatusProvider;
import com.calnelio.tsm.emv.keys.PinCipher;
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
import com.calnelio.tsm.util.HexUtils;
import com.calnelio.tsm.b.currency.BcdFormatter;
import com.calnelio.tsm.b.records.RecordParser;
import com.calnelio.tsm.tlv.BerTlvReader;

import java.util.Calendar;
import java.util.Vector;

/**
 * Each public method branches on configuration.isSimulated(). In the simulated case localCardlet
 * stands in for the applet, while seConnection, secureChannel and iccKeyHolder are created only on
 * the live path. SW_SUCCESS, used in the simulated setStatus branch, comes from one of the
 * implemented interfaces.
 */
public class VmpaApplet implements KeyStatusProvider, StatusWords, PaymentApplet, AppletConstants {

    /**
     * Built in the constructor with new PaymentAppConfig(config); it is the object that getConfig
     * returns.
     */
    private PaymentAppConfig configuration;
    /**
     * Tag paths given to RecordParser.extractValues for the PPSE FCI, the UI configuration, the
     * issuer-update configuration and the unprotected card-detail fields. Each array has one
     * entry, and every caller reads only index 0 of the returned values.
     */
    private static final String[] ppseModeTags = {""};
    private static final String[] uiConfigTags = {""};
    private static final String[] issuerUpdateTags = {""};
    private static final String[] appLabelTags = {""};
    private static final String[] appPanTags = {""};
    private static final String[] appExpiryTags = {""};
    private static final String[] appCountryTags = {""};
    private static final String[] appCurrencyTags = {""};
    private static final String[] appAtcTags = {""};
    private static final String[] appStatusTags = {""};
    private static final String[] appLimitTags = {""};
    /**
     * Static, so one cached result is shared by every instance in the process.
     * getUnprotectedCardDetail replaces it on each successful read, and setEnabled sets it back to
     * null before any connection attempt.
     */
    private static CardDetails cachedUnprotectedDetails = null;
    /**
     * Static record of whether start switched the PPSE into external mode, so that stop knows to
     * switch it back. A failed switch in either method also sets it to false.
     */
    private static boolean ppseExternalMode = false;
    /**
     * Obtained from SEConnectionFactory only on the live constructor path; it stays null in
     * simulation or when the factory returns none.
     */
    private SEConnection seConnection = null;
    private CardStateStore localCardlet = null;
    /**
     * Connection progress. 0 means closed; it is set by closeConnectionQuietly, closeConnection,
     * start and stop. 2 means the element is open and the applet selected. openConnection does
     * nothing at 2 and reopens the element itself only at 0.
     */
    private int connectionState = 0;
    /**
     * Copy of the last PIN given to sendCommand. clearPinBuffer zeroes it and drops the reference,
     * which happens in resetCodeVerification and when decrypt accepts a policy change.
     */
    private byte[] pinBuffer = null;
    /**
     * Card-detail TLV positions, parsed once from configuration.getPositions()[0] by
     * getCardDetails and reused on later calls. They stay null when that parse fails, so the next
     * call parses again.
     */
    private String[] cardDetailPositions = null;
    /**
     * Tag list describing the layout of one transaction-log record. getTransactionLogs loads it
     * lazily through loadLogFormat, and nothing else in this class assigns it. An empty array
     * means parseTransactionLog reads no field from a record.
     */
    private int[] logFormat = null;
    /**
     * Set by openConnection from the status word of a failed select. initialize reads it to return
     * -10 or 0 before looking at the status bytes. Both flags are reset at the start of each
     * openConnection that does work.
     */
    private boolean appNotFound = false;
    private boolean canSelectApplet = true;
    /**
     * Four status bytes captured by initialize and read by the issuer-update, approval and
     * payment-record methods; while it is null those methods throw, warn or fall back to defaults.
     * closeConnection sets it back to null.
     */
    private byte[] statusBytes = null;
    /**
     * Flips on every createDummyTransactionContext call, so simulated payment records alternate
     * between two canned results.
     */
    private boolean transactionToggle = true;
    private final Logger logger = LogManager.getLogger(VmpaApplet.class);
    private EmvCardResponse iccKeyHolder = null;
    /**
     * Holds the ICC key data and the session key. When getIccData() is non-null, protected replies
     * are decrypted with the session key and PINs are enciphered against a card challenge;
     * otherwise data is sent and read in plain form.
     */
    private PinCipher secureChannel = null;
    /**
     * Memo for getUiConfiguration, filled by getCachedUiConfig. A null answer is not kept, so the
     * card is asked again on the next call.
     */
    private int[] cachedUiConfig = null;

    /**
     * Instantiates a payment applet object with the specified configuration.
     *
     * @param config the payment applet configuration (cannot be null).
     */
    public VmpaApplet(PaymentAppConfig config) {
        // On the live path every exception is logged and swallowed. A failed setup therefore
        // leaves seConnection, secureChannel or iccKeyHolder null instead of failing construction.
        configuration = new PaymentAppConfig(config);
        if (config.isSimulated()) {
            // simulation: no connection to the SE is used
            localCardlet = new CardStateStore((Context) config.getExtra());
            CardStateStore.isSimulated();
            // Puts the simulated card state back to its defaults each time a simulated applet
            // object is built.
            localCardlet.resetToDefaults();
        } else {
            try {
                // obtain the unique connection (if possible)
                seConnection = SEConnectionFactory.getInstance(null);

                if (seConnection == null) {
                    logger.warn("The secure element should be instanciated first.");
                } else {
                    // The ten bytes returned by getLabel(1), as hex, become the profile parameter
                    // of the PinCipher. This exchange runs on the connection just obtained, before
                    // this object opens it or selects the applet. An unexpected reply yields an
                    // empty string here rather than an error.
                    String profileParameter = getLabel(1);
                    // create a card response holder
                    iccKeyHolder = new EmvCardResponse();
                    // create an instance of the secure cipher
                    secureChannel = new PinCipher(config.getApplets(), profileParameter);
                    secureChannel.setVerbose(config.isVerbose());
                }
            } catch (SEOpenException eouc) {
                logger.error("The secure element layer could not be instanciated.");
            } catch (SEException | ApplicationNotFoundException eouc) {
                logger.error("The secure element layer could not be instanciated.");
            } catch (PayappException pe) {
                logger.error("The secure element layer could not be instanciated.");
            } catch (Exception e) {
                logger.error("The secure element layer could not be instanciated.");
            }
        }
    }

    /**
     * Wipes the stored PIN first, so the buffer is cleared even when the exchange that follows
     * fails. On a live card it then sends the reset command. A refused reply closes the connection
     * and raises PayappException carrying the reply in hex.
     */
    private void resetCodeVerification()
            throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException,
            SEOpenException, CertificateException2 {
        logger.trace("[resetCodeVerification]");
        boolean throwException = false;
        String errorReason = null;
        // reset pin buffer for the next exchange
        clearPinBuffer();
        if (!configuration.isSimulated()) {
            // Once ICC key data has been set, no command is sent without a session key; reset or
            // setAlias must have supplied one before this point.
            if (secureChannel.getIccData() != null && secureChannel.getSessionKey() == null) {
                // no session key: so consider the secure messaging is not performed
                throw new CertificateException2("SessionKey is missing");
            }
            String commandHeader = "" + ApduCommands.withLengthPrefix("00");
            byte[] response = ApduCommands.exchangeCommand(this, seConnection, commandHeader, true, "[resetCodeVerification]", false, false);
            if (!SEConnectionFactory.isSuccess(response)) {
                errorReason = new StringBuilder().append("Unexpected APDU response ").append(HexUtils.bytesToHexSeparated(response, "")).toString();
                throwException = true;
            }
        }
        if (throwException) {
            closeConnectionQuietly();
            throw new PayappException(errorReason);
        }
    }

    /**
     * Writes the applet's status bytes back with bytes 0 to 2 zeroed, so only byte 3 keeps the
     * values read. The session-key guard and the close-then-throw on failure work as in
     * resetCodeVerification.
     */
    private void resetTransactionContext() throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException,
            SEOpenException, CertificateException2 {
        logger.trace("[resetTransactionContext]");
        boolean throwException = false;
        String errorReason = null;
        if (!configuration.isSimulated()) {
            if (secureChannel.getIccData() != null && secureChannel.getSessionKey() == null) {
                // no session key: so consider the secure messaging is not performed
                throw new CertificateException2("SessionKey is missing");
            }
            // readStatusBytes can itself close the connection and throw before anything is
            // written. clearHeaderBytes zeroes bytes 0 to 2 in place, and the four bytes go out as
            // hex behind a length prefix.
            String commandHeader = "" + ApduCommands.withLengthPrefix(HexUtils.bytesToHexSeparated(clearHeaderBytes(readStatusBytes()), ""));
            byte[] response = ApduCommands.exchangeCommand(this, seConnection, commandHeader, true, "[resetTransactionContext]", false, false);
            if (!SEConnectionFactory.isSuccess(response)) {
                errorReason = new StringBuilder().append("Unexpected APDU response ").append(HexUtils.bytesToHexSeparated(response, "")).toString();
                throwException = true;
            }
        }
        if (throwException) {
            closeConnectionQuietly();
            throw new PayappException(errorReason);
        }
    }

    /**
     * Each byte is set to zero before the reference is dropped, so the PIN digits do not stay
     * readable in the array. When no PIN is stored it does nothing.
     */
    private void clearPinBuffer() {
        if (pinBuffer != null) {
            for (int i = 0; i < pinBuffer.length; i++) {
                pinBuffer[i] = 0;
            }
            pinBuffer = null;
        }
    }

    /**
     * Reads the record-layout description and turns it into logFormat. Connection, communication
     * and application errors propagate. Any other failure, including a malformed reply, leaves the
     * empty default format in place.
     */
    private void loadLogFormat() throws ApplicationNotFoundException, SECommunicationException, SEOpenException {
        boolean useDefault = true;
        try {
            byte[] response = ApduCommands.exchangeCommand(this, seConnection, "", true, "[getLogFormat]", false, true);
            if (SEConnectionFactory.isSuccess(response) && response.length > 5) {
                int[] tags = new int[20];
                int tagNum = 0;
                int next;
                // each tag (one or two bytes) is followed by a length byte that is skipped
                for (int i = 3; i < response.length - 2; i = next) {
                    int tag;
                    if ((response[i] & 0x1F) == 0x1F) {
                        tag = ((response[i] & 0xFF) << 8) + (response[i + 1] & 0xFF);
                        next = i + 2;
                    } else {
                        tag = response[i] & 0xFF;
                        next = i + 1;
                    }
                    // tags holds at most 20 entries. A longer list throws
                    // ArrayIndexOutOfBoundsException, which the generic catch swallows, so
                    // useDefault stays true and the empty format is used.
                    tags[tagNum++] = tag;
                    next++;
                }
                if (tagNum > 0) {
                    logFormat = new int[tagNum];
                    System.arraycopy(tags, 0, logFormat, 0, tagNum);
                }
                useDefault = false;
            } else {
                useDefault = true;
            }
        } catch (SEOpenException eouc) {
            throw eouc;
        } catch (SECommunicationException eouc) {
            throw eouc;
        } catch (ApplicationNotFoundException eouc) {
            throw eouc;
        } catch (Exception e) {
        }
        // With the empty format, parseTransactionLog reads no field, so every record becomes a
        // TransactionLog2 with default values.
        if (useDefault) {
            logger.info("Default log format used");
            logFormat = new int[]{};
        }
    }

    /**
     * Fetched lazily. A session-key or communication failure inside getUiConfiguration reaches the
     * caller and is not cached.
     */
    private int[] getCachedUiConfig() throws ApplicationNotFoundException, SECommunicationException, SEOpenException, CertificateException2, PayappException, SEException {
        if (cachedUiConfig == null) {
            cachedUiConfig = getUiConfiguration();
        }
        return cachedUiConfig;
    }

    /**
     * Asks the card for a challenge and returns the reply without its two status bytes.
     * sendCommand, verifySignature, encrypt and reset hand the result to the PinCipher before
     * sending an enciphered PIN or a session-key request.
     */
    private byte[] generateChallenge() throws PayappException, SECommunicationException, SEOpenException, SEException {
        logger.trace("[generateChallengeNumber]");
        byte[] response2 = ApduCommands.exchangeCommand(this, seConnection, "", true, "[generateChallengeNumber]", false, true);
        if (!SEConnectionFactory.isSuccess(response2)) {
            throw new PayappException("Get Challenge Error");
        }
        byte[] data = new byte[response2.length - 2];
        System.arraycopy(response2, 0, data, 0, data.length);
        return data;
    }

    /**
     * Null-safe form of the session-key guard used at the start of protected reads. In simulation
     * secureChannel is null and the check passes; without ICC key data no session key is required.
     */
    private void checkSessionKey() throws CertificateException2 {
        if (secureChannel != null && secureChannel.getIccData() != null && secureChannel.getSessionKey() == null) {
            // no session key: so consider the secure messaging is not performed
            throw new CertificateException2("SessionKey is missing");
        }
    }

    /**
     * Decodes one record by walking logFormat in order, taking a fixed number of bytes per known
     * tag: 3 for the date, 1 for the type, 6 for each amount, 2 for the currency, 1 for the
     * result, 2 for the counter and 20 for merchant details. A tag outside this set takes no
     * bytes, so the next field is read from the same offset. A record shorter than the format
     * throws ArrayIndexOutOfBoundsException to the caller. The method returns null only when
     * ignoreReversed is set and the result byte is 0xC0.
     */
    private TransactionLog2 parseTransactionLog(byte[] binary, boolean ignoreReversed) {
        TransactionLog2 trx = new TransactionLog2();
        int index = 0;
        byte[] amountA = new byte[6];
        byte[] amountB = new byte[6];
        byte[] counter = new byte[3];
        byte[] merchantDetails = new byte[20];
        // read the transaction log data by using the log format
        boolean hasAmountA = false;
        boolean hasAmountB = false;
        boolean hasType = false;
        for (int i = 0; i < logFormat.length; i++) {
            switch (logFormat[i]) {
                // transaction date
                case 154:
                    System.arraycopy(binary, index, counter, 0, 3);
                    index += 3;
                    trx.setDate(counter);
                    break;
                // transaction type
                case 156:
                    hasType = true;
                    // Type 1 needs a non-zero byte with bit 0x20 set: 0x20 or 0x21 gives 1, while
                    // 0x00 or 0x01 gives 0.
                    if (binary[index] != 0x00 && ((binary[index] & 0x20) == 0x20)) {
                        trx.setTransactionType(1);
                    } else {
                        trx.setTransactionType(0);
                    }
                    index++;
                    break;
                // amount A
                case 40706:
                    hasAmountA = true;
                    System.arraycopy(binary, index, amountA, 0, 6);
                    index += 6;
                    break;
                // amount B
                case 40707:
                    hasAmountB = true;
                    System.arraycopy(binary, index, amountB, 0, 6);
                    index += 6;
                    break;
                case 24362:
                    // Big-endian two-byte value. The two post-increments run left to right, so
                    // bytes 01 2C give (1 << 8) + 44 = 300.
                    trx.setCurrencyCode(((binary[index++] & 0xFF) << 8) + (binary[index++] & 0xFF));
                    break;
                case 40743:
                    // The result byte is compared as a signed Java byte: -128 is 0x80, 64 is 0x40
                    // and -64 is 0xC0. 0x80 maps to 7, 0x00 to 5, 0x40 to 8 and any other byte to
                    // 0.
                    switch (binary[index]) {
                        case -128:
                            trx.setTransactionResult(7);
                            break;
                        case 0:
                            trx.setTransactionResult(5);
                            break;
                        case 64:
                            trx.setTransactionResult(8);
                            break;
                        case -64:
                            // ignore reversed
                            if (ignoreReversed) {
                                return null;
                            }
                        default:
                            trx.setTransactionResult(0);
                            break;
                    }

                    index++;
                    break;
                // transaction counter
                case 40758:
                    int counted = ((binary[index++] & 0xFF) << 8) + (binary[index++] & 0xFF);

                    trx.setTransactionCounter(counted);
                    break;
                case 40782:
                    System.arraycopy(binary, index, merchantDetails, 0, 20);
                    try {
                        // new String decodes the 20 bytes with the platform default charset, and
                        // any padding bytes stay in the text.
                        trx.setMerchantDetails(new String(merchantDetails));
                    } catch (NullPointerException npe) {
                        trx.setMerchantDetails("");
                    } catch (Exception e) {
                        trx.setMerchantDetails("");
                    }
                    index += 20;
                    break;
                default:
                    logger.warn("Unknown tag in the transaction logs");
                    break;
            }
        }
        // The amount is chosen only after all fields are read, because the type and the amounts
        // can come in any order in the format. Type 0 takes amount A and type 1 takes amount B.
        // When the preferred amount is absent, amount A is used if present. Example: type 1 with
        // only amount A logged gives amount A; with no type field, amount A is used when present.
        if (hasType) {
            if (trx.getTransactionType() == 0 && hasAmountA) {
                trx.setAmount(amountA);
            } else if (trx.getTransactionType() == 1 && hasAmountB) {
                trx.setAmount(amountB);
            } else if (hasAmountA) {
                trx.setAmount(amountA);
            }
        } else if (hasAmountA) {
            trx.setAmount(amountA);
        }
        logger.debug(trx.toString());
        return trx;
    }

    /**
     * Reads the value written after a name in a space-separated layout string: it skips the name
     * plus one separator character and stops at the next space or at the end. Example: in "A:1
     * B:2" the tag "B" is found at 4, so start is 6, no space follows, and the result is "2". A
     * missing name makes indexOf return -1, so start becomes tag.length() and text is cut from
     * near the beginning without an exception.
     */
    private static String extractTlvValue(String binary, String tag) {
        int start = binary.indexOf(tag) + tag.length() + 1;
        int end = binary.indexOf(" ", start);
        if (end == -1) {
            end = binary.length();
        }
        return binary.substring(start, end);
    }

    /**
     * Zeroes bytes 0 to 2 in place and returns the same array, so the caller's status bytes change
     * too. The array must hold at least three bytes and must not be null.
     */
    private static byte[] clearHeaderBytes(byte[] data) {
        data[0] = 0x00;
        data[1] = 0x00;
        data[2] = 0x00;
        return data;
    }

    /**
     * Simulation returns ten canned records whatever the limit. On a live card records are read
     * from number 1 upward until status word 27267 or 27270, an error, or limit kept records,
     * where 0 means no limit. Records that parseTransactionLog drops still use a record number but
     * do not count. Returns null, not an empty array, when nothing was kept. On a bad reply it
     * closes the connection and throws PayappException.
     */
    private TransactionLog2[] getTransactionLogs(int limit, boolean ignoreReversed) throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException,
            SEOpenException, CertificateException2, TransactionException {
        logger.trace("[GetTransactionLogs]");
        boolean mustThrowException = false;
        String errorReason = "";
        Vector<TransactionLog2> temp = new Vector<TransactionLog2>();
        TransactionLog2[] logs = null;
        int statusWord = 0;
        if (configuration.isSimulated()) {
            logs = new TransactionLog2[10];

            TransactionLog2 trx = new TransactionLog2();
            trx.setTransactionResult(6);
            trx.setTransactionType(0);
            trx.setDate(new byte[]{});
            trx.setTime(new byte[]{});
            trx.setAmount(new byte[]{});
            logs[0] = trx;

            trx = new TransactionLog2();
            trx.setTransactionResult(6);
            trx.setTransactionType(0);
            trx.setDate(new byte[]{});
            trx.setTime(new byte[]{});
            trx.setAmount(new byte[]{});
            trx.setCurrencyCode(2424);
            logs[1] = trx;

            trx = new TransactionLog2();
            trx.setTransactionResult(6);
            trx.setTransactionType(0);
            trx.setDate(new byte[]{});
            trx.setTime(new byte[]{});
            trx.setAmount(new byte[]{});
            trx.setCurrencyCode(2424);
            logs[2] = trx;

            trx = new TransactionLog2();
            trx.setTransactionResult(6);
            trx.setTransactionType(0);
            trx.setTime(new byte[]{});
            trx.setDate(new byte[]{});
            trx.setAmount(new byte[]{});
            trx.setCurrencyCode(2424);
            logs[3] = trx;

            trx = new TransactionLog2();
            trx.setTransactionResult(6);
            trx.setTransactionType(0);
            trx.setTime(new byte[]{});
            trx.setDate(new byte[]{});
            trx.setAmount(new byte[]{});
            trx.setCurrencyCode(2424);
            logs[4] = trx;

            trx = new TransactionLog2();
            trx.setTransactionResult(6);
            trx.setTransactionType(0);
            trx.setDate(new byte[]{});
            trx.setTime(new byte[]{});
            trx.setAmount(new byte[]{});
            trx.setCurrencyCode(2424);
            logs[5] = trx;

            trx = new TransactionLog2();
            trx.setTransactionResult(6);
            trx.setTransactionType(0);
            trx.setDate(new byte[]{});
            trx.setTime(new byte[]{});
            trx.setAmount(new byte[]{});
            trx.setCurrencyCode(2424);
            logs[6] = trx;

            trx = new TransactionLog2();
            trx.setTransactionResult(6);
            trx.setTransactionType(0);
            trx.setDate(new byte[]{});
            trx.setTime(new byte[]{});
            trx.setAmount(new byte[]{});
            trx.setCurrencyCode(2424);
            logs[7] = trx;

            trx = new TransactionLog2();
            trx.setTransactionResult(6);
            trx.setTransactionType(0);
            trx.setDate(new byte[]{});
            trx.setTime(new byte[]{});
            trx.setAmount(new byte[]{});
            trx.setCurrencyCode(2424);
            logs[8] = trx;

            trx = new TransactionLog2();
            trx.setTransactionResult(6);
            trx.setTransactionType(0);
            trx.setDate(new byte[]{});
            trx.setTime(new byte[]{});
            trx.setAmount(new byte[]{});
            trx.setCurrencyCode(2424);
            logs[9] = trx;
        } else {
            // The layout is fetched once per applet object, on the first live read.
            if (logFormat == null) {
                loadLogFormat();
            }

            int recordNum = 1;
            while (statusWord != 27267 && statusWord != 27270 && !mustThrowException && ((temp.size() < limit) || (limit == 0))) {
                checkSessionKey();
                // The record number is formatted as two hex characters and put in place of the XX
                // placeholder in the command template. A template without XX is sent unchanged for
                // every record number.
                String recordNumber = HexUtils.toHexFixedLength(recordNum, 2);

                // substitute the record number into the command model
                int index = "".indexOf("XX");
                String command;
                if (index != -1) {
                    command = "".substring(0, index) + recordNumber;
                    if ("XX".length() + index < "".length()) {
                        command = command + "".substring("XX".length() + index);
                    }
                } else {
                    command = "";
                }
                byte[] response = ApduCommands.exchangeCommand(this, seConnection, command, true, "[GetTransactionLogs]", false, true);
                // The secure-messaging error is checked before the status word, so an expired
                // session key surfaces as TransactionException rather than PayappException.
                if (PinCipher.isSecurityError(response)) {
                    throw new TransactionException("Session key is expired");
                }
                statusWord = SEConnectionFactory.getStatusWord(response);
                // Either end-of-records status word stops the loop after this pass, and the
                // records read so far are kept.
                if (statusWord == 27267 || statusWord == 27270) {
                    if (statusWord == 27270 && recordNum == 0) {
                        mustThrowException = true;
                        errorReason = new StringBuilder().
                                append("Unexpected APDU response ").append(HexUtils.bytesToHexSeparated(response, "")).toString();
                    }
                } else if (!SEConnectionFactory.isSuccess(response) || (response.length != 43 && secureChannel.getIccData() == null)) {
                    // The 43-byte length check, which includes the status word, applies only when
                    // no ICC key data is set; encrypted records are not length-checked.
                    mustThrowException = true;
                    errorReason = new StringBuilder().
                            append("Unexpected APDU response ").append(HexUtils.bytesToHexSeparated(response, "")).toString();
                } else {
                    // parse the transaction log record
                    byte[] data = new byte[response.length - 2];
                    System.arraycopy(response, 0, data, 0, data.length);
                    // With ICC key data, the record body is decrypted with the session key before
                    // parsing; a missing session key aborts with CertificateException2.
                    if (secureChannel.getIccData() != null) {
                        byte[] sessionKey = secureChannel.getSessionKey();
                        if (sessionKey == null) {
                            // no session key: so consider the secure messaging is not performed
                            throw new CertificateException2("SessionKey is missing");
                        }
                        data = secureChannel.decryptMessage(sessionKey, data);
                    }
                    TransactionLog2 trx = parseTransactionLog(data, ignoreReversed);
                    if (trx != null) {
                        temp.addElement(trx);
                    }
                }
                recordNum++;
            }
            // The Vector is copied into an array sized to the kept records. An empty result
            // becomes null, which getPaymentRecord treats as no previous transaction.
            if (temp.size() > 0) {
                logs = new TransactionLog2[temp.size()];
                for (int i = 0; i < temp.size(); i++) {
                    logs[i] = temp.elementAt(i);
                }
            } else {
                logs = null;
            }
        }
        if (mustThrowException) {
            closeConnectionQuietly();
            throw new PayappException(errorReason);
        }
        return logs;
    }

    /**
     * Pulls five position paths out of the layout string, in the order PAN, expiration date,
     * valid-from date, CVC2 and cardholder name. getCardDetails reads the extracted values back by
     * index 0, 1, 3 and 4. Any exception yields null rather than a partial array.
     */
    private String[] extractCardDetailTags(String binaryLayout) {
        String[] values = null;
        try {
            values = new String[]{extractTlvValue(binaryLayout, "POSITION_PAN"),
                    extractTlvValue(binaryLayout, "POSITION_EXPIRATION_DATE"),
                    extractTlvValue(binaryLayout, "POSITION_VALID_FROM_DATE"),
                    extractTlvValue(binaryLayout, "POSITION_CVC2"),
                    extractTlvValue(binaryLayout, "POSITION_CARDHOLDER_NAME")};
        } catch (ArrayIndexOutOfBoundsException e) {
            // do nothing: values is still null
        } catch (Exception e) {
            // do nothing: values is still null
        }
        return values;
    }

    /**
     * Fetches one data object. The reference replaces XXXX in the command template, the reply must
     * succeed and contain a TLV at path "/" + reference, and the first value found is returned as
     * bytes. A refused exchange or a missing value throws PayappException without closing the
     * connection.
     */
    private byte[] getDataValue(String reference) throws PayappException, Exception {
        String command = "".replace("XXXX", reference);
        byte[] response = ApduCommands.exchangeCommand(this, seConnection, command, true, "[getDataValue]", false, true);
        if (!SEConnectionFactory.isSuccess(response)) {
            throw new PayappException(new StringBuilder().append("[getDataValue]").append(" error").toString());
        }
        String[] tlvModel = new String[]{"/" + reference};
        String[] tlvValues = RecordParser.extractValues(new BerTlvReader(response), 0, tlvModel);
        if (tlvValues == null || tlvValues.length <= 0) {
            throw new PayappException("Data not found");
        }
        byte[] data = HexUtils.hexToBytes(tlvValues[0]);
        logger.debug("DATA : " + HexUtils.bytesToHexSeparated(data, ""));
        return data;
    }

    /**
     * Version-dependent length adjustment that costs an extra Get version exchange on every call.
     * When the version text contains "141" and the second byte is above 129, the first hex pair is
     * replaced by "7781", so the array grows by one byte. Example: 70 95 01 becomes 77 81 95 01,
     * and a BER-TLV reader then takes 0x95 as a one-byte long-form length rather than as a count
     * of length bytes. Other input is returned unchanged; a getVersion failure propagates as
     * PayappException.
     */
    private byte[] fixUnprotectedData(byte[] responseData) throws NullPointerException,
            IndexOutOfBoundsException, NumberFormatException, Exception {
        String fwVersion = getVersion();
        logger.debug("[tlvFixUnprotectedData] version : " + fwVersion);
        if (fwVersion.contains("141")) {
            StringBuffer sbr = new StringBuffer(HexUtils.bytesToHexSeparated(responseData, ""));
            if ((responseData[1] & 0xFF) > 129) {
                sbr.replace(0, 2, "7781");
                responseData = HexUtils.hexToBytes(sbr.toString());
            }
        }
        return responseData;
    }

    /**
     * Opens the element, selects the applet and then reserves communication through the status
     * bytes; it does nothing while connectionState is 2. Every failure closes the connection
     * quietly and is rethrown, with unexpected exceptions wrapped in PayappException.
     */
    private void openConnection() throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException,
            SEOpenException {
        try {
            if (connectionState != 2) {
                appNotFound = false;
                canSelectApplet = true;
                logger.trace("[openConnection]");
                logger.info("Parameter openConnectionTimeOut of the configuration is used");
                boolean mustThrowException = false;
                String errorReason = "";
                if (configuration.isSimulated()) {
                    connectionState = 2;
                } else {
                    if (connectionState == 0) {
                        // open the secure element
                        seConnection.open();
                    }
                    // select the applet
                    byte[] selectResponse = SEConnectionFactory.select(configuration.getAidPrefix());
                    // The status word of a refused select sets the flags that initialize reads
                    // later. 27265 marks the application as missing, 43690 keeps canSelectApplet
                    // true, and any other word clears it. All three cases then throw
                    // ApplicationNotFoundException.
                    if (!SEConnectionFactory.isSuccess(selectResponse)) {
                        int statusWord = SEConnectionFactory.getStatusWord(selectResponse);
                        if (statusWord == 27265) {
                            appNotFound = true;
                        } else if (statusWord == 43690) {
                            canSelectApplet = true;
                        } else {
                            canSelectApplet = false;
                        }
                        throw new ApplicationNotFoundException("Impossible to select the applet.");
                    }
                    // The state is marked selected before the status read, so a failure in the
                    // reservation steps is still cleaned up by the catch blocks, which close the
                    // element.
                    connectionState = 2;

                    byte[] cdiBytes = readStatusBytes();
                    boolean reservationOk = false;
                    boolean confirmationOk = false;
                    if (!configuration.isSimulated()) {
                        // If byte 3 has bit 0x20 set and bit 0x10 clear, reservationOk stays
                        // false. With both bits set, the status bytes are polled back-to-back, one
                        // exchange per pass with no pause, until bit 0x10 clears or 1000 ms pass.
                        // The reservation then goes ahead even if the bit is still set. With bit
                        // 0x20 clear, the reservation goes ahead at once.
                        if ((cdiBytes[3] & 0x20) != 0) {
                            // wait at most 1 sec until the busy flag is released
                            if ((cdiBytes[3] & 0x10) != 0x10) {
                                reservationOk = false;
                            } else {
                                long startTime = System.currentTimeMillis();
                                long timeNeeded = System.currentTimeMillis() - startTime;
                                while (timeNeeded < 1000 && (cdiBytes[3] & 0x10) == 0x10) {
                                    cdiBytes = readStatusBytes();
                                    timeNeeded = System.currentTimeMillis() - startTime;
                                }
                                reservationOk = true;
                            }
                        } else {
                            reservationOk = true;
                        }

                        // Byte 2 with bit 0x02 set makes confirmationOk true, and the write below
                        // clears that bit.
                        if ((cdiBytes[2] & 0x2) == 0x2) {
                            confirmationOk = true;
                        } else {
                            confirmationOk = false;
                        }

                        // The bytes are written back only when a flag is to change. A reservation
                        // sets bit 0x20 and clears bit 0x10 of byte 3, and a confirmation clears
                        // bit 0x02 of byte 2; compound assignment narrows each result back to a
                        // byte. Example: 00 00 02 00 becomes 00 00 00 20. Bytes 0 and 1 are sent
                        // as read, not zeroed as resetTransactionContext does.
                        if (reservationOk || confirmationOk) {
                            if (reservationOk) {
                                cdiBytes[3] |= 0x20;
                                cdiBytes[3] &= 0xef;
                            }
                            if (confirmationOk) {
                                cdiBytes[2] &= 0xfd;
                            }
                            // The four bytes go out as hex behind a length prefix through
                            // exchangeRaw rather than exchangeCommand.
                            String commandHeader = "" + ApduCommands.withLengthPrefix(HexUtils.bytesToHexSeparated(cdiBytes, ""));

                            byte[] reserveResponse = ApduCommands.exchangeRaw(this, seConnection, commandHeader,
                                    "[reserveCommunicationAndConfirmPresence]", false, false);
                            if (!SEConnectionFactory.isSuccess(reserveResponse)) {
                                mustThrowException = true;
                                errorReason = new StringBuilder().append("Unexpected APDU response ")
                                        .append(HexUtils.bytesToHexSeparated(reserveResponse, "")).toString();
                            }
                        }
                    }
                    if (mustThrowException) {
                        closeConnectionQuietly();
                        throw new PayappException(errorReason);
                    }
                }
            }
        } catch (SEOpenException eouc) {
            closeConnectionQuietly();
            throw eouc;
        } catch (SECommunicationException eouc) {
            closeConnectionQuietly();
            throw eouc;
        } catch (ApplicationNotFoundException eouc) {
            closeConnectionQuietly();
            throw eouc;
        } catch (SEException eouc) {
            closeConnectionQuietly();
            throw eouc;
        } catch (Exception e) {
            closeConnectionQuietly();
            throw new PayappException(e);
        }
    }

    /**
     * Best-effort close used on error paths. Exceptions from close are swallowed, and
     * connectionState returns to 0 only when close succeeds or there is no connection, so a failed
     * close keeps the old state.
     */
    private void closeConnectionQuietly() {
        try {
            if (seConnection != null) {
                seConnection.close();
            }
            connectionState = 0;
        } catch (SEException eouc) {
            // do nothing
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Reads the applet's four status bytes. The reply must be exactly 9 bytes (three leading
     * bytes, four value bytes and the two-byte status word) with 4 at index 2, and bytes 3 to 6
     * are returned. In simulation nothing is sent and null is returned, so callers may index the
     * result only on a live card.
     */
    private byte[] readStatusBytes()
            throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException,
            SEOpenException {
        byte[] cdiBytes = null;
        boolean mustThrowException = false;
        String errorReason = null;
        if (!configuration.isSimulated()) {
            byte[] response = ApduCommands.exchangeCommand(this, seConnection, "", true,
                    "", false, true);
            if (!SEConnectionFactory.isSuccess(response) || response.length != 9 || response[2] != 4) {
                errorReason = new StringBuilder().append("Unexpected APDU response ").append(HexUtils.bytesToHexSeparated(response, "")).toString();
                mustThrowException = true;
            } else {
                cdiBytes = new byte[4];
                System.arraycopy(response, 3, cdiBytes, 0, 4);
            }
            if (mustThrowException) {
                closeConnectionQuietly();
                throw new PayappException(errorReason);
            }
        }
        return cdiBytes;
    }

    /**
     * Alternates between two canned contexts: first result 3, then result 6 with a small amount
     * and currency 2424.
     */
    private CryptoParams createDummyTransactionContext() {
        CryptoParams transactionContext = new CryptoParams();
        if (transactionToggle) {
            transactionContext.setTransactionType(0);
            transactionContext.setTransactionResult(3);
        } else {
            transactionContext.setTransactionType(0);
            transactionContext.setTransactionResult(6);
            transactionContext.setAmount(new byte[]{0, 0, 0, 0, 0, 34});
            transactionContext.setCurrencyCode(2424);
            transactionContext.setDate(new byte[]{});
        }
        // toggle available transaction states
        transactionToggle = !transactionToggle;
        return transactionContext;
    }

    /**
     * Only key reference 0, the PIN, is read from the card; any other reference returns 10 without
     * an exchange. On a live card the reply must be 6 bytes with 1 at index 2, and the counter
     * byte at index 3 must not exceed 15. Otherwise the connection is closed and PayappException
     * is raised.
     */
    @Override
    public int getPinTryCounter(int keyReference) throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException,
            SEOpenException {
        logger.trace("[getPINTryCounter]");
        boolean mustThrowException = true;
        String errorReason = null;
        int pinTries = 0;
        if (keyReference == 0) {
            if (configuration.isSimulated()) {
                pinTries = localCardlet.getPinRetries();
                mustThrowException = false;
            } else {
                byte[] response = ApduCommands.exchangeCommand(this, seConnection, "", true,
                        "[getPINTryCounter]", false, true);
                if (SEConnectionFactory.isSuccess(response) && response.length == 6 && response[2] == 1) {
                    if (response[3] > 15) {
                        errorReason = "PIN try counter should not more than 15. The value from applet is " + (int) response[3];
                    } else {
                        pinTries = response[3];
                        mustThrowException = false;
                    }
                } else {
                    errorReason = new StringBuilder("Unexpected APDU response ").append(HexUtils.bytesToHexSeparated(response, "")).toString();
                }
            }
        } else {
            logger.info("Get PUK Try counter not supported. Hard coded value returned.");
            mustThrowException = false;
            pinTries = 10;
        }
        if (mustThrowException) {
            closeConnectionQuietly();
            throw new PayappException(errorReason);
        }
        return pinTries;
    }

    /**
     * Verifies a PIN. It returns -1 when the card accepts it, -2 for a refused PIN or an
     * unsupported key reference, and 0 for status words 25536 and 27011; any other live status
     * word closes the connection and throws. decrypt and encrypt treat any result other than -1 as
     * a wrong PIN. The PIN copied into pinBuffer stays there until clearPinBuffer wipes it.
     */
    @Override
    public int sendCommand(int keyReference, byte[] pin, int codePurpose) throws PayappException, SEException,
            ApplicationNotFoundException, SECommunicationException, SEOpenException, CertificateException2 {
        int pinResult = 0;
        logger.debug(new StringBuilder().append("[verifyCode]").append(" - code type: ").append(ApduCommands.getCodeTypeName(keyReference))
                .append(" - purpose: ").append(ApduCommands.getCodePurposeName(codePurpose)).toString());
        checkSessionKey();
        pinBuffer = new byte[pin.length];
        System.arraycopy(pin, 0, pinBuffer, 0, pin.length);
        boolean mustThrowException;
        int codeContext;
        // Purpose bits map to bits of one command byte: 1 to 0x80, 2 to 0x40, 4 to 0x20 and 8 to
        // 0x10. Example: purpose 6 gives 0x40 | 0x20 = 0x60, formatted as the two hex characters
        // 60.
        if ((codePurpose & 1) == 1) {
            codeContext = -128;
        } else {
            codeContext = 0;
        }
        if ((codePurpose & 2) == 2) {
            codeContext |= 0x40;
        }
        if ((codePurpose & 4) == 4) {
            codeContext |= 0x20;
        }
        if ((codePurpose & 8) == 8) {
            codeContext |= 0x10;
        }
        String header = "";
        // The purpose pair replaces hex characters 4 and 5 of the header, which is its third byte.
        String command = header.substring(0, 4);
        String purpose = HexUtils.toHexFixedLength(codeContext, 2);

        command += purpose;
        command += header.substring(6);
        if (keyReference == 0) {
            if (configuration.isSimulated()) {
                pinResult = localCardlet.verifyPin(pin, false, false);
                mustThrowException = false;
            } else {
                int statusWord;
                // With ICC key data, the PIN is enciphered against a fresh card challenge and sent
                // with a length prefix; without it, the plain PIN goes out in a key block.
                if (secureChannel.getIccData() != null) {
                    if (secureChannel.getSessionKey() == null) {
                        // no session key: so consider the secure messaging is not performed
                        throw new CertificateException2("SessionKey is missing");
                    }
                    byte[] challenge = generateChallenge();
                    byte[] encodedPin = secureChannel.encipherPinFormat1B(challenge, pin);
                    statusWord = ApduCommands.sendLengthPrefixed(this, seConnection, command, encodedPin, "[verifyCode]", false);
                } else {
                    statusWord = ApduCommands.sendKeyBlock(this, seConnection, command, pin, "[verifyCode]", false);
                }

                // 36864 is the word that the error text elsewhere calls 0x9000, and here it yields
                // -1. The fifteen words 25537 to 25551 yield -2 without an exception.
                switch (statusWord) {
                    case 25536:
                    case 27011:
                        mustThrowException = false;
                        break;
                    case 25537:
                    case 25538:
                    case 25539:
                    case 25540:
                    case 25541:
                    case 25542:
                    case 25543:
                    case 25544:
                    case 25545:
                    case 25546:
                    case 25547:
                    case 25548:
                    case 25549:
                    case 25550:
                    case 25551:
                        mustThrowException = false;
                        pinResult = -2;
                        break;
                    case 36864:
                        mustThrowException = false;
                        pinResult = -1;
                        break;
                    default:
                        pinResult = -2;
                        mustThrowException = true;
                        break;
                }
            }
        } else {
            logger.info("Verify PUK not supported.");
            mustThrowException = false;
            pinResult = -2;
        }
        if (mustThrowException) {
            closeConnectionQuietly();
            throw new PayappException(new StringBuilder().append("Error in ").append("[verifyCode]").append(" : Status word not expected.").toString());
        }
        return pinResult;
    }

    /**
     * Opens the connection, reads the status bytes into statusBytes and derives one status code;
     * the first matching check wins. Example: with reservationCheck true, bit 0x40 of byte 1 clear
     * and bit 0x20 of byte 1 set, the result is 40 even when lock bits of byte 0 are also set.
     * Connection-level exceptions close the connection and propagate; other failures raise
     * PayappException with an empty message.
     */
    @Override
    public int initialize(boolean lockStatus, boolean reservationCheck)
            throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException {
        logger.trace("[getStatus]");
        int status = 0;
        boolean mustThrowException = false;
        String errorReason = "";
        boolean mustCloseConnection = false;
        try {
            if (configuration.isSimulated()) {
                status = localCardlet.getApplicationStatus();
            } else {
                // A generic open failure is only recorded here. The status bytes are still read,
                // and the failure is reported only when the applet flags have not already decided
                // the status.
                boolean openFailure = false;
                try {
                    open();
                } catch (SEOpenException eouc) {
                    throw eouc;
                } catch (SECommunicationException eouc) {
                    throw eouc;
                } catch (ApplicationNotFoundException eouc) {
                    throw eouc;
                } catch (Exception e) {
                    openFailure = true;
                }
                statusBytes = readStatusBytes();
                logger.debug(new StringBuilder("LOCAL CDI: ").append(HexUtils.bytesToHexSeparated(statusBytes, "")).toString());
                if (appNotFound) {
                    status = -10;
                } else if (!canSelectApplet) {
                    status = 0;
                } else if (openFailure) {
                    throw new ApplicationNotFoundException("Impossible to get the APDU response to the select command.");
                } else if ((statusBytes[1] & 0x40) != 0) {
                    status = -10;
                } else if (reservationCheck && ((statusBytes[1] & 0x20) != 0)) {
                    status = 40;
                } else if (lockStatus && ((statusBytes[0] & 0x40) != 0)) {
                    status = -40;
                } else if (reservationCheck && (statusBytes[0] & 0x2) != 0) {
                    status = 40;
                } else if ((statusBytes[1] & ~0x7F) != 0) {
                    // Masking a sign-extended byte with ~0x7F is non-zero exactly when bit 0x80 is
                    // set; byte 1 = 0x85 therefore gives -10.
                    status = -10;
                } else if (lockStatus && (statusBytes[0] & 0x20) != 0) {
                    status = -20;
                } else if (lockStatus && ((statusBytes[0] & 0x8) != 0 || (statusBytes[0] & ~0x7F) != 0)) {
                    status = -30;
                } else if (configuration.getStatusMode() == 0 && !TextUtils.isEmpty(configuration.getSuffix())) {
                    if ((statusBytes[3] & ~0x7F) != 0) {
                        status = 30;
                    } else {
                        status = 20;
                    }
                } else if (configuration.getStatusMode() != 1) {
                    logger.info("Configuration not supported.");
                    status = 0;
                } else if (TextUtils.isEmpty(configuration.getSecondaryStatusAid())) {
                    // Mode 1 without a secondary AID reads a 9-byte reply and maps byte 6: 1 to
                    // 20, 0 to 30, and 0x80 (-128) to 10. Any other byte is an error.
                    byte[] response = ApduCommands.exchangeCommand(this, seConnection, "", true, "[getStatus]", false, true);
                    if (SEConnectionFactory.isSuccess(response) && response.length == 9) {
                        if (response[6] == 1) {
                            status = 20;
                        } else if (response[6] == 0) {
                            status = 30;
                        } else if (response[6] == -128) {
                            status = 10;
                        } else {
                            errorReason = "Unknown status";
                            mustThrowException = true;
                        }
                    } else {
                        errorReason = new StringBuilder().append("Unexpected APDU response ").append(HexUtils.bytesToHexSeparated(response, "")).toString();
                        mustThrowException = true;
                    }
                } else {
                    // Mode 1 with a secondary AID closes the session and selects that AID on a
                    // reopened element, which drops the payment-applet selection. connectionState
                    // is left at 0 and the element is closed afterwards, so the next open()
                    // selects the payment applet again. A refused select leaves status 0 without
                    // an error.
                    closeConnectionQuietly();
                    seConnection.open();
                    if (SEConnectionFactory.isSuccess(SEConnectionFactory.select(configuration.getSecondaryStatusAid()))) {
                        byte[] response = ApduCommands.exchangeRaw(this, seConnection, "", "[getStatus]", false, true);
                        if (SEConnectionFactory.isSuccess(response) && response.length == 3) {
                            if (response[0] == 1) {
                                status = 20;
                            } else if (response[0] == 0) {
                                status = 30;
                            } else if (response[0] == -128) {
                                status = 10;
                            } else {
                                errorReason = "Unknown status";
                                mustThrowException = true;
                            }
                        } else {
                            errorReason = new StringBuilder().append("Unexpected APDU response ")
                                    .append(HexUtils.bytesToHexSeparated(response, "")).toString();
                            mustThrowException = true;
                        }
                    }
                    mustCloseConnection = true;
                }
            }
        } catch (SEOpenException eouc) {
            closeConnectionQuietly();
            throw eouc;
        } catch (SECommunicationException eouc) {
            closeConnectionQuietly();
            throw eouc;
        } catch (SEException eouc) {
            closeConnectionQuietly();
            throw eouc;
        } catch (ApplicationNotFoundException eouc) {
            closeConnectionQuietly();
            throw eouc;
        } catch (Exception e) {
            status = 0;
            errorReason = "";
            mustThrowException = true;
        }
        if (mustCloseConnection) {
            try {
                seConnection.close();
            } catch (SEOpenException eouc) {
                closeConnectionQuietly();
                throw eouc;
            } catch (SECommunicationException eouc) {
                closeConnectionQuietly();
                throw eouc;
            } catch (SEException eouc) {
                closeConnectionQuietly();
                throw eouc;
            } catch (Exception e) {
                mustThrowException = true;
            }
        }
        if (mustThrowException) {
            closeConnectionQuietly();
            throw new PayappException(errorReason);
        }
        logger.debug(new StringBuilder().append("status = ").append(ApduCommands.getStatusName(status)).toString());
        return status;
    }

    /**
     * Not supported here: returns an empty string without contacting the card.
     */
    @Override
    public String getCryptogram(StatusRecord statusCode) throws PayappException, SEException {
        logger.info("getCryptogram not supported.");
        return "";
    }

    /**
     * Opening is retried once after 600 ms only when the configuration is strict; otherwise a
     * single attempt is made.
     */
    @Override
    public void open() throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException,
            SEOpenException {
        boolean enable = configuration.isStrict();
        setEnabled(enable);
    }

    /**
     * Stores the ICC key on both the response holder and the cipher. From then on protected reads
     * are decrypted and PINs enciphered, and those operations require a session key in the cipher.
     */
    @Override
    public void setIccPublicKey(RsaPublicKeyData iccData) throws CertificateException2 {
        logger.trace("[setICCPublicKey]");
        iccKeyHolder.setIccPublicKey(iccData);
        secureChannel.setIccData(iccData);
        secureChannel.setContext(iccKeyHolder);
    }

    /**
     * Parses the hex text into session-key bytes. Empty input and every parse failure end in
     * CertificateException2 with the same message, so callers cannot tell the causes apart.
     */
    @Override
    public void setAlias(String keyBytes) throws CertificateException2 {
        logger.trace("setCommandEnciphermentSessionKey");
        if (TextUtils.isEmpty(keyBytes)) {
            throw new CertificateException2("SessionKey is missing");
        }
        try {
            byte[] data = HexUtils.hexToBytes(keyBytes);
            secureChannel.setSessionKey(data);
        } catch (IndexOutOfBoundsException e) {
            throw new CertificateException2("SessionKey is missing");
        } catch (NumberFormatException e) {
            throw new CertificateException2("SessionKey is missing");
        } catch (Exception e) {
            throw new CertificateException2("SessionKey is missing");
        }
    }

    /**
     * Clears the shared unprotected-details cache before connecting. With forceConnection, the
     * first failure is logged, the thread sleeps 600 ms, and openConnection runs a second time
     * whose exception then propagates. Without it there is a single attempt.
     */
    @Override
    public void setEnabled(boolean forceConnection) throws PayappException, SEException, ApplicationNotFoundException,
            SECommunicationException, SEOpenException {
        cachedUnprotectedDetails = null;
        if (forceConnection) {
            try {
                openConnection();
                return;
            } catch (SEOpenException e) {
                logger.warn("(ERR) ", e);
            } catch (ApplicationNotFoundException e) {
                logger.warn("(ERR) ", e);
            } catch (SECommunicationException e) {
                logger.warn("(ERR) ", e);
            } catch (PayappException e) {
                logger.warn("(ERR) ", e);
            } catch (SEException e) {
                logger.warn("(ERR) ", e);
            }
            // retry once after a short pause
            try {
                Thread.sleep(600);
            } catch (InterruptedException ex) {
            } catch (Exception e) {
            }

            logger.debug("RETRY OPEN CONNECTION");
        }
        openConnection();
    }

    /**
     * Changes the PIN and accepts only PIN-to-PIN requests; other type pairs log a warning and
     * return false. It returns true for status word 36864 and false without an exception for 25536
     * to 25551 and 27011; any other word closes the connection and throws. In simulation the new
     * PIN is stored directly and true is returned.
     */
    @Override
    public boolean verifySignature(int codeType, byte[] oldCode, int newCodeType, byte[] newCode)
            throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException, CertificateException2 {
        logger.debug(new StringBuilder().append("[changeCode]").append(" - code type: ").append(ApduCommands.getCodeTypeName(codeType))
                .append(" - new code type: ").append(ApduCommands.getCodeTypeName(newCodeType)).toString());
        boolean statusOk;
        boolean mustThrowException;
        String errorReason;
        if (codeType == 0 && newCodeType == 0) {
            int statusWord;
            if (configuration.isSimulated()) {
                localCardlet.setPin(newCode);
                statusWord = 36864;
                statusOk = true;
                mustThrowException = false;
            } else {
                String plainOldPinFormat0 = null;
                // A null old code becomes the FFFF value in the plain path and a null old PIN in
                // the enciphered path.
                if (oldCode == null) {
                    plainOldPinFormat0 = "FFFF";
                }

                if (secureChannel.getIccData() != null) {
                    if (secureChannel.getSessionKey() == null) {
                        // no session key: so consider the secure messaging is not performed
                        throw new CertificateException2("SessionKey is missing");
                    }
                    byte[] challenge = generateChallenge();
                    secureChannel.encipherPinFormat1C(challenge, oldCode, newCode);
                    byte[] encodedNewPin = plainOldPinFormat0 != null ? secureChannel.encipherPinFormat1C(challenge, null, newCode) : secureChannel.encipherPinFormat1C(challenge, oldCode, newCode);

                    statusWord = ApduCommands.sendDataCommand(this, seConnection, "", encodedNewPin, "[changeCode]", false);
                } else {
                    statusWord = ApduCommands.sendCodeBlock(this, seConnection,
                            "", plainOldPinFormat0, oldCode, newCode, "[changeCode]", false);
                }
                switch (statusWord) {
                    case 25536:
                    case 25537:
                    case 25538:
                    case 25539:
                    case 25540:
                    case 25541:
                    case 25542:
                    case 25543:
                    case 25544:
                    case 25545:
                    case 25546:
                    case 25547:
                    case 25548:
                    case 25549:
                    case 25550:
                    case 25551:
                    case 27011:
                        statusOk = false;
                        mustThrowException = false;
                        break;
                    case 36864:
                        statusOk = true;
                        mustThrowException = false;
                        break;
                    default:
                        mustThrowException = true;
                        statusOk = false;
                        break;
                }
            }
            // The reason text is built for any word other than 36864, but it is used only when the
            // default case asked for an exception.
            errorReason = statusWord != 36864
                    ? new StringBuilder().append("Error in ").append("[changeCode]").append(" : Status word != 0x9000").toString()
                    : "";
        } else {
            logger.warn("Wrong parameters. Only Change PIN with PIN is supported.");
            mustThrowException = false;
            statusOk = false;
            errorReason = "";
        }
        if (mustThrowException) {
            closeConnectionQuietly();
            throw new PayappException(new StringBuilder("").append(errorReason).toString());
        }
        return statusOk;
    }

    /**
     * On a live card this needs statusBytes from initialize; in simulation it answers true. The
     * array from getIuroConfiguration is indexed up to entry 9. When entry 1 is 1 and bit 0x04 of
     * byte 0 is set, the method returns true without further checks.
     */
    @Override
    public boolean isIssuerUpdateRequiredDuringPayment(String expiryDate, long lastToggle, boolean reservationCheck)
            throws ApplicationNotFoundException, SECommunicationException, SEOpenException, PayappException, SEException {
        logger.trace("[isIssuerUpdateRequireDuringPayment]");
        boolean filterExpiry = true;
        if (!configuration.isSimulated()) {
            if (statusBytes == null) {
                logger.warn("getStatus shall be called first!");
                throw new PayappException("(WARNING) getStatus shall be called first!");
            }
            int[] iuroConfig = getIuroConfiguration();
            if (1 != iuroConfig[1] || (statusBytes[0] & 0x04) != 0x04) {
                // Entry 3 equal to 1 selects a time window measured from lastToggle. Entry 8 = 1
                // counts whole days, entry 8 = 0 counts whole weeks, and any other entry 8 answers
                // false; the lapse must not exceed entry 9. Example: 10 days gives 864000000 /
                // 604800000 = 1 week, so with entry 8 = 0 and entry 9 = 2 the answer is true.
                if (iuroConfig[3] == 1) {
                    long millisLapse = Calendar.getInstance().getTimeInMillis() - lastToggle;
                    if (iuroConfig[8] != 0) {
                        return iuroConfig[8] == 1 && millisLapse / 86400000L <= iuroConfig[9];
                    }
                    if (millisLapse / 604800000L <= iuroConfig[9]) {
                        return true;
                    }
                } else if (iuroConfig[5] == 1 && (statusBytes[0] & 0x01) == 0x01 && (statusBytes[3] & 0x40) == 0
                        || ((statusBytes[1] & 0x10) == 0x10
                        ? expiryDate.compareTo(getCurrencyCode()) == 0
                        : (statusBytes[0] & 0x10) == 0x10 && reservationCheck)) {
                    // Java precedence groups the condition above as (entry 5 = 1 and bit 0x01 of
                    // byte 0 set and bit 0x40 of byte 3 clear) or the conditional. In the
                    // conditional, bit 0x10 of byte 1 set requires expiryDate to equal the four
                    // hex characters from getCurrencyCode; otherwise bit 0x10 of byte 0 together
                    // with reservationCheck decides.
                    return true;
                }
                // Every path that reaches this point without returning true answers false,
                // including a time window that has lapsed.
                filterExpiry = false;
            }
        }
        return filterExpiry;
    }

    /**
     * Simulation answers true. On a live card the answer is true only after every exemption fails,
     * checked in order: IURORequired, a lock status of -20, bit 0x10 of byte 1, bit 0x04 of byte 0
     * with entries 1 = 1 and 2 = 0, and then the issuer-update and approval state. getCount reruns
     * initialize(true, false), which sends new exchanges and replaces statusBytes before the later
     * bit checks read it.
     */
    @Override
    public boolean isPasscodeRequiredForIssuerUpdate(boolean IURORequired, boolean tcContactless, long MSDTerminalverificationResults)
            throws ApplicationNotFoundException, SEOpenException, SECommunicationException, PayappException, SEException {
        logger.trace("[isPasscodeRequireForIssuerUpdate]");
        boolean passwordNeeded = true;

        if (!configuration.isSimulated()) {
            if (statusBytes == null) {
                logger.warn("getStatus shall be called first!");
                throw new PayappException("(WARNING) getStatus shall be called first!");
            }
            int[] iuroConfig = getIuroConfiguration();

            if (IURORequired) {
                passwordNeeded = false;
            } else if (getCount() == -20) {
                passwordNeeded = false;
            } else if ((statusBytes[1] & 0x10) == 0x10) {
                passwordNeeded = false;
            } else if ((statusBytes[0] & 0x04) == 0x04 && iuroConfig[1] == 1 && iuroConfig[2] == 0) {
                passwordNeeded = false;
            } else if (getIssuerUpdatesRequired() != 1 && !isIssuerApprovalRequired()) {
                if (tcContactless) {
                    passwordNeeded = false;
                } else if (iuroConfig[3] == 1) {
                    long millisLapse = Calendar.getInstance().getTimeInMillis() - MSDTerminalverificationResults;
                    if (iuroConfig[8] == 0) {
                        if ((millisLapse / 604800000L) <= iuroConfig[9]) {
                            passwordNeeded = false;
                        }
                    } else if (iuroConfig[8] == 1 && (millisLapse / 86400000L) <= iuroConfig[9]) {
                        passwordNeeded = false;
                    }
                }
            } else {
                passwordNeeded = false;
            }
        }
        return passwordNeeded;
    }

    @Override
    public boolean resetCodeTryCounter(byte[] response) throws PayappException, SEException {
        logger.info("resetPINTryCounter not supported.");
        return false;
    }

    /**
     * On a live card the reply without its status word is converted to hex and then read as ASCII
     * text. Every failure, including a refused reply, becomes a PayappException with the same
     * message and no cause.
     */
    @Override
    public String getVersion() throws PayappException {
        logger.trace("[getVersion]");
        try {
            String version;
            if (configuration.isSimulated()) {
                version = new StringBuilder().append("Class name = Payment applet library implementation = VMPA14withPPSE\n")
                        .append("Applet version = simulation").toString();
            } else {
                byte[] response = ApduCommands.exchangeCommand(this, seConnection, "", true, "Get version", false, true);
                if (!SEConnectionFactory.isSuccess(response)) {
                    throw new PayappException("Get Version Error");
                }
                byte[] data = new byte[response.length - 2];
                System.arraycopy(response, 0, data, 0, data.length);
                version = HexUtils.hexToAscii(HexUtils.bytesToHexSeparated(data, ""));
            }
            return version;
        } catch (SEException eouc) {
            throw new PayappException(new StringBuilder().append("Error in ").append("[getVersion]").toString());
        } catch (ApplicationNotFoundException eouc) {
            throw new PayappException(new StringBuilder().append("Error in ").append("[getVersion]").toString());
        } catch (PayappException eouc) {
            throw new PayappException(new StringBuilder().append("Error in ").append("[getVersion]").toString());
        } catch (NumberFormatException e) {
            throw new PayappException(new StringBuilder().append("Error in ").append("[getVersion]").toString());
        } catch (IndexOutOfBoundsException e) {
            throw new PayappException(new StringBuilder().append("Error in ").append("[getVersion]").toString());
        } catch (Exception e) {
            throw new PayappException(new StringBuilder().append("Error in ").append("[getVersion]").toString());
        }
    }

    /**
     * Mode 0 resets PIN verification and then the transaction context, mode 1 only the context,
     * mode 2 only PIN verification; any other mode does nothing. In mode 0 a failure in the first
     * step skips the second.
     */
    @Override
    public void setMode(int mode) throws PayappException, SEException, ApplicationNotFoundException,
            SECommunicationException, SEOpenException, CertificateException2 {
        logger.debug(new StringBuilder().append("[reset]").append(" - resetType = ").append(ApduCommands.getResetModeName(mode)).toString());
        switch (mode) {
            case 0:
                resetCodeVerification();
                resetTransactionContext();
                break;
            case 1:
                resetTransactionContext();
                break;
            case 2:
                resetCodeVerification();
                break;
            default:
                break;
        }
    }

    /**
     * statusBytes is cleared first, so the methods that need it fail until initialize runs again.
     * With lockCard set and the connection open, bits 0x20 and 0x10 of byte 3 are cleared and
     * written back, removing the 0x20 bit that openConnection sets, and the element is closed.
     * Exceptions other than SEException are rethrown as SEException. Without lockCard the close is
     * quiet.
     */
    @Override
    public void closeConnection(boolean lockCard) throws SEException {
        boolean mustThrowException = false;
        String errorReason = null;
        statusBytes = null;
        logger.trace("[closeConnection]");
        if (lockCard) {
            try {
                // don't send the request if the connection is already closed
                if (connectionState != 0) {
                    if (configuration.isSimulated()) {
                        connectionState = 0;
                    } else {
                        if (!configuration.isSimulated()) {
                            byte[] cdiBytes = readStatusBytes();
                            // end the communication: reset the reservation and busy flags
                            cdiBytes[3] &= 0xDF;
                            cdiBytes[3] &= 0xEF;
                            String commandHeader = "" + ApduCommands.withLengthPrefix(HexUtils.bytesToHexSeparated(cdiBytes, ""));
                            byte[] response = ApduCommands.exchangeCommand(this, seConnection, commandHeader, true, "[endCommunication]", false, false);
                            if (!SEConnectionFactory.isSuccess(response)) {
                                errorReason = new StringBuilder().append("Unexpected APDU response ").append(HexUtils.bytesToHexSeparated(response, "")).toString();
                                mustThrowException = true;
                            }
                        }
                        if (mustThrowException) {
                            closeConnectionQuietly();
                            throw new PayappException(errorReason);
                        }
                        seConnection.close();
                        connectionState = 0;
                    }
                }
            } catch (SEException eouc) {
                throw eouc;
            } catch (Exception e) {
                throw new SEException("" + e);
            }
        } else {
            closeConnectionQuietly();
        }
    }

    /**
     * Sets the PIN entry policy and accepts only 0 and 1; other values log a warning and return
     * false. When data is given it must verify as the PIN (sendCommand returning -1); otherwise
     * false is returned and nothing is written. Policy 0 sets bit 0x40 of byte 3 and policy 1
     * clears it, the bit that getPinEntryPolicy reads back. In simulation the null status bytes
     * are not indexed, because localCardlet takes the policy.
     */
    @Override
    public boolean decrypt(int encryption, byte[] data, int dataType) throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException,
            SEOpenException, CertificateException2 {
        boolean statusOk = true;
        boolean mustThrowException = false;
        logger.debug(new StringBuilder().append("[setPINEntryPolicy]").append(" - policy = ").append(ApduCommands.getPinPolicyName(encryption)).toString());
        String errorReason = null;
        if (encryption >= 0 && encryption <= 1) {
            byte[] cdiBytes = readStatusBytes();
            if (data != null && sendCommand(0, data, dataType) != -1) {
                // wrong pin
                statusOk = false;
            } else {
                clearPinBuffer();
                if (configuration.isSimulated()) {
                    localCardlet.setPinMode(encryption);
                } else {
                    if (encryption == 0) {
                        cdiBytes[3] |= 0x40;
                    } else {
                        cdiBytes[3] &= 0xBF;
                    }
                    String commandHeader = "" + ApduCommands.withLengthPrefix(HexUtils.bytesToHexSeparated(cdiBytes, ""));
                    byte[] response = ApduCommands.exchangeCommand(this, seConnection, commandHeader, true, "[setPINEntryPolicy]", false, false);
                    if (!SEConnectionFactory.isSuccess(response)) {
                        errorReason = new StringBuilder().append("Unexpected APDU response ").append(HexUtils.bytesToHexSeparated(response, "")).toString();
                        statusOk = false;
                        mustThrowException = true;
                    }
                }
            }
        } else {
            logger.warn(new StringBuilder().append("[setPINEntryPolicy]").append(" - Wrong parameters.").toString());
            statusOk = false;
        }
        if (mustThrowException) {
            closeConnectionQuietly();
            throw new PayappException(errorReason);
        }
        return statusOk;
    }

    /**
     * 1 is the default; a live card reports 0 when bit 0x40 of byte 3 is set.
     */
    @Override
    public int getPinEntryPolicy() throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException,
            SEOpenException {
        logger.trace("[getPINEntryPolicy]");
        int policy = 1;
        if (configuration.isSimulated()) {
            policy = localCardlet.getPinMode();
        } else {
            byte statusBytes[] = readStatusBytes();
            if ((statusBytes[3] & 0x40) == 0x40) {
                policy = 0;
            }
        }
        return policy;
    }

    /**
     * Neither value comes from the card: reference 0 returns the configured read timeout and 1 the
     * write timeout. An unknown reference closes the connection before throwing, even though
     * nothing was exchanged.
     */
    @Override
    public int getLength(int dataName) throws PayappException, SEException {
        boolean mustThrowException = false;
        logger.debug(new StringBuilder().append("[getIntegerData]").append(" - reference = ").append(ApduCommands.getDataIntName(dataName)).toString());
        String errorReason = null;
        int data;
        switch (dataName) {
            case 0:
                logger.info("The data " + ApduCommands.getDataIntName(dataName)
                        + " is not supported. Default value defaultTimeOutForPayPinVerification of the configuration returned.");
                data = configuration.getReadTimeout();
                break;
            case 1:
                logger.info("The data " + ApduCommands.getDataIntName(dataName)
                        + " is not supported. Default value defaultTimeOutForPayDoubleTap of the configuration returned.");
                data = configuration.getWriteTimeout();
                break;
            default:
                errorReason = "Unknown reference";
                data = 0;
                mustThrowException = true;
                break;
        }

        if (mustThrowException) {
            closeConnectionQuietly();
            throw new PayappException(errorReason);
        }

        return data;
    }

    /**
     * Status query without the reservation checks of initialize; lockStatus still enables the lock
     * results -40, -20 and -30.
     */
    @Override
    public int setFlag(boolean lockStatus) throws PayappException, SEException, ApplicationNotFoundException,
            SECommunicationException, SEOpenException {
        return initialize(lockStatus, false);
    }

    /**
     * Sets the application status: key 20 clears bit 0x80 of byte 3 and key 30 sets it, the bit
     * initialize reads in status mode 0. When data is given it must verify as the PIN first; a
     * refused PIN returns false and changes nothing. The branch depends on the configuration:
     * simulation, status mode 0 with a suffix AID, type 1 with a secondary AID, or type 1 without
     * one. Any other configuration returns false.
     */
    @Override
    public boolean encrypt(int key, byte[] data, int encryption) throws PayappException, SEException, ApplicationNotFoundException,
            SECommunicationException, SEOpenException, CertificateException2 {
        boolean mustThrowException = false;
        boolean statusOk = true;
        logger.debug(new StringBuilder().append("[setStatus]").append(" - status = ").append(ApduCommands.getStatusName(key)).toString());
        String errorReason = "";
        try {
            if (configuration.isSimulated()) {
                if (data == null || sendCommand(0, data, encryption) == -1) {
                    switch (key) {
                        case 20:
                            if (localCardlet.activate() != SW_SUCCESS) {
                                errorReason = new StringBuilder().append("Error in ").append("[setStatus]")
                                        .append(" : Status word != 0x9000").toString();
                                mustThrowException = true;
                            }
                            break;
                        case 30:
                            if (localCardlet.block() != SW_SUCCESS) {
                                errorReason = new StringBuilder().append("Error in ").append("[setStatus]")
                                        .append(" : Status word != 0x9000").toString();
                                mustThrowException = true;
                            }
                            break;
                        default:
                            logger.warn(new StringBuilder().append("[setStatus]").append(" - Wrong parameters.").toString());
                            break;
                    }
                } else {
                    statusOk = false;
                }
            } else if (configuration.getStatusMode() == 0 && !TextUtils.isEmpty(configuration.getSuffix())) {
                byte[] cdiBytes = readStatusBytes();
                if (data == null || sendCommand(0, data, encryption) == -1) {
                    switch (key) {
                        case 20: {
                            // After the status write succeeds, the element is closed and reopened
                            // to select the suffix AID and send it the payment AID prefix, then
                            // closed again. connectionState is left at 0, so the next open()
                            // selects the payment applet again.
                            byte[] command = clearHeaderBytes(cdiBytes);
                            command[3] &= 0x7F;
                            String commandHeader = "" + ApduCommands.withLengthPrefix(HexUtils.bytesToHexSeparated(command, ""));
                            if (SEConnectionFactory.isSuccess(ApduCommands.exchangeCommand(this, seConnection, commandHeader, true, "[setStatus]", false, false))) {
                                closeConnectionQuietly();
                                seConnection.open();
                                if (SEConnectionFactory.isSuccess(SEConnectionFactory.select(configuration.getSuffix()))) {
                                    String aidCommand = "" + ApduCommands.withLengthPrefix(configuration.getAidPrefix());
                                    ApduCommands.exchangeRaw(this, seConnection, aidCommand, "[setStatus]", false, true);
                                }
                                seConnection.close();
                                errorReason = "";
                            } else {
                                errorReason = new StringBuilder().append("Error in ").append("[setStatus]")
                                        .append(" : Status word != 0x9000").toString();
                                mustThrowException = true;
                            }
                            break;
                        }
                        case 30: {
                            // Blocking uses the same write, reopen and select sequence, but the
                            // follow-up command to the suffix AID is sent from its own template
                            // instead of carrying the AID prefix.
                            byte[] command = clearHeaderBytes(cdiBytes);
                            command[3] |= 0x80;
                            String commandHeader = "" + ApduCommands.withLengthPrefix(HexUtils.bytesToHexSeparated(command, ""));
                            if (SEConnectionFactory.isSuccess(ApduCommands.exchangeCommand(this, seConnection, commandHeader, true, "[setStatus]", false, false))) {
                                closeConnectionQuietly();
                                seConnection.open();
                                if (SEConnectionFactory.isSuccess(SEConnectionFactory.select(configuration.getSuffix()))) {
                                    ApduCommands.exchangeRaw(this, seConnection, "", "[setStatus]", false, true);
                                }
                                seConnection.close();
                                errorReason = "";
                            } else {
                                errorReason = new StringBuilder().append("Error in ").append("[setStatus]")
                                        .append(" : Status word != 0x9000").toString();
                                mustThrowException = true;
                            }
                            break;
                        }
                        default:
                            logger.warn(new StringBuilder().append("[setStatus]").append(" - Wrong parameters.").toString());
                            errorReason = "";
                            break;
                    }
                } else {
                    statusOk = false;
                }
            } else if (configuration.getType() == 1) {
                // With a secondary AID, the suffix-AID sequence is repeated against that AID.
                if (!TextUtils.isEmpty(configuration.getSecondaryStatusAid())) {
                    byte[] cdiBytes = readStatusBytes();
                    if (data == null || sendCommand(0, data, encryption) == -1) {
                        switch (key) {
                            case 20: {
                                byte[] command = clearHeaderBytes(cdiBytes);
                                command[3] &= 0x7F;
                                String commandHeader = "" + ApduCommands.withLengthPrefix(HexUtils.bytesToHexSeparated(command, ""));
                                if (SEConnectionFactory.isSuccess(ApduCommands.exchangeCommand(this, seConnection, commandHeader, true, "[setStatus]", false, false))) {
                                    closeConnectionQuietly();
                                    seConnection.open();
                                    if (SEConnectionFactory.isSuccess(SEConnectionFactory.select(configuration.getSecondaryStatusAid()))) {
                                        String aidCommand = "" + ApduCommands.withLengthPrefix("" + ApduCommands.withLengthPrefix(configuration.getAidPrefix()));
                                        ApduCommands.exchangeRaw(this, seConnection, aidCommand, "[setStatus]", false, true);
                                    }
                                    seConnection.close();
                                    errorReason = "";
                                } else {
                                    errorReason = new StringBuilder().append("Error in ").append("[setStatus]")
                                            .append(" : Status word != 0x9000").toString();
                                    mustThrowException = true;
                                }
                                break;
                            }
                            case 30: {
                                byte[] command = clearHeaderBytes(cdiBytes);
                                command[3] |= 0x80;
                                String commandHeader = "" + ApduCommands.withLengthPrefix(HexUtils.bytesToHexSeparated(command, ""));
                                if (SEConnectionFactory.isSuccess(ApduCommands.exchangeCommand(this, seConnection, commandHeader, true, "[setStatus]", false, false))) {
                                    closeConnectionQuietly();
                                    seConnection.open();
                                    if (SEConnectionFactory.isSuccess(SEConnectionFactory.select(configuration.getSecondaryStatusAid()))) {
                                        ApduCommands.exchangeRaw(this, seConnection, "", "[setStatus]", false, true);
                                    }
                                    seConnection.close();
                                    errorReason = "";
                                } else {
                                    errorReason = new StringBuilder().append("Error in ").append("[setStatus]")
                                            .append(" : Status word != 0x9000").toString();
                                    mustThrowException = true;
                                }
                                break;
                            }
                            default:
                                logger.warn(new StringBuilder().append("[setStatus]").append(" - Wrong parameters.").toString());
                                errorReason = "";
                                break;
                        }
                    } else {
                        statusOk = false;
                    }
                } else {
                    switch (key) {
                        // Without a secondary AID, activation sends the PIN inside the status
                        // command itself. With ICC key data it is a secure message built against a
                        // new challenge (without PIN data when none is given); otherwise the PIN
                        // is packed in plain form. With no PIN and no key data, the bare command
                        // is sent.
                        case 20: {
                            String command;
                            if (data != null && data.length != 0) {
                                if (secureChannel.getIccData() != null) {
                                    if (secureChannel.getSessionKey() == null) {
                                        throw new CertificateException2("SessionKey is missing");
                                    }
                                    byte[] challenge = generateChallenge();
                                    byte[] encodedPin = secureChannel.buildSecureMessage(challenge, data);
                                    command = "".replace("", "") + ApduCommands.withLengthPrefix(HexUtils.bytesToHexSeparated(encodedPin, ""));
                                } else {
                                    command = "" + HexUtils.bytesToHexSeparated(ApduCommands.packPlainCode(data), "");
                                }
                            } else if (secureChannel.getIccData() != null) {
                                if (secureChannel.getSessionKey() == null) {
                                    throw new CertificateException2("SessionKey is missing");
                                }
                                byte[] challenge = generateChallenge();
                                byte[] encodedPin = secureChannel.buildSecureMessage(challenge, null);
                                command = "".replace("", "") + ApduCommands.withLengthPrefix(HexUtils.bytesToHexSeparated(encodedPin, ""));
                            } else {
                                command = "";
                            }
                            // Status words 25536 to 25551 and 27011 give false without an
                            // exception, 36864 keeps true, and any other word throws.
                            switch (SEConnectionFactory.getStatusWord(ApduCommands.exchangeCommand(this, seConnection, command, true, "[setStatus]", false, false))) {
                                case 25536:
                                case 25537:
                                case 25538:
                                case 25539:
                                case 25540:
                                case 25541:
                                case 25542:
                                case 25543:
                                case 25544:
                                case 25545:
                                case 25546:
                                case 25547:
                                case 25548:
                                case 25549:
                                case 25550:
                                case 25551:
                                case 27011:
                                    errorReason = "";
                                    statusOk = false;
                                    break;
                                case 36864:
                                    errorReason = "";
                                    break;
                                default:
                                    errorReason = new StringBuilder().append("Error in ").append("[setStatus]")
                                            .append(" : Status word != 0x9000").toString();
                                    statusOk = false;
                                    mustThrowException = true;
                                    break;
                            }
                            break;
                        }
                        // Blocking first verifies the PIN through sendCommand, when one is given,
                        // and then sends the block command.
                        case 30:
                            if (data != null && sendCommand(0, data, encryption) != -1) {
                                statusOk = false;
                            } else if (!SEConnectionFactory.isSuccess(ApduCommands.exchangeCommand(this, seConnection, "", true, "[setStatus]", false, false))) {
                                errorReason = new StringBuilder().append("Error in ").append("[setStatus]")
                                        .append(" : Status word != 0x9000").toString();
                                mustThrowException = true;
                            }
                            break;
                        default:
                            logger.warn(new StringBuilder().append("[setStatus]").append(" - Wrong parameters.").toString());
                            statusOk = false;
                            break;
                    }
                }
            } else {
                statusOk = false;
            }
        } catch (SEOpenException eouc) {
            closeConnectionQuietly();
            throw eouc;
        } catch (SECommunicationException eouc) {
            closeConnectionQuietly();
            throw eouc;
        } catch (SEException eouc) {
            closeConnectionQuietly();
            throw eouc;
        } catch (ApplicationNotFoundException eouc) {
            closeConnectionQuietly();
            throw eouc;
        } catch (CertificateException2 eouc) {
            closeConnectionQuietly();
            throw eouc;
        } catch (TransactionException eouc) {
            closeConnectionQuietly();
            throw eouc;
        } catch (Exception e) {
            errorReason = "Error in [setStatus] : " + e;
            mustThrowException = true;
        }
        if (mustThrowException) {
            closeConnectionQuietly();
            throw new PayappException(errorReason);
        }
        return statusOk;
    }

    /**
     * Status query with the lock checks enabled and the reservation checks disabled;
     * isPasscodeRequiredForIssuerUpdate compares its result with -20.
     */
    @Override
    public int getCount() throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException,
            SEOpenException {
        return setFlag(true);
    }

    /**
     * Builds the context of the last payment from the cached statusBytes; without them it logs a
     * warning and returns a default or simulated context. The high nibble of byte 2 selects the
     * outcome: byte 2 = 0x32 gives (0x32 & 0xF0) >> 4 = 3. Values 1 to 5 copy amount, date,
     * currency and type from the newest log entry, where 1 keeps reversed entries and 2 to 5 drop
     * them. An empty log leaves the defaults.
     */
    @Override
    public CryptoParams getPaymentRecord(boolean useCardContext) throws PayappException, SEException, ApplicationNotFoundException,
            SECommunicationException, SEOpenException, CertificateException2, TransactionException {
        logger.trace("[getTransactionContext]");
        CryptoParams transactionContext = null;
        boolean mustThrowException = false;
        if (statusBytes != null) {
            try {
                if (configuration.isSimulated()) {
                    transactionContext = createDummyTransactionContext();
                } else {
                    int offlinePinVerification = (statusBytes[2] & 0xF0) >> 4;
                    transactionContext = new CryptoParams();
                    transactionContext.setTransactionResult(1);
                    if (offlinePinVerification == 1 || offlinePinVerification == 2 || offlinePinVerification == 3
                            || offlinePinVerification == 4 || offlinePinVerification == 5) {
                        // the context is taken from the last transaction
                        TransactionLog2[] logs;
                        if (offlinePinVerification == 1) {
                            logs = getTransactionLogs(1, false);
                        } else {
                            logs = getLogEntries(1);
                        }
                        // no stored transaction (null): the context keeps its defaults
                        if (logs != null) {
                            transactionContext.setAmount(logs[0].getAmountBytes());
                            transactionContext.setDate(logs[0].getDateBytes());
                            transactionContext.setCurrencyCode(logs[0].getCurrencyCode());
                            transactionContext.setTransactionType(logs[0].getTransactionType());
                        }
                    }
                    // Result 3 is set when the nibble is 0 and byte 0 has bit 0x80, when the
                    // nibble is 1, or when byte 0 has bit 0x08. The nibble mapping further down
                    // still runs afterwards, so for nibbles 2 to 5 it replaces this 3.
                    if (offlinePinVerification == 0 && (statusBytes[0] & ~0x7F) != 0
                            || (offlinePinVerification == 1 || (statusBytes[0] & 0x08) != 0)) {
                        transactionContext.setTransactionResult(3);
                    } else if (useCardContext) {
                        int[] iuroBytes = getIuroConfiguration();
                        int[] uiConfig = getCachedUiConfig();
                        int currencyCode;
                        try {
                            // The four hex characters from getCurrencyCode are parsed as a decimal
                            // number, so "0123" gives 123. An empty or unreadable value becomes
                            // -1, which the comparison below excludes.
                            String currencyString = getCurrencyCode();
                            if (!TextUtils.isEmpty(currencyString)) {
                                currencyCode = Integer.parseInt(currencyString);
                            } else {
                                currencyCode = -1;
                            }
                        } catch (SEException | PayappException e) {
                            currencyCode = -1;
                        } catch (Exception e) {
                            currencyCode = -1;
                        }
                        if ((statusBytes[1] & 0x10) == 0x10 && currencyCode != -1
                                && currencyCode == transactionContext.getCurrencyCode()) {
                            transactionContext.setTransactionResult(4);
                            return transactionContext;
                        }
                        // Precedence makes this (UI entry 0 is 1 or 2, and issuer-update entry 1
                        // is 1, and bit 0x04 of byte 0 is set) or bit 0x10 of byte 0 is set, so
                        // that last bit alone returns result 4.
                        if (uiConfig != null && (uiConfig[0] == 1 || uiConfig[0] == 2)
                                && (iuroBytes != null && iuroBytes[1] == 1 && (statusBytes[0] & 0x04) != 0)
                                || (statusBytes[0] & 0x10) != 0) {
                            transactionContext.setTransactionResult(4);
                            return transactionContext;
                        }
                    }
                    // Final mapping of the nibble: 5 gives 2, 2 gives 5, 3 gives 8 and 4 gives 7.
                    // Nibbles 0, 1 and values above 5 keep the result set earlier.
                    if (offlinePinVerification == 5) {
                        transactionContext.setTransactionResult(2);
                    } else if (offlinePinVerification == 2) {
                        transactionContext.setTransactionResult(5);
                    } else if (offlinePinVerification == 3) {
                        transactionContext.setTransactionResult(8);
                    } else if (offlinePinVerification == 4) {
                        transactionContext.setTransactionResult(7);
                    }
                }
            } catch (SEOpenException e) {
                closeConnectionQuietly();
                throw e;
            } catch (SECommunicationException e) {
                closeConnectionQuietly();
                throw e;
            } catch (SEException e) {
                closeConnectionQuietly();
                throw e;
            } catch (ApplicationNotFoundException e) {
                closeConnectionQuietly();
                throw e;
            } catch (CertificateException2 e) {
                closeConnectionQuietly();
                throw e;
            } catch (TransactionException e) {
                closeConnectionQuietly();
                throw e;
            } catch (Exception e) {
                // An unexpected exception becomes a PayappException with an empty message after
                // the connection is closed.
                mustThrowException = true;
            }
        } else {
            logger.warn("getStatus shall be called first!");
            if (configuration.isSimulated()) {
                transactionContext = createDummyTransactionContext();
            } else {
                transactionContext = new CryptoParams();
            }
        }
        if (mustThrowException) {
            closeConnectionQuietly();
            throw new PayappException("");
        }
        if (transactionContext != null) {
            logger.debug(new StringBuilder().append("Transaction result = ").append(ApduCommands.getTransactionOutputName(transactionContext.getTransactionResult())).toString());
        }
        return transactionContext;
    }

    /**
     * Reference 0 is not supported and yields an empty string. Reference 1 needs a 15-byte reply
     * with 10 at index 2 and returns its ten value bytes as 20 hex characters. Reference 2 needs a
     * 7-byte reply with 2 at index 2 and returns 4 hex characters. Status word 27272 only logs a
     * warning, and any other unexpected reply also returns an empty string. An unknown reference
     * throws.
     */
    @Override
    public String getLabel(int labelName) throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException,
            SEOpenException {
        boolean mustThrowException = false;
        logger.debug(new StringBuilder().append("[getStringData]").append(" - reference = ").append(ApduCommands.getDataStrName(labelName)).toString());
        String errorReason = "";
        String data = "";
        switch (labelName) {
            case 0:
                logger.info(new StringBuilder().append("The data ").append(ApduCommands.getDataStrName(labelName)).
                        append(" is not supported. Empty string returned.").toString());
                data = "";
                break;
            case 1: {
                byte[] response = ApduCommands.exchangeCommand(this, seConnection, "", true, "[getStringData]", false, true);
                int statusWord = SEConnectionFactory.getStatusWord(response);
                if (SEConnectionFactory.isSuccess(response) && response.length == 15 && response[2] == 10) {
                    byte[] data1 = new byte[10];
                    System.arraycopy(response, 3, data1, 0, 10);
                    data = HexUtils.bytesToHexSeparated(data1, "");
                } else if (statusWord == 27272) {
                    logger.warn("The data " + ApduCommands.getDataIntName(labelName) + " is not personalized.");
                }
                break;
            }
            case 2: {
                byte[] response = ApduCommands.exchangeCommand(this, seConnection, "", true, "[getStringData]", false, true);
                int statusWord = SEConnectionFactory.getStatusWord(response);
                if (SEConnectionFactory.isSuccess(response) && response.length == 7 && response[2] == 2) {
                    byte[] data2 = new byte[2];
                    System.arraycopy(response, 3, data2, 0, 2);
                    data = HexUtils.bytesToHexSeparated(data2, "");
                } else if (statusWord == 27272) {
                    logger.warn("The data " + ApduCommands.getDataIntName(labelName) + " is not personalized.");
                }
                break;
            }
            default:
                errorReason = "Unknown reference";
                mustThrowException = true;
                break;
        }
        if (mustThrowException) {
            closeConnectionQuietly();
            throw new PayappException(errorReason);
        }
        return data;
    }

    /**
     * Gets the Issuer Update Required Indicators.
     */
    @Override
    public int getIssuerUpdatesRequired() throws PayappException, SEException {
        // Builds a bit value rather than a flag; simulation returns 1. On a live card the base is
        // 36 when issuer approval is required; otherwise it is 36 if bit 0x02 of byte 0 is set and
        // 0 if not. 0x21 is then OR-ed in under the condition below. Example: base 0 gives 0 |
        // 0x21 = 33, and base 36 gives 0x24 | 0x21 = 0x25 = 37, so live results are 0, 33, 36 or
        // 37.
        int iuroValue = 1;
        logger.trace("[getIssuerUpdatesRequired]");
        if (!configuration.isSimulated()) {
            // A null statusBytes only logs here. isIssuerApprovalRequired then answers false, the
            // base becomes 0 and the final OR is skipped, but the configuration reads below still
            // run.
            if (statusBytes == null) {
                logger.warn("getStatus shall be called first!");
            }
            if (!isIssuerApprovalRequired()) {
                logger.trace("[isIssuerUpdateRequired]");
                boolean updateRequired;
                if (configuration.isSimulated()) {
                    updateRequired = true;
                } else if (statusBytes == null) {
                    logger.warn("getStatus shall be called first!");
                    updateRequired = false;
                } else if ((statusBytes[0] & 0x02) != 0) {
                    updateRequired = true;
                } else {
                    updateRequired = false;
                }
                logger.debug("isRequired = " + updateRequired);
                if (!updateRequired) {
                    iuroValue = 0;
                } else {
                    iuroValue = 36;
                }
            } else {
                iuroValue = 36;
            }
            int[] iuroDetails = getIuroConfiguration();
            int[] uiConfig = getCachedUiConfig();
            // Grouped as in getPaymentRecord: bit 0x10 of byte 0 alone is enough to add 0x21.
            if (statusBytes != null && ((uiConfig != null && (uiConfig[0] == 1 || uiConfig[0] == 2) && iuroDetails != null
                    && iuroDetails[1] == 1 && (statusBytes[0] & 0x04) != 0) || (statusBytes[0] & 0x10) != 0)) {
                iuroValue |= 0x21;
            }
        }
        logger.debug(new StringBuilder().append("updateRequired = ").append(iuroValue).toString());
        return iuroValue;
    }

    /**
     * Reads up to limit records (0 for all), leaving reversed entries out.
     */
    @Override
    public TransactionLog2[] getLogEntries(int limit) throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException,
            CertificateException2, TransactionException {
        return getTransactionLogs(limit, true);
    }

    /**
     * Simulation answers true. A live card needs statusBytes and answers true only when bit 0x20
     * of byte 1 is set, the same bit that initialize reports as 40 under reservationCheck.
     */
    @Override
    public boolean isIssuerApprovalRequired() {
        boolean approvalRequired = true;
        logger.trace("[isIssuerApprovalRequired]");
        if (!configuration.isSimulated()) {
            if (statusBytes == null) {
                logger.warn("getStatus shall be called first!");
                approvalRequired = false;
            } else if ((statusBytes[1] & 0x20) == 0) {
                approvalRequired = false;
            }
        }
        logger.debug(new StringBuilder().append("isRequired = ").append(approvalRequired).toString());
        return approvalRequired;
    }

    /**
     * Ten feature numbers are reported as supported and every other number is not; the card is not
     * contacted.
     */
    @Override
    public boolean isSupported(int feature) {
        boolean supported;
        switch (feature) {
            case 1:
            case 3:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 16:
                supported = true;
                break;
            default:
                supported = false;
                break;
        }
        return supported;
    }

    @Override
    public CryptoParams getPaymentInfo() throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException,
            CertificateException2, TransactionException {
        return getPaymentRecord(false);
    }

    /**
     * Value 1 sets bit 0x80 of byte 3 and any other value clears it, with bytes 0 to 2 zeroed;
     * getApplicationRestriction reads the same bit. Every failure closes the connection, and
     * exceptions outside the listed types become a PayappException carrying the original message.
     */
    @Override
    public void setApplicationRestriction(int applicationStatus)
            throws ApplicationNotFoundException, SECommunicationException, SEOpenException, PayappException, SEException {
        try {
            logger.trace("[setApplicationRestriction]");
            byte[] cdiBytes = clearHeaderBytes(readStatusBytes());

            String commandHeader;
            if (applicationStatus == 1) {
                cdiBytes[3] |= 0x80; // block
                commandHeader = "" + ApduCommands.withLengthPrefix(HexUtils.bytesToHexSeparated(cdiBytes, ""));
            } else {
                cdiBytes[3] &= 0x7F; // unblock
                commandHeader = "" + ApduCommands.withLengthPrefix(HexUtils.bytesToHexSeparated(cdiBytes, ""));
            }
            if (!SEConnectionFactory.isSuccess(ApduCommands.exchangeCommand(this, seConnection, commandHeader, true, "[setApplicationRestriction]", false, false))) {
                closeConnectionQuietly();
                throw new PayappException(new StringBuilder().append("Error in ").append("[setApplicationRestriction]").
                        append(" : Status word != 0x9000").toString());
            }
        } catch (SEOpenException eouc) {
            closeConnectionQuietly();
            throw eouc;
        } catch (SECommunicationException eouc) {
            closeConnectionQuietly();
            throw eouc;
        } catch (SEException eouc) {
            closeConnectionQuietly();
            throw eouc;
        } catch (ApplicationNotFoundException eouc) {
            closeConnectionQuietly();
            throw eouc;
        } catch (Exception e) {
            closeConnectionQuietly();
            throw new PayappException("Error : " + e.getMessage());
        }
    }

    /**
     * Reads the card-detail record; simulation fills three fixed values. On a live card the reply
     * without its status word is decrypted when ICC key data is set and stored in hex through
     * setLabel. It is then searched for the configured additional tags and for the five position
     * paths. An expired session key on a refused reply raises TransactionException; other failures
     * close the connection and throw PayappException.
     */
    @Override
    public CardInfo2 getCardDetails() throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException,
            CertificateException2, TransactionException {
        logger.trace("[getCardDetails]");
        logger.info("The parameter profileParameters[0] of the configuration is used and optionally additionalCardDetailsTags");
        CardInfo2 balance = new CardInfo2();
        boolean mustThrowException;
        String errorReason;
        if (configuration.isSimulated()) {
            balance.setExpiryDate("");
            balance.setCardType("08/12");
            balance.setIssuerCode("123");
            errorReason = "";
            mustThrowException = false;
        } else {
            checkSessionKey();
            byte[] responseData = ApduCommands.exchangeCommand(this, seConnection, "", true, "[getCardDetails]", false, true);
            if (SEConnectionFactory.isSuccess(responseData) && (responseData.length > 2)) {
                // remove the status word from the response
                byte[] data = new byte[responseData.length - 2];
                System.arraycopy(responseData, 0, data, 0, data.length);
                if (secureChannel.getIccData() != null) {
                    byte[] sessionKey = secureChannel.getSessionKey();
                    if (sessionKey == null) {
                        // no session key: so consider the secure messaging is not performed
                        throw new CertificateException2("SessionKey is missing");
                    }
                    // decrypt the data before parsing it
                    responseData = data = secureChannel.decryptMessage(sessionKey, data);
                }
                balance.setLabel(HexUtils.bytesToHexSeparated(data, ""));
                try {
                    String[] additionalCardDetailsTags = configuration.getTags();
                    // Each configured additional tag gets its value or an empty string, in
                    // configuration order. A parse error only logs a warning and leaves the
                    // supported AIDs unset.
                    if (additionalCardDetailsTags != null && additionalCardDetailsTags.length > 0) {
                        String[] additionalTlvValues = new String[additionalCardDetailsTags.length];
                        // these tags may not exist in the unprotected TLV data
                        String[] inTlvValues = RecordParser.extractValues(new BerTlvReader(data), 0, additionalCardDetailsTags);
                        if (inTlvValues != null) {
                            for (int i = 0; i < additionalTlvValues.length; i++) {
                                additionalTlvValues[i] = "";
                                if (inTlvValues[i] != null) {
                                    additionalTlvValues[i] = inTlvValues[i];
                                }
                            }
                        } else {
                            for (int i = 0; i < additionalTlvValues.length; i++) {
                                additionalTlvValues[i] = "";
                            }
                        }
                        balance.setSupportedAids(additionalTlvValues);
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    logger.warn(new StringBuilder().append("[getCardDetails]").
                            append(" - Error while retrieveing the additional tag values").toString());
                } catch (Exception e) {
                    logger.warn(new StringBuilder().append("[getCardDetails]").
                            append(" - Error while retrieveing the additional tag values").toString());
                }
                // Positions are parsed on the first call and cached. A parse failure keeps them
                // null, so the error is raised and the next call parses again.
                if (cardDetailPositions == null) {
                    try {
                        cardDetailPositions = extractCardDetailTags(configuration.getPositions()[0]);
                        errorReason = "";
                        mustThrowException = false;
                    } catch (ArrayIndexOutOfBoundsException e) {
                        cardDetailPositions = null;
                        errorReason = "Error while getting the TLV positions for the card details. Check the profile parameter 0.";
                        mustThrowException = true;
                    } catch (Exception e) {
                        cardDetailPositions = null;
                        errorReason = "Error while getting the TLV positions for the card details. Check the profile parameter 0.";
                        mustThrowException = true;
                    }
                } else {
                    errorReason = "";
                    mustThrowException = false;
                }

                if (cardDetailPositions != null) {
                    // This search runs on responseData. With ICC key data that is the decrypted
                    // body; otherwise it is the raw reply, still ending in its two status bytes.
                    String[] tlvValues = RecordParser.extractValues(new BerTlvReader(responseData), 0, cardDetailPositions);
                    if (tlvValues != null) {
                        if (tlvValues[0] != null && tlvValues[0].length() == 16) {
                            balance.setExpiryDate(ApduCommands.formatGroupedCode(tlvValues[0]));
                        }
                        // The first two hex pairs of a six-character value are swapped before
                        // decimalJoin, so "251231" becomes "1225".
                        if (tlvValues[1] != null && tlvValues[1].length() == 6) {
                            balance.setCardType(ApduCommands.decimalJoin(tlvValues[1].substring(2, 4) + tlvValues[1].substring(0, 2), "/"));
                        }
                        // A six-character value is three bytes turned into text with the platform
                        // default charset; a decoding failure leaves an empty string.
                        if (tlvValues[3] != null && tlvValues[3].length() == 6) {
                            String cvcString = "";
                            try {
                                cvcString = new String(HexUtils.hexToBytes(tlvValues[3]));
                            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                                // do nothing: cvcString is empty
                            } catch (Exception e) {
                                // do nothing: cvcString is empty
                            }
                            balance.setIssuerCode(cvcString);
                        }
                        if (tlvValues[4] != null) {
                            String nameString = "";
                            try {
                                nameString = new String(HexUtils.hexToBytes(tlvValues[4]));
                            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                                // do nothing: empty name
                            } catch (Exception e) {
                                // do nothing: empty name
                            }
                            balance.setCardholderName(nameString);
                        }
                    } else {
                        errorReason = new StringBuilder("").append("[getCardDetails]").
                                append(" : ").append("The card details could not be found in the card layout description.").toString();
                        mustThrowException = true;
                    }
                }
            } else {
                if (PinCipher.isSecurityError(responseData)) {
                    throw new TransactionException("Session key is expired");
                }
                errorReason = new StringBuilder().
                        append("Unexpected APDU response ").append(HexUtils.bytesToHexSeparated(responseData, "")).toString();
                mustThrowException = true;
            }
        }
        if (mustThrowException) {
            closeConnectionQuietly();
            throw new PayappException(errorReason);
        }
        return balance;
    }

    /**
     * Simulation formats a fixed six-byte amount. A live reply must be 11 bytes with 6 at index 2,
     * and its six bytes from index 3 are formatted by BcdFormatter. Anything else closes the
     * connection and throws.
     */
    @Override
    public String getOfflineBalance() throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException,
            SEOpenException {
        String offlineBalance = null;
        boolean mustThrowException = false;
        logger.trace("[getOfflineBalance]");
        String errorReason = null;
        if (configuration.isSimulated()) {
            offlineBalance = BcdFormatter.formatAmount(new byte[]{0x00, 0x00, 0x00, 0x01, 0x11, 0x11});
        } else {
            byte[] offlineResp = ApduCommands.exchangeCommand(this, seConnection, "", true, "[getOfflineBalance]", false, true);
            if (SEConnectionFactory.isSuccess(offlineResp) && offlineResp.length == 11 && offlineResp[2] == 6) {
                byte[] bnumber = new byte[6];
                System.arraycopy(offlineResp, 3, bnumber, 0, 6);
                offlineBalance = BcdFormatter.formatAmount(bnumber);
            } else {
                errorReason = new StringBuilder().append("Unexpected APDU response ").append(HexUtils.bytesToHexSeparated(offlineResp, "")).toString();
                mustThrowException = true;
            }
        }
        if (mustThrowException) {
            closeConnectionQuietly();
            throw new PayappException(errorReason);
        }
        return offlineBalance;
    }

    /**
     * Reads the UI configuration record. A secure-messaging error raises TransactionException. The
     * body is decrypted when ICC key data is set, length-adjusted by fixUnprotectedData, and an
     * eight-character value is split into flags by parseFlags8. A missing tag, another length, a
     * refused reply or simulation all return null.
     */
    @Override
    public int[] getUiConfiguration() throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException,
            SEOpenException, CertificateException2, TransactionException {
        int[] uiConfig = null;
        logger.trace("[getUIConfiguration]");
        boolean mustThrowException;
        String errorReason;
        try {
            if (!configuration.isSimulated()) {
                checkSessionKey();
                byte[] response = ApduCommands.exchangeCommand(this, seConnection, "", true,
                        "[getUIConfiguration]", false, true);
                logger.debug("UIConfig : " + HexUtils.bytesToHexSeparated(response, ""));
                if (PinCipher.isSecurityError(response)) {
                    throw new TransactionException("Session key is expired");
                }
                if (SEConnectionFactory.isSuccess(response) && (response.length > 2)) {
                    byte[] data;
                    if (secureChannel.getIccData() != null) {
                        byte[] sessionKey = secureChannel.getSessionKey();
                        if (sessionKey == null) {
                            // no session key: so consider the secure messaging is not performed
                            throw new CertificateException2("SessionKey is missing");
                        }
                        byte[] encrypted = new byte[response.length - 2];
                        System.arraycopy(response, 0, encrypted, 0, encrypted.length);
                        // decrypt the data before parsing it
                        data = secureChannel.decryptMessage(sessionKey, encrypted);
                    } else {
                        data = new byte[response.length - 2];
                        System.arraycopy(response, 0, data, 0, data.length);
                    }
                    byte[] data1 = fixUnprotectedData(data);
                    // parse UI configuration
                    String[] uiConfigTlvValues = RecordParser.extractValues(new BerTlvReader(data1), 0, uiConfigTags);
                    if (uiConfigTlvValues != null && (uiConfigTlvValues[0] != null) && uiConfigTlvValues[0].length() == 8) {
                        uiConfig = ApduCommands.parseFlags8(uiConfigTlvValues[0]);
                    } else {
                        uiConfig = null;
                    }
                } else {
                    uiConfig = null;
                }
            } else {
                uiConfig = null;
            }
            errorReason = "";
            mustThrowException = false;
        } catch (SEOpenException eouc) {
            closeConnectionQuietly();
            throw eouc;
        } catch (SECommunicationException eouc) {
            closeConnectionQuietly();
            throw eouc;
        } catch (SEException eouc) {
            closeConnectionQuietly();
            throw eouc;
        } catch (ApplicationNotFoundException eouc) {
            closeConnectionQuietly();
            throw eouc;
        } catch (CertificateException2 ex) {
            closeConnectionQuietly();
            throw ex;
        } catch (TransactionException eouc) {
            closeConnectionQuietly();
            throw eouc;
        } catch (Exception ex) {
            errorReason = "" + ex;
            mustThrowException = true;
        }
        if (mustThrowException) {
            closeConnectionQuietly();
            throw new PayappException(errorReason);
        }
        return uiConfig;
    }

    @Override
    public RsaPublicKeyData getIccPublicKey() throws CertificateException2 {
        logger.trace("[getICCPublicKey]");
        return secureChannel.getIccData();
    }

    /**
     * Sets up the session key. ICC key data already in the cipher is reused if it validates;
     * otherwise two data objects are read through getDataValue, the second used as the exponent,
     * and installed. After validation, a card challenge is enciphered and sent with a length
     * prefix as the session-key request. Any failure clears the session key, closes the connection
     * quietly and throws CertificateException2; certificate errors lose their original message.
     */
    @Override
    public void reset() throws ApplicationNotFoundException, CertificateException2, SEException {
        boolean keyAlreadySet = true;
        try {
            logger.trace(new StringBuilder().append("[decryptCertificate]").append(" - START").toString());
            try {
                // check if a valid key is already set
                secureChannel.validateIccKey();
            } catch (CertificateException2 e) {
                keyAlreadySet = false;
            } catch (Exception e) {
                keyAlreadySet = false;
            }

            if (!keyAlreadySet) {
                logger.debug("Get ICC public key from payment applet.");
                byte[] responseData = getDataValue("");
                if (responseData == null || responseData.length == 0) {
                    throw new CertificateException2("Not supported for VMPA.");
                }
                byte[] exponent = getDataValue("");
                if (exponent == null || exponent.length == 0) {
                    throw new CertificateException2("Required data not found");
                }
                RsaPublicKeyData iccKeyData = new RsaPublicKeyData(exponent, responseData);

                iccKeyHolder.setIccPublicKey(iccKeyData);
                secureChannel.setContext(iccKeyHolder);
                secureChannel.setIccData(iccKeyData);
            } else {
                logger.debug("ICC Public key is already set.");

                RsaPublicKeyData iccKeyData = getIccPublicKey();
                iccKeyHolder.setIccPublicKey(iccKeyData);
                secureChannel.setContext(iccKeyHolder);
            }
            // throws a CertificateException2 if the key is not valid
            secureChannel.validateIccKey();

            // send the generate session key request
            byte[] requestBytes = secureChannel.encipherPin(generateChallenge());
            logger.trace("[generateSessionKey]");
            // The request is the template followed by the byte count in hex and then the
            // enciphered bytes in hex.
            String requestValue = "" + HexUtils.toHex(requestBytes.length) + HexUtils.bytesToHexSeparated(requestBytes, "");
            byte[] response = ApduCommands.exchangeCommand(this, seConnection, requestValue, true, "[generateSessionKey]", false, false);
            if (!SEConnectionFactory.isSuccess(response)) {
                throw new PayappException("Generate session key Error");
            }
            byte[] responseData = new byte[response.length - 2];
            System.arraycopy(response, 0, responseData, 0, responseData.length);
        } catch (CertificateException2 e) {
            close();
            closeConnection(false);
            throw new CertificateException2("No valid CA Key found. ");
        } catch (Exception e) {
            close();
            closeConnection(false);
            throw new CertificateException2("Error during certificate decryption process. " + e.toString());
        }
    }

    /**
     * Returns hex characters 6 to 9 of the whole reply, which are bytes 3 and 4. A refused reply
     * becomes SEOpenException with an empty message, and a reply shorter than five bytes throws
     * StringIndexOutOfBoundsException.
     */
    @Override
    public String getIssuerCountryCode() throws SEException, PayappException {
        try {
            byte[] resp = ApduCommands.exchangeCommand(this, seConnection, "", true, "[getIssuerCountryCode]", false, true);
            if (!SEConnectionFactory.isSuccess(resp)) {
                throw new SEOpenException("");
            }
            return HexUtils.bytesToHexSeparated(resp, "").substring(6, 10);
        } catch (SEOpenException se) {
            throw se;
        } catch (SECommunicationException see) {
            throw see;
        } catch (ApplicationNotFoundException ane) {
            throw ane;
        }
    }

    /**
     * Extracts the value the same way as getIssuerCountryCode. getPaymentRecord and
     * isIssuerUpdateRequiredDuringPayment compare this four-character value.
     */
    @Override
    public String getCurrencyCode() throws SEException, PayappException {
        try {
            byte[] resp = ApduCommands.exchangeCommand(this, seConnection, "", true, "[getCurrencyCode]", false, true);
            if (!SEConnectionFactory.isSuccess(resp)) {
                throw new SEOpenException("");
            }
            return HexUtils.bytesToHexSeparated(resp, "").substring(6, 10);
        } catch (SEOpenException se) {
            throw se;
        } catch (SECommunicationException see) {
            throw see;
        } catch (ApplicationNotFoundException ane) {
            throw ane;
        }
    }

    /**
     * Reads the issuer-update configuration much as getUiConfiguration reads the UI record. It
     * checks for the secure-messaging error on the processed body as well as on a refused reply,
     * and it requires a 20-character value for parseFlags20. Callers index the result up to entry
     * 9; a missing tag, a refused reply or simulation give null.
     */
    @Override
    public int[] getIuroConfiguration() throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException,
            SEOpenException, CertificateException2, TransactionException {
        int[] iuroConfig = null;
        logger.trace("[getIUROConfiguration]");
        boolean mustThrowException;
        String errorReason;
        try {
            if (!configuration.isSimulated()) {
                byte[] response = ApduCommands.exchangeCommand(this, seConnection, "", true, "[getIUROConfiguration]", false, true);
                if (SEConnectionFactory.isSuccess(response) && (response.length > 2)) {
                    byte[] data;
                    if (secureChannel.getIccData() != null) {
                        byte[] sessionKey = secureChannel.getSessionKey();
                        if (sessionKey == null) {
                            // no session key: so consider the secure messaging is not performed
                            throw new CertificateException2("SessionKey is missing");
                        }
                        byte[] encrypted = new byte[response.length - 2];
                        System.arraycopy(response, 0, encrypted, 0, encrypted.length);
                        // decrypt the data before parsing it
                        data = secureChannel.decryptMessage(sessionKey, encrypted);
                    } else {
                        data = new byte[response.length - 2];
                        System.arraycopy(response, 0, data, 0, data.length);
                    }
                    byte[] data1 = fixUnprotectedData(data);
                    if (PinCipher.isSecurityError(data1)) {
                        throw new TransactionException("Session key is expired");
                    }
                    String[] iuroConfigTlvValues = RecordParser.extractValues(new BerTlvReader(data1), 0, issuerUpdateTags);
                    iuroConfig = iuroConfigTlvValues != null && iuroConfigTlvValues[0] != null && iuroConfigTlvValues[0].length() == 20
                            ? ApduCommands.parseFlags20(iuroConfigTlvValues[0]) : null;
                    errorReason = "";
                    mustThrowException = false;
                } else {
                    if (PinCipher.isSecurityError(response)) {
                        throw new TransactionException("Session key is expired");
                    }
                    mustThrowException = false;
                    errorReason = "";
                }
            } else {
                mustThrowException = false;
                errorReason = "";
            }
        } catch (SEOpenException eouc) {
            closeConnectionQuietly();
            throw eouc;
        } catch (SECommunicationException eouc) {
            closeConnectionQuietly();
            throw eouc;
        } catch (SEException eouc) {
            closeConnectionQuietly();
            throw eouc;
        } catch (ApplicationNotFoundException eouc) {
            closeConnectionQuietly();
            throw eouc;
        } catch (CertificateException2 ex) {
            closeConnectionQuietly();
            throw ex;
        } catch (TransactionException eouc) {
            closeConnectionQuietly();
            throw eouc;
        } catch (Exception ex) {
            errorReason = "" + ex;
            mustThrowException = true;
        }
        if (mustThrowException) {
            closeConnectionQuietly();
            throw new PayappException(errorReason);
        }
        return iuroConfig;
    }

    /**
     * Puts a new CardDetails into the shared cache on each successful read and fills a field only
     * when its tag has a non-empty value. A refused reply without a security error, or simulation,
     * returns whatever the cache already holds, which may be null or an earlier result.
     */
    @Override
    public CardDetails getUnprotectedCardDetail() throws SEException,
            PayappException, CertificateException2, TransactionException {
        logger.trace("[getUnprotectedCardDetail]");
        boolean mustThrowException;
        String errorReason;
        try {
            if (!configuration.isSimulated()) {
                checkSessionKey();
                byte[] response = ApduCommands.exchangeCommand(this, seConnection, "", true, "[getUnprotectedCardDetail]", false, true);
                if (SEConnectionFactory.isSuccess(response) && (response.length > 2)) {
                    byte[] data;
                    if (secureChannel.getIccData() != null) {
                        byte[] sessionKey = secureChannel.getSessionKey();
                        if (sessionKey == null) {
                            // no session key: so consider the secure messaging is not performed
                            throw new CertificateException2("SessionKey is missing");
                        }
                        byte[] encrypted = new byte[response.length - 2];
                        System.arraycopy(response, 0, encrypted, 0, encrypted.length);
                        // decrypt the data before parsing it
                        response = data = secureChannel.decryptMessage(sessionKey, encrypted);
                    } else {
                        data = new byte[response.length - 2];
                        System.arraycopy(response, 0, data, 0, data.length);
                    }
                    byte[] data1 = fixUnprotectedData(data);

                    if (PinCipher.isSecurityError(data1)) {
                        throw new TransactionException("Session key is expired");
                    }
                    (cachedUnprotectedDetails = new CardDetails()).setAid(HexUtils.bytesToHexSeparated(response, ""));
                    // One reader serves all the lookups below, and each lookup passes start offset
                    // 0.
                    BerTlvReader reader = new BerTlvReader(data1);
                    String[] labelValues = RecordParser.extractValues(reader, 0, appLabelTags);
                    if (labelValues != null && labelValues.length > 0 && !TextUtils.isEmpty(labelValues[0])) {
                        cachedUnprotectedDetails.setLabel(HexUtils.hexToAscii(labelValues[0]));
                    }
                    String[] panValues = RecordParser.extractValues(reader, 0, appPanTags);
                    if (panValues != null && panValues.length > 0 && !TextUtils.isEmpty(panValues[0])) {
                        cachedUnprotectedDetails.setPan(HexUtils.hexToAscii(panValues[0]));
                    }
                    String[] expiryValues = RecordParser.extractValues(reader, 0, appExpiryTags);
                    if (expiryValues != null && expiryValues.length > 0 && !TextUtils.isEmpty(expiryValues[0])) {
                        cachedUnprotectedDetails.setExpiry(expiryValues[0]);
                    }
                    String[] holderValues = RecordParser.extractValues(reader, 0, appCountryTags);
                    if (holderValues != null && holderValues.length > 0 && !TextUtils.isEmpty(holderValues[0])) {
                        cachedUnprotectedDetails.setHolderName(HexUtils.hexToAscii(holderValues[0]));
                    }
                    String[] bankCodeValues = RecordParser.extractValues(reader, 0, appCurrencyTags);
                    if (bankCodeValues != null && bankCodeValues.length > 0 && !TextUtils.isEmpty(bankCodeValues[0])) {
                        cachedUnprotectedDetails.setBankCode(bankCodeValues[0]);
                    }
                    String[] addressValues = RecordParser.extractValues(reader, 0, appAtcTags);
                    if (addressValues != null && addressValues.length > 0 && !TextUtils.isEmpty(addressValues[0])
                            && addressValues[0].length() == 12) {
                        // 4 bytes of IPv4 address followed by a 2 bytes port
                        byte[] ipBytes = HexUtils.hexToBytes(addressValues[0].substring(0, 8));
                        StringBuffer sb = new StringBuffer();
                        sb.append(String.valueOf(ipBytes[0] & 0xFF));
                        sb.append(".");
                        sb.append(String.valueOf(ipBytes[1] & 0xFF));
                        sb.append(".");
                        sb.append(String.valueOf(ipBytes[2] & 0xFF));
                        sb.append(".");
                        sb.append(String.valueOf(ipBytes[3] & 0xFF));
                        cachedUnprotectedDetails.setLanguage(sb.toString());
                        cachedUnprotectedDetails.setSerialNumber(String.valueOf(Integer.parseInt(addressValues[0].substring(8, 12), 16)));
                        sb.delete(0, sb.length());
                    }
                    String[] currencyValues = RecordParser.extractValues(reader, 0, appStatusTags);
                    if (currencyValues != null && currencyValues.length > 0 && !TextUtils.isEmpty(currencyValues[0])) {
                        cachedUnprotectedDetails.setCurrency(HexUtils.hexToAscii(currencyValues[0]));
                    }
                    String[] issuerValues = RecordParser.extractValues(reader, 0, appLimitTags);
                    if (issuerValues != null && issuerValues.length > 0 && !TextUtils.isEmpty(issuerValues[0])) {
                        cachedUnprotectedDetails.setIssuerName(HexUtils.hexToAscii(issuerValues[0]));
                    }
                    mustThrowException = false;
                    errorReason = "";
                } else {
                    if (PinCipher.isSecurityError(response)) {
                        throw new TransactionException("Session key is expired");
                    }
                    mustThrowException = false;
                    errorReason = "";
                }
            } else {
                mustThrowException = false;
                errorReason = "";
            }
        } catch (SEOpenException eouc) {
            closeConnectionQuietly();
            throw eouc;
        } catch (SECommunicationException eouc) {
            closeConnectionQuietly();
            throw eouc;
        } catch (SEException eouc) {
            closeConnectionQuietly();
            throw eouc;
        } catch (ApplicationNotFoundException eouc) {
            closeConnectionQuietly();
            throw eouc;
        } catch (CertificateException2 ex) {
            closeConnectionQuietly();
            throw ex;
        } catch (TransactionException eouc) {
            closeConnectionQuietly();
            throw eouc;
        } catch (Exception ex) {
            errorReason = "" + ex;
            mustThrowException = true;
        }
        if (mustThrowException) {
            closeConnectionQuietly();
            throw new PayappException(errorReason);
        }
        return cachedUnprotectedDetails;
    }

    @Override
    public PaymentAppConfig getConfig() {
        return configuration;
    }

    /**
     * Prepares the PPSE: selects it, reads its FCI, switches it to external mode when the mode
     * value is "02" (recording that in ppseExternalMode), then hides it. connectionState is forced
     * to 0 before open(), so the element is reopened and the payment applet selected again rather
     * than the call being skipped as already connected. Each failed step throws SEException, or
     * PayappException when the mode tag is missing.
     */
    @Override
    public void start() throws ApplicationNotFoundException, SECommunicationException, SEOpenException, SEException, PayappException, Exception {
        if (!SEConnectionFactory.isSuccess(ApduCommands.exchangeCommand(this, seConnection, "", true, "Select PPSE", false, true))) {
            throw new SEException("Not able to empty override ppse");
        }

        // This local shadows the statusBytes field, which start leaves untouched.
        byte[] statusBytes = ApduCommands.exchangeCommand(this, seConnection, "", true, "Get Device FCI", false, false);
        if (!SEConnectionFactory.isSuccess(statusBytes)) {
            throw new SEException("PPSE mode not found");
        }
        byte[] data = new byte[statusBytes.length - 2];
        System.arraycopy(statusBytes, 0, data, 0, data.length);
        String[] tlvValues = RecordParser.extractValues(new BerTlvReader(data), 0, ppseModeTags);
        if (tlvValues == null || tlvValues[0] == null) {
            throw new PayappException("PPSE mode not found");
        }
        if (tlvValues[0].compareTo("02") == 0) {
            // change PPSE mode to external mode
            if (!SEConnectionFactory.isSuccess(ApduCommands.
                    exchangeCommand(this, seConnection, "", true, "Change PPSE To ExternalMode", true, true))) {
                ppseExternalMode = false;
                throw new SEException("PPSE not able to change to external mode");
            }
            ppseExternalMode = true;
        }
        if (!SEConnectionFactory.isSuccess(ApduCommands.exchangeCommand(this, seConnection, "", true, "Hide PPSE", false, false))) {
            throw new SEException("Not able to hide ppse");
        }
        connectionState = 0;
        open();
    }

    /**
     * Reverses start: selects the PPSE, clears the override, switches back to internal mode only
     * when start recorded a switch, and reopens the payment applet the same way. A failed switch
     * back also clears the flag, so a later stop does not try again.
     */
    @Override
    public void stop() throws ApplicationNotFoundException, SECommunicationException, SEOpenException, SEException, PayappException, Exception {
        if (!SEConnectionFactory.isSuccess(ApduCommands.exchangeCommand(this, seConnection, "", true, "Select PPSE", false, false))) {
            throw new SEException("Not able to empty override ppse");
        }
        if (!SEConnectionFactory.isSuccess(ApduCommands.exchangeCommand(this, seConnection, "", true, "Empty override", false, false))) {
            throw new SEException("Not able to empty override ppse");
        }
        if (ppseExternalMode) {
            // change PPSE mode back to internal mode
            if (!SEConnectionFactory.isSuccess(ApduCommands.
                    exchangeCommand(this, seConnection, "", true, "Change PPSE To InternalMode", true, true))) {
                ppseExternalMode = false;
                throw new SEException("PPSE not able to change to external mode");
            }
            ppseExternalMode = false;
        }
        connectionState = 0;
        open();
    }

    /**
     * Removes only the session key from the cipher and leaves the connection open; reset calls it
     * on failure.
     */
    @Override
    public void close() {
        logger.trace("deleteSessionKeyForCommandEncipherment");
        secureChannel.clearSessionKey();
    }

    /**
     * Reads bit 0x80 of byte 3. Masking a sign-extended byte with ~0x7F gives -128 exactly when
     * that bit is set, so 0x85 gives 1 and 0x05 gives 0.
     */
    @Override
    public int getApplicationRestriction() throws ApplicationNotFoundException, SECommunicationException, SEOpenException, PayappException, SEException {
        logger.trace("[getApplicationRestriction]");
        return (readStatusBytes()[3] & ~0x7F) == -128 ? 1 : 0;
    }

    /**
     * Returns the current session key as hex, or null when the cipher holds none.
     */
    @Override
    public String getInfo() {
        logger.trace("getCommandEnciphermentSessionKey");
        byte[] sessionKey = secureChannel.getSessionKey();
        return sessionKey != null ? HexUtils.bytesToHexSeparated(sessionKey, "") : null;
    }
}
