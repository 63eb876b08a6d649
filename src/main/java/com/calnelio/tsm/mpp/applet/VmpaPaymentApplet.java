/*
 * Adapts a payment applet on a secure element, or a CardStateStore in simulation mode, to the
 * PaymentApplet interface by exchanging APDU commands through ApduCommands and the SEConnection.
 * Most operations read a four-byte status block from the applet, test or change single bits, and
 * write a modified copy back. connectionState controls whether openConnection reopens the channel
 * or reselects the applet. Any method that fails a command calls disconnect() before throwing, so
 * the next openConnection starts again from a closed channel. setFlag stores the status block in
 * lastStatusBytes, and the issuer-update, approval, passcode and transaction-context queries read
 * that stored copy, so setFlag (getStatus) must run before them.
 */
package com.calnelio.tsm.mpp.applet;

import android.content.Context;
import android.text.TextUtils;

import com.app.shared.core.log.LogManager;
import com.app.shared.core.log.Logger;
import com.calnelio.tsm.carddata.CardDetails;
import com.calnelio.tsm.carddata.CardInfo2;
import com.calnelio.tsm.carddata.CardStateStore;
import com.calnelio.tsm.carddata.CryptoParams;
import com.calnelio.tsm.carddata.StatusWords;
import com.calnelio.tsm.carddata.TransactionLog2;
import com.calnelio.tsm.apdu.commands.ApduCommands;
import com.calnelio.tsm.emv.keys.RsaPublicKeyData;
import com.calnelio.tsm.apdu.model.AppletConstants;
import com.calnelio.tsm.apdu.model.ApplicationNotFoundException;
import com.calnelio.tsm.apdu.model.CertificateException2;
import com.calnelio.tsm.apdu.model.PayappException;
import com.calnelio.tsm.carddata.StatusRecord;
import com.calnelio.tsm.apdu.model.PaymentAppConfig;
import com.calnelio.tsm.apdu.model.PaymentApplet;
import com.calnelio.tsm.secureElementLayer.protocol.SECommunicationException;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnection;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnectionFactory;
import com.calnelio.tsm.secureElementLayer.protocol.SEException;
import com.calnelio.tsm.secureElementLayer.protocol.SEOpenException;
import com.calnelio.tsm.b.currency.BcdFormatter;
import com.calnelio.tsm.util.HexUtils;
import com.calnelio.tsm.b.records.RecordParser;
import com.calnelio.tsm.tlv.BerTlvReader;

import java.util.Calendar;
import java.util.Vector;

/**
 * Every call goes either to localCardlet or to the secure element, chosen by
 * configuration.isSimulated() in each method rather than by a separate subclass.
 */
public class VmpaPaymentApplet implements StatusWords, PaymentApplet, AppletConstants{
	/**
	 * The constructor fills this with its own copy of the caller's configuration, and getConfig
	 * returns this same object.
	 */
	private PaymentAppConfig configuration = null;
	/**
	 * Stays null in simulation mode, and also when the factory returns null or throws, because the
	 * constructor only logs those failures.
	 */
	private SEConnection seConnection = null;
	private CardStateStore localCardlet = null; //Only used in simulation mode
	
	// 0: connection closed, 2: applet selected
	private int connectionState = 0;
	
	// Used to store the PIN temporarily
	private byte[] pinBuffer = null;

	// Used to store the card details description : card number, expiry date, ...
	private String[] cardDetailPositions = null;

	// Used to store the transaction log format
	private int[] logFormat = null;

	/**
	 * Set true by openConnection only when the select answer has status word 0x6A81; setFlag then
	 * reports -10 before checking anything else.
	 */
	private boolean appletNotSelected = false;

	/**
	 * openConnection resets this to true on each new attempt and sets it false only for select
	 * failures other than 0x6A81 and 0xAAAA; setFlag returns 0 when it is false.
	 */
	private boolean selectSucceeded = true;
	
	/**
	 * The status block saved by the last setFlag call. closeConnection clears it, after which the
	 * queries that depend on it warn, return their defaults, or throw until setFlag runs again.
	 */
	private byte [] lastStatusBytes = null;
	
	// TLV tags used in all the commands
	// Get PPSE Response
	private static final String[] ppseResponseTags = new String[]{
		""
	};
	// Get UI Config
	private static final String[] uiConfigTags = new String[]{
		""
	};
	// Get IUROConfig
	private static final String[] iuroConfigTags = new String[]{
		""
	};
	// Get Unprotected Card Detail
	private static final String[] issuerTags = new String[]{
		""
	};
	/**
	 * getUnprotectedCardDetail stores the first value extracted with this tag list through setPan.
	 */
	private static final String[] cardholderTags = new String[]{
		""
	};
	/**
	 * getUnprotectedCardDetail stores the first value extracted with this tag list as the expiry,
	 * without any hex-to-ASCII conversion.
	 */
	private static final String[] expiryTags = new String[]{
		""
	};
	/**
	 * getUnprotectedCardDetail converts the first value extracted with this tag list from hex to
	 * ASCII and stores it through setHolderName.
	 */
	private static final String[] serviceTags = new String[]{
		""
	};
	/**
	 * getUnprotectedCardDetail stores the first value extracted with this tag list through
	 * setBankCode, left as hex text.
	 */
	private static final String[] languageTags = new String[]{
		""
	};
	/**
	 * getUnprotectedCardDetail uses the first value of this tag list only when it is 12 hex
	 * characters long. It splits that value into a dotted four-byte part, passed to setCurrency,
	 * and a two-byte number, passed to setLanguage.
	 */
	private static final String[] versionTags = new String[]{
		""
	};
	/**
	 * getUnprotectedCardDetail converts the first value extracted with this tag list from hex to
	 * ASCII and stores it through setSerialNumber.
	 */
	private static final String[] applicationTags = new String[]{
		""
	};
	/**
	 * getUnprotectedCardDetail converts the first value extracted with this tag list from hex to
	 * ASCII and stores it through setIssuerName.
	 */
	private static final String[] cardholderNameTags = new String[]{
		""
	};


	/**
	 * nextTransactionContext flips this on every call. Because it starts true, the first simulated
	 * context has result 3, the second has result 6 with an amount, and the pattern then repeats.
	 */
	private boolean transactionContextToggle = true;
	
	/**
	 * Static, so every instance shares it. setEnabled clears it, and a successful
	 * getUnprotectedCardDetail replaces it. In simulation mode getUnprotectedCardDetail returns
	 * whatever value is held here.
	 */
	private static CardDetails unprotectedCardDetails = null;
	/**
	 * Static flag shared by all instances. start sets it after switching the PPSE to external
	 * mode, and stop switches the PPSE back to internal mode only when it is true, then clears it.
	 */
	private static boolean ppseExternalMode = false;
	
	private final Logger logger = LogManager.getLogger(VmpaPaymentApplet.class);

	/**
	 * Constructeur.
	 * 
	 * @param configuration - le paramètre de configuration.
	 */
	public VmpaPaymentApplet(PaymentAppConfig configuration)
	{
		// PaymentAppConfig's copy constructor is used so that later changes to the caller's object
		// do not reach this instance.
		this.configuration = new PaymentAppConfig(configuration);
		if (configuration.isSimulated()){
			// In simulation mode the configuration's extra object is cast to an Android Context to
			// build the card store; any other type makes this cast throw ClassCastException.
			localCardlet = new CardStateStore((Context) configuration.getExtra());
			CardStateStore.isSimulated();
			// Each new simulated instance resets the shared card store, so its PIN, PIN mode and
			// status go back to their defaults.
			localCardlet.resetToDefaults();
		}
		else
		{
			try 
			{
				// Construction never fails on secure-element errors: both catch blocks only log,
				// so later non-simulated calls run with whatever seConnection holds.
				seConnection = SEConnectionFactory.getInstance(null);
				if (seConnection == null)
				{
					logger.warn("The secure element should be instanciated first.");
				}
			}
			catch (SEException e)
			{
				logger.error("The secure element layer could not be instanciated.");
			}
			catch (Exception e)
			{
				logger.error("The secure element layer could not be instanciated.");
			}
		}
	}

	/**
	 * Restaure la politique de changement de code et la durée de temporisation par défaut.
	 * 
	 * @throws PayappException
	 * @throws SEException
	 * @throws ApplicationNotFoundException
	 * @throws SECommunicationException
	 * @throws SEOpenException
	 */
	private void resetCodeVerification() 
			throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		// Clears the stored PIN in every mode, then in real mode sends one length-prefixed
		// command. A failing status word disconnects before throwing, so the next openConnection
		// reselects the applet.
		String errorText = null;
		boolean error = false;
		
		logger.trace("[resetCodeVerification]");
		
		// On efface le pin stockÃ©
		clearPinBuffer();
		// On fait la remise du CVM
		if (!configuration.isSimulated()){
			String apduCommand = "";
			apduCommand += ApduCommands.withLengthPrefix("00");

			byte[] apduResponse = ApduCommands.exchangeCommand(this, seConnection, apduCommand, true, "[resetCodeVerification]", false, false);
			if (!SEConnectionFactory.isSuccess(apduResponse))
			{
				error = true;
				errorText = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(apduResponse, "");
			}
		}
		
		if (error)
		{
			disconnect();
			
			throw new PayappException(errorText);
		}
	}

	/**
	 * Met Ã  jour les retours de transaction.
	 * 
	 * @throws PayappException
	 * @throws SEException 
	 * @throws ApplicationNotFoundException 
	 * @throws SECommunicationException 
	 * @throws SEOpenException 
	 */
	private void resetTransactionContext() 
			throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		String errorText = null;
		boolean error = false;
		
		logger.trace("[resetTransactionContext]");
		
		// On fait la remise des retours de transactions
		if (!configuration.isSimulated()){
			String apduCommand = "";
			// Reads the current status block, zeroes its first three bytes in place and sends the
			// four bytes back. For example, status bytes 12 34 56 78 are sent as 00 00 00 78, so
			// only the last byte keeps its value.
			apduCommand += ApduCommands.withLengthPrefix( HexUtils.bytesToHexSeparated(clearFirstThreeBytes(getStatusBytes()), "") );
	
			byte[] apduResponse = ApduCommands.exchangeCommand(this, seConnection, apduCommand, true, "[resetTransactionContext]", false, true);
			if (!SEConnectionFactory.isSuccess(apduResponse))
			{
				error = true;
				errorText = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(apduResponse, "");
			}
		}
		if (error)
		{
			disconnect();
			
			throw new PayappException(errorText);
		}
	}

	/**
	 * Efface le buffer de code.
	 */
	private void clearPinBuffer()
	{
		// Each byte is overwritten with zero before the reference is dropped, so the code bytes do
		// not stay in the old array. Calling this when nothing is stored does nothing.
		if (pinBuffer != null)
		{
			for (int i = 0; i < pinBuffer.length; i++)
			{
				pinBuffer[i] = 0x00;
			}
			pinBuffer = null;
		}
	}

	/**
	 * Charge l'en-tÃªte de l'historique.
	 * @throws SECommunicationException 
	 * @throws SEOpenException 
	 * @throws ApplicationNotFoundException 
	 */
	private void loadLogFormat()
					throws ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		boolean error = false;
		try {
			// Reads the log-format description and turns it into the ordered tag list that
			// parseTransactionLog uses to split each 41-byte record. Secure-element exceptions are
			// rethrown, and any other failure falls back to an empty format.
			byte[] apduResponse = ApduCommands.exchangeCommand(this, seConnection, "", true, "[getLogFormat]", false, true);
	
			// A usable response must hold more than the three header bytes plus the two
			// status-word bytes, so at least one tag can be parsed.
			if (SEConnectionFactory.isSuccess(apduResponse) && apduResponse.length > 5)
			{
				// The buffer holds at most 20 tags. A longer format throws
				// ArrayIndexOutOfBoundsException, which the final catch turns into the empty
				// default format.
				int[] format = new int[20];
				int formatLength = 0;
		
				// Parsing starts after the three header bytes and stops before the two status-word
				// bytes. For example, a body of 9A 03 9F 02 06 gives the tags 0x9A and 0x9F02.
				for (int i = 3; i < apduResponse.length - 2;)
				{
					int tag = 0;
					// Follows the BER-TLV rule: when the low five bits of the first byte are all
					// set, the tag continues into a second byte, which is joined as the low byte.
					if ((apduResponse[i] & 0x1F) == 0x1F) // Si le tag comporte deux octets
					{
						tag = (((apduResponse[i++] & 0xFF) << 8)) + (apduResponse[i++] & 0xFF);
					}
					else
					{
						tag = (apduResponse[i++] & 0xFF);
					}
					format[formatLength++] = tag;
		
					// Skips the length byte
					i++;
				}
		
				if (formatLength > 0)
				{
					logFormat = new int[formatLength];
					System.arraycopy(format, 0, logFormat, 0, formatLength);
				}
			}
			else
			{
				error = true;
			}
		}
		catch (SEOpenException e)
		{
			throw e;
		}
		catch (SECommunicationException e)
		{
			throw e;
		}
		catch (ApplicationNotFoundException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			error = true;
		}
		
		if (error)
		{
			logger.info("Default log format used");
			// With an empty format parseTransactionLog reads no fields, so each record becomes a
			// TransactionLog2 with no data set.
			logFormat = new int[] {};
		}
	}

	/**
	 * Extrait les informations de l'historique passÃ©es en paramÃ¨tre.
	 * 
	 * @param rawData : donnÃ©es brutes de l'historique.
	 * @param strict : mode strict ou lax.
	 * @return Un objet TransactionLog.
	 */
	private TransactionLog2 parseTransactionLog(byte[] rawData, boolean strict)
	{
		// Walks logFormat in order and gives each known EMV tag a fixed width taken from rawData:
		// 9A 3 bytes, 9C 1, 9F27 1, 5F2A 2, 9F36 2, 9F02 6, 9F03 6 and 9F4E 20. Together these
		// make the 41 bytes that getTransactionLogs passes in. Unknown tags are only logged and
		// advance no bytes.
		TransactionLog2 transactionLog = new TransactionLog2();
		
		int startIndex = 0;
		
		byte[] amount = new byte[6];
		byte[] otherAmount = new byte[6];
		byte[] date = new byte[3];
		byte[] merchant = new byte[20];
		
		boolean hasTransactionType = false;
		boolean hasAmount = false;
		boolean hasOtherAmount = false;
		
		for (int i = 0; i < logFormat.length; i++)
		{
			switch (logFormat[i])
			{
				case 0x9A:
					System.arraycopy(rawData, startIndex, date, 0, 3);
					startIndex += 3;
					transactionLog.setDate(date);
					break;
					
				case 0x9C:
					hasTransactionType = true; 
					// The type is 1 only when the byte is non-zero and has bit 0x20 set. For
					// example, 0x20 gives 1, while 0x00 and 0x10 give 0.
					transactionLog.setTransactionType
						((rawData[startIndex] != 0x00 && (rawData[startIndex] & 0x20) == 0x20)
							? 1
							: 0);
					startIndex++;
					break;
					
				case 0x9F27:
					// Maps the 9F27 byte to a result code: 0x00 gives 5, 0x40 gives 8 and 0x80
					// gives 7. The value 0xC0 makes strict parsing return null, which
					// getTransactionLogs drops; in lax mode it falls through to the default of 0,
					// as any other value does.
					switch (rawData[startIndex])
					{
						case (byte)0x00:
							transactionLog.setTransactionResult(5);
							break;
							
						case (byte)0x40:
							transactionLog.setTransactionResult(8);
							break;
							
						case (byte)0x80:
							transactionLog.setTransactionResult(7);
							break;
							
						case (byte)0xC0:
							if (strict)
							{
								return null;
							}
						default:
							transactionLog.setTransactionResult(0);
							break;
					}
					startIndex++;
					break;
					
				case 0x5F2A:
					// Two big-endian bytes: 09 78 gives 0x0978, which is 2424.
					transactionLog.setCurrencyCode(((rawData[startIndex++] & 0xFF) << 8) + (rawData[startIndex++] & 0xFF));
					break;
					
				case 0x9F36:
					transactionLog.setTransactionCounter(((rawData[startIndex++] & 0xFF) << 8) + (rawData[startIndex++] & 0xFF));
					break;
					
				case 0x9F02:
					hasAmount = true;
					
					System.arraycopy(rawData, startIndex, amount, 0, 6);
					startIndex += 6;
					break;
					
				case 0x9F03:
					hasOtherAmount = true;
					
					System.arraycopy(rawData, startIndex, otherAmount, 0, 6);
					startIndex += 6;
					break;
					
				case 0x9F4E:
					System.arraycopy(rawData, startIndex, merchant, 0, 20);
					try
					{
						// The 20 merchant bytes are decoded with the platform's default charset;
						// any exception leaves an empty merchant text.
						transactionLog.setMerchantDetails(new String(merchant));
					}
					catch (NullPointerException e)
					{
						transactionLog.setMerchantDetails("");
					}
					catch (Exception e)
					{
						transactionLog.setMerchantDetails("");
					}
					startIndex += 20;
					break;
					
				default:
					logger.warn("Unknown tag in the transaction logs");
			}
		}
		
		// Picks the amount that is stored. Type 0 uses 9F02 and type 1 uses 9F03 when those tags
		// were present; otherwise 9F02 is used if it exists. Without a 9C tag, 9F02 is used when
		// present.
		if (hasTransactionType)
		{
			if (transactionLog.getTransactionType() == 0 && hasAmount)
			{
				transactionLog.setAmount(amount);
			}
			else if (transactionLog.getTransactionType() == 1 && hasOtherAmount)
			{
				transactionLog.setAmount(otherAmount);
			}
			else if (hasAmount)
			{
				transactionLog.setAmount(amount);
			}
		}
		else if (hasAmount)
		{
			transactionLog.setAmount(amount);
		}

		logger.debug(transactionLog.toString());
		
		return transactionLog;
	}

	/**
	 * Extrait la valeur de balise TLV des donnÃ©es passÃ©es en paramÃ¨tre.
	 * 
	 * @param data : donnÃ©es contenant la balise.
	 * @param tag : la balise Ã  rechercher.
	 * 
	 * @return la valeur de la balise.
	 */
	private static String extractTlvField(String data, String tag)
	{
		// Finds the first occurrence of the tag name, skips the name and one separator character,
		// and reads up to the next space or the end of the text. For example, "POSITION_PAN=5A
		// POSITION_CVC2=9F" with tag "POSITION_PAN" gives "5A". A missing tag makes indexOf return
		// -1, so reading starts at offset tag.length(), and extractTlvPositions catches any
		// exception this raises.
		int intTag = data.indexOf(tag);
		intTag += tag.length() + 1;
		int intSpace = data.indexOf(" ", intTag);
		String value = data.substring(intTag, intSpace == -1 ? data.length() : intSpace);
		return value;
	}
	
	/**
	 * Clears the first three status bytes.
	 * 
	 * @param statusBytes : The status bytes.
	 * 
	 * @return the modified status bytes.
	 */
	private static byte [] clearFirstThreeBytes(byte [] statusBytes){
		// Changes the array in place and returns the same array, so the caller's status bytes are
		// also altered.
		statusBytes[0] = 0x00;
		statusBytes[1] = 0x00;
		statusBytes[2] = 0x00;
		
		return statusBytes;
	}

	/**
	 * Extrait les informations de l'historique demandÃ©.
	 * 
	 * @param numberOfLogEntries - le nombre d'entrÃ©es.
	 * @param strict - mode strict ou lax.
	 * 
	 * @return la liste des entrÃ©es dans l'historique.
	 * @throws PayappException
	 * @throws SEException
	 * @throws ApplicationNotFoundException
	 * @throws SECommunicationException
	 * @throws SEOpenException
	 */
	private TransactionLog2[] getTransactionLogs(int numberOfLogEntries, boolean strict)
			throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		boolean error = false;
		String errorText = "";
		
		logger.trace("[GetTransactionLogs]");

		Vector<TransactionLog2> transactionLogs = new  Vector<TransactionLog2>();
		
		TransactionLog2[] logEntries = null;
		
		int statusWord = 0;
		
		// In simulation mode ten fixed entries are returned whatever numberOfLogEntries asks for.
		if (configuration.isSimulated())
		{
			logEntries = new TransactionLog2[10];
			
			TransactionLog2 logEntry0 = new TransactionLog2();
			logEntry0.setTransactionResult(6);
			logEntry0.setTransactionType(0);
			logEntry0.setDate(new byte [] {});
			logEntry0.setTime(new byte [] {});
			logEntry0.setAmount(new byte [] {});
			logEntries[0] = logEntry0;
			
			TransactionLog2 logEntry1 = new TransactionLog2();
			logEntry1.setTransactionResult(6);
			logEntry1.setTransactionType(0);
			logEntry1.setDate(new byte [] {});
			logEntry1.setTime(new byte [] {});
			logEntry1.setAmount(new byte [] {});
			logEntry1.setCurrencyCode(2424);
			logEntries[1] = logEntry1;
			
			TransactionLog2 logEntry2 = new TransactionLog2();
			logEntry2.setTransactionResult(6);
			logEntry2.setTransactionType(0);
			logEntry2.setDate(new byte [] {});
			logEntry2.setTime(new byte [] {});
			logEntry2.setAmount(new byte [] {});
			logEntry2.setCurrencyCode(2424);
			logEntries[2] = logEntry2;
			
			TransactionLog2 logEntry3 = new TransactionLog2();
			logEntry3.setTransactionResult(6);
			logEntry3.setTransactionType(0);
			logEntry3.setTime(new byte [] {});
			logEntry3.setDate(new byte [] {});
			logEntry3.setAmount(new byte [] {});
			logEntry3.setCurrencyCode(2424);
			logEntries[3] = logEntry3;
			
			TransactionLog2 logEntry4 = new TransactionLog2();
			logEntry4.setTransactionResult(6);
			logEntry4.setTransactionType(0);
			logEntry4.setTime(new byte [] {});
			logEntry4.setDate(new byte [] {});
			logEntry4.setAmount(new byte [] {});
			logEntry4.setCurrencyCode(2424);
			logEntries[4] = logEntry4;
			
			TransactionLog2 logEntry5 = new TransactionLog2();
			logEntry5.setTransactionResult(6);
			logEntry5.setTransactionType(0);
			logEntry5.setDate(new byte [] {});
			logEntry5.setTime(new byte [] {});
			logEntry5.setAmount(new byte [] {});
			logEntry5.setCurrencyCode(2424);
			logEntries[5] = logEntry5;
			
			TransactionLog2 logEntry6 = new TransactionLog2();
			logEntry6.setTransactionResult(6);
			logEntry6.setTransactionType(0);
			logEntry6.setDate(new byte [] {});
			logEntry6.setTime(new byte [] {});
			logEntry6.setAmount(new byte [] {});
			logEntry6.setCurrencyCode(2424);
			logEntries[6] = logEntry6;
			
			TransactionLog2 logEntry7 = new TransactionLog2();
			logEntry7.setTransactionResult(6);
			logEntry7.setTransactionType(0);
			logEntry7.setDate(new byte [] {});
			logEntry7.setTime(new byte [] {});
			logEntry7.setAmount(new byte [] {});
			logEntry7.setCurrencyCode(2424);
			logEntries[7] = logEntry7;
			
			TransactionLog2 logEntry8 = new TransactionLog2();
			logEntry8.setTransactionResult(6);
			logEntry8.setTransactionType(0);
			logEntry8.setDate(new byte [] {});
			logEntry8.setTime(new byte [] {});
			logEntry8.setAmount(new byte [] {});
			logEntry8.setCurrencyCode(2424);
			logEntries[8] = logEntry8;
			
			TransactionLog2 logEntry9 = new TransactionLog2();
			logEntry9.setTransactionResult(6);
			logEntry9.setTransactionType(0);
			logEntry9.setDate(new byte [] {});
			logEntry9.setTime(new byte [] {});
			logEntry9.setAmount(new byte [] {});
			logEntry9.setCurrencyCode(2424);
			logEntries[9] = logEntry9;
		}
		else
		{		
			// The format is read once and cached. loadLogFormat always leaves a non-null array,
			// even on failure, so it is not read again after a failed attempt.
			if (logFormat == null)
			{
				loadLogFormat();
			}
			
			// Record numbers start at 1 and increase by one per command. The loop ends on status
			// word 0x6A83 or 0x6A86, on an error, or once enough entries are collected; a
			// requested count of 0 means no limit.
			int index = 1;
			while (statusWord != 0x6A83
					&& statusWord != 0x6A86 && !error
					&& (transactionLogs.size() < numberOfLogEntries || numberOfLogEntries == 0))
			{
				
				String apduCommand = "";
				
				// The record number becomes two hex digits, so record 10 is written as "0A".
				String value = HexUtils.toHexFixedLength(index, 2);
				
				// The record number replaces the "XX" placeholder of the command
				int i = apduCommand.indexOf("XX");
				if (i != -1)
				{
					String temp = apduCommand.substring(0, i);
					temp += value;
					if ((i + "XX".length()) < apduCommand.length())
					{
						temp += apduCommand.substring(i + "XX".length());
					}
					apduCommand = temp;					
				}
				
				byte[] apduResponse = ApduCommands.exchangeCommand(this, seConnection, apduCommand, true, "[GetTransactionLogs]", false, true);
		
				statusWord = SEConnectionFactory.getStatusWord(apduResponse);
		
				if (statusWord == 0x6A83
						|| statusWord == 0x6A86)
				{
					if (statusWord == 0x6A86
							&& index == 0)
					{
						error = true;
						errorText = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(apduResponse, "");
					}
				}
				else
				{
					// Only successful 43-byte answers are parsed: 41 record bytes plus the 2-byte
					// status word, matching the total field width that parseTransactionLog reads.
					if (SEConnectionFactory.isSuccess(apduResponse) && apduResponse.length == 43)
					{
						byte[] logEntryData = new byte[apduResponse.length - 2];
						System.arraycopy(apduResponse, 0, logEntryData, 0, logEntryData.length);
	
						TransactionLog2 logEntry = parseTransactionLog(logEntryData, strict);
						// Entries rejected by strict parsing are not added, but the record number
						// still advances. This means a requested count of N can need more than N
						// reads.
						if (logEntry != null)
						{
							transactionLogs.addElement(logEntry);
						}
					}
					else
					{
						error = true;
						errorText = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(apduResponse, "");
					}
				}
				index++;
			}
			
			// logEntries stays null when no entry was collected, so callers receive null rather
			// than an empty array.
			if (transactionLogs.size() > 0)
			{
				logEntries = new TransactionLog2[transactionLogs.size()];
				for (int i = 0; i < transactionLogs.size(); i++)
				{
					logEntries[i] = transactionLogs.elementAt(i);
				}
			}
		}
		
		if (error)
		{
			disconnect();
			
			throw new PayappException(errorText);
		}
		
		return logEntries;
	}
	
	/**
	 * Extrait les tags TLV pour les informations d'affichage de carte (numÃ©ro, expiration, etc.).
	 * 
	 * @param paramConfig - le paramÃ¨tre disant oÃ¹ sont les TLV.
	 * 
	 * @return la liste des positions des TLV.
	 */
	private String[] extractTlvPositions(String paramConfig)
	{
		// Always asks for five positions in a fixed order: PAN, expiration date, valid-from date,
		// CVC2 and cardholder name. getCardDetails reads the results by these indexes. Any
		// exception makes the whole result null instead of returning a partly filled array.
		String[] tlvPositions = null;
		
		try
		{
			tlvPositions = new String[5];
			
			tlvPositions[0] = extractTlvField(paramConfig, "POSITION_PAN");
			tlvPositions[1] = extractTlvField(paramConfig, "POSITION_EXPIRATION_DATE");
			tlvPositions[2] = extractTlvField(paramConfig, "POSITION_VALID_FROM_DATE");
			tlvPositions[3] = extractTlvField(paramConfig, "POSITION_CVC2");
			tlvPositions[4] = extractTlvField(paramConfig, "POSITION_CARDHOLDER_NAME");
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			tlvPositions = null;
		}
		catch (Exception e)
		{
			tlvPositions = null;
		}
		
		return tlvPositions;
	}

	/**
	 * Adapte la rÃ©ponse Ã  la commande GetUnprotectedCardDetail suivant la version du PA.
	 * 
	 * @param response - la rÃ©ponse brute du PA.
	 * 
	 * @return la rÃ©ponse TLV correctement formatÃ©e.
	 * 
	 * @throws NullPointerException
	 * @throws IndexOutOfBoundsException
	 * @throws NumberFormatException
	 * @throws Exception
	 */
	private byte[] fixUnprotectedTlv(byte[] response)
							throws NullPointerException, IndexOutOfBoundsException, NumberFormatException, Exception
	{
		// Each call sends an extra Get Version command before the response is fixed, because the
		// fix only applies to some applet versions.
		String version = getVersion();
		
		logger.debug("[tlvFixUnprotectedData] version : " + version);
		
		if (version.contains("141"))
		{
			StringBuffer fixedResponse = new StringBuffer(HexUtils.bytesToHexSeparated(response, ""));
			
			int length = response[1] & 0xFF;
			
			// A length byte above 0x81 is not a valid one-byte BER length, so the first tag byte
			// is replaced by 77 81, which inserts the long-form marker. For example, 70 90 …
			// becomes 77 81 90 …, and the array grows by one byte.
			if (length > 0x81)
			{
				fixedResponse.replace(0, 2, "7781");
				
				response = HexUtils.hexToBytes(fixedResponse.toString());
			}
		}
		
		return response;
	}
	
	/**
	 * Connecte l'applet et la sÃ©lectionne.
	 * 
	 * @throws PayappException
	 * @throws SEException
	 * @throws ApplicationNotFoundException
	 * @throws SECommunicationException
	 * @throws SEOpenException
	 */
	private void openConnection() 
			throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		try
		{
			// Nothing is done while the applet is already selected. The channel itself is opened
			// only from state 0, but the applet is selected again whenever the state is not 2.
			if (connectionState != 2)
			{
				appletNotSelected = false;
				selectSucceeded = true;
				
				logger.trace("[openConnection]");
				
				logger.info("Parameter openConnectionTimeOut of the configuration is used");
				
				if (configuration.isSimulated()){
					connectionState = 2;
				}
				else{
					if (connectionState == 0){
						seConnection.open();
					}
					
					// If select fails, its status word is classified into appletNotSelected or
					// selectSucceeded for setFlag, and then ApplicationNotFoundException is
					// thrown. The catch at the end of this method disconnects before rethrowing
					// it.
					byte [] aid = SEConnectionFactory.select(configuration.getAid());
					
					if (!SEConnectionFactory.isSuccess(aid))
					{
						int statusWord = SEConnectionFactory.getStatusWord(aid);
						
						if (statusWord == 0x6A81)
						{
							appletNotSelected = true;
						}
						else if (statusWord == 0xAAAA)
						{
							selectSucceeded = true;
						}
						else
						{
							selectSucceeded = false;
						}
						
						throw new ApplicationNotFoundException("Impossible to select the applet.");
					}
					else
					{
						// The state is marked selected before the status block is read, because
						// getStatusBytes and the write-back below need the applet selected.
						connectionState = 2;
						
						byte [] statusBytes = getStatusBytes();
						
						String errorText = "";
						
						boolean error = false;
						
						if (!configuration.isSimulated()){
							boolean noPresencePleaseUpdate = false;
							boolean physicalAccess = false;
							
							// noPresencePleaseUpdate is true when bit 0x20 of byte 3 is clear, or
							// when bits 0x20 and 0x10 are both set. In the second case the code
							// first polls the status for up to one second without sleeping. It is
							// false only when 0x20 is set and 0x10 is clear.
							if ((statusBytes[3] & 0x20) != 0)
							{
								if ((statusBytes[3] & 0x10) != 0x10)
								{
									noPresencePleaseUpdate = false;
								}
								else
								{
									// Waits at most one second while the 0x10 flag stays set
									long endTime = System.currentTimeMillis() + 1000;
									
									while (System.currentTimeMillis() < endTime && (statusBytes[3] & 0x10) == 0x10)
									{
										statusBytes = getStatusBytes();
									}
									noPresencePleaseUpdate = true;
								}
							}
							else
							{
								noPresencePleaseUpdate = true;
							}
							
							// physicalAccess is set from bit 0x02 of byte 2, which the write-back
							// below then clears.
							if ((statusBytes[2] & 0x02) == 0x02)
							{
								physicalAccess = true;
							}
							
							if (noPresencePleaseUpdate || physicalAccess)
							{
								if (noPresencePleaseUpdate)
								{
									// Sets bit 0x20 and clears bit 0x10 of byte 3. For example,
									// 0x10 becomes 0x20 and 0x00 becomes 0x20. closeConnection
									// later clears both of these bits.
									statusBytes[3] |= 0x20;
									statusBytes[3] &= 0xEF;
								}
								
								if (physicalAccess)
								{
									statusBytes[2] &= 0xFD;
								}
								
								String apduCommand = "";
								apduCommand += ApduCommands.withLengthPrefix(HexUtils.bytesToHexSeparated(statusBytes, ""));
						
								// The whole four-byte block is written back, including bytes 0 and
								// 1 exactly as they were read.
								byte[] apduResponseBytes = ApduCommands.exchangeRaw(this, seConnection, apduCommand, "[reserveCommunicationAndConfirmPresence]", false, true);
						
								if (!SEConnectionFactory.isSuccess(apduResponseBytes))
								{
									error = true;
									errorText = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(apduResponseBytes, "");
								}
							}
						}
						
						if (error)
						{
							disconnect();
							
							throw new PayappException(errorText);
						}
					}
				}
			}
		}
		catch (SEOpenException seoe)
		{
			disconnect();
			throw seoe;
		}
		catch (SECommunicationException sece)
		{
			disconnect();
			throw sece;
		}
		catch (ApplicationNotFoundException anfe)
		{
			disconnect();
			throw anfe;
		}
		catch (SEException see)
		{
			disconnect();
			throw see;
		}
		catch (Exception e)
		{
			// Exceptions of other types are wrapped in PayappException only after the channel has
			// been closed.
			disconnect();			
			throw new PayappException(e);
		}
	}
	
	/**
	 * Disconnects the Payment Applet layer
	 */
	private void disconnect()
	{
		try
		{
			// If close() throws, connectionState keeps its old value because the assignment comes
			// after close(); the exception is swallowed.
			if (seConnection != null)
			{
				seConnection.close();
			}
			
			connectionState = 0;
		}
		catch (SEException see)
		{
			// No messages for exceptions at close()
		}
		catch (Exception e)
		{
			// No messages for exceptions at close()
		}
	}

	@Override
	public String getVersion() 
			throws PayappException
	{
		logger.trace("[getVersion]");
		
		String version = null;
		
		try
		{
			// In simulation mode a fixed description is returned without any command; the real
			// path strips the 2-byte status word and converts the remaining bytes from hex to
			// ASCII text.
			if (configuration.isSimulated()){
				version = "Class name = Payment applet library implementation = VMPA14withPPSE\n";
				version += "Applet version = simulation";
			}
			else{
				byte[] apduResponse = ApduCommands.exchangeCommand(this, seConnection, "", true, "Get version", false, true);
	
				if (SEConnectionFactory.isSuccess(apduResponse))
				{
					byte[] apduData = new byte[apduResponse.length - 2];
					System.arraycopy(apduResponse, 0, apduData, 0, apduData.length);
					
					version = HexUtils.hexToAscii(HexUtils.bytesToHexSeparated(apduData, ""));
				}
				else
				{
					throw new PayappException("Get Version Error");
				}
			}
		}
		catch (SEException see)
		{
			// Every failure is reported as PayappException with the same fixed message, and the
			// original exception is not attached.
			throw new PayappException("Error in " + "[getVersion]");
		}
		catch (ApplicationNotFoundException e)
		{
			throw new PayappException("Error in " + "[getVersion]");
		}
		catch (PayappException e)
		{
			throw new PayappException("Error in " + "[getVersion]");
		}
		catch (NumberFormatException nfe)
		{
			throw new PayappException("Error in " + "[getVersion]");
		}
		catch (IndexOutOfBoundsException aioobe)
		{
			throw new PayappException("Error in " + "[getVersion]");
		}
		catch (Exception e)
		{
			throw new PayappException("Error in " + "[getVersion]");
		}
		
		return version;
	}

	@Override
	public void open() 
						throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		// A strict configuration goes through setEnabled's retry path, so a failed open is tried a
		// second time. A non-strict configuration tries openConnection only once.
		setEnabled(configuration.isStrict());
	}

	@Override
	public void close()
						throws PayappException
	{
		throw new PayappException("Not implemented yet.");
	}

	/**
	 * LibÃ¨re le canal de communication avec une carte.
	 * 
	 * @param force - vrai pour forcer la libÃ©ration, faux sinon.
	 * 
	 * @throws SEException
	 */
	@Override
	public void closeConnection(boolean force)
			throws SEException
	{
		// Cleared first, so after any close the status-dependent queries need a new setFlag call,
		// even if the close fails later.
		lastStatusBytes = null;
		
		logger.trace("[closeConnection]");
		try
		{
			// A non-forced close only drops the channel. A forced close of a real connection first
			// clears bits 0x20 and 0x10 of status byte 3, which undoes what openConnection set,
			// and only then closes.
			if (force)
			{
				if (connectionState != 0)
				{
					if (configuration.isSimulated()){
						connectionState = 0;
					}
					else{
						boolean error = false;
						String errorText = null;
						
						if (!configuration.isSimulated()){
							byte [] statusBytes = getStatusBytes();
							
							// Masks 0xDF and 0xEF clear bits 0x20 and 0x10. For example, 0x30
							// becomes 0x00 and 0x41 stays 0x41.
							statusBytes[3] &= 0xDF;
							statusBytes[3] &= 0xEF;
							
							String apduCommand = "";
							apduCommand += ApduCommands.withLengthPrefix(HexUtils.bytesToHexSeparated(statusBytes, ""));
							
							byte[] apduResponse = ApduCommands.exchangeCommand(this, seConnection, apduCommand, true, "[endCommunication]", false, true);
							if (!SEConnectionFactory.isSuccess(apduResponse))
							{
								error = true;
								errorText = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(apduResponse, "");
							}
						}
						
						if (error)
						{
							disconnect();
							
							throw new PayappException(errorText);
						}
						
						seConnection.close();
						connectionState = 0;
					}
				}
			}
			else
			{
				disconnect();
			}
		}
		catch (SEException see)
		{
			throw see;
		}
		catch (Exception e)
		{
			// A PayappException from the write-back has already disconnected, and it is caught
			// here and rethrown as SEException carrying its text.
			throw new SEException("" + e);
		}
	}

	/**
	 * Retourne les bytes d'Ã©tat de l'applet.
	 * 
	 * @return les bytes d'Ã©tat.
	 * @throws PayappException 
	 * @throws SEException 
	 * @throws ApplicationNotFoundException 
	 * @throws SECommunicationException 
	 * @throws SEOpenException 
	 */
	private byte[] getStatusBytes()
				throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		// In simulation mode this returns null without sending a command, so callers use the
		// result only on their non-simulated paths.
		byte[] statusBytes = null;
		
		String errorText = null;
		boolean error = false;
		
		byte [] apduResponse ;
		
		if (!configuration.isSimulated()){
			apduResponse = ApduCommands.exchangeCommand(this, seConnection, "", true, "", false, true);
	
			// A valid answer is exactly 9 bytes: a 3-byte header whose third byte is the data
			// length 4, then 4 status bytes, then the 2-byte status word. Bytes 3 to 6 are copied
			// out into a new array.
			if (SEConnectionFactory.isSuccess(apduResponse) && apduResponse.length == 9 && apduResponse[2] == 4)
			{
				statusBytes = new byte [4];
				System.arraycopy(apduResponse, 3, statusBytes, 0, 4);
			}
			else
			{
				error = true;
				errorText = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(apduResponse, "");
			}
			
			if (error)
			{
				disconnect();
				
				throw new PayappException(errorText);
			}
		}
		return statusBytes;
	}

	/**
	 * Retourne le contexte de transaction suivant.
	 * 
	 * @return le contexte de transaction.
	 */
	private CryptoParams nextTransactionContext()
	{
		// Used only in simulation mode; it alternates between two fixed contexts by means of
		// transactionContextToggle.
		CryptoParams context = new CryptoParams();
		
		if (transactionContextToggle)
		{
			context.setTransactionType(0x00);
			context.setTransactionResult(3);
		}
		else
		{
			context.setTransactionType(0x00);
			context.setTransactionResult(6);
			context.setAmount(new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x22});
			context.setCurrencyCode(0x0978);
			context.setDate(new byte[] {});
		}
		
		transactionContextToggle = !transactionContextToggle;
		
		return context;
	}

	@Override
	public void setEnabled(boolean isEnabled)
			throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		// Cleared on every enable, even when the connection below fails.
		unprotectedCardDetails = null;
		
		// When isEnabled is true, the first failure is logged and openConnection runs again after
		// a pause, and the second attempt's exceptions reach the caller. When isEnabled is false,
		// the single call at the end runs directly.
		if (isEnabled)
		{
			try
			{
				openConnection();
				return;
			}
			catch (SEOpenException e)
			{
				logger.warn("(ERR) ", e);
			}
			catch (ApplicationNotFoundException anfe)
			{
				logger.warn("(ERR) ", anfe);
			}
			catch (SECommunicationException sece)
			{
				logger.warn("(ERR) ", sece);
			}
			catch (PayappException pe)
			{
				logger.warn("(ERR) ", pe);
			}
			catch (SEException see)
			{
				logger.warn("(ERR) ", see);
			}

			// Retry the connection after a short pause
			try
			{
				// An InterruptedException is swallowed and the retry goes ahead.
				Thread.sleep(600);
			}
			catch (InterruptedException ie)
			{
			}
			catch (Exception e)
			{
			}
			
			logger.debug("RETRY OPEN CONNECTION");
		}
		openConnection();
	}

	@Override
	public boolean decrypt(int policy, byte[] code, int codeControls)
						throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		boolean error = false;
		String errorText = null;
	
		boolean success = true;
		
		// Sets the PIN entry policy. Only 0 and 1 are accepted; other values return false without
		// sending anything. getPinEntryPolicy reads back the same bit 0x40 of status byte 3 that
		// this method writes.
		logger.debug("[setPINEntryPolicy] - policy = " + ApduCommands.getPinPolicyName(policy));

		if (policy >= 0 && policy <= 1)
		{
			// The status block is read before a supplied code is verified, so the block written
			// below is the one captured at this point.
			byte[] statusBytes = getStatusBytes();
			
			// A given code must be verified first (-1 means verified)
			if (code != null && sendCommand(0, code, codeControls) != -1)
			{
				success = false;
			}
			else
			{
				// The stored PIN is wiped once the code is accepted or no code was given.
				clearPinBuffer();

				if (configuration.isSimulated()){
					localCardlet.setPinMode(policy);
				}
				else{
					if (policy == 0)
					{
						// Policy 0 sets bit 0x40 of byte 3 and policy 1 clears it. For example,
						// 0x20 becomes 0x60 for policy 0, and 0x60 becomes 0x20 for policy 1.
						statusBytes[3] |= 0x40;
					}
					else
					{
						statusBytes[3] &= 0xBF;
					}
		
					String apduCommand = "";
					apduCommand += ApduCommands.withLengthPrefix(HexUtils.bytesToHexSeparated(statusBytes, ""));
					
					byte[] apduResponse = ApduCommands.exchangeCommand(this, seConnection, apduCommand, true, "[setPINEntryPolicy]", false, true);
					if (!SEConnectionFactory.isSuccess(apduResponse))
					{
						error = true;
						errorText = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(apduResponse, "");
						success = false;
					}
				}
			}
		}
		else
		{
			logger.warn("[setPINEntryPolicy]" + " - Wrong parameters.");
			
			success = false;
		}
	
		if (error)
		{
			disconnect();
			
			throw new PayappException(errorText);
		}
		
		return success;
	}

	@Override
	public int getIssuerUpdatesRequired()
	{
		logger.trace("[isIssuerUpdateRequired]");
		
		// Simulation always reports 1. The real path reports 1 only when bit 0x02 of the saved
		// status byte 0 is set, and 0 when no status has been saved.
		int updateRequired = 1;
		
		if (!configuration.isSimulated()){
			if (lastStatusBytes == null)
			{
				logger.warn("getStatus shall be called first!");
				updateRequired = 0;
			}
			else
			{
				if ((lastStatusBytes[0] & 0x02) == 0x00)
				{
					updateRequired = 0;
				}
			}
		}	
		logger.debug("updateRequired = "  + updateRequired);
		return updateRequired;
	}

	@Override
	public boolean isIssuerApprovalRequired()
	{
		logger.trace("[isIssuerApprovalRequired]");
		
		// Simulation always reports true. The real path reports true only when bit 0x20 of the
		// saved status byte 1 is set, and false when no status has been saved.
		boolean approvalRequired = true;
		
		if (!configuration.isSimulated()){
			if (lastStatusBytes == null)
			{
				logger.warn("getStatus shall be called first!");
				approvalRequired = false;
			}
			else
			{
				if ((lastStatusBytes[1] & 0x20) == 0x00)
				{
					approvalRequired = false;
				}
			}
		}
		logger.debug("isRequired = "  + approvalRequired);
		return approvalRequired;
	}

	@Override
	public boolean isPasscodeRequiredForIssuerUpdate(boolean isProtected, boolean isActiveRemote, long lastUpdateTimeStamp)
							throws ApplicationNotFoundException, SEOpenException, SECommunicationException, PayappException, SEException
	{
		logger.trace("[isPasscodeRequireForIssuerUpdate]");

		// Simulation always requires the passcode. The real path checks the conditions below in
		// order and stops at the first match, which waives the passcode; if none match, the
		// passcode is required.
		boolean codeRequired = true;
		
		if (!configuration.isSimulated()){
			if (lastStatusBytes == null)
			{
				logger.warn("getStatus shall be called first!");
				throw new PayappException("(WARNING) getStatus shall be called first!");
			}
			
			// Sends a command to read the IURO configuration. Its slots 1, 2, 3, 8 and 9 are used
			// below.
			int [] paramPositions = getIuroConfiguration();
			
			// The checks run in this order. getCount calls setFlag(true), which sends more
			// commands and replaces lastStatusBytes, so the bit tests that follow read the
			// refreshed status block.
			if (isProtected)
			{
				codeRequired = false;
			}
			else if (getCount() == -20)
			{
				codeRequired = false;
			}
			else if ((lastStatusBytes[1] & 0x10) == 0x10)
			{
				codeRequired = false;
			}
			else if ((lastStatusBytes[0] & 0x04) == 0x04 && paramPositions[1] == 1 && paramPositions[2] == 0)
			{
				codeRequired = false;
			}
			else if ((getIssuerUpdatesRequired() == 1) || isIssuerApprovalRequired())
			{
				codeRequired = false;
			}
			else if (isActiveRemote)
			{
				codeRequired = false;
			}
			else if (paramPositions[3] == 1)
			{
				// Elapsed time is divided by whole weeks (604800000 ms) when slot 8 is 0, or by
				// whole days (86400000 ms) when slot 8 is 1, and compared with slot 9. For
				// example, 10 days with slot 9 set to 1 gives 864000000/604800000 = 1, which is
				// within one week, so no passcode is needed.
				long currentDate = Calendar.getInstance().getTimeInMillis();
				long deltaInMillisec = currentDate - lastUpdateTimeStamp;
				//Case when max time delay is coded in week
				if (paramPositions[8] == 0)
				{
					if ((deltaInMillisec / 604800000L) <= paramPositions[9])
					{
						codeRequired = false;
					}	
				}
				//Case when max time delay is coded in day
				else if (paramPositions[8] == 1 && (deltaInMillisec / 86400000L) <= paramPositions[9])
				{
					codeRequired = false;
				}
			}
		}
		return codeRequired;
	}

	@Override
	public boolean resetCodeTryCounter(byte[] update)
						throws PayappException, SEException
	{
		logger.info("resetPINTryCounter not supported.");
		return false;
	}

	@Override
	public String getCryptogram(StatusRecord cryptogramData)
						throws PayappException, SEException
	{
		logger.info("getCryptogram not supported.");
		return "";
	}

	@Override
	public void setMode(int resetType)
						throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		logger.debug("[reset] - resetType = " + ApduCommands.getResetModeName(resetType));
		
		// Mode 0 resets code verification and then the transaction context, mode 1 resets only the
		// context, mode 2 resets only the code, and any other value does nothing.
		switch (resetType)
		{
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
	 * Verifies the given code.
	 * 
	 * @return -1 when the code is verified, -2 when it is wrong, 0 otherwise.
	 */
	@Override
	public int sendCommand(int codeType, byte[] code, int codeControls)
						throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		logger.debug("[verifyCode] - code type: " + ApduCommands.getCodeTypeName(codeType) + " - purpose: " + ApduCommands.getCodePurposeName(codeControls));
		
		// Keeps a copy of the code until clearPinBuffer runs, for example from decrypt or setMode.
		// A null code makes this line throw NullPointerException.
		pinBuffer = new byte[code.length];
		System.arraycopy(code, 0, pinBuffer, 0, code.length);
		
		int tryCounter = 0;
		
		int flags = 0;
		
		boolean error = false;
		
		// The low four control bits are mapped in reverse order onto the high nibble: 0x01 to
		// 0x80, 0x02 to 0x40, 0x04 to 0x20 and 0x08 to 0x10. Because bit 0x01 ORs in -128, every
		// int bit from 0x80 upward is set; codeControls 0x06 gives 0x60.
		if ((codeControls & 0x01) == 0x01)
		{
			flags |= -128;
		}

		if ((codeControls & 0x02) == 0x02)
		{
			flags |= 0x40;
		}

		if ((codeControls & 0x04) == 0x04)
		{
			flags |= 0x20;
		}
		
		if ((codeControls & 0x08) == 0x08)
		{
			flags |= 0x10;
		}
		
		String apduCommand = "".substring(0, 4);
		apduCommand += HexUtils.toHexFixedLength(flags, 2);
		apduCommand += "".substring(6);
		
		if (codeType == 0)
		{
			if (configuration.isSimulated()){
				// In simulation mode the card store's verifyPin result is returned as it is,
				// without the status-word mapping below.
				tryCounter = localCardlet.verifyPin(code, false, false);
			}
			else{
				// Under ISO 7816-4, status word 63CX carries X remaining tries. So 63C0 and 6983
				// leave the result at 0, 63C1 to 63CF give -2, 9000 gives -1, and any other status
				// word gives -2 and also disconnects and throws.
				switch (ApduCommands.sendKeyBlock(this, seConnection, apduCommand, code, "[verifyCode]", false))
				{
					case 0x63C0:
					case 0x6983:
						break;
					case 0x63C1:
					case 0x63C2:
					case 0x63C3:
					case 0x63C4:
					case 0x63C5:
					case 0x63C6:
					case 0x63C7:
					case 0x63C8:
					case 0x63C9:
					case 0x63CA:
					case 0x63CB:
					case 0x63CC:
					case 0x63CD:
					case 0x63CE:
					case 0x63CF:
						tryCounter = -2;
						break;
					case 0x9000:
						tryCounter = -1;
						break;
					default:
						tryCounter = -2;
						error = true;
						break;
				}
			}
		}
		else
		{
			// Any code type other than 0 returns -2 without sending a command.
			logger.info("Verify PUK not supported.");
			
			tryCounter = -2;
		}
		
		if (error)
		{
			disconnect();
			
			throw new PayappException("Error in " + "[verifyCode]" 
					+ " : Status word not expected.");
		}
		
		return tryCounter;
	}

	@Override
	public boolean verifySignature(int codeType, byte[] oldCode, int newCodeType, byte[] newCode)
						throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		logger.debug("[changeCode] - code type: " + ApduCommands.getCodeTypeName(codeType) + " - new code type: " + ApduCommands.getCodeTypeName(newCodeType));
		
		boolean error = false;
		String errorText = "";
		boolean success = false;
		
		// Only a change from PIN to PIN is handled. Any other combination returns false without an
		// exception and without disconnecting.
		if (codeType == 0 && newCodeType == 0)
		{
			int statusWord;
			
			if (configuration.isSimulated()){
				localCardlet.setPin(newCode);
				success = true;
				statusWord = 0x9000;
			}
			else{
				String oldCodeString = null;
				
				// A missing old code is sent as "FFFF"; when an old code is given, the old-code
				// string passed on stays null.
				if (oldCode == null)
				{
					oldCodeString = "FFFF";
				}
				
				statusWord = ApduCommands.sendCodeBlock(this, seConnection, "", oldCodeString, oldCode, newCode, "[changeCode]", false);

				// 63C0 to 63CF and 6983 mean a rejected change and return false quietly. 9000
				// returns true. Any other status word also disconnects and throws.
				switch (statusWord)
				{
					case 0x63C0:
					case 0x63C1:
					case 0x63C2:
					case 0x63C3:
					case 0x63C4:
					case 0x63C5:
					case 0x63C6:
					case 0x63C7:
					case 0x63C8:
					case 0x63C9:
					case 0x63CA:
					case 0x63CB:
					case 0x63CC:
					case 0x63CD:
					case 0x63CE:
					case 0x63CF:
					case 0x6983:
						success = false;
						break;
					case 0x9000:
						success = true;
						break;
					default:
						success = false;
						error = true;
				}
			}
			
			if (statusWord == 0x9000)
			{
				errorText = "";
			}
			else
			{
				String methodName = "[changeCode]";
				
				errorText = "Error in " + methodName 
						+ " : Status word != 0x9000";
			}
		}
		else
		{
			logger.warn("Wrong parameters. Only Change PIN with PIN is supported.");
			errorText = "";
			success = false;
		}
		
		if (error)
		{
			disconnect();
			throw new PayappException("" + errorText);
		}
		
		return success;
	}

	@Override
	public int getPinEntryPolicy()
						throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		logger.trace("[getPINEntryPolicy]");
		
		// The default is 1. The real path returns 0 when bit 0x40 of status byte 3 is set;
		// simulation asks the card store.
		int pinEntryPolicy = 1;
		
		if (configuration.isSimulated()){
			pinEntryPolicy = localCardlet.getPinMode();
		}
		else{
			byte [] statusBytes = getStatusBytes();
			
			if ((statusBytes[3] & 0x40) == 0x40)
			{
				pinEntryPolicy = 0;
			}
		}
		
		return pinEntryPolicy;
	}

	@Override
	public int getLength(int dataID)
						throws PayappException, SEException
	{
		logger.debug("[getIntegerData] - reference = " + ApduCommands.getDataIntName(dataID));
		
		int integerData = 0;
		
		boolean error = false;
		String errorText = null;
	
		// Neither value comes from the card: reference 0 returns the configuration's read timeout
		// and reference 1 its write timeout. Any other reference disconnects and throws.
		switch (dataID)
		{
			case 0:
				logger.info("The data " + ApduCommands.getDataIntName(dataID) + " is not supported. Default value defaultTimeOutForPayPinVerification of the configuration returned.");
				
				integerData = configuration.getReadTimeout();
				break;
			case 1:
				logger.info("The data " + ApduCommands.getDataIntName(dataID) + " is not supported. Default value defaultTimeOutForPayDoubleTap of the configuration returned.");
				
				integerData = configuration.getWriteTimeout();
				break;
			default:
				error = true;
				errorText = "Unknown reference";
				break;
		}
		
		if (error)
		{
			disconnect();
			
			throw new PayappException(errorText);
		}
		
		return integerData;
	}

	@Override
	public int setFlag(boolean checkFlags)
						throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		// Works out the application status. Simulation asks the card store. The real path opens
		// and selects the applet, saves a new status block, and then applies the checks below in
		// order; the first match decides the result.
		logger.trace("[getStatus]");
		
		int status = 0;
		
		boolean error = false;
		String errorText = "";
		
		// Set once the status was read through the secondary applet, whose channel is closed afterwards
		boolean closeNeeded = false;
		
		try
		{
			if (configuration.isSimulated())
			{
				status = localCardlet.getApplicationStatus();
			}
			else
			{
				boolean openFailed = false;
				try
				{
					// Secure-element and applet-not-found failures pass on to the outer catch,
					// which disconnects. Any other failure only sets openFailed, which becomes an
					// exception once the select checks have run.
					open();
				}
				catch (SEOpenException e)
				{
					throw e;
				}
				catch (SECommunicationException e)
				{
					throw e;
				}
				catch (ApplicationNotFoundException e)
				{
					throw e;
				}
				catch (Exception e)
				{
					openFailed = true;
				}
				
				// Saved in the field so that the later status-dependent queries use this reading.
				lastStatusBytes = getStatusBytes();
				
				if (appletNotSelected)
				{
					status = -10;
				}
				else if (!selectSucceeded)
				{
					status = 0;
				}
				else
				{
					if (openFailed)
					{
						throw new ApplicationNotFoundException("Impossible to get the APDU response to the select command.");
					}
					
					// Status bytes are signed, so masking with ~0x7F is non-zero exactly when bit
					// 0x80 is set. Bit 0x40 or 0x80 of byte 1 gives -10 whether or not checkFlags
					// is set.
					if ((lastStatusBytes[1] & 0x40) != 0 || (lastStatusBytes[1] & ~0x7F) != 0)
					{
						status = -10;
					}
					else if (checkFlags && (lastStatusBytes[0] & 0x40) != 0 && (lastStatusBytes[1] & 0x20) == 0)
					{
						status = -40;
					}
					else if (checkFlags && (lastStatusBytes[0] & 0x20) != 0)
					{
						status = -20;
					}
					else if (checkFlags && (lastStatusBytes[0] & ~0x7F) != 0 && (lastStatusBytes[2] & ~0x0F) == 0
							|| (lastStatusBytes[0] & 0x08) != 0)
					{
						status = -30;
					}
					else if (configuration.getStatusMode() == 0 && !TextUtils.isEmpty(configuration.getSuffix()))
					{
						if ((lastStatusBytes[3] & ~0x7F) != 0)
						{
							status = 30;
						}
						else
						{
							status = 20;
						}
					}
					else if (configuration.getStatusMode() != 1)
					{
						logger.info("Configuration not supported.");
						status = 0;
					}
					else if (TextUtils.isEmpty(configuration.getSecondaryStatusAid()))
					{
						// Without a secondary AID one extra command is sent and a 9-byte answer is
						// expected. Its byte 6, the last data byte, gives 20 for 1, 30 for 0 and
						// 10 for 0x80; any other value is an error.
						byte[] apduResponse = ApduCommands.exchangeCommand(this, seConnection, "", true, "[getStatus]", false, true);
						
						if (SEConnectionFactory.isSuccess(apduResponse) && apduResponse.length == 9)
						{
							if (apduResponse[6] == 1)
							{
								status = 20;
							}
							else if (apduResponse[6] == 0)
							{
								status = 30;
							}
							else if (apduResponse[6] == (byte) 0x80)
							{
								status = 10;
							}
							else
							{
								error = true;
								status = 0;
								errorText = "Unknown status";
							}
						}
						else
						{
							error = true;
							errorText = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(apduResponse, "");
							status = 0;
						}
					}
					else
					{
						// The status is read through the secondary applet on a fresh channel.
						// disconnect sets the state to 0, so the next openConnection opens and
						// selects the primary applet again.
						disconnect();
						seConnection.open();
						
						if (SEConnectionFactory.isSuccess(SEConnectionFactory.select(configuration.getSecondaryStatusAid())))
						{
							byte[] apduResponse = ApduCommands.exchangeRaw(this, seConnection, "", "[getStatus]", false, true);
							
							// The 3-byte answer is one data byte plus the status word, and it uses
							// the same mapping as the single-channel case: 1 gives 20, 0 gives 30
							// and 0x80 gives 10.
							if (SEConnectionFactory.isSuccess(apduResponse) && apduResponse.length == 3)
							{
								if (apduResponse[0] == 1)
								{
									status = 20;
								}
								else if (apduResponse[0] == 0)
								{
									status = 30;
								}
								else if (apduResponse[0] == (byte) 0x80)
								{
									status = 10;
								}
								else
								{
									status = 0;
									errorText = "Unknown status";
									error = true;
								}
							}
							else
							{
								errorText = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(apduResponse, "");
								status = 0;
								error = true;
							}
						}
						else
						{
							status = 0;
						}
						
						// Marks the secondary channel for closing after the checks, whether or not
						// its select succeeded.
						closeNeeded = true;
					}
				}
			}
		}
		catch (SEOpenException e)
		{
			disconnect();
			throw e;
		}
		catch (SECommunicationException e)
		{
			disconnect();
			throw e;
		}
		catch (SEException e)
		{
			disconnect();
			throw e;
		}
		catch (ApplicationNotFoundException e)
		{
			disconnect();
			throw e;
		}
		catch (Exception e)
		{
			// Any other exception gives status 0 and then a PayappException with empty text, after
			// disconnecting.
			status = 0;
			errorText = "";
			error = true;
		}
		
		if (closeNeeded)
		{
			try
			{
				seConnection.close();
			}
			catch (SEException e)
			{
				disconnect();
				throw e;
			}
			catch (Exception e)
			{
				error = true;
			}
		}
		
		if (error)
		{
			disconnect();
			throw new PayappException(errorText);
		}
		
		logger.debug("status = " + ApduCommands.getStatusName(status));
		
		return status;
	}

	@Override
	public boolean encrypt(int status, byte[] code, int codeControls)
						throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		boolean error = false;
		boolean success = true;
		String errorText = "";
		
		// Sets the application status; only 20 and 30 are acted on. When a code is given it must
		// verify (sendCommand returns -1) before anything changes. In the real modes the status
		// block is read before the code is checked.
		logger.debug("[setStatus] - status = " + ApduCommands.getStatusName(status));
		
		try
		{
			if (configuration.isSimulated())
			{
				// A given code must be verified first (-1 means verified)
				if (code == null || sendCommand(0, code, codeControls) == -1)
				{
					// In simulation, 20 activates and 30 blocks the card store, and any other
					// value is only logged while still returning true.
					switch (status)
					{
						case 20:
							if (localCardlet.activate() != SW_SUCCESS)
							{
								errorText = "Error in " + "[setStatus]" + " : Status word != 0x9000";
								error = true;
							}
							break;
						case 30:
							if (localCardlet.block() != SW_SUCCESS)
							{
								errorText = "Error in " + "[setStatus]" + " : Status word != 0x9000";
								error = true;
							}
							break;
						default:
							logger.warn("[setStatus]" + " - Wrong parameters.");
							break;
					}
				}
				else
				{
					success = false;
				}
			}
			else if (configuration.getStatusMode() == 0 && !TextUtils.isEmpty(configuration.getSuffix()))
			{
				byte[] statusBytes = getStatusBytes();
				
				if (code == null || sendCommand(0, code, codeControls) == -1)
				{
					switch (status)
					{
						case 20:
						{
							// The first three bytes are zeroed in place. The int mask 0x17F keeps
							// the low seven bits when narrowed to a byte, so only bit 0x80 of byte
							// 3 is cleared; for example, 0x85 becomes 0x05.
							byte[] updatedStatusBytes = clearFirstThreeBytes(statusBytes);
							// Clears the 0x80 flag
							updatedStatusBytes[3] &= 0x17F;
							String apduCommand = "" + ApduCommands.withLengthPrefix(HexUtils.bytesToHexSeparated(updatedStatusBytes, ""));
							
							if (SEConnectionFactory.isSuccess(ApduCommands.exchangeCommand(this, seConnection, apduCommand, true, "[setStatus]", false, true)))
							{
								// After a successful write, the channel is reopened on the applet
								// named by getSuffix, and the primary AID, length-prefixed, is
								// sent to it. That answer is ignored and the channel is closed,
								// leaving connectionState at 0.
								disconnect();
								seConnection.open();
								if (SEConnectionFactory.isSuccess(SEConnectionFactory.select(configuration.getSuffix())))
								{
									String notifyCommand = "" + ApduCommands.withLengthPrefix(configuration.getAid());
									ApduCommands.exchangeRaw(this, seConnection, notifyCommand, "[setStatus]", false, true);
								}
								seConnection.close();
							}
							else
							{
								errorText = "Error in " + "[setStatus]" + " : Status word != 0x9000";
								error = true;
							}
							break;
						}
						case 30:
						{
							byte[] updatedStatusBytes = clearFirstThreeBytes(statusBytes);
							// ORing in 0xFFFFFF80 and narrowing back to a byte sets only bit 0x80.
							// For example, 0x05 becomes 0x85.
							updatedStatusBytes[3] |= 0xFFFFFF80;
							String apduCommand = "" + ApduCommands.withLengthPrefix(HexUtils.bytesToHexSeparated(updatedStatusBytes, ""));
							
							if (SEConnectionFactory.isSuccess(ApduCommands.exchangeCommand(this, seConnection, apduCommand, true, "[setStatus]", false, true)))
							{
								disconnect();
								seConnection.open();
								if (SEConnectionFactory.isSuccess(SEConnectionFactory.select(configuration.getSuffix())))
								{
									ApduCommands.exchangeRaw(this, seConnection, "", "[setStatus]", false, true);
								}
								seConnection.close();
							}
							else
							{
								errorText = "Error in " + "[setStatus]" + " : Status word != 0x9000";
								error = true;
							}
							break;
						}
						default:
							logger.warn("[setStatus]" + " - Wrong parameters.");
							break;
					}
				}
				else
				{
					success = false;
				}
			}
			else if (configuration.getStatusMode() == 1)
			{
				// Status mode 1 with a secondary AID follows the same write-then-notify steps as
				// mode 0, but selects the secondary applet instead of the suffix applet.
				if (!TextUtils.isEmpty(configuration.getSecondaryStatusAid()))
				{
					byte[] statusBytes = getStatusBytes();
					
					if (code == null || sendCommand(0, code, codeControls) == -1)
					{
						switch (status)
						{
							case 20:
							{
								byte[] updatedStatusBytes = clearFirstThreeBytes(statusBytes);
								// Clears the 0x80 flag
								updatedStatusBytes[3] &= 0x17F;
								String apduCommand = "" + ApduCommands.withLengthPrefix(HexUtils.bytesToHexSeparated(updatedStatusBytes, ""));
								
								if (SEConnectionFactory.isSuccess(ApduCommands.exchangeCommand(this, seConnection, apduCommand, true, "[setStatus]", false, true)))
								{
									disconnect();
									seConnection.open();
									if (SEConnectionFactory.isSuccess(SEConnectionFactory.select(configuration.getSecondaryStatusAid())))
									{
										// Here the primary AID is passed through withLengthPrefix
										// twice, while the mode-0 branch wraps it once.
										String notifyCommand = "" + ApduCommands.withLengthPrefix("" + ApduCommands.withLengthPrefix(configuration.getAid()));
										ApduCommands.exchangeRaw(this, seConnection, notifyCommand, "[setStatus]", false, true);
									}
									seConnection.close();
								}
								else
								{
									errorText = "Error in " + "[setStatus]" + " : Status word != 0x9000";
									error = true;
								}
								break;
							}
							case 30:
							{
								byte[] updatedStatusBytes = clearFirstThreeBytes(statusBytes);
								updatedStatusBytes[3] |= 0xFFFFFF80;
								String apduCommand = "" + ApduCommands.withLengthPrefix(HexUtils.bytesToHexSeparated(updatedStatusBytes, ""));
								
								if (SEConnectionFactory.isSuccess(ApduCommands.exchangeCommand(this, seConnection, apduCommand, true, "[setStatus]", false, true)))
								{
									disconnect();
									seConnection.open();
									if (SEConnectionFactory.isSuccess(SEConnectionFactory.select(configuration.getSecondaryStatusAid())))
									{
										ApduCommands.exchangeRaw(this, seConnection, "", "[setStatus]", false, true);
									}
									seConnection.close();
								}
								else
								{
									errorText = "Error in " + "[setStatus]" + " : Status word != 0x9000";
									error = true;
								}
								break;
							}
							default:
								logger.warn("[setStatus]" + " - Wrong parameters.");
								break;
						}
					}
					else
					{
						success = false;
					}
				}
				else
				{
					// Status mode 1 without a secondary AID sends a single command per status. For
					// 20, the packed plain code (or nothing) goes in that command, so the code is
					// checked by the status word itself and not by sendCommand.
					switch (status)
					{
						case 20:
						{
							String codeData = (code != null && code.length != 0)
									? "" + HexUtils.bytesToHexSeparated(ApduCommands.packPlainCode(code), "")
									: "";
							// 63C0 to 63CF and 6983 return false quietly, 9000 leaves success
							// true, and any other status word throws after disconnecting.
							switch (SEConnectionFactory.getStatusWord(ApduCommands.exchangeCommand(this, seConnection, codeData, true, "[setStatus]", false, true)))
							{
								case 0x63C0:
								case 0x63C1:
								case 0x63C2:
								case 0x63C3:
								case 0x63C4:
								case 0x63C5:
								case 0x63C6:
								case 0x63C7:
								case 0x63C8:
								case 0x63C9:
								case 0x63CA:
								case 0x63CB:
								case 0x63CC:
								case 0x63CD:
								case 0x63CE:
								case 0x63CF:
								case 0x6983:
									success = false;
									break;
								case 0x9000:
									break;
								default:
									errorText = "Error in " + "[setStatus]" + " : Status word != 0x9000";
									success = false;
									error = true;
									break;
							}
							break;
						}
						case 30:
							// For 30, a supplied code is verified first; only then is the command
							// sent.
							if (code != null && sendCommand(0, code, codeControls) != -1)
							{
								success = false;
							}
							else if (!SEConnectionFactory.isSuccess(ApduCommands.exchangeCommand(this, seConnection, "", true, "[setStatus]", false, true)))
							{
								errorText = "Error in " + "[setStatus]" + " : Status word != 0x9000";
								error = true;
							}
							break;
						default:
							logger.warn("[setStatus]" + " - Wrong parameters.");
							success = false;
							break;
					}
				}
			}
			else
			{
				// Status modes other than 0 and 1, or mode 0 with an empty suffix, return false
				// without sending anything.
				success = false;
			}
		}
		catch (SEOpenException e)
		{
			disconnect();
			throw e;
		}
		catch (SECommunicationException e)
		{
			disconnect();
			throw e;
		}
		catch (SEException e)
		{
			disconnect();
			throw e;
		}
		catch (ApplicationNotFoundException e)
		{
			disconnect();
			throw e;
		}
		catch (Exception e)
		{
			errorText = "Error in [setStatus] : " + e;
			error = true;
		}
		
		if (error)
		{
			disconnect();
			throw new PayappException(errorText);
		}
		
		return success;
	}

	@Override
	public int getCount()
	throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		// Always runs the full status check, with the flag tests on byte 0 enabled.
		return setFlag(true);
	}

	@Override
	public CryptoParams getPaymentRecord(boolean enabled)
						throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException,
						CertificateException2, PayappException
	{
		throw new PayappException("Not implemented yet.");
	}

	@Override
	public int getPinTryCounter(int command)
								throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		logger.trace("[getPINTryCounter]");
		
		int pinTryCounter = 0;
		
		boolean error = false;
		String errorText = null;
		
		byte [] apduResponse;
		
		// The PUK counter is not read from the card; any command other than 0 returns 10.
		if (command == 0)
		{
			if (configuration.isSimulated()){
				pinTryCounter = localCardlet.getPinRetries();
			}
			else
			{
				apduResponse = ApduCommands.exchangeCommand(this, seConnection, "", true, "[getPINTryCounter]", false, true);
				// A valid answer is 6 bytes: a 3-byte header whose length byte is 1, one counter
				// byte and the status word. Counter values above 15 are treated as an error.
				if (SEConnectionFactory.isSuccess(apduResponse) && apduResponse.length == 6 && apduResponse[2] == 0x01)
				{
					if (apduResponse[3] > 0x0F)
					{
						error = true;
						errorText = "PIN try counter should not more than 15. The value from applet is " + (int) apduResponse[3];
					}
					else
					{
						pinTryCounter = apduResponse[3];
					}
				}
				else
				{
					error = true;
					errorText = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(apduResponse, "");
				}
			}
		}
		else
		{
			logger.info("Get PUK Try counter not supported. Hard coded value returned.");
			pinTryCounter = 10;
		}
	
		if (error)
		{
			disconnect();			
			throw new PayappException(errorText);
		}
		
		return pinTryCounter;
	}

	@Override
	public String getLabel(int dataID)
						throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		logger.debug("[getStringData] - reference = " + ApduCommands.getDataStrName(dataID));
		
		String stringData = "";
		
		boolean error = false;
		String errorText = null;
	
		switch (dataID)
		{
			case 0:
				logger.info("The data " + ApduCommands.getDataStrName(dataID) + " is not supported. Empty string returned.");
				break;
			case 1:
				// Reference 1 reads a 15-byte answer whose length byte is 0x0A, and returns the 10
				// data bytes as 20 hex characters. A 6A88 answer only logs a warning, and any
				// other failure also returns an empty string without an exception.
				byte[] apduResponse = ApduCommands.exchangeCommand(this, seConnection, "", true, "[getStringData]", false, true);
				
				int statusWord = SEConnectionFactory.getStatusWord(apduResponse);
				
				if (SEConnectionFactory.isSuccess(apduResponse) && apduResponse.length == 15 && apduResponse[2] == 0x0A)
				{
					byte[] serial = new byte[10];
					System.arraycopy(apduResponse, 3, serial, 0, serial.length);
					stringData = HexUtils.bytesToHexSeparated(serial, "");
				}
				else if (statusWord == 0x6A88)
				{
					logger.warn("The data " + ApduCommands.getDataIntName(dataID) + " is not personalized.");
				}
				
				break;
			default:
				error = true;
				errorText = "Unknown reference";
				break;
		}
		
		if (error)
		{
			disconnect();			
			throw new PayappException(errorText);
		}
		return stringData;
	}

	@Override
	public CryptoParams getPaymentInfo()
						throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		logger.trace("[getTransactionContext]");
		
		CryptoParams transactionContext = null;
		
		boolean error = false;
		String errorText = "";
		
		// Without a saved status block, simulation still gives the next simulated context, while
		// the real path returns an empty CryptoParams and sends no command.
		if (lastStatusBytes == null)
		{
			logger.warn("getStatus shall be called first!");
			
			if (configuration.isSimulated())
			{
				transactionContext = nextTransactionContext();
			}
			else
			{
				transactionContext = new CryptoParams();
			}
		}
		else
		{
			try
			{
				if (configuration.isSimulated())
				{
					transactionContext = nextTransactionContext();
				}
				else
				{
					// The result comes from the upper nibble of status byte 2; for example, 0x53
					// gives 5. Nibble 0 with bit 0x80 of byte 0 clear gives -1, 5 gives 2, and 2
					// gives 5. Any nibble not handled below keeps the default of 1.
					int transactionContextStatus = (lastStatusBytes[2] & 0xF0) >> 4;
					transactionContext = new CryptoParams();
					transactionContext.setTransactionResult(1);
					
					if (transactionContextStatus == 0 && (lastStatusBytes[0] & ~0x7F) == 0)
					{
						transactionContext.setTransactionResult(-1);
					}
					else if (transactionContextStatus == 5)
					{
						transactionContext.setTransactionResult(2);
					}
					else if (transactionContextStatus == 2)
					{
						transactionContext.setTransactionResult(5);
					}
					else if (transactionContextStatus != 3 && transactionContextStatus != 4)
					{
						if (transactionContextStatus == 1)
						{
							// Nibble 1 gives result 3, with amount, date and currency copied from
							// the first transaction log, which is read in lax mode.
							transactionContext.setTransactionResult(3);
							
							TransactionLog2[] transactionProfiles = getTransactionLogs(1, false);
							
							transactionContext.setAmount(transactionProfiles[0].getAmountBytes());
							transactionContext.setDate(transactionProfiles[0].getDateBytes());
							transactionContext.setCurrencyCode(transactionProfiles[0].getCurrencyCode());
						}
					}
					else
					{
						// Nibble 3 gives 8 and nibble 4 gives 7. Both copy amount, date, currency
						// and type from the first log, read in strict mode through getLogEntries.
						if (transactionContextStatus == 3)
						{
							transactionContext.setTransactionResult(8);
						}
						else
						{
							transactionContext.setTransactionResult(7);
						}
						
						final TransactionLog2[] transactionProfiles2 = getLogEntries(1);
						
						transactionContext.setAmount(transactionProfiles2[0].getAmountBytes());
						transactionContext.setDate(transactionProfiles2[0].getDateBytes());
						transactionContext.setCurrencyCode(transactionProfiles2[0].getCurrencyCode());
						transactionContext.setTransactionType(transactionProfiles2[0].getTransactionType());
					}
				}
			}
			catch (SEOpenException e)
			{
				disconnect();
				throw e;
			}
			catch (SECommunicationException e)
			{
				disconnect();
				throw e;
			}
			catch (SEException e)
			{
				disconnect();
				throw e;
			}
			catch (ApplicationNotFoundException e)
			{
				disconnect();
				throw e;
			}
			catch (Exception e)
			{
				// Any other exception, for example when no log entry could be read, becomes a
				// PayappException with empty text after disconnecting.
				error = true;
			}
		}
		
		if (error)
		{
			disconnect();			
			throw new PayappException(errorText);
		}
			
		if (transactionContext != null)
		{
			logger.debug("Transaction result = " + ApduCommands.getTransactionOutputName(transactionContext.getTransactionResult()));
		}
		
		return transactionContext;
	}

	@Override
	public void setApplicationRestriction(int slotID)
					throws ApplicationNotFoundException, SECommunicationException, SEOpenException, PayappException, SEException
	{
		throw new PayappException("Not implemented yet.");
	}

	@Override
	public CardInfo2 getCardDetails()
							throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		logger.trace("[getCardDetails]");
		
		logger.info("The parameter profileParameters[0] of the configuration is used and optionally additionalCardDetailsTags");
		
		CardInfo2 cardDetails = null;
		
		boolean error = false;
		String errorText = null;
		
		cardDetails = new CardInfo2();
		
		// In simulation mode fixed values are returned without a command.
		if (configuration.isSimulated()){
			cardDetails.setExpiryDate("");
			cardDetails.setCardType("08/12");
			cardDetails.setIssuerCode("123");
		}
		else{
			byte[] apduResponse = ApduCommands.exchangeCommand(this, seConnection, "", true, "[getCardDetails]", false, true);
	
			if (SEConnectionFactory.isSuccess(apduResponse) && apduResponse.length > 2)
			{
				byte[] apduData = new byte[apduResponse.length - 2];
				System.arraycopy(apduResponse, 0, apduData, 0, apduData.length);
		
				// The label holds the whole response body as hex text, without the status word.
				cardDetails.setLabel(HexUtils.bytesToHexSeparated(apduData, ""));				
				
				// Values of the additional tags listed in the configuration
				try
				{
					String[] additionalCardDetailsTags = configuration.getTags();
					
					if (additionalCardDetailsTags != null && additionalCardDetailsTags.length > 0)
					{
						String[] values = new String[additionalCardDetailsTags.length];
						
						// The configured extra tags are read from the response body. Missing
						// values become empty strings; if the parser returns fewer values than
						// tags, the exception is only logged and setSupportedAids is not called.
						final String [] parameterTlvValues = RecordParser.extractValues(new BerTlvReader(apduData), 0, additionalCardDetailsTags);
						
						if (parameterTlvValues != null)
						{
							for (int i = 0; i < values.length; i++)
							{
								values[i] = "";
								
								if (parameterTlvValues[i] != null)
								{
									values[i] = parameterTlvValues[i];
								}
							}
						}
						else
						{
							for (int i = 0; i < values.length; i++)
							{
								values[i] = "";
							}
						}
					
						cardDetails.setSupportedAids(values);
					}
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					logger.warn("[getCardDetails]" + " - Error while retrieveing the additional tag values");
				}
				catch (Exception e)
				{
					logger.warn("[getCardDetails]" + " - Error while retrieveing the additional tag values");
				}
				
				// Positions are parsed once and cached. If extractTlvPositions returns null, the
				// cache stays null, no error is raised, and the next call tries again.
				if (cardDetailPositions == null)
				{
					try
					{
						cardDetailPositions = extractTlvPositions(configuration.getPositions()[0]);
					}
					catch (ArrayIndexOutOfBoundsException e)
					{
						cardDetailPositions = null;
						errorText = "Error while getting the TLV positions for the card details. Check the profile parameter 0.";
						error = true;
					}
					catch (Exception e)
					{
						cardDetailPositions = null;
						errorText = "Error while getting the TLV positions for the card details. Check the profile parameter 0.";
						error = true;
					}
				}
				
				if (cardDetailPositions != null)
				{
					String [] parameterTlvValues = RecordParser.extractValues(new BerTlvReader(apduResponse), 0, cardDetailPositions);
	
					if (parameterTlvValues != null)
					{
						// The value found at the POSITION_PAN position must be 16 characters long,
						// and it is formatted with formatGroupedCode and stored through
						// setExpiryDate.
						if (parameterTlvValues[0] != null && parameterTlvValues[0].length() == 16)
						{
							cardDetails.setExpiryDate(ApduCommands.formatGroupedCode(parameterTlvValues[0]));
						}
						
						if (parameterTlvValues[1] != null && parameterTlvValues[1].length() == 6)
						{
							// A 6-character value is reordered before the join. For example,
							// "251231" becomes "12" + "25" = "1225", which decimalJoin then
							// combines using "/".
							cardDetails.setCardType(ApduCommands.decimalJoin(parameterTlvValues[1].substring(2, 4) + parameterTlvValues[1].substring(0, 2), "/"));
						}
						
						// The CVC2-position value must be 6 hex characters, that is 3 bytes, which
						// are decoded as text. Conversion errors leave an empty issuer code.
						if (parameterTlvValues[3] != null && parameterTlvValues[3].length() == 6)
						{
							String issuerCode = "";
							try
							{
								issuerCode = new String(HexUtils.hexToBytes(parameterTlvValues[3]));
							}
							catch (IndexOutOfBoundsException e)
							{
							}
							catch (NumberFormatException e)
							{
							}
							catch (Exception e)
							{
							}
							cardDetails.setIssuerCode(issuerCode);
						}
						
						// The cardholder-name-position value is decoded from hex to text and
						// stored through setCardNumber, with no length check.
						if (parameterTlvValues[4] != null)
						{
							String panPart = "";
							try
							{
								panPart = new String(HexUtils.hexToBytes(parameterTlvValues[4]));
							}
							catch (IndexOutOfBoundsException e)
							{
							}
							catch (NumberFormatException e)
							{
							}
							catch (Exception e)
							{
							}
					
							cardDetails.setCardNumber(panPart);
						}
					}
					else
					{
						errorText = "" + "[getCardDetails]" + " : "
							+ "The card details could not be found in the card layout description.";
						error = true;
					}
				}
			}
			else
			{
				error = true;
				errorText = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(apduResponse, "");
			}
		}
		
		if (error)
		{
			disconnect();			
			throw new PayappException(errorText);
		}
		
		return cardDetails;
	}

	@Override
	public String getOfflineBalance()
								throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		String offlineBalance = null;
		
		boolean error = false;
		String errorText = null;
		
		logger.trace("[getOfflineBalance]");
		
		// Simulation returns a fixed six-byte BCD amount formatted by BcdFormatter.
		if (configuration.isSimulated()){
			offlineBalance = BcdFormatter.formatAmount(new byte[] {0x00, 0x00, 0x00, 0x01, 0x11, 0x11});
		}
		else{
			byte[] apduResponse = ApduCommands.exchangeCommand(this, seConnection, "", true, "[getOfflineBalance]", false, true);
			
			// A valid answer is 11 bytes: a 3-byte header with length byte 6, 6 BCD amount bytes
			// and the status word.
			if (SEConnectionFactory.isSuccess(apduResponse) && apduResponse.length == 11 && apduResponse[2] == 0x06)
			{
				byte[] offlineBalanceBcd = new byte[6];
				System.arraycopy(apduResponse, 3, offlineBalanceBcd, 0, offlineBalanceBcd.length);
				offlineBalance = BcdFormatter.formatAmount(offlineBalanceBcd);
			}
			else
			{
				error = true;
				errorText = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(apduResponse, "");
			}
		}
		
		if (error)
		{
			disconnect();
			
			throw new PayappException(errorText);
		}
		
		return offlineBalance;
	}
	
	/**
	 * RÃ©cupÃ¨re la configuration de la carte.
	 * 
	 * @return un tableau de paramÃ¨tres binaires sÃ©parÃ©s par octet.
	 * 
	 * @throws PayappException
	 * @throws SEException 
	 * @throws ApplicationNotFoundException 
	 * @throws SECommunicationException 
	 * @throws SEOpenException 
	 */
	@Override
	public int[] getUiConfiguration()
									throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		// Returns null in simulation mode, and also when the answer or tag value does not match;
		// neither case raises an exception.
		int[] cardConfiguration = null;
		
		String errorText = "";
		boolean error = false;
		
		// On lit la configuration
		logger.trace("[getUIConfiguration]");
		try
		{
			if (!configuration.isSimulated()){
				byte[] apduResponse = ApduCommands.exchangeCommand(this, seConnection, "", true, "[getUIConfiguration]", false, true);
		
				logger.debug("UIConfig : " + HexUtils.bytesToHexSeparated(apduResponse, ""));
				if (SEConnectionFactory.isSuccess(apduResponse) && apduResponse.length > 2)
				{
					byte[] apduData = new byte[apduResponse.length - 2];
					System.arraycopy(apduResponse, 0, apduData, 0, apduData.length);
					
					apduData = fixUnprotectedTlv(apduData);
					
					final String [] parameterTlvValues = RecordParser.extractValues(new BerTlvReader(apduData), 0, uiConfigTags);
					
					// The value must be 8 hex characters, that is 4 bytes. Only bytes 0 to 2 are
					// unpacked, and slot 18 of the 19-slot result stays 0.
					if (parameterTlvValues != null && parameterTlvValues [0] != null && parameterTlvValues [0].length() == 8)
					{
						final byte[] configuration = HexUtils.hexToBytes(parameterTlvValues [0]);
						
						cardConfiguration = new int[19];
						
						// Slot 0 is the two top bits of byte 0 (values 0 to 3), and the other
						// slots are single bits. For example, byte 0 = 0xA4 gives slot 0 = 2, slot
						// 1 = 1 and slot 4 = 1. Bit 0x20 of byte 1 has no slot.
						cardConfiguration[0] = (configuration[0] & 0xC0) >> 6;
						cardConfiguration[1] = ((configuration[0] & 0x20) == 0x20) ? 1 : 0;
						cardConfiguration[2] = ((configuration[0] & 0x10) == 0x10) ? 1 : 0;
						cardConfiguration[3] = ((configuration[0] & 0x08) == 0x08) ? 1 : 0;
						cardConfiguration[4] = ((configuration[0] & 0x04) == 0x04) ? 1 : 0;
						cardConfiguration[5] = ((configuration[0] & 0x02) == 0x02) ? 1 : 0;
						cardConfiguration[6] = ((configuration[0] & 0x01) == 0x01) ? 1 : 0;
	
						cardConfiguration[7] = ((configuration[1] & 0x80) == 0x80) ? 1 : 0;
						cardConfiguration[8] = ((configuration[1] & 0x40) == 0x40) ? 1 : 0;
						cardConfiguration[9] = ((configuration[1] & 0x10) == 0x10) ? 1 : 0;
						cardConfiguration[10] = ((configuration[1] & 0x08) == 0x08) ? 1 : 0;
						cardConfiguration[11] = ((configuration[1] & 0x04) == 0x04) ? 1 : 0;
						cardConfiguration[12] = ((configuration[1] & 0x02) == 0x02) ? 1 : 0;
						cardConfiguration[13] = ((configuration[1] & 0x01) == 0x01) ? 1 : 0;
						
						cardConfiguration[14] = ((configuration[2] & 0x80) == 0x80) ? 1 : 0;
						cardConfiguration[15] = ((configuration[2] & 0x40) == 0x40) ? 1 : 0;
						cardConfiguration[16] = ((configuration[2] & 0x20) == 0x20) ? 1 : 0;
						cardConfiguration[17] = ((configuration[2] & 0x10) == 0x10) ? 1 : 0;
					}
				}
			}
		}
		catch (SEOpenException e)
		{
			disconnect();
			throw e;
		}
		catch (SECommunicationException e)
		{
			disconnect();
			throw e;
		}
		catch (SEException e)
		{
			disconnect();
			throw e;
		}
		catch (ApplicationNotFoundException e)
		{
			disconnect();
			throw e;
		}
		catch (Exception e)
		{
			error = true;
			errorText = "" + e;
		}
		
		if (error)
		{
			disconnect();
			
			throw new PayappException(errorText);
		}
		
		return cardConfiguration;
	}

	@Override
	public RsaPublicKeyData getIccPublicKey()
							throws CertificateException2
	{
		throw new CertificateException2("Not supported for VMPA.");
	}

	@Override
	public void setIccPublicKey(RsaPublicKeyData publicKeyData)
							throws CertificateException2
	{
		throw new CertificateException2("Not supported for VMPA.");
	}

	@Override
	public void reset()
						throws CertificateException2
	{
		throw new CertificateException2("Not supported for VMPA.");
	}

	@Override
	public void start()
						throws ApplicationNotFoundException, SECommunicationException, SEOpenException, SEException, PayappException, Exception
	{
		// Selects the PPSE, reads its FCI, switches the PPSE to external mode when the first FCI
		// value is "02", and then hides the PPSE. Failures throw without disconnecting.
		if (!SEConnectionFactory.isSuccess(ApduCommands.exchangeCommand(this, seConnection, "", true, "Select PPSE", false, false)))
		{
			throw new SEException("Not able to empty override ppse");
		}
		
		byte[] apduResponse = ApduCommands.exchangeCommand(this, seConnection, "", true, "Get Device FCI", false, true);

		if (!SEConnectionFactory.isSuccess(apduResponse))
		{
			throw new SEException("PPSE mode not found");
		}
		byte[] apduData = new byte[apduResponse.length - 2];
		System.arraycopy(apduResponse, 0, apduData, 0, apduData.length);

		final String [] fciInfo = RecordParser.extractValues(new BerTlvReader(apduData), 0, ppseResponseTags);
		
		if (fciInfo == null || fciInfo[0] == null)
		{
			throw new PayappException("PPSE mode not found");
		}
		
		if (fciInfo[0].compareTo("02") == 0)
		{
			if (!SEConnectionFactory.isSuccess(ApduCommands.exchangeCommand(this, seConnection, "", true, "Change PPSE To ExternalMode", true, true)))
			{
				ppseExternalMode = false;
				throw new SEException("PPSE not able to change to external mode");
			}
			ppseExternalMode = true;
		}
		
		if (!SEConnectionFactory.isSuccess(ApduCommands.exchangeCommand(this, seConnection, "", true, "Hide PPSE", false, false)))
		{
			throw new SEException("Not able to hide ppse");
		}

		// Resetting the state to 0 makes open() open the channel and select the payment applet
		// again.
		connectionState = 0;

		open();
	}

	@Override
	public void stop()
						throws ApplicationNotFoundException, SECommunicationException, SEOpenException, SEException, PayappException, Exception
	{
		// Undoes start: selects the PPSE, empties its override, and switches back to internal mode
		// only when start switched to external mode. It then resets the state so open() selects
		// the payment applet again.
		if (!SEConnectionFactory.isSuccess(ApduCommands.exchangeCommand(this, seConnection, "", true, "Select PPSE", false, false)))
		{
			throw new SEException("Not able to empty override ppse");
		}

		if (!SEConnectionFactory.isSuccess(ApduCommands.exchangeCommand(this, seConnection, "", true, "Empty override", false, false)))
		{
			throw new SEException("Not able to empty override ppse");
		}

		if (ppseExternalMode)
		{
			if (!SEConnectionFactory.isSuccess(ApduCommands.exchangeCommand(this, seConnection, "", true, "Change PPSE To InternalMode", true, true)))
			{
				ppseExternalMode = false;
				throw new SEException("PPSE not able to change to external mode");
			}
			ppseExternalMode = false;
		}

		connectionState = 0;

		open();
	}

	@Override
	public int getApplicationRestriction()
											throws ApplicationNotFoundException, SECommunicationException, SEOpenException, PayappException, SEException
	{
		throw new PayappException("Not implemented yet.");
	}
	
	@Override
	public TransactionLog2[] getLogEntries(int numberOfLogEntries)
									throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		// The public entry point always parses strictly, so log records with 9F27 = 0xC0 are left
		// out.
		return getTransactionLogs(numberOfLogEntries, true);
	}

	@Override
	public CardDetails getUnprotectedCardDetail()
							throws SEException, PayappException
	{
		logger.trace("[getUnprotectedCardDetail]");
		
		boolean error = false;
		String errorText = "";
		try
		{
			// In simulation mode no command is sent, and whatever the static field holds is
			// returned, which is null after setEnabled.
			if (!configuration.isSimulated()){
				byte[] apduResponse = ApduCommands.exchangeCommand(this, seConnection, "", true, "[getUnprotectedCardDetail]", false, true);
				
				if (SEConnectionFactory.isSuccess(apduResponse) && apduResponse.length > 2)
				{
					byte[] apduData = new byte[apduResponse.length - 2];
					System.arraycopy(apduResponse, 0, apduData, 0, apduData.length);
					
					apduData = fixUnprotectedTlv(apduData);
			
					unprotectedCardDetails = new CardDetails();
					// The AID field receives the whole response as hex text, including the status
					// word.
					unprotectedCardDetails.setAid(HexUtils.bytesToHexSeparated(apduResponse,""));
					
					// The same reader is used for each tag list; each call asks RecordParser for
					// values from offset 0.
					BerTlvReader reader = new BerTlvReader(apduData);
					
					String[] details = RecordParser.extractValues(reader, 0, issuerTags);
					if (details != null && details.length > 0)
					{
						if (!TextUtils.isEmpty(details[0]))
						{
							unprotectedCardDetails.setLabel(HexUtils.hexToAscii(details[0]));
						}
					}
						
					details = RecordParser.extractValues(reader, 0, cardholderTags);
					if (details != null && details.length > 0)
					{
						if (!TextUtils.isEmpty(details[0]))
						{
							unprotectedCardDetails.setPan(HexUtils.hexToAscii(details[0]));
						}
					}
					
					details = RecordParser.extractValues(reader, 0, expiryTags);
					if (details != null && details.length > 0)
					{
						if (!TextUtils.isEmpty(details[0]))
						{
							unprotectedCardDetails.setExpiry(details[0]);
						}
					}
					
					details = RecordParser.extractValues(reader, 0, serviceTags);
					if (details != null && details.length > 0)
					{
						if (!TextUtils.isEmpty(details[0]))
						{
							unprotectedCardDetails.setHolderName(HexUtils.hexToAscii(details[0]));
						}
					}
						
					details = RecordParser.extractValues(reader, 0, languageTags);
					if (details != null && details.length > 0)
					{
						if (!TextUtils.isEmpty(details[0]))
						{
							unprotectedCardDetails.setBankCode(details[0]);
						}
					}
					
					details = RecordParser.extractValues(reader, 0, versionTags);
					if (details != null && details.length > 0)
					{
						if (!TextUtils.isEmpty(details[0]) && details[0].length() == 12)
						{
							byte[] bcdtmp = HexUtils.hexToBytes(details[0].substring(0,8));
							StringBuffer sb = new StringBuffer();
							sb.append(String.valueOf(bcdtmp[0]&0xFF));
							sb.append(".");
							sb.append(String.valueOf(bcdtmp[1]&0xFF));
							sb.append(".");
							sb.append(String.valueOf(bcdtmp[2]&0xFF));
							sb.append(".");
							sb.append(String.valueOf(bcdtmp[3]&0xFF));
							unprotectedCardDetails.setCurrency(sb.toString());
							unprotectedCardDetails.setLanguage(String.valueOf(Integer.parseInt(details[0].substring(8,12), 16)));
							sb.delete(0, sb.length());
						}
					}
					
					details = RecordParser.extractValues(reader, 0, applicationTags);
					if (details != null && details.length > 0)
					{
						if (!TextUtils.isEmpty(details[0]))
						{
							unprotectedCardDetails.setSerialNumber(HexUtils.hexToAscii(details[0]));
						}
					}
					
					details = RecordParser.extractValues(reader, 0, cardholderNameTags);
					if (details != null && details.length > 0)
					{
						if (!TextUtils.isEmpty(details[0]))
						{
							unprotectedCardDetails.setIssuerName(HexUtils.hexToAscii(details[0]));
						}
					}
				}
			}
		}
		catch (SEOpenException e)
		{
			disconnect();
			throw e;
		}
		catch (SECommunicationException e)
		{
			disconnect();
			throw e;
		}
		catch (SEException  e)
		{
			disconnect();
			throw e;
		}
		catch (ApplicationNotFoundException  e)
		{
			disconnect();
			throw e;
		}
		catch (Exception e)
		{
			error = true;
			errorText = "" + e;
		}
		
		if (error)
		{
			disconnect();
			throw new PayappException(errorText);
		}

		return unprotectedCardDetails;
	}

	@Override
	public int[] getIuroConfiguration()
								throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		int[] cardConfiguration = null;
		
		boolean error = false;
		String errorText = "";
		
		// On recupere la configuration
		logger.trace("[getIUROConfiguration]");
		
		try
		{
			// Returns null in simulation mode, or when the answer or tag value does not match.
			if (!configuration.isSimulated()){
				byte[] apduResponse = ApduCommands.exchangeCommand(this, seConnection, "", true, "[getIUROConfiguration]", false, true);
		
				logger.debug("(INFO) response : " + HexUtils.bytesToHexSeparated(apduResponse, ""));
				
				if (SEConnectionFactory.isSuccess(apduResponse) && apduResponse.length > 2)
				{
					byte[] apduData = new byte[apduResponse.length - 2];
					System.arraycopy(apduResponse, 0, apduData, 0, apduData.length);
					
					apduData = fixUnprotectedTlv(apduData);
					
					final String [] parameterTlvValues = RecordParser.extractValues(new BerTlvReader(apduData), 0, iuroConfigTags);
					
					// The value must be 20 hex characters, that is 10 bytes; byte 3 is not used.
					if (parameterTlvValues != null && parameterTlvValues [0] != null && parameterTlvValues [0].length() == 20)
					{
						final byte[] parameterBinaryValues = HexUtils.hexToBytes(parameterTlvValues [0]);
						
						cardConfiguration = new int[16];
						logger.debug("iuro : "+parameterTlvValues [0]);
						
						// Slots 0 to 6 are bits 0x40 to 0x01 of byte 0, slot 7 is bit 0x80 of byte
						// 1, and slot 8 is bit 0x80 of byte 2. Slot 9 is the three bits 0x70 of
						// byte 2, so 0xB5 gives slot 8 = 1 and slot 9 = 3. The passcode and update
						// checks treat slot 8 as the week-or-day unit and slot 9 as the count.
						cardConfiguration[0] = ((parameterBinaryValues[0] & 0x40) == 0x40) ? 1 : 0;
						cardConfiguration[1] = ((parameterBinaryValues[0] & 0x20) == 0x20) ? 1 : 0;
						cardConfiguration[2] = ((parameterBinaryValues[0] & 0x10) == 0x10) ? 1 : 0;
						cardConfiguration[3] = ((parameterBinaryValues[0] & 0x08) == 0x08) ? 1 : 0;
						cardConfiguration[4] = ((parameterBinaryValues[0] & 0x04) == 0x04) ? 1 : 0;
						cardConfiguration[5] = ((parameterBinaryValues[0] & 0x02) == 0x02) ? 1 : 0;
						cardConfiguration[6] = ((parameterBinaryValues[0] & 0x01) == 0x01) ? 1 : 0;
	
						cardConfiguration[7] = ((parameterBinaryValues[1] & 0x80) == 0x80) ? 1 : 0;
						cardConfiguration[8] = ((parameterBinaryValues[2] & 0x80) == 0x80) ? 1 : 0;
						cardConfiguration[9] = (parameterBinaryValues[2] & 0x70) >> 4;
	
						// Bytes 4 to 9 are copied as signed bytes, so values of 0x80 and above
						// become negative slot values.
						cardConfiguration[10] = parameterBinaryValues[4];
						cardConfiguration[11] = parameterBinaryValues[5] ;
		
						cardConfiguration[12] = parameterBinaryValues[6];
						cardConfiguration[13] = parameterBinaryValues[7] ;
						cardConfiguration[14] = parameterBinaryValues[8];
						cardConfiguration[15] = parameterBinaryValues[9] ;
					}
				}
				error = false;
			}
		}
		catch (SEOpenException e)
		{
			disconnect();
			throw e;
		}
		catch (SECommunicationException e)
		{
			disconnect();
			throw e;
		}
		catch (SEException e)
		{
			disconnect();
			throw e;
		}
		catch (ApplicationNotFoundException e)
		{
			disconnect();
			throw e;
		}
		catch (Exception e)
		{
			error = true;
			errorText = "" + e;
		}
		
		if (error)
		{
			disconnect();
			throw new PayappException(errorText);
		}

		return cardConfiguration;
	}

	@Override
	public String getIssuerCountryCode()
									throws SEException, PayappException
	{
		String currencyCode = null;
		try
		{
			// On success, hex characters 6 to 9 of the full response are returned, which are
			// response bytes 3 and 4. A failed status word throws SEOpenException with an empty
			// message.
			byte [] apduResponse = ApduCommands.exchangeCommand(this, seConnection, "", true, "[getIssuerCountryCode]", false, true);
			
			if (!SEConnectionFactory.isSuccess(apduResponse))
			{
				throw new SEOpenException("");
			}
			else
			{
				currencyCode
						= HexUtils.bytesToHexSeparated(
								apduResponse, "").substring(6, 10);
			}
		}
		catch (SEOpenException e)
		{
			throw e;
		}
		catch (SECommunicationException e)
		{
			throw e;
		}
		catch (ApplicationNotFoundException e)
		{
			throw e;
		}
		return currencyCode;
	}

	@Override
	public String getCurrencyCode()
										throws SEException, PayappException
	{
		String countryCode = null;
		try
		{
			// Built the same way as getIssuerCountryCode: it returns response bytes 3 and 4 as
			// four hex characters, and a failed status word throws SEOpenException with an empty
			// message.
			byte [] apduResponse = ApduCommands.exchangeCommand(this, seConnection, "", true, "[getCurrencyCode]", false, true);
			
			if (!SEConnectionFactory.isSuccess(apduResponse))
			{
				throw new SEOpenException("");
			}
			else
			{
				countryCode
						= HexUtils.bytesToHexSeparated(
								apduResponse, "").substring(6, 10);
			}
		}
		catch (SEOpenException e)
		{
			throw e;
		}
		catch (SECommunicationException e)
		{
			throw e;
		}
		catch (ApplicationNotFoundException e)
		{
			throw e;
		}
		return countryCode;
	}

	@Override
	public PaymentAppConfig getConfig()
	{
		// Returns the instance's own copy made in the constructor, not a new copy.
		return configuration;
	}

	@Override
	public String getInfo()
					throws PayappException
	{
		logger.trace("getCommandEnciphermentSessionKey");
		throw new PayappException("Not implemented yet.");
	}
	
	@Override
	public int initialize(boolean wasable, boolean active)
									throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		throw new PayappException("Not implemented yet.");
	}

	@Override
	public void setAlias(String alias)
								throws PayappException, CertificateException2
	{
		logger.trace("setCommandEnciphermentSessionKey");
		throw new PayappException("Not implemented yet.");
	}

	@Override
	public boolean isIssuerUpdateRequiredDuringPayment(String expiryDate, long delta, boolean active)
				throws ApplicationNotFoundException, SEOpenException, SECommunicationException, PayappException, SEException
	{
		// Simulation always returns true. The real path keeps true only when IURO slot 1 is 1 and
		// bit 0x04 of status byte 0 is set. Otherwise the result is false unless exactly one of
		// the checks below turns it back to true.
		boolean dataPreparationUpdateRequire = true;
		
		logger.trace("[isIssuerUpdateRequireDuringPayment]");
		
		if (!configuration.isSimulated()){
			if (lastStatusBytes == null)
			{
				logger.warn("getStatus shall be called first!");
				throw new PayappException("(WARNING) getStatus shall be called first!");
			}
			
			final int[] parameterPositions = getIuroConfiguration();
			
			if (1 != parameterPositions[1] || (lastStatusBytes[0] & 0x04) != 0x04)
			{
				dataPreparationUpdateRequire = false;
				
				// When IURO slot 3 is 1, only the time check decides and the later branches are
				// skipped. The unit is days when slot 8 is 1 and weeks when slot 8 is 0; any other
				// slot-8 value leaves the result false. For example, 3 days elapsed with slot 9 =
				// 5 gives true.
				if (parameterPositions[3] == 1)
				{
					final long currentTime = Calendar.getInstance().getTimeInMillis();
					
					long delay = (currentTime - delta);
					
					// Delay expressed in days
					if (parameterPositions [8] != 0)
					{
						if (parameterPositions [8] == 1 && (delay / 86400000L) <= parameterPositions[9])
						{
							dataPreparationUpdateRequire = true;
						}
					}
					// Delay expressed in weeks
					else if ((delay / 604800000L) <= parameterPositions[9])
					{
						dataPreparationUpdateRequire = true;
					}
				}
				else if (parameterPositions[5] == 1 && (lastStatusBytes[0] & 0x01) == 0x01
						&& (lastStatusBytes[3] & 0x40) == 0)
				{
					dataPreparationUpdateRequire = true;
				}
				else if ((lastStatusBytes[1] & 0x10) == 0x10)
				{
					// This branch sends one more command, and compares expiryDate with the four
					// hex characters that getCurrencyCode returns.
					if (expiryDate.compareTo(getCurrencyCode()) == 0)
					{
						dataPreparationUpdateRequire = true;
					}
				}
				else if ((lastStatusBytes[0] & 0x10) == 0x10 && active)
				{
					dataPreparationUpdateRequire = true;
				}
			}
		}
		return dataPreparationUpdateRequire;
	}

	@Override
	public boolean isSupported(int objectID) {
		// Exactly ten object IDs report true; every other ID reports false.
		switch (objectID)
		{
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
				return true;
				
			default:
				return false;
		}
	}
}
