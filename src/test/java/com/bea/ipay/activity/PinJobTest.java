package com.bea.ipay.activity;

import static com.bea.ipay.activity.AppUser.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import com.belvelio.app.ipay.AppHost;
import com.belvelio.app.ipay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The wallet PIN job: create it, get in with it, turn it off and on, change it; on the SIM card and on the reader. */
@RunWith(RobolectricTestRunner.class)
public class PinJobTest {

	private int se; // the chooser's button of the SE in use

	@Before
	public void phone() throws Exception {
		AppUser.phone();
	}

	@After
	public void endProcess() throws Exception {
		AppUser.endProcess();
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
		Activity pin = firstStart(se);
		enter(pin, "123456", "123456");
		mainPage(pin);
		download("10150009"); // a card, so that the main page stays (with none it sends the user on to add one)

		pin = restart(se, R.string.label_a_inputpin_inputpin_title);
		enter(pin, "123457", "");
		assertShows(R.string.alert_message_pin_wrong_pin, 26881);
		click(DialogInterface.BUTTON_POSITIVE);
		enter(pin, "123456", "");
		Activity settings = settings(pin);

		settings = switchPin(settings, R.id.but_off, "123456");
		Activity main = restart(se, -1); // no PIN asked

		main.findViewById(R.id.but_setting).performClick();
		settings = menu(main, R.id.menu_action_settings);
		settings = switchPin(settings, R.id.but_on, "123456");
		pin = restart(se, R.string.label_a_inputpin_inputpin_title);
		enter(pin, "123456", "");
		settings = settings(pin);

		settings.findViewById(R.id.but_changepin).performClick();
		Activity change = AppHost.next(settings);
		assertEquals(ChangePinActivity.class, change.getClass());
		changePin(change, "123456", "222222", "333333");
		assertEquals(change.getString(R.string.alert_message_pin_not_equals_confirmpin), text(change, R.id.tv_notemsg));
		changePin(change, "123456", "222222", "222222");
		settings = AppHost.next(change);
		assertEquals(settings.getString(R.string.alert_message_change_pin_successful), text(settings, R.id.tv_notemsg));

		pin = restart(se, R.string.label_a_inputpin_inputpin_title);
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
		Activity pin = firstStart(se);
		enter(pin, "123456", "");
		assertShows(R.string.alert_message_pin_or_confirmpin_empty);
		click(DialogInterface.BUTTON_POSITIVE);
		enter(pin, "123456", "123457");
		assertShows(R.string.alert_message_pin_not_equals_confirmpin);
		click(DialogInterface.BUTTON_POSITIVE);
		enter(pin, "12345", "12345");
		assertShows(R.string.alert_message_pin_invalid_format, 49159);
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(pin.getString(R.string.label_a_inputpin_createpin_title), text(pin, R.id.tv_inputpin_content_title));
		enter(pin, "123456", "123456");
		mainPage(pin);

		pin = restart(se, R.string.label_a_inputpin_inputpin_title);
		for (int i = 0; i < 3; i++) {
			enter(pin, "123457", "");
			assertShows(R.string.alert_message_pin_wrong_pin, 26881);
			click(DialogInterface.BUTTON_POSITIVE);
		}
		assertShows(R.string.alert_message_wallet_init_not_allowed, 40964);
	}

	private static void changePin(Activity change, String old, String pin, String confirm) throws Exception {
		((TextView) change.findViewById(R.id.et_inputoldpin)).setText(old);
		((TextView) change.findViewById(R.id.et_inputnewpin)).setText(pin);
		((TextView) change.findViewById(R.id.et_inputconfirmpin)).setText(confirm);
		change.findViewById(R.id.but_confirm).performClick();
	}

	/** Turns the PIN off or on in the settings, confirmed with {@code pin} on the PIN page; back on the settings. */
	private static Activity switchPin(Activity settings, int button, String pin) throws Exception {
		settings.findViewById(button).performClick();
		Activity page = pinPage(settings, R.string.label_a_inputpin_inputpin_title);
		enter(page, pin, "");
		settings = AppHost.next(page);
		assertEquals(IPaySettingActivity.class, settings.getClass());
		assertEquals(settings.getString(R.string.alert_message_change_pin_status_successful), text(settings, R.id.tv_notemsg));
		return settings;
	}

	private static void mainPage(Activity pin) throws Exception {
		assertEquals(MainIPayActivity.class, nextPage(pin));
	}

	/** Settings, from the gear of the main page that follows {@code pin} (before an empty card list sends the user on). */
	private static Activity settings(Activity pin) throws Exception {
		Activity main = AppHost.next(pin);
		assertEquals(MainIPayActivity.class, main.getClass());
		main.findViewById(R.id.but_setting).performClick();
		Activity settings = menu(main, R.id.menu_action_settings);
		assertEquals(IPaySettingActivity.class, settings.getClass());
		return settings;
	}

	/** The page that {@code page} starts (taken, as Android would start it). */
	private static Class<?> nextPage(Activity page) throws Exception {
		AppHost.runUntil("a page started", () -> shadowOf(page).peekNextStartedActivity() != null);
		return shadowOf(shadowOf(page).getNextStartedActivity()).getIntentClass();
	}
}
