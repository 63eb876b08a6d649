/*
 * Drives a payment session on the secure element through a lazily created shared instance.
 * startPayment primes the card, starts a 31-second PaymentCountdownTimer and, for seType 0,
 * launches a ContactlessTapTask; onAidReceived or cancelPayment later ends the session.
 * analyzeTransaction turns the card's transaction context into a PaymentResult, and
 * finishTransaction deactivates the card, clears the session through resetSession, notifies
 * listeners and, for seType 1, may start a counter reset. paymentService, the timer, the flags and
 * the APDU responses are shared with the helper classes through the static accessors at the end.
 */
package com.syvovex.wallet.payment;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;

import com.app.shared.core.log.Logger;
import com.app.shared.core.log.LogManager;
import com.syvovex.core.log.LogTags;
import com.syvovex.core.tlv.TlvParser;
import com.syvovex.util.HexCodec;
import com.syvovex.util.StringUtils;
import com.syvovex.util.Validator;
import com.syvovex.wallet.object.constant.ServiceConstants;
import com.syvovex.wallet.cache.WalletParamDao;
import com.syvovex.wallet.common.WalletProperties;
import com.syvovex.wallet.object.constant.SyvovexConstants;
import com.syvovex.wallet.object.domain.CardInfo;
import com.syvovex.wallet.object.domain.PaymentResult;
import com.syvovex.wallet.object.domain.TransactionLog;
import com.syvovex.wallet.object.domain.WalletInfo;
import com.syvovex.wallet.object.listener.SyvovexCounterResetListener;
import com.syvovex.wallet.object.listener.SyvovexPaymentListener;
import com.syvovex.wallet.secureelement.SeManager;
import com.syvovex.wallet.tsm.CounterResetManager;
import com.quadedor.copni.BatchApduRequest;
import com.quadedor.copni.BatchApduResponse;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class PaymentManager implements com.calnelio.tsm.apdu.model.AppletConstants, SyvovexConstants {
	/**
	 * paymentState holds one of these four values. startPayment sets WAITING, and endTransaction,
	 * resetSession and cancelPayment set IDLE; STARTED and PROCESSING are not set in this class
	 * itself, only through setPaymentState.
	 */
	public static final int STATE_PROCESSING = 3;
	public static final int STATE_WAITING = 2;
	public static final int STATE_STARTED = 1;
	public static final int STATE_IDLE = 0;
	/**
	 * Created on the first getInstance call and then reused.
	 */
	private static PaymentManager instance = null;
	/**
	 * Applet handle that most SE operations recreate, each replacing the previous one.
	 */
	private com.calnelio.tsm.apdu.model.PaymentApplet seSession;
	/**
	 * Service of the current session, and non-null while a session is active: onAidReceived and
	 * cancelPayment test it, and endTransaction, readCardInfo and getTransactionLogs read its
	 * config, so they need it set. resetSession clears it.
	 */
	private com.calnelio.tsm.registry.storage.ServiceRecord paymentService;
	private Context context;
	private int paymentState;
	/**
	 * Filled through setApduResponses, not by startPayment's local list of the same name. On the
	 * seType 0 path analyzeTransaction reads index 1 as the transaction context and index 2 as the
	 * result status.
	 */
	private List<BatchApduResponse> apduResponses;
	private String amount;
	private String currency;
	/**
	 * resetSession drops this reference without cancelling it; cancelPayment, onAidReceived and
	 * analyzeTransaction cancel it before the session ends.
	 */
	private CountDownTimer timeoutTimer;
	/**
	 * Set false at each seType 0 start; analyzeTransaction parses the stored responses only after
	 * it has been set true through setReadContext.
	 */
	private boolean readContext;
	private Logger logger = LogManager.getLogger(getClass());
	/**
	 * Raised by analyzeTransaction and cleared by finishTransaction before it acts on it, which
	 * happens only when a counter-reset listener is present.
	 */
	private boolean counterResetNeeded = false;
	private SyvovexPaymentListener paymentListener;
	private SyvovexCounterResetListener counterResetListener;
	private PaymentStateListener stateListener;
	private boolean paymentReady;
	/**
	 * startPayment waits while this is true.
	 */
	private boolean busyWait = false;

	/**
	 * Lazily creates the shared instance on first use; every later call returns that same object.
	 */
	public static PaymentManager getInstance() {
		if (instance == null)
			instance = new PaymentManager();
		return instance;
	}

	/**
	 * Order matters: endTransaction reads paymentService to find the AID, so it runs before
	 * resetSession clears it. A null result (a tap ended without analysis, or a cancel) skips
	 * notifyPaymentEnd but still ends the session and, for seType 1, still reaches the
	 * counter-reset decision.
	 */
	private void finishTransaction(PaymentResult pymResult) {
		int seType;

		endTransaction();
		resetSession();

		if (pymResult != null)
			notifyPaymentEnd(pymResult);

		seType = WalletInfo.getInstance().getSeType();

		if (stateListener != null)
			stateListener.paymentEnd();

		// For seType 1 with a reset listener, a pending reset with a known AID starts
		// CounterResetManager against the configured counter-reset URL. A pending reset without an
		// AID reports 53273, and no pending reset reports 57350. Without a listener, nothing
		// happens and the flag stays as it was.
		if (seType == 1) {
			if (counterResetListener != null) {
				if (counterResetNeeded) {
					counterResetNeeded = false;
					if (pymResult != null && !Validator.isBlank(pymResult.getAid())) {
						notifyCounterResetStart();

						String url = WalletProperties.getInstance().getTsmCounterResetUrl();
						CounterResetManager mgr = CounterResetManager.getInstance();
						mgr.setResetListener(counterResetListener);
						mgr.resetCounter(url, pymResult.getAid());
					} else {
						notifyCounterResetEnd(53273);
					}
				} else {
					logger.debug("No counter reset needed");
					notifyCounterResetEnd(57350);
				}
			} else {
				logger.debug(LogTags.RESET_PREFIX + "Make payment only - counter reset skipped");
			}
		}
	}

	/**
	 * Known failures come back as codes rather than exceptions: 49205 if busyWait stays set, and
	 * the card's status word, 45065 or 49203 when the seType 0 priming batch fails. 49204 is
	 * returned once the timer has started. Listeners are stored and the wallet marked busy first,
	 * and the seType 0 failure returns call resetSession to clear that busy flag again.
	 */
	public int startPayment(com.calnelio.tsm.registry.storage.ServiceRecord service, SyvovexPaymentListener paymentListener, SyvovexCounterResetListener counterResetListener, PaymentStateListener stateListener, boolean isManual)
			throws Exception {
		SeManager seManager;
		String aid;
		byte[] selectApdu;
		byte[] readTransCommand;
		List<BatchApduRequest> batchApduRequests;
		List<BatchApduResponse> apduResponses;
		WalletParamDao walletDao;
		int seType;
		WalletInfo walletInfo;
		int i = 0;

		setListeners(paymentListener, counterResetListener, stateListener);

		walletInfo = WalletInfo.getInstance();
		walletInfo.setWalletBusy(true);

		// Polls once a second and gives up with 49205 after five sleeps, about five seconds.
		while (busyWait) {
			Thread.sleep(1000);
			i++;
			if (i >= 5)
				return 49205;
		}

		logger.debug("paymentTimeout = " + 31);
		walletInfo.setPaymentTimeout(31);
		seType = walletInfo.getSeType();

		seManager = SeManager.getInstance();

		// seType 1: initialize opens and closes the service's applet. Then, on a fresh handle,
		// encrypt(20, null, 1) is called when getCount() reports 30, which endTransaction
		// reverses. Next the AID is selected and 90 2D 00 00 00 is sent; a failed status is only
		// logged, so the start continues.
		if (seType == 1) {
			initialize(service);

			seSession = com.calnelio.tsm.apdu.model.AppletFactory.createApplet(null);

			if (seSession.getCount() == 30)
				seSession.encrypt(20, null, 1);

			aid = ((com.calnelio.tsm.apdu.model.PaymentAppConfig) paymentService.getConfig()).getAid();
			seManager.isAidSelectable(aid);
			logger.debug(LogTags.PAYMENT_PREFIX + "ACK to the card");
			readTransCommand = new byte[] { (byte) 0x90, (byte) 0x2D, 0, 0, 0 };
			readTransCommand = seManager.transceive(readTransCommand);

			if (!seManager.isSuccessStatus(readTransCommand))
				logger.debug(LogTags.PAYMENT_PREFIX + "ACK fail");
			else
				logger.debug(LogTags.PAYMENT_PREFIX + "ACK success");

			seSession.closeConnection(true);
		} else if (seType == 0) {
			paymentService = service;
			aid = ((com.calnelio.tsm.apdu.model.PaymentAppConfig) paymentService.getConfig()).getAid();

			walletDao = WalletParamDao.getInstance(context);

			selectApdu = seManager.buildSelectApdu(aid);
			readTransCommand = new byte[] { (byte) 0x90, (byte) 0x2D, 0, 0, 0 };
			batchApduRequests = new ArrayList<BatchApduRequest>();
			batchApduRequests.add(new BatchApduRequest(BatchApduRequest.ReturnOptions.SW_Only, BatchApduRequest.StopCondition.Any_Except_9000, selectApdu));
			batchApduRequests
					.add(new BatchApduRequest(BatchApduRequest.ReturnOptions.SW_Only, BatchApduRequest.StopCondition.Dont_Stop, readTransCommand));
			batchApduRequests.add(new BatchApduRequest(BatchApduRequest.ReturnOptions.SW_Only, BatchApduRequest.StopCondition.Dont_Stop, seManager.buildSelectApdu(ServiceConstants.PPSE_SELECT_NAME)));
			batchApduRequests.add(new BatchApduRequest(BatchApduRequest.ReturnOptions.SW_Only, BatchApduRequest.StopCondition.Dont_Stop, seManager.getPpsePutTemplateApdu(aid, true)));

			apduResponses = seManager.transmitBatch(batchApduRequests);

			// Zero or one response means the select failed or nothing came back, so the rest of
			// the batch cannot be checked.
			// Each failed start ends the session, so the wallet is no longer busy.
			if (apduResponses.size() == 0 || apduResponses.size() == 1) {
				this.stateListener.paymentEnd();
				resetSession();
				return 45065;
			}

			// Index 1 is the 90 2D command, and its failing status word becomes the return value.
			// The PPSE pair is checked only when all four responses came back: a failed PPSE
			// select is tolerated, a failed template update returns 49203, and success records the
			// AID under lastPayAid.
			if (!seManager.isSuccessStatus((apduResponses.get(1)).responseData)) {
				this.stateListener.paymentEnd();
				resetSession();
				return seManager.getStatusWord((apduResponses.get(1)).responseData);
			} else if (apduResponses.size() >= 4) {
				if (!seManager.isSuccessStatus((apduResponses.get(2)).responseData)) {
					// PPSE not selected, leave the template untouched
				} else if (!seManager.isSuccessStatus((apduResponses.get(3)).responseData)) {
					this.stateListener.paymentEnd();
					resetSession();
					return 49203;
				} else {
					walletDao.saveWalletParam("lastPayAid", aid);
				}
			}
		}

		// Amount and currency start at "0" and paymentReady at false. The 31000 ms timer ticks
		// every 1000 ms, matching the 31 s payment timeout set above.
		paymentReady = false;
		amount = "0";
		currency = "0";
		timeoutTimer = new PaymentCountdownTimer(this, 31000, 1000L);
		paymentState = STATE_WAITING;
		timeoutTimer.start();

		// Only seType 0 starts the tap task. readContext starts false here, so analyzeTransaction
		// parses no responses until the task sets it.
		if (seType == 0) {
			paymentService = service;
			readContext = false;
			new ContactlessTapTask(this, isManual).execute(new Void[] { null, null, null });
		}

		return 49204;
	}

	/**
	 * Needs paymentService set, since its config picks the applet. Each returned entry is wrapped
	 * in a TransactionLog in the order returned, and the connection is closed in finally even when
	 * reading fails.
	 */
	public List<TransactionLog> getTransactionLogs(int count) throws com.calnelio.tsm.secureElementLayer.protocol.SEException, Exception {
		List<TransactionLog> transLog;
		com.calnelio.tsm.carddata.TransactionLog2[] logEntries;

		seSession = com.calnelio.tsm.apdu.model.AppletFactory.createApplet(((com.calnelio.tsm.apdu.model.PaymentAppConfig) paymentService.getConfig()));

		try {
			seSession.open();
			logEntries = seSession.getLogEntries(count);
			transLog = new ArrayList<TransactionLog>();
			for (int i = 0; i < logEntries.length; i++) {
				TransactionLog tempLog = new TransactionLog();
				tempLog.fromTransactionLogDomainObject(logEntries[i]);
				transLog.add(tempLog);
			}

			return transLog;
		} finally {
			seSession.closeConnection(true);
		}
	}

	public final void setContext(Context context) {
		this.context = context;
	}

	/**
	 * paymentService is replaced only when the new service's applet opens. If the applet is not
	 * found and an earlier service exists, that one is opened instead and kept. Any other
	 * exception is printed and swallowed, and the finally closes the connection in every case, so
	 * no open session is left behind.
	 */
	public void initialize(com.calnelio.tsm.registry.storage.ServiceRecord service) {
		com.calnelio.tsm.apdu.model.PaymentAppConfig extra;

		try {
			extra = (com.calnelio.tsm.apdu.model.PaymentAppConfig) service.getConfig();
			extra.setExtra(context);
			try {
				seSession = com.calnelio.tsm.apdu.model.AppletFactory.createApplet(extra);
				seSession.open();
				paymentService = service;
			} catch (com.calnelio.tsm.apdu.model.ApplicationNotFoundException e) {
				logger.warn("Application for service not found", e);
				// fall back to the previously used service
				if (paymentService != null) {
					extra = (com.calnelio.tsm.apdu.model.PaymentAppConfig) paymentService.getConfig();
					extra.setExtra(context);
					seSession = com.calnelio.tsm.apdu.model.AppletFactory.createApplet(extra);
					seSession.open();
					logger.info("Reverted to : " + paymentService.getName());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				seSession.closeConnection(true);
			} catch (com.calnelio.tsm.secureElementLayer.protocol.SEException e) {
				logger.debug("SEException in closing connection, " + Log.getStackTraceString(e));
			}
		}
	}

	/**
	 * Ignored when no session is active. With atp false the tap is analysed into a result; with
	 * atp true the timer stops and the session ends without a PaymentResult.
	 */
	public void onAidReceived(String aid, boolean atp) {
		if (paymentService != null) {
			if (!atp) {
				analyzeTransaction(aid);
			} else {
				if (timeoutTimer != null) {
					timeoutTimer.cancel();
					notifyPaymentTimeEnd();
				}

				finishTransaction(null);
			}
		}
	}

	/**
	 * Needs paymentService set; only TYPE_MPP091 configs get the unprotected card details merged
	 * in.
	 */
	public CardInfo readCardInfo() throws com.calnelio.tsm.secureElementLayer.protocol.SEException, Exception {
		CardInfo cardInfo;
		com.calnelio.tsm.carddata.CardInfo2 cardDetail;
		seSession = com.calnelio.tsm.apdu.model.AppletFactory.createApplet(null);
		cardDetail = seSession.getCardDetails();
		cardInfo = new CardInfo();
		cardInfo.fromCardDetailsDomainObject(cardDetail);
		if (((com.calnelio.tsm.apdu.model.PaymentAppConfig) paymentService.getConfig()).getType() == com.calnelio.tsm.apdu.model.PaymentAppConfig.TYPE_MPP091)
			cardInfo.fromUnprotectedCardDetailDomainObject(seSession.getUnprotectedCardDetail());
		return cardInfo;
	}

	/**
	 * Stores any value as given; no range check against the STATE constants is done.
	 */
	public void setPaymentState(int paymentstate) {
		this.paymentState = paymentstate;
	}

	/**
	 * Sets IDLE first. With an active service the SE is also cleaned up through finishTransaction;
	 * otherwise only the session fields are cleared.
	 */
	public void cancelPayment() {
		paymentState = STATE_IDLE;
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			notifyPaymentTimeEnd();
		}

		if (paymentService != null) {
			finishTransaction(null);
		} else {
			resetSession();
		}
	}

	/**
	 * Builds the PaymentResult and always hands it to finishTransaction. An exception that escapes
	 * to the outer catch is logged and the payment ends as "fail".
	 */
	private void analyzeTransaction(String aid) {
		try {
			logger.debug("analyzing transaction...");

			int seType = WalletInfo.getInstance().getSeType();

			if (timeoutTimer != null) {
				timeoutTimer.cancel();
				notifyPaymentTimeEnd();
			}

			TlvParser tlvParser;
			Hashtable<String, String> dataTk;
			byte[] txnContext;
			String pymResult = null;

			PaymentResult pymReceipt = new PaymentResult();

			pymReceipt.setAid(aid);
			// seType 0 starts as "fail" with amount "--" and an empty currency. These survive
			// unless readContext is set and the context reports result code "03".
			if (seType == 0) {
				pymResult = "fail";
				String amount = "--";
				String currency = "";
				logger.debug("Not UICC quitting");
				if (readContext) {
					txnContext = null;
					if (apduResponses.size() >= 2)
						txnContext = apduResponses.get(1).responseData;
					try {
						tlvParser = new TlvParser();
						dataTk = new Hashtable<String, String>();

						dataTk = tlvParser.parse(txnContext);
						// The DF51 value is a hex string: characters 8–9 hold the result code,
						// 10–13 the currency and 14–25 a 12-digit amount in hundredths. For
						// example, amount "000000001250" gives 1250 / 100 = 12.5, formatted as
						// "12.50".
						String result = dataTk.get("DF51");
						logger.debug(LogTags.PAYMENT_PREFIX + "Transaction context = " + result);
						logger.debug(LogTags.PAYMENT_PREFIX + "Transaction result = " + result.substring(8, 10));
						if (result.substring(8, 10).equals("03")) {
							currency = result.substring(10, 14);
							amount = result.substring(14, 26);
							amount = new DecimalFormat("0.00").format(Double.valueOf(amount).doubleValue() / 100d);

							// Characters 2–3 are the hex byte, padded to 8 binary digits. Positions 6
							// and 7 are the two lowest bits. For example, "03" gives 00000011, both
							// set, so a reset is needed; "0C" gives 00001100, neither set.
							String binaryString = StringUtils.leftPadZeros(Integer.toBinaryString(Integer.parseInt(result.substring(2, 4), 16)), 8);

							logger.debug("OTI txn context DF 51 byte 2 in binary = " + binaryString);
							if (binaryString.substring(6, 7).equals("1") || binaryString.subSequence(7, 8).equals("1"))
								counterResetNeeded = true;
							// A zero amount with currency "0000" never triggers a reset, even if
							// the bits were set.
							if (currency.equals("0000") && amount.equals("0.00")) {
								counterResetNeeded = false;
							}

							// Takes the first byte of response index 2 as two hex digits; "40" or
							// "80" counts as success, and any other value fails.
							byte[] stat = null;
							if (apduResponses.size() >= 3)
								stat = apduResponses.get(2).responseData;
							{
								String statString = HexCodec.toHexByte(stat[0]);

								logger.debug("OTI txn result (cid) = " + statString);

								if (statString.equals("40"))
									pymResult = "success";
								else if (statString.equals("80"))
									pymResult = "success";
								else
									pymResult = "fail";
							}
						} else {
							// A result code other than "03" fails and cancels any reset.
							pymResult = "fail";
							counterResetNeeded = false;
						}
					} catch (Exception e) {
						// Any parse or index error ends the payment as "fail" with no reset,
						// instead of escaping.
						logger.error("Fail to read transaction context: " + Log.getStackTraceString(e));
						pymResult = "fail";
						counterResetNeeded = false;
					}
				}

				pymReceipt.setTxnAmt(amount);
				pymReceipt.setTxnCurrency(currency);
				pymReceipt.setPymResult(pymResult);
				logger.debug(LogTags.PAYMENT_PREFIX + "Result transaction: " + pymResult + ", amount = " + amount + ", currency = " + currency);
				finishTransaction(pymReceipt);
			} else if (seType == 1) {
				// seType 1: progress and time-end notifications go out first, then the applet's
				// count decides the outcome.
				notifyPaymentProgress();
				notifyPaymentTimeEnd();
				SeManager seManager;
				com.calnelio.tsm.carddata.CryptoParams appDetails;

				seSession = com.calnelio.tsm.apdu.model.AppletFactory.createApplet(null);

				int count = seSession.getCount();

				logger.debug(LogTags.PAYMENT_PREFIX + "Applet status = " + count);

				// Counts 20 and 30 carry payment info. transactionResult 6, 7 or 8 is a success, 3
				// leaves the result unset, and any other value fails. A mismatched AID is only
				// logged.
				if (count == 20 || count == 30) {
					appDetails = seSession.getPaymentInfo();
					int transactionResult = appDetails.getTransactionResult();
					int currencyCode = appDetails.getCurrencyCode();
					String amount = appDetails.getAmount();
					String currency;

					if (transactionResult != 6 && transactionResult != 7 && transactionResult != 8) {
						if (transactionResult == 3) {
							logger.debug(LogTags.PAYMENT_PREFIX + "PIN required");
						} else if (transactionResult == 5) {
							pymReceipt.setPymResult("fail");
						} else if (transactionResult == 1) {
							pymReceipt.setPymResult("fail");
						} else if (transactionResult == -2) {
							pymReceipt.setPymResult("fail");
						} else {
							pymReceipt.setPymResult("fail");
						}
					} else {
						com.calnelio.tsm.apdu.model.PaymentAppConfig paymentConfig = (com.calnelio.tsm.apdu.model.PaymentAppConfig) paymentService.getConfig();

						if (paymentConfig != null && !paymentConfig.getAid().equals(aid))
							logger.warn(LogTags.PAYMENT_PREFIX + "Unmatch AID, receiving AID = " + aid + ", paymentManager AID = " + paymentConfig.getAid());

						currency = HexCodec.formatHex(currencyCode, 4);

						pymReceipt.setTxnAmt(amount);
						pymReceipt.setTxnCurrency(currency);
						pymReceipt.setPymResult("success");

						logger.debug(LogTags.PAYMENT_PREFIX + "Result transaction: successful, amount = " + amount + ", currency = " + currency);

						// A reset is flagged only for result 7 with currency "0344" or "0446".
						boolean walletCurrency = !Validator.isBlank(currency) && (currency.equals("0344") || currency.equals("0446"));

						if (transactionResult == 7 && walletCurrency)
							counterResetNeeded = true;
					}
				} else if (count == -40) {
					// Negative counts map to PIN-state results instead of success or fail; any
					// other count fails.
					pymReceipt.setPymResult("pinSet");
				} else if (count == -50) {
					pymReceipt.setPymResult("pinChange");
				} else if (count == -30) {
					pymReceipt.setPymResult("pinVerify");
				} else if (count == -20) {
					pymReceipt.setPymResult("pinBlocked");
				} else if (count == -10) {
					pymReceipt.setPymResult("pinLocked");
				} else {
					pymReceipt.setPymResult("fail");
				}

				// Whatever the count gave, the AID is reselected and DF51 is read. A result code
				// other than "03", or a parse error, downgrades the result to "fail" and cancels
				// any reset, but a good context here never turns a failure into a success.
				seManager = SeManager.getInstance();

				seManager.isAidSelectable(aid);

				if (seManager.isSeConnected())
					seManager.openService();
				logger.debug("get transaction history");

				// GET DATA for tag DF51 (transaction context)
				txnContext = new byte[] { (byte) 0x80, (byte) 0xCA, (byte) 0xDF, (byte) 0x51, 0 };
				txnContext = seManager.transceive(txnContext);

				try {

					tlvParser = new TlvParser();
					dataTk = new Hashtable<String, String>();

					dataTk = tlvParser.parse(txnContext);
					String result = dataTk.get("DF51");
					logger.debug(LogTags.PAYMENT_PREFIX + "Transaction context = " + result);
					logger.debug(LogTags.PAYMENT_PREFIX + "Transaction result = " + result.substring(8, 10));
					if (result.substring(8, 10).equals("03")) {

						// Same bit rule as the seType 0 branch, but here no amount or
						// zero-currency check follows.
						String binaryString = StringUtils.leftPadZeros(Integer.toBinaryString(Integer.parseInt(result.substring(2, 4), 16)), 8);

						logger.debug("UICC txn context DF 51 byte 2 in binary = " + binaryString);
						if (binaryString.substring(6, 7).equals("1") || binaryString.subSequence(7, 8).equals("1"))
							counterResetNeeded = true;

					} else {
						pymReceipt.setPymResult("fail");
						counterResetNeeded = false;
					}
				} catch (Exception e) {
					logger.error("Fail to read transaction context: " + Log.getStackTraceString(e));
					pymReceipt.setPymResult("fail");
					counterResetNeeded = false;
				} finally {
					// Runs even when parsing fails.
					seManager.disconnectTimed();
				}

				finishTransaction(pymReceipt);
			}

		} catch (Exception e) {
			logger.error(LogTags.PAYMENT_PREFIX + "Error in analyzeTransaction: " + Log.getStackTraceString(e));
			// The payment still ends, as a failure, unless finishTransaction had already reset it.
			if (paymentService != null) {
				PaymentResult failed = new PaymentResult();
				failed.setAid(aid);
				failed.setPymResult("fail");
				finishTransaction(failed);
			}
		}
	}

	/**
	 * Deactivates the card after a session, and still needs paymentService set to find the AID.
	 * Failures are logged, never thrown, and the finally leaves paymentState IDLE in every case.
	 */
	private void endTransaction() {
		SeManager seManager;
		String aid;
		byte[] readTransCommand;
		byte[] ackCommand;
		byte[] selectApdu;

		List<BatchApduRequest> batchApduRequests;
		List<BatchApduResponse> apduResponses;

		byte[] putTemplateHide;

		byte[] txnContext = null;
		byte[] cvmAck = null;
		byte[] ppseSelect = null;

		try {
			seManager = SeManager.getInstance();
			int seType = WalletInfo.getInstance().getSeType();

			if (seType == 1) {

				seSession = com.calnelio.tsm.apdu.model.AppletFactory.createApplet(null);
				WalletInfo walletInfo = WalletInfo.getInstance();

				logger.info("Mode manual - application deactivated after transaction");
				// Reverses startPayment: a count of 20 gets encrypt(30, null, 1), then the AID is
				// selected and 90 2D 00 03 00 is sent. The wallet info is reset and the applet
				// mode set to 0 before the connection closes.
				if (seSession.getCount() == 20) {
					seSession.encrypt(30, null, 1);
				}

				if (seManager.isSeConnected())
					seManager.openService();
				aid = ((com.calnelio.tsm.apdu.model.PaymentAppConfig) paymentService.getConfig()).getAid();
				seManager.isAidSelectable(aid);
				logger.debug("de-ACK to the card");
				readTransCommand = new byte[] { (byte) 0x90, (byte) 0x2D, 0, 3, 0 };
				readTransCommand = seManager.transceive(readTransCommand);

				if (!seManager.isSuccessStatus(readTransCommand))
					logger.debug("de-ACK fail");
				else
					logger.debug("de-ACK success");

				walletInfo.reset();

				seSession.setMode(0);
				seSession.closeConnection(true);
			} else if (seType == 0) {
				// seType 0 counterpart of startPayment's batch, five commands. They are the AID
				// select (stops on non-9000), 90 2D 00 04 00 and 90 2D 00 03 00 with full
				// responses, the PPSE select and the put-template built with false.
				aid = ((com.calnelio.tsm.apdu.model.PaymentAppConfig) paymentService.getConfig()).getAid();
				selectApdu = seManager.buildSelectApdu(aid);

				// Reset txn context, then reset CVM and Ack apdu
				readTransCommand = new byte[] { (byte) 0x90, (byte) 0x2D, 0, 4, 0 };
				ackCommand = new byte[] { (byte) 0x90, (byte) 0x2D, 0, 3, 0 };

				batchApduRequests = new ArrayList<BatchApduRequest>();
				batchApduRequests.add(new BatchApduRequest(BatchApduRequest.ReturnOptions.SW_Only, BatchApduRequest.StopCondition.Any_Except_9000, selectApdu));
				batchApduRequests.add(new BatchApduRequest(BatchApduRequest.ReturnOptions.Full, BatchApduRequest.StopCondition.Dont_Stop, readTransCommand));
				batchApduRequests.add(new BatchApduRequest(BatchApduRequest.ReturnOptions.Full, BatchApduRequest.StopCondition.Dont_Stop, ackCommand));
				batchApduRequests.add(new BatchApduRequest(BatchApduRequest.ReturnOptions.SW_Only, BatchApduRequest.StopCondition.Dont_Stop, seManager.buildSelectApdu(ServiceConstants.PPSE_SELECT_NAME)));
				batchApduRequests.add(new BatchApduRequest(BatchApduRequest.ReturnOptions.SW_Only, BatchApduRequest.StopCondition.Dont_Stop, seManager.getPpsePutTemplateApdu(aid, false)));

				apduResponses = seManager.transmitBatch(batchApduRequests);

				// Responses are only logged, and only when all five came back; nothing here
				// changes the payment result.
				if (apduResponses != null && apduResponses.size() == 5) {
					txnContext = null;
					if (apduResponses.size() >= 2)
						txnContext = apduResponses.get(1).responseData;
					logger.debug("Reset txn context = " + HexCodec.toHexString(txnContext));

					cvmAck = null;
					if (apduResponses.size() >= 3)
						cvmAck = apduResponses.get(2).responseData;
					logger.debug("Reset CVM and Ack = " + HexCodec.toHexString(cvmAck));

					ppseSelect = null;
					if (apduResponses.size() >= 4)
						ppseSelect = apduResponses.get(3).responseData;
					logger.debug("Select PPSE = " + HexCodec.toHexString(ppseSelect));

					putTemplateHide = null;
					if (apduResponses.size() >= 5)
						putTemplateHide = apduResponses.get(4).responseData;
					logger.debug("Put Template Hide = " + HexCodec.toHexString(putTemplateHide));
				} else {
					logger.debug("EndTransaction - fail to select card or response size != 5, response size = " + apduResponses.size());
				}

			}

		} catch (Exception e) {
			logger.error("Error in  Notify endTransaction: ", e);
		} finally {
			paymentState = STATE_IDLE;
		}
	}

	/**
	 * Clears the session without touching the SE: drops the timer reference, sets IDLE, and clears
	 * paymentService and the wallet busy flag. After this, onAidReceived and cancelPayment treat
	 * the manager as idle.
	 */
	private void resetSession() {
		timeoutTimer = null;
		paymentState = STATE_IDLE;
		paymentService = null;

		WalletInfo.getInstance().setWalletBusy(false);
	}

	private void setListeners(SyvovexPaymentListener paymentListener, SyvovexCounterResetListener counterResetListener, PaymentStateListener stateListener) {
		this.paymentListener = paymentListener;
		this.counterResetListener = counterResetListener;
		this.stateListener = stateListener;
	}

	/**
	 * Each notify helper forwards to its listener when one is set and otherwise only logs, so a
	 * missing listener never throws.
	 */
	private void notifyPaymentWait() {
		if (paymentListener != null)
			paymentListener.notifyPaymentWait();
		else
			logger.debug(LogTags.PAYMENT_PREFIX + "notifyPaymentWait is null");
	}

	private void notifyPaymentTimeEnd() {
		if (paymentListener != null)
			paymentListener.notifyPaymentTimeEnd();
		else
			logger.debug(LogTags.PAYMENT_PREFIX + "syvovexPaymentListener is null");
	}

	private void notifyPaymentTimer(String sTime) {
		if (paymentListener != null)
			paymentListener.notifyPaymentTimer(sTime);
		else
			logger.debug(LogTags.PAYMENT_PREFIX + "notifyPaymentTimer is null");
	}

	private void notifyPaymentEnd(PaymentResult pymResult) {
		if (paymentListener != null)
			paymentListener.notifyPaymentEnd(pymResult);
		else
			logger.debug(LogTags.PAYMENT_PREFIX + "syvovexPaymentListener is null");
	}

	private void notifyPaymentProgress() {
		if (paymentListener != null)
			paymentListener.notifyPaymentProgress();
		else
			logger.debug(LogTags.PAYMENT_PREFIX + "notifyPaymentProgress is null");
	}

	private void notifyCounterResetStart() {
		if (counterResetListener != null)
			counterResetListener.notifyPaymentCounterResetStart();
		else
			logger.debug(LogTags.PAYMENT_PREFIX + "notifyPaymentCounterResetStart is null");
	}

	private void notifyCounterResetEnd(int resultCode) {
		if (counterResetListener != null)
			counterResetListener.notifyPaymentCounterResetEnd(resultCode);
		else
			logger.debug(LogTags.PAYMENT_PREFIX + "notifyPaymentCounterResetEnd is null");
	}

	// Accessors for ContactlessTapTask and PaymentCountdownTimer.
	static Logger getLogger(PaymentManager pm) {return pm.logger;}
	/**
	 * Each takes the instance explicitly. The setters change live session state, so a helper that
	 * writes here affects the running payment directly.
	 */
	static com.calnelio.tsm.registry.storage.ServiceRecord getPaymentService(PaymentManager pm) {return pm.paymentService;}
	static boolean isPaymentReady(PaymentManager pm) {return pm.paymentReady;}
	static void setPaymentReady(PaymentManager pm, boolean ready) {pm.paymentReady = ready;}
	static int getPaymentState(PaymentManager pm) {return pm.paymentState;}
	static CountDownTimer getTimeoutTimer(PaymentManager pm) {return pm.timeoutTimer;}
	static List<BatchApduResponse> getApduResponses(PaymentManager pm) {return pm.apduResponses;}
	static void setApduResponses(PaymentManager pm, List<BatchApduResponse> responses) {pm.apduResponses = responses;}
	static void setReadContext(PaymentManager pm, boolean readContext) {pm.readContext = readContext;}
	static boolean isCounterResetNeeded(PaymentManager pm) {return pm.counterResetNeeded;}
	static void setCounterResetNeeded(PaymentManager pm, boolean needed) {pm.counterResetNeeded = needed;}
	static SyvovexCounterResetListener getCounterResetListener(PaymentManager pm) {return pm.counterResetListener;}
	static String getAmount(PaymentManager pm) {return pm.amount;}
	static void setAmount(PaymentManager pm, String amount) {pm.amount = amount;}
	static String getCurrency(PaymentManager pm) {return pm.currency;}
	static void setCurrency(PaymentManager pm, String currency) {pm.currency = currency;}
	static void forwardPaymentProgress(PaymentManager pm) {pm.notifyPaymentProgress();}
	static void forwardPaymentTimeEnd(PaymentManager pm) {pm.notifyPaymentTimeEnd();}
	static void forwardPaymentWait(PaymentManager pm) {pm.notifyPaymentWait();}
	static void forwardPaymentTimer(PaymentManager pm, String sTime) {pm.notifyPaymentTimer(sTime);}
	static void forwardPaymentEnd(PaymentManager pm, PaymentResult pymResult) {pm.notifyPaymentEnd(pymResult);}
	static void forwardCounterResetStart(PaymentManager pm) {pm.notifyCounterResetStart();}
	static void forwardCounterResetEnd(PaymentManager pm, int resultCode) {pm.notifyCounterResetEnd(resultCode);}
}
