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
import com.syvovex.wallet.payment.PaymentEventIntentActivity;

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
		AppHost.run(2000); // a payment's tap task ends its last poll of the reader
		AppUser.endProcess();
	}

	@Test
	public void readerTapShowsTheTerminalsAmountThenACounterResetRunsToTheAppletCommandsAndTheHistoryHoldsIt() throws Exception {
		Activity payment = toPaymentPage(R.id.but_copni);
		AppHost.run(2000);
		assertTrue(text(payment, R.id.tv_countDown), text(payment, R.id.tv_countDown).matches("Time left: 2[0-9] seconds"));

		tapAtReader(1250, 344);
		AppHost.run(3000);
		assertEquals(payment.getString(R.string.txt_a_payment_donot_close_app), text(payment, R.id.tv_note_1));
		assertEquals(payment.getString(R.string.txt_a_payment_result_sent_s), text(payment, R.id.tv_pr_result));
		assertEquals("Amount\nHKD 12.50", text(payment, R.id.tv_pr_result_amount));
		// the card's directory status flags a counter reset: it gets the server's number, then stops at the applet
		assertEquals(1, CounterResetServer.getSessions().size());
		assertEquals(null, CounterResetServer.getSessions().get(0).status);

		payment.findViewById(R.id.but_payagain).performClick();
		AppHost.run(500);
		Activity main = AppHost.follow(payment);
		assertEquals(MainIPayActivity.class, main.getClass());
		List<String> rows = CardsJobTest.texts((ViewGroup) CardsJobTest.history(CardsJobTest.cardDetail(main)).findViewById(R.id.lv_transhistory));
		assertEquals(1, rows.size());
		assertTrue(rows.get(0), rows.get(0).endsWith("|HKD|12.50"));
	}

	@Test
	public void readerWithoutATapTimesOut() throws Exception {
		Activity payment = toPaymentPage(R.id.but_copni);
		AppHost.run(2000);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(25));
		AppHost.run(5000);
		assertEquals(payment.getString(R.string.txt_a_payment_result_timeout), text(payment, R.id.tv_pr_result));
		assertFalse(SimulatedSecureElement.get().pay(AID, 100, 344)); // the card was deactivated
	}

	@Test
	public void readerCancelGoesBackToTheMainPage() throws Exception {
		Activity payment = toPaymentPage(R.id.but_copni);
		AppHost.run(2000);
		payment.findViewById(R.id.but_cancel).performClick();
		AppHost.run(3000);
		assertEquals(MainIPayActivity.class, AppHost.follow(payment).getClass());
		assertFalse(SimulatedSecureElement.get().pay(AID, 100, 344)); // the card was deactivated
	}

	@Test
	public void simPathStopsAtTheBlankAppletCommandsAndTheNfcTransactionFindsNoPayment() throws Exception {
		Activity payment = toPaymentPage(R.id.but_uicc);
		AppHost.run(3000);
		// makePayment throws at the payment applet's blank status command: the code shows no dialog (-1)
		assertEquals(payment.getString(R.string.str_loading_wait), text(payment, R.id.tv_countDown));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// the terminal pays, the NFC controller tells the wallet as Android would
		assertFalse(SimulatedSecureElement.get().pay(AID, 1250, 344)); // the card was never armed for the tap
		Intent detected = new Intent("android.nfc.action.TRANSACTION_DETECTED", Uri.parse("nfc://secure:0/SIM/" + AID)).putExtra(NfcAdapter.EXTRA_AID, HexCodec.hexToBytes(AID));
		Activity event = Robolectric.buildActivity(PaymentEventIntentActivity.class, detected).setup().get();
		AppHost.run(2000);
		assertTrue(event.isFinishing());
		assertEquals(payment.getString(R.string.str_loading_wait), text(payment, R.id.tv_countDown));
	}

	/** The terminal's tap at the reader: its field comes, the card pays, the field goes. */
	static void tapAtReader(long amount, int currency) throws Exception {
		EmulatedReader.setTerminalField(true);
		Thread.sleep(300); // the phone waits 1 s for the field to go
		assertTrue(SimulatedSecureElement.get().pay(AID, amount, currency));
		EmulatedReader.setTerminalField(false);
	}

	/** Starts the app on the chosen SE, downloads the card through the SDK on the PIN page, creates the PIN, taps Pay. */
	static Activity toPaymentPage(int se) throws Exception {
		Activity pin = firstStart(se);
		download("10150003");
		Activity main = createPin(pin);
		AppHost.run(3000);
		main.findViewById(R.id.but_pay).performClick();
		AppHost.run(200);
		Activity payment = AppHost.follow(main);
		assertEquals(PaymentActivity.class, payment.getClass());
		return payment;
	}
}
