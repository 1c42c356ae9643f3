/*
 * Robolectric tests that drive Companion4Activity through its sidebar entries, commands, clicks
 * and dialogs, and check which page, dialog, started activity or notification results. Pages are
 * opened with open() from PageTestBase or with show() here. The main looper is then idled so that
 * posted work and fragment transactions run. Pages whose data come back from background requests
 * are polled: each round sleeps 50 ms and idles the looper again, for up to 200 rounds (about 10
 * s), or 600 for the login test. GlobalDataManager and ProfileManager hold state shared across
 * tests under string keys. Tests write it before a page opens, and several remove what they wrote
 * so that later tests start without it.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import com.beyondar.android.world.GeoObject;
import com.ixvatro.MdvCompanion.Companion4Activity;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.fragments.dialogFragments.OdvDialog;
import com.ixvatro.MdvCompanion.notification.CompanionPushReceiver;
import com.ixvatro.MdvCompanion.notification.view.NotificationNewRuleFragment;
import com.ixvatro.MdvCompanion.notification.view.NotificationSettingsFragment;
import com.ixvatro.MdvCompanion.ui.SidebarTilesItem;
import com.ixvatro.MdvCompanion.ui.SidebarTilesView;
import com.ixvatro.MdvCompanion.ui.TripTileView;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.EfaStandIn;
import com.ixvatro.efa.ShadowSaxXml;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.socialmedia.fragments.FacebookFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's pages as the sidebar and the pages open them. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest extends PageTestBase {


    /**
     * Pushes the page below the current one through the activity's own command handler, with a
     * null sender and the back-stack flag set. It then idles the looper so the fragment
     * transaction has run before the caller looks at the page's views.
     */
    private void show(MdvFragment page) {
        Command cmd = new Command(MdvFragment.COMMAND_SHOW_LOWER_PAGE);
        cmd.setParameter(MdvFragment.PARAMETER_PAGE, page);
        cmd.setParameter(MdvFragment.PARAMETER_ADD_TO_BACKSTACK, true);
        activity.onCommandTriggered(null, cmd);
        ShadowLooper.idleMainLooper();
    }

    @Test
    @Config(shadows = ShadowSaxXml.class)
    public void linesPageSearchesLines() throws InterruptedException {
        open("Sidebar.Lines");
        activity.findViewById(R.id.filterTextField).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getCurrentFragment() instanceof LineSuggestFragment);
        ((android.widget.EditText) activity.findViewById(R.id.search_edit_text)).setText("U1");
        // Advances the looper clock by one second, so tasks that the typing posted with a delay of
        // up to one second run before polling starts.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        android.support.v7.widget.RecyclerView found = activity.findViewById(R.id.line_list);
        // The adapter may still be null while the request runs, so it is checked before its count.
        // Each round idles the looper so that results handed back from another thread reach the
        // list.
        for (int i = 0; i < 200 && (found.getAdapter() == null || found.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(found.getAdapter().getItemCount() > 0);
    }

    /** The map opened from its bar: the toolbar's handle hides its controls and shows them again. */
    @Test
    @Config(shadows = ShadowSaxXml.class)
    public void theMapToolbarsHandleHidesAndShowsItsControls() {
        long now = SystemClock.uptimeMillis();
        // A lone ACTION_DOWN at (1, 1), dispatched straight to the map bar's view; no ACTION_UP
        // follows.
        activity.findViewById(R.id.map_bar).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        View handle = activity.findViewById(R.id.map_toolbar_handle), controls = activity.findViewById(R.id.map_toolbar_container);
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        // at[1] is the handle's top in window coordinates, so adding its height must stay within
        // the decor view: the handle is fully on screen, not pushed below it.
        assertTrue(handle.isShown() && handle.getHeight() > 0 && at[1] + handle.getHeight() <= activity.getWindow().getDecorView().getHeight());
        assertTrue(controls.isShown() && controls.getWidth() > 0);
        // Each click on the handle toggles the controls, so two clicks must end where the test
        // began: controls shown with a width.
        handle.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(!controls.isShown() && handle.isShown());
        handle.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(controls.isShown() && controls.getWidth() > 0);
    }

    @Test
    @Config(shadows = ShadowSaxXml.class)
    public void disruptionsPageListsTheLinesWithNotes() throws InterruptedException {
        open("Sidebar.Disruptions");
        android.support.v7.widget.RecyclerView lines = activity.findViewById(R.id.disruption_recycler_view);
        for (int i = 0; i < 200 && (lines.getAdapter() == null || lines.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(lines.getAdapter().getItemCount() > 0);
    }

    @Test
    @Config(shadows = ShadowSaxXml.class)
    public void departuresOfAStopAreListed() throws InterruptedException {
        // Origin and DateTime are written before the page opens, so the departures request is made
        // for this stop at 07:55 today.
        Odv stop = new Odv();
        stop.setAsStop("Westend", "1005");
        GlobalDataManager.getInstance().saveGlobalValue("Origin", stop);
        GlobalDataManager.getInstance().saveGlobalValue("DateTime", EfaStandIn.today(7, 55));
        open("Sidebar.Departures");
        android.support.v7.widget.RecyclerView departures = activity.findViewById(R.id.departures_recycler_view);
        for (int i = 0; i < 200 && (departures.getAdapter() == null || departures.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(departures.getAdapter().getItemCount() > 0);
    }

    @Test
    @Config(shadows = ShadowSaxXml.class)
    public void stopSearchFindsStops() throws InterruptedException {
        open("Sidebar.Trips");
        activity.findViewById(R.id.fromTextField).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getCurrentFragment() instanceof OdvSuggestFragment2);
        ((android.widget.EditText) activity.findViewById(R.id.search_edit_text)).setText("markt");
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        android.support.v7.widget.RecyclerView found = activity.findViewById(R.id.odv_list);
        for (int i = 0; i < 200 && (found.getAdapter() == null || found.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Exactly one match for "markt" is expected, not merely a non-empty list.
        assertEquals(1, found.getAdapter().getItemCount());
    }

    @Test
    public void settingsItemOpensTheSettingsScreen() {
        open("Sidebar.Settings");
        // The settings entry starts a separate activity instead of swapping a fragment, so the
        // shadow's record of started intents is what is checked.
        assertEquals(com.ixvatro.template.Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Chooses the entry at this index of the list setting of this key, as a user does on the settings screen. */
    private static void choose(Intent settingsScreen, String key, int index) {
        // The Settings activity is built from the intent the app started, so it runs with that
        // intent's extras. Only top-level preferences are searched. If no key matches, nothing is
        // clicked and the method returns silently.
        com.ixvatro.template.Settings settings = Robolectric.buildActivity(com.ixvatro.template.Settings.class, settingsScreen).setup().get();
        android.preference.PreferenceScreen screen = settings.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (key.equals(screen.getPreference(i).getKey())) {
                // Clicking the row makes the ListPreference show its dialog; index is then the row
                // position in that dialog's list, not a stored value.
                screen.onItemClick(settings.getListView(), null, i, i);
                ShadowLooper.idleMainLooper();
                ((android.app.AlertDialog) ((android.preference.ListPreference) screen.getPreference(i)).getDialog()).getListView().performItemClick(null, index, index);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void openingScreenChosenInTheSettingsShowsAtTheNextStart() {
        open("Sidebar.Settings");
        // The third entry of the opening-screen list is chosen; the assert below checks that it
        // leads to DepartureFragment2.
        choose(shadowOf(activity).getNextStartedActivity(), "openingScreen", 2);
        // A fresh activity stands for the next app start and reads the preference that was just
        // stored.
        activity = Robolectric.buildActivity(Companion4Activity.class).setup().get();
        // The preference is removed before the assert, so it is cleared even when the assert
        // fails.
        ProfileManager.getInstance().removeAppPreference("openingScreen");
        assertTrue(activity.getCurrentFragment() instanceof DepartureFragment2);
    }

    @Test
    @Config(shadows = ShadowSaxXml.class)
    public void homeTileWithoutDestinationTakesThePlaceChosenInTheSettings() {
        Odv stop = new Odv();
        stop.setAsStop("Marktplatz", "1001");
        // A favourite stop must exist, because the settings list chosen below offers it as entry
        // 0.
        ProfileManager.getInstance().updateFavoriteOdv(stop, "");
        ListView sidebar = activity.findViewById(R.id.left_sidebar);
        // The first sidebar item holds the tile view; the home tile is the only child of its first
        // frame.
        SidebarTilesView tiles = ((SidebarTilesItem) sidebar.getAdapter().getItem(0)).getView();
        TripTileView home = (TripTileView) ((android.view.ViewGroup) tiles.findViewById(R.id.tile1_frame)).getChildAt(0);
        home.performClick();
        // Tapping a home tile that has no destination starts the settings activity; the
        // HomeAddress entry 0 is chosen there.
        choose(shadowOf(activity).getNextStartedActivity(), "HomeAddress", 0);
        // Reporting the drawer as opened lets the tile read the newly stored address before its
        // destination is checked.
        activity.sidebarToggle.onDrawerOpened(sidebar);
        ProfileManager.getInstance().removeAppPreference("HomeAddress");
        ProfileManager.getInstance().removeFavoriteOdv(stop);
        assertEquals("Marktplatz", home.getDestinationAddress().getName());
    }

    @Test
    public void ticketsMenuAsksForTheTrafficNetworkFirst() {
        // A menu item with id 200 is passed straight to onOptionsItemSelected, with no real menu.
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(200));
        assertTrue(ShadowDialog.getLatestDialog() instanceof com.ixvatro.efa.ticketing.handyticketdelib.HTDTrafficNetworkSelectionDialog);
    }

    @Test
    public void arUsesAStopAsDestination() {
        MdvAugmentedRealityFragment ar = (MdvAugmentedRealityFragment) open("Sidebar.AR");
        Odv stop = new Odv();
        stop.setName("Rathaus");
        GeoObject marker = new GeoObject(1);
        marker.setOdv(stop);
        // The dialog gets the marker that carries the stop, and reports back to the AR fragment
        // through setListener.
        OdvDialog dialog = new OdvDialog(marker);
        dialog.setListener(ar);
        dialog.show(activity.getSupportFragmentManager(), "odv");
        ShadowLooper.idleMainLooper();
        ListView items = ((AlertDialog) dialog.getDialog()).getListView();
        // Clicks the item at position 2 of the dialog's list. assertSame below requires the very
        // Odv instance held by the marker to become the Destination, not a copy.
        items.performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        assertSame(stop, GlobalDataManager.getInstance().getGlobalValue("Destination"));
        assertTrue(activity.getCurrentFragment() instanceof TripFragment);
    }

    @Test
    @Config(shadows = ShadowSaxXml.class)
    public void arShowsTheStopsNearThePositionAndTheirDialog() throws InterruptedException {
        LocationManager lm = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled before the page opens. simulateLocation then delivers the fix to whatever
        // listeners the page registered.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MdvAugmentedRealityFragment ar = (MdvAugmentedRealityFragment) open("Sidebar.AR");
        Location marktplatz = new Location(LocationManager.GPS_PROVIDER);
        marktplatz.setLatitude(48.1385);
        marktplatz.setLongitude(11.5705);
        shadowOf(lm).simulateLocation(marktplatz);
        android.view.ViewGroup markers = (android.view.ViewGroup) ar.getChildFragmentManager().findFragmentById(R.id.beyondarFragment).getView();
        // Waits until the marker container has at least two children, so the first child exists
        // for the clicks below.
        for (int i = 0; i < 200 && markers.getChildCount() < 2; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(text(markers).startsWith("Marktplatz (67 m)"));
        markers.getChildAt(0).performClick();
        markers.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        // The dialog is looked up by the fragment tag "string".
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("string") instanceof OdvDialog);
    }

    @Test
    public void socialMediaPageShowsFacebookFirst() {
        open("Sidebar.SocialMedia");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(com.ixvatro.socialmedia.R.id.tab_1) instanceof FacebookFragment);
    }

    /** Login opens the SDK's login page; the SDK's background work (its app events, which look for Play services) ends without an Error.
     *  The app's start-up requests parse XML as on a device (ShadowSaxXml): the test JVM has no Expat. */
    @Test
    @Config(shadows = ShadowSaxXml.class)
    public void facebookLoginOpensTheSdksLoginPage() throws InterruptedException {
        // A thread-safe list, because the handler runs on the failing pool threads while the test
        // thread reads the list.
        final List<Throwable> uncaught = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            // Only AsyncTask pool threads are recorded; throwables from other threads are dropped.
            if (thread.getName().startsWith("AsyncTask #")) uncaught.add(e); // the SDK's threads; earlier tests' requests may still end meanwhile
        });
        ThreadPoolExecutor sdk = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR; // the SDK's executor
        // Baseline for done(): it only succeeds once the pool has taken tasks beyond this count.
        long tasks = sdk.getTaskCount();
        open("Sidebar.SocialMedia");
        ViewGroup facebook = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(com.ixvatro.socialmedia.R.id.tab_1).getView();
        Button login = (Button) facebook.getChildAt(0);
        assertTrue(login.isShown() && login.getWidth() > 0);
        login.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("com.facebook.LoginActivity", shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Waits up to 600 rounds (about 30 s) for the pool work the login started.
        for (int i = 0; i < 600 && !done(sdk, tasks); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // The previous handler is restored before the asserts, so a failed assert does not leave
        // this handler installed.
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertTrue(done(sdk, tasks));
        assertTrue(uncaught.toString(), uncaught.isEmpty());
    }

    /** New tasks ran to their end, and no pool thread is still running (a thread that an Error ends hands it on first). */
    private static boolean done(ThreadPoolExecutor pool, long tasksBefore) {
        // A pool thread counts as busy in any state other than WAITING or TIMED_WAITING, so NEW,
        // RUNNABLE and BLOCKED threads all make this false.
        boolean threadsWait = Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("AsyncTask #")
                && t.getState() != Thread.State.WAITING && t.getState() != Thread.State.TIMED_WAITING);
        // The pool's task counts are approximate in ThreadPoolExecutor, so thread states are
        // checked as well. Example: with tasksBefore 5, a count of 7 with 7 completed passes, 7
        // with 6 completed fails, and 5 with 5 completed fails because no new task ran.
        return pool.getTaskCount() > tasksBefore && pool.getCompletedTaskCount() == pool.getTaskCount() && threadsWait;
    }

    @Test
    public void pushSettingsOpenANewRuleAndBackReturns() {
        open("Sidebar.Disruptions");
        activity.findViewById(R.id.push_notification_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getCurrentFragment() instanceof NotificationSettingsFragment);
        activity.findViewById(R.id.new_rule_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getCurrentFragment() instanceof NotificationNewRuleFragment);
        // Back must pop only the new-rule page and leave the notification settings page current.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getCurrentFragment() instanceof NotificationSettingsFragment);
    }

    @Test
    public void incomingPushShowsANotification() {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("message", "Line 1: delays");
        // The receiver is called directly with the activity as its context, not through a
        // broadcast. The shadow's notification list must then hold exactly one entry.
        new CompanionPushReceiver().onReceive(activity, push);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void settingsPageKeepsTheRouteType() {
        SettingsFragment settings = new SettingsFragment(activity);
        show(settings);
        ((Spinner) ((android.view.ViewGroup) settings.getView()).getChildAt(1)).setSelection(1);
        ShadowLooper.idleMainLooper();
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("LEASTINTERCHANGE", ProfileManager.getInstance().getEfaPreferences().getString("routeType", null));
    }

    @Test
    public void stopSearchHandsTheChoiceToTheOldPages() {
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals; it writes its result into the array.
        final Odv[] chosen = new Odv[1];
        OdvSuggestFragment search = new OdvSuggestFragment(activity, "origin");
        search.setListener(new OdvSuggestFragment.OdvSuggestSelectedListener() {
            public void onOdvSuggestSelection(Odv selectedOdv, String usage) {
                chosen[0] = selectedOdv;
            }

            public void onOdvSuggestClosedWithoutResult() {
            }

            public void onOdvSuggestDwellTimeChanged(int dwellTimeMinutes) {
            }
        });
        show(search);
        Odv stop = new Odv();
        stop.setName("Rathaus");
        stop.setType(Odv.TYPE_ODV_STOP);
        search.submitOdv(stop, false);
        ShadowLooper.idleMainLooper();
        assertSame(stop, chosen[0]);
        // The stored key pairs with the "origin" usage passed to the constructor.
        assertSame(stop, GlobalDataManager.getInstance().getGlobalValue("OdvSuggestOrigin"));
        assertTrue(!(activity.getCurrentFragment() instanceof OdvSuggestFragment));
    }

    /** A destination chosen again on the navigation page's stop search replaces the one chosen before. */
    @Test
    @Config(shadows = ShadowSaxXml.class)
    public void navigationInputTakesTheNewlyChosenDestination() {
        Odv first = new Odv();
        first.setAsStop("Nordfriedhof", "1003");
        // An earlier Destination is set, so the check below proves it is replaced.
        GlobalDataManager.getInstance().saveGlobalValue("Destination", first);
        try {
            open("Sidebar.Hermes");
            tap(activity.findViewById(R.id.hermes_destination_input));
            Odv stop = new Odv();
            stop.setAsStop("Universitaet", "1002");
            ((OdvSuggestFragment) activity.getCurrentFragment()).submitOdv(stop, false);
            ShadowLooper.idleMainLooper();
            android.widget.TextView destination = activity.findViewById(R.id.hermes_destination_input);
            assertTrue(destination.isShown());
            assertEquals(stop.getFullName(), destination.getText().toString());
        } finally {
            // Cleanup in finally, so the three values do not leak into later tests even when an
            // assert fails.
            GlobalDataManager.getInstance().removeGlobalValue("Destination");
            GlobalDataManager.getInstance().removeGlobalValue("OdvSuggestDestination");
            GlobalDataManager.getInstance().removeGlobalValue("SelectedTrip");
        }
    }

    @Test
    public void offlineDeparturesAskForTheDisclaimerFirst() {
        open("Sidebar.OfflineDepartures");
        android.view.View accept = null;
        // Every shown dialog is searched for the accept button, and the last one that has it wins.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.findViewById(R.id.disclaimer_accept_button) != null) {
                accept = shown.findViewById(R.id.disclaimer_accept_button);
            }
        }
        accept.performClick();
        // The preference is stored as the string "true", not as a boolean.
        assertEquals("true", ProfileManager.getInstance().getAppPreference("Offline.Departures.Enabled"));
    }
}
