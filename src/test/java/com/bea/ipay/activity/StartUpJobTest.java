package com.bea.ipay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.bea.ipay.BaseActivity;
import com.belvelio.app.ipay.AppHost;
import com.belvelio.app.ipay.R;
import com.google.android.gcm.GCMRegistrar;
import com.syvovex.wallet.object.domain.WalletInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.quadedor.copni.audio.EmulatedReader;

import simulator.SimulatedSecureElement;
import simulator.WalletServer;

/** The start-up job: from the launcher on a fresh install, through the SE choice and its checks, to the PIN page. */
@RunWith(RobolectricTestRunner.class)
public class StartUpJobTest {

	@Before
	public void phone() throws Exception {
		SimulatedSecureElement.reset();
		AppHost.prepare(RuntimeEnvironment.getApplication());
		AppHost.startServers(RuntimeEnvironment.getApplication());
	}

	@After
	public void endProcess() throws Exception {
		AppHost.stopServers();
		AppHost.endProcess();
		EmulatedReader.setCard(null);
	}

	@Test
	public void simCardStartsInCreateModeAndLaterInVerifyMode() throws Exception {
		Activity launcher = start();
		choose(launcher, R.id.but_uicc);
		Activity pin = arriveAtPinPage(launcher, R.string.label_a_inputpin_createpin_title);
		assertRegistered();
		createPin(pin);

		AppHost.endProcess();
		arriveAtPinPage(start(), R.string.label_a_inputpin_inputpin_title);
	}

	@Test
	public void readerStartsInCreateModeAndLaterInVerifyMode() throws Exception {
		Activity launcher = start();
		choose(launcher, R.id.but_copni);
		click(DialogInterface.BUTTON_POSITIVE); // the volume is up
		Activity pin = arriveAtPinPage(launcher, R.string.label_a_inputpin_createpin_title);
		assertRegistered();
		createPin(pin);

		AppHost.endProcess();
		launcher = start();
		click(DialogInterface.BUTTON_POSITIVE);
		arriveAtPinPage(launcher, R.string.label_a_inputpin_inputpin_title);
	}

	@Test
	public void readerUnpluggedShowsItsDialog() throws Exception {
		AppHost.setHeadset(RuntimeEnvironment.getApplication(), false);
		Activity launcher = start();
		choose(launcher, R.id.but_copni);
		click(DialogInterface.BUTTON_POSITIVE);
		assertShows(launcher, R.string.alert_message_oti_not_pugged_error);
	}

	@Test
	public void cardWithoutTheWalletShowsItsDialog() throws Exception {
		EmulatedReader.setCard(apdu -> new byte[] {0x6A, (byte) 0x82}); // no applet found
		Activity launcher = start();
		choose(launcher, R.id.but_copni);
		click(DialogInterface.BUTTON_POSITIVE);
		AppHost.run(5000);
		assertShows(launcher, BaseActivity.combineResultCode(launcher.getString(R.string.alert_message_wallet_error), 49187));
	}

	@Test
	public void walletServerNotReachableShowsItsDialog() throws Exception {
		AppHost.stopServers();
		Activity launcher = start();
		choose(launcher, R.id.but_uicc);
		AppHost.run(5000);
		assertShows(launcher, R.string.alert_message_error_connectingserver);
	}

	@Test
	public void anotherSimCardShowsItsDialog() throws Exception {
		Activity launcher = start();
		choose(launcher, R.id.but_uicc);
		arriveAtPinPage(launcher, R.string.label_a_inputpin_createpin_title);

		AppHost.endProcess();
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("8900000000000000018");
		launcher = start();
		AppHost.run(3000);
		assertShows(launcher, R.string.alert_message_se_id_invalid);
	}

	private static void assertShows(Activity screen, int message) {
		assertShows(screen, screen.getString(message));
	}

	private static void assertShows(Activity screen, String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(message, shadowOf(dialog).getMessage().toString());
	}

	private static Activity start() throws Exception {
		Activity launcher = AppHost.launch(LaucherActivity.class);
		AppHost.run(200);
		return launcher;
	}

	/** Clicks a button of the chooser, then confirms the choice. */
	private static void choose(Activity launcher, int button) throws Exception {
		ShadowAlertDialog.getLatestAlertDialog().findViewById(button).performClick();
		AppHost.run(100);
		click(DialogInterface.BUTTON_POSITIVE);
	}

	private static void click(int which) throws Exception {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(which).performClick();
		AppHost.run(100);
	}

	private static void createPin(Activity pin) throws Exception {
		((TextView) pin.findViewById(R.id.et_inputpin)).setText("123456");
		((TextView) pin.findViewById(R.id.et_inputconfirmpin)).setText("123456");
		pin.findViewById(R.id.but_ok).performClick();
		AppHost.run(3000);
		AppHost.follow(pin);
	}

	private static Activity arriveAtPinPage(Activity launcher, int title) throws Exception {
		AppHost.run(5000);
		Activity page = AppHost.follow(launcher);
		assertEquals(InputPinActivity.class, page.getClass());
		AppHost.run(2000);
		assertEquals(page.getString(title), ((TextView) page.findViewById(R.id.tv_inputpin_content_title)).getText().toString());
		return page;
	}

	private static void assertRegistered() {
		WalletServer.Wallet wallet = WalletServer.getWallet(WalletInfo.getInstance().getSeId());
		assertNotNull(wallet);
		assertEquals(GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication()), wallet.regId);
	}
}
