package com.bea.ipay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.bea.ipay.BaseActivity;
import com.belvelio.app.ipay.AppHost;
import com.belvelio.app.ipay.R;
import com.syvovex.wallet.api.Syvovex;
import com.syvovex.wallet.object.listener.SyvovexNotificationListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import simulator.SimulatedSecureElement;

/** The wallet PIN job: create it, get in with it, turn it off and on, change it; on the SIM card and on the reader. */
@RunWith(RobolectricTestRunner.class)
public class PinJobTest {

	private int se; // the chooser's button of the SE in use

	@Before
	public void phone() throws Exception {
		AppHost.endProcess(); // a test before may have left the app's singletons (and their context)
		SimulatedSecureElement.reset();
		AppHost.prepare(RuntimeEnvironment.getApplication());
		AppHost.startServers(RuntimeEnvironment.getApplication());
	}

	@After
	public void endProcess() throws Exception {
		AppHost.stopServers();
		AppHost.endProcess();
	}

	@Test
	public void onTheSimCard() throws Exception {
		pinLife(R.id.but_uicc);
	}

	@Test
	public void onTheReader() throws Exception {
		pinLife(R.id.but_copni);
	}

	/** Create, get in again (a wrong PIN refused first), off and on, change: each checked by the next start. */
	private void pinLife(int choice) throws Exception {
		se = choice;
		Activity pin = start(R.string.label_a_inputpin_createpin_title);
		enter(pin, "123456", "123456");
		mainPage(pin);
		aCard();

		pin = restart(R.string.label_a_inputpin_inputpin_title);
		enter(pin, "654321", "");
		assertShows(R.string.alert_message_pin_wrong_pin, 26881);
		click(DialogInterface.BUTTON_POSITIVE);
		enter(pin, "123456", "");
		Activity settings = settings(pin);

		settings = switchPin(settings, R.id.but_off, "123456");
		Activity main = restart(-1); // no PIN asked

		main.findViewById(R.id.but_setting).performClick();
		shadowOf(main).clickMenuItem(R.id.menu_action_settings);
		settings = AppHost.follow(main);
		settings = switchPin(settings, R.id.but_on, "123456");
		pin = restart(R.string.label_a_inputpin_inputpin_title);
		enter(pin, "123456", "");
		settings = settings(pin);

		settings.findViewById(R.id.but_changepin).performClick();
		Activity change = AppHost.follow(settings);
		assertEquals(ChangePinActivity.class, change.getClass());
		changePin(change, "123456", "222222", "333333");
		assertEquals(change.getString(R.string.alert_message_pin_not_equals_confirmpin), text(change, R.id.tv_notemsg));
		changePin(change, "123456", "222222", "222222");
		settings = AppHost.follow(change);
		assertEquals(settings.getString(R.string.alert_message_change_pin_successful), text(settings, R.id.tv_notemsg));

		pin = restart(R.string.label_a_inputpin_inputpin_title);
		enter(pin, "123456", "");
		assertShows(R.string.alert_message_pin_wrong_pin, 26881);
		click(DialogInterface.BUTTON_POSITIVE);
		enter(pin, "222222", "");
		mainPage(pin);
	}

	/** The create page's own checks, then three wrong PINs block the wallet. */
	@Test
	public void createPageChecksAndTheBlockingTry() throws Exception {
		se = R.id.but_uicc;
		Activity pin = start(R.string.label_a_inputpin_createpin_title);
		enter(pin, "123456", "");
		assertShows(R.string.alert_message_pin_or_confirmpin_empty, -1);
		click(DialogInterface.BUTTON_POSITIVE);
		enter(pin, "123456", "123457");
		assertShows(R.string.alert_message_pin_not_equals_confirmpin, -1);
		click(DialogInterface.BUTTON_POSITIVE);
		enter(pin, "12345", "12345");
		assertShows(R.string.alert_message_pin_invalid_format, 49159);
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(pin.getString(R.string.label_a_inputpin_createpin_title), text(pin, R.id.tv_inputpin_content_title));
		enter(pin, "123456", "123456");
		mainPage(pin);

		pin = restart(R.string.label_a_inputpin_inputpin_title);
		for (int i = 0; i < 3; i++) {
			enter(pin, "654321", "");
			assertShows(R.string.alert_message_pin_wrong_pin, 26881);
			click(DialogInterface.BUTTON_POSITIVE);
		}
		assertShows(R.string.alert_message_wallet_init_not_allowed, 40964);
	}

	/** The wallet gets a card, so that its main page stays (with none it sends the user on to add one). */
	private static void aCard() throws Exception {
		final List<Integer> end = new ArrayList<Integer>();
		Syvovex.getInstance(RuntimeEnvironment.getApplication()).downloadCard(new SyvovexNotificationListener() {
			public void notifyProgress(int progress) {
			}

			public void notifyEnd(int code) {
				end.add(code);
			}
		}, null, "10150009", "1", "123456");
		for (int i = 0; i < 200 && end.isEmpty(); i++) {
			AppHost.run(100);
		}
		assertEquals(Arrays.asList(10), end);
	}

	/** Starts the app on a fresh install, chooses the SE and arrives at the PIN page showing {@code title}. */
	private Activity start(int title) throws Exception {
		Activity launcher = AppHost.launch(LaucherActivity.class);
		AppHost.run(200);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(se).performClick();
		AppHost.run(100);
		click(DialogInterface.BUTTON_POSITIVE);
		if (se == R.id.but_copni) {
			click(DialogInterface.BUTTON_POSITIVE); // the volume is up
		}
		return pinPage(launcher, title);
	}

	/** A second start in a new process, to the PIN page showing {@code title}; -1: past it to the main page. */
	private Activity restart(int title) throws Exception {
		AppHost.endProcess();
		Activity launcher = AppHost.launch(LaucherActivity.class);
		AppHost.run(200);
		if (se == R.id.but_copni) {
			click(DialogInterface.BUTTON_POSITIVE); // the volume is up
		}
		return pinPage(launcher, title);
	}

	private static Activity pinPage(Activity from, int title) throws Exception {
		for (int i = 0; i < 200 && shadowOf(from).peekNextStartedActivity() == null; i++) {
			AppHost.run(100); // the start-up checks and the registration
		}
		Activity page = AppHost.follow(from);
		for (int i = 0; i < 100 && page instanceof InputPinActivity && page.findViewById(R.id.ll_inputpin_contentgroup).getVisibility() != View.VISIBLE; i++) {
			AppHost.run(100);
		}
		if (title == -1) {
			assertEquals(MainIPayActivity.class, page.getClass());
			return page;
		}
		assertEquals(InputPinActivity.class, page.getClass());
		assertEquals(page.getString(title), text(page, R.id.tv_inputpin_content_title));
		return page;
	}

	private static void enter(Activity pin, String first, String confirm) throws Exception {
		((TextView) pin.findViewById(R.id.et_inputpin)).setText(first);
		((TextView) pin.findViewById(R.id.et_inputconfirmpin)).setText(confirm);
		pin.findViewById(R.id.but_ok).performClick();
		AppHost.run(3000);
	}

	private static void changePin(Activity change, String old, String pin, String confirm) throws Exception {
		((TextView) change.findViewById(R.id.et_inputoldpin)).setText(old);
		((TextView) change.findViewById(R.id.et_inputnewpin)).setText(pin);
		((TextView) change.findViewById(R.id.et_inputconfirmpin)).setText(confirm);
		change.findViewById(R.id.but_confirm).performClick();
		AppHost.run(3000);
	}

	/** Turns the PIN off or on in the settings, confirmed with {@code pin} on the PIN page; back on the settings. */
	private static Activity switchPin(Activity settings, int button, String pin) throws Exception {
		settings.findViewById(button).performClick();
		Activity page = AppHost.follow(settings);
		assertEquals(InputPinActivity.class, page.getClass());
		AppHost.run(2000);
		enter(page, pin, "");
		settings = AppHost.follow(page);
		assertEquals(IPaySettingActivity.class, settings.getClass());
		assertEquals(settings.getString(R.string.alert_message_change_pin_status_successful), text(settings, R.id.tv_notemsg));
		return settings;
	}

	private static void mainPage(Activity pin) {
		assertEquals(MainIPayActivity.class, nextPage(pin));
	}

	/** Settings, from the gear of the main page that follows {@code pin} (before an empty card list sends the user on). */
	private static Activity settings(Activity pin) throws Exception {
		Activity main = AppHost.follow(pin);
		assertEquals(MainIPayActivity.class, main.getClass());
		main.findViewById(R.id.but_setting).performClick();
		shadowOf(main).clickMenuItem(R.id.menu_action_settings);
		Activity settings = AppHost.follow(main);
		assertEquals(IPaySettingActivity.class, settings.getClass());
		return settings;
	}

	/** The page that {@code page} has started (taken, as Android would start it). */
	private static Class<?> nextPage(Activity page) {
		return shadowOf(shadowOf(page).getNextStartedActivity()).getIntentClass();
	}

	private static String text(Activity page, int view) {
		return ((TextView) page.findViewById(view)).getText().toString();
	}

	private static void assertShows(int message, int code) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		String text = RuntimeEnvironment.getApplication().getString(message);
		assertEquals(code == -1 ? text : BaseActivity.combineResultCode(text, code), shadowOf(dialog).getMessage().toString());
	}

	private static void click(int which) throws Exception {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(which).performClick();
		AppHost.run(100);
	}
}
