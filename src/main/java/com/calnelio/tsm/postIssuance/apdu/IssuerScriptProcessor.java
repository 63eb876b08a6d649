/*
 * Runs a card session on the secure element in a fixed order. generateChipRequestData opens the
 * payment applet, sends GPO, reads the AFL records for PAN, PSN and both CDOLs, sends the first
 * GenerateAC and returns the result as a TLV string. processIssuerResponse then uses the CdolData
 * stored by that call to send the second GenerateAC with the issuer authentication data.
 * Separately, parseIssuerScripts turns a tag 72 script into CommandApdu objects, and
 * sendIssuerScripts sends them one by one, recording a command/status pair for each. The fields
 * connection, cdolData, cid, cvr and pairs carry state between these calls.
 */
package com.calnelio.tsm.postIssuance.apdu;

import android.text.TextUtils;

import com.app.shared.core.log.Logger;
import com.app.shared.core.log.LogManager;
import com.calnelio.tsm.apdu.commands.ApduCommands;
import com.calnelio.tsm.apdu.model.PaymentApplet;
import com.calnelio.tsm.b.records.RecordParser;
import com.calnelio.tsm.tlv.BerTlvReader;
import com.calnelio.tsm.util.HexUtils;
import com.calnelio.tsm.postIssuance.callback.StageCallback;
import com.calnelio.tsm.postIssuance.datastructure.BerTag;
import com.calnelio.tsm.postIssuance.exception.PipException;
import com.calnelio.tsm.postIssuance.exception.ProtocolException;
import com.calnelio.tsm.postIssuance.client.ProtocolParams;
import com.calnelio.tsm.postIssuance.util.PostIssuanceUtils;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnection;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnectionFactory;
import com.calnelio.tsm.secureElementLayer.protocol.SEException;

import java.util.HashMap;
import java.util.Vector;

/**
 * The Class IssuerScriptProcessor. Used to parse and send an expanded issuer script
 * and to run the Generate AC commands.
 */
public class IssuerScriptProcessor {
    /* SE connection, opened when sending issuer scripts if none was given */
    private SEConnection connection = null;
    /**
     * Opened by generateChipRequestData. Every GPO, record read and GenerateAC exchange passes
     * through it together with connection.
     */
    private PaymentApplet appletConnection = null;
    /**
     * Passed to CdolData and also placed in the transaction data as the 9F37 value.
     */
    private String sessionId;
    /**
     * Set by generateChipRequestData from the read records. processIssuerResponse builds CDOL2
     * from it, so that method must run after a successful generateChipRequestData on the same
     * instance.
     */
    private CdolData cdolData;
    /**
     * Given to the CdolData created in readRecord. It stays null unless setListener is called
     * before generateChipRequestData.
     */
    private ProtocolParams listener;
    /**
     * CVR bytes cut from an IAD. Set after the first GenerateAC only when the CID is not 80, and
     * overwritten by the second GenerateAC.
     */
    private BerTag cvr = null;
    /**
     * CLA+INS+status pairs from the last sendIssuerScripts run. A new vector is created only when
     * that run has at least one command.
     */
    private Vector pairs;
    /**
     * CID hex from the first GenerateAC. It is empty before that call and null if the response had
     * no 9F27; isOnline treats both as not online.
     */
    private String cid = "";
    private final Logger logger = LogManager.getLogger(IssuerScriptProcessor.class);
    private StageCallback stageCallback;
            
    /**
     * Instantiates a new IssuerScriptProcessor.
     * 
     * @param connection
     *            the connection
     * @param applet
     *            the applet
     * @param sessionId
     *            the sessionId
     * @param config
     *            the StageCallback
     */
    public IssuerScriptProcessor(SEConnection connection, PaymentApplet applet, String sessionId, StageCallback config) {
        // Null arguments are only logged, not rejected. sendIssuerScripts opens a connection when
        // none is given, while generateChipRequestData refuses to run without one.
        if (connection == null) {
            logger.debug("SE connection is null!");
        }
        
        if (applet == null) {
            logger.debug("Payment Applet connection is null!");
        }
        this.connection = connection;
        this.appletConnection = applet;
        this.sessionId = sessionId;
        this.stageCallback = config;
    }

    /**
     * Reads the records listed in the AFL of the GPO response and extracts
     * the CDOL data from them.
     * 
     * @return the CDOL data
     * @throws PipException
     *             the p exception
     */
    private CdolData readRecord(byte[] gpoRsp) throws PipException {
        CdolData cdolData = null;
        
        try {
            logger.info("Read Record");
            Vector recordsList = new Vector();
            // Paths into the GPO response template 77. Tag 94 holds the AFL. Tag 82 is stored as
            // the terminal type and later fills the AIP field of the transaction data.
            String tags[] = {"/77/94", "/77/82"};
            
            String[] parsedData = parseTags(gpoRsp, tags);
            String aflTag = parsedData[0];
            String terminalTypeTag = parsedData[1];
            
            // Any PipException raised inside this try, here or from the record loop, is caught by
            // the outer catch (Exception) and wrapped again through throwError. The final message
            // therefore carries the error prefix twice.
            if (aflTag == null) {
                throwError("AFL is null");
            }

            // Records come back as hex strings. With an empty list no CdolData is created, and the
            // null check after the loop fails.
            recordsList = PostIssuanceUtils.readAflRecords(appletConnection, connection, aflTag);
            if (recordsList.size() > 0) {
                cdolData = new CdolData(sessionId, listener);
                cdolData.setTerminalType(terminalTypeTag);
            }

            // Extract the missing data from records
            for (int i = 0; i < recordsList.size(); i++) {
                try {
                    String record = (String) recordsList.elementAt(i);
                    byte[] readRecResp = HexUtils.hexToBytes(record);
                    // Drops the first byte of each record before the tag search. A record that
                    // decodes to zero bytes makes this size negative, and the catch (Exception)
                    // turns that into a retrieval error.
                    byte[] recordDataTlv = new byte[readRecResp.length - 1];
                    System.arraycopy(readRecResp, 1, recordDataTlv, 0, recordDataTlv.length);
                    extractRecordFields(cdolData, recordDataTlv);
                    
                    // Records are read in AFL order, and reading stops at the first record after
                    // which all of these values are set. Later records are not parsed.
                    if (!TextUtils.isEmpty(cdolData.getPan()) && !TextUtils.isEmpty(cdolData.getPsn()) && 
                            !TextUtils.isEmpty(cdolData.getCdol1()) && !TextUtils.isEmpty(cdolData.getCdol2())) {
                        logger.debug("PAN PSN, CDOL1 and CDOL2 are updated");
                        cdolData.getCdol1();
                        break;
                    }
                } catch (ArrayIndexOutOfBoundsException aioobe) {
                    logger.error("GPO answer processing error. Suspect array format issue.");
                    throwError("(ERROR) Retrieving Transaction Related Data");
                } catch (Exception e) {
                    logger.error("GPO answer processing error");
                    throwError("(ERROR) Retrieving Transaction Related Data");
                }
            }
            
            if (cdolData == null) {
                throwError("Transaction Related Data is null");
            }
        } catch (SEException e) {
            logger.error("SE layer issues.");
            throwError(e.toString());
        } catch (Exception ex) {
            throwError(ex.toString());
        }
        
        return cdolData;
    }

    /**
     * Throw PipException.
     * 
     * @param msg
     *            the msg
     * @throws PipException
     *             the pip exception
     */
    private static void throwError(String msg) throws PipException {
        // A null message becomes empty, so the fixed prefix is always present.
        if (msg == null) {
            msg = "";
        }
        throw new PipException("Error while retrieving data from applet. " + msg);
    }

    /**
     * Checks for success.
     * 
     * @param byte[]
     *            the response of APDU command
     * @param msg
     *            the optional message if error is to be thrown with
     * @throws PipException
     *             the pip exception if not success
     */
    private static void checkSuccess(byte[] responseApdu, String msg) throws PipException {
        // A null response counts as failure, and the caller's text becomes the exception message.
        if (responseApdu == null || !SEConnectionFactory.isSuccess(responseApdu)) {
            throw new PipException(msg);
        }
    }

    /**
     * Extract data from read record response.
     * 
     * @param cdolData
     *            the cdol data holder
     * @param rrBytes
     *            the read record response bytes
     * @return always false
     * @throws NullPointerException
     * 
     * @throws Exception
     */
    private boolean extractRecordFields(CdolData cdolData, byte[] rrBytes) throws NullPointerException, Exception {
        boolean status = false;
        // PAN, PSN, CDOL1 and CDOL2 are searched in the record. Each value found overwrites the
        // holder, while a missing one leaves any value from an earlier record in place.
        String tags[] = {"/5A", "/5F34", "/8C", "/8D"};
        
        try {
            String parsedData[] = parseTags(rrBytes, tags);
            
            if (parsedData != null) {
                if (parsedData[0] != null) {
                    logger.debug("PAN found");
                    cdolData.setPan(parsedData[0]);
                }
                
                if (parsedData[1] != null) {
                    logger.debug("PSN found");
                    cdolData.setPsn(parsedData[1]);
                }
                
                if (parsedData[2] != null) {
                    logger.debug("CDOL1=" + parsedData[2]);
                    cdolData.setCdol1(parsedData[2]);
                }
                
                if (parsedData[3] != null) {
                    logger.debug("CDOL2=" + parsedData[3]);
                    cdolData.setCdol2(parsedData[3]);
                }

            }
        } catch (NullPointerException npe) {
            throw npe;
        } catch (Exception e) {
            throw e;
        }
        return status;
    }

    /**
     * Send the command.
     * 
     * @param description
     *            the description of the command that is meant to execute
     * @param commandInstr
     *            the command to execute
     * @return the response
     * @throws PipException
     *             the pip exception
     */
    private byte[] sendApdu(String description, String commandInstr) throws PipException {
        byte[] responseApdu = null;
        logger.info(description);
        
        if (commandInstr == null) {
            throwError("No APDU to execute!");
        }
        
        // The PipException from checkSuccess is caught below and re-thrown through throwError.
        // Transport and status-word failures therefore both leave as a prefixed PipException, and
        // a returned value is always a successful response.
        try {
            responseApdu = ApduCommands.exchangeCommand(appletConnection, connection, commandInstr,
                                            false, description, false, false);
            checkSuccess(responseApdu, description);
        } catch (SEException e) {
            logger.error("Error from SE Layer");
            throwError(e.toString());
        } catch (PipException pe) {
            logger.error("Status word not expected");
            throwError(pe.toString());
        } catch (Exception e) {
            logger.error("Fail on sending apdu");
            throwError(e.toString());
        }
        
        return responseApdu;
    }

    /**
     * Callers index the result by the position of each path in tags and treat a null entry as not
     * found.
     */
    private static String[] parseTags(byte[] source, String[] tags) {
        BerTlvReader reader = new BerTlvReader(source);
        String[] parsedData = RecordParser.extractValues(reader, 0, tags);
                
        return parsedData;
    }
    
    /**
     * Send the GPO.
     * 
     * @return the response to the GPO
     * @throws PipException
     *             the pip exception
     */
    private byte[] sendGpo() throws PipException {        
        try {
            // A fixed GPO command. Its response must carry a success status word, or checkSuccess
            // throws.
            String cmd = "80A8000002830000";
            byte[] response = ApduCommands.exchangeCommand(appletConnection, connection, cmd, 
                                        false, "Send GPO", false, false);
            
            checkSuccess(response, "Send GPO");
            HexUtils.bytesToHexSeparated(response, "");
            return response;           
        } catch (PipException pe) {
            // A PipException passes through unchanged. Any other failure is wrapped with its
            // toString as the message.
            throw pe;
        } catch (Exception ex) {
            throw new PipException(ex.toString());
        }
    }

    public final Vector getPairs() {
        return pairs;
    }
    
    /**
     * Parse issuer script that received from server. The script is always
     * expected to start with tag 72.
     * @param expectedIssuerScriptTag
     * @param issuerScript
     * @return vector of CommandApdu
     * @throws ProtocolException
     * @throws Exception 
     */
    public final Vector parseIssuerScripts(int expectedIssuerScriptTag, byte[] issuerScript)
            throws ProtocolException, Exception {
        
        Vector commandApdus;

        try {
            // Parses the Issuer Script (tag 72)
            logger.debug("Expected issuer scipt tag: " + HexUtils.toHex(0x72));
            // ScriptParser rejects a script whose first byte is not 0x72. Otherwise it returns the
            // CommandApdu objects in script order.
            commandApdus = ScriptParser.parseScript(0x72, issuerScript);
            if (commandApdus != null) {
                int nbC_APDUs = commandApdus.size();

                logger.debug("Nmbr of APDUs: " + nbC_APDUs);
            } else {
                logger.debug("C-APDU List empty");
            }
        } catch (ProtocolException pe) {
            // Both handlers only log and rethrow, so the caller receives the original exception.
            logger.debug("APDU Parsing exception, format not expected: ", pe);
            throw pe;
        } catch (Exception e) {
            logger.debug("APDU Parsing exception: ", e);
            throw e;
        }
        return commandApdus;
    }
    
    /**
     * Sets the protocol listener.
     * 
     * @param listener
     *            the protocol listener
     */
    public final void setListener(ProtocolParams listener) {
        this.listener = listener;
    }
    
    /**
     * Send Issuer Scripts
     *
     * @param commandApdus
     * @throws PipException
     *             the pip exception
     */
    public final void sendIssuerScripts(Vector commandApdus) throws PipException {
        // Reset for each command. The catch blocks read it to choose between reporting the status
        // word and reporting the exception text.
        byte[] responseApdu = null;
        /*
         * 1.    Sends each C-APDU to the smart card
         * 2.    Stops at the first command that does not receive a successful response
         */
        int currentApdu = 0;
        
        try {
            try {
                // Opens a connection only when none was given. The new connection is kept in the
                // field, once open, and reused by later calls.
                if (connection == null) {
                    SEConnection opened = SEConnectionFactory.getInstance(null);
                    opened.open();
                    connection = opened;
                }
            } catch (SEException e) {
                logger.debug("Exception while opening SE, suspect se problem " + e);
                throw e;
            } catch (Exception e) {
                logger.debug("Exception while opening SE " + e);
                throw e;
            }

            if (commandApdus != null && commandApdus.size() > 0) {
                pairs = new Vector();
            }
            
            // A null vector fails here and ends as a PipException naming APDU[0], because
            // currentApdu is still 0.
            for (int i = 0; i < commandApdus.size(); i++) {
                CommandApdu capdu = (CommandApdu) commandApdus.elementAt(i);
                String strCAPpair = null;
                StringBuffer buffer;
                
                // One-based and incremented before sending, so error messages name the position of
                // the command that failed.
                currentApdu++;
                responseApdu = null;
                logger.debug("APDU Command number " + currentApdu + "/" + commandApdus.size());
                if (connection != null) {
                    responseApdu = connection.exchangeData(capdu.getData());
                } else {
                    continue;
                }
                
                // Extract R-APDU
                strCAPpair = HexUtils.bytesToHexSeparated(responseApdu, "");
                byte[] sentApdu = capdu.getData();
                // Each pair is the CLA and INS of the sent command followed by the last four hex
                // digits of the response, which is the status word. For example, a command
                // starting 84 24 answered with 9000 gives 84249000.
                buffer = new StringBuffer();
                buffer.append(HexUtils.toHexByte(sentApdu[0]));
                buffer.append(HexUtils.toHexByte(sentApdu[1]));
                buffer.append(strCAPpair.length() > 4 ? strCAPpair.substring(strCAPpair.length() - 4) : strCAPpair);
                // The pair is recorded before the status check, so a failing command also appears
                // in pairs.
                pairs.addElement(buffer.toString());
                logger.debug("APDU Pair[" + currentApdu + "]" + buffer.toString());

                // Any non-success status stops the run. The PipException thrown next is caught by
                // the catch (Exception) handler and rebuilt with the status word, since
                // responseApdu is set.
                if (SEConnectionFactory.isSuccess(responseApdu)) {
                    continue; //process next responseApdu
                }

                // Different than  '9000'
                throw new PipException("APDU[" + currentApdu
                        + "] failed with SW: "
                        + SEConnectionFactory.getStatusWord(responseApdu) + "!");
            }
        } catch (SEException e) {
            logger.debug("Exception while opening SE, suspect se problem " + e);
            throw new PipException ("APDU[" + currentApdu + "] failed" + (responseApdu == null ? ": " + e : " with SW: " + HexUtils.toHex(SEConnectionFactory.getStatusWord(responseApdu))) + "!");
        } catch (Exception ex) {
            logger.debug("Exception on sending issuer scripts " + ex);
            throw new PipException ("APDU[" + currentApdu + "] failed" + (responseApdu == null ? ": " + ex : " with SW: " + HexUtils.toHex(SEConnectionFactory.getStatusWord(responseApdu))) + "!");
        }
    }

    /**
     * Process issuer response. Sent 2nd generate AC
     * 
     * @param IAD
     *            the issuer authentication data
     * @param arcBytes
     *            the authorization response code value to determine the data
     *            tag that requires initialization
     * @return true, if successful
     * @throws PipException
     *             the pip exception
     */
    public final boolean processIssuerResponse(String IAD, byte arcBytes) throws PipException {
        boolean status = false;
        String strAuthorizedCode = null;
        String command = null;
        logger.debug("Process according to server's response ");
        // arcBytes is sign-extended, so this is -128 for any byte with the top bit set and 0
        // otherwise. For example, 0xC0 gives 0xFFFFFFC0 & 0xFFFFFF80 = -128.
        int appPriIndicator = arcBytes & ~0x7F;
        
        try {
            // The top bit takes precedence and selects the first ARC value with P1 40. Only when
            // it is clear does bit 0x40 select the second value with P1 00.
            if (appPriIndicator == -128) { // highest bit of the ARC byte is set
                strAuthorizedCode = "3030";
                command = PostIssuanceUtils.replaceFirstOccurrence("80AEXX00", "XX", "40");
            } else if ((arcBytes & 0x40) == 0x40) {
                strAuthorizedCode = "3035";
                command = PostIssuanceUtils.replaceFirstOccurrence("80AEXX00", "XX", "00");
            }

            // IAD is hex text, so 16 characters is the 8-byte minimum; the reported length is
            // halved, so 14 characters reports 7. A null IAD raises a NullPointerException here
            // that this method does not convert.
            if (IAD.length() < 16) {
                throw new PipException("(ERROR) Invalid Issuer Authentication Data length. Expected 8\ufffd16 bytes. Actual length =" + (IAD.length()/2));
            }
            
            // Uses cdolData from generateChipRequestData. The command becomes the header, the
            // length-prefixed CDOL2 data and a trailing Le of 00.
            String cdol2Data = CdolData.buildCdol2(cdolData, IAD, strAuthorizedCode);
            
            logger.debug("IAD=" + IAD);
            logger.debug("arc=" + strAuthorizedCode);
           
            command += PostIssuanceUtils.withLengthPrefix(cdol2Data);
            command += "00"; // Append the expected Length

            logger.info("Second GenerateAC");
            try {
                byte[] response = ApduCommands.exchangeCommand(appletConnection, connection, 
                        command, false, "Second GenerateAC", false, false);               
                
                // A failing status word returns false rather than throwing, and cvr keeps its
                // earlier value.
                if (response == null || !SEConnectionFactory.isSuccess(response)) {
                    return false;                
                }                             
                
                String ac = HexUtils.bytesToHexSeparated(response, "");
                String history = command + "\\r\\n" + ac;

                String tags[] = {"/77/9F10"};
                String parsedTag[] = parseTags(response, tags);

                String iad = parsedTag[0];
                
                if (iad == null) {
                    // throwError's PipException is caught by the catch (Exception) below and
                    // wrapped again with its toString.
                    throwError("Issuer Application Data is empty!");
                }
                
                // Skip the first 2 bytes of the IAD and take the next 6 bytes as the CVR
                byte[] iadBytes = new byte[6];
                // Overwrites any CVR taken after the first GenerateAC. An IAD shorter than 8 bytes
                // makes arraycopy throw, and that ends as a PipException.
                System.arraycopy(HexUtils.hexToBytes(iad), 2, iadBytes, 0, 6);
                cvr = BerTag.parse(iadBytes);
                

                logger.debug("CVR=" + cvr.getValue());
                // The result is true only when isBit2 of the CVR is clear. isBit3Second affects
                // only the log.
                if (cvr.isBit2()) {                                        
                    logger.debug("b3 Issuer Authentication Failed!");
                } else {
                    if (cvr.isBit3Second()) {                                           
                        logger.debug("b4 Fake Lock (Go Online on Next Transaction) is set");
                    } 
                    status = true;                
                }
                
            } catch (SEException e) {
                logger.error("Suppects the problem is coming from SE");
                throw new PipException(e.toString());
            } catch (Exception ex) {
                logger.error("2nd generation AC error.");
                throw new PipException(ex.toString());
            } 
        } catch (PipException pe) { 
            throw pe;
        } 
        
        return status;
    }

    /**
     * Generate chip request data.
     * 
     * @return the chip request data
     * @throws PipException
     * @throws Exception 
     */
    public final String generateChipRequestData() throws PipException, Exception {
        String chipRequestData = null;
        
        try {
            logger.info("Generate Chip Request Data");
            try {
                // A missing connection is caught by the catch (Exception) below, so its message
                // also gets the applet-connection prefix. Unlike sendIssuerScripts, this method
                // opens no connection.
                if (connection == null) {
                    throw new PipException("(ERROR) Failed to open SE Connection.");
                }
                appletConnection.open();
            } catch (SEException e) {
                logger.error("Suppects the problem is coming from SE");
                throw new PipException("(ERROR) Failed to open Payment Applet connection." + e.toString());
            } catch (Exception ex) {
                logger.error("Select applet error.");
                throw new PipException("(ERROR) Failed to open Payment Applet connection." + ex.toString());
            }
            
            // The order is required. GPO supplies the AFL for readRecord, and the read records
            // supply CDOL1 for the first GenerateAC. sendGpo, readRecord and sendApdu each throw
            // PipException on failure, so later steps run only after success.
            byte[] response = sendGpo();
            cdolData = readRecord(response);
            String cdol1 = CdolData.buildCdol1(cdolData);
            
            cdol1 = PostIssuanceUtils.withLengthPrefix(cdol1);
            
            StringBuffer command = new StringBuffer();
            // P1 80 is fixed for the first GenerateAC, whereas the second takes its P1 from the
            // ARC.
            command.append("80AE8000");
            command.append(cdol1);
            command.append("00");

            response = sendApdu("First GenerateAC", command.toString());
            
            TransactionData transData = new TransactionData();
            transData.setPan(cdolData.getPan());
            transData.setPsn(cdolData.getPsn());
            transData.setAip(cdolData.getTerminalType());
            // Terminal values are looked up in the CDOL1 map by tag. A tag missing from the map
            // leaves that field null in the TLV.
            HashMap mapCdol1 = cdolData.getCdol1Values();
            if (mapCdol1 == null) {
                throw new PipException("CDOL1 is empty!");
            }
            transData.setAmount((String) mapCdol1.get("9F02"));
            transData.setDate((String) mapCdol1.get("9A"));
            transData.setTvr((String) mapCdol1.get("95"));
            transData.setTransactionType((String) mapCdol1.get("9C"));
            transData.setCurrency((String) mapCdol1.get("5F2A"));
            transData.setCountryCode((String) mapCdol1.get("9F1A"));
            transData.setUnpredictableNumber(sessionId);
              
            String tags[] = {"/77/9F26", "/77/9F27", "/77/9F10", "/77/9F36"};

            // Failures from here on are only logged. The method returns null if toTlv was not
            // reached, and returns the built TLV otherwise.
            try {
                String parsedData[] = parseTags(response, tags);

                if (parsedData != null) {
                    if (parsedData[0] != null) {
                        logger.debug("AC=" + parsedData[0]);
                        transData.setAc(parsedData[0]);                  
                    }
                    
                    if (parsedData[1] != null) {
                        logger.debug("DATA_TAG_CID=" + parsedData[1]);
                        transData.setCid(parsedData[1]);
                    }
                    
                    if (parsedData[2] != null) {
                        logger.debug("DATA_TAG_IAD=" + parsedData[2]);
                        transData.setIad(parsedData[2]);
                    }
                    
                    if (parsedData[3] != null) {
                        logger.debug("DATA_TAG_ATC=" + parsedData[3]);
                        transData.setAtc(parsedData[3]);
                    }
                    chipRequestData = transData.toTlv();
                    cid = parsedData[1];
                    
                    // The CVR is taken from the first IAD only when the CID is not 80. An IAD
                    // under 8 bytes throws here after chipRequestData is set, so the TLV is still
                    // returned and cvr stays unchanged.
                    if (!isOnline() && parsedData[2] != null) {
                        byte[] cvrBytes = new byte[6];
                        System.arraycopy(HexUtils.hexToBytes(parsedData[2]), 2, cvrBytes, 0, 6);
                        cvr = BerTag.parse(cvrBytes);

                        logger.debug("CVR=" + cvr.getValue());
                    }
                }
            } catch (ArrayIndexOutOfBoundsException aioobe) {
                logger.debug("Processing chip request data issue=" + aioobe.toString());
            } catch (Exception e) {                
                logger.debug("Generate Chip Request Data Exception=" + e.toString());
            }
        } catch (PipException pe) {
            throw pe;
        } 
        return chipRequestData;
    }
    
    /**
     * Null until one of the GenerateAC steps sets it.
     */
    public final BerTag getCvr() {
        return cvr;
    }
    
    /**
     * True only when the first GenerateAC's CID hex is exactly 80. It is false before that call
     * and when no 9F27 was found.
     */
    public final boolean isOnline() {
        return "80".equals(cid);
    }    
}
