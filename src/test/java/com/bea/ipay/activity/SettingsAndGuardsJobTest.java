package com.bea.ipay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.bea.wallet.unit.WalletController;
import com.belvelio.app.ipay.AppHost;
import com.belvelio.app.ipay.R;
import com.quadedor.copni.audio.EmulatedReader;
import com.syvovex.wallet.object.domain.WalletInfo;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import simulator.SimulatedSecureElement;

/** Settings, help pages and the wallet's guards: language, FAQ page, idle time-out, SIM changed, reader, battery, exit. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndGuardsJobTest {

	/** The Visa card of the service list (src/main/res/raw/service), installed on the SE as the bank's TSM would. */
	private static final String CARD_AID = "A0000004745649534101";

	@Before
	public void phone() throws Exception {
		SimulatedSecureElement card = SimulatedSecureElement.reset();
		card.transmit(hex("80E60C001000000A" + CARD_AID + "000000"));
		card.transmit(hex("00A404000AA0000004743000000002")); // its entry in the application directory
		card.transmit(hex("00D081000D010A" + CARD_AID + "00"));
		AppHost.prepare(RuntimeEnvironment.getApplication());
		AppHost.startServers(RuntimeEnvironment.getApplication());
	}

	@After
	public void endProcess() throws Exception {
		AppHost.stopServers();
		AppHost.endProcess();
		EmulatedReader.setBatteryLow(false);
	}

	@Test
	public void languageChosenInSettingsGivesTheFaqPageOfThatLanguage() throws Exception {
		Activity main = toMainPage(R.id.but_uicc);
		Activity settings = menu(main, R.id.menu_action_settings);
		assertEquals(settings.getPackageManager().getPackageInfo(settings.getPackageName(), 0).versionName,
				((TextView) settings.findViewById(R.id.tv_app_version_value)).getText().toString());
		settings.findViewById(R.id.but_zh).performClick();
		AppHost.endProcess(); // stored: a new process reads it back
		main = toMainPage(-1);
		Activity faq = menu(main, R.id.menu_action_faq);
		assertEquals("zh-TW", WalletInfo.getInstance().getLanguage());
		assertEquals("http://127.0.0.1:18080/faq/zh-TW.html", shadowOf((WebView) faq.findViewById(R.id.wv_view)).getLastLoadedUrl());
	}

	@Test
	public void idleTimeOutEndsTheWalletAndThePinPageAsksAgain() throws Exception {
		Activity main = toMainPage(R.id.but_uicc);
		Activity settings = menu(main, R.id.menu_action_settings);
		settings.findViewById(R.id.ri_30).performClick(); // 15 is the default: change it and back to the shortest
		settings.findViewById(R.id.ri_15).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
		assertShows(R.string.alert_message_wallet_idle_timeout);
		assertTrue(AppHost.endsProcess(() -> click(DialogInterface.BUTTON_POSITIVE)));
		AppHost.endProcess();
		arriveAtPinPage(start(), R.string.label_a_inputpin_inputpin_title);
	}

	@Test
	public void changedSimClearsTheDataAndStartsOverAtTheChooser() throws Exception {
		toMainPage(R.id.but_uicc);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("8900000000000000018");
		app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
		AppHost.run(3000);
		assertShows(R.string.alert_message_se_id_invalid);
		assertTrue(AppHost.endsProcess(() -> click(DialogInterface.BUTTON_POSITIVE)));
		AppHost.endProcess();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(LaucherActivity.class.getName(), restart.getComponent().getClassName());
		AppHost.launch(LaucherActivity.class);
		AppHost.run(200);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.but_uicc).isShown()); // the chooser
		assertNull(WalletInfo.getInstance().getSeId());
	}

	@Test
	public void readerUnpluggedShowsItsDialogAndPluggedAgainReconnects() throws Exception {
		Activity main = toMainPage(R.id.but_copni);
		AppHost.setHeadset(main, false);
		AppHost.run(500);
		assertShows(R.string.alert_message_select_pin_fail);
		AlertDialog unplugged = ShadowAlertDialog.getLatestAlertDialog();
		AppHost.setHeadset(main, true);
		AppHost.run(500);
		click(DialogInterface.BUTTON_POSITIVE); // try again
		AppHost.run(3000);
		assertFalse(unplugged.isShowing());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); // no error: the card list loads again
		assertTrue(WalletInfo.getInstance().isCopniPlugged());
	}

	@Test
	public void lowBatteryOfTheReaderShowsItsDialog() throws Exception {
		EmulatedReader.setBatteryLow(true);
		start();
		choose(R.id.but_copni);
		click(DialogInterface.BUTTON_POSITIVE);
		AppHost.run(5000);
		assertShows(R.string.alert_message_batter_state_low);
	}

	@Test
	public void exitFromTheMenuAndFromTheBackKeyClosesTheWallet() throws Exception {
		Activity main = toMainPage(R.id.but_uicc);
		main.onBackPressed();
		assertShows(R.string.alert_message_confirm_exit_app);
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());

		AppHost.endProcess();
		main = toMainPage(-1);
		shadowOf(main).clickMenuItem(R.id.menu_action_exit);
		assertTrue(main.isFinishing());
	}

	/** Starts the app and goes on to the main page: the SE chosen with {@code button} and a PIN created, or (-1) the PIN entered. */
	private static Activity toMainPage(int button) throws Exception {
		Activity launcher = start();
		if (button != -1) {
			choose(button);
			if (button == R.id.but_copni) {
				click(DialogInterface.BUTTON_POSITIVE); // the volume is up
			}
		}
		Activity pin = arriveAtPinPage(launcher, button != -1 ? R.string.label_a_inputpin_createpin_title : R.string.label_a_inputpin_inputpin_title);
		((TextView) pin.findViewById(R.id.et_inputpin)).setText("123456");
		if (button != -1) {
			((TextView) pin.findViewById(R.id.et_inputconfirmpin)).setText("123456");
		}
		pin.findViewById(R.id.but_ok).performClick();
		AppHost.run(3000);
		Activity main = AppHost.follow(pin);
		assertEquals(MainIPayActivity.class, main.getClass());
		return main;
	}

	private static Activity menu(Activity screen, int item) throws Exception {
		shadowOf(screen).clickMenuItem(item);
		AppHost.run(500);
		return AppHost.follow(screen);
	}

	private static void assertShows(int message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(message), shadowOf(dialog).getMessage().toString());
	}

	private static Activity start() throws Exception {
		Activity launcher = AppHost.launch(LaucherActivity.class);
		AppHost.run(200);
		return launcher;
	}

	private static void choose(int button) throws Exception {
		ShadowAlertDialog.getLatestAlertDialog().findViewById(button).performClick();
		AppHost.run(100);
		click(DialogInterface.BUTTON_POSITIVE);
	}

	private static void click(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Activity arriveAtPinPage(Activity launcher, int title) throws Exception {
		AppHost.run(5000);
		Activity page = AppHost.follow(launcher);
		assertEquals(InputPinActivity.class, page.getClass());
		AppHost.run(2000);
		assertEquals(page.getString(title), ((TextView) page.findViewById(R.id.tv_inputpin_content_title)).getText().toString());
		return page;
	}

	private static byte[] hex(String text) {
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
