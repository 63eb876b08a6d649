/*
 * Checks under Robolectric that the first launch of LaucherActivity opens a dialog that asks which
 * secure element to use, titled with the set-SE-type string and showing both the SIM and the
 * reader button.
 */
package com.bea.ipay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.belvelio.app.ipay.R;
import com.belvelio.app.ipay.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaucherActivityTest {

	@Test
	public void firstStartShowsTheSecureElementChooser() {
		LaucherActivity activity = Robolectric.buildActivity(LaucherActivity.class).setup().get();
		// The dialog is shown through the main looper, so idling it runs those posted steps before
		// the latest dialog is read.
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(chooser.isShowing());
		assertEquals(activity.getString(R.string.alert_title_set_se_type), shadowOf(chooser).getTitle());
		assertEquals(View.VISIBLE, chooser.findViewById(R.id.but_uicc).getVisibility());
		assertEquals(View.VISIBLE, chooser.findViewById(R.id.but_copni).getVisibility());
	}

	@After
	public void endProcess() throws Exception {
		// Ends the app's process after each test, so the next test launches it again.
		AppHost.endProcess();
	}
}
