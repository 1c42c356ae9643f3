/*
 * Starts the main activity under Robolectric against a test server and checks the start page,
 * sidebar pages, deep links, welcome and message panels, German texts and the storing of remote
 * imprints. The profile and configuration are singletons that outlive a test, so preferences are
 * cleared before each test and background message checks are joined after it. Each start builds a
 * fresh activity and then drains the main looper, so the work posted during setup has run.
 */
package com.ixvatro.MdvCompanion;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.fragments.DepartureFragment2;
import com.ixvatro.MdvCompanion.fragments.MdvAugmentedRealityFragment;
import com.ixvatro.MdvCompanion.fragments.PageTestBase;
import com.ixvatro.MdvCompanion.fragments.TripFragment;
import com.ixvatro.MdvCompanion.ui.SidebarMenuItem;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.config.RemoteImprintManager;
import com.ixvatro.efa.ShadowSaxXml;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The program's start: the main activity with its start page, sidebar, deep links and welcome. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @BeforeClass
    public static void server() {
        startServer();
    }

    /** Starts the stand-in server and points the flavour configuration at it. */
    public static void startServer() {
        // The server is started once for the class, and requests built from SERVER_URL go to it.
        MdvCompanionAppConfig.SERVER_URL = standin.StandInServer.start().baseUrl();
    }

    /** The profile outlives a test in this JVM: each test starts without the choices of another. */
    @Before
    public void freshProfile() {
        // Removing these keys lets each test see the configured start page, the welcome and the
        // message of the day again.
        ProfileManager profile = ProfileManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        for (String key : new String[] { "openingScreen", "LastMajorTab", "Welcome_4.0_Shown", "MessageOfTheDateTimestamp" }) {
            profile.removeAppPreference(key);
        }
    }

    /**
     * Each start checks the message of the day on a thread of its own, whose answer stores the shown message's
     * time: a check still running would store it in the next test, which would then show no message.
     */
    @After
    public void awaitTheMessageOfTheDayChecks() throws InterruptedException {
        // Threads are found because their stack names the sidebar activity class; each is awaited
        // for at most 20 s, and then the looper is drained so that answers posted to the main
        // thread run in this test.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (java.util.Arrays.toString(t.getStackTrace()).contains(Companion3SidebarActivity.class.getName())) t.join(20000);
        }
        ShadowLooper.idleMainLooper();
    }

    private static Companion4Activity start(Intent intent) {
        // setup() drives the activity through create, start, resume and visible; idling afterwards
        // runs what those callbacks posted, so the fragment is in place when it is read.
        ActivityController<Companion4Activity> c = Robolectric.buildActivity(Companion4Activity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return c.get();
    }

    @Test
    public void startsWithTheConfiguredStartPage() {
        Companion4Activity activity = start(null);
        assertTrue(activity.getCurrentFragment() instanceof TripFragment);

        // The preference is read on the next start, so the second activity opens the departures
        // page.
        ProfileManager.getInstance().setAppPreference("openingScreen", "Departure");
        activity = start(null);
        assertTrue(activity.getCurrentFragment() instanceof DepartureFragment2);
    }

    /** Without a map tile configuration there is no map bar: the app still starts and resumes on a page without a map. */
    @Test
    public void startsWithoutAMapTileConfiguration() {
        AppConfig config = AppConfig.getInstance();
        String tiles = config.Map_Layer1_ConfigFile;
        // Restored in finally because the AppConfig instance is shared by the other tests.
        config.Map_Layer1_ConfigFile = null;
        ProfileManager.getInstance().setAppPreference("openingScreen", "Augmented_Reality");
        try {
            Companion4Activity activity = start(null);
            // isShown also requires every ancestor to be visible, so an attached but hidden page
            // fails this check.
            assertTrue(activity.getCurrentFragment() instanceof MdvAugmentedRealityFragment && activity.getCurrentFragment().getView().isShown());
        } finally {
            config.Map_Layer1_ConfigFile = tiles;
        }
    }

    @Test
    public void sidebarListsItsPagesAndOpensEach() {
        Companion4Activity activity = start(null);
        ListView sidebar = activity.findViewById(R.id.left_sidebar);
        int pages = 0;
        for (int i = 0; i < sidebar.getCount(); i++) {
            Object item = sidebar.getItemAtPosition(i);
            // Only entries that carry a fragment count as pages; other rows are skipped.
            if (item instanceof SidebarMenuItem && ((SidebarMenuItem) item).getFragment() != null) {
                pages++;
                // getView builds a fresh row to serve as the clicked view; position and id are
                // both passed as i.
                sidebar.performItemClick(sidebar.getAdapter().getView(i, null, sidebar), i, i);
                // onSidebarClosed is called directly before the looper is drained; then the
                // current fragment must equal the entry's own fragment.
                activity.onSidebarClosed();
                ShadowLooper.idleMainLooper();
                assertEquals(((SidebarMenuItem) item).getFragment(), activity.getCurrentFragment());
            }
        }
        // Requiring at least five pages also fails a sidebar that lists almost nothing.
        assertTrue(pages >= 5);
    }

    @Test
    public void deepLinkOpensTheMatchingPage() {
        // The second link checks that the name part of the stop value, Rathaus, becomes the
        // Destination's name.
        Companion4Activity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("mdv://departures?origin=stop:1000:Hauptbahnhof:Neustadt")));
        assertTrue(activity.getCurrentFragment() instanceof DepartureFragment2);
        assertNotNull(GlobalDataManager.getInstance().getGlobalValue("Origin"));

        activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("mdv://trips?destination=stop:1001:Rathaus:Neustadt")));
        assertEquals("trips", activity.getCurrentFragment().getSectionTag());
        assertEquals("Rathaus", ((Odv) GlobalDataManager.getInstance().getGlobalValue("Destination")).getName());
    }

    @Test
    public void welcomeScreenAndMessageOfTheDayShowOnce() throws InterruptedException {
        View bar = start(null).findViewById(R.id.information_bar);
        // Polls up to 200 times at 50 ms intervals, about 10 s in all, until the bar holds both
        // the welcome and the message web views.
        for (int i = 0; i < 200 && webViews(bar) < 2; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(2, webViews(bar));
        // A second start in the same test keeps the profile, so both panels count as already shown
        // and the bar stays empty after a second of waiting.
        bar = start(null).findViewById(R.id.information_bar);
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertEquals(0, webViews(bar));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void aGermanDeviceGetsTheTripPageWelcomeAndMessageOfTheDayInGerman() throws InterruptedException {
        Companion4Activity activity = start(null);
        View bar = activity.findViewById(R.id.information_bar);
        for (int i = 0; i < 200 && webViews(bar) < 2; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // The welcome is read from a raw resource and the message from the server, each with the
        // de suffix chosen by the de-rDE qualifier.
        assertEquals("[file:///android_res/raw/welcome_de_4.html, " + MdvCompanionAppConfig.SERVER_URL + "/config/motd_de.html]", urls(bar).toString());
        assertTrue(activity.getCurrentFragment() instanceof TripFragment);
        assertEquals("Verbindungen", activity.getSupportActionBar().getTitle());
        TextView when = activity.findViewById(R.id.date_time_text);
        // A width above 0 shows the view was laid out, not only present in the hierarchy.
        assertTrue(when.getWidth() > 0 && when.getText().toString().startsWith("Abfahrt"));
        View tabs = activity.findViewById(R.id.panel_tab_bar);
        // The expected text lists the three tabs in order, each followed by a line break.
        assertTrue(tabs.getWidth() > 0 && PageTestBase.text(tabs).equals("Karte\nVerbindungen\nOrte\n"));
    }

    @Test
    @Config(shadows = ShadowSaxXml.class)
    public void startStoresTheRemoteConfigImprints() throws Exception {
        standin.StandInServer server = standin.StandInServer.start();
        String base = server.baseUrl();
        // Under the /start-test/ prefix, the config path answers with one imprint whose url points
        // back to this server; every other path answers with the text imprint.
        server.handle("/start-test/", ex -> standin.StandInServer.send(ex, 200, "text/xml", ex.getRequestURI().getPath().endsWith("config")
                ? "<config><imprint><key>imp</key><url>" + base + "/start-test/imp</url></imprint></config>" : "imprint"));
        // Set before start, so this config is what the startup reads.
        AppConfig.getInstance().RemoteConfig = base + "/start-test/config";
        start(null);
        RemoteImprintManager imprints = new RemoteImprintManager(org.robolectric.RuntimeEnvironment.getApplication());
        // The imprint is stored in the background, so the list is polled until it is non-empty or
        // about 10 s have passed.
        for (int i = 0; i < 200 && imprints.loadStoredRemoteImprints().isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // The first stored imprint must report itself as downloaded, not only listed.
        assertTrue(imprints.loadStoredRemoteImprints().get(0).isDownloaded());
    }

    /**
     * Collects, depth first and in child order, the last URL loaded by each WebView, so in the
     * German test the welcome comes before the message.
     */
    private static List<String> urls(View v) {
        List<String> urls = new ArrayList<String>();
        if (v instanceof WebView) urls.add(shadowOf((WebView) v).getLastLoadedUrl());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) urls.addAll(urls(((ViewGroup) v).getChildAt(i)));
        return urls;
    }

    /**
     * A WebView counts as 1 and its children are not visited, so WebViews nested inside another
     * WebView are not counted.
     */
    private static int webViews(View v) {
        if (v instanceof WebView) return 1;
        int n = 0;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += webViews(((ViewGroup) v).getChildAt(i));
        }
        return n;
    }
}
