/*
 * Helpers for the post-issuance flow that build hex strings for APDUs and BER-TLV, read card
 * identifiers and records through an SEConnection, and store per-applet data keyed by AID. All
 * methods are static and share only the logger, so they can be called in any order. getIccId picks
 * an ID source from the connection's configuration and falls back to a fixed value. readAflRecords
 * turns an AFL into READ RECORD commands sent through ApduCommands and gathers each record's tag
 * 70 value. The length helpers prefix a hex value with its byte count, and wrapTlv adds a tag and
 * a BER length in short or long form.
 */
package com.calnelio.tsm.postIssuance.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.app.shared.core.log.LogManager;
import com.app.shared.core.log.Logger;
import com.calnelio.tsm.apdu.commands.ApduCommands;
import com.calnelio.tsm.apdu.model.ApplicationNotFoundException;
import com.calnelio.tsm.apdu.model.AppletFactory;
import com.calnelio.tsm.apdu.model.PaymentApplet;
import com.calnelio.tsm.apdu.model.PayappException;
import com.calnelio.tsm.b.records.RecordParser;
import com.calnelio.tsm.postIssuance.exception.PipException;
import com.calnelio.tsm.postIssuance.client.ClientConfig;
import com.calnelio.tsm.postIssuance.client.ClientHolder;
import com.calnelio.tsm.postIssuance.datastructure.AidRecord;
import com.calnelio.tsm.secureElementLayer.protocol.SECommunicationException;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnection;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnectionFactory;
import com.calnelio.tsm.secureElementLayer.protocol.SEException;
import com.calnelio.tsm.secureElementLayer.protocol.SEOpenException;
import com.calnelio.tsm.tlv.BerTlvReader;
import com.calnelio.tsm.util.HexUtils;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

public class PostIssuanceUtils {

	private static final Logger logger = LogManager.getLogger(PostIssuanceUtils.class);

	/**
	 * Picks six random hex digits, a 24-bit number, and returns it in decimal, so the result lies
	 * between 0 and 16777215; for the digits 00001F it is "31".
	 */
	public static String generateRandomHexId() {
		String randHex = "";
		String hexDigits = "0123456789ABCDEF";
		final int hexDigitCount = hexDigits.length();

		Random random = new Random();

		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < 6; i++) {
			buffer.append(hexDigits.charAt(random.nextInt(hexDigitCount)));
			randHex = buffer.toString();
		}

		return "" + Integer.parseInt(randHex, 16);
	}

	/**
	 * BigInteger.toByteArray adds a sign byte when the top bit is set, so 200 gives 00 C8. The
	 * regex strips leading zero digits but keeps the last one, and the result is re-padded to even
	 * length: 200 gives "C8", 256 gives "0100" and 0 gives "00".
	 */
	private static String encodeIntLengthHex(int length) {
		/* Convert the int to an minimum-length bytestring, format it in hex,
		 * remove leading zeroes
		 */
		String str = HexUtils.bytesToHexSeparated(BigInteger.valueOf(length).toByteArray(),"").replaceFirst("^0+(?!$)", "");
		
		if (str.length()%2 != 0)
			str = "0" + str;
		
		return str;
	}
	
	/**
	 * Returns an empty string when TelephonyManager is missing or the SIM serial is empty or
	 * cannot be parsed as hex; otherwise returns the serial with the two nibbles of each byte
	 * swapped.
	 */
	private static String readIccidManually(Context ctx) {

		logger.debug("Get ICCID manually.");

		String simSerialNumber = "";
		TelephonyManager tm = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			logger.debug("Cannot get TelephonyManager");
		} else if (TextUtils.isEmpty(tm.getSimSerialNumber())) {
			logger.debug("Sim Serial Number empty");
		}

		else {
			byte[] serialNumberBytes = null;
			try {
				serialNumberBytes = HexUtils.hexToBytes(tm.getSimSerialNumber());
			} catch (IndexOutOfBoundsException e) {
				logger.debug("Serial number conversion error");
				return "";
			} catch (NumberFormatException e) {
				logger.debug("Serial number conversion error");
				return "";
			} catch (Exception e) {
				logger.debug("Unknown error");
				return "";
			}

			// swap the two nibbles of every byte
			int[] a = new int[serialNumberBytes.length];
			int[] b = new int[serialNumberBytes.length];
			byte[] iccBytes = new byte[serialNumberBytes.length];
			for (int i = 0; i < serialNumberBytes.length; i++) {
				// Example: byte 0x98 gives a = 0x80 and b = 0x09, so the stored byte is 0x89. The
				// masks drop the sign bits that shifting a negative byte would carry in.
				a[i] = (serialNumberBytes[i] << 4) & 0xf0;
				b[i] = (serialNumberBytes[i] >>> 4) & 0x0f;
				iccBytes[i] = (byte) ((a[i] | b[i]));
			}

			simSerialNumber = HexUtils.bytesToHexSeparated(iccBytes, "");

		}
		return simSerialNumber;
	}

	/**
	 * Sources are tried in priority order: a non-empty simulation script in the configuration is
	 * returned as the ID, then a shadow session reads the SIM serial from the phone, and otherwise
	 * the connection's unique ID is used. Any exception is only logged, and the finally block
	 * replaces a null or empty result with twenty F digits, so callers never get null.
	 */
	public static String getIccId(Context context, SEConnection seConnection) {

		String iccId = null;
		String defaultIccId = "FFFFFFFFFFFFFFFFFFFF";

		try {

			if (!TextUtils.isEmpty(seConnection.getConfiguration().getSimulationScript())) {
				iccId = seConnection.getConfiguration().getSimulationScript();
			} else if (seConnection.isShadowSessionSet()) {
				iccId = readIccidManually(context);

			} else {
				iccId = seConnection.getUniqueID();
			}
			
		} catch (SEException se) {
			logger.debug("(Error) Get ICC ID, suspects SE layer problem :" + se.toString());
		} catch (Exception e) {
			logger.debug("(Error) Get ICC ID :" + e.toString());
		} finally {
			if (TextUtils.isEmpty(iccId)) {
				iccId = defaultIccId;
				logger.debug("ICC ID is empty. Set with default:" + defaultIccId);
			}
		}

		return iccId;
	}

	/**
	 * Prefixes the hex value with its byte count (half its character count) as formatted by
	 * HexUtils.toHex. A null or empty value yields an empty string rather than a zero length.
	 */
	public static String withLengthPrefix(String stringValue) {
		if (TextUtils.isEmpty(stringValue)) {
			return "";
		} else {
			return HexUtils.toHex(stringValue.length() / 2) + stringValue;
		}
	}

	/**
	 * Left-pads with '0' to size characters. Null counts as empty, and a string already at least
	 * size long is returned unchanged; for example, padLeft("7", 3) gives "007".
	 */
	public static String padLeft(String string, int size) {
		if (TextUtils.isEmpty(string)) {
			string = "";
		}

		StringBuilder sb = new StringBuilder();
		for (int pad = size - string.length(); pad > 0; pad--) {
			sb.append('0');
		}

		return sb.append(string).toString();
	}

	/**
	 * Unlike withLengthPrefix, an empty value still adds a zero length "00", so the field stays
	 * present in the built string.
	 */
	public static String appendLengthPrefixedValue(String currentString,
			String valueToAppend) {
		if (TextUtils.isEmpty(valueToAppend)) {
			return currentString + "00";
		} else {
			return currentString + HexUtils.toHex(valueToAppend.length() / 2)
					+ valueToAppend;
		}
	}

	/**
	 * Replaces only the first match: "00B2XXYY" with XX replaced by "01" gives "00B201YY". With no
	 * match the subject is returned as is, and an empty value matches at index 0, so valueToInsert
	 * is prefixed.
	 */
	public static String replaceFirstOccurrence(String subject, String value,
			String valueToInsert) {

		int xxmatchIndex = subject.indexOf(value);
		if (xxmatchIndex != -1)
		{
			String modify = subject.substring(0, xxmatchIndex) + valueToInsert;
			// Skipped when the match ends the subject, since nothing follows it.
			if (value.length() + xxmatchIndex < subject.length()) {
				modify = modify
						+ subject.substring(value.length() + xxmatchIndex,
								subject.length());
			}
			return modify;

		} else {
			return subject;
		}
	}

	/**
	 * Fails with ApplicationNotFoundException when AppletFactory has no instance. An active
	 * session (non-zero session ID) counts as locked; otherwise status[7] decides, so the array
	 * needs at least eight entries in that case. Locked gives "F2", 0 gives "E2", and any other
	 * value leaves "00".
	 */
	public static String getAppletStatusByte(int[] status)
			throws ApplicationNotFoundException, SECommunicationException,
			SEOpenException, PayappException, SEException {
		ClientConfig clientConfig = ClientHolder.getConfig();
		String statusByte = "00";
		try {
			if (AppletFactory.getInstance() == null) {
				throw new ApplicationNotFoundException(
						"Payment applet instance is null");
			}
		} catch (ApplicationNotFoundException e) {
			throw new ApplicationNotFoundException(e.toString());
		}

		int lockStatus = 0;
		if (clientConfig.getSessionId() != 0) {
			lockStatus = 1;
		} else {
			lockStatus = status[7];
		}

		if (lockStatus == 1) {
			statusByte = "F2";
		} else if (lockStatus == 0) {
			statusByte = "E2";
		}
		return statusByte;
	}

	/**
	 * Reads each record the AFL lists and returns the tag 70 values as hex strings in read order,
	 * each preceded by the fourth byte of its AFL entry. Records whose response is not a success,
	 * or that carry no tag 70 value, are skipped. Any exception while exchanging or parsing is
	 * logged and rethrown, which ends the read.
	 */
	public static Vector readAflRecords(PaymentApplet pa, SEConnection conn,
			String afl) throws SEException, Exception {

		Vector generatedVector = new Vector();
		try {
			int aflRecords = (afl.length() / 2);
			// Each AFL entry is four bytes (eight hex digits); trailing digits that do not fill an
			// entry are ignored.
			String[] matchAflValue = new String[aflRecords / 4];

			for (int i = 0; i < matchAflValue.length; i++) {
				int currentAflIndex = i << 3;
				if (currentAflIndex + (4 << 1) > afl.length()) {
					break;
				}
				matchAflValue[i] = afl
						.substring(currentAflIndex, 8 + currentAflIndex);

			}

			for (int i = 0; i < matchAflValue.length; i++) {

				byte[] matchAflValueAsByte = HexUtils
						.hexToBytes(matchAflValue[i]);

				int truncationHexInt = matchAflValueAsByte[0] & 0xFF;
				int firstSFIRec = matchAflValueAsByte[1] & 0xFF;
				int lastSFIRec = matchAflValueAsByte[2] & 0xFF;
				byte currentSFIRec = matchAflValueAsByte[3];

				for (; firstSFIRec <= lastSFIRec; firstSFIRec++) {
					// P2 keeps the top five bits of the entry's first byte and sets the value 4.
					// For example, entry 08 01 03 00 sends 00B2010C, 00B2020C and 00B2030C. A
					// first record number above the last sends nothing.
					String truncationCounter = HexUtils.toHex((truncationHexInt & ~7) | 0x04);
					try {
						String appleTRecordString = PostIssuanceUtils
								.replaceFirstOccurrence("00B2XXYY", "XX",
										HexUtils.toHexFixedLength(firstSFIRec, 2));
						appleTRecordString = PostIssuanceUtils
								.replaceFirstOccurrence(appleTRecordString,
										"YY", truncationCounter);

						byte[] responseData = ApduCommands.exchangeCommand(pa,
								conn, appleTRecordString, true,
								"[readRecordFromAFL]", false, true);
						if (SEConnectionFactory.isSuccess(responseData)) {
							BerTlvReader berTlvReader = new BerTlvReader(
									responseData);
							String[] fetchedRespTags = {"/70" };
							String[] tag70Value = RecordParser.extractValues(
									berTlvReader, 0, fetchedRespTags);
							if (!TextUtils.isEmpty(tag70Value[0])) {
								tag70Value[0] = HexUtils
										.toHexByte(currentSFIRec)
										+ tag70Value[0];
								generatedVector.addElement(tag70Value[0]);
							}
						}
					} catch (SEException se) {
						logger.debug("Error when reading AFL. Suspects se problem");
						throw se;
					} catch (Exception e) {
						logger.debug("Error when reading AFL. Unknown problem");
						throw e;
					}

				}

			}

		} catch (SEException se) {
			throw se;
		} catch (Exception e) {
			throw e;
		}

		return generatedVector;

	}

	/**
	 * Does nothing for a null or empty address. Otherwise loads the AidRecord for the applet's
	 * AID, or starts a new one, and saves it with the AID and the current time in milliseconds. An
	 * IllegalArgumentException or any other failure there becomes a PipException.
	 */
	public static void updateServerAddress(String address, PaymentApplet pa,
			Context applicationContext) throws PipException, Exception {

		AidRecord aidRecord;
		if (!TextUtils.isEmpty(address)) {

			logger.debug("** Updating Address and Port");
			String aid = pa.getConfig().getAid();

			aidRecord = AidRecord.load(aid, applicationContext);

			if (aidRecord == null) {
				aidRecord = new AidRecord();
			}

			try {

				long timestamp = Calendar.getInstance().getTimeInMillis();
				aidRecord.setAid(aid);
				aidRecord.setIpAndPort(null);
				aidRecord.setLastUpdated(timestamp);
				AidRecord.save(aidRecord, applicationContext);

			} catch (IllegalArgumentException ex) {
				throw new PipException("Date conversion error");
			} catch (Exception e) {
				throw new PipException("Not able to store ip address");
			}

			logger.debug("** Updated server address and Datetime");

		}
	}

	/**
	 * Throws a PipException naming errorSuffix when the response is null or SEConnectionFactory
	 * does not report success; otherwise returns silently.
	 */
	public static void checkApduResponse(byte[] responseData,
			String errorSuffix) throws PipException {
		if (responseData == null
				|| !SEConnectionFactory.isSuccess(responseData)) {
			throw new PipException("Unexpected APDU response from "
					+ errorSuffix);
		}
	}

	/**
	 * The length is the byte count, half the number of hex digits. Up to 127 bytes uses one
	 * short-form length byte; beyond that, 81, 82 or 83 announces one, two or three length bytes.
	 * For example, 200 bytes gives tag + "81C8" and 300 bytes gives tag + "82012C".
	 */
	public static String wrapTlv(String string, String tag) {
		int length = string.length() / 2;

		StringBuffer retBuffer = new StringBuffer();
		retBuffer.append(tag);

		if (length <= 127) {
			retBuffer.append(HexUtils.toHexByte((byte) length));
		} else if (length <= 255) {
			retBuffer.append("81").append(encodeIntLengthHex(length));
		} else if (length <= 65535) {
			retBuffer.append("82").append(encodeIntLengthHex(length));
		} else if (length <= 16777215) {
			retBuffer.append("83").append(encodeIntLengthHex(length));
		} else {
			// lengths of 2^24 and above have no length encoding
			retBuffer.append((String) null);
		}
		retBuffer.append(string);
		return retBuffer.toString();
	}

}
