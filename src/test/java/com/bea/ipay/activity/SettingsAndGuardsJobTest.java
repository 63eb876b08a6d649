/*
 * Drives the wallet app under Robolectric through settings, help pages and its guards, one
 * scenario per test. Each test begins in phone(), which prepares the phone through AppUser and
 * then sends card commands to the simulated SE, and ends in endProcess(). toMainPage takes a test
 * from launch to the main page, either by choosing an SE and creating the PIN or by entering the
 * PIN of an existing wallet. The AppUser helpers (menu, enter, assertShows, click, restart) carry
 * out the page steps. Several tests end the process midway and start again, to check what a new
 * process reads back.
 */
package com.bea.ipay.activity;

import static com.bea.ipay.activity.AppUser.*;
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

import com.belvelio.app.ipay.AppHost;
import com.belvelio.app.ipay.R;
import com.quadedor.copni.audio.EmulatedReader;
import com.syvovex.wallet.object.domain.WalletInfo;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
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
		AppUser.phone();
		// These commands reach the simulated SE before any test starts the app, so the card is
		// already there when the wallet first reads the SE.
		SimulatedSecureElement card = SimulatedSecureElement.get();
		card.transmit(hex("80E60C001000000A" + CARD_AID + "000000"));
		card.transmit(hex("00A404000AA0000004743000000002")); // its entry in the application directory
		card.transmit(hex("00D081000D010A" + CARD_AID + "00"));
	}

	@After
	public void endProcess() throws Exception {
		AppUser.endProcess();
	}

	@Test
	public void helpPagesShowTheirContentInTheLanguageChosenInSettings() throws Exception {
		Activity main = helpPages(toMainPage(R.id.but_uicc), "Terms and Conditions", "Frequently Asked Questions");
		Activity settings = menu(main, R.id.menu_action_settings);
		// The version shown in settings must equal the versionName that the package manager
		// reports for the app.
		assertEquals(settings.getPackageManager().getPackageInfo(settings.getPackageName(), 0).versionName, text(settings, R.id.tv_app_version_value));
		settings.findViewById(R.id.but_zh).performClick();
		AppHost.endProcess(); // stored: a new process reads it back
		// With -1 the wallet already exists, so the start leads to the PIN-entry page instead of
		// the chooser.
		main = toMainPage(-1);
		assertEquals("zh-TW", WalletInfo.getInstance().getLanguage());
		helpPages(main, "條款及細則", "常見問題");
	}

	/** Terms and conditions, then FAQ, from the menu: each page loads an asset of the app with its heading; back on the main page. */
	private static Activity helpPages(Activity main, String terms, String faq) throws Exception {
		// The same loop serves both languages: the caller passes the headings that the assets are
		// expected to hold.
		for (String heading : new String[] {terms, faq}) {
			Activity page = menu(main, heading.equals(terms) ? R.id.menu_action_tac : R.id.menu_action_faq);
			String url = shadowOf((WebView) page.findViewById(R.id.wv_view)).getLastLoadedUrl();
			assertTrue(url, url.startsWith("file:///android_asset/"));
			try (InputStream asset = page.getAssets().open(url.substring("file:///android_asset/".length()))) {
				String html = new String(asset.readAllBytes(), StandardCharsets.UTF_8);
				assertTrue(html, html.contains("<h1>" + heading + "</h1>"));
			}
			page.onBackPressed();
			// The back key leads to a new main page, and the next pass opens its menu from that
			// page.
			main = AppHost.next(page);
		}
		return main;
	}

	@Test
	public void idleTimeOutEndsTheWalletAndThePinPageAsksAgain() throws Exception {
		Activity main = toMainPage(R.id.but_uicc);
		Activity settings = menu(main, R.id.menu_action_settings);
		settings.findViewById(R.id.ri_30).performClick(); // 15 is the default: change it and back to the shortest
		settings.findViewById(R.id.ri_15).performClick();
		// Advancing the main looper's clock by the chosen 15 minutes lets the idle timer fire
		// without waiting in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
		assertShows(R.string.alert_message_wallet_idle_timeout);
		assertTrue(AppHost.endsProcess(() -> click(DialogInterface.BUTTON_POSITIVE)));
		// After the time-out the new process asks for the existing PIN rather than creating one.
		restart(R.id.but_uicc, R.string.label_a_inputpin_inputpin_title);
	}

	@Test
	public void changedSimClearsTheDataAndStartsOverAtTheChooser() throws Exception {
		toMainPage(R.id.but_uicc);
		Application app = RuntimeEnvironment.getApplication();
		// A SIM serial different from the one the wallet was set up with, then announced by the
		// broadcast that Android sends on a SIM change.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("8900000000000000018");
		app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
		assertShows(R.string.alert_message_se_id_invalid);
		assertTrue(AppHost.endsProcess(() -> click(DialogInterface.BUTTON_POSITIVE)));
		AppHost.endProcess();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Confirming the dialog schedules an alarm whose saved intent relaunches LaucherActivity.
		Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(LaucherActivity.class.getName(), restart.getComponent().getClassName());
		start();
		assertTrue(chooser(R.id.but_uicc).isShown());
		// The wallet's data was cleared: the new start shows the chooser and holds no SE id.
		assertNull(WalletInfo.getInstance().getSeId());
	}

	@Test
	public void readerUnpluggedShowsItsDialogAndPluggedAgainReconnects() throws Exception {
		Activity main = toMainPage(R.id.but_copni);
		AppHost.setHeadset(main, false);
		assertShows(R.string.alert_message_select_pin_fail);
		AlertDialog unplugged = ShadowAlertDialog.getLatestAlertDialog();
		AppHost.setHeadset(main, true);
		// Waits until the wallet has seen the reader again before retrying, so the retry finds the
		// reader plugged in.
		AppHost.runUntil("the reader plugged again", () -> WalletInfo.getInstance().isCopniPlugged());
		click(DialogInterface.BUTTON_POSITIVE); // try again
		// no error: the card list loads again
		AppHost.runUntil("the card list loading", () -> !unplugged.isShowing() && ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
	}

	@Test
	public void headsetUnpluggedFromAWalletOnTheSimCardShowsNoDialogAndPayStillWorks() throws Exception {
		Activity main = cardsShown(toMainPage(R.id.but_uicc));
		AppHost.setHeadset(main, false);
		AppHost.runUntil("the unplug seen", () -> !WalletInfo.getInstance().isCopniPlugged());
		// On the SIM path the headset event changes the wallet's plug state but opens no dialog.
		assertFalse(shows());
		main.findViewById(R.id.but_pay).performClick();
		assertEquals(PaymentActivity.class, AppHost.next(main).getClass());
	}

	@Test
	public void lowBatteryOfTheReaderShowsItsDialog() throws Exception {
		// Set before the start, so the low battery is reported as soon as the reader is chosen.
		EmulatedReader.setBatteryLow(true);
		start();
		choose(R.id.but_copni);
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
		// Unlike the back key, the menu's exit finishes the page at once, with no confirmation
		// dialog clicked.
		shadowOf(main).clickMenuItem(R.id.menu_action_exit);
		assertTrue(main.isFinishing());
	}

	/** Starts the app and goes on to the main page: the SE chosen with {@code button} and a PIN created, or (-1) the PIN entered. */
	private static Activity toMainPage(int button) throws Exception {
		Activity pin = button != -1 ? firstStart(button) : pinPage(start(), R.string.label_a_inputpin_inputpin_title);
		// Only the create page has a confirmation field; on the entry page it stays empty.
		enter(pin, PIN, button != -1 ? PIN : "");
		Activity main = AppHost.next(pin);
		assertEquals(MainIPayActivity.class, main.getClass());
		return main;
	}

	private static byte[] hex(String text) {
		// Parses each pair of hex digits into one byte, e.g. "80" gives 128, which the cast turns
		// into -128. An odd last digit is dropped, and a non-hex digit makes parseInt throw
		// NumberFormatException.
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
