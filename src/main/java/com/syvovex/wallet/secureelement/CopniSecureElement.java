/*
 * Talks to a secure element through two routes: an SE connection from SEConnectionFactory, used
 * for binding, opening and reading the unique ID, and the CopniConnection singleton, which carries
 * every APDU exchange, batch, contactless and field-sense call. connect stores the context, builds
 * a fresh configuration, resets the retry budget and asks the factory connection for service with
 * this object as listener. onServiceResult then opens the connection, reads and stores the SE ID,
 * or rebinds to the first offered address while retries remain. It closes the service and reports
 * to SeManager's listener. The selected AID is cached in WalletInfo and shared by selectAid,
 * selectAidQuiet and the transaction-log reader.
 */
package com.syvovex.wallet.secureelement;

import android.content.Context;
import android.util.Log;

import com.calnelio.tsm.secureElementLayer.protocol.SEConnection;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnectionFactory;
import com.app.shared.core.error.AppException;
import com.syvovex.core.log.Logger;
import com.syvovex.util.HexCodec;
import com.syvovex.util.Validator;
import com.syvovex.wallet.cache.WalletParamDao;
import com.syvovex.wallet.object.domain.CardInfo;
import com.syvovex.wallet.object.domain.TransactionLog;
import com.syvovex.wallet.object.domain.WalletInfo;
import com.quadedor.copni.BatchApduRequest;
import com.quadedor.copni.BatchApduResponse;
import com.quadedor.copni.CopniInterface;
import com.quadedor.copni.exception.CopniCommunicationException;

import java.util.ArrayList;
import java.util.List;

public class CopniSecureElement implements SecureElement, com.calnelio.tsm.secureElementLayer.protocol.SEServiceListener {
	private Logger logger = Logger.getLogger(getClass());

	/**
	 * Null until connect and again after a successful disconnect; reopenConnection uses null to
	 * choose a full reconnect over a plain open.
	 */
	private SEConnection seConnection;

	/**
	 * Set only by connect; initSeService, storeSeId and reopenConnection all read it, so connect
	 * must run before them.
	 */
	private Context context;

	private com.calnelio.tsm.secureElementLayer.protocol.SEConfiguration seService;

	/**
	 * Number of record reads queued in the batch path; the single-command path uses its own cap of
	 * 10 collected logs instead.
	 */
	private int recordCount = 10;

	/**
	 * Rebinding attempts left after a failed service result; connect resets it to 3.
	 */
	private int retryCount;

	@Override
	public boolean initialize(Context context) {
		// Only checks reachability through CopniConnection; no SE connection is created or opened
		// here.
		return CopniConnection.getInstance().isDeviceReachable(context);
	}

	@Override
	public int getConnectionType() {

		return CopniConnection.getInstance().getBatteryStatus();
	}

	@Override
	public void connect(Context context) throws AppException {
		// Must be stored before initSeService, which hands this context to the configuration as
		// its callback.
		this.context = context;
		initSeService();
		try {
			// Reset before each service request so every connect gets three rebinding attempts in
			// onServiceResult.
			retryCount = 3;
			seConnection = SEConnectionFactory.getInstance(seService,
					CopniConnection.class);
			// The outcome of this request comes back through onServiceResult, which opens the
			// connection and notifies SeManager.
			seConnection.requestService(this);
		} catch (com.calnelio.tsm.secureElementLayer.protocol.SEException e) {
			throw new AppException(
					("[SEException] Fail to connect SE - " + Log
							.getStackTraceString(e)));
		}
	}

	public void reopenConnection() throws AppException {
		try {
			// An existing connection object is reopened directly; after disconnect it is null, so
			// a full connect is done instead.
			if (seConnection != null) {
				seConnection.open();
			} else {
				// Marking SeManager initialized first makes onServiceResult report through
				// notifyReInitializationEnd rather than notifyInitializationEnd.
				SeManager.getInstance().setInitialized(true);
				connect(context);
			}
		} catch (com.calnelio.tsm.secureElementLayer.protocol.SEException e) {
			throw new AppException(
					("[SEException] Fail to open connection - " + Log
							.getStackTraceString(e)));
		}
	}

	private void initSeService() {
		seService = new com.calnelio.tsm.secureElementLayer.protocol.SEConfiguration();
		// 32000 ms, that is 32 seconds.
		seService.setTimeoutMs(32000);
		seService.setCallback(context);
		logger.debug("getAddress=" + seService.getSeAddress() + "; type: " + seService
				.getType());
	}

	@Override
	public void disconnect() throws AppException {
		logger.debug("Disconnect SE");
		try {
			if (seConnection != null) {
				seConnection.close();
			}
			// Reached only when close does not throw; on failure the reference is kept and the
			// error is just logged, whereas closeService rethrows.
			seConnection = null;
		} catch (com.calnelio.tsm.secureElementLayer.protocol.SEException e) {
			logger.error(Log.getStackTraceString(e));
		}
	}

	@Override
	public void closeService() throws AppException {
		logger.debug("Close SE");
		try {
			// Unlike disconnect, the reference is kept, so reopenConnection can later call open on
			// the same object.
			if (seConnection != null) {
				seConnection.close();
			}
		} catch (com.calnelio.tsm.secureElementLayer.protocol.SEException e) {
			throw new AppException(Log.getStackTraceString(e));
		}
	}

	@Override
	public boolean selectAid(String aid) {
		boolean success = true;

		try {
			logger.debug("In OTISecureElement - selectApplet()");

			WalletInfo walletInfo = WalletInfo.getInstance();
			String lastSelectedAid = walletInfo.getSelectedAid();

			logger.debug("lastSelectedAid = " + lastSelectedAid
					+ "; current select AID = " + aid);

			boolean skip = false;
			// A blank cache always sends SELECT; only an exact match with the last successful AID
			// skips it and returns true.
			if (!Validator.isBlank(lastSelectedAid)
					&& lastSelectedAid.equals(aid)) {
				logger.debug("AID has already selected, skip the command");
				skip = true;
			} else {
				logger.debug("Start to select AID");
			}

			if (!skip) {
				byte[] selectApduCommand = SeManager.getInstance()
						.buildSelectApdu(aid);

				byte[] responseApdu = transceive2(selectApduCommand);
				// The cache is updated only on success, so a failed SELECT leaves the previous AID
				// cached.
				success = SEConnectionFactory.isSuccess(responseApdu);

				if (success) {
					walletInfo.setSelectedAid(aid);
				}
			}
		} catch (Exception e) {
			// Any exception, including one from building the command, is turned into a false
			// result.
			logger.error("Fail to select applet - " + Log.getStackTraceString(e));
			success = false;
		}

		return success;
	}

	@Override
	public boolean selectAidQuiet(String aid) {
		boolean success;
		try {
			logger.debug("In OTISecureElement - selectAppletSkipChecking()");
			WalletInfo walletInfo = WalletInfo.getInstance();

			// Always sends SELECT, ignoring the cached AID, but still refreshes the cache on
			// success.
			byte[] selectApduCommand = SeManager.getInstance()
					.buildSelectApdu(aid);

			byte[] responseApdu = transceive2(selectApduCommand);
			success = SEConnectionFactory.isSuccess(responseApdu);
			if (success) {
				walletInfo.setSelectedAid(aid);
			}
		} catch (Exception e) {
			logger.error("Fail to select applet - " + Log.getStackTraceString(e));
			success = false;
		}

		return success;
	}

	@Override
	public void onServiceResult(boolean isSuccess, String[] seAddressArray,
			String error) {
		// Becomes true only when a non-blank unique ID is read; this is the value passed to the
		// SeManager listener.
		boolean secureElementReady = false;
		if (isSuccess) {
			logger.debug("Secure element service ready!");

			try {
				boolean seOpened = true;

				try {
					// Each open failure is logged and clears seOpened, so getUniqueID is attempted
					// only on an open connection.
					seConnection.open();
				} catch (com.calnelio.tsm.secureElementLayer.protocol.SECommunicationException e) {
					logger
							.error("[SESecurityException] Fail to open connection - "
									+ Log.getStackTraceString(e));
					seOpened = false;
				} catch (com.calnelio.tsm.secureElementLayer.protocol.SEOpenException e) {
					logger
							.error("[SEConnectionException] Fail to open connection - "
									+ Log.getStackTraceString(e));
					seOpened = false;
				} catch (com.calnelio.tsm.secureElementLayer.protocol.SEException e) {
					logger.error("[SEException] Fail to open connection - "
							+ Log.getStackTraceString(e));
					seOpened = false;
				}

				String uniqueId = null;
				if (seOpened) {
					logger.debug("In notifyServiceReady - se open");
					try {
						uniqueId = seConnection.getUniqueID();

						logger.debug("UniqueId = " + uniqueId);
					} catch (com.calnelio.tsm.secureElementLayer.protocol.SECommunicationException e) {
						logger
								.error("[SESecurityException] Fail get unique ID - "
										+ Log.getStackTraceString(e));
					} catch (com.calnelio.tsm.secureElementLayer.protocol.SEOpenException e) {
						logger
								.error("[SEConnectionException] Fail get unique ID - "
										+ Log.getStackTraceString(e));
					} catch (com.calnelio.tsm.secureElementLayer.protocol.SEException e) {
						logger.error("[SEException] Fail get unique ID - "
								+ Log.getStackTraceString(e));
					}
				} else {
					logger.debug("In notifyServiceReady - se not open");
				}

				// A null or blank ID leaves the element not ready and stores nothing.
				if (!Validator.isBlank(uniqueId)) {
					secureElementReady = true;
					// store unique id to DB
					storeSeId(uniqueId);
				}
			} catch (Exception e) {
				logger.error("Fail to get SE unique ID - "
						+ Log.getStackTraceString(e));
			}
		} else {
			// try binding service
			try {
				// With at least one address and retries left, rebinding targets only the first
				// address; after three failed results following a connect, the limit is reached.
				if (seAddressArray != null && seAddressArray.length > 0) {
					// try to bind again
					if (retryCount > 0) {
						retryCount--;
						seConnection.setSEAddressToConnect(seAddressArray[0]);
						seConnection.requestService(this);
					} else {
						logger
								.debug("Cannot bind the service.... Reached retry limit");
					}
				} else {
					logger.debug("Cannot bind the service.... No Se address");
				}
			} catch (com.calnelio.tsm.secureElementLayer.protocol.SEServiceException e) {
				logger.error(Log.getStackTraceString(e));
			} catch (com.calnelio.tsm.secureElementLayer.protocol.SEException e) {
				logger.error(Log.getStackTraceString(e));
			}
		}

		try {
			// Runs after both branches, before the listener is told the result; an AppException
			// here is only printed.
			closeService();
		} catch (AppException e) {
			e.printStackTrace();
		}

		// callback found secure element
		SeManager seManager = SeManager.getInstance();
		// The listener callback depends on SeManager's initialized flag, which reopenConnection
		// sets before reconnecting.
		if (!seManager.isInitialized()) {
			seManager.getListener().notifyInitializationEnd(
					secureElementReady);
		} else {
			seManager.getListener().notifyReInitializationEnd(
					secureElementReady);
		}
	}

	@Override
	public byte[] transceive(byte[] apduCommand) throws AppException {
		try {
			// Logs the response as spaced hex and wraps both SE exception types in AppException,
			// so callers handle one type.
			byte[] responseApdu = transceive2(apduCommand);
			logger.debug(HexCodec.toSpacedHex(responseApdu));
			return responseApdu;
		} catch (com.calnelio.tsm.secureElementLayer.protocol.SECommunicationException e) {
			throw new AppException(Log.getStackTraceString(e));
		} catch (com.calnelio.tsm.secureElementLayer.protocol.SEException e) {
			throw new AppException(Log.getStackTraceString(e));
		}
	}

	@Override
	public List<BatchApduResponse> transmitBatch(List<BatchApduRequest> batchApduRequests) {
		return CopniConnection.getInstance().exchangeBatchApdu(batchApduRequests);
	}

	@Override
	public boolean isConnected() {
		return CopniConnection.getInstance().isSessionReady();
	}

	/**
	 * Always sets SE type 0 in WalletInfo; the database is written only when no "seId" parameter
	 * exists yet, so the first stored ID and type persist while later IDs update memory only.
	 */
	private void storeSeId(String uniqueId) {
		// store parameter to wallet info
		WalletInfo walletInfo = WalletInfo.getInstance();
		walletInfo.setSeType(0);
		walletInfo.setSeId(uniqueId);

		// update to Db
		WalletParamDao walletParamDao = WalletParamDao.getInstance(context);

		if (walletParamDao.getByName("seId") == null) {
			walletParamDao.saveWalletParam("seType", walletInfo
					.getSeType().toString());
			walletParamDao.saveWalletParam("seId", walletInfo
					.getSeId().toString());
		}
	}

	/**
	 * Sends the raw command through CopniConnection, not through seConnection; select,
	 * application-info and log reads all go this way.
	 */
	public byte[] transceive2(byte[] commandApdu) throws com.calnelio.tsm.secureElementLayer.protocol.SEException,
			com.calnelio.tsm.secureElementLayer.protocol.SECommunicationException {
		return CopniConnection.getInstance().exchangeWalletData(commandApdu);
	}

	public CardInfo getApplicationInfo(String aid) {
		logger.debug("[getApplicationInfo]");
		try {
			logger.debug("aid = " + aid + " exists");
			CardInfo cardInfo = null;

			// First request ends with length byte 00; the card's status word tells the real length
			// to ask for.
			byte[] applicationInfoCommand = new byte[] { (byte) 0x80,
					(byte) 0xCA, (byte) 0xDF, 'G', (byte) 0x00 };

			byte[] responseApdu = transceive2(applicationInfoCommand);

			String responseCode = HexCodec.formatHex(SeManager.getInstance()
					.getStatusWord(responseApdu), 4);
			// The low byte of the status word is used as the length for the second request.
			// For example, "6C1A" yields "1A", so 26 bytes, and the command is resent ending in
			// 1A. A status of "9000" yields 0, and no second request is sent.
			String responseDataLength = responseCode.substring(responseCode
					.length() - 2, responseCode.length());
			logger.debug("application info length (hex) = " + responseDataLength);
			// Created before the length check, so a zero length gives a CardInfo with only the
			// instance AID set.
			cardInfo = new CardInfo();
			if (HexCodec.hexToInt(responseDataLength) > 0) {
				// Rebuilt as hex text: the first four command bytes plus the two hex digits of the
				// low status byte, then decoded back to bytes.
				applicationInfoCommand = HexCodec.hexToBytes(HexCodec
						.toHexString(new byte[] { (byte) 0x80, (byte) 0xCA,
								(byte) 0xDF, 'G' })
						+ responseDataLength);

				responseApdu = transceive2(applicationInfoCommand);
				String raw = HexCodec.toHexString(responseApdu);

				// Cuts the last four hex characters, the two status-word bytes, so the response
				// must be at least two bytes long.
				cardInfo.setCardDetailsRawData(raw.substring(0,
						raw.length() - 4));// skip sw
			}

			cardInfo.setInstanceAid(aid);

			return cardInfo;
		} catch (AppException e) {
			logger.error("aid = " + aid + " SEConnectException");
			logger.error(Log.getStackTraceString(e));
		} catch (Exception e) {
			logger.error("aid = " + aid + " Exception");
			logger.error(Log.getStackTraceString(e));
		}

		// Reached only after an exception; this CardInfo carries no instance AID.
		return new CardInfo();
	}

	public void setEnabled(boolean enabled) throws CopniCommunicationException {
		CopniConnection.getInstance().setContactlessState(enabled);
	}

	public CopniInterface.TapResult performTap(short mTimeout, short fieldMode)
			throws CopniCommunicationException {

		return CopniConnection.getInstance().waitForContactlessTap(mTimeout, fieldMode);
	}

	public List<TransactionLog> getTransactionLogs(String aid, int transactionCount) throws com.calnelio.tsm.secureElementLayer.protocol.SECommunicationException,
			com.calnelio.tsm.secureElementLayer.protocol.SEException {
		// SE type 1 reads records one command at a time; every other type sends SELECT and all
		// reads as one batch.
		if(SeManager.getInstance().getSeType() == 1){
			List<TransactionLog> transactionLogs = new ArrayList<TransactionLog>();
			// If SELECT fails, the empty list is returned.
			if(selectAid(aid)){
				boolean readAll = false;
				// A count of 0 means read until a non-9000 status or until 10 logs are collected.
				if(transactionCount == 0){
					readAll = true;
				}
				int counter = 1;
				// Zero-amount records advance counter but do not count toward the 10-log cap; with
				// a count of 3, records 1 to 3 are read unless a status other than 9000 stops
				// earlier.
				while ((counter <= transactionCount || readAll) && transactionLogs.size() < 10) {
					// Record number goes in P1 from counter, with P2 fixed at 0x5C and length byte
					// 00.
					byte[] tapCommand = new byte[] { 0x00, (byte) 0xB2, (byte) counter, (byte) 0x5C, (byte) 0x00 };
					byte[] readLog = this.transceive2(tapCommand);
					if (SEConnectionFactory.getStatusWord(readLog) == 0x9000) {
						TransactionLog transactionLog = new TransactionLog();
						// The byte's hex text is parsed as a decimal number, so 0x12 gives 12; a
						// byte with a hex letter, such as 0x1A, makes parseInt throw out of this
						// method.
						transactionLog.setTransactionResult(Integer.parseInt(HexCodec.toHexByte(readLog[0])));
						byte[] rawTransactionAmount = new byte[6];
						System.arraycopy(readLog, 1, rawTransactionAmount, 0, rawTransactionAmount.length);
						// The six bytes are read as decimal digits, for example 00 00 00 01 23 45
						// gives 12345, then 123.45 after dividing by 100.
						double amount = Double.valueOf(HexCodec.toHexString(rawTransactionAmount)) / 100; // in cents
						// Records with a zero amount are skipped but still move counter on.
						if (amount != 0) {
							transactionLog.setTransactionAmount(String.valueOf(amount));
							transactionLog.setRawTransactionAmount(rawTransactionAmount);
							byte[] rawCurrencyCode = new byte[2];
							System.arraycopy(readLog, 7, rawCurrencyCode, 0, rawCurrencyCode.length);
							// Hex digits read as a decimal number, so bytes 09 78 give 978.
							transactionLog.setCurrencyCode(Integer.valueOf(HexCodec.toHexString(rawCurrencyCode)));
							// stored as yyMMdd, shown as dd/MM/yy
							byte[] rawTransactionDate = new byte[3];
							System.arraycopy(readLog, 9, rawTransactionDate, 0, rawTransactionDate.length);
							String transactionDate = HexCodec.toHexString(rawTransactionDate);
							transactionLog.setTransactionDate(transactionDate.substring(4, 6) + "/" + transactionDate.substring(2, 4) + "/" + transactionDate.substring(0, 2));
							// ex: 00 7C = 124
							byte[] rawTransactionCounter = new byte[2];
							System.arraycopy(readLog, 12, rawTransactionCounter, 0, rawTransactionCounter.length);
							// Unlike amount and currency, the counter is read as binary.
							transactionLog.setTransactionCounter(HexCodec.hexToInt(HexCodec.toHexString(rawTransactionCounter)));
							logger.debug("Transaction log = " + transactionLog.toString());
							transactionLogs.add(transactionLog);
						} else {
							logger.debug("Transaction log skipped - amount is 0");
						}
						counter++;
					} else if (SEConnectionFactory.getStatusWord(readLog) == 0x6A83) {
						// Both 6A83 and any other non-9000 status end the read; logs already
						// gathered are returned.
						break;
					} else {// UNKNOWN
						break;
					}
				}				
			}else{
				logger.error("Fail to select SE");
			}
			return transactionLogs;
		}else{
			List<TransactionLog> transactionLogs = new ArrayList<TransactionLog>();
			List<BatchApduRequest> batchApduRequests = new ArrayList<BatchApduRequest>();
			
			byte[] selectApduCommand = SeManager.getInstance().buildSelectApdu(aid);
			// SELECT goes first and returns only its status word; every request carries
			// Any_Except_9000 as its stop condition.
			batchApduRequests.add(new BatchApduRequest(BatchApduRequest.ReturnOptions.SW_Only,BatchApduRequest.StopCondition.Any_Except_9000, selectApduCommand));
			
			// Queues reads of records 1 through recordCount, with the same command layout as the
			// single-command path.
			for (int counter = 1; counter <= recordCount; counter++){
				byte[] tapCommand = new byte[] { 0x00, (byte) 0xB2, (byte) counter, (byte) 0x5C, (byte) 0x00 };
				batchApduRequests.add(new BatchApduRequest(BatchApduRequest.ReturnOptions.Full, BatchApduRequest.StopCondition.Any_Except_9000, tapCommand));
			}
			
			List<BatchApduResponse> responses = SeManager.getInstance().transmitBatch(batchApduRequests);
			// An empty response list is treated as a failed select, and an empty list is returned.
			if (responses.size() == 0) {
				logger.error("Fail to select SE");
			} else {
				byte[] readLog;
				
				// Index 0 holds the SELECT response, so parsing starts at 1; the list may hold
				// fewer entries than requests sent.
				for (int i = 1; i < responses.size(); i++) {
					BatchApduResponse response = responses.get(i);
					// Full return option, so the data includes the record bytes followed by the
					// status word.
					readLog = response.responseData;

					// Parsed the same way as in the single-command path; zero-amount records are
					// skipped.
					if (SEConnectionFactory.getStatusWord(readLog) == 0x9000) {// 9000 OK
						TransactionLog transactionLog = new TransactionLog();
						transactionLog.setTransactionResult(Integer.parseInt(HexCodec.toHexByte(readLog[0])));
						byte[] rawTransactionAmount = new byte[6];
						System.arraycopy(readLog, 1, rawTransactionAmount, 0, rawTransactionAmount.length);
						double amount = Double.valueOf(HexCodec.toHexString(rawTransactionAmount)) / 100; // in cents
						if (amount != 0) {
							transactionLog.setTransactionAmount(String.valueOf(amount));
							transactionLog.setRawTransactionAmount(rawTransactionAmount);
							byte[] rawCurrencyCode = new byte[2];
							System.arraycopy(readLog, 7, rawCurrencyCode, 0, rawCurrencyCode.length);
							transactionLog.setCurrencyCode(Integer.valueOf(HexCodec.toHexString(rawCurrencyCode)));
							// stored as yyMMdd, shown as dd/MM/yy
							byte[] rawTransactionDate = new byte[3];
							System.arraycopy(readLog, 9, rawTransactionDate, 0, rawTransactionDate.length);
							String transactionDate = HexCodec.toHexString(rawTransactionDate);
							transactionLog.setTransactionDate(transactionDate.substring(4, 6) + "/" + transactionDate.substring(2, 4) + "/" + transactionDate.substring(0, 2));
							// ex: 00 7C = 124
							byte[] rawTransactionCounter = new byte[2];
							System.arraycopy(readLog, 12, rawTransactionCounter, 0, rawTransactionCounter.length);
							transactionLog.setTransactionCounter(HexCodec.hexToInt(HexCodec.toHexString(rawTransactionCounter)));
							logger.debug("Transaction log = " + transactionLog.toString());
							transactionLogs.add(transactionLog);							
						} else {
							logger.debug("Transaction log skipped - amount is 0");
						}
				 	} else if (SEConnectionFactory.getStatusWord(readLog) == 0x6A83) {//6A83 Index not found
						break;
					} else {//UNKNOWN
						break;
					}	
				}
			}
			return transactionLogs;
		}
	}

	public String getFieldSenseStatus() throws CopniCommunicationException {
		CopniInterface.FieldSenseStatus status = CopniConnection.getInstance()
				.getFieldSenseStatus();

		// Maps the three known statuses to fixed strings; any other value, including null, gives
		// "UNKNOW".
		if (status == CopniInterface.FieldSenseStatus.ON) {
			return "ON";
		} else if (status == CopniInterface.FieldSenseStatus.OFF) {
			return "OFF";
		} else if (status == CopniInterface.FieldSenseStatus.ANTENA_DISABLED) {
			return "DISABLE";
		}

		return "UNKNOW";
	}
}
