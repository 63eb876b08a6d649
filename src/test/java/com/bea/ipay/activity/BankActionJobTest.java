package com.bea.ipay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvelio.app.ipay.AppHost;
import com.belvelio.app.ipay.R;
import com.syvovex.wallet.api.Syvovex;
import com.syvovex.wallet.cache.SavedServiceDbHelper;
import com.syvovex.wallet.object.domain.WalletInfo;
import com.syvovex.wallet.object.listener.SyvovexNotificationListener;

import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import simulator.SimulatedSecureElement;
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
		SimulatedSecureElement.reset();
		AppHost.prepare(RuntimeEnvironment.getApplication());
		AppHost.startServers(RuntimeEnvironment.getApplication());
		Activity launcher = AppHost.launch(LaucherActivity.class);
		AppHost.run(200);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.but_uicc).performClick();
		AppHost.run(100);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.run(5000);
		Activity pin = AppHost.follow(launcher);
		AppHost.run(2000);
		((TextView) pin.findViewById(R.id.et_inputconfirmpin)).setText("123456");
		enterPin(pin, "123456");
		CompletableFuture<Integer> downloaded = new CompletableFuture<>();
		Syvovex.getInstance(pin).downloadCard(new SyvovexNotificationListener() {
			public void notifyProgress(int progress) {
			}

			public void notifyEnd(int code) {
				downloaded.complete(code);
			}
		}, null, SERVICE_ID, "1", "123456");
		for (int i = 0; i < 100 && !downloaded.isDone(); i++) {
			AppHost.run(200);
		}
		assertEquals(10, downloaded.getNow(-1).intValue());

		AppHost.endProcess(); // the next start shows the card on the main page
		launcher = AppHost.launch(LaucherActivity.class);
		AppHost.run(5000);
		main = enterPin(AppHost.follow(launcher), "123456");
		AppHost.run(2000);
		assertEquals(MainIPayActivity.class, main.getClass());
		assertEquals("bea_504_card", cardImage(main));
		wallet = WalletServer.getWallet(WalletInfo.getInstance().getSeId());
	}

	@After
	public void endProcess() throws Exception {
		AppHost.stopServers();
		AppHost.endProcess();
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
		assertEquals(pin.getString(R.string.label_a_inputpin_createpin_title), ((TextView) pin.findViewById(R.id.tv_inputpin_content_title)).getText().toString());
		((TextView) pin.findViewById(R.id.et_inputconfirmpin)).setText("654321");
		assertEquals(MainIPayActivity.class, enterPin(pin, "654321").getClass());

		AppHost.endProcess();
		Activity launcher = AppHost.launch(LaucherActivity.class);
		AppHost.run(5000);
		pin = AppHost.follow(launcher);
		assertEquals(InputPinActivity.class, enterPin(pin, "123456").getClass()); // the old PIN no longer works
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
		((TextView) pin.findViewById(R.id.et_inputpin)).setText(digits);
		pin.findViewById(R.id.but_ok).performClick();
		AppHost.run(3000);
		return AppHost.follow(pin);
	}

	private static String cardImage(Activity page) {
		ImageView card = page.findViewById(R.id.imgv_card);
		return page.getResources().getResourceEntryName(shadowOf(card.getDrawable()).getCreatedFromResId());
	}
}
