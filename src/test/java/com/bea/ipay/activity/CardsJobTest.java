package com.bea.ipay.activity;

import static com.bea.ipay.activity.AppUser.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvelio.app.ipay.AppHost;
import com.belvelio.app.ipay.R;
import com.bea.wallet.unit.WalletCreditCardController;
import com.syvovex.util.HexCodec;
import com.syvovex.wallet.api.Syvovex;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import simulator.SimulatedSecureElement;

/**
 * The cards on the main page with two cards downloaded: the pager, the default card, the card detail page, the
 * transaction history, and the sync in settings; on the SIM path and the reader path.
 */
@RunWith(RobolectricTestRunner.class)
public class CardsJobTest {

	private static final String VISA = "A0000004745649534101";

	@Before
	public void phone() throws Exception {
		AppUser.phone();
	}

	@After
	public void endProcess() throws Exception {
		AppUser.endProcess();
	}

	@Test
	public void simPathDefaultCardDetailAndHistory() throws Exception {
		Activity main = mainPageWithTwoCards(false);
		String unread = main.getString(R.string.label_f_cardlist_pagger_cardnotext) + " " + main.getString(R.string.str_default_card_num);
		assertEquals(Arrays.asList(unread + "|bea_401_card", unread + "|bea_504_card"), faces(main));
		assertTrue(defaults(pages(main)).contains(true));

		main = setSecondCardAsDefault(main);
		assertEquals(Collections.singletonList(Syvovex.getInstance(main).getDefaultCardAid()), ppse()); // what a terminal finds

		// The card's number and expiry are read through the payment applet's blank commands at download: the page
		// shows the code's placeholders for them; the history read ends in the same error and shows no rows.
		Activity detail = cardDetail(main);
		assertEquals(Arrays.asList(main.getString(R.string.str_default_card_num), main.getString(R.string.str_default_card_bankname),
				main.getString(R.string.str_default_card_expiry_date), main.getString(R.string.str_default_card_hotline)), rows(detail));
		Activity history = history(detail);
		assertEquals(0, ((ViewGroup) history.findViewById(R.id.lv_transhistory)).getChildCount());
	}

	@Test
	public void readerPathDetailAndHistoryAsProvisioned() throws Exception {
		Activity main = mainPageWithTwoCards(true);
		String number = main.getString(R.string.label_f_cardlist_pagger_cardnotext) + " ";
		assertEquals(Arrays.asList(number + "0003|bea_401_card", number + "0009|bea_504_card"), faces(main));
		assertTrue(defaults(pages(main)).contains(true));
		main = setSecondCardAsDefault(main);
		tap(WalletCreditCardController.getSelectedCard().getCardAid(), 1250, 344);
		Activity detail = cardDetail(main);
		String expiry = LocalDate.now().plusYears(3).withDayOfMonth(1).plusMonths(1).minusDays(1).format(java.time.format.DateTimeFormatter.ofPattern("yyMMdd"));
		assertEquals(Arrays.asList("0003", "VISA CLASSIC", expiry + " (YYMMDD)", "+85220003000"), rows(detail));
		Activity history = history(detail);
		List<String> payments = texts((ViewGroup) history.findViewById(R.id.lv_transhistory));
		assertEquals(1, payments.size());
		assertTrue(payments.get(0), payments.get(0).endsWith("|HKD|12.50"));
	}

	@Test
	public void simPathSyncDropsACardRemovedFromTheSe() throws Exception {
		syncDropsACardRemovedFromTheSe(false);
	}

	@Test
	public void readerPathSyncDropsACardRemovedFromTheSe() throws Exception {
		syncDropsACardRemovedFromTheSe(true);
	}

	private static void syncDropsACardRemovedFromTheSe(boolean reader) throws Exception {
		Activity main = mainPageWithTwoCards(reader);
		delete(VISA);
		Activity settings = menu(main, R.id.menu_action_settings);
		settings.findViewById(R.id.but_syn_cards).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		String synced = settings.getString(R.string.alert_message_setting_sync_success);
		AppHost.runUntil("the sync's message", () -> synced.equals(ShadowToast.getTextOfLatestToast()));
		settings.onBackPressed();
		Activity after = cardsShown(AppHost.next(settings));
		AppHost.runUntil("one card left", () -> pages(after).size() == 1);
		assertTrue(pages(after).get(0), pages(after).get(0).contains("bea_504_card"));
	}

	/** Starts the app on a fresh install, downloads two cards to the SE from the PIN page, creates the PIN. */
	private static Activity mainPageWithTwoCards(boolean reader) throws Exception {
		Activity pin = firstStart(reader ? R.id.but_copni : R.id.but_uicc);
		download("10150003");
		download("10150009");
		Activity main = cardsShown(enterPin(pin));
		assertEquals(MainIPayActivity.class, main.getClass());
		AppHost.runUntil("the pager's two cards", () -> pages(main).size() == 2);
		return main;
	}

	/** Types the PIN (both fields, if the page asks twice), confirms, and returns the page the app goes to. */
	private static Activity enterPin(Activity pin) throws Exception {
		assertEquals(InputPinActivity.class, pin.getClass());
		return createPin(pin);
	}

	/** Swipes to the second card, taps the star, confirms, and enters the PIN. */
	private static Activity setSecondCardAsDefault(Activity main) throws Exception {
		List<String> before = pages(main);
		ViewPager pager = (ViewPager) main.findViewById(R.id.vp_cardlist_pager);
		String first = WalletCreditCardController.getSelectedCard().getCardAid();
		pager.setCurrentItem(1 - pager.getCurrentItem()); // the page the pager opened on shows the default card
		AppHost.runUntil("the other card selected", () -> !first.equals(WalletCreditCardController.getSelectedCard().getCardAid()));
		String aid = WalletCreditCardController.getSelectedCard().getCardAid();
		main.findViewById(R.id.but_defaultcard).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		Activity after = enterPin(AppHost.next(main));
		List<Boolean> swapped = Arrays.asList(!defaults(before).get(0), !defaults(before).get(1));
		AppHost.runUntil("the other card shown as the default", () -> swapped.equals(defaults(pages(after))) && !shows());
		assertEquals(aid, Syvovex.getInstance(after).getDefaultCardAid());
		return after;
	}

	static Activity cardDetail(Activity main) throws Exception {
		main.findViewById(R.id.but_card_details).performClick();
		Activity detail = enterPin(AppHost.next(main));
		assertEquals(CreditCardDetailActivity.class, detail.getClass());
		AppHost.runUntil("the card's details", () -> !shows());
		return detail;
	}

	/** Clicks the detail page's transaction history row. */
	static Activity history(Activity detail) throws Exception {
		ViewGroup rows = (ViewGroup) detail.findViewById(R.id.lv_carddetail);
		String title = detail.getString(R.string.label_a_creditcard_detail_transaction_history);
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (title.equals(((TextView) rows.getChildAt(i).findViewById(R.id.tv_row_title)).getText().toString())) {
				rows.getChildAt(i).performClick();
			}
		}
		Activity history = AppHost.next(detail);
		assertEquals(CreditCardTransactionHistoryActivity.class, history.getClass());
		AppHost.runUntil("the card's history", () -> !shows());
		return history;
	}

	/** The contents of the detail page's data rows (number, issuer, expiry, hotline). */
	private static List<String> rows(Activity detail) {
		ViewGroup rows = (ViewGroup) detail.findViewById(R.id.lv_carddetail);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < 4 && i < rows.getChildCount(); i++) {
			shown.add(((TextView) rows.getChildAt(i).findViewById(R.id.tv_row_content)).getText().toString());
		}
		return shown;
	}

	static List<String> texts(ViewGroup group) {
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof TextView) {
				shown.add(((TextView) v).getText().toString());
			} else if (v instanceof ViewGroup) {
				shown.add(String.join("|", texts((ViewGroup) v)));
			}
		}
		return shown;
	}

	/** What each page of the card pager shows, in page order: card number text, image, default label. */
	private static List<String> pages(Activity main) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.vp_cardlist_pager);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			int image = shadowOf(((ImageView) page.findViewById(R.id.imgv_card)).getDrawable()).getCreatedFromResId();
			shown.add(((TextView) page.findViewById(R.id.tv_cardno)).getText() + "|" + main.getResources().getResourceEntryName(image)
					+ (page.findViewById(R.id.tv_defaultcard).getVisibility() == View.VISIBLE ? "|default" : ""));
		}
		Collections.sort(shown, (a, b) -> a.substring(a.indexOf('|')).compareTo(b.substring(b.indexOf('|'))));
		return shown;
	}

	/** The pages without the default label. */
	private static List<String> faces(Activity main) {
		List<String> shown = new ArrayList<String>();
		for (String page : pages(main)) {
			shown.add(page.replace("|default", ""));
		}
		return shown;
	}

	/** Which of the pages shows the default label. */
	private static List<Boolean> defaults(List<String> pages) {
		List<Boolean> shown = new ArrayList<Boolean>();
		for (String page : pages) {
			shown.add(page.endsWith("|default"));
		}
		return shown;
	}

	/** The card AIDs that the SE's PPSE lists (SELECT 2PAY.SYS.DDF01, 4F of each 61 entry). */
	private static List<String> ppse() throws Exception {
		String fci = HexCodec.toHexString(apdu("00A404000E325041592E5359532E444446303100"));
		List<String> aids = new ArrayList<String>();
		java.util.regex.Matcher entry = java.util.regex.Pattern.compile("61..4F(..)").matcher(fci);
		for (int at = 0; entry.find(at); at = entry.end()) {
			aids.add(fci.substring(entry.end(), entry.end() + 2 * Integer.parseInt(entry.group(1), 16)));
		}
		return aids;
	}

	/** A terminal's tap with the card armed for it, as the payment page arms it. */
	private static void tap(String aid, long amount, int currency) throws Exception {
		apdu("00A40400" + String.format("%02X", aid.length() / 2) + aid);
		apdu("902D000000");
		assertTrue(SimulatedSecureElement.get().pay(aid, amount, currency));
	}

	/** The bank removes a card from the SE through the card manager. */
	private static void delete(String aid) throws Exception {
		apdu("00A4040008A000000151000000");
		String len = String.format("%02X", aid.length() / 2);
		assertEquals("009000", HexCodec.toHexString(apdu("80E40000" + String.format("%02X", aid.length() / 2 + 2) + "4F" + len + aid + "00")));
	}

	private static byte[] apdu(String hex) throws Exception {
		return SimulatedSecureElement.get().transmit(HexCodec.hexToBytes(hex));
	}
}
