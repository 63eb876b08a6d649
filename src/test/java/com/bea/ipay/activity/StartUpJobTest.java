/*
 * Drives the app's first start through each SE choice, checking both the success path and the
 * error dialogs. Each test begins with AppUser.phone() and ends with AppUser.endProcess(). The
 * success tests check that the simulated wallet server holds the phone's registration, then
 * restart with the same choice and expect the PIN input title. Each failure test takes one thing
 * away before the start: the headset, the wallet applet, the servers, or the same SIM.
 */
package com.bea.ipay.activity;

import static com.bea.ipay.activity.AppUser.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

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

import com.quadedor.copni.audio.EmulatedReader;

import simulator.WalletServer;

/** The start-up job: from the launcher on a fresh install, through the SE choice and its checks, to the PIN page. */
@RunWith(RobolectricTestRunner.class)
public class StartUpJobTest {

	@Before
	public void phone() throws Exception {
		AppUser.phone();
	}

	@After
	public void endProcess() throws Exception {
		AppUser.endProcess();
	}

	@Test
	public void simCardStartsInCreateModeAndLaterInVerifyMode() throws Exception {
		// The first start hands back an activity that createPin then works on; the restart
		// afterwards expects the PIN input title.
		Activity pin = firstStart(R.id.but_uicc);
		assertRegistered();
		createPin(pin);
		restart(R.id.but_uicc, R.string.label_a_inputpin_inputpin_title);
	}

	@Test
	public void readerStartsInCreateModeAndLaterInVerifyMode() throws Exception {
		Activity pin = firstStart(R.id.but_copni);
		assertRegistered();
		createPin(pin);
		restart(R.id.but_copni, R.string.label_a_inputpin_inputpin_title);
	}

	@Test
	public void readerUnpluggedShowsItsDialog() throws Exception {
		// A sticky headset broadcast with state 0 and microphone 0 tells the app no headset is
		// plugged, before it starts.
		AppHost.setHeadset(RuntimeEnvironment.getApplication(), false);
		start();
		choose(R.id.but_copni);
		assertShows(R.string.alert_message_oti_not_pugged_error);
	}

	@Test
	public void cardWithoutTheWalletShowsItsDialog() throws Exception {
		// Every command the app sends to the emulated card gets back the same two status bytes.
		EmulatedReader.setCard(apdu -> new byte[] {0x6A, (byte) 0x82}); // no applet found
		start();
		choose(R.id.but_copni);
		assertShows(R.string.alert_message_wallet_error, 49187);
	}

	@Test
	public void walletServerNotReachableShowsItsDialog() throws Exception {
		// The wallet, TSM and counter-reset servers all stop, so the SIM choice has nothing to
		// connect to.
		AppHost.stopServers();
		start();
		choose(R.id.but_uicc);
		assertShows(R.string.alert_message_error_connectingserver);
	}

	@Test
	public void anotherSimCardShowsItsDialog() throws Exception {
		firstStart(R.id.but_uicc);

		// Ending the process keeps files, databases and preferences, so the next start meets
		// stored state from the first start alongside a SIM serial number that no longer equals
		// the simulated secure element's ICCID that prepare set.
		AppHost.endProcess();
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("8900000000000000018");
		start();
		assertShows(R.string.alert_message_se_id_invalid);
	}

	private static void assertRegistered() {
		// The wallet is looked up by the SE id held in WalletInfo; the server must have one whose
		// regId equals the app's GCM registration id.
		WalletServer.Wallet wallet = WalletServer.getWallet(WalletInfo.getInstance().getSeId());
		assertNotNull(wallet);
		assertEquals(GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication()), wallet.regId);
	}
}
