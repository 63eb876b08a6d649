package com.bea.ipay.activity;

import static com.bea.ipay.activity.AppUser.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;

import com.bea.wallet.unit.WalletController;
import com.belvelio.app.ipay.AppHost;
import com.belvelio.app.ipay.R;
import com.syvovex.wallet.cache.SavedServiceDbHelper;
import com.syvovex.wallet.object.domain.WalletInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import simulator.WalletServer;

/**
 * Actions pushed by the bank: queued at the wallet server, pushed through GCM, carried out by the app on the page
 * that is open, their results reported back. The wallet is registered and holds a downloaded card.
 */
@RunWith(RobolectricTestRunner.class)
public class BankActionJobTest {

	private static final String SERVICE_ID = "10150009"; // MasterCard Gold, logo bea_504_card

	private Activity main;
	private WalletServer.Wallet wallet;

	@Before
	public void walletWithACard() throws Exception {
		AppUser.phone();
		createPin(firstStart(R.id.but_uicc));
		download(SERVICE_ID);

		// the next start shows the card on the main page
		main = cardsShown(enterPin(restart(R.id.but_uicc, R.string.label_a_inputpin_inputpin_title), PIN));
		assertEquals(MainIPayActivity.class, main.getClass());
		assertEquals("bea_504_card", cardImage(main));
		wallet = WalletServer.getWallet(WalletInfo.getInstance().getSeId());
	}

	@After
	public void endProcess() throws Exception {
		AppUser.endProcess();
	}

	@Test
	public void suspendLocksTheCardAndResumeUnlocksIt() throws Exception {
		bankQueues("CSS");
		awaitCardImage("bea_504_card_locked");
		cardsShown(main).findViewById(R.id.but_pay).performClick();
		assertShows(R.string.alert_message_payment_card_locked);
		click(DialogInterface.BUTTON_POSITIVE);
		bankQueues("CRT");
		awaitCardImage("bea_504_card");
		cardsShown(main).findViewById(R.id.but_pay).performClick(); // the card pays again
		assertEquals(PaymentActivity.class, AppHost.next(main).getClass());
	}

	@Test
	public void terminateDeletesTheCard() throws Exception {
		bankQueues("CTT");
		assertEquals(ServiceRegistrationActivity.class, AppHost.next(main).getClass()); // no card left
	}

	@Test
	public void downloadNoticeIsRecorded() throws Exception {
		bankQueues("SDN");
		assertEquals(SERVICE_ID, SavedServiceDbHelper.getInstance(main).getAllSavedServices().get(0).getServiceId());
	}

	@Test
	public void pinResetAsksForANewPin() throws Exception {
		bankQueues("WPR");
		Activity pin = newPinPage();
		assertEquals(pin.getString(R.string.label_a_inputpin_createpin_title), text(pin, R.id.tv_inputpin_content_title));
		enter(pin, "654321", "654321");
		assertEquals(MainIPayActivity.class, AppHost.next(pin).getClass());

		pin = restart(R.id.but_uicc, R.string.label_a_inputpin_inputpin_title);
		enter(pin, PIN, ""); // the old PIN no longer works
		assertShows(R.string.alert_message_pin_wrong_pin, 26881);
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(MainIPayActivity.class, enterPin(pin, "654321").getClass());
	}

	@Test
	public void pinResetAfterASecondCardAddedFromTheMenuAsksForANewPin() throws Exception {
		main.findViewById(R.id.but_setting).performClick();
		Activity download = AddCardJobTest.download(menu(main, R.id.menu_action_servicereg), "123456");
		download.findViewById(R.id.btn_stop).performClick(); // now "Back"
		main = cardsShown(AppHost.next(download));
		bankQueues("WPR");
		Activity pin = newPinPage();
		assertEquals(pin.getString(R.string.label_a_inputpin_createpin_title), text(pin, R.id.tv_inputpin_content_title));
	}

	@Test
	public void inTheBackgroundANotificationThenTheActionOnComingBack() throws Exception {
		AppHost.leave(main);
		String code = WalletServer.queueAction(wallet.seId, "CSS", SERVICE_ID, "1");
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		AppHost.runUntil("the notification", () -> shadowOf(notifications).getNotification(WalletController.NOTIFICATION_TYPE_LIFE_CYCLE) != null);
		Notification shown = shadowOf(notifications).getNotification(WalletController.NOTIFICATION_TYPE_LIFE_CYCLE);
		assertEquals(main.getString(R.string.notify_message_card_updated), shadowOf(shown).getContentText().toString());
		assertTrue(wallet.done.isEmpty()); // pending in the app

		AppHost.comeBack(main);
		awaitDone(code);
		assertEquals(0, shadowOf(notifications).size());
		awaitCardImage("bea_504_card_locked");
	}

	/** The bank queues the action for the card's service; the app carries it out and reports it done. */
	private void bankQueues(String action) throws Exception {
		String code = WalletServer.queueAction(wallet.seId, action, SERVICE_ID, "1");
		WalletServer.Action done = awaitDone(code);
		assertEquals(done.resultDesc, "S", done.result);
	}

	/** The action the app has reported done to the server. */
	private WalletServer.Action awaitDone(String code) throws Exception {
		AppHost.runUntil("the result of " + code, () -> !wallet.done.isEmpty() && code.equals(wallet.done.get(wallet.done.size() - 1).code));
		return wallet.done.get(wallet.done.size() - 1);
	}

	/**
	 * The new-PIN page that the main page opens after the PIN reset, once the main page has also reloaded its cards
	 * for the reset's end (told by broadcast; a page left while loading gets the result after it is gone).
	 */
	private Activity newPinPage() throws Exception {
		AppHost.runUntil("the end of the PIN reset told", () -> shadowOf(main).peekNextStartedActivity() != null
				&& new ArrayList<Intent>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()).stream() // a copy: the app's threads still send
						.anyMatch(sent -> "WPR".equals(sent.getStringExtra("LIFECYCLE_END_ACTION"))));
		return pinFields(AppHost.next(cardsShown(main)));
	}

	/** The main page comes to show the card's face {@code name}. */
	private void awaitCardImage(String name) throws Exception {
		AppHost.runUntil("the card's face " + name, () -> name.equals(cardImage(main)));
	}

	private static Activity enterPin(Activity pin, String digits) throws Exception {
		enter(pin, digits, "");
		return AppHost.next(pin);
	}

	private static String cardImage(Activity page) {
		ImageView card = page.findViewById(R.id.imgv_card);
		return page.getResources().getResourceEntryName(shadowOf(card.getDrawable()).getCreatedFromResId());
	}
}
