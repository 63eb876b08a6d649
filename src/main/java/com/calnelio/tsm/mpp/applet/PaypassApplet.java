/*
 * Drives a payment applet on a secure element through APDU exchanges or, when the configuration
 * asks for simulation, answers from a CardStateStore and fixed values instead. Calls first open
 * the channel and select the applet, either directly by AID or through a bridge selected by an AID
 * prefix, and connectionState records whether that selection is in place. PIN operations check the
 * code through sendCommand, whose result -1 means verified, and the last code given is kept in
 * pinCopy until a reset or a policy change wipes it. Card records read after get processing
 * options feed an EmvKeyRecoverer, which recovers public keys and enciphers the PIN when an ICC
 * key is known. Most failures close the connection quietly before throwing, so the next call has
 * to open and select again.
 */
package com.calnelio.tsm.mpp.applet;

import android.content.Context;
import android.text.TextUtils;

import com.app.shared.core.log.LogManager;
import com.app.shared.core.log.Logger;
import com.calnelio.tsm.apdu.commands.ApduCommands;
import com.calnelio.tsm.apdu.model.AppletConstants;
import com.calnelio.tsm.apdu.model.ApplicationNotFoundException;
import com.calnelio.tsm.apdu.model.CertificateException2;
import com.calnelio.tsm.apdu.model.PayappException;
import com.calnelio.tsm.apdu.model.PaymentAppConfig;
import com.calnelio.tsm.carddata.StatusWords;
import com.calnelio.tsm.apdu.model.TransactionException;
import com.calnelio.tsm.emv.keys.EmvCardResponse;
import com.calnelio.tsm.emv.keys.EmvKeyRecoverer;
import com.calnelio.tsm.emv.keys.RsaPublicKeyData;
import com.calnelio.tsm.carddata.CardDetails;
import com.calnelio.tsm.carddata.CardInfo2;
import com.calnelio.tsm.carddata.CardStateStore;
import com.calnelio.tsm.carddata.CryptoParams;
import com.calnelio.tsm.apdu.model.PaymentApplet;
import com.calnelio.tsm.apdu.commands.AepmGetStatus;
import com.calnelio.tsm.apdu.commands.GpSetStatus;
import com.calnelio.tsm.carddata.StatusRecord;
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
 * Most card operations follow one pattern: a failure flag and a message are collected, and on
 * failure the connection is closed quietly and a PayappException carrying the message is thrown,
 * so callers see either a result or an exception with the channel already shut.
 */
public class PaypassApplet implements PaymentApplet, StatusWords, AppletConstants
{
	/**
	 * Stays null in simulated mode, and also when the factory returns nothing or throws in the
	 * constructor; the real-mode branches all dereference it, so real mode needs a connection
	 * obtained at construction.
	 */
	private SEConnection seConnection = null;
	/**
	 * Created only in simulated mode; it holds the PIN, PIN mode and retry counter that the
	 * simulated branches read and write in place of the card.
	 */
	private CardStateStore simulator = null;
	/**
	 * Only 0 (closed) and 2 (applet selected) are ever assigned here; open() does nothing on 2 and
	 * opens the channel only from 0, while both close paths put it back to 0.
	 */
	private int connectionState = 0;
	/**
	 * A copy made in the constructor; getConfig hands out this copy, not the object the caller
	 * passed in.
	 */
	private PaymentAppConfig config;
	/**
	 * Filled by sendCommand with a copy of the last code given, whether or not it verified;
	 * clearPinCopy zeroes and drops it.
	 */
	private byte[] pinCopy = null;
	/**
	 * Flipped on each simulated getPaymentInfo call, so simulated results alternate 3, 6, 3, 6
	 * starting with 3.
	 */
	private boolean simulatorNorm = true;
	/**
	 * The five TLV paths parsed once from config.getPositions()[0] and reused by later
	 * getCardDetails calls; it stays null after a failed parse, so the next call tries again.
	 */
	private String[] cardTagPositions = null;
	private final Logger log = LogManager.getLogger(PaypassApplet.class);
	/**
	 * Created together with certificateHandler, and only in real mode with a connection;
	 * loadCardInformation fills it and reset passes it to the handler.
	 */
	private EmvCardResponse cardInfo = null;
	/**
	 * Null in simulated mode or when no connection was obtained, so setIccPublicKey,
	 * getIccPublicKey, reset and the enciphered PIN path need real mode with a connection.
	 */
	private EmvKeyRecoverer certificateHandler = null;
	
	public PaypassApplet(PaymentAppConfig config)
	{	
		// The copy is stored, but the rest of the constructor reads the caller's object, so both
		// must agree on simulation, extra, applets and verbose at this point.
		this.config = new PaymentAppConfig(config);
		
		if (config.isSimulated())
		{
			// In simulated mode the extra object must be an Android Context or this cast throws;
			// resetToDefaults puts the simulated card back in its default state for every new
			// instance.
			simulator = new CardStateStore((Context) config.getExtra());
			CardStateStore.isSimulated();
			simulator.resetToDefaults();
		}
		else 
		{
			try
			{
				// Exceptions from the factory are only logged below, so a failed start leaves
				// seConnection null without the constructor throwing.
				seConnection = SEConnectionFactory.getInstance(null);
				
				if (seConnection == null)
				{
					log.warn("The secure element should be instanciated first");
				}
				else
				{
					cardInfo = new EmvCardResponse();
					certificateHandler = new EmvKeyRecoverer(config.getApplets());
					
					// The verbose flag turns hash verification on, and that flag in turn decides
					// whether loadCardInformation collects static data from flagged records.
					if (config.isVerbose() == true)
					{
						certificateHandler.setHashVerificationEnabled(true);
					}
					else
					{
						certificateHandler.setHashVerificationEnabled(false);
					}
					
				}			
			} 
			catch (SEException s)
			{
				log.error("The secure element layer could not be instanciated");
			}
			catch (Exception e)
			{
				log.error("The secure element layer could not be instanciated");
			}
		}
	}
	
	/**
	 * Sends nothing in simulated mode; in real mode a non-success response closes the connection
	 * and throws with the response in hex.
	 */
	private void resetTransactionContext() throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		log.trace("[resetTransactionContext]");

		boolean failure = false;
		byte[] response = null;
		String errorMessage = null;
		
		// check if communication is simulated and execute the command if necessary
		if (!config.isSimulated())
		{
			// execute the command
			response = ApduCommands.exchangeCommand(this, seConnection, "", true, "[resetTransactionContext]", false, true);
			
			// Success ?
			if (!SEConnectionFactory.isSuccess(response))
			{
				failure = true;
				errorMessage = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(response, "");
			}
		}
		
		if (!failure)
		{
			// success, do nothing.
		}
		else
		{
			// failure
			closeSeConnectionQuietly();
			throw new PayappException(errorMessage);
		}
	}
	
	/**
	 * The response must be 6 bytes with byte 2 equal to 1; bit 0x10 of byte 3 set gives 0, clear
	 * gives 1, so byte 3 = 0x18 gives 0 and 0x05 gives 1. decrypt sets this bit for policy 0 and
	 * clears it for policy 1, which keeps the two methods consistent.
	 */
	@Override
	public int getPinEntryPolicy() throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		log.trace("[getPINEntryPolicy]");
	
		boolean failure = false;
		byte[] response = null;
		String errorMessage = null;
		int status = 1;
		
		// check if communication is simulated and execute the command if necessary
		if (config.isSimulated())
		{
			// simulated communication
			status = simulator.getPinMode();
		}
		else
		{
			// execute the command
			response = ApduCommands.exchangeCommand(this, seConnection, "", true, "[getPINEntryPolicy]", false, true);
			
			// Success ?
			if (!SEConnectionFactory.isSuccess(response) || response.length != 6 || (response[2] & 0xFF) != 1)
			{
				failure = true;
				errorMessage = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(response, "");
			}
			else
			{
				if ((response[3] & 0x10) == 0x10)
				{
					status = 0;
				}
				else
				{
					status = 1;
				}
			}
		}
		
		if (!failure)
		{
			// success, do nothing.
		}
		else
		{
			// failure
			closeSeConnectionQuietly();
			throw new PayappException(errorMessage);
		}
		return status;
	}

	/**
	 * Once a key is set, sendCommand takes the enciphered PIN path, because it branches on
	 * getIccKey() being non-null.
	 */
	@Override
	public void setIccPublicKey(RsaPublicKeyData key)
	{
		log.trace("[setICCPublicKey]");
		
		certificateHandler.setIccKey(key);
	}
	
	/**
	 * The argument is ignored; the call only opens and selects through open().
	 */
	@Override
	public void setEnabled(boolean debug) throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		open();
	}

	/**
	 * 0 resets both, context first, 1 only the context, 2 only the code verification, and any
	 * other value is silently ignored; if the context reset throws, the code verification reset
	 * for 0 never runs.
	 */
	@Override
	public void setMode(int resetType) throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		log.debug("[reset] - resetType = " + ApduCommands.getResetModeName(resetType));
		
		switch (resetType)
		{
		case 1:
			// Reset the Transaction Context.
			resetTransactionContext();
			break;
		case 2:
			// Reset the PIN code verification status.
			resetCodeVerification();
			break;
		case 0:
			// Reset both the Transaction Context and the PIN code verification status.
			resetTransactionContext();
			resetCodeVerification();
			break;
		default:
			break;
		}
	}

	/**
	 * With exit true the channel is closed only when state is not 0, close errors escape
	 * (non-SEException ones wrapped), and the state stays as it was if close throws; with exit
	 * false the quiet close runs and never throws.
	 */
	@Override
	public void closeConnection(boolean exit) throws SEException
	{
		log.trace("[closeConnection]");
	
		try
		{
			// close this secure element connection
			if (exit)
			{
				if (connectionState != 0)
				{
					if (config.isSimulated())
					{
						// simulated connection
						connectionState = 0;
					}
					else
					{
						// real connection
						seConnection.close();
						connectionState = 0;
					}
				}
			}
			else
			{
				closeSeConnectionQuietly();
			}
			// success, do nothing.
		}
		catch (SEException e)
		{
			// failure
			throw e;
		}
		catch (Exception e)
		{
			// failure
			throw new SEException(e);
		}
	}

	/**
	 * A null code skips verification; otherwise only -1 from sendCommand counts. Then
	 * GpSetStatus.setStatus is called with pinTryCounter and true returned; results 0 or -2 return
	 * false without calling it, and sendCommand exceptions propagate.
	 */
	@Override
	public boolean encrypt(int pinTryCounter, byte[] code, int keyIndex) throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		boolean success = false;

		// verify the PIN first when one is given
		if ((code == null) || (sendCommand(0, code, keyIndex) == -1))
		{
			GpSetStatus.setStatus(this, seConnection, config, simulator, pinTryCounter);
			success = true;
		}
		
		return success;
	}

	@Override
	public boolean decrypt(int pinPolicy, byte[] oldPin, int keyIndex) throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		boolean failure = false;
		boolean status = true;
		byte[] response = null;
		String errorMessage = null;
		
		log.debug("[setPINEntryPolicy] - policy = " + ApduCommands.getPinPolicyName(pinPolicy));

		// A policy outside 0..1 returns false with an empty message and no exception, before any
		// card access.
		if ((pinPolicy < 0) || (pinPolicy > 1))
		{
			log.warn("[setPINEntryPolicy] - Wrong parameters.");
			errorMessage = "";
			status = false;
		}
		else
		{
			// Opens, selects and sends get processing options before the old PIN is checked; its
			// response is not used here.
			sendGetProcessingOptions();

			// for old PIN enter
			if ((oldPin != null) && (sendCommand(0, oldPin, keyIndex) != -1))
			{
				// A given old PIN that does not verify returns false without an exception; a null
				// old PIN skips the check.
				errorMessage = "";
				status = false;
			}
			else
			{
				// From here the stored code copy is wiped, whether or not the policy write below
				// succeeds.
				clearPinCopy();

				if (config.isSimulated())
				{
					// simulated communication
					simulator.setPinMode(pinPolicy);
					errorMessage = "";
				}
				else
				{
					// real communication
					response = ApduCommands.exchangeCommand(this, seConnection, "", true, "[setPINEntryPolicy]", false, true);
	
					// Success ?
					if (!SEConnectionFactory.isSuccess(response) || response.length != 6 || (response[2] & 0xFF) != 1)
					{
						failure = true;
						status = false;
						errorMessage = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(response, "");
					}
					else
					{
						// Policy 0 sets bits 0x18 and policy 1 clears them with mask 0xE7, keeping
						// the other bits; for example current 0x05 becomes 0x1D for policy 0, and
						// 0x1D becomes 0x05 for policy 1.
						byte current = response[3];
						byte updated = pinPolicy == 0 ? (byte) (current | 0x18) : (byte) (current & 0xE7);

						// The updated byte is written back alone; a non-success status closes the
						// connection and throws.
						response = ApduCommands.exchangeWithData(this, seConnection, "", new byte[] { updated }, "[setPINEntryPolicy]");
						if (!SEConnectionFactory.isSuccess(response))
						{
							failure = true;
							status = false;
							errorMessage = "Error in " + "[setPINEntryPolicy]" + " : Status word != 0x9000";
						}
						else
						{
							errorMessage = "";
						}
					}
				}
			}
		}
		if (!failure)
		{
			// success, do nothing.
		}
		else
		{
			// failure
			closeSeConnectionQuietly();
			throw new PayappException(errorMessage);
		}
		return status;
	}

	/**
	 * Always false without any card access.
	 */
	@Override
	public boolean isIssuerApprovalRequired()
	{
		log.trace("[isIssuerApprovalRequired]");
		
		boolean isRequired = false;
		
		log.info("isIssuerApprovalRequired not supported.");

		log.debug("isRequired = " + isRequired);

		return isRequired;
	}

	@Override
	public boolean resetCodeTryCounter(byte[] puk) throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		boolean status = true;
		boolean failure = false;
		int sw = 0;
		String errorMessage = null;
		
		log.trace("[resetCodeTryCounter]");

		// Opens, selects and sends get processing options first in real mode; in simulated mode
		// that call does nothing.
		sendGetProcessingOptions();
		
		// check if communication is simulated and execute the command if necessary
		if (config.isSimulated())
		{
			// simulated communication
			simulator.resetPinRetries();
			sw = 0x9000;
		}
		else
		{
			// real communication, reset the PIN retries
			sw = ApduCommands.sendRawBlock(this, seConnection, "", puk, "[resetCodeTryCounter]", false);
		}
		
		// 0x6982 returns false without closing or throwing, so the connection stays open; any
		// other status but 0x9000 closes and throws.
		if (sw == 0x6982)
		{
			status = false;
		}
		else if (sw != 0x9000)
		{
			failure = true;
			status = false;
			errorMessage = "Error in " + "[resetCodeTryCounter]" + " : Status word != 0x9000";
		}
		else
		{
			status = true;
		}
		
		if (!failure)
		{
			// success, do nothing.
		}
		else
		{
			// failure
			closeSeConnectionQuietly();
			throw new PayappException(errorMessage);
		}
		return status;
	}

	/**
	 * Only two combinations change the PIN: old PIN with pinType 0, or PUK with pinType 1, both
	 * with accessPinType 0 and a non-null oldPin; get processing options is sent before the
	 * parameters are checked.
	 */
	@Override
	public boolean verifySignature(int pinType, byte[] oldPin, int accessPinType, byte[] newPin) throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		log.debug("[changePIN] - code type: " + ApduCommands.getCodeTypeName(pinType) + " - new code type: " + ApduCommands.getCodeTypeName(accessPinType));
		sendGetProcessingOptions();
		int sw = 0;
		boolean failure = false;
		boolean status = false;
		String errorMessage = "";
		
		// pinType == PIN
		if ((oldPin != null) && (pinType == 0) && (accessPinType == 0))
		{
			// The old PIN is verified first with key index 0; any result but -1 returns false
			// without changing anything.
			if (sendCommand(pinType, oldPin, 0) != -1)
			{
				status = false;
			}
			else
			{
				if (config.isSimulated())
				{
					// simulated communication
					simulator.setPin(newPin);
					sw = 0x9000;
				}
				else
				{
					// real communication, send PIN change
					sw = ApduCommands.sendKeyBlock(this, seConnection, "", newPin, "[changePIN]", false);
				}
				
				// Success ?
				if (sw != 0x9000)
				{
					// In this path 0x6982 gets no special case, so every status other than 0x9000
					// closes the connection and throws.
					failure = true;
					errorMessage = "Error in " + "[changePIN]" + " : Status word != 0x9000";
				}
				else
				{
					// Success !
					status = true;
				}
			}
		}
		// pinType == PUK
		else if ((oldPin != null) && (pinType == 1) && (accessPinType == 0))
		{
			// No separate verify is sent here: the old value and newPin travel together in one
			// sendDataBlock command, while the simulated branch ignores the old value and just
			// stores newPin.
			if (config.isSimulated())
			{
				// simulated communication
				simulator.setPin(newPin);
				sw = 0x9000;
			}
			else
			{
				// real communication, send PIN change
				sw = ApduCommands.sendDataBlock(this, seConnection, "", newPin, oldPin, "[changePIN]", false);
			}
			
			// Success ?
			if (sw == 0x6982)
			{
				status = false;
			}
			else if (sw != 0x9000)
			{
				failure = true;
				errorMessage = "Error in " + "[changePIN]" + " : Status word != 0x9000";
			}
			else
			{
				status = true;
			}
		}
		else
		{
			// Unsupported combinations only log and return false; get processing options has
			// already been sent.
			log.warn("Wrong parameters. Only Change PIN with PIN and Change PIN with PUK are supported.");
		}
	
		if (!failure)
		{
			// success, do nothing.
		}
		else
		{
			// failure
			closeSeConnectionQuietly();
			throw new PayappException(errorMessage);
		}
		return status;
	}

	/**
	 * Verifies a code and maps the status word to -1 when verified, 0 or -2 otherwise; callers
	 * compare the result with -1. Only pinType 0 reaches the card or the simulator.
	 */
	@Override
	public int sendCommand(int pinType, byte[] code, int keyIndex) throws CertificateException2, PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		boolean failure = false;
		int status;
		int sw = 0;
		String errorMessage = null;
		String commandName = "[verify]";
		byte[] icc = null;
		
		log.debug("[verify] - code type: " + ApduCommands.getCodeTypeName(pinType) + " - purpose: " + ApduCommands.getCodePurposeName(keyIndex));
		// The code must be non-null, as its length is read first; the copy is kept even when
		// verification then fails.
		pinCopy = new byte[code.length];
		System.arraycopy(code, 0, pinCopy, 0, code.length);
		
		if (pinType == 0)
		{
			// check if communication is simulated and execute the command if necessary
			if (config.isSimulated())
			{
				// simulated communication
				status = simulator.verifyPin(code, false, false);
			}
			else
			{
				/*	Enciphered PIN	*/
				if (certificateHandler.getIccKey() != null)
				{
					// The challenge response minus its 2-byte status word becomes icc; a
					// non-success challenge throws PayappException straight away, without the
					// quiet close used below.
					byte[] challenge = ApduCommands.exchangeCommand(this, seConnection, "", true, "[getChallenge]", false, false);
					
					if (SEConnectionFactory.isSuccess(challenge))
					{
						icc = new byte[challenge.length - 2];
						System.arraycopy(challenge, 0, icc, 0, icc.length);
					}
					else
					{
						errorMessage = "Invalid SW = " + HexUtils.toHex(SEConnectionFactory.getStatusWord(challenge));
						throw new PayappException(errorMessage);
					}
					
					// The ICC key is validated before it is used; exceptions from validation
					// propagate out of this method.
					certificateHandler.validateIccKey();
					
					byte[] plainCode = ApduCommands.packPlainCode(code);
					
					byte[] encipheredPin = null;
					encipheredPin = certificateHandler.encipherPin(icc, plainCode);
										
					// When enciphering yields null, sw stays 0, which hits the default branch
					// below and throws with the enciphered command name.
					sw = encipheredPin != null
							? ApduCommands.sendDataCommand(this, seConnection, "", encipheredPin, "[verify enciphered pin]", false) : 0;
					commandName = "[verify enciphered pin]";
				}
				/*	Plain PIN	*/
				else 
				{
					// Without an ICC key the code is sent as it is.
					sw = ApduCommands.sendKeyBlock(this, seConnection, "", code, "[verify]", false);
				}
				
				// Success ?
				switch (sw)
				{
				// 0x9000 gives -1, 0x63C0 and 0x6983 give 0, 0x63C1 to 0x63CF and 0x6985 give -2,
				// and any other status closes the connection and throws.
				case 0x63C0:
				case 0x6983:
					status = 0;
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
				case 0x6985:
					status = -2;
					break;
				case 0x9000:
					status = -1;
					break;
				default:
					failure = true;
					status = -2;
					break;
				}
			}
		}
		else
		{
			// Other code types return -2 without card access, but pinCopy has already been
			// replaced.
			log.info("Verify PUK not supported.");
			// return code not verified
			status = -2;
		}
		if (!failure)
		{
			// success, do nothing.
		}
		else
		{
			// failure
			closeSeConnectionQuietly();
			throw new PayappException("Error in " + commandName + " : Status word not expected");
		}
		return status;
	}
	
	/**
	 * Each byte is overwritten with zero before the reference is dropped, so the array filled by
	 * sendCommand no longer holds the code; a null copy is left alone.
	 */
	private void clearPinCopy()
	{
		if (pinCopy != null)
		{
			for (int i = 0; i < pinCopy.length; i++)
			{
				pinCopy[i] = 0x00;
			}
			pinCopy = null;
		}
	}
	
	/**
	 * Wipes the stored code first, even in simulated mode and even if the command then fails; only
	 * real mode sends a command.
	 */
	private void resetCodeVerification() throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		log.trace("[resetCodeVerification]");

		boolean failure = false;
		byte[] response = null;
		String errorMessage = null;
		
		clearPinCopy();

		if (!config.isSimulated())
		{
			response = ApduCommands.exchangeCommand(this, seConnection, "", true, "[resetCodeVerification]", false, true);
			if (!SEConnectionFactory.isSuccess(response))
			{
				failure = true;
				errorMessage = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(response, "");
			}
		}
		if (!failure)
		{
			// success, do nothing.
		}
		else
		{
			// failure
			closeSeConnectionQuietly();
			throw new PayappException(errorMessage);
		}
	}
	
	/**
	 * Bit 0x01 of byte 3 of a 6-byte response decides, so 0x03 gives true and 0x02 false;
	 * simulated mode always gives false. setFlag calls it when checkPin is set.
	 */
	private boolean isPinChangeRequired() throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		boolean required = true;
		boolean failure = false;
		byte[] response = null;
		String errorMessage = null;
		
		log.trace("[isPINChangeRequired]");

		// check if communication is simulated and execute the command if necessary
		if (config.isSimulated())
		{
			// simulated communication
			required = false;
		}
		else
		{
			// real communication
			response = ApduCommands.exchangeCommand(this, seConnection, "", true, "[isPINChangeRequired]", false, true);

			// Success ?
			if (!SEConnectionFactory.isSuccess(response) || response.length != 6)
			{
				failure = true;
				required = false;
				errorMessage = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(response, "");
			}
			else
			{
				if (0 == (response[3] & 0x01))
				{
					required = false;
				}
				else
				{
					required = true;
				}
			}
		}
		
		if (!failure)
		{
			// success, do nothing.
		}
		else
		{
			// failure
			closeSeConnectionQuietly();
			throw new PayappException(errorMessage);
		}
		return required;
	}

	/**
	 * Reads the card data that certificate recovery needs: get processing options gives afl and
	 * aip, the records named by afl are read and parsed into cardInfo, and the data of flagged
	 * records is joined into cardInfo's raw data.
	 */
	private void loadCardInformation() throws CertificateException2
	{
		StringBuffer staticData = new StringBuffer();
		
		try
		{
			new Vector<>();
			// The values under /77/94 and /77/82 become afl and aip; a missing afl aborts the
			// load, a missing aip only skips the append below.
			byte[] processingOptions = sendGetProcessingOptions();
			String[] tags = {"/77/94", "/77/82"};
			String[] values = RecordParser.extractValues(new BerTlvReader(processingOptions), 0, tags);
			String afl = values[0];
			String aip = values[1];
			if (afl == null)
			{
				throw new CertificateException2("Error while retrieving data from applet. ");
			}
			
			// Each record arrives as a hex string whose first byte is a flag and whose rest is the
			// record data.
			Vector records = ApduCommands.readRecords(this, seConnection, afl);
			for (int i = 0; i < records.size(); i++)
			{
				try
				{
					byte[] record = HexUtils.hexToBytes((String) records.elementAt(i));
					// Dropping byte 0 means a record 01 70 ... gives flag 1 and data 70 ...
					byte[] recordData = new byte[record.length - 1];
					System.arraycopy(record, 1, recordData, 0, recordData.length);
					
					// records flagged with 1 take part in offline data authentication
					if (certificateHandler.isHashVerificationEnabled() && record[0] == 1)
					{
						// Only with hash verification on and flag 1 is the record data appended to
						// staticData; when the value extracted from that data with an empty path
						// equals "82", the aip hex follows it.
						log.debug("Fetch Offline data authentication.");
						staticData.append(HexUtils.bytesToHexSeparated(recordData, ""));
						String[] firstTag = RecordParser.extractValues(new BerTlvReader(recordData), 0, new String[]{""});
						if (aip != null && !TextUtils.isEmpty(firstTag[0]) && firstTag[0].equals("82"))
						{
							staticData.append(aip);
						}
					}
					// Every record, flagged or not, is parsed into cardInfo.
					cardInfo.parseResponse(recordData);
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					// Failures are caught per record: the bad record is logged and skipped, and
					// the loop goes on with the next one.
					log.warn("[getCardInformation]" + " - ArrayIndexOutOfBoundsException: ", e);
				}
				catch (IndexOutOfBoundsException e)
				{
					log.warn("[getCardInformation]" + " - IndexOutOfBoundsException: ", e);
				}
				catch (NumberFormatException e)
				{
					log.warn("[getCardInformation]" + " - NumberFormatException: ", e);
				}
				catch (Exception e)
				{
					log.warn("[getCardInformation]" + " - Exception: ", e);
				}
			}
			// The raw data is the joined hex of flagged records, plus aip where added, in record
			// order.
			cardInfo.setRawData(HexUtils.hexToBytes(staticData.toString()));
			log.debug("" + cardInfo.getRawDataHex());
		}
		catch (SEOpenException e)
		{
			// Every exception, the one thrown for a missing afl included, leaves as a new
			// CertificateException2 whose message is the fixed prefix plus the caught exception's
			// text.
			throw new CertificateException2("Error while retrieving data from applet. " + e.toString());
		}
		catch (ApplicationNotFoundException e)
		{
			throw new CertificateException2("Error while retrieving data from applet. " + e.toString());
		}
		catch (SECommunicationException e)
		{
			throw new CertificateException2("Error while retrieving data from applet. " + e.toString());
		}
		catch (PayappException e)
		{
			throw new CertificateException2("Error while retrieving data from applet. " + e.toString());
		}
		catch (SEException e)
		{
			throw new CertificateException2("Error while retrieving data from applet. " + e.toString());
		}
		catch (Exception e)
		{
			throw new CertificateException2("Error while retrieving data from applet. " + e.toString());
		}
	}

	/**
	 * Always throws; there is no simulated branch.
	 */
	@Override
	public int initialize(boolean log, boolean export) throws PayappException, SEException, ApplicationNotFoundException,
			SECommunicationException, SEOpenException
	{
		// Not supported
		
		throw new PayappException("Not implemented yet.");
	}

	/**
	 * Always false without any card access.
	 */
	@Override
	public boolean isIssuerUpdateRequiredDuringPayment(String string, long timeout, boolean updateUser) throws ApplicationNotFoundException, SECommunicationException,
	SEOpenException, PayappException, SEException
	{
		log.trace("[isIssuerUpdateRequireDuringPayment]");
		
		boolean isRequired = false;
		
		log.info("isIssuerUpdateRequireDuringPayment not supported.");
		
		log.debug("isRequired = " + isRequired);

		return isRequired;
	}

	@Override
	public boolean isPasscodeRequiredForIssuerUpdate(boolean remove, boolean check, long timeout) throws ApplicationNotFoundException, SECommunicationException,
	SEOpenException, PayappException, SEException
	{
		// Not supported
		
		throw new PayappException("Not implemented yet.");
	}
	
	/**
	 * Simulated mode returns alternating fixed contexts; real mode needs a 22-byte success
	 * response with byte 2 equal to 0x11 and decodes it through parseTransactionContext.
	 */
	@Override
	public CryptoParams getPaymentInfo() throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		log.trace("[getTransactionContext]");

		boolean failure = false;
		byte[] response = null;
		String errorMessage = null;
		byte[] value = null;
		CryptoParams params = null;
		
		if (config.isSimulated())
		{
			// simulated communication
			params = new CryptoParams();
			
			// The two simulated contexts differ only in the result, 3 on one call and 6 on the
			// next.
			if (simulatorNorm)
			{
				params.setTransactionType(0);
				params.setTransactionResult(3);
				params.setAmount(new byte[] {0, 0, 0, 0, 0, 34});
				params.setCurrencyCode(2424);
				params.setDate(new byte[] {});
			}
			else
			{
				params.setTransactionType(0);
				params.setTransactionResult(6);
				params.setAmount(new byte[] {0, 0, 0, 0, 0, 34});
				params.setCurrencyCode(2424);
				params.setDate(new byte[] {});
			}
			simulatorNorm = !simulatorNorm;
		}
		else
		{
			// real communication, get the transaction context
			response = ApduCommands.exchangeCommand(this, seConnection, "", true, "[getTransactionContext]", true, false);
			
			// Success ?
			if (!SEConnectionFactory.isSuccess(response) || response.length != 22 || response[2] != 0x11)
			{
				failure = true;
				errorMessage = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(response, "");
			}
			else
			{
				// parse the tags
				value = new byte[response.length - 7];
				// A 22-byte response minus its first 7 bytes leaves 15 bytes, status word
				// included; parseTransactionContext reads bytes 0 to 11 of it, which are response
				// bytes 7 to 18.
				System.arraycopy(response, 7, value, 0, value.length);
				
				params = parseTransactionContext(value);
			}
		}
		
		if (!failure)
		{
			// success, do nothing.
		}
		else
		{
			// failure
			closeSeConnectionQuietly();
			throw new PayappException(errorMessage);
		}

		if (params != null)
		{
			log.debug("Transaction result = " + ApduCommands.getTransactionOutputName(params.getTransactionResult()));
		}
		return params;
	}

	@Override
	public CryptoParams getPaymentRecord(boolean enabled) throws PayappException, SEException, ApplicationNotFoundException,
	SECommunicationException, SEOpenException, CertificateException2, TransactionException
	{
		throw new PayappException("Not implemented yet.");
	}

	/**
	 * Real mode reads one response, stores its body in hex as the label, fills supported AIDs from
	 * the configured tags and the card fields from the layout paths; simulated mode sets fixed
	 * strings.
	 */
	@Override
	public CardInfo2 getCardDetails() throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException,
	SEOpenException
	{
		log.trace("[getCardDetails]");
		log.info("The parameter profileParameters[0] of the configuration is used and optionally additionalCardDetailsTags");
		
		CardInfo2 details = new CardInfo2();
		String errorMessage;
		boolean failure;
		
		if (config.isSimulated())
		{
			// simulated communication
			details.setExpiryDate("");
			details.setCardType("08/12");
			details.setCardholderName("02/10");
			details.setIssuerCode("456");
			errorMessage = "";
			failure = false;
		}
		else
		{
			// A success response must have more than the 2 status bytes; the body without them
			// becomes data.
			byte[] response = ApduCommands.exchangeCommand(this, seConnection, "", true, "[getCardDetails]", false, true);
			
			// Success ?
			if (SEConnectionFactory.isSuccess(response) && response.length > 2)
			{
				byte[] data = new byte[response.length - 2];
				System.arraycopy(response, 0, data, 0, data.length);
				details.setLabel(HexUtils.bytesToHexSeparated(data, ""));
				
				try
				{
					// Each configured tag maps, in the same order, to its value or "" in
					// setSupportedAids; extraction errors are only logged and leave the supported
					// AIDs unset.
					String[] tags = config.getTags();
					if (tags != null && tags.length > 0)
					{
						String[] tagValues = new String[tags.length];
						String[] found = RecordParser.extractValues(new BerTlvReader(data), 0, tags);
						if (found != null)
						{
							for (int i = 0; i < tagValues.length; i++)
							{
								tagValues[i] = "";
								if (found[i] != null)
								{
									tagValues[i] = found[i];
								}
							}
						}
						else
						{
							for (int i = 0; i < tagValues.length; i++)
							{
								tagValues[i] = "";
							}
						}
						details.setSupportedAids(tagValues);
					}
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					log.warn("[getCardDetails]" + " - Error while retrieveing the additional tag values");
				}
				catch (Exception e)
				{
					log.warn("[getCardDetails]" + " - Error while retrieveing the additional tag values");
				}
				
				if (cardTagPositions == null)
				{
					try
					{
						// parseCardLayout catches its own errors, so the catches here only see
						// config.getPositions() failing, for example an empty array; a null result
						// from parseCardLayout raises no error and just skips the layout fields.
						cardTagPositions = parseCardLayout(config.getPositions()[0]);
						errorMessage = "";
						failure = false;
					}
					catch (ArrayIndexOutOfBoundsException e)
					{
						cardTagPositions = null;
						errorMessage = "Error while getting the TLV positions for the card details. Check the profile parameter 0";
						failure = true;
					}
					catch (Exception e)
					{
						cardTagPositions = null;
						errorMessage = "Error while getting the TLV positions for the card details. Check the profile parameter 0";
						failure = true;
					}
				}
				else
				{
					errorMessage = "";
					failure = false;
				}
				
				if (cardTagPositions != null)
				{
					// The layout paths are applied to the whole response, status word included,
					// while the configured tags above use data without it.
					String[] values = RecordParser.extractValues(new BerTlvReader(response), 0, cardTagPositions);
					if (values != null)
					{
						// Entry 0, the POSITION_PAN path, is used only when it has exactly 16 hex
						// characters, and its formatted form goes to setExpiryDate.
						if (values[0] != null && values[0].length() == 16)
						{
							details.setExpiryDate(ApduCommands.formatGroupedCode(values[0]));
						}
						if (values[1] != null && values[1].length() == 6)
						{
							// The first two bytes are swapped and the third dropped, so "251204"
							// becomes "1225" before decimalJoin with "/".
							details.setCardType(ApduCommands.decimalJoin(values[1].substring(2, 4) + values[1].substring(0, 2), "/"));
						}
						if (values[2] != null && values[2].length() == 6)
						{
							details.setCardholderName(ApduCommands.decimalJoin(values[2].substring(2, 4) + values[2].substring(0, 2), "/"));
						}
						if (values[3] != null && values[3].length() == 6)
						{
							String cvc2 = "";
							try
							{
								// The CVC2 and cardholder name entries are hex turned into text
								// with the platform default charset; a conversion error leaves "".
								cvc2 = new String(HexUtils.hexToBytes(values[3]));
							}
							catch (IndexOutOfBoundsException | NumberFormatException e) {}
							catch (Exception e) {}
							details.setIssuerCode(cvc2);
						}
						if (values[4] != null)
						{
							String cardholderName = "";
							try
							{
								cardholderName = new String(HexUtils.hexToBytes(values[4]));
							}
							catch (IndexOutOfBoundsException | NumberFormatException e) {}
							catch (Exception e) {}
							details.setCardNumber(cardholderName);
						}
					}
					else
					{
						// A null extraction result closes the connection and throws, even though
						// the label and supported AIDs were already set.
						errorMessage = "[getCardDetails]" + " : " + "The card details could not be found in the card layout description.";
						failure = true;
					}
				}
			}
			else
			{
				errorMessage = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(response, "");
				failure = true;
			}
		}
		
		if (!failure)
		{
			// success, do nothing.
		}
		else
		{
			// failure
			closeSeConnectionQuietly();
			throw new PayappException(errorMessage);
		}
		return details;
	}
	
	/**
	 * Features 1 to 3, 5 to 7 and 9 to 15 are reported as supported; 0, 4, 8 and any other value
	 * are not.
	 */
	@Override
	public boolean isSupported(int feature)
	{
		boolean isSupported = false;

		switch (feature)
		{
		case 1:
		case 2:
		case 3:
		case 5:
		case 6:
		case 7:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
			isSupported = true;
			break;

		default:
			isSupported = false;
			break;
		}

		return isSupported;
	}
	
	@Override
	public CardDetails getUnprotectedCardDetail() throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException,
	SEOpenException
	{
		throw new PayappException("Not implemented yet.");
	}

	/**
	 * Recovers and validates the ICC public key: card data is loaded, handed to the certificate
	 * handler, keys recovered, and the ICC key validated, in that order; each step needs the
	 * previous one.
	 */
	@Override
	public void reset() throws ApplicationNotFoundException, CertificateException2, SEException
	{
		log.trace("[decryptCertificate]" + " - START");

		try
		{
			// Without CA keys nothing is read; the exception thrown here is caught below like any
			// other certificate failure.
			if (certificateHandler.getCaKeys() == null || certificateHandler.getCaKeys().length == 0)
			{
				// Verify that CA key is not null
				throw new CertificateException2("Certification Authority Public Key is null or invalid. ");
			}
			
			// --------------------- Fetch and Parse Data ---------------------
			// First, fill the parser object with parsed data from the applet
			loadCardInformation();
			certificateHandler.setParser(cardInfo);
			
			// --------------- Recover the different public keys --------------
			certificateHandler.recoverPublicKeys();
			
			// -------------------- Validate Icc Public Key -------------------
			certificateHandler.validateIccKey();
		}
		catch (CertificateException2 e)
		{
			// Any CertificateException2 from any step closes quietly and is replaced by the same
			// fixed message, so the original message is lost.
			closeConnection(false);
			throw new CertificateException2("No valid CA Key found. ");
		}
		catch (Exception e)
		{
			closeConnection(false);
			throw new CertificateException2("Error during certificate decryption process. " + e.toString());
		}
	}

	@Override
	public RsaPublicKeyData getIccPublicKey()
	{
		// Returns whatever the handler holds: a key given to setIccPublicKey or one recovered by
		// reset.
		return certificateHandler.getIccKey();
	}

	@Override
	public PaymentAppConfig getConfig()
	{
		return config;
	}
	
	/**
	 * Stop, close and start are not supported and always throw.
	 */
	@Override
	public void stop() throws PayappException
	{
		throw new PayappException("Not implemented yet.");
	}
	
	@Override
	public void close() throws PayappException
	{
		throw new PayappException("Not implemented yet.");
	}

	@Override
	public void start() throws PayappException
	{
		throw new PayappException("Not implemented yet.");
	}
	
	@Override
	public void setAlias(String sessionKey) throws PayappException, CertificateException2
	{
		log.trace("setCommandEnciphermentSessionKey");
		
		throw new PayappException("Not implemented yet.");
	}
	
	@Override
	public int getApplicationRestriction() throws ApplicationNotFoundException, SECommunicationException, SEOpenException, PayappException, SEException
	{
		throw new PayappException("Not implemented yet.");
	}
	
	@Override
	public String getInfo() throws PayappException
	{
		log.trace("getCommandEnciphermentSessionKey");
		
		throw new PayappException("Not implemented yet.");
	}

	/**
	 * There is no simulated branch; a 22-byte success response with byte 2 equal to 0x11 gives 17
	 * when bit 0x01 or 0x02 of byte 4 is set, so 0x02 gives 17 and 0x04 gives 0, and any other
	 * response shape returns 0 without failing.
	 */
	@Override
	public int getIssuerUpdatesRequired() throws PayappException, SEException
	{
		log.trace("[getIssuerUpdatesRequired]");
		
		byte[] response = null;
		int status = 0;

		try
		{
			// real communication, send Get Transaction Qualifiers command
			response = ApduCommands.exchangeCommand(this, seConnection, "", true, "[getIssuerUpdatesRequired]", true, false);

			// Success ?
			if (SEConnectionFactory.isSuccess(response) && response.length == 22 && response[2] == 0x11)
			{
				// Check the two lowest bits of the fifth byte
				if (((response[4] & 0x02) == 0x02) || ((response[4] & 0x01) == 0x01))
				{
					log.warn("Counter warning limits reached! Need to reset the counters.");
					status = 17;
				}
			}
		}
		catch (SEOpenException e)
		{
			// Every exception closes quietly and becomes a PayappException with an empty message;
			// the original is only logged.
			log.warn("[getIssuerUpdatesRequired]" + " SEConnectionException: ", e);
			closeSeConnectionQuietly();
			throw new PayappException("");
		}
		catch (ApplicationNotFoundException e)
		{
			log.warn("[getIssuerUpdatesRequired]" + " ApplicationNotFoundException: ", e);
			closeSeConnectionQuietly();
			throw new PayappException("");
		}
		catch (SECommunicationException e)
		{
			log.warn("[getIssuerUpdatesRequired]" + " SESecurityException: ", e);
			closeSeConnectionQuietly();
			throw new PayappException("");
		}
		catch (SEException e)
		{
			log.warn("[getIssuerUpdatesRequired]" + " SEException: ", e);
			closeSeConnectionQuietly();
			throw new PayappException("");
		}
		catch (PayappException e)
		{
			log.warn("[getIssuerUpdatesRequired]" + " AppletException: ", e);
			closeSeConnectionQuietly();
			throw new PayappException("");
		}
		catch (Exception e)
		{
			log.warn("[getIssuerUpdatesRequired]" + " Exception: ", e);
			closeSeConnectionQuietly();
			throw new PayappException("");
		}

		return status;
	}

	/**
	 * Only pinType 0 reads a counter, from the simulator or from byte 3 of a 6-byte response whose
	 * byte 2 is 0x01.
	 */
	@Override
	public int getPinTryCounter(int pinType) throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException,
	SEOpenException
	{
		log.trace("[getPINTryCounter]");
		int number = 0;
		boolean failure = false;
		byte[] response = null;
		String errorMessage = null;
		
		if (pinType == 0)
		{
			// check if communication is simulated and execute the command if necessary
			if (config.isSimulated())
			{
				// simulated communication
				number = simulator.getPinRetries();
			}
			else
			{
				// real communication, send PIN Try Counter command
				response = ApduCommands.exchangeCommand(this, seConnection, "", true, "[getPINTryCounter]", false, true);
				
				// Success ?
				if (!SEConnectionFactory.isSuccess(response) || response.length != 6 || response[2] != 0x01)
				{
					failure = true;
					errorMessage = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(response, "");
				}
				else
				{
					// A counter above 15 closes the connection and throws; 0x03 returns 3.
					if (response[3] > 15)
					{
						failure = true;
						errorMessage = "PIN try counter should not more than 15. The value from applet is " + (int) response[3];
					}
					else
					{
						number = response[3];
					}
				}
			}
		}
		else
		{
			// Any other code type returns the fixed value 10 without card access.
			log.info("Get PUK Try counter not supported. Hard coded value returned.");

			// return PUK try counter
			number = 10;
		}
		if (!failure)
		{
			// success, do nothing.
		}
		else
		{
			// failure
			closeSeConnectionQuietly();
			throw new PayappException(errorMessage);
		}		return number;
	}
	
	/**
	 * Reference 0 reads a string from the card, reference 1 returns an empty string, and any other
	 * reference throws.
	 */
	@Override
	public String getLabel(int information) throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		boolean failure = false;
		byte[] response;
		String value = "";
		String errorMessage = "";
		byte[] tmpBuf;

		log.debug("[getStringData] - reference = " + ApduCommands.getDataStrName(information));

		switch (information)
		{
		case 0:
			if (config.isSimulated())
			{
				// simulated communication
				value = "SECURITYWORDTEST";
			}
			else
			{
				// real communication, send Get Security Word command
				response = ApduCommands.exchangeCommand(this, seConnection, "", true, "[getStringData]", false, true);
				
				// Success ?
				if (!SEConnectionFactory.isSuccess(response) || response.length <= 5)
				{
					failure = true;
					errorMessage = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(response, "");
				}
				else
				{
					// The first 3 bytes and the last 2 status bytes are dropped, so a 10-byte
					// response gives bytes 3 to 7.
					tmpBuf = new byte[response.length - 5];
					System.arraycopy(response, 3, tmpBuf, 0, tmpBuf.length);
					// Trailing 0xFF padding is removed; a null result means the hex conversion
					// failed and yields "Undisplayable".
					tmpBuf = stripTrailingPadding(tmpBuf, "FF");
					if (tmpBuf != null)
					{
						// Converted with the platform default charset.
						value = new String(tmpBuf);
					}
					else
					{
						value = "Undisplayable";
					}
				}
			}
			break;
		// Returns "" without card access.
		case 1:
			log.info("The data " + ApduCommands.getDataStrName(information) + " is not supported. Empty string returned.");
			break;

		// An unknown reference closes the connection and throws, in simulated mode too.
		default:
			failure = true;
			errorMessage = "Unknown reference";
			break;
		}

		if (!failure)
		{
			// success, do nothing.
		}
		else
		{
			// failure
			closeSeConnectionQuietly();
			throw new PayappException(errorMessage);
		}
		return value;
	}
	
	/**
	 * Reference 0 reads one value and reference 1 another, each a 16-bit number from a 7-byte
	 * response with byte 2 equal to 0x02; simulated mode and a 0x6A88 status return the configured
	 * read or write timeout.
	 */
	@Override
	public int getLength(int information) throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		boolean failure = false;
		byte[] response;
		int value = -1;
		String errorMessage = "";

		log.debug("[getIntegerData] - reference = " + ApduCommands.getDataIntName(information));

		switch (information)
		{
		case 0:
			if (config.isSimulated())
			{
				// simulated communication
				value = config.getReadTimeout();
			}
			else
			{
				// real communication
				response = ApduCommands.exchangeCommand(this, seConnection, "", true, "[getIntegerData]", false, true);
				
				int sw = SEConnectionFactory.getStatusWord(response);
				
				// Success ?
				if (!SEConnectionFactory.isSuccess(response) || response.length != 7 || response[2] != 0x02)
				{
					// Only 0x6A88 falls back to the configured read timeout; other bad responses
					// close the connection and throw.
					if (sw == 0x6A88)
					{
						// return the default value defaultTimeOutForPayPinVerification of configuration
						log.info("The data " + ApduCommands.getDataIntName(information)
								+ " is not personalized. Default value defaultTimeOutForPayPinVerification of the configuration returned.");
						value = config.getReadTimeout();
					}
					else
					{
						// normal case
						failure = true;
						errorMessage = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(response, "");
					}
				}
				else
				{
					// Bytes 3 and 4 form an unsigned big-endian number, so 0x01 0x2C gives 300.
					value = (((response[3] & 0xFF) << 8) + (response[4] & 0xFF));
				}
			}
			break;

		case 1:
			if (config.isSimulated())
			{
				// simulated communication
				value = config.getWriteTimeout();
			}
			else
			{
				// real communication
				response = ApduCommands.exchangeCommand(this, seConnection, "", true, "[getIntegerData]", false, true);

				int sw = SEConnectionFactory.getStatusWord(response);
				
				// Success ?
				if (!SEConnectionFactory.isSuccess(response) || response.length != 7 || response[2] != 0x02)
				{
					// Same fallback as reference 0, with the configured write timeout.
					if (sw == 0x6A88)
					{
						// return the default value defaultTimeOutForPayDoubleTap of configuration
						log.info("The data " + ApduCommands.getDataIntName(information)
								+ " is not personalized. Default value defaultTimeOutForPayDoubleTap of the configuration returned.");
						value = config.getWriteTimeout();
					}
					else
					{
						// normal case
						failure = true;
						errorMessage = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(response, "");
					}
				}
				else
				{
					value = (((response[3] & 0xFF) << 8) + (response[4] & 0xFF));
				}
			}
			break;

		default:
			failure = true;
			errorMessage = "Unknown reference";
			break;
		}

		if (!failure)
		{
			// success, do nothing.
		}
		else
		{
			// failure
			closeSeConnectionQuietly();
			throw new PayappException(errorMessage);
		}

		return value;
	}

	/**
	 * Selects the applet and reports a status code: -10 when the select answers 0x6A81, 0 when it
	 * fails otherwise, -50 or -20 from the PIN checks when checkPin is set, else the value from
	 * AepmGetStatus.readStatus.
	 */
	@Override
	public int setFlag(boolean checkPin) throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		boolean failure = false;
		int result = 0;
		
		try
		{
			boolean selected;
			boolean appletLocked;
			
			if (config.isSimulated())
			{
				// simulated connection
				selected = true;
				appletLocked = false;
			}
			else
			{
				// The channel is opened here every time, whatever connectionState holds, unlike
				// open().
				seConnection.open();
				int sw;
				// With an AID prefix the prefix select must succeed and the status word comes from
				// the following exchange; without one it comes from selecting the AID directly.
				if (!TextUtils.isEmpty(config.getAidPrefix()))
				{
					// Bridge command.
					if (!SEConnectionFactory.isSuccess(SEConnectionFactory.select(config.getAidPrefix())))
					{
						throw new ApplicationNotFoundException("Impossible to associate with the applet.");
					}
					sw = SEConnectionFactory.getStatusWord(seConnection.exchangeData(HexUtils.hexToBytes("")));
				}
				else
				{
					sw = SEConnectionFactory.getStatusWord(SEConnectionFactory.select(config.getAid()));
				}
				
				if (sw == 0xAAAA)
				{
					throw new ApplicationNotFoundException("Impossible to get the APDU response to the select command.");
				}
				
				// Only 0x9000 marks the applet as selected in connectionState; 0x6A81 and other
				// statuses leave the state unchanged.
				if (sw == 0x6A81)
				{
					selected = false;
					appletLocked = true;
				}
				else if (sw == 0x9000)
				{
					connectionState = 2;
					selected = true;
					appletLocked = false;
				}
				else
				{
					selected = false;
					appletLocked = false;
				}
			}
			
			// The checks run in this order, so a locked applet gives -10 before any PIN check;
			// with checkPin set, a required PIN change gives -50 before the try counter is read,
			// and a counter of 0 gives -20.
			if (appletLocked)
			{
				result = -10;
			}
			else if (!selected)
			{
				result = 0;
			}
			else if (checkPin && isPinChangeRequired())
			{
				result = -50;
			}
			else if (checkPin && getPinTryCounter(0) <= 0)
			{
				result = -20;
			}
			else
			{
				result = AepmGetStatus.readStatus(this, seConnection, config, simulator);
			}
		}
		catch (SEOpenException e)
		{
			// The four connection and applet exceptions close quietly and are rethrown as they
			// are; other exceptions are replaced below by a PayappException with an empty message.
			closeSeConnectionQuietly();
			throw e;
		}
		catch (SECommunicationException e)
		{
			closeSeConnectionQuietly();
			throw e;
		}
		catch (SEException e)
		{
			closeSeConnectionQuietly();
			throw e;
		}
		catch (ApplicationNotFoundException e)
		{
			closeSeConnectionQuietly();
			throw e;
		}
		catch (Exception e)
		{
			failure = true;
		}
		
		if (failure)
		{
			closeSeConnectionQuietly();
			throw new PayappException("");
		}
		log.debug("status = " + ApduCommands.getStatusName(result));
		return result;
	}

	/**
	 * The same as setFlag with the PIN checks on.
	 */
	@Override
	public int getCount() throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		return setFlag(true);
	}

	@Override
	public int[] getUiConfiguration() throws PayappException, SEException
	{
		throw new PayappException("Not implemented yet.");
	}

	/**
	 * Real mode needs 11 bytes with byte 2 equal to 0x06: 3 leading bytes, a 6-byte amount
	 * formatted by BcdFormatter, and 2 status bytes; simulated mode formats fixed bytes.
	 */
	@Override
	public String getOfflineBalance() throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		boolean failure = false;
		byte[] response;
		String value = null;
		String errorMessage = null;

		log.trace("[getOfflineBalance]");

		if (config.isSimulated())
		{
			// simulated communication
			value = BcdFormatter.formatAmount(new byte[]{0, 0, 0, 1, 0x11, 0x11});
		}
		else
		{
			// real communication
			response = ApduCommands.exchangeCommand(this, seConnection, "", true, "[getOfflineBalance]", false, true);

			// Success ?
			if (!SEConnectionFactory.isSuccess(response) || response.length != 11 || response[2] != 0x06)
			{
				failure = true;
				errorMessage = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(response, "");
			}
			else
			{
				// retrieve offAmnt parameter
				byte[] offAmnt = new byte[6];

				System.arraycopy(response, 3, offAmnt, 0, 6);
				value = BcdFormatter.formatAmount(offAmnt);
			}
		}
		if (!failure)
		{
			// success, do nothing.
		}
		else
		{
			// failure
			closeSeConnectionQuietly();
			throw new PayappException(errorMessage);
		}
		return value;
	}
	
	

///////////////////////////////////////// PRIVATE METHODS ////////////////////////////////////////

	
	/**
	 * 
	 * @param response the transaction context data
	 * @return object CryptoParams filled with Transaction Data received from Get Transaction Context
	 */
	private CryptoParams parseTransactionContext(byte[] response)
	{
		
		// The data must hold at least 12 bytes: byte 0 is the mode, bytes 1 and 2 a big-endian
		// value stored as currency code, bytes 3 to 8 the amount, byte 10 tvr and byte 11 cvm;
		// byte 9 is not read.
		CryptoParams params = new CryptoParams();
		
		byte transactionMode = response[0];
		int keyVersion = ((response[1] & 0xFF) << 8) + (response[2] & 0xFF);
		byte[] sessionKey = new byte[6];
		System.arraycopy(response, 3, sessionKey, 0, 6);
		byte tvr = response[10];
		byte cvm = response[11];

		params.setCurrencyCode(keyVersion);
		
		params.setTransactionType(0);
		params.setAmount(sessionKey);
		

		// The first matching case wins: mode 0 gives -2, mode 2 gives 1, mode 3 or 19 with tvr 0
		// or 1 takes the last log's result, mode 1 or 17 with tvr 2 or cvm 1 gives 3, and anything
		// else gives 0.
		if (transactionMode == 0)
		{
			params.setTransactionResult(-2);
		}
		else if (transactionMode == 2)
		{
			params.setTransactionResult(1);
		}
		else if ((transactionMode == 3 || transactionMode == 19)
				&& (tvr == 1 || tvr == 0))
		{
			// Get the last transaction log to know if the offline/online transaction has been accepted
			log.trace("Getting transaction information");
			
			try
			{
				// Reads one log record; when none exists getLogEntries returns null, the index
				// then throws, and the general catch below sets 6; a failed read also closes the
				// connection inside getLogEntries.
				TransactionLog2[] logs = getLogEntries(1);
				params.setTransactionResult(logs[0].getTransactionResult());
			}
			catch (PayappException e)
			{
				params.setTransactionResult(6);
				log.warn("Could not get accepted online or offline : ", e);
			}
			catch (SECommunicationException e)
			{
				params.setTransactionResult(6);
				log.warn("Could not get accepted online or offline : ", e);
			}
			catch (SEOpenException e)
			{
				params.setTransactionResult(6);
				log.warn("Could not get accepted online or offline : ", e);
			}
			catch (SEException e)
			{
				params.setTransactionResult(6);
				log.warn("Could not get accepted online or offline : ", e);
			}
			catch (Exception e)
			{
				params.setTransactionResult(6);
				log.warn("Could not get accepted online or offline : ", e);
			}
			
						
		}
		else if ((transactionMode == 1 || transactionMode == 17)
				&& (tvr == 2 || cvm == 1))
		{
			// For example mode 0x11 with tvr 0 and cvm 1 lands here and gives 3.
			params.setTransactionResult(3);
		}
		else
		{
			params.setTransactionResult(0);
		}

		log.debug("Context Result : " + (int) transactionMode);
		log.debug("Pin Status : " + (int) tvr);
		return params;
	}

	/**
	 * Returns the value that follows the given tag name (and one separator character) in the layout,
	 * up to the next space.
	 */
	private static String extractTagValue(String layout, String tag)
	{
		// For layout "POSITION_CVC2=/9F POSITION_PAN=/5A" and tag POSITION_PAN, start skips the
		// tag and the "=" and the value runs to the end of the string, giving "/5A"; an absent tag
		// gives null, and only the first occurrence is used.
		String value = null;
		int tagIndex = layout.indexOf(tag);
		if (tagIndex != -1)
		{
			int start = tag.length() + tagIndex + 1;
			int end = layout.indexOf(" ", start);
			value = layout.substring(start, end == -1 ? layout.length() : end);
		}
		return value;
	}

	/**
	 * Removes the trailing padding bytes (given as a hex string) from the data.
	 */
	private static byte[] stripTrailingPadding(byte[] data, String padding)
	{
		// Null or empty data is returned unchanged; otherwise bytes 41 42 FF FF give 41 42.
		if (data != null && data.length > 0)
		{
			String hex = HexUtils.bytesToHexSeparated(data, "");
			boolean stripping = true;
			int length = hex.length();
			// At most one pair is removed per byte of the input, so at least two hex characters
			// remain whenever the last pair is checked.
			for (int i = 0; stripping && i < length / 2; i++)
			{
				if (hex.substring(hex.length() - 2).equals(padding))
				{
					hex = hex.substring(0, hex.length() - 2);
				}
				else
				{
					stripping = false;
				}
			}
			try
			{
				data = HexUtils.hexToBytes(hex);
			}
			catch (IndexOutOfBoundsException | NumberFormatException e)
			{
				data = null;
			}
			catch (Exception e)
			{
				data = null;
			}
		}
		return data;
	}

	/**
	 * Returns the paths for PAN, expiration date, valid-from date, CVC2 and cardholder name in
	 * that fixed order, which getCardDetails reads by index; an absent name gives a null entry,
	 * and any exception, such as a null layout, gives a null array.
	 */
	private String[] parseCardLayout(String layout)
	{
		String[] positions = null;
		
		try
		{
			positions = new String[]{extractTagValue(layout, "POSITION_PAN"), extractTagValue(layout, "POSITION_EXPIRATION_DATE"),
											extractTagValue(layout, "POSITION_VALID_FROM_DATE"), extractTagValue(layout, "POSITION_CVC2"), extractTagValue(layout, "POSITION_CARDHOLDER_NAME")};
		} catch (ArrayIndexOutOfBoundsException e) {}
		catch (Exception e) {}
		
		return positions;
	}

	/**
	 * Removes the decimal point of the amount, its fraction padded to two digits (two zeros when it has none), and
	 * left-pads it with zeros to 12 digits.
	 */
	private static String padToTwelveDigits(String amount)
	{
		// "12.5" becomes "1250" and "7" becomes "700", each then left-padded to "000000001250" and
		// "000000000700".
		int dotIndex = amount.indexOf(".");
		String digits;
		if (dotIndex != -1)
		{
			String integerPart = amount.substring(0, dotIndex);
			dotIndex++;
			// The fraction is padded to at least two digits but never cut, so "1.234" gives
			// "1234".
			digits = integerPart + (amount.substring(dotIndex) + "00").substring(0, Math.max(2, amount.length() - dotIndex));
		}
		else
		{
			digits = amount + "00";
		}
		// Zeros are added on the left until the string is twelve characters long.
		while (digits.length() != 12)
		{
			digits = "0" + digits;
		}
		return digits;
	}

	/**
	 * Utility method to close the underlying connection without returning an error. 
	 */
	private void closeSeConnectionQuietly()
	{

		// The state goes back to 0 only when close returns; if close throws, the exception is
		// swallowed and the state keeps its old value.
		try
		{
			if (seConnection != null)
			{
				seConnection.close();
			}
			// In simulated mode there is no connection, so only the state is reset.
			connectionState = 0;
			// success, do nothing.
		}
		catch (SEException se)
		{
			// success, do nothing.
		}
		catch (Exception e)
		{
			// success, do nothing.
		}
		return;
	}

	/**
	 * Utility method to send the get processing options command to the card.
	 * @return the processing options command response.
	 * @throws ApplicationNotFoundException
	 * @throws SECommunicationException
	 * @throws SEOpenException
	 */
	private byte[] sendGetProcessingOptions() throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		// Returns null in simulated mode without touching anything; in real mode it opens and
		// selects first, and any failure closes the connection before it is rethrown or wrapped.
		byte[] result = null;
		
		log.trace("[sendGetProcessingOptions]");
		
		try
		{
			if (!config.isSimulated())
			{
				// real connection
				open();
				byte[] body = HexUtils.hexToBytes("");
				result = seConnection.exchangeData(body);
			}
			return result;
		}
		catch (SEOpenException se)
		{
			closeSeConnectionQuietly();
			throw se;
		}
		catch (SECommunicationException sce)
		{
			closeSeConnectionQuietly();
			throw sce;
		}
		catch (SEException se)
		{
			closeSeConnectionQuietly();
			throw se;
		}
		catch (ApplicationNotFoundException anfe)
		{
			closeSeConnectionQuietly();
			throw anfe;
		}
		catch (Exception e)
		{
			closeSeConnectionQuietly();
			throw new PayappException(e.toString());
		}
	}
	
	/**
	 * These configuration and restriction operations are not supported and always throw.
	 */
	@Override
	public int[] getIuroConfiguration() throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		throw new PayappException("Not implemented yet.");
	}
	
	@Override
	public void setApplicationRestriction(int slotIndex) throws ApplicationNotFoundException, SECommunicationException, SEOpenException, PayappException, SEException
	{
		throw new PayappException("Not implemented yet.");
	}

	/**
	 * Sends a command of a length byte, an inner length byte, the level as hex and
	 * padToTwelveDigits of the value, followed by 00; each length byte is half the hex length
	 * after it, so with a two-character level and 14 characters of level and amount the inner
	 * length is 7 and the outer 8. Real mode requires an AID prefix.
	 */
	@Override
	public String getCryptogram(StatusRecord leftDataBytes) throws PayappException, SEException, ApplicationNotFoundException, 
	SECommunicationException, SEOpenException
	{
		boolean failure = false;
		byte[] response = null;
		String errorMessage = "";
		String value = "";

		log.trace("[getCryptogram]");
		
		String transactionValue = "";
		String securityLevel = null;
		
		try
		{
			// A level outside 0..2 only logs and returns "" without an exception.
			if ((leftDataBytes.getCode() < 0) || (leftDataBytes.getCode() > 2))
			{
				log.warn("Wrong parameters. The security level shall be between 0 and 2");
			}
			else
			{
				if (config.isSimulated())
				{
					// simulated communication
					value = "";
				}
				else
				{
					
					// Bridge command ?
					if (TextUtils.isEmpty(config.getAidPrefix()))
					{
						throw new PayappException("The getCryptogram method works only with the bridge applet.");
					}
					else
					{
						// Open the connection
						open();
						// Build the command
						
						// Data : security level and 12 digit transaction value
						transactionValue = "" + HexUtils.toHexFixedLength(leftDataBytes.getCode(), 2) + "" + padToTwelveDigits(leftDataBytes.getValue());
						
						// Data : 1 byte size + data
						securityLevel = "" + HexUtils.toHexByte((byte) (transactionValue.length() / 2)) + transactionValue;
						
						// COMMAND : 1 byte size + data + LE
						response = HexUtils.hexToBytes("" + HexUtils.toHexByte((byte) (securityLevel.length() / 2)) + securityLevel + "00");

						// Exchange the command
						response = seConnection.exchangeData(response);
						
						// Success ?
						if (!SEConnectionFactory.isSuccess(response))
						{
							failure = true;
							errorMessage = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(response, "");
						}
						else
						{
							// The response hex minus its last 4 characters, the 2-byte status
							// word, is the result.
							transactionValue = HexUtils.bytesToHexSeparated(response, "");
							value = transactionValue.substring(0, transactionValue.length() - 4);
						}
					}
				}
			}
		}
		catch (SEOpenException se)
		{
			closeSeConnectionQuietly();
			throw se;
		}
		catch (SECommunicationException sce)
		{
			closeSeConnectionQuietly();
			throw sce;
		}
		catch (SEException se)
		{
			closeSeConnectionQuietly();
			throw se;
		}
		catch (ApplicationNotFoundException anfe)
		{
			closeSeConnectionQuietly();
			throw anfe;
		}
		catch (Exception e)
		{
			// Any other exception closes quietly and ends as a PayappException with an empty
			// message.
			closeSeConnectionQuietly();
			failure = true;
			value = "";
			errorMessage = "";
		}
		if (!failure)
		{
			// success, do nothing.
		}
		else
		{
			// failure
			throw new PayappException(errorMessage);
		}

		return value;
	}

	/**
	 * Brings the applet to the selected state unless it is already there: the channel is opened
	 * from state 0, then the bridge or the applet is selected, and only full success sets state 2;
	 * every failure closes quietly.
	 */
	@Override
	public void open() throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		try
		{
			// When the state is already 2, nothing is sent at all.
			if (connectionState != 2)
			{
				log.trace("[openConnection]");
				
				// open this secure element connection
				if (config.isSimulated())
				{
					// simulated connection
					connectionState = 2;
				}
				else 
				{
					// real connection
					
					if (connectionState == 0)
					{
						seConnection.open();
					}

					if (!TextUtils.isEmpty(config.getAidPrefix()))
					{
						// Bridge command.
						boolean selectFailed = !SEConnectionFactory.isSuccess(SEConnectionFactory.select(config.getAidPrefix()));
						if (selectFailed)
						{
							throw new ApplicationNotFoundException("Impossible to associate with the applet.");
						}

						// On the bridge path a second exchange after the prefix select must also
						// succeed before the state becomes 2.
						if (!SEConnectionFactory.isSuccess(seConnection.exchangeData(HexUtils.hexToBytes(""))))
						{
							throw new ApplicationNotFoundException("Impossible to select the bridge.");
						}
						connectionState = 2;
					}
					else
					{
						// Direct command. We just select the applet.
						if (!SEConnectionFactory.isSuccess(SEConnectionFactory.select(config.getAid())))
						{
							throw new ApplicationNotFoundException("Impossible to select the applet.");
						}
						connectionState = 2;
					}
					
				}
				
				// success, do nothing.
			}
		}
		catch (SEOpenException e)
		{			
			closeSeConnectionQuietly();
			throw e;
		}
		catch (SECommunicationException e)
		{			
			closeSeConnectionQuietly();
			throw e;
		}
		catch (ApplicationNotFoundException e)
		{			
			closeSeConnectionQuietly();
			throw e;
		}
		catch (SEException e)
		{			
			closeSeConnectionQuietly();
			throw e;
		}
		catch (Exception e)
		{			
			// Exceptions of other types are wrapped in a PayappException.
			closeSeConnectionQuietly();
			throw new PayappException(e);
		}
	}

	/**
	 * Returns fixed text; nothing is read from the card.
	 */
	@Override
	public String getVersion() throws PayappException, SEException
	{
		log.trace("[getVersion]");
		
		String result = "";
		
		// check if communication is simulated and execute the command if necessary
		if (config.isSimulated())
		{
			result += "Class name = Payment applet library implementation = MobilePaypass100\n";
			result += "Applet version = simulation";
		}
		else
		{
			result += "Class name = Payment applet library implementation = MobilePaypass100\n";
			result += "Applet version = MPP 1.0\n";
			
			result += "Build version = unknown\n";
		}
		return result;
	}

	@Override
	public String getIssuerCountryCode() throws PayappException
	{
		throw new PayappException("Not implemented yet.");
	}

	@Override
	public String getCurrencyCode() throws PayappException
	{
		throw new PayappException("Not implemented yet.");
	}

	/**
	 * Reads transaction log records one by one, starting at record 1, until the card answers
	 * 0x6A83 or 0x6A86, logCount records are read, or a read fails; logCount 0 means read until
	 * the card stops.
	 */
	@Override
	public TransactionLog2[] getLogEntries(int logCount) throws PayappException, SEException, ApplicationNotFoundException, SECommunicationException, SEOpenException
	{
		// Init
		boolean failure = false;
		byte[] response = null;
		String errorMessage = "";
		int recordNumber = 1;
		Vector<TransactionLog2> array = new Vector<TransactionLog2>();
		int sw = 0;
		byte[] transactionLogRecord = null;
		
		log.trace("[Get Last Transaction Log]");

		// check if communication is simulated and execute the command if necessary
		if (config.isSimulated())
		{
			// simulated communication
			TransactionLog2[] testLogs = new TransactionLog2[10];
			
			// Simulated mode ignores logCount and returns ten fixed entries with result 6, the
			// first one without a currency code.
			TransactionLog2 simulatedLog = new TransactionLog2();
			simulatedLog.setTransactionResult(6);
			simulatedLog.setTransactionType(0);
			simulatedLog.setDate(new byte[] {});
			simulatedLog.setTime(new byte[] {});
			simulatedLog.setAmount(new byte[] {});
			testLogs[0] = simulatedLog;
			
			simulatedLog = new TransactionLog2();
			simulatedLog.setTransactionResult(6);
			simulatedLog.setTransactionType(0);
			simulatedLog.setDate(new byte[] {});
			simulatedLog.setTime(new byte[] {});
			simulatedLog.setAmount(new byte[] {});
			simulatedLog.setCurrencyCode(2424);

			testLogs[1] = simulatedLog;
			
			simulatedLog = new TransactionLog2();
			simulatedLog.setTransactionResult(6);
			simulatedLog.setTransactionType(0);
			simulatedLog.setDate(new byte[] {});
			simulatedLog.setTime(new byte[] {});
			simulatedLog.setAmount(new byte[] {});
			simulatedLog.setCurrencyCode(2424);
			testLogs[2] = simulatedLog;
			
			simulatedLog = new TransactionLog2();
			simulatedLog.setTransactionResult(6);
			simulatedLog.setTransactionType(0);
			simulatedLog.setTime(new byte[] {});
			simulatedLog.setDate(new byte[] {});
			simulatedLog.setAmount(new byte[] {});
			simulatedLog.setCurrencyCode(2424);
			testLogs[3] = simulatedLog;
			
			simulatedLog = new TransactionLog2();
			simulatedLog.setTransactionResult(6);
			simulatedLog.setTransactionType(0);
			simulatedLog.setTime(new byte[] {});
			simulatedLog.setDate(new byte[] {});
			simulatedLog.setAmount(new byte[] {});
			simulatedLog.setCurrencyCode(2424);
			testLogs[4] = simulatedLog;
			
			simulatedLog = new TransactionLog2();
			simulatedLog.setTransactionResult(6);
			simulatedLog.setTransactionType(0);
			simulatedLog.setDate(new byte[] {});
			simulatedLog.setTime(new byte[] {});
			simulatedLog.setAmount(new byte[] {});
			simulatedLog.setCurrencyCode(2424);
			testLogs[5] = simulatedLog;
			
			simulatedLog = new TransactionLog2();
			simulatedLog.setTransactionResult(6);
			simulatedLog.setTransactionType(0);
			simulatedLog.setDate(new byte[] {});
			simulatedLog.setTime(new byte[] {});
			simulatedLog.setAmount(new byte[] {});
			simulatedLog.setCurrencyCode(2424);
			testLogs[6] = simulatedLog;
			
			simulatedLog = new TransactionLog2();
			simulatedLog.setTransactionResult(6);
			simulatedLog.setTransactionType(0);
			simulatedLog.setDate(new byte[] {});
			simulatedLog.setTime(new byte[] {});
			simulatedLog.setAmount(new byte[] {});
			simulatedLog.setCurrencyCode(2424);
			testLogs[7] = simulatedLog;
			
			simulatedLog = new TransactionLog2();
			simulatedLog.setTransactionResult(6);
			simulatedLog.setTransactionType(0);
			simulatedLog.setDate(new byte[] {});
			simulatedLog.setTime(new byte[] {});
			simulatedLog.setAmount(new byte[] {});
			simulatedLog.setCurrencyCode(2424);
			testLogs[8] = simulatedLog;
			
			simulatedLog = new TransactionLog2();
			simulatedLog.setTransactionResult(6);
			simulatedLog.setTransactionType(0);
			simulatedLog.setDate(new byte[] {});
			simulatedLog.setTime(new byte[] {});
			simulatedLog.setAmount(new byte[] {});
			simulatedLog.setCurrencyCode(2424);
			testLogs[9] = simulatedLog;
			
			return testLogs;
		}
		else
		{
			// Records are read one after the other until no more is found.
			// When logCount is 0, all the records are read.
			int limit;
			// With logCount 0 the limit is kept one above the count after each read, so the size
			// test never ends the loop.
			if (logCount == 0)
			{
				limit = array.size() + 1;
			}
			else
			{
				limit = logCount;
			}
			
			while ((sw != 0x6A83) && (sw != 0x6A86) && !failure && (array.size() < limit))
			{
				// ------------------------ Read the transaction logs ------------------------
				String fullCommand = ApduCommands.replaceFirst("", "XX", HexUtils.toHexFixedLength(recordNumber, 2));
				// The record number replaces "XX" in the command, formatted by toHexFixedLength
				// with width 2.
				response = ApduCommands.exchangeCommand(this, seConnection, fullCommand, true, "[Get Last Transaction Log]", false, true);
				sw = SEConnectionFactory.getStatusWord(response);
			
				if ((sw == 0x6A83) || (sw == 0x6A86))
				{
					if ((sw == 0x6A86) && (recordNumber == 0))
					{
						failure = true;
						errorMessage = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(response, "");
					}
					// normal case, stop the reads.
				}
				else
				{
					// Success ?
					if (!SEConnectionFactory.isSuccess(response) || response.length != 22)
					{
						// Any other status or a length other than 22 closes the connection and
						// throws, and the entries read so far are lost.
						failure = true;
						errorMessage = "Unexpected APDU response " + HexUtils.bytesToHexSeparated(response, "");
					}
					else
					{
						// retrieve transaction log
						transactionLogRecord = new byte[response.length - 2];
						System.arraycopy(response, 0, transactionLogRecord, 0, transactionLogRecord.length);
						
						// Parse transaction log
						TransactionLog2 log = new TransactionLog2();
						// This local log shadows the logger field inside this block; the record is
						// 20 bytes after the status word is removed.
						if (transactionLogRecord == null || transactionLogRecord.length != 20)
						{
							// expected size of transaction log is 20 bytes
						}
						else
						{
							byte[] amount = new byte[6];
							byte[] date = new byte[3];
							byte[] time = new byte[6];
							byte[] counter = new byte[2];
							
							// Flag byte 0x80 gives result 7, 0x00 gives 5, 0x40 gives 8, and any
							// other flag 0.
							switch (transactionLogRecord[0])
							{
							case (byte) 0x80:
								log.setTransactionResult(7);
								break;
							case (byte) 0x00:
								log.setTransactionResult(5);
								break;
							case (byte) 0x40:
								log.setTransactionResult(8);
								break;
							default:
								log.setTransactionResult(0);
								break;
							}
							
							// The transaction type
							log.setTransactionType(0);
							
							// Amount
							System.arraycopy(transactionLogRecord, 1, amount, 0, 6);
							log.setAmount(amount);
							
							// currency 2 bytes
							int tmpVal2 = ((((transactionLogRecord[7]) & 0xFF) << 8) + ((transactionLogRecord[8]) & 0xFF));
							// Bytes 7 and 8 are read big-endian, so 0x09 0x78 gives 2424.
							log.setCurrencyCode(tmpVal2);
							
							// Parse the date (3 bytes)
							System.arraycopy(transactionLogRecord, 9, date, 0, 3);
							log.setDate(date);
							
							// Transaction Counter
							System.arraycopy(transactionLogRecord, 12, counter, 0, 2);
							System.arraycopy(transactionLogRecord, 14, time, 0, 6);
							// ByteBuffer reads the counter big-endian as a signed short, so 0x00
							// 0x05 gives 5 and 0x80 0x00 gives -32768.
							log.setTransactionCounter(ByteBuffer.wrap(counter).getShort());
						}
						// add transaction log
						array.addElement(log);
					}
				}
				recordNumber++;
				
				if (logCount == 0)
				{
					limit = array.size() + 1;
				}
			}
		}
		
		// ---------- Return ----------
		TransactionLog2[] result = null;
		// No entries gives null rather than an empty array, which parseTransactionContext meets
		// through its catch.
		if (array.size() > 0)
		{
			result = new TransactionLog2[array.size()];
			// From Vector to array
			for (int iIndex = 0; iIndex < array.size(); iIndex++)
			{
				result[iIndex] = array.elementAt(iIndex);
			}
		}
		
		if (!failure)
		{
			// success, do nothing.
		}
		else
		{
			// failure
			closeSeConnectionQuietly();
			throw new PayappException(errorMessage);
		}
		
		return result;
	}

	
}
