package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.util.ConfigManager;
import de.norlalin.htd.android.lib.util.TicketEntry;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/** The HTD library's jobs through HTDActivity, against the dataportal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HtdJobsTest {

    @Before
    public void pointAtStandIn() {
        String url = StandInServer.start().baseUrl() + "/portals/dataportal";
        RuntimeEnvironment.getApplication().getSharedPreferences("HTD", Context.MODE_PRIVATE).edit()
                .putString("serverUrl", url).commit();
    }

    private HTDActivity start() {
        ActivityController<HTDActivity> c = Robolectric.buildActivity(HTDActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    private Fragment current(HTDActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.main_view_group);
    }

    /** Runs the main looper until the condition holds (background requests answer meanwhile). */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not reached");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Region 42 chosen in the region list: its tariff is downloaded and home is shown. */
    private HTDActivity startWithRegion() {
        HTDActivity a = start();
        ListView list = (ListView) a.findViewById(R.id.main_listview);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((TicketEntry) list.getAdapter().getItem(i)).getCount() == 42)
                list.performItemClick(null, i, i);
        }
        await(() -> current(a) instanceof MainMenuFragment);
        return a;
    }

    @Test
    public void firstStartOffersTheServersRegions() {
        HTDActivity a = start();
        assertTrue(current(a) instanceof RegionSelectFragment);
        ListView list = (ListView) a.findViewById(R.id.main_listview);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals(2, TicketDatabaseHelper.getInstance(a).getTarife().size());
    }

    @Test
    public void regionSelectionLoadsItsTariffAndShowsHome() {
        HTDActivity a = startWithRegion();
        assertEquals("Verbund Nord", ConfigManager.getInstance(a).getConfigName());
        assertEquals(42, a.getSharedPreferences("HTD", 0).getInt("ACTIVE_KVP", -1));
        assertTrue(((ListView) a.findViewById(R.id.main_listview)).getAdapter().getCount() > 3);
    }
}
