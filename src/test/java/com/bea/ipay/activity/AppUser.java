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
		Activity launcher = AppHost.launch(LaucherActivity.class);
		AppHost.run(200);
		return launcher;
	}

	/** Clicks the SE's button of the chooser and confirms the choice; on the reader also that the volume is up. */
	static void choose(int se) throws Exception {
		ShadowAlertDialog.getLatestAlertDialog().findViewById(se).performClick();
		AppHost.run(100);
		click(DialogInterface.BUTTON_POSITIVE);
		if (se == R.id.but_copni) {
			click(DialogInterface.BUTTON_POSITIVE); // the volume is up
		}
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

	static void enter(Activity pin, String first, String confirm) throws Exception {
		((TextView) pin.findViewById(R.id.et_inputpin)).setText(first);
		((TextView) pin.findViewById(R.id.et_inputconfirmpin)).setText(confirm);
		pin.findViewById(R.id.but_ok).performClick();
		AppHost.run(3000);
	}

	/** Types the PIN in both fields and confirms; the page the app goes to. */
	static Activity createPin(Activity pin) throws Exception {
		enter(pin, PIN, PIN);
		return AppHost.follow(pin);
	}

	/** The card download as the download page asks the SDK for it (issue 11), against the TSM stand-in. */
	static void download(String serviceId) throws Exception {
		final List<Integer> end = new ArrayList<Integer>();
		Syvovex.getInstance(RuntimeEnvironment.getApplication()).downloadCard(new SyvovexNotificationListener() {
			public void notifyProgress(int progress) {
			}

			public void notifyEnd(int code) {
				end.add(code);
			}
		}, null, serviceId, "1", PIN);
		for (int i = 0; i < 200 && end.isEmpty(); i++) {
			AppHost.run(100);
		}
		assertEquals("download " + serviceId, "[10]", end.toString());
	}

	static Activity menu(Activity screen, int item) throws Exception {
		shadowOf(screen).clickMenuItem(item);
		AppHost.run(500);
		return AppHost.follow(screen);
	}

	static void click(int which) throws Exception {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(which).performClick();
		AppHost.run(100);
	}

	static void assertShows(int message) {
		assertShows(message, -1);
	}

	/** The dialog in front shows {@code message}, with the result {@code code} unless it is -1. */
	static void assertShows(int message, int code) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		String text = RuntimeEnvironment.getApplication().getString(message);
		assertEquals(code == -1 ? text : BaseActivity.combineResultCode(text, code), shadowOf(dialog).getMessage().toString());
	}

	static String text(Activity page, int view) {
		return ((TextView) page.findViewById(view)).getText().toString();
	}
}
