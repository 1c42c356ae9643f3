package com.ixvatro.MdvCompanion.fragments;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.support.design.widget.TabLayout;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ListView;

import com.ixvatro.MdvCompanion.Companion4Activity;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.hermes.HermesFragment;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.hermes.HERMESService;
import com.ixvatro.common.hermes.ui.views.HermesWalkITView;
import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.map.layer.RotatableLayer;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.EfaStandIn;
import com.ixvatro.efa.ShadowSaxXml;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.trip.TripEventView;
import com.ixvatro.efa.ui.views.trip.TripView;
import com.ixvatro.template.TicketListActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.HTDHiddenActivity;
import de.norlalin.htd.android.lib.config.ExternalConnector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import standin.HermesLogHandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The trip pages: planning, details, navigation, sharing and saved trips. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSaxXml.class, TripPagesTest.ShadowMapSurface.class })
public class TripPagesTest extends PageTestBase {

    /** Robolectric's surface holder has no Surface; the map releases its surface when its page closes. */
    @Implements(SurfaceView.class)
    public static class ShadowMapSurface extends ShadowSurfaceView {
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }


    /** The app's data outlive a test, failed or not: the next test would start on the trip page planning this test's trip again, or with its position. */
    @After
    public void forgetTheTripAndThePosition() {
        GlobalDataManager.getInstance().removeGlobalValue("Origin");
        GlobalDataManager.getInstance().removeGlobalValue("Destination");
        GlobalDataManager.getInstance().getFineListener().onProviderDisabled(LocationManager.GPS_PROVIDER);
        AppConfig.getInstance().Map_UseOsmDroidMap = false; // the flavour's default, which one test changes
        ProfileManager.getInstance().setAppPreference("TripOverViewMode", "LIST"); // the results' first tab, which one test leaves
        GlobalDataManager.getInstance().removeGlobalValue("LastTripHelper"); // kept by the details page, with its request that may still run
    }

    private static Odv stop(String name, String id) {
        Odv odv = new Odv();
        odv.setAsStop(name, id);
        return odv;
    }

    /** Where plan() starts. */
    private Odv origin = stop("Westend", "1005");

    /** Plans from origin (Westend) to Nordfriedhof on the trip page; its results. */
    private LinearLayout plan() throws InterruptedException {
        GlobalDataManager.getInstance().saveGlobalValue("Origin", origin);
        GlobalDataManager.getInstance().saveGlobalValue("Destination", stop("Nordfriedhof", "1003"));
        GlobalDataManager.getInstance().saveGlobalValue("DateTime", EfaStandIn.today(7, 55) + 86400000L); // tomorrow: not a past trip for HERMES
        GlobalDataManager.getInstance().removeGlobalValue("Trips"); // awaited below: this plan's trips, not an earlier test's
        open("Sidebar.Trips");
        awaitTrips(GlobalDataManager.getInstance());
        ShadowLooper.idleMainLooper();
        LinearLayout results = activity.findViewById(R.id.content_list);
        assertTrue(results.getChildCount() > 0);
        return results;
    }

    /** The results' second tab shows the trips as bars on a time line instead of the list. */
    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's screen
    public void theResultsGraphicalTabShowsTheTripsAsBars() throws InterruptedException {
        LinearLayout list = plan();
        ((TabLayout) activity.findViewById(R.id.panel_tab_bar)).getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        ViewGroup bars = activity.findViewById(R.id.horizontal_scroll_content_list);
        int[] at = new int[2];
        bars.getChildAt(0).getLocationInWindow(at);
        assertTrue(bars.isShown() && bars.getChildCount() > 0 && list.getChildCount() == 0); // the trips moved from the list to the bars
        assertTrue(bars.getChildAt(0).getHeight() > 0 && at[1] + bars.getChildAt(0).getHeight() / 2 < activity.getWindow().getDecorView().getHeight());
    }

    /** A German phone names the results' two tabs in German, each label whole on the screen. */
    @Test
    @Config(qualifiers = "de-rDE-w411dp-h891dp")
    public void aGermanDeviceNamesTheResultsTabsInGerman() throws InterruptedException {
        plan();
        ViewGroup tabs = (ViewGroup) ((TabLayout) activity.findViewById(R.id.panel_tab_bar)).getChildAt(0);
        assertEquals("Listenansicht\nBalkenansicht\n", text(tabs));
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView label = (TextView) ((ViewGroup) tabs.getChildAt(i)).getChildAt(1);
            int[] at = new int[2];
            label.getLocationInWindow(at);
            assertTrue(label.isShown() && label.getWidth() > 0 && at[0] + label.getWidth() <= activity.getWindow().getDecorView().getWidth());
            assertEquals(0, label.getLayout().getEllipsisCount(label.getLineCount() - 1)); // not cut
        }
    }

    /** Plans Westend - Nordfriedhof on the trip page and opens the first result's details. */
    private DetailsFragment planAndOpenDetails() throws InterruptedException {
        LinearLayout results = plan();
        TextView ticket = results.getChildAt(0).findViewById(R.id.trip_view_ticket_info);
        assertTrue(ticket.getText().length() > 0);
        results.getChildAt(0).performClick();
        for (int i = 0; i < 10000 && !(activity.getCurrentFragment() instanceof DetailsFragment && activity.getCurrentFragment().getView() != null); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask(); // the page opens, a frame at a time
        }
        ShadowChoreographer.setPaused(true); // frames (the real-time chip's blinking) move the clock: not past the page's zoom before the map's configuration is there
        MapSurfaceView map = activity.getCurrentFragment().getView().findViewById(R.id.map_view); // not the trip page's own map
        for (int i = 0; i < 600 && map.getMapConfiguration() == null; i++) { // loaded from the server before the page zooms the map to the trip
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ShadowChoreographer.setPaused(false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the page lays out and zooms the map to the trip
        return (DetailsFragment) activity.getCurrentFragment();
    }

    @Test
    public void planATripAndSeeItsDetailsOnTheMap() throws InterruptedException {
        DetailsFragment details = planAndOpenDetails();
        Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
        ViewGroup header = details.getView().findViewById(R.id.bottom_sheet_header);
        assertTrue(((TripView) header.getChildAt(0)).getTrip() == trip);
        assertTrue(text(details.getView().findViewById(R.id.bottom_sheet_content)).contains("Marktplatz"));
        MapSurfaceView map = details.getView().findViewById(R.id.map_view);
        for (int i = 0; i < 200 && !map.isValidCoordinate(map.getCenter()); i++) { // the page zooms the map to the trip once it knows the map's configuration
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertTrue(map.isValidCoordinate(map.getCenter()) && map.isValidCoordinate(trip.getDestination()));
        boolean drawn = false;
        for (RotatableLayer layer : map.getLayers()) {
            drawn |= layer instanceof PointLayer && ((PointLayer) layer).containsPoint(trip.getOrigin());
            for (int i = 0; layer instanceof PointLayer && i < ((PointLayer) layer).getPoints().size(); i++) {
                assertNotNull(((PointLayer) layer).getPoints().get(i).getIcon()); // origin, interchange and destination icons
            }
        }
        assertTrue(drawn);
    }

    @Test
    public void theTripMapShowsNordfriedhofAboveMarktplatz() throws InterruptedException {
        planAndOpenDetails();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the page zooms the map to the trip
        Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
        final Bitmap nordfriedhof = trip.getDestination().getIcon(), marktplatz = trip.getPartialTrip(1).getOrigin().getIcon();
        final float[] tops = { Float.NaN, Float.NaN };
        MapSurfaceView map = activity.findViewById(R.id.map_view);
        Canvas screen = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                if (bitmap == nordfriedhof) tops[0] = top;
                if (bitmap == marktplatz) tops[1] = top;
            }
        };
        for (RotatableLayer layer : map.getLayers()) layer.drawLayer(screen);
        // Nordfriedhof lies 2.7 km north of Marktplatz: higher on the screen
        assertTrue(tops[0] + " " + tops[1], tops[0] >= 0 && tops[0] < tops[1]);
    }

    /** Westend -> Nordfriedhof: the trip's map draws the U1 and tram 17 each in its means of transport's colour. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theTripMapDrawsTheU1AndTheTramInTheirOwnColours() throws InterruptedException {
        MapSurfaceView map = planAndOpenDetails().getView().findViewById(R.id.map_view); // zoomed to the trip
        Bitmap shot = drawn(map);
        int subway = activity.getResources().getColor(R.color.mot2), tram = activity.getResources().getColor(R.color.mot4), drawnSubway = 0, drawnTram = 0;
        for (int y = 0; y < shot.getHeight(); y++) {
            for (int x = 0; x < shot.getWidth(); x++) {
                drawnSubway += shot.getPixel(x, y) == subway ? 1 : 0;
                drawnTram += shot.getPixel(x, y) == tram ? 1 : 0;
            }
        }
        assertTrue(drawnSubway + " " + drawnTram, subway != tram && drawnSubway > 100 && drawnTram > 100); // each leg's line
    }

    /** Draws the map's layers, then their tooltips, as the map's drawing thread does; returns the texts drawn. */
    private static List<String> draw(MapSurfaceView map) {
        final List<String> texts = new ArrayList<String>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        };
        for (RotatableLayer layer : map.getLayers()) layer.drawLayer(canvas);
        for (RotatableLayer layer : map.getLayers()) layer.drawTooltips(canvas);
        return texts;
    }

    @Test
    public void resultsAndTheDetailsHeaderShowOnScreen() throws InterruptedException {
        LinearLayout results = plan();
        assertTrue(results.isShown() && results.getChildAt(0).getHeight() > 0);
        assertTrue(activity.findViewById(R.id.date_time_text).getHeight() > 0); // the search fields above are not cut off
        results.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        TextView departure = activity.findViewById(R.id.bottom_sheet_header).findViewById(R.id.trip_view_departure_time);
        TextView arrival = activity.findViewById(R.id.bottom_sheet_header).findViewById(R.id.trip_view_arrival_time);
        assertTrue(arrival.getLeft() > departure.getLeft() + departure.getPaint().measureText(departure.getText().toString()));
    }

    @Test
    public void aTripIsAddedToTheCalendarFromTheDetailsMenu() throws InterruptedException {
        planAndOpenDetails();
        Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
        ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(R.id.menu_add_to_calendar, 0);
        Intent event = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals(trip.getPlannedDepartureStamp(), event.getLongExtra("beginTime", 0));
        assertTrue(event.getStringExtra("title").contains("Nordfriedhof"));
    }

    @Test
    public void aPlannedTripIsListedInTheTripHistory() throws InterruptedException {
        plan();
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        ((TabLayout) activity.findViewById(R.id.panel_tab_bar)).getTabAt(1).select(); // Connections
        ShadowLooper.idleMainLooper();
        String row = text(((RecyclerView) activity.findViewById(R.id.trips_recycler_view)).getChildAt(0));
        assertTrue(row, row.contains("Westend") && row.contains("Nordfriedhof"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a stop's icon at the map's edge is drawn cut
    public void theTripMapShowsThePositionAndTheDeparturesOfATappedStop() throws InterruptedException {
        planAndOpenDetails();
        Location here = new Location(LocationManager.GPS_PROVIDER); // near Marktplatz
        here.setLongitude(11.565);
        here.setLatitude(48.142);
        here.setTime(System.currentTimeMillis());
        GlobalDataManager.getInstance().getFineListener().onLocationChanged(here);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // the map's heartbeat (every 3 s) takes the position
        MapSurfaceView map = activity.findViewById(R.id.map_view);
        Odv interchange = ((Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip")).getPartialTrip(1).getOrigin();
        map.setViewport(interchange.getCoordX(), interchange.getCoordY()); // the user moves the map to Marktplatz and taps it
        draw(map);
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, map.getWidth() / 2, map.getHeight() / 2, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, map.getWidth() / 2, map.getHeight() / 2, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (int i = 0; i < 200 && !draw(map).contains("U1"); i++) { // the tooltip lists the next U1 and tram 17 departures
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(draw(map).contains("U1") && draw(map).contains("17"));
    }

    /** Starts navigation from the details menu of a planned trip; its welcome dialog. */
    private AlertDialog openNavigation() throws InterruptedException {
        HERMESService service = Robolectric.buildService(HERMESService.class).create().get();
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, HERMESService.class), service.onBind(new Intent()));
        planAndOpenDetails();
        shadowOf(activity).clickMenuItem(R.id.menu_start_navigation);
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Starts navigation from the details menu of a planned trip and accepts its welcome dialog. */
    private void startNavigation() throws InterruptedException {
        acceptWelcome(openNavigation());
    }

    /** Accepts navigation's welcome dialog; waits for the first step's view. */
    private void acceptWelcome(AlertDialog welcome) throws InterruptedException {
        welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ViewGroup step = activity.findViewById(R.id.current_trip_event);
        for (int i = 0; i < 200 && step.getChildCount() == 0; i++) { // the first step's view: the event the page picked
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(step.getChildCount() > 0);
    }

    /** Navigation's header shows the U1's means-of-transport icon, drawn on screen. */
    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's screen
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void navigationsHeaderShowsTheMeansOfTransportsIcon() throws InterruptedException {
        startNavigation();
        View icon = activity.findViewById(R.id.event_header).findViewById(R.id.event_icon);
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        int[] at = new int[2];
        icon.getLocationInWindow(at);
        assertTrue(icon.isShown() && icon.getHeight() > 0 && at[1] + icon.getHeight() <= root.getHeight());
        // the U1's icon is drawn: its centre differs from the header's background beside it
        int centre = shot.getPixel(at[0] + icon.getWidth() / 2, at[1] + icon.getHeight() / 2);
        assertTrue(Color.alpha(centre) == 255 && centre != shot.getPixel(root.getWidth() - 1, at[1] + icon.getHeight() / 2));
    }

    /** Only the welcome's OK gives the page its first step, which the sheet's Map and Stops buttons need: Back does not skip it. */
    @Test
    public void navigationWaitsForTheWelcomesOk() throws InterruptedException {
        AlertDialog welcome = openNavigation();
        welcome.onBackPressed(); // a tap beside the dialog cancels it alike
        ShadowLooper.idleMainLooper();
        assertTrue(welcome.isShowing());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's screen
    public void navigationShowsItsMapOnAnOsmdroidMap() throws InterruptedException {
        AppConfig.getInstance().Map_UseOsmDroidMap = true; // as a flavour's initOsmDroidMapSettings sets it
        startNavigation();
        activity.findViewById(R.id.map_text).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(holdsOsmdroidMap(activity.findViewById(R.id.current_trip_event)));
    }

    /** Whether v is or holds the (one, shared) osmdroid map with a height below the event header (in the opened bottom sheet). */
    private boolean holdsOsmdroidMap(View v) {
        View map = osmdroidMap(v);
        return map != null && map.getHeight() > 0 && top(map) >= bottom(activity.findViewById(R.id.event_header));
    }

    @Test
    public void navigationStartsFromTheDetailsMenu() throws InterruptedException {
        startNavigation();
        assertTrue(activity.getCurrentFragment() instanceof HermesFragment);
        assertTrue(((ViewGroup) activity.findViewById(R.id.current_trip_event)).getChildCount() > 0);
        assertTrue(((TextView) activity.findViewById(R.id.destination_label)).getText().toString().contains("Nordfriedhof"));
    }

    private static int top(View v) {
        int[] xy = new int[2];
        v.getLocationOnScreen(xy);
        return xy[1];
    }

    private static int bottom(View v) {
        return top(v) + v.getHeight();
    }

    /** The current step under the event header on screen; opening the bottom sheet shows the stops passed below it. */
    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's screen
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onBoardNavigationListsTheStopsPassedOnTheWay() throws InterruptedException {
        startNavigation();
        int screen = activity.getWindow().getDecorView().getHeight();
        View header = activity.findViewById(R.id.event_header);
        View step = activity.findViewById(R.id.manual_confirmation_container); // "Did you board ...?"
        assertTrue(step.getHeight() > 0 && top(step) >= bottom(header) && bottom(step) <= screen);
        activity.findViewById(R.id.hermes_manual_confirmation_button_yes).performClick(); // on board
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.information_text).performClick(); // opens the sheet on the step's stops
        ShadowLooper.idleMainLooper();
        View stops = activity.findViewById(R.id.current_trip_event);
        assertTrue(text(stops).contains("Hauptbahnhof"));
        assertTrue(stops.getHeight() > 0 && top(stops) >= bottom(step) && top(stops) < screen);
        assertTrue(top(activity.findViewById(R.id.bottom_sheet)) >= bottom(header));
        assertTrue(text(header), text(header).contains("Get off U-Bahn U1"));
        // the sheet's bar on a screenshot: its selected (Stops) and unselected (Map) labels read on its background
        View root = activity.getWindow().getDecorView(), bar = activity.findViewById(R.id.additional_information_header);
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        int background = shot.getPixel(at[0] + bar.getWidth() - 1, at[1] + bar.getHeight() / 2);
        for (int label : new int[] { R.id.information_text, R.id.map_text }) {
            assertTrue(ColorUtils.calculateContrast(((TextView) activity.findViewById(label)).getCurrentTextColor(), background) >= 3);
        }
    }

    @Test
    public void theNavigationNotificationBringsTheFollowedTripBack() throws InterruptedException {
        startNavigation();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent reopen = shadowOf(notifications.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();
        GlobalDataManager.getInstance().removeGlobalValue("SelectedTrip"); // comes back from the stored trip
        Companion4Activity again = Robolectric.buildActivity(Companion4Activity.class, reopen).setup().get();
        for (int i = 0; i < 200 && !(again.getCurrentFragment() instanceof HermesFragment); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(again.getCurrentFragment() instanceof HermesFragment);
    }

    /** Leaves navigation for the Departures page, taps navigation's notification there and accepts the welcome again. */
    private void reopenFromDepartures() throws InterruptedException {
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent reopen = shadowOf(notifications.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();
        open("Sidebar.Departures");
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, reopen); // the singleTop launcher gets the tap
        for (int i = 0; i < 200 && !(activity.getCurrentFragment() instanceof HermesFragment); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(activity.getCurrentFragment() instanceof HermesFragment);
        acceptWelcome(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's screen
    public void theNavigationNotificationBringsNavigationBackWhileTheAppRuns() throws InterruptedException {
        startNavigation();
        reopenFromDepartures(); // the Departures page lets the toolbar scroll away
        TextView destination = activity.findViewById(R.id.destination_label);
        assertTrue(destination.getText().toString().contains("Nordfriedhof") && destination.isShown() && destination.getHeight() > 0);
        int screen = activity.getWindow().getDecorView().getHeight();
        for (int id : new int[] { R.id.manual_confirmation_container, R.id.additional_information_header }) { // "Did you board ...?", Stops/Map
            View v = activity.findViewById(id);
            assertTrue(top(v) + " " + screen, v.getHeight() > 0 && top(v) >= bottom(activity.findViewById(R.id.event_header)) && bottom(v) <= screen);
        }
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's screen
    public void theOsmdroidMapShowsOnNavigationBroughtBackByItsNotification() throws InterruptedException {
        AppConfig.getInstance().Map_UseOsmDroidMap = true;
        startNavigation();
        activity.findViewById(R.id.map_text).performClick(); // navigation is left with its map shown
        ShadowLooper.idleMainLooper();
        reopenFromDepartures();
        activity.findViewById(R.id.map_text).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(holdsOsmdroidMap(activity.findViewById(R.id.current_trip_event)));
    }

    /** On navigation's osmdroid map Nordfriedhof, 2.7 km north of Marktplatz, is drawn above it, and the position where it was fed. */
    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's screen
    public void theOsmdroidMapDrawsTheStopsAndThePositionWhereTheyLie() throws InterruptedException {
        ReflectionHelpers.setStaticField(MainLoop.class, "instance", null); // an earlier test's loop lost its next beat with that test's looper
        AppConfig.getInstance().Map_UseOsmDroidMap = true;
        startNavigation();
        activity.findViewById(R.id.map_text).performClick();
        ShadowLooper.idleMainLooper();
        Location here = new Location(LocationManager.GPS_PROVIDER); // 150 m from Westend, where the U1 is entered
        here.setLongitude(11.5318);
        here.setLatitude(48.1358);
        here.setTime(System.currentTimeMillis());
        GlobalDataManager.getInstance().getFineListener().onLocationChanged(here);
        Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
        final Bitmap nordfriedhof = trip.getDestination().getIcon(), marktplatz = trip.getPartialTrip(1).getOrigin().getIcon();
        final float[] tops = { Float.NaN, Float.NaN };
        final List<Point> centres = new ArrayList<Point>();
        org.osmdroid.views.MapView map = osmdroidMap(activity.findViewById(R.id.current_trip_event));
        Canvas screen = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                if (bitmap == nordfriedhof) tops[0] = top;
                if (bitmap == marktplatz) tops[1] = top;
                centres.add(new Point((int) left + bitmap.getWidth() / 2, (int) top + bitmap.getHeight() / 2));
            }
        };
        Point fed = null;
        for (int i = 0; i < 20 && !centres.contains(fed); i++) { // the main loop's heartbeat (every 3 s) hands the position to the map
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            fed = map.getProjection().toPixels(new GeoPoint(here.getLatitude(), here.getLongitude()), null);
            centres.clear();
            map.draw(screen);
        }
        assertTrue(fed + " " + centres, centres.contains(fed)); // the position marker's centre
        assertTrue(tops[0] + " " + tops[1], tops[0] < tops[1]);
    }

    /** On the ride, 90 s after the U1 left Westend (3 min before Hauptbahnhof), navigation's map draws the vehicle between the two stops. */
    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's screen
    public void theVehicleIsDrawnBetweenTheStopsTheTimetablePutsItBetween() throws InterruptedException {
        AppConfig.getInstance().Map_UseOsmDroidMap = true;
        startNavigation();
        activity.findViewById(R.id.hermes_manual_confirmation_button_yes).performClick(); // on board
        ShadowLooper.idleMainLooper();
        PartialTrip u1 = ((Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip")).getPartialTrip(0);
        GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", System.currentTimeMillis() - u1.getDepartureStamp() - 90000); // the app's clock
        activity.findViewById(R.id.map_text).performClick();
        ShadowLooper.idleMainLooper();
        org.osmdroid.views.MapView map = osmdroidMap(activity.findViewById(R.id.current_trip_event));
        Point westend = null, hauptbahnhof = null, vehicle = null;
        boolean between = false;
        for (int i = 0; i < 200 && !between; i++) { // placed from the timetable each second
            // the app's clock again: each server answer sets it to the server's, as the answer to the realtime check that "on board" started may do after it was set above
            GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", System.currentTimeMillis() - u1.getDepartureStamp() - 90000);
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            map.setViewport((int) u1.getOrigin().getCoordX(), (int) u1.getOrigin().getCoordY(), 13); // the user zooms in on Westend
            westend = pixel(map, u1.getOrigin());
            hauptbahnhof = pixel(map, u1.getPassedStops().get(1));
            for (Overlay overlay : map.getOverlayManager()) {
                if (overlay instanceof Marker && ((Marker) overlay).odv.getName() == null) vehicle = map.getProjection().toPixels(((Marker) overlay).getPosition(), null); // the one point without a name
            }
            between = vehicle != null && westend.x < vehicle.x && vehicle.x < hauptbahnhof.x && hauptbahnhof.y < vehicle.y && vehicle.y < westend.y; // east, a little north
        }
        assertTrue(westend + " " + vehicle + " " + hauptbahnhof, between && vehicle.x >= 0 && vehicle.x < map.getWidth() && vehicle.y >= 0 && vehicle.y < map.getHeight());
    }

    private static Point pixel(org.osmdroid.views.MapView map, Odv odv) {
        return map.getProjection().toPixels(new GeoPoint(odv.getCoordY(), odv.getCoordX(), true), null);
    }

    /** From the position, 300 m north-west of Marktplatz, navigation opens on the walk to the stop with its path on the map; a position 300 m beside the path is spoken as leaving the route, one at its bend turns the guidance to its left turn there. */
    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's screen
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theWalkFromThePositionIsGuidedAndLeavingItIsSpoken() throws InterruptedException {
        ReflectionHelpers.setStaticField(MainLoop.class, "instance", null); // its heartbeat hands the positions on; an earlier test's loop lost its next beat with that test's looper
        feed(48.1400, 11.5670);
        origin = GlobalDataManager.getInstance().getCurrentOdv();
        startNavigation();
        ViewGroup step = activity.findViewById(R.id.current_trip_event);
        assertTrue(step.getChildAt(0) instanceof HermesWalkITView && step.getChildAt(0).getHeight() > 0);
        activity.findViewById(R.id.map_text).performClick();
        ShadowLooper.idleMainLooper();
        org.osmdroid.views.MapView map = osmdroidMap(step);
        Route path = ((Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip")).getPartialTrip(0).getRoute(); // south, then east to the stop
        Odv bend = new Odv(path.getPoint(1).x, path.getPoint(1).y), toTheStop = new Odv((path.getPoint(1).x + path.getPoint(2).x) / 2, (path.getPoint(1).y + path.getPoint(2).y) / 2);
        map.setViewport((int) bend.getCoordX(), (int) bend.getCoordY(), 17); // the user zooms in on the walk
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        int[] at = new int[2];
        map.getLocationInWindow(at);
        Point onPath = pixel(map, toTheStop);
        assertTrue(onPath + " " + map.getWidth() + "x" + map.getHeight(), onPath.x > 0 && onPath.x < map.getWidth() && onPath.y > 0 && onPath.y < map.getHeight());
        assertEquals(org.osmdroid.views.MapView.ROUTE_COLOR, shot.getPixel(at[0] + onPath.x, at[1] + onPath.y));
        Bitmap walkStart = com.ixvatro.common.util.ImageHelper.getBitmap(activity, "walk_start");
        boolean startMarked = false;
        for (Overlay overlay : map.getOverlayManager()) { // the walk's start icon, where its path begins
            startMarked |= overlay instanceof Marker && ((Marker) overlay).odv.getIcon() != null && ((Marker) overlay).odv.getIcon().sameAs(walkStart)
                    && map.getProjection().toPixels(((Marker) overlay).getPosition(), null).equals(pixel(map, new Odv(path.getPoint(0).x, path.getPoint(0).y)));
        }
        assertTrue(startMarked);
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the platform's engine is ready
        feed(48.1390, 11.5630); // 300 m west of the path's first part
        for (int i = 0; i < 200 && !speech.getSpokenTextList().contains("You have left the route."); i++) { // the main loop's heartbeat hands it to HERMES, on its own thread
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertTrue(speech.getSpokenTextList().toString(), speech.getSpokenTextList().contains("You have left the route."));
        feed(48.1380, 11.5670); // the bend
        boolean arrowAtTheBend = false;
        for (int i = 0; i < 200 && !(arrowAtTheBend && speech.getSpokenTextList().contains("Please now turn left")); i++) { // the step's view follows on the main thread
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            map.setViewport((int) bend.getCoordX(), (int) bend.getCoordY(), 17);
            arrowAtTheBend = false;
            for (Overlay overlay : map.getOverlayManager()) { // the left turn's arrow, drawn where the turn is
                Point arrow = overlay instanceof Marker && ((Marker) overlay).odv.getIcon() != null ? map.getProjection().toPixels(((Marker) overlay).getPosition(), null) : null;
                arrowAtTheBend |= arrow != null && Math.abs(arrow.x - pixel(map, bend).x) <= 2 && Math.abs(arrow.y - pixel(map, bend).y) <= 2;
            }
        }
        assertTrue(speech.getSpokenTextList().toString(), arrowAtTheBend && speech.getSpokenTextList().contains("Please now turn left"));
    }

    /** The search page's "Current" button with the position 300 m north of Hauptbahnhof: the origin is that point, not a stop; the first trip walks to Hauptbahnhof, and navigation opens on the walk. */
    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's screen
    public void theCurrentPositionAsOriginStartsTheTripWithAWalk() throws InterruptedException {
        ReflectionHelpers.setStaticField(MainLoop.class, "instance", null); // an earlier test's loop lost its next beat with that test's looper
        open("Sidebar.Trips");
        activity.findViewById(R.id.fromTextField).performClick();
        ShadowLooper.idleMainLooper();
        feed(48.1429, 11.5580);
        for (int i = 0; i < 200 && ReflectionHelpers.getField(activity.getCurrentFragment(), "currentLocation") == null; i++) { // the stop finder names the position
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        activity.findViewById(R.id.current_location_button).performClick();
        ShadowLooper.idleMainLooper();
        origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
        Odv here = GlobalDataManager.getInstance().getCurrentOdv();
        assertTrue(!Odv.TYPE_ODV_STOP.equals(origin.getType()) && origin.distanceTo(here.getCoordX(), here.getCoordY()) < 1);
        startNavigation(); // plans from the origin to Nordfriedhof, opens the first result
        PartialTrip walk = ((Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip")).getPartialTrip(0);
        assertTrue(walk.getMot() == 100 && "Hauptbahnhof".equals(walk.getDestination().getName())); // a footpath
        View step = ((ViewGroup) activity.findViewById(R.id.current_trip_event)).getChildAt(0);
        assertTrue(step instanceof HermesWalkITView && step.getHeight() > 0);
    }

    /** The osmdroid map that v is or holds, or null. */
    private static org.osmdroid.views.MapView osmdroidMap(View v) {
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            org.osmdroid.views.MapView map = osmdroidMap(((ViewGroup) v).getChildAt(i));
            if (map != null) return map;
        }
        return v instanceof org.osmdroid.views.MapView ? (org.osmdroid.views.MapView) v : null;
    }

    /** The Settings menu item and the bar's Setup button open the control center on screen; its Overview lists the trip, its Plan another trip ends navigation. */
    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's screen
    public void theControlCenterShowsTheOverviewAndEndsNavigation() throws InterruptedException {
        startNavigation();
        ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(0, 0); // the Settings item
        ShadowLooper.idleMainLooper();
        AlertDialog center = ShadowAlertDialog.getLatestAlertDialog();
        center.dismiss();
        activity.findViewById(R.id.control_center_button).performClick(); // shows the same dialog again
        ShadowLooper.idleMainLooper();
        View newTrip = center.findViewById(R.id.control_center_new_trip);
        assertTrue(center.isShowing() && newTrip.isShown() && newTrip.getHeight() > 0 && bottom(newTrip) <= activity.getWindow().getDecorView().getHeight());
        center.findViewById(R.id.control_center_overview).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != center && text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("Nordfriedhof"));
        newTrip.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(!center.isShowing() && !(activity.getCurrentFragment() instanceof HermesFragment));
    }

    /** With GPS off, navigation asks for it; after Ignore one Check button shows beside the control center button, a tap at its place asks again; back from the settings with GPS on, it is gone. */
    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's screen
    public void theStatusButtonShowsBesideTheControlCenterAfterTheGpsDialogsIgnore() throws InterruptedException {
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AlertDialog welcome = openNavigation();
        AlertDialog gps = (AlertDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().indexOf(welcome) - 1); // asked before the welcome
        acceptWelcome(welcome);
        View status = activity.findViewById(R.id.hermes_status_button), center = activity.findViewById(R.id.control_center_button);
        assertTrue(!status.isShown()); // no check has failed yet
        gps.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Ignore
        ShadowLooper.idleMainLooper();
        int[] at = new int[2], centerAt = new int[2];
        status.getLocationInWindow(at);
        center.getLocationInWindow(centerAt);
        assertTrue(!gps.isShowing() && status.isShown() && status.getWidth() > 0 && at[0] + status.getWidth() == centerAt[0] && at[1] == centerAt[1]);
        assertTrue(activity.findViewById(R.id.current_position_label).getRight() <= status.getLeft()); // the label beside them
        tap(status);
        assertTrue(gps.isShowing());
        gps.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // to the settings, where GPS is turned on
        ShadowLooper.idleMainLooper();
        Intent settings;
        do settings = shadowOf(activity).getNextStartedActivity(); while (!android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(settings.getAction()));
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertTrue(!status.isShown() && activity.findViewById(R.id.current_position_label).getRight() <= center.getLeft());
    }

    @Test
    public void theNavigationLogIsUploadedToTheLocalServer() throws Exception {
        long started = System.currentTimeMillis() / 1000 * 1000;
        AppConfig.getInstance().HERMES_LogFileIsEnabled = true;
        // the log keeps the storage of the test that first wrote to it; each test has its own
        File log = new File(Environment.getExternalStorageDirectory(), "HERMES/" + ((File) ReflectionHelpers.getStaticField(com.ixvatro.common.hermes.Log.class, "file")).getName());
        ReflectionHelpers.setStaticField(com.ixvatro.common.hermes.Log.class, "file", log);
        startNavigation();
        for (int i = 0; i < 200 && log.length() == 0; i++) { // written once HERMES has made its folder
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        Menu menu = ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(R.string.upload_log).equals(menu.getItem(i).getTitle().toString())) menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
        }
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // received in full once the app, answered, has dropped its own copy
        File zips = new File(Environment.getExternalStorageDirectory(), "HERMES/zips");
        File[] received = null;
        for (int i = 0; i < 200 && (received == null || received.length == 0 || zips.list().length > 0); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            received = HermesLogHandlers.folder().toFile().listFiles((dir, name) -> name.endsWith("android.zip") && new File(dir, name).lastModified() >= started);
        }
        try (ZipFile zip = new ZipFile(received[0])) {
            assertTrue(zip.getEntry(log.getName()).getSize() > 0);
        }
    }

    @Test
    public void sharingATripSendsItsText() throws InterruptedException {
        planAndOpenDetails();
        ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(R.id.menu_share, 0);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Westend") && text.contains("U1") && text.contains("Nordfriedhof"));
    }

    /** The trip's ticket is handed to the app, which syncs the HTD library and opens its purchase for the trip's network. */
    @Test
    public void aTripsTicketOpensTheLibrarysPurchaseForItsNetwork() throws InterruptedException {
        ProfileManager.getInstance().removeAppPreference("htdlib_synchronized");
        DetailsFragment details = planAndOpenDetails();
        ((ViewGroup) details.getView().findViewById(R.id.bottom_sheet_header)).getChildAt(1).performClick();
        Robolectric.buildActivity(TicketListActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        Intent handOver = null;
        for (int i = 0; i < 200 && handOver == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            handOver = shadowOf(activity).getNextStartedActivity();
        }
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, handOver);
        Intent sync = shadowOf(activity).getNextStartedActivity();
        HTDHiddenActivity library = Robolectric.buildActivity(HTDHiddenActivity.class, sync).setup().get();
        for (int i = 0; i < 300 && !library.isFinishing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        shadowOf(activity).receiveResult(sync, shadowOf(library).getResultCode(), shadowOf(library).getResultIntent());
        Intent purchase = shadowOf(activity).getNextStartedActivity();
        assertEquals(HTDActivity.class.getName(), purchase.getComponent().getClassName());
        ExternalConnector connector = (ExternalConnector) purchase.getSerializableExtra("EXTERNAL_CONNECTOR");
        assertEquals(ExternalConnector.FUNKTION_TICKETKAUF, connector.getStartFunction());
        assertEquals(42, connector.getInitialKvp());
    }

    private static void awaitTrips(GlobalDataManager data) throws InterruptedException {
        for (int i = 0; i < 200 && data.getGlobalValue("Trips") == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Opens the 3.x trips page (its page command, returned) on Westend -> Nordfriedhof today, once its trips are in. */
    private Command showTheTripsPage(GlobalDataManager data) throws InterruptedException {
        data.saveGlobalValue("Origin", stop("Westend", "1005"));
        data.saveGlobalValue("Destination", stop("Nordfriedhof", "1003"));
        data.saveGlobalValue("DateTime", EfaStandIn.today(7, 55));
        data.removeGlobalValue("Trips");
        Command trips = new Command("SHOW_PAGE");
        trips.setParameter("PARAMETER_PAGE_TAG", "trips");
        activity.onCommandTriggered(null, trips);
        awaitTrips(data);
        return trips;
    }

    @Test
    public void theTripsPageOffersItsWaysToShareAsSentences() throws InterruptedException {
        showTheTripsPage(GlobalDataManager.getInstance());
        shadowOf(activity).clickMenuItem(1); // the 3.x trips page's "share"
        ShadowLooper.idleMainLooper();
        ListView ways = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String shown = "";
        for (int i = 0; i < ways.getChildCount(); i++) {
            if (ways.getChildAt(i).getWidth() > 0) shown += text(ways.getChildAt(i));
        }
        assertEquals("Add to calendar\nShare on Twitter\nShare on Facebook\n", shown);
    }

    /** Without the U-Bahn Westend has no trips; the page's retry with other settings finds them with all means of transport and says so in a sentence. */
    @Test
    public void theTripsPagesRetryWithOtherSettingsToastsASentence() throws InterruptedException {
        ProfileManager.getInstance().getCurrentEfaPrefs().edit().putInt("exclMOT_2", 1).commit(); // this search without the U-Bahn
        showTheTripsPage(GlobalDataManager.getInstance());
        ProfileManager.getInstance().getCurrentEfaPrefs().edit().remove("exclMOT_2").commit();
        assertTrue(((List<?>) GlobalDataManager.getInstance().getGlobalValue("Trips")).isEmpty());
        ((Runnable) ReflectionHelpers.getField(activity.getCurrentFragment(), "reRequestWithDifferentSettings")).run();
        for (int i = 0; i < 400 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Trips were found with all means of transport.", ShadowToast.getTextOfLatestToast());
    }

    /** A way out of the station with a picture (a tile of the stand-in): the 3.x trips page's "Show image" on its step shows the picture. */
    @Test
    public void theTripsPageShowsTheImageOfAWayOutOfTheStation() throws InterruptedException {
        showTheTripsPage(GlobalDataManager.getInstance());
        Trip trip = (Trip) ((List<?>) GlobalDataManager.getInstance().getGlobalValue("Trips")).get(0);
        TurnInstruction step = new TurnInstruction();
        step.setAction("Take the stairs up");
        step.setImageURL(standin.StandInServer.start().baseUrl() + "/tiles/0_0_0.png");
        trip.getPartialTrip(0).getDestination().getIndoorInstruction().add(step);
        ViewGroup list = activity.getCurrentFragment().getView().findViewById(R.id.content_list);
        list.getChildAt(0).performClick(); // the trip's events
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof TripEventView && ((TripEventView) list.getChildAt(i)).getTripEvent().hasChildEvents()
                    && ((TripEventView) list.getChildAt(i)).getTripEvent().getChildEvents().get(0).getImageURL() != null) {
                list.getChildAt(i).performClick();
                choose("Show turn instruction details");
                list.getChildAt(i + 1).performClick(); // the step
                choose("Show image");
            }
        }
        android.widget.ImageView image = ShadowDialog.getLatestDialog().findViewById(R.id.turn_instruction_image);
        for (int i = 0; i < 400 && image.getDrawable() == null; i++) { // loaded from the stand-in
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Take the stairs up", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.turn_instruction_text)).getText().toString());
        assertNotNull(image.getDrawable());
    }

    /** Picks the item of this label in the latest choice dialog, as a user does. */
    private static void choose(String label) {
        ListView items = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (label.equals(items.getAdapter().getItem(i).toString())) items.performItemClick(null, i, i);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aSavedTripIsListedOnTheOfflineTripsPageAndShownAgain() throws InterruptedException {
        GlobalDataManager data = GlobalDataManager.getInstance();
        Command trips = showTheTripsPage(data);
        shadowOf(activity).clickMenuItem(6); // the 3.x trips page's "save trip"
        ListView saved = open("Sidebar.OfflineTrips").getView().findViewById(R.id.list_view);
        assertEquals(1, saved.getCount());
        data.removeGlobalValue("Trips");
        saved.getAdapter().getView(0, null, saved).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("trips", activity.getCurrentFragment().getSectionTag());
        assertTrue(!((List<?>) data.getGlobalValue("Trips")).isEmpty());
        // the saved answer is shown once: a new destination afterwards is planned, not replaced by it
        data.saveGlobalValue("Destination", stop("Universitaet", "1002"));
        data.removeGlobalValue("Trips");
        activity.onCommandTriggered(null, trips);
        awaitTrips(data);
        assertEquals("Universitaet", ((Odv) data.getGlobalValue("Destination")).getName());
    }

    /** The trip page's time dialog shows Departure and Arrival; Arrival at 08:30 plans trips that arrive by 08:30. */
    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's screen
    public void arrivalAt0830InTheTimeDialogPlansTripsArrivingBy0830() throws InterruptedException {
        plan();
        tap(activity.findViewById(R.id.date_time_text));
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        TabLayout tabs = dialog.findViewById(R.id.tab_layout);
        for (int i = 0; i < 2; i++) { // each label whole on one line
            TextView label = (TextView) ((ViewGroup) ((ViewGroup) tabs.getChildAt(0)).getChildAt(i)).getChildAt(1);
            assertTrue(label.getText() + " " + label.getLineCount(), label.getHeight() > 0 && label.getLineCount() == 1);
        }
        tap(((ViewGroup) tabs.getChildAt(0)).getChildAt(1)); // Arrival
        assertEquals("Arrival", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
        ((android.widget.NumberPicker) dialog.findViewById(R.id.connections_date_dialog_hour_picker)).setValue(8);
        ((android.widget.NumberPicker) dialog.findViewById(R.id.connections_date_dialog_minute_picker)).setValue(30);
        GlobalDataManager.getInstance().removeGlobalValue("Trips");
        tap(dialog.findViewById(R.id.date_picker_done));
        awaitTrips(GlobalDataManager.getInstance());
        List<?> trips = (List<?>) GlobalDataManager.getInstance().getGlobalValue("Trips");
        long by = EfaStandIn.today(8, 30) + 86400000L; // plan()'s day, tomorrow
        assertTrue(!trips.isEmpty());
        for (Object trip : trips) assertTrue(((Trip) trip).getPlannedArrivalStamp() <= by && ((Trip) trip).getPlannedArrivalStamp() > by - 3600000L); // by 08:30, within its hour
    }
}
