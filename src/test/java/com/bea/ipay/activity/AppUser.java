package com.bea.ipay.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.bea.ipay.BaseActivity;
import com.belvelio.app.ipay.AppHost;
import com.belvelio.app.ipay.R;
import com.bea.wallet.unit.WalletCreditCardController;
import com.quadedor.copni.audio.EmulatedReader;
import com.syvovex.wallet.api.Syvovex;
import com.syvovex.wallet.object.listener.SyvovexNotificationListener;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import simulator.SimulatedSecureElement;

/** The user's steps that the job tests share, on the phone of AppHost. */
final class AppUser {

	static final String PIN = "123456";

	private AppUser() {
	}

	/** Before a test: a fresh SE, what the phone gives the app, the servers. */
	static void phone() throws Exception {
		SimulatedSecureElement.reset();
		AppHost.prepare(RuntimeEnvironment.getApplication());
		AppHost.startServers(RuntimeEnvironment.getApplication());
	}

	/** After a test: the servers stopped, the process ended, the reader's card, field and battery as they were. */
	static void endProcess() throws Exception {
		AppHost.stopServers();
		AppHost.endProcess();
		EmulatedReader.setCard(null);
		EmulatedReader.setTerminalField(false);
		EmulatedReader.setBatteryLow(false);
	}

	/** Launches the app from the home screen; the launcher. */
	static Activity start() throws Exception {
		return AppHost.launch(LaucherActivity.class);
	}

	/** Clicks the SE's button of the chooser and confirms the choice; on the reader also that the volume is up. */
	static void choose(int se) throws Exception {
		chooser(se).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		if (se == R.id.but_copni) {
			click(DialogInterface.BUTTON_POSITIVE); // the volume is up
		}
	}

	/** The SE chooser's button {@code se}, once the app shows the chooser. */
	static View chooser(int se) throws Exception {
		AppHost.runUntil("the SE chooser", () -> shows() && ShadowAlertDialog.getLatestAlertDialog().findViewById(se) != null);
		return ShadowAlertDialog.getLatestAlertDialog().findViewById(se);
	}

	/** Starts the app on a fresh install, chooses the SE and arrives at the PIN page that creates the PIN. */
	static Activity firstStart(int se) throws Exception {
		Activity launcher = start();
		choose(se);
		return pinPage(launcher, R.string.label_a_inputpin_createpin_title);
	}

	/** A later start in a new process, to the PIN page showing {@code title}; -1: past it to the main page. */
	static Activity restart(int se, int title) throws Exception {
		AppHost.endProcess();
		Activity launcher = start();
		if (se == R.id.but_copni) {
			click(DialogInterface.BUTTON_POSITIVE); // the volume is up
		}
		return pinPage(launcher, title);
	}

	static Activity pinPage(Activity from, int title) throws Exception {
		Activity page = AppHost.next(from); // after the start-up checks and the registration
		if (title == -1) {
			Activity main = AppHost.next(page); // the PIN is off: the PIN page goes on at once
			assertEquals(MainIPayActivity.class, main.getClass());
			return main;
		}
		assertEquals(page.getString(title), text(pinFields(page), R.id.tv_inputpin_content_title));
		return page;
	}

	/** The PIN page once it shows its fields. */
	static Activity pinFields(Activity page) throws Exception {
		assertEquals(InputPinActivity.class, page.getClass());
		AppHost.runUntil("the PIN page's fields", () -> page.findViewById(R.id.ll_inputpin_contentgroup).getVisibility() == View.VISIBLE);
		return page;
	}

	/** Types into the PIN page's fields, once no dialog covers it, and confirms. */
	static void enter(Activity pin, String first, String confirm) throws Exception {
		AppHost.runUntil("the PIN page free for input", () -> !shows());
		((TextView) pin.findViewById(R.id.et_inputpin)).setText(first);
		((TextView) pin.findViewById(R.id.et_inputconfirmpin)).setText(confirm);
		pin.findViewById(R.id.but_ok).performClick();
	}

	/** Types the PIN in both fields and confirms; the page the app goes to. */
	static Activity createPin(Activity pin) throws Exception {
		enter(pin, PIN, PIN);
		return AppHost.next(pin);
	}

	/** The card download as the download page asks the SDK for it, against the TSM stand-in. */
	static void download(String serviceId) throws Exception {
		final List<Integer> end = new ArrayList<Integer>();
		Syvovex.getInstance(RuntimeEnvironment.getApplication()).downloadCard(new SyvovexNotificationListener() {
			public void notifyProgress(int progress) {
			}

			public void notifyEnd(int code) {
				end.add(code);
			}
		}, null, serviceId, "1", PIN);
		AppHost.runUntil("the end of the download of " + serviceId, () -> !end.isEmpty());
		assertEquals("download " + serviceId, "[10]", end.toString());
	}

	/** The main page once its cards are loaded: a card selected and no dialog in front. */
	static Activity cardsShown(Activity main) throws Exception {
		AppHost.runUntil("the main page's cards", () -> WalletCreditCardController.getSelectedCard() != null && !shows());
		return main;
	}

	static Activity menu(Activity screen, int item) throws Exception {
		shadowOf(screen).clickMenuItem(item);
		return AppHost.next(screen);
	}

	/** Clicks the button {@code which} of the dialog in front, once the app shows one with that button. */
	static void click(int which) throws Exception {
		AppHost.runUntil("a dialog with button " + which, () -> shows() && ShadowAlertDialog.getLatestAlertDialog().getButton(which).isShown());
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		AppHost.run(0); // the app handles the click
	}

	/** Whether a dialog is in front. */
	static boolean shows() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing();
	}

	static void assertShows(int message) throws Exception {
		assertShows(message, -1);
	}

	/** The app comes to show a dialog with {@code message}, with the result {@code code} unless it is -1. */
	static void assertShows(int message, int code) throws Exception {
		String text = RuntimeEnvironment.getApplication().getString(message);
		String shown = code == -1 ? text : BaseActivity.combineResultCode(text, code);
		AppHost.runUntil("the dialog \"" + shown + "\"", () -> shows() && shown.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	static String text(Activity page, int view) {
		return ((TextView) page.findViewById(view)).getText().toString();
	}
}
