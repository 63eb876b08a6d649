/*
 * Tests start-up: Syvovex.setWalletProperties reads two properties texts served as raw resources,
 * and the results are checked in WalletParamDao, ServiceDetailsDao and the WalletInfo singleton.
 * withRawFiles builds a ContextWrapper whose Resources return the given text for each raw id, so
 * no real resource files are needed. The third test registers a receiver for the combined
 * registration action. It then sends JWAS_REG_FINISHED broadcasts and drains the main looper,
 * expecting each one to be relayed once with its extras. WalletInfo is a process-wide singleton,
 * so the values the tests assert on are shared state rather than per-test state.
 */
package com.syvovex.wallet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import com.syvovex.wallet.cache.ServiceDetailsDao;
import com.syvovex.wallet.cache.WalletParamDao;
import com.syvovex.wallet.domain.ServiceDetails;
import com.syvovex.wallet.object.domain.WalletInfo;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Start-up: the wallet settings and the service list loaded from their properties files, and the
 * end of the wallet-server registration announced to the launcher page.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletSettingsTest {

    /**
     * Fake raw resource ids; withRawFiles compares only against WALLET, so any id other than 1 is
     * answered with the service text.
     */
    private static final int WALLET = 1;
    private static final int SERVICE = 2;

    /** A context whose raw resources WALLET and SERVICE are the given properties texts. */
    private static Context withRawFiles(final String wallet, final String service) {
        final Context base = RuntimeEnvironment.getApplication();
        final Resources res = base.getResources();
        // The subclass reuses the application's assets, display metrics and configuration, so only
        // openRawResource behaves differently from the real Resources.
        final Resources raw = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                String text = id == WALLET ? wallet : service;
                // Each call opens a fresh stream over the text, so the same id can be read more
                // than once.
                return new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1));
            }
        };
        // Everything except getResources is delegated to the application context, so the DAOs
        // opened from this context use the application's databases.
        return new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return raw;
            }
        };
    }

    @Test
    public void settingsGoIntoTheParameterTableAndTheIdleTimeoutIsReadBack() {
        Context context = withRawFiles(
                "bank_code=0123\nwallet_idle_timeout=30\njson_access_code=c2VjcmV0\n"
                        + "jwas_register_url=http://127.0.0.1:8080/jwas/register\n",
                "num_of_service=0\n");
        // The property keys are stored under other parameter names: bank_code becomes bankCode,
        // wallet_idle_timeout becomes walletIdleTimeout and jwas_register_url becomes
        // JWAS_GCM_REG_URL, while json_access_code is checked only in WalletInfo.
        Syvovex.setWalletProperties(context, WALLET, SERVICE);

        WalletParamDao params = WalletParamDao.getInstance(context);
        assertEquals("30", params.getByName("walletIdleTimeout").getParamValue());
        assertEquals("0123", params.getByName("bankCode").getParamValue());
        assertEquals("http://127.0.0.1:8080/jwas/register", params.getByName("JWAS_GCM_REG_URL").getParamValue());
        // The stored string "30" is also read back as the int 30 in WalletInfo.
        assertEquals(30, WalletInfo.getInstance().getWalletIdleTimeout());
        assertEquals("c2VjcmV0", WalletInfo.getInstance().getJwasPasscode());
    }

    @Test
    public void serviceListIsLoadedAndMalformedEntriesAreSkipped() {
        // num_of_service is 3, but service_2 has two comma-separated fields where the others have
        // seven, so only two services are expected to be stored.
        Context context = withRawFiles("bank_code=0123\nwallet_idle_timeout=15\njson_access_code=c2VjcmV0\n",
                "num_of_service=3\n"
                        + "service_1=Gold,A0000000041010AA,1,bea_401_card,00000001,1.0,Gold Card\n"
                        + "service_2=broken,A0000000031010\n"
                        + "service_3=Blue,A0000000031010BB,0,bea_402_card,00000002,2.1,Blue Card\n");
        Syvovex.setWalletProperties(context, WALLET, SERVICE);

        List<ServiceDetails> services = ServiceDetailsDao.getInstance(context).getAllServices();
        assertEquals(2, services.size());
        // Lookup is by the fifth field; the second field is the AID, the third the payment type,
        // the sixth the version and the seventh the name.
        ServiceDetails blue = ServiceDetailsDao.getInstance(context).getServiceByServiceId("00000002");
        assertEquals("A0000000031010BB", blue.getAid());
        assertEquals(0, blue.getPaymentType().intValue());
        assertEquals("Blue Card", blue.getServiceName());
        assertEquals("2.1", blue.getServiceVersion());
    }

    @Test
    public void endOfServerRegistrationIsAnnouncedAsTheCombinedBroadcast() {
        Context context = withRawFiles("bank_code=0123\nwallet_idle_timeout=15\njson_access_code=c2VjcmV0\n",
                "num_of_service=0\n");
        Syvovex.setWalletProperties(context, WALLET, SERVICE);
        // The Syvovex instance is created after the properties are set and before any broadcast is
        // sent.
        Syvovex.getInstance(context);
        final List<Intent> announced = new ArrayList<Intent>();
        // The receiver listens only for the combined action, so the JWAS_REG_FINISHED broadcasts
        // sent below are not collected here themselves.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                announced.add(intent);
            }
        }, new IntentFilter("com.syvovex.wallet.gcm.actions_GCM_AND_JWAS_REG_FINISHED"));

        // A failed registration; both the success flag and resultCode are expected to be copied
        // onto the combined broadcast.
        context.sendBroadcast(new Intent("com.syvovex.wallet.gcm.actions_JWAS_REG_FINISHED")
                .putExtra("isRegistrationSuccess", false).putExtra("resultCode", 53266));
        // Robolectric queues broadcast delivery on the main looper, so it must be idled before the
        // list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, announced.size());
        assertFalse(announced.get(0).getBooleanExtra("isRegistrationSuccess", true));
        assertEquals(53266, announced.get(0).getIntExtra("resultCode", 0));
        assertFalse(WalletInfo.getInstance().isRegIdValid());

        // A successful registration carries no resultCode; it must add a second announcement and
        // turn isRegIdValid true.
        context.sendBroadcast(new Intent("com.syvovex.wallet.gcm.actions_JWAS_REG_FINISHED")
                .putExtra("isRegistrationSuccess", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, announced.size());
        assertTrue(announced.get(1).getBooleanExtra("isRegistrationSuccess", false));
        assertTrue(WalletInfo.getInstance().isRegIdValid());
    }
}
