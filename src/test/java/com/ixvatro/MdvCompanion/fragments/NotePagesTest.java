/*
 * Drives the disruptions page in Robolectric tests against the server that AppStartTest starts,
 * with XML parsing replaced by ShadowSaxXml. Each test reaches the page through the base class's
 * sidebar opener, then acts on views and menu items and checks fragments, toasts, WebView contents
 * and the shared singletons such as GlobalDataManager and ProfileManager. Server answers are
 * asynchronous, so every wait goes through waitFor, which polls a condition while running the main
 * looper's queued work. The singletons and config flags are changed in place, and one test sets
 * the today tab back for the tests that follow, so state can carry from one test to the next.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ixvatro.MdvCompanion.AppStartTest;
import com.ixvatro.MdvCompanion.Companion4Activity;
import com.ixvatro.MdvCompanion.CompanionAppConfig;
import com.ixvatro.MdvCompanion.MdvCompanionAppConfig;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.adapters.DisruptionLineAdapter;
import com.ixvatro.MdvCompanion.notification.CompanionNotificationManager;
import com.ixvatro.MdvCompanion.notification.view.NotificationNewRuleFragment;
import com.ixvatro.MdvCompanion.notification.view.NotificationSettingsFragment;
import com.ixvatro.MdvCompanion.ui.ProviderDisruptionView2;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.ShadowSaxXml;
import com.ixvatro.efa.basic.DisruptionLine;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.template.CreateDisruptionReport;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The disruptions list, note details, community reports and push rules, as the disruptions page opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSaxXml.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the community test first: the app's location listeners stay with the first test's location service
public class NotePagesTest extends PageTestBase {

    /** A device with Play services. */
    @Implements(className = "com.google.android.gms.common.GooglePlayServicesUtilLight")
    public static class ShadowPlayServices {
        /**
         * Replaces the Play services availability check wherever a test lists this shadow, and
         * only the push rule test does. It returns 0, which is ConnectionResult.SUCCESS, so the
         * app is told Play services are present.
         */
        @Implementation
        public static int isGooglePlayServicesAvailable(Context context, int version) {
            return 0;
        }
    }

    /**
     * Has the same name as the base class's static method, so JUnit runs only this one. The VM
     * name is therefore set before the server starts and before any activity is built.
     */
    @BeforeClass
    public static void server() {
        // Retrofit answers on the main thread only on Android.
        System.setProperty("java.vm.name", "Dalvik");
        AppStartTest.startServer();
    }

    /**
     * Opens the page, then polls for up to about ten seconds until the list's adapter holds at
     * least one row. If rows never arrive it still returns the list, and the caller's own checks
     * then fail.
     */
    private RecyclerView disruptions() throws InterruptedException {
        openDisruptions();
        RecyclerView lines = activity.findViewById(R.id.disruption_recycler_view);
        waitFor(() -> lines.getAdapter().getItemCount() > 0);
        return lines;
    }

    private void openDisruptions() {
        open("Sidebar.Disruptions");
    }

    /**
     * Makes at most 200 rounds of a 50 ms sleep followed by a main looper idle, about ten seconds
     * in all. The condition is checked before each sleep, so a condition that already holds
     * returns at once. A timeout throws nothing; the assertion after the call reports it.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Idling runs the callbacks posted to the main thread, such as network answers and
            // adapter updates, which would otherwise never run in a Robolectric test.
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Idles after the click so that fragment changes and dialogs posted by the click handler exist
     * before the next step looks for them.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void dateTabsFilterTheListAndALineOpensItsNotes() throws Exception {
        RecyclerView lines = disruptions();
        TabLayout tabs = activity.findViewById(R.id.date_tab_bar);
        // In the server's data the later date has no disruptions, so this tab's list has to empty
        // out.
        tabs.getTabAt(1).select();
        waitFor(() -> lines.getAdapter().getItemCount() == 0);
        assertEquals(0, lines.getAdapter().getItemCount());
        tabs.getTabAt(0).select();
        // Waits for the row at position 1 to be laid out after switching back to today, since
        // clicking a row that has not been bound would fail.
        waitFor(() -> lines.getLayoutManager().findViewByPosition(1) != null);
        lines.getLayoutManager().findViewByPosition(1).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getCurrentFragment() instanceof NoteDetailsFragment);
        // The note details are rendered into a WebView, the first child of the content container.
        // The test reads the HTML handed to loadDataWithBaseURL rather than a loaded URL.
        WebView page = (WebView) ((ViewGroup) activity.findViewById(R.id.line_disruption_list_content)).getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Bauarbeiten Tram 17"));
    }

    @Test
    public void communityReportIsCreatedThenRatedAndReportedAsAbuse() throws Exception {
        // the user becomes one that the stand-in's data registers with the free-text permit
        waitFor(() -> ProfileManager.getInstance().getMobileCommunityID() != null);
        // Set only after the app's own ID has arrived, so the app does not replace this value
        // before reports and permits are requested.
        ProfileManager.getInstance().setMobileCommunityID("editor-1");
        LocationManager lm = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider must be enabled, or the location simulated below would not reach the
        // report page.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        RecyclerView lines = disruptions();
        shadowOf(activity).clickMenuItem(R.id.menu_refresh_messages); // asks for the user's reports and permits
        // The permit count is filled in from the refresh answer, and the note field checked below
        // depends on it.
        waitFor(() -> ProfileManager.getInstance().getMobileCommunityPermits() == 1);
        shadowOf(activity).clickMenuItem(R.id.menu_create_report);
        ShadowLooper.idleMainLooper();
        Location marktplatz = new Location(LocationManager.GPS_PROVIDER);
        marktplatz.setLatitude(48.138);
        marktplatz.setLongitude(11.570);
        marktplatz.setAccuracy(5);
        marktplatz.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(marktplatz);
        TextView line = activity.findViewById(R.id.create_disruption_line_button);
        String none = line.getText().toString();
        // The line button starts with a placeholder text and changes once the app has picked a
        // line near the simulated position. The first changed text is taken as the chosen line.
        waitFor(() -> !none.equals(line.getText().toString()));
        String chosen = line.getText().toString();
        click(R.id.create_disruption_disruption_type_button);
        // The second entry of the type dialog. The report content checked below shows that it maps
        // to SLIGHTLY_DELAYED.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        EditText note = activity.findViewById(R.id.create_disruption_note_textfield);
        assertEquals(View.VISIBLE, note.getVisibility());
        note.setText("Door stuck");
        click(R.id.create_disruption_submit_button);
        waitFor(() -> I18n.get("CommunityDisruptions.ReportCreated").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(I18n.get("CommunityDisruptions.ReportCreated"), ShadowToast.getTextOfLatestToast());
        waitFor(() -> GlobalDataManager.getInstance().getGlobalValue("Reports") instanceof ArrayList
                && !((ArrayList<?>) GlobalDataManager.getInstance().getGlobalValue("Reports")).isEmpty());
        // The last entry in the shared Reports list is taken to be the report just created.
        ArrayList<Report> reports = (ArrayList<Report>) GlobalDataManager.getInstance().getGlobalValue("Reports");
        Report report = reports.get(reports.size() - 1);
        // The button shows the line's name followed by a space and more text, so only the start of
        // the text is compared.
        assertTrue(chosen.startsWith(report.getReferencedLines().get(0).getName() + " "));
        assertEquals("SLIGHTLY_DELAYED", report.getContent());
        assertEquals("Door stuck", report.getReferencedNotes().get(0));
        waitFor(() -> lines.getLayoutManager().findViewByPosition(0) != null);
        lines.getLayoutManager().findViewByPosition(0).performClick();
        ShadowLooper.idleMainLooper();
        WebView page = (WebView) ((ViewGroup) activity.findViewById(R.id.line_disruption_list_content)).getChildAt(0);
        // Calls the page's WebViewClient directly with the link a vote would follow, built from
        // the report's ID, and the query selects a correct rating.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "vote://" + report.getId() + "?correct");
        waitFor(() -> I18n.get("CommunityDisruptions.RatingSent").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(I18n.get("CommunityDisruptions.RatingSent"), ShadowToast.getTextOfLatestToast());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "reportabuse://" + report.getId() + "?");
        waitFor(() -> I18n.get("CommunityDisruptions.AbuseReported").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(I18n.get("CommunityDisruptions.AbuseReported"), ShadowToast.getTextOfLatestToast());
    }

    /** The later tab, chosen before the app's page was left, is chosen again when the page is built anew. */
    @Test
    public void laterTabIsChosenAgainOnANewDisruptionsPage() throws Exception {
        disruptions();
        ((TabLayout) activity.findViewById(R.id.date_tab_bar)).getTabAt(1).select();
        View noLines = activity.findViewById(R.id.error_msg_text_view);
        // The error text appears when the later tab has no lines, which marks that tab's list as
        // built.
        waitFor(noLines::isShown); // the later tab's list is made
        open("Sidebar.Departures");
        // A fresh activity builds the page anew, so the selected tab can only come from state that
        // outlived the old page.
        activity = Robolectric.buildActivity(Companion4Activity.class).setup().get();
        openDisruptions();
        TabLayout tabs = activity.findViewById(R.id.date_tab_bar);
        assertTrue(tabs.getTabAt(1).isSelected());
        tabs.getTabAt(0).select(); // the next tests start on the today tab
        RecyclerView today = activity.findViewById(R.id.disruption_recycler_view);
        waitFor(() -> today.getAdapter().getItemCount() > 0);
        // Leaves the page so the today tab is the one that is kept.
        open("Sidebar.Departures");
    }

    /**
     * Depth-first search that returns the first ListView in pre-order, or null if there is none. A
     * view that is not a ViewGroup fails the loop condition at once and has no children searched.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void providerChoiceShowsThatProvidersDisruptions() throws Exception {
        CompanionAppConfig.getInstance().Disruptions_Fragment_ShowProviderChoice = true;
        // Waits for the notes that the activity from start() loads, so the new activity's provider
        // list has rows to show.
        waitFor(() -> GlobalDataManager.getInstance().getNotes().size() > 0);
        activity = Robolectric.buildActivity(Companion4Activity.class).setup().get();
        openDisruptions();
        RecyclerView providers = activity.findViewById(R.id.provider_list);
        // Position 1 is the second provider row, and its provider is 2.
        ProviderDisruptionView2 second = (ProviderDisruptionView2) providers.getLayoutManager().findViewByPosition(1);
        assertEquals("2", second.getModel().getProvider());
        second.performClick();
        ShadowLooper.idleMainLooper();
        // The list page asks for the provider again; the chosen one comes first.
        listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performItemClick(null, 0, 0);
        RecyclerView lines = activity.findViewById(R.id.disruption_recycler_view);
        waitFor(() -> lines.getAdapter().getItemCount() > 0);
        for (DisruptionLine shown : ((DisruptionLineAdapter) lines.getAdapter()).getDisruptionLines()) {
            assertEquals("17", shown.getLine().getName());
        }
    }

    /** Refreshed once no notes and no reports are loaded, the provider page lists none and leaves no wait dialog over the screen. */
    @Test
    public void providerChoiceRefreshedWithNothingLoadedClosesItsWaitDialog() throws Exception {
        CompanionAppConfig.getInstance().Disruptions_Fragment_ShowProviderChoice = true;
        waitFor(() -> GlobalDataManager.getInstance().getNotes().size() > 0);
        activity = Robolectric.buildActivity(Companion4Activity.class).setup().get();
        openDisruptions();
        RecyclerView providers = activity.findViewById(R.id.provider_list);
        assertTrue(providers.getChildCount() > 1);
        // Empties both sources of disruptions, notes and community reports, before the refresh.
        GlobalDataManager.getInstance().getNotes().clear();
        GlobalDataManager.getInstance().removeGlobalValue("Reports");
        shadowOf(activity).clickMenuItem(2); // Refresh
        ShadowLooper.idleMainLooper();
        // The list is still on screen, only empty, which shows that the refresh ran its no-data
        // path.
        assertTrue(providers.isShown() && providers.getChildCount() == 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void externalDisruptionsPageShowsTheConfiguredPageAndOffersAReport() {
        // A configured external URL makes the page show that URL in a WebView instead of the
        // native list. It is set before the activity is built.
        AppConfig.getInstance().Disruptions_ExternalURL = MdvCompanionAppConfig.SERVER_URL + "/motd/en.html";
        activity = Robolectric.buildActivity(Companion4Activity.class).setup().get();
        openDisruptions();
        assertEquals(AppConfig.getInstance().Disruptions_ExternalURL, shadowOf((WebView) activity.findViewById(R.id.disruption_content_external)).getLastLoadedUrl());
        // Menu item 1 on this page opens the report creation screen as its own activity, not as a
        // fragment.
        shadowOf(activity).clickMenuItem(1);
        assertEquals(CreateDisruptionReport.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(shadows = {ShadowSaxXml.class, ShadowPlayServices.class})
    public void savingAPushRuleAndTheSwitchSendTheProfile() throws Exception {
        disruptions();
        click(R.id.push_notification_button);
        Line u1 = new Line();
        u1.setName("U1");
        u1.setNet("msv");
        u1.setBranch("01");
        u1.setId("U1");
        // Puts a line under this global key before the rule page opens, so saving the rule has a
        // line without a picker step.
        GlobalDataManager.getInstance().saveGlobalValue("SelectedLineForNotification", u1);
        click(R.id.new_rule_button);
        click(R.id.save_button);
        waitFor(() -> !(activity.getCurrentFragment() instanceof NotificationNewRuleFragment));
        assertTrue(activity.getCurrentFragment() instanceof NotificationSettingsFragment);
        // Turning the switch off turns push notifications off in the manager, and the test waits
        // for that change.
        click(R.id.enable_disable_switch);
        waitFor(() -> !CompanionNotificationManager.getInstance().isPushNotificationEnabled());
        assertFalse(CompanionNotificationManager.getInstance().isPushNotificationEnabled());
        // The server keeps one profile per device token: the app's profile was sent with the GCM token.
        String token = GoogleCloudMessaging.getInstance(activity).register("MdvCompanion");
        // Posts the same token to the register endpoint again. The server answers with the ID of
        // the profile it already holds for that token, which must match the app's profile ID.
        HttpURLConnection again = (HttpURLConnection) new URL(MdvCompanionAppConfig.SERVER_URL + "/Push/Notification/MdvCompanion/Register").openConnection();
        again.setDoOutput(true);
        again.getOutputStream().write(("{\"Token\":\"" + token + "\"}").getBytes());
        assertEquals(CompanionNotificationManager.getInstance().getProfileId(), new String(again.getInputStream().readAllBytes()));
    }
}
