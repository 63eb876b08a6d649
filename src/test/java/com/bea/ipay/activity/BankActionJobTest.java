package com.bea.ipay.activity;

import static com.bea.ipay.activity.AppUser.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ImageView;

import com.belvelio.app.ipay.AppHost;
import com.belvelio.app.ipay.R;
import com.syvovex.wallet.cache.SavedServiceDbHelper;
import com.syvovex.wallet.object.domain.WalletInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		main = enterPin(restart(R.id.but_uicc, R.string.label_a_inputpin_inputpin_title), PIN);
		AppHost.run(2000);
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
		assertEquals("bea_504_card_locked", cardImage(main));
		bankQueues("CRT");
		assertEquals("bea_504_card", cardImage(main));
	}

	@Test
	public void terminateDeletesTheCard() throws Exception {
		bankQueues("CTT");
		assertEquals(ServiceRegistrationActivity.class, AppHost.follow(main).getClass()); // no card left
	}

	@Test
	public void downloadNoticeIsRecorded() throws Exception {
		bankQueues("SDN");
		assertEquals(SERVICE_ID, SavedServiceDbHelper.getInstance(main).getAllSavedServices2().get(0).getServiceId());
	}

	@Test
	public void pinResetAsksForANewPin() throws Exception {
		bankQueues("WPR");
		Activity pin = AppHost.follow(main);
		assertEquals(InputPinActivity.class, pin.getClass());
		assertEquals(pin.getString(R.string.label_a_inputpin_createpin_title), text(pin, R.id.tv_inputpin_content_title));
		enter(pin, "654321", "654321");
		assertEquals(MainIPayActivity.class, AppHost.follow(pin).getClass());

		pin = restart(R.id.but_uicc, R.string.label_a_inputpin_inputpin_title);
		assertEquals(InputPinActivity.class, enterPin(pin, PIN).getClass()); // the old PIN no longer works
		assertEquals(MainIPayActivity.class, enterPin(pin, "654321").getClass());
	}

	@Test
	public void inTheBackgroundANotificationThenTheActionOnComingBack() throws Exception {
		AppHost.leave(main);
		String code = WalletServer.queueAction(wallet.seId, "CSS", SERVICE_ID, "1");
		AppHost.run(5000);
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(notifications).getNotification(3001);
		assertEquals(main.getString(R.string.notify_message_card_updated), shadowOf(shown).getContentText().toString());
		assertTrue(wallet.done.isEmpty()); // pending in the app

		AppHost.comeBack(main);
		AppHost.run(8000);
		assertEquals(0, shadowOf(notifications).size());
		assertEquals(code, wallet.done.get(0).code);
		assertEquals("bea_504_card_locked", cardImage(main));
	}

	/** The bank queues the action for the card's service; the app carries it out and reports it done. */
	private void bankQueues(String action) throws Exception {
		String code = WalletServer.queueAction(wallet.seId, action, SERVICE_ID, "1");
		AppHost.run(8000);
		WalletServer.Action done = wallet.done.get(wallet.done.size() - 1);
		assertEquals(code, done.code);
		assertEquals(done.resultDesc, "S", done.result);
	}

	private static Activity enterPin(Activity pin, String digits) throws Exception {
		enter(pin, digits, "");
		return AppHost.follow(pin);
	}

	private static String cardImage(Activity page) {
		ImageView card = page.findViewById(R.id.imgv_card);
		return page.getResources().getResourceEntryName(shadowOf(card.getDrawable()).getCreatedFromResId());
	}
}
