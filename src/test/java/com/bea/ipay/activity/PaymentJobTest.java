package com.bea.ipay.activity;

import static com.bea.ipay.activity.AppUser.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.view.ViewGroup;

import com.belvelio.app.ipay.AppHost;
import com.belvelio.app.ipay.R;
import com.quadedor.copni.audio.EmulatedReader;
import com.syvovex.util.HexCodec;
import com.syvovex.wallet.cache.ServiceDetailsDao;
import com.syvovex.wallet.object.domain.WalletInfo;
import com.syvovex.wallet.payment.PaymentEventIntentActivity;
import com.syvovex.wallet.payment.PaymentManager;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import simulator.CounterResetServer;
import simulator.SimulatedSecureElement;

/**
 * The payment job: a card downloaded to the SE, the main page's Pay, the countdown, the terminal's tap (or none,
 * or Cancel), the result page; on the reader path and on the SIM path.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobTest {

	static final String AID = "A0000004745649534101"; // service 10150003 of res/raw/service

	@Before
	public void phone() throws Exception {
		AppUser.phone();
	}

	@After
	public void endProcess() throws Exception {
		AppUser.endProcess();
	}

	@Test
	public void readerTapShowsTheTerminalsAmountThenTheCounterResetRunsToItsEndWithTheCardsArqcAndTheHistoryHoldsIt() throws Exception {
		Activity payment = toPaymentPage(R.id.but_copni);
		awaitCountdown(payment);

		tapAtReader(payment, 1250, 344);
		AppHost.runUntil("the payment's result", () -> !text(payment, R.id.tv_pr_result_amount).isEmpty());
		assertEquals(payment.getString(R.string.txt_a_payment_result_sent_s), text(payment, R.id.tv_pr_result));
		assertEquals("Amount\nHKD 12.50", text(payment, R.id.tv_pr_result_amount));

		payment.findViewById(R.id.but_payagain).performClick(); // taken once the counter reset has ended
		Activity main = AppHost.next(payment);
		assertEquals(MainIPayActivity.class, main.getClass());
		// the card's directory status asked for a counter reset: the server had the card's ARQC (90F0: issuer
		// authentication data and a script), the card took the script's PUT DATA, whose MAC rests on that ARQC (its
		// last online ATC is the ATC of the ARQC: the tap's 1, then 2), the advice followed; the wallet marks the card reset
		// (status 02) when it next closes the reader link (here at the latest after the history's read)
		assertEquals(1, CounterResetServer.getSessions().size());
		CounterResetServer.Session session = CounterResetServer.getSessions().get(0);
		assertEquals("90F0", session.status);
		assertEquals(1, session.advices.size());
		SimulatedSecureElement card = SimulatedSecureElement.get();
		card.transmit(HexCodec.hexToBytes("00A404000A" + AID));
		assertEquals("9F130200029000", HexCodec.toHexString(card.transmit(HexCodec.hexToBytes("80CA9F1300"))).toUpperCase());
		List<String> rows = CardsJobTest.texts((ViewGroup) CardsJobTest.history(CardsJobTest.cardDetail(main)).findViewById(R.id.lv_transhistory));
		assertEquals(1, rows.size());
		assertTrue(rows.get(0), rows.get(0).endsWith("|HKD|12.50"));
		AppHost.runUntil("the card marked reset", () -> Integer.valueOf(2).equals(ServiceDetailsDao.getInstance(main).getServiceByServiceId("10150003").getServiceStatus()));
	}

	@Test
	public void readerTapIsPaidWhenTheContextFlagsByteHasAHexLetter() throws Exception {
		Activity payment = toPaymentPage(R.id.but_copni);
		awaitCountdown(payment);
		// the issuer personalised the card's transaction context with flags 0A (bit 1: a counter reset wanted)
		SimulatedSecureElement card = SimulatedSecureElement.get();
		card.transmit(HexCodec.hexToBytes("00A4040008A000000151000000"));
		card.transmit(HexCodec.hexToBytes("80E62000100000" + "0A" + AID + "000000"));
		assertEquals("9000", HexCodec.toHexString(card.transmit(HexCodec.hexToBytes("80E2800010DF510D000A000000000000000000000000"))));

		tapAtReader(payment, 1250, 344);
		AppHost.runUntil("the payment's result", () -> !text(payment, R.id.tv_pr_result_amount).isEmpty());
		assertEquals(payment.getString(R.string.txt_a_payment_result_sent_s), text(payment, R.id.tv_pr_result));
	}

	@Test
	public void readerPaymentRefusedByALockedCardLeavesTheWalletFree() throws Exception {
		Activity pin = firstStart(R.id.but_copni);
		download("10150003");
		Activity main = cardsShown(createPin(pin));
		// the issuer locked the card on the SE: its select answers 6283 and the payment cannot start
		SimulatedSecureElement card = SimulatedSecureElement.get();
		card.transmit(HexCodec.hexToBytes("00A4040008A000000151000000"));
		assertEquals("9000", HexCodec.toHexString(card.transmit(HexCodec.hexToBytes("80F040800A" + AID))));

		main.findViewById(R.id.but_pay).performClick();
		Activity payment = AppHost.next(main);
		Object controller = ReflectionHelpers.getField(payment, "paymentController");
		AppHost.runUntil("the payment's start refused", () -> (int) ReflectionHelpers.getField(controller, "lastMakePaymentStatus") == 45065);
		assertFalse(WalletInfo.getInstance().isWalletBusy());
	}

	@Test
	public void readerWithoutATapTimesOut() throws Exception {
		Activity payment = toPaymentPage(R.id.but_copni);
		awaitCountdown(payment);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(25));
		awaitPaymentEnd();
		assertEquals(payment.getString(R.string.txt_a_payment_result_timeout), text(payment, R.id.tv_pr_result));
		assertFalse(SimulatedSecureElement.get().pay(AID, 100, 344)); // the card was deactivated
	}

	@Test
	public void readerCancelGoesBackToTheMainPage() throws Exception {
		Activity payment = toPaymentPage(R.id.but_copni);
		awaitCountdown(payment);
		payment.findViewById(R.id.but_cancel).performClick();
		assertEquals(MainIPayActivity.class, AppHost.next(payment).getClass());
		awaitPaymentEnd();
		assertFalse(SimulatedSecureElement.get().pay(AID, 100, 344)); // the card was deactivated
	}

	@Test
	public void simPathStopsAtTheBlankAppletCommandsAndTheNfcTransactionFindsNoPayment() throws Exception {
		Activity payment = toPaymentPage(R.id.but_uicc);
		// makePayment throws at the payment applet's blank status command: the payment is in its error state (3)
		// and the code shows no dialog for it (-1)
		AppHost.runUntil("the payment's error", () -> (int) ReflectionHelpers.getField(ReflectionHelpers.getField(payment, "paymentController"), "paymentStatus") == 3);
		assertEquals(payment.getString(R.string.str_loading_wait), text(payment, R.id.tv_countDown));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// the terminal pays, the NFC controller tells the wallet as Android would
		assertFalse(SimulatedSecureElement.get().pay(AID, 1250, 344)); // the card was never armed for the tap
		Intent detected = new Intent("android.nfc.action.TRANSACTION_DETECTED", Uri.parse("nfc://secure:0/SIM/" + AID)).putExtra(NfcAdapter.EXTRA_AID, HexCodec.hexToBytes(AID));
		Activity event = Robolectric.buildActivity(PaymentEventIntentActivity.class, detected).setup().get();
		AppHost.runUntil("the NFC event handled", event::isFinishing);
		assertEquals(payment.getString(R.string.str_loading_wait), text(payment, R.id.tv_countDown));
	}

	/** The terminal's tap at the reader: its field comes, the card pays, the field goes once the phone has seen it. */
	static void tapAtReader(Activity payment, long amount, int currency) throws Exception {
		EmulatedReader.setTerminalField(true);
		assertTrue(SimulatedSecureElement.get().pay(AID, amount, currency));
		AppHost.runUntil("the tap seen", () -> payment.getString(R.string.txt_a_payment_donot_close_app).equals(text(payment, R.id.tv_note_1)));
		EmulatedReader.setTerminalField(false);
	}

	/** The countdown of the payment page runs: the card is armed for the tap. */
	private static void awaitCountdown(Activity payment) throws Exception {
		AppHost.runUntil("the countdown", () -> text(payment, R.id.tv_countDown).matches("Time left: 2[0-9] seconds"));
	}

	/** The app's payment session has ended, the card deactivated. */
	private static void awaitPaymentEnd() throws Exception {
		AppHost.runUntil("the end of the payment", () -> ReflectionHelpers.getField(PaymentManager.getInstance(), "paymentService") == null);
	}

	/** Starts the app on the chosen SE, downloads the card through the SDK on the PIN page, creates the PIN, taps Pay. */
	static Activity toPaymentPage(int se) throws Exception {
		Activity pin = firstStart(se);
		download("10150003");
		Activity main = cardsShown(createPin(pin));
		main.findViewById(R.id.but_pay).performClick();
		Activity payment = AppHost.next(main);
		assertEquals(PaymentActivity.class, payment.getClass());
		return payment;
	}
}
