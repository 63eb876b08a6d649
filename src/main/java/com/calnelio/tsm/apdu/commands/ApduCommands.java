/*
 * Builds command APDUs from hex header strings and sends them to a payment applet over an
 * SEConnection. It also provides helpers that pack codes, read EMV-style AFL records, split flag
 * bytes and turn status integers into names. Every sender follows the same order: open the applet
 * (except exchangeRaw), assemble a byte array from the header plus any data, call
 * connection.exchangeData, and return either the raw response or its status word from
 * SEConnectionFactory.getStatusWord. On failure, secure-element and application exceptions close
 * the connection and are rethrown unchanged, while any other exception closes the connection and
 * is wrapped in a PayappException. readRecords drives exchangeCommand once per record, and the
 * code-sending methods rely on packPlainCode for their 8-byte blocks.
 */
package com.calnelio.tsm.apdu.commands;

import android.text.TextUtils;

import com.calnelio.tsm.apdu.model.ApplicationNotFoundException;
import com.calnelio.tsm.apdu.model.AppletConstants;
import com.calnelio.tsm.apdu.model.PayappException;
import com.calnelio.tsm.apdu.model.PaymentApplet;
import com.calnelio.tsm.b.records.RecordParser;
import com.calnelio.tsm.secureElementLayer.protocol.SECommunicationException;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnection;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnectionFactory;
import com.calnelio.tsm.secureElementLayer.protocol.SEException;
import com.calnelio.tsm.secureElementLayer.protocol.SEOpenException;
import com.calnelio.tsm.tlv.BerTlvReader;
import com.calnelio.tsm.util.HexUtils;

import java.util.Vector;

public class ApduCommands implements AppletConstants {

	/**
	 * Envoi d'une commande (construite à partir du header, avec des bytes
	 * supplémentaires optionnels) à une applet.
	 * 
	 * @param applet
	 * @param connection
	 * @param header
	 * @param selectFileOnly
	 *            non utilisé.
	 * @param debugMessage
	 *            le message de Debug s'il y a une erreur.
	 * @param withLengthInBody
	 *            true si un byte length doit être ajouté au body lors de
	 *            l'envoi.
	 * @param nonLocked
	 *            true si un byte supplémentaire doit être ajouté lors de
	 *            l'envoi.
	 * 
	 * @return la réponse à la commande.
	 * @throws SEException
	 * @throws PayappException
	 * @throws ApplicationNotFoundException
	 * @throws SECommunicationException
	 * @throws SEOpenException
	 */
	public static byte[] exchangeCommand(PaymentApplet applet, SEConnection connection, String header, boolean selectFileOnly, String debugMessage,
			boolean withLengthInBody, boolean nonLocked) throws SEException, PayappException, ApplicationNotFoundException, SECommunicationException,
			SEOpenException {
		// throwException stays true until the exchange has returned, so any path that skips the
		// assignment in the try reaches the PayappException branch below, after the connection is
		// closed.
		boolean throwException = true;
		String exceptionMessage = "";
		byte[] apduResponse = null;
		
		try {
			applet.open();

			// size counts extra trailing bytes, which are left at zero; with both flags set, the
			// 4-byte header "00B2010C" becomes 6 bytes ending in 00 00.
			int size = 0;
			
			if(withLengthInBody)
				size++;
			
			if(nonLocked)
				size += 1;

			// header.length()/2 assumes an even-length hex string; the header bytes fill the front
			// of the array and any extra slots stay zero.
			byte[] response = new byte[(header.length() / 2)+size];
			byte[] buff =HexUtils.hexToBytes(header);
			
			System.arraycopy(buff, 0, response, 0, buff.length);

			apduResponse = connection.exchangeData(response);
			throwException = false;
		} catch (SECommunicationException e) {
			applet.closeConnection(false);
			throw e;
		} catch (SEOpenException e) {
			applet.closeConnection(false);
			throw e;
		} catch (SEException e) {
			applet.closeConnection(false);
			throw e;
		} catch (ApplicationNotFoundException e) {
			applet.closeConnection(false);
			throw e;
		} catch (Exception e) {
			exceptionMessage = "Error in " + debugMessage + " : " + e;
		}
		if (throwException) {
			applet.closeConnection(false);
			throw new PayappException(exceptionMessage);
		}
		return apduResponse;
	}

	

	/**
	 * Envoi d'une commande à une applet et retourne le status de la commande.
	 * 
	 * @param applet
	 * @param connection
	 * @param header
	 *            le header de la commande à envoyer.
	 * @param debugMessage
	 *            le message de Debug s'il y a une erreur.
	 * @return le statut de la commande.
	 * @throws SEException
	 * @throws PayappException
	 * @throws ApplicationNotFoundException
	 * @throws SECommunicationException
	 * @throws SEOpenException
	 */
	public static int sendAndGetStatus(PaymentApplet applet, SEConnection connection, String header, String debugMessage) throws SEException,
			PayappException, ApplicationNotFoundException, SECommunicationException, SEOpenException {
		boolean throwException = true;
		String exceptionMessage = "";
		int ret = 0;

		try {
			applet.open();

			// The APDU is always 5 bytes: the header bytes, then a final byte forced to 0 that
			// overwrites a fifth header byte if one was given; a header longer than 5 bytes makes
			// arraycopy throw and ends in PayappException.
			byte[] response = new byte[5];
			byte[] buff =HexUtils.hexToBytes(header);
			System.arraycopy(buff, 0, response, 0, buff.length);
			response[response.length - 1] = 0;

			byte[] apduResponse = connection.exchangeData(response);
			// Only the status word is returned; the response data is discarded.
			ret = SEConnectionFactory.getStatusWord(apduResponse);
			throwException = false;
		} catch (SECommunicationException e) {
			applet.closeConnection(false);
			throw e;
		} catch (SEOpenException e) {
			applet.closeConnection(false);
			throw e;
		} catch (SEException e) {
			applet.closeConnection(false);
			throw e;
		} catch (ApplicationNotFoundException e) {
			applet.closeConnection(false);
			throw e;
		} catch (Exception e) {
			exceptionMessage = "Error in " + debugMessage + " : " + e;
		}
		if (throwException) {
			applet.closeConnection(false);
			throw new PayappException(exceptionMessage);
		}
		return ret;
	}

	/**
	 * Sends a 21-byte APDU and returns its status word: 5 header bytes with the length byte at
	 * index 4 forced to 16, an 8-byte block for the old code or PUK at offset 5, and the
	 * packPlainCode block of codeNew at offset 13.
	 */
	public static int sendCodeBlock(PaymentApplet cardService, SEConnection connection, String header, String puk, byte[] codeOld,
			byte[] codeNew, String debugMessage, boolean fplan) 
					throws SEException, PayappException,
			ApplicationNotFoundException, SECommunicationException, SEOpenException {
		boolean throwException = true;
		String exceptionMessage = "";
		int ret = 0;

		try {
			exceptionMessage = "";
			cardService.open();

			byte[] response = new byte[21];
			byte[] buff = HexUtils.hexToBytes(header);
			
			System.arraycopy(buff, 0, response, 0, buff.length);

			// Prépare le champs de données : length : 16 bytes
			// 8 bytes -> code
			// 8 bytes -> codeNouveau

			response[4] = (byte) 16;

			

			// Without a PUK, the old code is packed the same way as the new one.
			if (puk == null)
			{				
				buff = packPlainCode(codeOld);
				System.arraycopy(buff, 0, response, 5, 8);

			} else {
				// The PUK hex string is prefixed with "2" and its digit count, then padded with F
				// to 16 hex characters; for example "12345678" becomes "2812345678FFFFFF", which
				// is 8 bytes.
				puk = "2" + puk.length() + puk;

				while (puk.length() < 16)
					puk += "F";

				buff = HexUtils.hexToBytes(puk);
				System.arraycopy(buff, 0, response, 5, 8);
			}
			
			buff = packPlainCode(codeNew);
			System.arraycopy(buff, 0, response, 13, 8);

			buff = connection.exchangeData(response);
			ret = SEConnectionFactory.getStatusWord(buff);
			
			throwException = false;
		} catch (SECommunicationException e) {
			cardService.closeConnection(false);
			throw e;
		} catch (SEOpenException e) {
			cardService.closeConnection(false);
			throw e;
		} catch (SEException e) {
			cardService.closeConnection(false);
			throw e;
		} catch (ApplicationNotFoundException e) {
			cardService.closeConnection(false);
			throw e;
		} catch (Exception e) {
			exceptionMessage = "Error in " + debugMessage + " : " + e;
		}
		if (throwException) {
			cardService.closeConnection(false);
			throw new PayappException(exceptionMessage);
		}
		return ret;
	}

	


	/**
	 * Builds a 13-byte APDU and returns its status word: 5 header bytes, length byte 8 at index 4,
	 * then the 8-byte packPlainCode block of the key. With nonlocked it is 14 bytes, the last left
	 * zero.
	 */
	public static int sendKeyBlock(PaymentApplet cardService, SEConnection connection, String header, byte[] formatedGlobalKey, String debugMessage, boolean nonlocked)
			 throws SEException,
			PayappException, ApplicationNotFoundException, SECommunicationException, SEOpenException {
		boolean throwException = true;
		String exceptionMessage = "";
		int ret = 0;

		try {
			cardService.open();

						
			int size = 0;
			if(nonlocked)
				size = 1;
			byte[] response = new byte[5 + 8+size];
			byte[] buff = HexUtils.hexToBytes(header);
			
			System.arraycopy(buff, 0, response, 0, buff.length);

			// Prépare le champs de données : length : 8 bytes
			// 8 bytes -> clef globale
			
			response[4] = (byte) 8;

			
			
			
			buff = packPlainCode(formatedGlobalKey);
			System.arraycopy(buff, 0, response, 5, 8);

			buff = connection.exchangeData(response);
			ret = SEConnectionFactory.getStatusWord(buff);
			
			throwException = false;
		} catch (SECommunicationException e) {
			cardService.closeConnection(false);
			throw e;
		} catch (SEOpenException e) {
			cardService.closeConnection(false);
			throw e;
		} catch (SEException e) {
			cardService.closeConnection(false);
			throw e;
		} catch (ApplicationNotFoundException e) {
			cardService.closeConnection(false);
			throw e;
		} catch (Exception e) {
			exceptionMessage = "Error in " + debugMessage + " : " + e;
		}
		if (throwException) {
			cardService.closeConnection(false);
			throw new PayappException(exceptionMessage);
		}
		return ret;
	}



	/**
	 * Builds a 21-byte APDU with length byte 16: the packed period code at offset 5 and the first
	 * 8 bytes of date, copied unchanged, at offset 13. date must hold at least 8 bytes, or
	 * arraycopy throws and the call ends in PayappException.
	 */
	public static int sendDataBlock(PaymentApplet paymentService, SEConnection connection, String header, byte[] periodCode, byte[] date,
			String debugMessage, boolean b) 
			throws SEException, PayappException,
			ApplicationNotFoundException, SECommunicationException, SEOpenException {
		boolean throwException = true;
		String exceptionMessage = "";
		int ret = 0;

		try {
			paymentService.open();

			
			byte[] response = new byte[5 + 8 + 8];
			byte[] buff =HexUtils.hexToBytes(header);
			
			System.arraycopy(buff, 0, response, 0, buff.length);

			// Prépare le champs de données : length : 16 bytes
			// 8 bytes -> periodCode
			// 8 bytes -> date

			response[4] = (byte) 16;

			

			buff = packPlainCode(periodCode);
			System.arraycopy(buff, 0, response, 5, 8);

			System.arraycopy(date, 0, response, 13, 8);

			buff = connection.exchangeData(response);
			ret = SEConnectionFactory.getStatusWord(buff);
			
			throwException = false;
		} catch (SECommunicationException e) {
			paymentService.closeConnection(false);
			throw e;
		} catch (SEOpenException e) {
			paymentService.closeConnection(false);
			throw e;
		} catch (SEException e) {
			paymentService.closeConnection(false);
			throw e;
		} catch (ApplicationNotFoundException e) {
			paymentService.closeConnection(false);
			throw e;
		} catch (Exception e) {
			exceptionMessage = "Error in " + debugMessage + " : " + e;
		}
		if (throwException) {
			paymentService.closeConnection(false);
			throw new PayappException(exceptionMessage);
		}
		return ret;
	}


	/**
	 * Prefixes a hex payload with its byte count in hex, padded to an even number of digits;
	 * "A1B2C3" gives "03A1B2C3", and a 256-byte payload gives the prefix "0100".
	 */
	public static String withLengthPrefix(String payload) {
		
		String firstPart = Integer.toHexString(payload.length() / 2);
		int l0 = firstPart.length() % 2;
		if (l0 != 0) {
			firstPart = "0" + firstPart;
		}
		firstPart = firstPart + payload;
		return firstPart;
	}
	
	/**
	 * Splits the string into two-character groups, reads each as a decimal number with
	 * Integer.valueOf, and writes it back as at least two digits, joined by byteSeparator;
	 * "120507" with "/" gives "12/05/07".
	 */
	public static String decimalJoin(String hexNumber, String byteSeparator) {
		
		String finalHexNumber = "";

		for(int i=0; i<hexNumber.length()/2; i++) {
			if(i != 0)
			finalHexNumber += byteSeparator;

			String decimal = hexNumber.substring(i*2, (i+1)*2);
			// Integer.valueOf parses base 10, so a group holding a hex letter such as "0A" throws
			// NumberFormatException; an odd trailing character is never read.
			int decimalValue = Integer.valueOf(decimal).intValue();
			decimal = decimalValue + "";

			if(decimal.length() == 1)
				decimal = "0" + decimal;

			finalHexNumber += decimal;
		}

		return finalHexNumber;
	}

	/**
	 * Replaces only the first occurrence of toReplace; when it is absent, the input is returned
	 * unchanged.
	 */
	public static String replaceFirst(String string, String toReplace, String replaceBy) {
		
		int i = string.indexOf(toReplace);
		if(i != -1) {
			String head = string.substring(0, i) + replaceBy;

			// When the match ends the string, there is no tail to append.
			if(i + toReplace.length() < string.length())
				string = head + string.substring(i + toReplace.length());
			else
				string = head;
		}
		
		return string;
	}

	/**
	 * Reads every record named by an AFL hex string and returns a Vector of hex strings, each the
	 * value of the 70 template prefixed by the fourth byte of its AFL entry.
	 */
	public static Vector readRecords(PaymentApplet paymentService, SEConnection connection, String afl)
	throws IndexOutOfBoundsException, NumberFormatException, Exception {
		Vector records = new Vector();

		try {
			// Each AFL entry is 4 bytes, which is 8 hex characters; trailing characters that do
			// not make a full entry are dropped by the integer division.
			int aflBlocCount = afl.length() / 2 / 4;
			String[] aflBlocs = new String[aflBlocCount];
			for(int i=0; i<aflBlocCount; i++) {
				if((i << 3) + 8 <= afl.length()) {
					aflBlocs[i] = afl.substring(i << 3, (i << 3) + 8);
				} else {
					break;
				}
			}

			for(int i=0; i<aflBlocs.length; i++) {
				byte[] blocByte = HexUtils.hexToBytes(aflBlocs[i]);
				// The entry bytes are the SFI byte, the first record, the last record, and a
				// fourth byte carried into each returned record; the record loop includes
				// endRecord and runs zero times when start exceeds end.
				int sfi = blocByte[0] & 0xFF;
				int startRecord = blocByte[1] & 0xFF;
				int endRecord = blocByte[2] & 0xFF;
				byte sda = blocByte[3];

				for(int j=startRecord; j<=endRecord; j++) {
					// P1 = numéro d'enregistrement, P2 = SFI
					String P2 = HexUtils.toHex((sfi & ~7) | 0x04);
					String apduCMD = replaceFirst("00B2XXYY", "XX", HexUtils.toHexFixedLength(j, 2));
					apduCMD = replaceFirst(apduCMD, "YY", P2);

					// withLengthInBody false and nonLocked true append one zero byte to the 4-byte
					// command, so the APDU is 5 bytes ending in 00.
					byte[] apduResponse = exchangeCommand(paymentService, connection, apduCMD, true, "[readRecordFromAFL]", false, true);
					// Records whose status is not a success, or whose 70 template value is empty,
					// are skipped without error.
					if(SEConnectionFactory.isSuccess(apduResponse)) {
						String listTag[] = {
								"/70",//Template.
						};

						String[] listValue = RecordParser.extractValues(new BerTlvReader(apduResponse), 0, listTag);
						if(!TextUtils.isEmpty(listValue[0])) { 
							// For a fourth AFL byte of 0x01 and a template value "5A08...", the
							// stored string is "015A08...".
							listValue[0] = HexUtils.toHexByte(sda) + listValue[0];
							records.addElement(listValue[0]);
						}
					}
				}
			}

		} catch (SEException e) {
			throw e;
		} catch (NumberFormatException nfe) {
			throw nfe;
		} catch (IndexOutOfBoundsException ioobe) {
			throw ioobe;
		} catch (ApplicationNotFoundException e) {
			throw e;
		} catch (PayappException e) {
			throw e;
		} catch (Exception e) {
			throw e;
		}

		return records;
	}

	
	/**
	 * Sends the command bytes, plus one trailing zero byte when withLenOfDataInBody is true,
	 * without calling applet.open(), so it relies on a channel that is already open. Only SE
	 * exceptions pass through; anything else becomes a PayappException.
	 */
	public static byte[] exchangeRaw(PaymentApplet applet, SEConnection connection, String command, String debugMessage, boolean selectFileOnly,
			boolean withLenOfDataInBody) throws SEException, PayappException, SECommunicationException {
		boolean throwException = true;
		String exceptionMessage = "";
		byte[] apduResponse = null;

		try {
			byte[] response = new byte[(command.length() / 2) + (withLenOfDataInBody ? 1 : 0)];
			byte [] buff = HexUtils.hexToBytes(command);
			System.arraycopy(buff, 0, response, 0, buff.length);
						
			apduResponse = connection.exchangeData(response);
			throwException = false;

		} catch (SECommunicationException e) {
			applet.closeConnection(false);
			throw e;
		} catch (SEException e) {
			applet.closeConnection(false);
			throw e;
		} catch (Exception e) {
			exceptionMessage = "Error in " + debugMessage + " : " + e;
		}

		if (throwException) {
			applet.closeConnection(false);
			throw new PayappException(exceptionMessage);
		}
		return apduResponse;
	}

	
	public static byte[] exchangeWithData(PaymentApplet applet, SEConnection connection, String command, byte[] data, String debugMessage)
			 throws SEException, PayappException, ApplicationNotFoundException,
			SECommunicationException, SEOpenException {
		boolean throwException = true;
		String exceptionMessage = "";
		byte[] apduResponse = null;

		try {
			applet.open();
			
			
			// The buffer holds the header in its first bytes, the data length at index 4, the data
			// from index 5, and one trailing zero byte, hence data.length + 6; the (byte) cast
			// keeps only the low 8 bits of a length above 255.
			byte[] buff = new byte[data.length + 6];
			
			byte [] buffAux = HexUtils.hexToBytes(command);
			System.arraycopy(buffAux, 0, buff, 0, buffAux.length);
			buff[4] = (byte) (data.length);
			System.arraycopy(data, 0, buff, 5, data.length);
			apduResponse = connection.exchangeData(buff);
			throwException = false;
		} catch (SECommunicationException e) {
			applet.closeConnection(false);
			throw e;
		} catch (SEOpenException e) {
			applet.closeConnection(false);
			throw e;
		} catch (SEException e) {
			applet.closeConnection(false);
			throw e;
		} catch (ApplicationNotFoundException e) {
			applet.closeConnection(false);
			throw e;
		} catch (Exception e) {
			exceptionMessage = "Error in " + debugMessage + " : " + e;
		}
		if (throwException) {
			applet.closeConnection(false);
			throw new PayappException(exceptionMessage);
		}
		return apduResponse;
	}

	
	/**
	 * Format 'Plain code ASCII'.
	 * 
	 * @param plainASCIICode
	 *            : les données à formater dans un champ 'Plain code ASCII',
	 *            un caractère par byte (seul le quartet de poids faible est
	 *            conservé).
	 * 
	 * @return le bloc de 8 bytes au format 'Plain code ASCII'.
	 */
	public static byte[] packPlainCode(byte[] plainASCIICode) {
		// The 8-byte block starts as all 0xFF; byte 0 gets 0x20 plus the digit count, and the
		// bytes from index 1 hold the digits packed two per byte, with unused nibbles left at F.
		byte[] codeASCII = new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
				(byte) 0xFF, (byte) 0xFF };

		byte[] buffer = null;

		// An odd count is rounded up to even, and the extra slot keeps 0xFF from the fill, giving
		// a final low nibble of F; inputs longer than 8 bytes make the next copy throw before the
		// try.
		if (plainASCIICode.length % 2 != 0) {
			buffer = new byte[plainASCIICode.length + 1];
		} else
			buffer = new byte[plainASCIICode.length];

		System.arraycopy(codeASCII, 0, buffer, 0, buffer.length);
		// Example: "123" (0x31 0x32 0x33) gives header 0x23 and packed bytes 0x12 0x3F, so the
		// block is 23 12 3F FF FF FF FF FF.
		codeASCII[0] = (byte) (32 + plainASCIICode.length);
		System.arraycopy(plainASCIICode, 0, buffer, 0, plainASCIICode.length);

		try {
			if (buffer.length > 0) {
				byte[] PIN_format = new byte[buffer.length / 2];
				try {
					for (int i = 0; i < buffer.length - 1; i += 2) {
						int const_F = 15;
						int const_F0 = 240;
						// Only the low nibble of each input byte is kept: the first byte of a pair
						// becomes the high nibble and the second the low nibble.
						int buf = ((int) buffer[i] << 4) & const_F0;
						int buf2 = (int) buffer[i + 1] & const_F;
						buf = buf | buf2;
						// Values of 128 and above are moved into the signed byte range before
						// being stored.
						if (buf < 128) {
							PIN_format[i >> 1] = (byte) buf;
						} else {
							buf = buf - 256;
							PIN_format[i >> 1] = (byte) buf;
						}
					}
				} catch (ArrayIndexOutOfBoundsException e) {
					throw new Exception("Error in formatPlainASCIICode");
				} catch (Exception e) {
					throw new Exception("Error in formatPlainASCIICode");
				}
				buffer = PIN_format;

			} else {
				// Empty input leaves the block as 0x20 followed by seven 0xFF bytes.
				buffer = null;
			}

			if (buffer != null)
				System.arraycopy(buffer, 0, codeASCII, 1, buffer.length);
		} catch (Exception e) {
			// en cas d'erreur, le bloc est renvoyé sans le code
		}

		return codeASCII;
	}

	/**
	 * Sends the header plus data, with the data length at index 4 and no trailing byte, and
	 * returns the status word; data must be at most 255 bytes for the length byte to match.
	 */
	public static int sendDataCommand(PaymentApplet paymentService, SEConnection connection, String header, byte[] data, String debugMessage,
			boolean b) 
					throws SEException, PayappException,
			ApplicationNotFoundException, SECommunicationException, SEOpenException {
		boolean throwException = true;
		String exceptionMessage = "";
		int ret = 0;

		try {
			paymentService.open();

			byte[] buff = new byte[5 + data.length];
			byte [] buffAux = HexUtils.hexToBytes(header);
			System.arraycopy(buffAux, 0, buff, 0, buffAux.length);
			buff[4] = (byte) (data.length);
			System.arraycopy(data, 0, buff, 5, data.length);
			byte[] apduResponse = connection.exchangeData(buff);
			ret = SEConnectionFactory.getStatusWord(apduResponse);
			throwException = false;
		} catch (SECommunicationException e) {
			paymentService.closeConnection(false);
			throw e;
		} catch (SEOpenException e) {
			paymentService.closeConnection(false);
			throw e;
		} catch (SEException e) {
			paymentService.closeConnection(false);
			throw e;
		} catch (ApplicationNotFoundException e) {
			paymentService.closeConnection(false);
			throw e;
		} catch (Exception e) {
			exceptionMessage = "Error in " + debugMessage + " : " + e;
		}
		if (throwException) {
			paymentService.closeConnection(false);
			throw new PayappException(exceptionMessage);
		}
		return ret;
	}

	/**
	 * Groups a 16-character code into four blocks of four separated by spaces, so
	 * "1234567812345678" becomes "1234 5678 1234 5678"; any other length returns an empty string.
	 */
	public static String formatGroupedCode(String code) {
		return (code.length() == 16) ? (code.substring(0, 4)+" "+code.substring(4, 8)+" "+code.substring(8, 12)+" "+code.substring(12, 16)) : ("");
	}

	/**
	 * Builds the same APDU as sendDataCommand (header, length byte at index 4, then data) and
	 * returns the status word.
	 */
	public static int sendLengthPrefixed(PaymentApplet paymentService, SEConnection connection, String header, byte[] data, String debugMessage,
			boolean b) 
					throws SEException, PayappException,
			ApplicationNotFoundException, SECommunicationException, SEOpenException {
		boolean throwException = true;
		String exceptionMessage = "";
		int ret = 0;

		try {
			paymentService.open();

			byte[] buff = new byte[5 + data.length];
			byte [] buffAux = HexUtils.hexToBytes(header);
			System.arraycopy(buffAux, 0, buff, 0, buffAux.length);
			buff[4] = (byte) (data.length);
			System.arraycopy(data, 0, buff, 5, data.length);
			byte[] apduResponse = connection.exchangeData(buff);
			ret = SEConnectionFactory.getStatusWord(apduResponse);
			throwException = false;
		} catch (SECommunicationException e) {
			paymentService.closeConnection(false);
			throw e;
		} catch (SEOpenException e) {
			paymentService.closeConnection(false);
			throw e;
		} catch (SEException e) {
			paymentService.closeConnection(false);
			throw e;
		} catch (ApplicationNotFoundException e) {
			paymentService.closeConnection(false);
			throw e;
		} catch (Exception e) {
			exceptionMessage = "Error in " + debugMessage + " : " + e;
		}
		if (throwException) {
			paymentService.closeConnection(false);
			throw new PayappException(exceptionMessage);
		}
		return ret;
	}

	/**
	 * Copies exactly the first 8 bytes of block unchanged after the header, with length byte 8.
	 * Unlike sendKeyBlock it applies no packPlainCode formatting, and a block shorter than 8 bytes
	 * ends in PayappException.
	 */
	public static int sendRawBlock(PaymentApplet paymentService, SEConnection connection, String header, byte[] block, String debugMessage,
			boolean b) 
					throws SEException, PayappException,
			ApplicationNotFoundException, SECommunicationException, SEOpenException {
		boolean throwException = true;
		String exceptionMessage = "";
		int ret = 0;

		try {
			paymentService.open();

			// Champs de données : length : 8 bytes, copiés tels quels
			byte[] buff = new byte[5 + 8];
			byte [] buffAux = HexUtils.hexToBytes(header);
			System.arraycopy(buffAux, 0, buff, 0, buffAux.length);
			buff[4] = (byte) 8;
			System.arraycopy(block, 0, buff, 5, 8);
			byte[] apduResponse = connection.exchangeData(buff);
			ret = SEConnectionFactory.getStatusWord(apduResponse);
			throwException = false;
		} catch (SECommunicationException e) {
			paymentService.closeConnection(false);
			throw e;
		} catch (SEOpenException e) {
			paymentService.closeConnection(false);
			throw e;
		} catch (SEException e) {
			paymentService.closeConnection(false);
			throw e;
		} catch (ApplicationNotFoundException e) {
			paymentService.closeConnection(false);
			throw e;
		} catch (Exception e) {
			exceptionMessage = "Error in " + debugMessage + " : " + e;
		}
		if (throwException) {
			paymentService.closeConnection(false);
			throw new PayappException(exceptionMessage);
		}
		return ret;
	}

	/**
	 * Maps a status value to its constant name; positive values step by 10 from 0 to 40, negative
	 * ones from -10 to -50, and anything else gives "unknown".
	 */
	public static String getStatusName(int status) {
		switch (status) {
		case 0: return "STATUS_NOT_SELECTABLE";
		case 10: return "STATUS_NON_ACTIVABLE";
		case 20: return "STATUS_ACTIVATED";
		case 30: return "STATUS_DEACTIVATED"; 
		case 40: return "STATUS_ISSUER_UPDATE_REQUIRED";
		case -10: return "STATUS_LOCKED";
		case -20: return "STATUS_PIN_BLOCKED";
		case -30: return "STATUS_PIN_VERIFICATION_REQUIRED";
		case -40: return "STATUS_PIN_SET_REQUIRED";
		case -50: return "STATUS_PIN_CHANGE_REQUIRED";
		default : return "unknown";
		}
	}

	/**
	 * This lookup and the name lookups below follow the same pattern: each listed integer maps to
	 * a fixed name and any other value returns "unknown".
	 */
	public static String getCodeTypeName(int codeType) {
		switch (codeType) {
		case 0: return "CODE_TYPE_PIN";
		case 1: return "CODE_TYPE_PUK";
		default : return "unknown";
		}
	}

	public static String getPinPolicyName(int pinPolicy) {
		switch (pinPolicy) {
		case 0: return "PIN_POLICY_ALWAYS";
		case 1: return "PIN_POLICY_NOT_ALWAYS";
		default : return "unknown";
		}
	}

	/**
	 * The purpose is a bit mask, so names are concatenated, each followed by a space; 5 gives
	 * "CODE_PURPOSE_PAY CODE_PURPOSE_DYNAMIC_NUMBER ", while 16 sets none of the four low bits and
	 * gives "unknown".
	 */
	public static String getCodePurposeName(int codePurpose) {
		String ret = "";

		if(codePurpose == 0) {
			ret = "CODE_PURPOSE_UNDEFINE";
		} else {
			if((codePurpose & 1) == 1) {
				ret += "CODE_PURPOSE_PAY ";
			}
			if((codePurpose & 2) == 2) {
				ret += "CODE_PURPOSE_CRYPTOGRAM ";
			}
			if((codePurpose & 4) == 4) {
				ret += "CODE_PURPOSE_DYNAMIC_NUMBER ";
			}
			if((codePurpose & 8) == 8) {
				ret += "CODE_PURPOSE_PRE_TAP ";
			}
		}

		return !ret.equals("") ? ret : "unknown";
	}

	public static String getResetModeName(int resetMode) {
		switch (resetMode) {
		case 0: return "RESET_ALL";
		case 1: return "RESET_TRANSACTION_CONTEXT";
		case 2: return "RESET_CODE_VERIFICATION";
		default : return "unknown";
		}
	}

	public static String getTransactionTypeName(int trctType) {
		switch (trctType) {
		case 0: return "TRCT_TYPE_PURCHASE";
		case 1: return "TRCT_TYPE_REFUND";
		default : return "unknown";
		}
	}

	/**
	 * Output codes run from -2 to 8.
	 */
	public static String getTransactionOutputName(int trctOutput) {
		switch (trctOutput) {
		case 0: return "TRCT_OUTPUT_UNKNOWN";
		case 1: return "TRCT_OUTPUT_INVALID";
		case 2: return "TRCT_OUTPUT_NO_MATCHING_CONTACLESS_PATH";
		case 3: return "TRCT_OUTPUT_PIN_REQUIRED";
		case 4: return "TRCT_OUTPUT_ISSUER_UPDATE_REQUIRED";
		case 5: return "TRCT_OUTPUT_DECLINED";
		case 6: return "TRCT_OUTPUT_ACCEPTED";
		case 7: return "TRCT_OUTPUT_ACCEPTED_ONLINE";
		case 8: return "TRCT_OUTPUT_ACCEPTED_OFFLINE";
		case -1: return "TRCT_OUTPUT_NOT_DETECTED";
		case -2: return "TRCT_OUTPUT_UNDEFINED";
		default : return "unknown";
		}
	}

	public static String getDataIntName(int dataInt) {
		switch (dataInt) {
		case 0: return "DATA_INT_PIN_VERIFICATION_TIMEOUT";
		case 1: return "DATA_INT_TWO_TAP_TIMOUT";
		default : return "unknown";
		}
	}

	public static String getDataStrName(int dataStr) {
		switch (dataStr) {
		case 0: return "DATA_STR_SECURITYWORD";
		default : return "unknown";
		}
	}

	/**
	 * Mise à plat des flags sur 4 bytes (8 caractères hexadécimaux).
	 * 
	 * @param flags
	 * @return une liste d'entiers, un par flag, ou null si flags ne fait pas
	 *         8 caractères.
	 * @throws Exception 
	 */
	public static int[] parseFlags8(String flags)
	throws IndexOutOfBoundsException, NumberFormatException, Exception {
		// Returns 19 values: entry 0 is the two-bit field in the top bits of byte 0, and each
		// other entry is a single bit read as 0 or 1, from bytes 0 to 2 and bit 0x40 of byte 3.
		int[] tagsValueFlags = null;

		// Example: "80000040" gives entry 0 = (0x80 & 0xC0) >> 6 = 2 and entry 18 = 1, with all
		// others 0; a null or non-8-character string returns null.
		if(flags != null && flags.length() == 8) {
			byte[] bFlags = HexUtils.hexToBytes(flags);
			tagsValueFlags = new int[] {
					(bFlags[0] & 0xC0) >> 6,//0
					(bFlags[0] & 0x20) == 0x20 ? 1 : 0,//1
					(bFlags[0] & 0x10) == 0x10 ? 1 : 0,//2
					(bFlags[0] & 0x08) == 0x08 ? 1 : 0,//3
					(bFlags[0] & 0x04) == 0x04 ? 1 : 0,//4
					(bFlags[0] & 0x02) == 0x02 ? 1 : 0,//5
					(bFlags[0] & 0x01) == 0x01 ? 1 : 0,//6
					(bFlags[1] & 0x80) == 0x80 ? 1 : 0,//7
					(bFlags[1] & 0x40) == 0x40 ? 1 : 0,//8
					(bFlags[1] & 0x10) == 0x10 ? 1 : 0,//9
					(bFlags[1] & 0x08) == 0x08 ? 1 : 0,//10
					(bFlags[1] & 0x04) == 0x04 ? 1 : 0,//11
					(bFlags[1] & 0x02) == 0x02 ? 1 : 0,//12
					(bFlags[1] & 0x01) == 0x01 ? 1 : 0,//13
					(bFlags[2] & 0x80) == 0x80 ? 1 : 0,//14
					(bFlags[2] & 0x40) == 0x40 ? 1 : 0,//15
					(bFlags[2] & 0x20) == 0x20 ? 1 : 0,//16
					(bFlags[2] & 0x10) == 0x10 ? 1 : 0,//17
					(bFlags[3] & 0x40) == 0x40 ? 1 : 0//18
			};
		}

		return tagsValueFlags;
	}

	/**
	 * Mise à plat des flags sur 10 bytes (20 caractères hexadécimaux).
	 * 
	 * @param flags
	 * @return une liste d'entiers, ou null si flags ne fait pas 20
	 *         caractères.
	 */
	public static int[] parseFlags20(
			String flags)
	throws IndexOutOfBoundsException, NumberFormatException, Exception {

		// Returns 16 values: entries 0 to 8 are single bits from bytes 0 to 2, entry 9 is the
		// three-bit field in bits 6 to 4 of byte 2, and entries 10 to 15 are bytes 4 to 9 as
		// signed values, so 0xFF reads as -1; a null or non-20-character string returns null.
		int[] tagsValueFlags = null;

		if(flags != null && flags.length() == 20) {
			byte[] bFlags = HexUtils.hexToBytes(flags);
			tagsValueFlags = new int[] {
					(bFlags[0] & 0x40) == 0x40 ? 1 : 0,//0
					(bFlags[0] & 0x20) == 0x20 ? 1 : 0,//1
					(bFlags[0] & 0x10) == 0x10 ? 1 : 0,//2
					(bFlags[0] & 0x08) == 0x08 ? 1 : 0,//3
					(bFlags[0] & 0x04) == 0x04 ? 1 : 0,//4
					(bFlags[0] & 0x02) == 0x02 ? 1 : 0,//5
					(bFlags[0] & 0x01) == 0x01 ? 1 : 0,//6
					(bFlags[1] & 0x80) == 0x80 ? 1 : 0,//7
					(bFlags[2] & 0x80) == 0x80 ? 1 : 0,//8
					(bFlags[2] & 0x70) >> 4,//9
					bFlags[4],//10
					bFlags[5],//11
					bFlags[6],//12
					bFlags[7],//13
					bFlags[8],//14
					bFlags[9]//15
			};
		}

		return tagsValueFlags;
	}


}
