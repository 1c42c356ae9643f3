package com.ixvatro.MdvCompanion.fragments;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ListView;

import com.ixvatro.MdvCompanion.AppStartTest;
import com.ixvatro.MdvCompanion.Companion4Activity;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.ui.SidebarAdapter;
import com.ixvatro.MdvCompanion.ui.SidebarMenuItem;
import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.map.layer.RotatableLayer;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.EfaStandIn;
import com.ixvatro.efa.ShadowSaxXml;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ui.views.trip.TripView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertTrue;

/** The trip pages: planning, details, navigation, sharing and saved trips. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSaxXml.class)
public class TripPagesTest {

    private Companion4Activity activity;

    @BeforeClass
    public static void server() {
        AppStartTest.startServer();
    }

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Companion4Activity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private MdvFragment open(String labelKey) {
        ListView sidebar = activity.findViewById(R.id.left_sidebar);
        SidebarAdapter adapter = (SidebarAdapter) sidebar.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof SidebarMenuItem && labelKey.equals(((SidebarMenuItem) adapter.getItem(i)).getLabelKey())) {
                sidebar.performItemClick(null, i, i);
                activity.sidebarToggle.onDrawerClosed(sidebar);
                ShadowLooper.idleMainLooper();
                return activity.getCurrentFragment();
            }
        }
        throw new AssertionError(labelKey);
    }

    private static Odv stop(String name, String id) {
        Odv odv = new Odv();
        odv.setAsStop(name, id);
        return odv;
    }

    /** Plans Westend - Nordfriedhof on the trip page and opens the first result's details. */
    private DetailsFragment planAndOpenDetails() throws InterruptedException {
        GlobalDataManager.getInstance().saveGlobalValue("Origin", stop("Westend", "1005"));
        GlobalDataManager.getInstance().saveGlobalValue("Destination", stop("Nordfriedhof", "1003"));
        GlobalDataManager.getInstance().saveGlobalValue("DateTime", EfaStandIn.today(7, 55));
        open("Sidebar.Trips");
        LinearLayout results = activity.findViewById(R.id.content_list);
        for (int i = 0; i < 200 && results.getChildCount() == 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(results.getChildCount() > 0);
        TextView ticket = results.getChildAt(0).findViewById(R.id.trip_view_ticket_info);
        assertTrue(ticket.getText().length() > 0);
        results.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        return (DetailsFragment) activity.getCurrentFragment();
    }

    @Test
    public void planATripAndSeeItsDetailsOnTheMap() throws InterruptedException {
        DetailsFragment details = planAndOpenDetails();
        Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
        ViewGroup header = details.getView().findViewById(R.id.bottom_sheet_header);
        assertTrue(((TripView) header.getChildAt(0)).getTrip() == trip);
        MapSurfaceView map = details.getView().findViewById(R.id.map_view);
        boolean drawn = false;
        for (RotatableLayer layer : map.getLayers()) {
            drawn |= layer instanceof PointLayer && ((PointLayer) layer).containsPoint(trip.getOrigin());
        }
        assertTrue(drawn);
    }
}
