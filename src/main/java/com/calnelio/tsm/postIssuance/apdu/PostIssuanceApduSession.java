package com.calnelio.tsm.postIssuance.apdu;

import android.text.TextUtils;

import com.app.shared.core.log.LogManager;
import com.app.shared.core.log.Logger;
import com.calnelio.tsm.apdu.commands.ApduCommands;
import com.calnelio.tsm.apdu.model.PaymentApplet;
import com.calnelio.tsm.postIssuance.exception.PipException;
import com.calnelio.tsm.postIssuance.exception.ProtocolException;
import com.calnelio.tsm.postIssuance.datastructure.TransactionInfo;
import com.calnelio.tsm.postIssuance.datastructure.PostIssuanceMessages;
import com.calnelio.tsm.postIssuance.util.PostIssuanceUtils;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnection;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnectionFactory;
import com.calnelio.tsm.secureElementLayer.protocol.SEException;
import com.calnelio.tsm.b.records.RecordParser;
import com.calnelio.tsm.tlv.BerTlvReader;
import com.calnelio.tsm.util.HexUtils;

import java.util.Vector;

/**
 * This class implements the API to send and receive APDU commands to and from
 * the applets
 */
public class PostIssuanceApduSession {

	/**
	 * When null, executeApdus opens one from SEConnectionFactory and keeps it for later calls.
	 */
	private SEConnection seConnection = null;
	private PaymentApplet appletConnection = null;
	
	private Vector apduPairs;

	private final Logger logger = LogManager.getLogger (PostIssuanceApduSession.class);

	/**
	 * Constructor
	 * @param connection connection to the Secure Element
	 * @param applet connection to the payment applet
	 */
	public PostIssuanceApduSession (SEConnection connection, PaymentApplet applet) {

		// Null arguments are only logged. executeApdus opens its own SE connection when connection
		// is null.
		if (connection == null) {
			logger.debug ("SE connection is null!");
		}

		if (applet == null) {
			logger.debug ("Payment Applet connection is null!");
		}

		seConnection = connection;
		appletConnection = applet;
	}

	/**
	 * True for 9000 and for any status word whose first byte is 62 or 63, whatever the second byte
	 * is. A null response, or one shorter than two bytes, gives false.
	 */
	public static boolean isAcceptableStatus (byte [] response) {
		
		boolean ret = false;
		
		if (response != null && response.length >= 2) {
			if ((response [response.length - 2] == (byte) 0x90)
					&& (response [response.length - 1] == (byte) 0x00)) {
				ret = true;
			}
			if (response [response.length - 2] == (byte) 0x62) {
				ret = true;
			}
			if (response [response.length - 2] == (byte) 0x63) {
				ret = true;
			}
		}
		
		return ret;
	}
	
	/**
	 * A PipException passes through unchanged. Any other exception becomes a PipException carrying
	 * only its message.
	 */
	private byte[] transmit (String title, String command, boolean secure, boolean le) throws PipException {
		try {
			byte [] response = ApduCommands.exchangeCommand (appletConnection, seConnection, command, true, title, false, le);
			PostIssuanceUtils.checkApduResponse (response, title);
			return response;
		} catch (PipException e) {
			throw e;
		} catch (Exception e) {
			throw new PipException (e.getMessage());
		} 
	}

	/**
	 * A missing or empty value for the tag raises ProtocolException, which callers report as a
	 * format problem.
	 */
	private static byte[] extractTagValue (byte[] response, String tag) throws ProtocolException, Exception {
		String[] tagList = new String[1];
		tagList[0] = tag;
		BerTlvReader tlvReader = new BerTlvReader (response);
		String[] tagValues = RecordParser.extractValues (tlvReader, 0, tagList);
		if (tagValues.length <= 0 || TextUtils.isEmpty(tagValues[0])) {
			throw new  ProtocolException ("Value is not expected");
		}
		return HexUtils.hexToBytes (tagValues[0]);
	}

	/**
	 * Sends the INITIALIZE UPDATE APDU command
	 * 
	 * @param hostChalange hex array representing the challange of the
	 *            Secure Channel Protocol
	 * @return An object representing the response to the Initialize Update APDU
	 * @throws PipException
	 */
	public final TransactionInfo initializeUpdate (String hostChalange) throws PipException {
		logger.debug ("Initialize Update");
		try {
			// The header declares Lc 08, so hostChalange must be exactly 16 hex characters.
			byte[] response = ApduCommands.exchangeCommand (appletConnection, seConnection, "8050900008" + hostChalange, true, "Initialize Update", false, true);
			PostIssuanceUtils.checkApduResponse (response, "Initialize Update");
			return PostIssuanceMessages.parseInitializeUpdate (HexUtils.bytesToHexSeparated (response, ""));
		} catch (PipException e) {
			throw e;
		} catch (Exception e) {
			throw new PipException (e.getMessage());
		}
	}

	/**
	 * Parses an issuer script into its command APDUs.
	 * 
	 * @param scriptTag the expected issuer script tag
	 * @param scriptData the issuer script
	 * @return the command APDUs of the script
	 */
	public final Vector parseIssuerScript (int scriptTag, byte[] scriptData) throws ProtocolException, Exception {
		try {
			logger.debug ("Expected issuer scipt tag: " + HexUtils.toHex (scriptTag));
			Vector commands = ScriptParser.parseScript (scriptTag, scriptData);
			if (commands != null) {
				int size = commands.size ();
				logger.debug ("Nmbr of APDUs: " + size);
			}
			else {
				logger.debug ("C-APDU List empty");
			}
			return commands;
		} catch (ProtocolException e) {
			logger.debug ("APDU Parsing exception, suspects format problem: ", e);
			throw e;
		} catch (Exception e) {
			logger.debug ("APDU Parsing exception: ", e);
			throw e;
		}
	}

	/**
	 * Send Terminate VMPA - VMG connection command.
	 * 
	 * @throws PipException
	 */
	public final void terminateConnection () throws PipException {
		transmit ("Terminate VMPA VMG Connection", "80EA0000", false, true);
	}

	/**
	 * Sends the given command APDUs to the Secure Element and records the
	 * CLA, INS and status word of each exchange.
	 * 
	 * @param apduArray
	 *            Vector containing the array of APDUs
	 * @throws PipException
	 */
	public final void executeApdus (Vector apduArray) throws PipException, Exception {

		// Variable section
		byte[] strResponse = null; // last response received from the SE
		// Holds the 1-based number of the APDU being sent, so error messages can name it. It is 0
		// if opening the SE failed.
		int errCnt = 0; // APDU counter

		try {
			// Open connection to SE
			try {
				if (seConnection == null) {
					SEConnection connection = SEConnectionFactory.getInstance(null);
					connection.open();
					seConnection = connection;
				}
			} 
			catch (SEException e) {
				String message="Exception while opening SE, suspect problem from SE "+e;
				logger.debug(message);
				throw e;
			}
			catch (Exception e) {
				String message = "Exception while opening SE " + e;
				logger.debug(message);
				throw new Exception(message);
			}
			// apduPairs is only replaced for a non-empty list. An empty list leaves the pairs from
			// any earlier call, or null.
			if (apduArray != null && apduArray.size() > 0) {
				apduPairs = new Vector ();
			}
			// A null apduArray throws here and is reported as a PipException by the outer catch.
			for (int i = 0; i < apduArray.size (); i++) {
				// Get command from the array, and send it to the Secure Element
				CommandApdu command = (CommandApdu) apduArray.elementAt (i);
				errCnt++;
				strResponse = null;
				logger.debug ("APDU Command number " + errCnt + "/"	+ apduArray.size ());
				if (seConnection != null) {
					strResponse = seConnection.exchangeData (command.getData ());
					String stringResponse = HexUtils.bytesToHexSeparated (strResponse, "");

					StringBuffer apduPair = new StringBuffer();
					byte[] data = command.getData();
					// Each pair is CLA, INS and status word in hex, e.g. CLA 80, INS E2 and 9000
					// give "80E29000".
					apduPair.append(HexUtils.toHexByte(data[0])); // CLA
					apduPair.append(HexUtils.toHexByte(data[1])); // INS
					if (stringResponse.length() > 4) { // keep only the status word
						apduPair.append(stringResponse.substring(stringResponse.length() - 4)); // SW
					}
					else {
						// A response of four hex characters or fewer is taken whole.
						apduPair.append(stringResponse); // SW
					}

					// Add the command tag to existing array
					apduPairs.addElement(apduPair.toString());

					// print log
					logger.debug ("APDU Pair[" + errCnt + "]" + apduPair.toString());
					
					// Check result 
					if (!SEConnectionFactory.isSuccess (strResponse)) {
						// This PipException is caught below and replaced by one built the same
						// way.
						throw new PipException ("APDU[" + errCnt + "] failed with SW: "	+ SEConnectionFactory.getStatusWord (strResponse) + "!");
					}
				}
			}
		}
		catch (SEException e) {
		  	
			if (strResponse == null) {
				throw new PipException ("APDU[" + errCnt + "] failed: " + e);
			}
			throw new PipException ("APDU[" + errCnt + "] failed with SW: " + HexUtils.toHex (SEConnectionFactory.getStatusWord (strResponse)) + "!");
		}
		catch (Exception e) {
		 
			if (strResponse == null) {
				throw new PipException ("APDU[" + errCnt + "] failed: " + e);
			}
			throw new PipException ("APDU[" + errCnt + "] failed with SW: "	+ HexUtils.toHex (SEConnectionFactory.getStatusWord (strResponse)) + "!");
		}
	}

	/**
	 * Sends the EXTERN_AUTHENTICATE APDU command
	 * 
	 * @param sAPDU
	 *            The External Authenticate APDU
	 * @throws PipException
	 */
	public final void externalAuthenticate (String sAPDU) throws PipException {

		logger.debug ("External Authenticate");
		
		try {
		    logger.debug("sAPDU:" + sAPDU);
			if (TextUtils.isEmpty (sAPDU)) {
				throw new PipException ("EXTERNAL AUTHENTICATE APDU not set");
			}

			// check if the APDU contains default data
			if (!sAPDU.startsWith ("8482030010")) {
				// not the default command: check CLA and the rest of the header
				byte[] apduData=HexUtils.hexToBytes(sAPDU);
				// Only the CLA may differ from the default header. Its high nibble must be 8 and
				// its bits 0x0C must equal 0x04, e.g. 0x84 passes but 0x80 and 0x88 fail.
				if ( (byte)(apduData[0] & 0xF0) != (byte)0x80 ) {
					throw new PipException ("CLA OUT OF RANGE");
				}
				// check if CLA's bits 3 and 2 are set
				if ( (apduData[0] & 0x0C) != 0x04 ) {
					throw new PipException ("CLA OUT OF RANGE");
				}
				String test = "8482030010";
				String result = test.substring(2);
				// result is "82030010", matched from hex index 2, so INS, P1, P2 and Lc must equal
				// the default's.
				if ( !sAPDU.startsWith(result, 2)) {
					throw new PipException("Unexpected External Authenticate command.");
				}
			}
			// Sent without Le.
			byte[] response = ApduCommands.exchangeCommand (appletConnection, seConnection, sAPDU, true, "External Authenticate", false, false);
			PostIssuanceUtils.checkApduResponse (response, "External Authenticate");
		} catch (PipException e) {
			throw e;
		} catch (Exception e) {
			throw new PipException (e.getMessage());
		}
	}

	/**
	 * Sends the GET_AOSL APDU command
	 * 
	 * @return the response from the GET_AOSL APDU command
	 * @throws PipException
	 */
	public final byte[] getAosl () throws PipException {

		String title = "Get AOSL"; // captures the title of this method
		byte[] response;
		
		// Returns the value of tag 9F5D. A non-success status, a missing tag or an empty value
		// each become a PipException.
		response = transmit (title, "80CA9F5D", false, true);

		if (!SEConnectionFactory.isSuccess (response)) {
			throw new PipException ("Unexpected AOSA");
		}

		try {
			return extractTagValue (response, "/9F5D");
		} catch (ProtocolException e) {
			throw new PipException ("Unexpected AOSA, format problem");
		} catch (Exception e) {
			throw new PipException ("Unexpected AOSA");
		}
	}

	/**
	 * Sends the STORE_DATA APDU command
	 * 
	 * @param sAPDU The full APDU to be sent to the card
	 * @throws PipException
	 */
	public final void storeData (String sAPDU) throws PipException, Exception {
		logger.debug ("Store Data");
		try {
			logger.debug ("Store Data APDU: " + sAPDU);
			if (TextUtils.isEmpty (sAPDU)) {
				throw new PipException ("STORE DATA APDU not set");
			}

			// check if the APDU contains default data
			if (!sAPDU.startsWith ("84E268")) {
				// The same CLA rule as externalAuthenticate applies. P1 (byte 2) must then be E8
				// or 68. An APDU shorter than three bytes fails with an index exception, which is
				// wrapped as a PipException.
				byte[] apduData=HexUtils.hexToBytes(sAPDU);
				if ( (apduData[0] & 0xF0) != 0x80 ) {
					throw new PipException ("Invalid Store Data APDU (CLA)");
				}
				// check if CLA's bits 3 and 2 are set
				if ( (apduData[0] & 0x0C) != 0x04 ) {
					throw new PipException ("Invalid Store Data APDU (CLA)");
				}
				// check P1
				if ( ((apduData[2] != (byte)0xE8) && (apduData[2] != (byte)0x68)) ) {
					throw new PipException ("Invalid Store Data APDU (P1)");
				}
			}
			byte[] response = ApduCommands.exchangeCommand (appletConnection, seConnection, sAPDU, true, "Store Data", false, false);
			PostIssuanceUtils.checkApduResponse (response, "Store Data");
		} catch (PipException e) {
			throw e;
		} catch (Exception e) {
			throw new PipException (e.getMessage());
		}
	}

	/**
	 * Sends the GET_CTTAUL APDU command
	 * 
	 * @return the response from the GET_CTTAUL APDU command
	 * @throws PipException
	 */
	public final byte[] getCttaul () throws PipException {

		String title = "Get CTTAUL"; // captures the title of this method
		byte[] response;

		// As in getAosl, but for tag 9F5C.
		response = transmit (title, "80CA9F5C", false, true);	

		if (!SEConnectionFactory.isSuccess (response)) {
			throw new PipException ("Unexpected CTTAUL");
		}

		try {
			return extractTagValue (response, "/9F5C");
		} catch (ProtocolException e) {
			throw new PipException ("Unexpected CTTAUL, format problem");
		} catch (Exception e) {
			throw new PipException ("Unexpected CTTAUL");
		}
	}

	/**
	 * Sends the VERIFY_MAC APDU command
	 * 
	 * @param sAPDUData
	 *            The data and MAC to be sent to the card
	 * @throws PipException
	 */
	public final void verifyMac (String sAPDUData) throws PipException, Exception {

		logger.debug ("Verify MAC");
		try {
			if (TextUtils.isEmpty (sAPDUData)) {
				throw new PipException ("Data/MAC not set.");
			}
			// Lc counts bytes, which is half the hex length, e.g. 32 characters give 16. The data
			// must stay within 255 bytes to fit a one-byte Lc.
			String sLengthField = HexUtils.toHex (sAPDUData.length () / 2); // length field is 1 byte, so 2 hexa characters
			String sAPDU = "84DE0000" + sLengthField + sAPDUData;
			byte[] response = ApduCommands.exchangeCommand (appletConnection, seConnection, sAPDU, true, "Verify MAC", false, true);
			PostIssuanceUtils.checkApduResponse (response, "Verify MAC");
		} catch (PipException e) {
			throw e;
		} catch (Exception e) {
			throw new PipException (e.getMessage());
		}
	}

	/**
	 * Sends the GET_CTTAL APDU command
	 * 
	 * @return the response from the GET_CTTAL APDU command
	 * @throws PipException
	 */
	public final byte[] getCttal () throws PipException {
		
		String title = "Get CTTAL"; // captures the title of this method
		byte[] response;

		// As in getAosl, but for tag 9F54.
		response = transmit (title, "80CA9F54", false, true);	

		if (!SEConnectionFactory.isSuccess (response)) {
			throw new PipException ("Unexpected CTTAL");
		}
		try {
			return extractTagValue (response, "/9F54");
		} catch (ProtocolException e) {
			throw new PipException ("Unexpected CTTAL, format problem");
		} catch (Exception e) {
			throw new PipException ("Unexpected CTTAL");
		}
	}

	/**
	 * Null until executeApdus runs with a non-empty list. Returns the live Vector.
	 */
	public final Vector getApduPairs() {
		return apduPairs;
	}

	public final byte[] emvExternalAuthenticate (String sAPDUData) throws PipException {
		// The same Lc rule as verifyMac applies. sAPDUData must not be null: length() runs before
		// transmit, so a null fails outside the PipException wrapping.
		String lengthField = HexUtils.toHex (sAPDUData.length () / 2); // length field is 1 byte, so 2 hexa characters
		String command = "00820000" 
					+ lengthField 
					+ sAPDUData;

		return transmit ("EMV External Authenticate", command, false, false);
	}

	public final byte[] getMsu (String msuIndicatorSentByCard) throws PipException {
		
		// Lc is 1F (31 bytes), so msuIndicatorSentByCard must be 62 hex characters.
		String command = "80D201001F" + msuIndicatorSentByCard;
	    return transmit ("Get MSU", command, false, true);
	}
}
