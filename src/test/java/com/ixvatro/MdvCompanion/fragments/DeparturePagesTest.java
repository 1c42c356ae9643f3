package com.ixvatro.MdvCompanion.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.MapOverlay;
import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.map.layer.RotatableLayer;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.EfaStandIn;
import com.ixvatro.efa.ShadowSaxXml;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.LineStopSequence;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.departure.DepartureView;
import com.ixvatro.offline.data.DataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The departure pages: departures of a stop and their details, offline departures and offline stop search. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSaxXml.class, TripPagesTest.ShadowMapSurface.class })
public class DeparturePagesTest extends PageTestBase {

    /** Each test starts without the places (favourites and history) and the settings of another. */
    @Before
    @Override
    public void start() {
        super.start();
        ProfileManager profile = ProfileManager.getInstance();
        for (Odv last : new java.util.ArrayList<Odv>(profile.getLastOdvs())) profile.removeLastOdv(last);
        profile.clearFavoriteOdvs();
        profile.getCurrentEfaPrefs().edit().remove("exclMOT_2").remove("useRealtime").commit();
        profile.getEfaPreferences().edit().remove("useRealtime").commit();
    }

    /** The app of the next test starts on the page this one left, with its stop: each test leaves neither. */
    @After
    public void leave() {
        GlobalDataManager.getInstance().removeGlobalValue("Origin");
        GlobalDataManager.getInstance().removeGlobalValue("Destination");
        ProfileManager.getInstance().removeAppPreference("LastMajorTab");
        GlobalDataManager.getInstance().getFineListener().onProviderDisabled(LocationManager.GPS_PROVIDER); // nor a position
    }

    /**
     * The first departure row shown in the list, once the answer is in: the departures page stores it whole as
     * "Departures" (the offline page lists it whole at once), so none of it arrives in a later test.
     */
    private DepartureView firstDeparture(RecyclerView list) throws InterruptedException {
        boolean online = activity.getCurrentFragment() instanceof DepartureFragment2 && list.getId() == R.id.departures_recycler_view;
        for (int i = 0; i < 200; i++) {
            for (int c = 0; c < list.getChildCount() && (!online || GlobalDataManager.getInstance().hasGlobalValue("Departures")); c++) {
                if (list.getChildAt(c) instanceof DepartureView) return (DepartureView) list.getChildAt(c);
            }
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        throw new AssertionError("no departure shown");
    }

    /** Chooses the stop on the stop search (of the given class) that the page's input field opens. */
    private void chooseStop(Class<?> search, String name) throws InterruptedException {
        activity.findViewById(R.id.fromTextField).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(search.isInstance(activity.getCurrentFragment()));
        ((EditText) activity.findViewById(R.id.search_edit_text)).setText(name);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        RecyclerView found = activity.findViewById(R.id.odv_list);
        for (int i = 0; i < 200 && found.getChildCount() == 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, found.getAdapter().getItemCount());
        found.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens a departures page without a stop at this time, set once its disclaimer (offline) is accepted: the page may reset it. */
    private void openWithoutAStop(String page, long dateTime) {
        GlobalDataManager.getInstance().removeGlobalValue("Origin");
        open(page);
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing() && shown.findViewById(R.id.disclaimer_accept_button) != null) {
                shown.findViewById(R.id.disclaimer_accept_button).performClick();
            }
        }
        GlobalDataManager.getInstance().saveGlobalValue("DateTime", dateTime);
    }

    /** Tomorrow at 07:55: a run still ahead. */
    private static long tomorrow() {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTimeInMillis(EfaStandIn.today(7, 55));
        tomorrow.add(Calendar.DATE, 1);
        return tomorrow.getTimeInMillis();
    }

    @Test
    public void aTappedDepartureShowsItsLineAndRun() throws InterruptedException {
        openWithoutAStop("Sidebar.Departures", EfaStandIn.today(7, 55));
        chooseStop(OdvSuggestFragment2.class, "Westend");
        DepartureView row = firstDeparture((RecyclerView) activity.findViewById(R.id.departures_recycler_view));
        Departure departure = row.getDeparture();
        row.performClick();
        ShadowLooper.idleMainLooper();
        DetailsFragment details = (DetailsFragment) activity.getCurrentFragment();
        assertTrue(text(details.getView().findViewById(R.id.bottom_sheet_header)).contains("U1"));
        String run = text(details.getView().findViewById(R.id.bottom_sheet_content));
        assertTrue(run, run.contains("Hauptbahnhof") && run.contains("Ostbahnhof"));
        // the line's stops, asked for the map, replace the departure's line; once they are all in, the map marks the first
        MapSurfaceView map = details.getView().findViewById(R.id.map_view);
        for (int i = 0; i < 200 && !marksFirstStop(map, departure.getLine().getLineStopSequence()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(4, departure.getLine().getLineStopSequence().getStops().size());
    }

    /** Whether the map marks the first stop of the line (the request fills the line's stops one by one before). */
    private static boolean marksFirstStop(MapSurfaceView map, LineStopSequence line) {
        if (line == null || line.getStops().isEmpty()) return false;
        for (RotatableLayer layer : map.getLayers()) {
            if (!(layer instanceof PointLayer)) continue;
            for (PointLayer.InteractablePoint point : ((PointLayer) layer).getPoints()) {
                if (point.odv == line.getStops().get(0)) return true;
            }
        }
        return false;
    }

    /** A screenshot of the map with the position at this latitude, 70 m west of Marktplatz (on the map, zoomed to the stop at level 5): how many compass pixels each row holds. */
    private int[] compassRows(MapSurfaceView map, double latitude) {
        feed(latitude, 11.569);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // the map's heartbeat (every 3 s) takes the position
        Bitmap screen = drawn(map);
        Bitmap compass = ImageHelper.getBitmap(activity, "compass");
        int colour = compass.getPixel(compass.getWidth() / 2, compass.getHeight() / 2);
        int[] rows = new int[screen.getHeight()];
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < screen.getWidth(); x++) rows[y] += screen.getPixel(x, y) == colour ? 1 : 0;
        }
        return rows;
    }

    /** Today at 07:55, the departures page with this stop, and its first departure's details (their sheet down, as at first). */
    private void openFirstDepartureOf(String stop) throws InterruptedException {
        ProfileManager.getInstance().getAppPreferences().edit().remove("bottom_sheet_status").commit(); // the details keep the sheet's last state
        ReflectionHelpers.setStaticField(MainLoop.class, "instance", null); // an earlier test's loop lost its next beat with that test's looper
        openWithoutAStop("Sidebar.Departures", EfaStandIn.today(7, 55));
        chooseStop(OdvSuggestFragment2.class, stop);
        firstDeparture((RecyclerView) activity.findViewById(R.id.departures_recycler_view)).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The shown departure, once the map marks its line's first stop: the line's stops are in (their answer lands on the map, which a page left has stopped). */
    private Departure awaitLineOnMap() throws InterruptedException {
        Departure departure = (Departure) GlobalDataManager.getInstance().getGlobalValue("Departure");
        MapSurfaceView map = activity.findViewById(R.id.map_view);
        for (int i = 0; i < 200 && !marksFirstStop(map, departure.getLine().getLineStopSequence()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(marksFirstStop(map, departure.getLine().getLineStopSequence()));
        return departure;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPositionMovingNorthMovesUpTheDepartureMapWhereTheCompassAtHeadingZeroPoints() throws InterruptedException {
        openFirstDepartureOf("Marktplatz");
        MapSurfaceView map = activity.findViewById(R.id.map_view);
        int[] south = compassRows(map, 48.137), north = compassRows(map, 48.139);
        GlobalDataManager.getInstance().getFineListener().onProviderDisabled(LocationManager.GPS_PROVIDER); // no position for the next test
        int top = 0, bottom = north.length - 1, southTop = 0;
        while (north[top] == 0) top++;
        while (north[bottom] == 0) bottom--;
        while (south[southTop] == 0) southTop++;
        assertTrue(top + " " + southTop, top < southTop);
        // no heading yet (0): the compass's tip, its narrowest row, is at its top, where the map's north is
        assertTrue(north[top] < north[bottom]);
    }

    /** A departure's map bar opens the map; its position button centres it on the position at the interchange zoom level, and again on a new one. */
    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's screen
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theMapBarsMapCentresOnThePositionAndAgainOnANewOne() throws InterruptedException {
        openFirstDepartureOf("Hauptbahnhof");
        long now = SystemClock.uptimeMillis();
        activity.findViewById(R.id.map_bar).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        MapOverlay overlay = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mapBarController"), "mapOverlay");
        MapSurfaceView map = overlay.getMapView();
        Bitmap compass = ImageHelper.getBitmap(activity, "compass");
        for (double[] at : new double[][] { { 48.1620, 11.5850 }, { 48.1352, 11.5318 } }) { // Nordfriedhof, then near Westend
            feed(at[0], at[1]);
            overlay.findViewById(R.id.map_toolbar_rotation_button).performClick();
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // the map's heartbeat (every 3 s) hands the position to its layer
            Odv position = GlobalDataManager.getInstance().getCurrentOdv();
            assertEquals(5, map.getZoomlevel()); // AppConfig.Map_DefaultZoomlevelInterchange
            assertEquals(position.getCoordX(), map.getCenter().getCoordX(), 1);
            assertEquals(position.getCoordY(), map.getCenter().getCoordY(), 1);
            // on screen: the position's compass is drawn in the middle of the map
            assertEquals(compass.getPixel(compass.getWidth() / 2, compass.getHeight() / 2), drawn(map).getPixel(map.getWidth() / 2, map.getHeight() / 2));
        }
    }

    /** The bottom of a view on its window's screen. */
    private static int bottom(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return at[1] + v.getHeight();
    }

    /** A departure's details show its stops below it once the departure opens the sheet; From and Destination make its stop the trip page's origin or destination. */
    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's screen
    public void aDeparturesDetailsShowItsStopsAndItsStopBecomesTheTripsOriginOrDestination() throws InterruptedException {
        for (String end : new String[] { "Origin", "Destination" }) {
            openFirstDepartureOf("Westend");
            View sheet = activity.getCurrentFragment().getView();
            Odv stop = awaitLineOnMap().getDeparturePoint();
            tap(sheet.findViewById(R.id.departure_view_container));
            ViewGroup stops = sheet.findViewById(R.id.bottom_sheet_content);
            for (int i = 0; i < 200 && !text(stops).contains("Ostbahnhof"); i++) { // the departure's run, once its answer is in
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertTrue(text(stops), text(stops).contains("Ostbahnhof") && bottom(stops.getChildAt(stops.getChildCount() - 1)) <= sheet.getRootView().getHeight());
            tap(sheet.findViewById("Origin".equals(end) ? R.id.start_point : R.id.destination_point));
            assertTrue(activity.getCurrentFragment() instanceof TripFragment);
            assertSame(stop, GlobalDataManager.getInstance().getGlobalValue(end));
            // with both ends the trip page plans the trip: its answer (a dialog) is awaited, as after the test it would be shown while the next test's app is set up
            for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing(); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
        }
    }

    /** The row below a departure's notes opens its line's stops. */
    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's screen
    public void theStopSequenceRowOfADeparturesDetailsOpensItsLinesStops() throws InterruptedException {
        openFirstDepartureOf("Westend");
        awaitLineOnMap();
        ViewGroup header = activity.getCurrentFragment().getView().findViewById(R.id.bottom_sheet_header);
        tap(header.findViewById(R.id.departure_view_container));
        View row = header.getChildAt(header.getChildCount() - 1);
        assertEquals(activity.getString(R.string.stops) + "\n", text(row));
        tap(row);
        ViewGroup stops = activity.findViewById(R.id.content_list);
        for (int i = 0; i < 200 && (stops == null || !text(stops).startsWith("Westend\n")); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            stops = activity.findViewById(R.id.content_list);
        }
        assertTrue(activity.getCurrentFragment() instanceof LinesFragment2);
        assertTrue(text(stops), text(stops).startsWith("Westend\n") && text(stops).endsWith("Ostbahnhof\n"));
    }

    /** A tap on a stop of the Departures page's map opens its sheet: name, place, its four buttons and its departures; Close closes it. */
    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's screen
    public void aTappedStopOfTheDeparturesMapShowsItsSheetWithItsDepartures() throws InterruptedException {
        openWithoutAStop("Sidebar.Departures", EfaStandIn.today(7, 55));
        tap(((ViewGroup) ((ViewGroup) activity.findViewById(R.id.panel_tab_bar)).getChildAt(0)).getChildAt(0)); // Map
        feed(48.1352, 11.5318); // near Westend
        tap(activity.findViewById(R.id.map_current_position_button)); // the map zooms to the position and shows the stops around it
        MapSurfaceView map = activity.findViewById(R.id.map_view);
        PointLayer.InteractablePoint westend = null;
        for (int i = 0; i < 200 && westend == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            for (RotatableLayer layer : map.getLayers()) {
                for (int p = 0; layer instanceof PointLayer && p < ((PointLayer) layer).getPoints().size(); p++) {
                    if ("Westend".equals(((PointLayer) layer).getPoints().get(p).odv.getName())) westend = ((PointLayer) layer).getPoints().get(p);
                }
            }
        }
        final Bitmap icon = westend.getIcon();
        final float[] at = { Float.NaN, Float.NaN };
        Canvas screen = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                if (bitmap == icon) at[0] = left + bitmap.getWidth() / 2f;
                if (bitmap == icon) at[1] = top + bitmap.getHeight() / 2f;
            }
        };
        for (RotatableLayer layer : map.getLayers()) layer.drawLayer(screen);
        tap(map, at[0], at[1]); // where the stop is drawn
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the tap is confirmed as no double tap
        View sheet = activity.findViewById(R.id.bottom_sheet_header);
        assertEquals("Westend\nMusterstadt\n", text(sheet.findViewById(R.id.point_name)) + text(sheet.findViewById(R.id.point_place_name)));
        tap(sheet.findViewById(R.id.point_name)); // the header opens the sheet
        DepartureView first = firstDeparture((RecyclerView) activity.findViewById(R.id.bottom_sheet_recycler_view));
        assertTrue(text(first), text(first).contains("U1") && bottom(first) <= sheet.getRootView().getHeight());
        for (int button : new int[] { R.id.start_point, R.id.destination_point, R.id.use_departure }) {
            View b = sheet.findViewById(button);
            assertTrue(b.isShown() && b.getHeight() > 0 && bottom(b) <= sheet.getRootView().getHeight() && text(b).length() > 1); // a word, on screen
        }
        tap(sheet.findViewById(R.id.close_icon));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(sheet.findViewById(R.id.point_name) == null && bottom(sheet) - sheet.getHeight() >= sheet.getRootView().getHeight()); // gone below the screen
    }

    @Test
    public void departuresAreListedWithRealtimeTurnedOffInTheSettings() throws InterruptedException {
        openWithoutAStop("Sidebar.Departures", tomorrow());
        activity.getCurrentFragment().onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings_fragment));
        ShadowLooper.idleMainLooper();
        ViewGroup settings = (ViewGroup) activity.getCurrentFragment().getView();
        ((Switch) settings.getChildAt(settings.getChildCount() - 1)).setChecked(false);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(0, ProfileManager.getInstance().getEfaPreferences().getInt("useRealtime", 1));
        chooseStop(OdvSuggestFragment2.class, "Westend");
        DepartureView row = firstDeparture((RecyclerView) activity.findViewById(R.id.departures_recycler_view));
        // the delayed U1 run at its planned time, without a real-time one
        assertTrue(row.getDeparture().getLineName().contains("U1"));
        assertTrue(text(row), text(row).contains("08:00\n") && !text(row).contains("08:03"));
    }

    @Test
    public void excludedMeansOfTransportAreLeftOut() throws InterruptedException {
        ProfileManager.getInstance().getCurrentEfaPrefs().edit().putInt("exclMOT_2", 1).commit(); // no U-Bahn
        openWithoutAStop("Sidebar.Departures", EfaStandIn.today(7, 55));
        chooseStop(OdvSuggestFragment2.class, "Marktplatz");
        RecyclerView list = activity.findViewById(R.id.departures_recycler_view);
        firstDeparture(list);
        for (int c = 0; c < list.getChildCount(); c++) {
            if (list.getChildAt(c) instanceof DepartureView) assertEquals("17", ((DepartureView) list.getChildAt(c)).getDeparture().getLineName());
        }
    }

    @Test
    public void theChangedSettingsBarNamesAnExcludedMeansOfTransport() {
        ProfileManager.getInstance().getCurrentEfaPrefs().edit().putInt("exclMOT_2", 1).commit(); // no U-Bahn
        open("Sidebar.Departures");
        TextView bar = activity.findViewById(R.id.mot_options_text);
        assertTrue(bar.isShown() && bar.getWidth() > 0);
        assertEquals("Changed settings: Without U-Bahn", bar.getText().toString());
    }

    @Test
    public void aDelayedRunShowsItsRealTimeAndPlannedTime() throws InterruptedException {
        openWithoutAStop("Sidebar.Departures", tomorrow());
        chooseStop(OdvSuggestFragment2.class, "Westend");
        String row = text(firstDeparture((RecyclerView) activity.findViewById(R.id.departures_recycler_view)));
        assertTrue(row, row.contains("08:03\n") && row.contains(I18n.get("PlannedTime") + " 08:00") && row.contains("From platform 1"));
    }

    @Test
    public void offlinePlacesListEachFavouriteStopOnce() {
        Odv stop = new Odv();
        stop.setAsStop("Marktplatz", "101");
        ProfileManager.getInstance().updateFavoriteOdv(stop, "");
        open("Sidebar.OfflineDepartures");
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.places_recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void offlineDeparturesFirstShowWhatTheirDisclaimerMeans() {
        ProfileManager.getInstance().removeAppPreference("Offline.Departures.Enabled");
        open("Sidebar.OfflineDepartures");
        String disclaimer = text(ShadowDialog.getLatestDialog().findViewById(R.id.disclaimer_text));
        assertTrue(disclaimer, disclaimer.contains("timetable stored on this device"));
    }

    @Test
    public void offlineDeparturesOfAStopFoundByTheOfflineSearch() throws InterruptedException {
        openWithoutAStop("Sidebar.OfflineDepartures", DataManager.getInstance().getMillis(20261214, 625));
        chooseStop(OfflineOdvSuggestFragment.class, "Marktpl");
        assertTrue(activity.getCurrentFragment() instanceof OfflineDepartureFragment2);
        DepartureView row = firstDeparture((RecyclerView) activity.findViewById(R.id.departures_recycler_view));
        assertEquals("Bus 1", row.getDeparture().getLineName());
        row.performClick();
        ShadowLooper.idleMainLooper();
        DetailsFragment details = (DetailsFragment) activity.getCurrentFragment();
        assertTrue(text(details.getView().findViewById(R.id.bottom_sheet_header)).contains("Bus 1"));
    }

    /** The texts of the departure rows laid out in the list, once there are as many as asked for. */
    private List<String> departureRows(RecyclerView list, int count) throws InterruptedException {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 200 && rows.size() < count; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            rows.clear();
            for (int c = 0; c < list.getChildCount(); c++) {
                if (list.getChildAt(c) instanceof DepartureView && list.getChildAt(c).getHeight() > 0) rows.add(text(list.getChildAt(c)));
            }
        }
        return rows;
    }

    /** On both daylight-saving Sundays Bus 1 leaves Hauptbahnhof at its timetabled 08:00 and 09:00. */
    @Test
    public void offlineDeparturesOnTheDaylightSavingSundaysKeepTheTimetable() throws InterruptedException {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            Calendar day = Calendar.getInstance();
            day.clear();
            day.set(2026, Calendar.OCTOBER, 25, 0, 30); // summer time ends at 03:00
            openWithoutAStop("Sidebar.OfflineDepartures", day.getTimeInMillis());
            chooseStop(OfflineOdvSuggestFragment.class, "Hauptbahnhof");
            RecyclerView list = activity.findViewById(R.id.departures_recycler_view);
            List<String> rows = departureRows(list, 2);
            assertTrue(rows.toString(), rows.size() == 2 && rows.get(0).contains("08:00\n") && rows.get(1).contains("09:00\n"));

            day.set(2027, Calendar.MARCH, 28, 0, 30); // summer time begins at 02:00
            GlobalDataManager.getInstance().saveGlobalValue("DateTime", day.getTimeInMillis());
            activity.findViewById(R.id.date_time_bar_refresh_button).performClick();
            rows = departureRows(list, 2);
            assertTrue(rows.toString(), rows.size() == 2 && rows.get(0).contains("08:00\n") && rows.get(1).contains("09:00\n"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
