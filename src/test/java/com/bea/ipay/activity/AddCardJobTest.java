/*
 * Drives the add-card flow end to end under Robolectric against the simulated TSM server and
 * secure element. A first start with the SIM or reader choice leads to the registration page; the
 * card info number, then the activation code, lead to the download page. The tests also check the
 * card on the main page, the messages for empty fields, a refused code and an unreachable TSM, and
 * downloads stopped by leaving the page. Each test runs between AppUser.phone() and
 * AppUser.endProcess(). A stopped download is staged by an EmulatedReader card that holds back a
 * chosen command on a latch until the page has been left.
 */
package com.bea.ipay.activity;

import static com.bea.ipay.activity.AppUser.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bea.ipay.BaseActivity;
import com.belvelio.app.ipay.AppHost;
import com.belvelio.app.ipay.R;
import com.calnelio.tsm.agentlibrary.apdu.AgentSession;
import com.quadedor.copni.audio.EmulatedReader;
import com.syvovex.wallet.cache.ServiceDetailsDao;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Hex;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import simulator.SimulatedSecureElement;
import simulator.TsmServer;

/** Adding a card: card info number → activation code → download, on both SE choices; the screens' checks; a stopped download. */
@RunWith(RobolectricTestRunner.class)
public class AddCardJobTest {

	/** Card info number 001401 is service 10150003 of res/raw/service: Visa Classic, face bea_401_card. */
	private static final String CARD_INFO = "001401";
	/**
	 * The card instance's AID. Whether a logical channel to it opens (above 0, or -1) tells
	 * whether a download installed the card.
	 */
	private static final String AID = "A0000004745649534101";

	@Before
	public void phone() throws Exception {
		AppUser.phone();
	}

	@After
	public void endProcess() throws Exception {
		AppUser.endProcess();
	}

	@Test
	public void simCardDownloadShowsTheCardOnTheMainPage() throws Exception {
		assertCardOnMainPage(download(registrationPage(R.id.but_uicc), "123456"));
	}

	@Test
	public void readerDownloadShowsTheCardOnTheMainPage() throws Exception {
		assertCardOnMainPage(download(registrationPage(R.id.but_copni), "123456"));
	}

	@Test
	public void emptyFieldsShowTheirMessages() throws Exception {
		Activity registration = registrationPage(R.id.but_uicc);
		registration.findViewById(R.id.but_confirm).performClick();
		assertShows(R.string.alert_message_no_card_find);
		click(DialogInterface.BUTTON_POSITIVE);

		Activity activation = activationPage(registration);
		activation.findViewById(R.id.but_confirm).performClick();
		assertShows(R.string.alert_message_activity_code_smaller_six);
		// With no code typed, the app stays on the activation page after the message.
		assertEquals(ServiceActivationActivity.class, AppHost.follow(activation).getClass());
	}

	@Test
	public void refusedActivationCodeShowsItsMessage() throws Exception {
		Activity page = download(registrationPage(R.id.but_uicc), "12345A");
		assertEquals(ServiceDownloadActivity.class, page.getClass());
		// The note joins the invalid-code message with result code 53271, and no channel opens, so
		// nothing was installed.
		assertEquals(BaseActivity.combineResultCode(page.getString(R.string.alert_message_invalid_activation_code), 53271), text(page, R.id.tv_note));
		assertEquals(-1, SimulatedSecureElement.get().openLogicalChannel(Hex.decodeHex(AID.toCharArray())));
	}

	@Test
	public void tsmNotReachableShowsItsMessage() throws Exception {
		Activity registration = registrationPage(R.id.but_uicc);
		// The TSM stops only after the registration page is reached, so the earlier steps still
		// work and only the download fails, with result code 1.
		TsmServer.stop();
		Activity page = download(registration, "123456");
		assertEquals(BaseActivity.combineResultCode(page.getString(R.string.alert_message_network_not_available), 1), text(page, R.id.tv_note));
	}

	@Test
	public void downloadStoppedByLeavingThePageLeavesNoCard() throws Exception {
		Activity page = leaveTheDownloadAt("00A4040008A000000151000000"); // the script's first command
		assertEquals(-1, SimulatedSecureElement.get().openLogicalChannel(Hex.decodeHex(AID.toCharArray())));
		// The service's record stays, but with a null status, so the app records no downloaded
		// card.
		assertNull(ServiceDetailsDao.getInstance(page).getServiceByServiceId("10150003").getServiceStatus());
	}

	@Test
	public void readerDownloadStoppedInsideTheScriptIsRepeatedWhenThePageIsBackAndTheCardArrives() throws Exception {
		Activity page = leaveTheDownloadAt("80E62000"); // the instance is installed, not yet personalised
		// The reader card set in leaveTheDownloadAt stays in place, and both latches are already
		// at zero, so the repeated script is answered without a pause.
		AppHost.comeBack(page); // the page starts the download again
		awaitDownloadEnd(page);
		assertCardOnMainPage(page);
	}

	/** A reader download whose card answers {@code command} only once the page was left; returns the page when the stopped session ended. */
	private static Activity leaveTheDownloadAt(String command) throws Exception {
		Activity activation = activationPage(registrationPage(R.id.but_copni));
		type(activation, R.id.et_inputactcode, "123456");
		// atCommand tells the test that the command arrived; left holds the reader's thread until
		// the page has been left.
		CountDownLatch atCommand = new CountDownLatch(1), left = new CountDownLatch(1);
		EmulatedReader.setCard(apdu -> {
			// Only the first matching command is held, because atCommand's count is zero
			// afterwards. The hex is upper-cased to match the command strings.
			if (atCommand.getCount() > 0 && Hex.encodeHexString(apdu).toUpperCase().startsWith(command)) {
				atCommand.countDown();
				await(left);
			}
			// Every command, including the held one once released, is answered by the simulated
			// secure element.
			return SimulatedSecureElement.get().transmit(apdu);
		});
		activation.findViewById(R.id.but_confirm).performClick();
		Activity page = AppHost.next(activation);
		// The steps must run in this order: the command arrives, the page is left, the worker
		// flags the abort, and only then is the card released. Releasing earlier would let the
		// command be answered before the stop took effect.
		AppHost.runUntil("the admin script's command " + command, () -> atCommand.getCount() == 0);
		AppHost.leave(page);
		// The session's worker object, read by reflection from the AgentSession singleton.
		Object session = ReflectionHelpers.getField(AgentSession.getInstance(), "worker");
		AppHost.runUntil("the session aborted", () -> ReflectionHelpers.<Boolean>getField(session, "abortRequested")); // a second after the stop
		left.countDown();
		AppHost.runUntil("the end of the session", () -> !ReflectionHelpers.<Boolean>callInstanceMethod(session, "isRunning"));
		return page;
	}

	private static void await(CountDownLatch latch) {
		try {
			// If the wait times out after two minutes, the card answers anyway; the result of
			// await is not checked.
			latch.await(2, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			// Puts the interrupt flag back, so the interruption is not lost.
			Thread.currentThread().interrupt();
		}
	}

	/** From the launcher on a fresh install through the SE choice and PIN creation to the registration page. */
	private static Activity registrationPage(int seButton) throws Exception {
		Activity registration = AppHost.next(createPin(firstStart(seButton))); // no card yet
		assertEquals(ServiceRegistrationActivity.class, registration.getClass());
		// Waits until no dialog covers the registration page before the caller types into it.
		AppHost.runUntil("the registration page's cards", () -> !shows());
		return registration;
	}

	private static Activity activationPage(Activity registration) throws Exception {
		type(registration, R.id.et_inputverifcode, CARD_INFO);
		registration.findViewById(R.id.but_confirm).performClick();
		return AppHost.next(registration);
	}

	/** Enters the card info number and the activation code; returns the download page when the download ended. */
	static Activity download(Activity registration, String activationCode) throws Exception {
		Activity activation = activationPage(registration);
		type(activation, R.id.et_inputactcode, activationCode);
		activation.findViewById(R.id.but_confirm).performClick();
		Activity page = AppHost.next(activation);
		awaitDownloadEnd(page);
		return page;
	}

	private static void awaitDownloadEnd(Activity page) throws Exception {
		String back = page.getString(R.string.button_label_back);
		// The download has ended once the stop button shows the "Back" label and is visible.
		AppHost.runUntil("the end of the download", () -> back.equals(text(page, R.id.btn_stop)) && page.findViewById(R.id.btn_stop).isShown());
	}

	private static void assertCardOnMainPage(Activity page) throws Exception {
		// Success means the completed status note and a channel that opens to the installed
		// instance.
		assertEquals(page.getString(R.string.label_a_service_registration_download_status_completed), text(page, R.id.tv_note));
		assertTrue(SimulatedSecureElement.get().openLogicalChannel(Hex.decodeHex(AID.toCharArray())) > 0);
		page.findViewById(R.id.btn_stop).performClick(); // now "Back"
		Activity main = cardsShown(AppHost.next(page));
		assertEquals(MainIPayActivity.class, main.getClass());
		ViewPager pager = (ViewPager) main.findViewById(R.id.vp_cardlist_pager);
		// Exactly one card in the pager, showing the Visa Classic face of service 10150003.
		assertEquals(1, pager.getAdapter().getCount());
		ImageView face = (ImageView) pager.findViewById(R.id.imgv_card);
		assertEquals(R.drawable.bea_401_card, shadowOf(face.getDrawable()).getCreatedFromResId());
	}

	/**
	 * Sets the field's text directly, without key events.
	 */
	private static void type(Activity screen, int field, String text) {
		((TextView) screen.findViewById(field)).setText(text);
	}
}
