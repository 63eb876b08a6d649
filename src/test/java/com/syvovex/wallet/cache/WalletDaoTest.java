/*
 * Tests two DAOs over the wallet database, which a fresh WalletDbInitializer sets up before each
 * test. WalletParamDao keeps one row per parameter name and rejects null values.
 * SavedServiceDbHelper stores saved services keyed by service id and supports existence checks,
 * date updates and deletes by that id.
 */
package com.syvovex.wallet.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.syvovex.wallet.domain.SavedService;
import com.syvovex.wallet.domain.WalletParam;
import java.util.Date;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the wallet database's tables (walletDb.db). */
@RunWith(RobolectricTestRunner.class)
public class WalletDaoTest {

    private Context context;

    @Before
    public void createDatabase() {
        context = RuntimeEnvironment.getApplication();
        // The initializer is constructed only for its side effect; the object itself is discarded.
        new WalletDbInitializer(context);
    }

    @Test
    public void parameterIsStoredOncePerNameAndNeverWithoutValue() {
        WalletParamDao dao = WalletParamDao.getInstance(context);
        // Saving the same name twice must leave one row with the later value, "zh-TW".
        dao.saveWalletParam("language", "en-US");
        dao.saveWalletParam("language", "zh-TW");
        // add returns -1 for a null value and stores no row, which getByName confirms by returning
        // null.
        assertEquals(-1, dao.add("walletIdleTimeout", null));

        List<WalletParam> all = dao.getAll();
        assertEquals(1, all.size());
        assertEquals("language", all.get(0).getParamName());
        assertEquals("zh-TW", all.get(0).getParamValue());
        assertNull(dao.getByName("walletIdleTimeout"));
    }

    @Test
    public void savedServiceIsFoundByItsServiceIdUntilDeleted() {
        SavedServiceDbHelper dao = SavedServiceDbHelper.getInstance(context);
        SavedService service = new SavedService();
        service.setServiceId("00000001");
        // The epoch date makes the refreshed creation date checkable: after the update it must be
        // later than Date(0).
        service.setCreationDate(new Date(0));
        dao.insertService(service);

        assertTrue(dao.isSavedServiceExist("00000001"));
        assertFalse(dao.isSavedServiceExist("00000002"));
        // Both the update and the delete report one affected row for the single stored service.
        assertEquals(1, dao.updateCreationDateByServiceId("00000001"));
        assertTrue(dao.getAllSavedServices().get(0).getCreationDate().after(new Date(0)));
        assertEquals(1, dao.deleteByServiceId("00000001"));
        assertFalse(dao.isSavedServiceExist("00000001"));
    }
}
