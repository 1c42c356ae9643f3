/*
 * Robolectric tests drive the app's activity, set up by the base class, through its info pages,
 * line pages and ticketing flows, and check what each page loads, shows, stores or starts. start()
 * registers a remote configuration and its documents on a local HTTP server. It also clears
 * preferences and global values that an earlier test may have left, points AppConfig at that
 * server and grants storage permission, all before the base setup runs. Tests open a page, run the
 * main looper, and poll with waitFor until background answers arrive. Intents the activity starts
 * are read from its shadow and then fed back as results or used to build the next activity.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.ui.StopSequenceView;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.config.RemoteNetworkplanManager;
import com.ixvatro.efa.ShadowSaxXml;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDESettings;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.TicketingStorageManager;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.ticketing.TicketingTestSupport;
import com.ixvatro.efa.ticketing.handyticketdelib.HTDTrafficNetworkSelectionDialog;
import com.ixvatro.efa.ui.views.ticket.AvailableTicketsListView;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.template.AdditionalTicketOptionsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import de.norlalin.htd.android.lib.AppController;
import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.HTDHiddenActivity;
import de.norlalin.htd.android.lib.config.ExternalConnector;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandInServer;
import standin.TicketingHandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The info pages (network plans, PDF viewer, info and imprint, configured HTML pages), the lines pages and the ticketing entries. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSaxXml.class)
public class InfoPagesTest extends PageTestBase {

    /**
     * Root URL of the local server, set in start before every test; each configured URL is built
     * on it, so the remote config and the pages all reach the same server.
     */
    private String base;

    /**
     * Order matters here: the server handlers, the cleared state and the config must all be in
     * place before super.start() builds the activity, which reads them as it starts.
     */
    @Before
    @Override
    public void start() {
        // An IllegalArgumentException from the registrations below is caught and ignored, so setup
        // goes on with whatever handlers the server already has.
        StandInServer server = StandInServer.start();
        base = server.baseUrl();
        try {
            // the remote configuration with a network plan and an imprint, and their documents
            server.handle("/infopages/config.xml", ex -> StandInServer.send(ex, 200, "text/xml", "<config>"
                    + "<networkPlan><key>net</key><label>Network</label><url>" + base + "/infopages/net.pdf</url><download>ON_DEMAND</download></networkPlan>"
                    + "<imprint><key>imp</key><url>" + base + "/infopages/imp.html</url></imprint></config>"));
            // Documents under this path that reach this handler get the same minimal PDF body with
            // status 200, which is all the download tests need to see a file arrive.
            server.handle("/infopages/", ex -> StandInServer.send(ex, 200, "application/octet-stream", "%PDF-1.0\n%%EOF\n"));
        } catch (IllegalArgumentException alreadyRegistered) {
        }
        // Saved remote plans and imprint are removed so the remote config is read afresh and the
        // tests that wait for exactly one stored plan see only the plan it declares.
        ProfileManager profile = ProfileManager.getInstance(RuntimeEnvironment.getApplication());
        profile.removeAppPreference("REMOTE_SAVED_NETWORKPLANS");
        profile.removeAppPreference("REMOTE_SAVED_IMPRINT");
        // Clearing the library's sync flag and the chosen traffic network keeps a choice or sync
        // from an earlier test from carrying over into the library tests below.
        profile.removeAppPreference("htdlib_synchronized");
        profile.removeAppPreference(HTDTrafficNetworkSelectionDialog.PREF_SELECTED_TRAFFIC_NETWORK);
        // a line another test chose: the lines page would open on it and ask for its stops again
        GlobalDataManager.getInstance().removeGlobalValue("SelectedLine");
        // nor with the lines chosen before: the old lines page lists them until its search answers
        for (Line chosen : profile.getLastLines()) profile.removeLastLine(chosen);
        // AppConfig is a shared instance, so each field set here is in effect for every page the
        // activity opens afterwards.
        AppConfig config = AppConfig.getInstance();
        config.RemoteConfig = base + "/infopages/config.xml";
        // Entries are "label;url"; the network plan page opens on the first one, and
        // networkPlanPageShowsTheChosenPlan picks the second one by its position, 1.
        config.Map_NetworkPlans = new String[] { "City;" + base + "/infopages/city.html", "Region;" + base + "/infopages/region.html" };
        config.AdditionalScreens = new HashMap<String, String[]>();
        // Screens are keyed by language; the Shop entry carries two more fields, the last one
        // true, and configuredHtmlPagesOpenInTheAppOrTheBrowser expects it to open in the browser
        // instead of in the app.
        config.AdditionalScreens.put("en", new String[] { "Fares;" + base + "/infopages/fares.html", "Shop;" + base + "/shop;;true" });
        config.HelpForm_SupportEmail = "support@example.org";
        // Granted up front so downloaded plans can be opened;
        // downloadedPlanAsksForTheStoragePermissionOnAFreshInstall denies it again partway
        // through.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        super.start();
    }

    /**
     * Polls up to 400 times with 50 ms sleeps, which is about 20 s, and idles the main looper each
     * round so results posted from other threads run; the final assert fails the test if the
     * condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Depth-first search in child order that checks v itself first and returns the first view of
     * the type. It returns null when nothing matches, and also for a null v, since isInstance and
     * instanceof are both false for null.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Reads the URL last loaded into the first WebView under v, as recorded by its Robolectric
     * shadow, not what the page displays.
     */
    private static String shownUrl(View v) {
        return shadowOf(find(v, WebView.class)).getLastLoadedUrl();
    }

    @Test
    public void networkPlanPageShowsTheChosenPlan() {
        MdvFragment page = open("Sidebar.NetworkPlans", NetworkPlanFragment.class);
        assertEquals(base + "/infopages/city.html", shownUrl(page.getView()));
        // Menu item 0 opens the plan chooser; clicking list position 1 picks the second configured
        // plan, and idling lets the click handler reload the WebView.
        page.onOptionsItemSelected(new RoboMenuItem(0));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(base + "/infopages/region.html", shownUrl(page.getView()));
    }

    @Test
    public void remotePlanIsDownloadedOnDemandAndOpensInThePdfViewer() throws InterruptedException {
        // The remote config is fetched in the background at startup, so the test waits until its
        // single network plan has been stored before the page lists it.
        final RemoteNetworkplanManager stored = new RemoteNetworkplanManager(activity);
        waitFor(() -> stored.loadStoredNetworkPlans().size() == 1);
        // Registers an activity for ACTION_VIEW on PDFs so the viewer intent resolves; without it
        // the page would have no app to hand the file to.
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new android.content.pm.ActivityInfo();
        viewer.activityInfo.packageName = "pdf.viewer";
        viewer.activityInfo.name = "pdf.viewer.View";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("application/pdf"), viewer);
        // The public downloads directory is created ahead of time so the download has a place to
        // go.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();

        open("Sidebar.NetworkPlans", NetworkPlansFragment.class);
        final RecyclerView plans = activity.findViewById(R.id.networkplan_recylcer_view);
        assertEquals(1, plans.getAdapter().getItemCount());
        // The plan is marked ON_DEMAND, so the first tap only downloads it; the second tap, made
        // once it counts as downloaded, is what starts the viewer.
        plans.getChildAt(0).performClick();
        waitFor(() -> stored.loadStoredNetworkPlans().get(0).isDownloaded());
        plans.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", shown.getType());
        assertTrue(shown.getData().getPath().endsWith("NetworkPlans/net.pdf"));
        // Handing the file to the viewer leaves the plan list as the current page.
        assertTrue(activity.getCurrentFragment() instanceof NetworkPlansFragment);
    }

    /** A PDF whose download fails (the server answers not found) is reported as a failed request, not as a missing PDF app, and its page closes. */
    @Test
    public void pdfWhoseDownloadFailsIsReportedAsFailed() throws InterruptedException {
        // The viewer is registered here too, so a failure cannot come from a missing PDF app and
        // must come from the download itself.
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new android.content.pm.ActivityInfo();
        viewer.activityInfo.packageName = "pdf.viewer";
        viewer.activityInfo.name = "pdf.viewer.View";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("application/pdf"), viewer);
        // No handler is registered under /config/, so fetching missing.pdf from there fails, as
        // the test's comment says.
        PdfViewerFragment pdf = new PdfViewerFragment(activity, new File(activity.getExternalFilesDir(null), "pdf"), base + "/config/", "Timetable");
        pdf.setFilenameToLoad("missing.pdf");
        // The page is pushed onto the back stack through the same command the app uses, which lets
        // the test check that the page is removed once the error shows.
        Command show = new Command(MdvFragment.COMMAND_SHOW_LOWER_PAGE);
        show.setParameter(MdvFragment.PARAMETER_PAGE, pdf);
        show.setParameter(MdvFragment.PARAMETER_ADD_TO_BACKSTACK, true);
        activity.onCommandTriggered(null, show);
        ShadowLooper.idleMainLooper();
        // The error is shown as a toast after the background request ends, hence the wait instead
        // of a single idle.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(I18n.get("Error_Http0.Description"), ShadowToast.getTextOfLatestToast());
        assertTrue(!pdf.isAdded() && !(activity.getCurrentFragment() instanceof PdfViewerFragment));
    }

    /** On a fresh install, OK on the rationale asks for the storage permission in place instead of opening the app's settings. */
    @Test
    public void downloadedPlanAsksForTheStoragePermissionOnAFreshInstall() throws InterruptedException {
        // Downloads the plan first while the permission is still granted, so that the later tap
        // goes straight to opening it.
        final RemoteNetworkplanManager stored = new RemoteNetworkplanManager(activity);
        waitFor(() -> stored.loadStoredNetworkPlans().size() == 1);
        open("Sidebar.NetworkPlans", NetworkPlansFragment.class);
        final RecyclerView plans = activity.findViewById(R.id.networkplan_recylcer_view);
        plans.getChildAt(0).performClick();
        waitFor(() -> stored.loadStoredNetworkPlans().get(0).isDownloaded());
        // Denying only now makes the second tap hit the permission check and show the app's
        // rationale dialog.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        plans.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // the system's permission dialog, not the app's settings page
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void infoPageShowsTheImprintAndWritesToSupport() throws InterruptedException {
        // The imprint named in the remote config is saved into the app's files directory in the
        // background, and the info page loads that copy.
        final File files = activity.getFilesDir();
        waitFor(() -> new File(files, "imp.html").exists());
        MdvFragment info = open("Sidebar.Info", HelpFormFragment.class);
        assertTrue(shownUrl(info.getView()).endsWith("/imp.html"));
        // The submit button starts a chooser, so the mail intent is read from its EXTRA_INTENT,
        // and its first recipient must be the address set as HelpForm_SupportEmail in start.
        info.getView().findViewById(R.id.help_form_submit_question).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void configuredHtmlPagesOpenInTheAppOrTheBrowser() {
        // The Fares entry has no extra fields, so it loads its URL in the app's HTML page.
        MdvFragment fares = open("Fares", HtmlViewerFragment.class);
        assertEquals(base + "/infopages/fares.html", shownUrl(fares.getView()));
        // Opening Shop starts a browser intent for its URL instead of a page, so the current page
        // stays the Fares page opened before.
        open("Shop", HtmlViewerFragment.class);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(base + "/shop", browser.getDataString());
        assertTrue(activity.getCurrentFragment() == fares);
    }

    @Test
    public void ticketMenuOpensTheTicketShopOfOtherBackends() throws Exception {
        // Selects the ticketing backend and stores a trip for it; menu item 200 then opens that
        // backend's shop page.
        TicketingTestSupport.use("HandyTicketDE");
        GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip", TicketingTestSupport.trip());
        activity.onOptionsItemSelected(new RoboMenuItem(200));
        ShadowLooper.idleMainLooper();
        final MdvFragment shop = activity.getCurrentFragment();
        assertTrue(shop instanceof CompanionTicketListFragment);
        // The shop counts as loaded once its ticket list has more than one child view.
        waitFor(() -> find(shop.getView(), AvailableTicketsListView.class).getChildCount() > 1);
    }

    /** The shop page of the HandyTicket backend, opened from the menu, its tickets loaded; signed in with this alias (none: null). */
    private MdvFragment ticketShop(String alias) throws Exception {
        TicketingTestSupport.use("HandyTicketDE");
        // The alias is stored as the signed-in account; tests pass the same alias to
        // TicketingHandlers.paymentMade so the payment is recorded for that account.
        ProfileManager.getInstance().setAppPreference(HandyTicketDESettings.PREF_ALIAS, alias);
        activity.onOptionsItemSelected(new RoboMenuItem(200));
        ShadowLooper.idleMainLooper();
        final MdvFragment shop = activity.getCurrentFragment();
        // Waits for the tickets to load, as ticketMenuOpensTheTicketShopOfOtherBackends does, so
        // callers can tap rows straight away.
        waitFor(() -> find(shop.getView(), AvailableTicketsListView.class).getChildCount() > 1);
        return shop;
    }

    /** Taps the shop's row of the ticket of this name. */
    private static void tap(MdvFragment shop, String name) {
        // A row matches when its text starts with the name followed by a line break, so
        // "EinzelTicket A" does not match a row named "EinzelTicket AB". Every row that matches is
        // clicked, and the looper is idled once after all the clicks.
        AvailableTicketsListView list = find(shop.getView(), AvailableTicketsListView.class);
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i)).startsWith(name + "\n")) list.getChildAt(i).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A 7-TageTicket from a chosen day: in the cart once its options page has closed (and is destroyed), stored after the paid checkout, valid for those seven days. */
    @Test
    public void weekTicketWithOptionsIsBoughtAfterItsOptionsPageCloses() throws Exception {
        tap(ticketShop("0170777"), "7-TageTicket");
        // Tapping a ticket that has options starts the options activity; the test builds that
        // activity itself from the started intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        ActivityController<AdditionalTicketOptionsActivity> options = Robolectric.buildActivity(AdditionalTicketOptionsActivity.class, started).setup();
        ((ListView) options.get().findViewById(R.id.container)).performItemClick(null, 0, 0);
        DatePickerDialog day = (DatePickerDialog) ShadowDialog.getLatestDialog();
        day.updateDate(2031, 5, 11);
        day.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final View ok = options.get().findViewById(R.id.ok_button);
        // OK becomes enabled only after the chosen day has been processed, so the test waits
        // before clicking it.
        waitFor(ok::isEnabled);
        ok.performClick();
        // The options activity is destroyed before its result is delivered, so the ticket must
        // reach the cart from the result alone and not from that activity.
        options.pause().stop().destroy();
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        // Records a payment for this alias so the checkout that follows succeeds.
        TicketingHandlers.paymentMade("0170777");
        activity.findViewById(R.id.shopping_cart_checkout).performClick();
        Ticket week = storedTickets(1).get(0);
        assertEquals(new GregorianCalendar(2031, 5, 11).getTime(), week.getValidFrom());
        // Seven days in milliseconds: 7 × 24 × 3,600,000 = 604,800,000 between the ticket's
        // validity start and end.
        assertEquals(7 * 24 * 3600000L, week.getValidTo().getTime() - week.getValidFrom().getTime());
    }

    /** Two of one single ticket in one paid checkout are stored as two tickets, each with its own sold number. */
    @Test
    public void twoOfOneTicketBoughtTogetherAreStoredAsTwoTickets() throws Exception {
        // Each tap adds one ticket to the cart, and each paymentMade call records one payment, so
        // the checkout covers two tickets.
        MdvFragment shop = ticketShop("0170999");
        tap(shop, "EinzelTicket 1b");
        tap(shop, "EinzelTicket 1b");
        TicketingHandlers.paymentMade("0170999");
        TicketingHandlers.paymentMade("0170999");
        activity.findViewById(R.id.shopping_cart_checkout).performClick();
        java.util.List<Ticket> stored = storedTickets(2);
        // The first stored ticket's sold number ends in -201, and the second one must differ from
        // it, so each ticket keeps its own number.
        assertTrue(stored.get(0).getAttribute("soldTicketId").endsWith("-201"));
        assertTrue(!stored.get(0).getAttribute("soldTicketId").equals(stored.get(1).getAttribute("soldTicketId")));
    }

    /** The HandyTicketDE tickets stored on the device, once there are this many. */
    private java.util.List<Ticket> storedTickets(final int count) throws Exception {
        // The checked exception from loading is wrapped in AssertionError so the lambda fits
        // BooleanSupplier. The wait needs exactly count tickets, so more would also time out; the
        // list is then loaded again and returned.
        final TicketingStorageManager storage = new TicketingStorageManager(activity);
        waitFor(() -> {
            try {
                return storage.loadPurchasedTickets("HandyTicketDE").size() == count;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return storage.loadPurchasedTickets("HandyTicketDE");
    }

    /** A second answer for no trip (the shop's opening asks for its page and, before the purchased tickets, for the manager) lists each product once. */
    @Test
    public void shopListsEachProductOnceAfterASecondAnswer() throws Exception {
        final AvailableTicketsListView list = find(ticketShop("0170777").getView(), AvailableTicketsListView.class);
        // Keeps the view at row 1 so the test can tell when the list has been rebuilt after the
        // second answer.
        final View shown = list.getChildAt(1);
        TicketingManager tm = (TicketingManager) TicketingManager.getInstance();
        // Asks the backend again for the tickets of no trip, into the same shared result the shop
        // page uses.
        tm.getTicketingBackendsMap().get("HandyTicketDE").mobileTicketing.loadAvailableTickets(null, activity, tm.getAvailableTicketsSharedResult());
        // The list counts as redrawn once row 1 is a different view object.
        waitFor(() -> list.getChildAt(1) != shown);
        int rows = 0;
        // Only rows tagged with a Ticket are products, so other rows are left out of the count.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).getTag() instanceof Ticket) rows++;
        assertEquals(5, rows);
        // The shared result must also hold 5 tickets for no trip, so the second answer replaced
        // the first one instead of adding to it.
        assertEquals(5, tm.getAvailableTicketsSharedResult().getTicketsOfTrip(null).size());
    }

    /** A ticket tapped without sign-in opens the backend's sign-in dialog. */
    @Test
    public void ticketTappedWithoutSignInAsksToSignIn() throws Exception {
        // A null alias means no account is signed in, so tapping a ticket must open the sign-in
        // dialog.
        tap(ticketShop(null), "EinzelTicket A");
        Dialog signIn = ShadowDialog.getLatestDialog();
        assertTrue(signIn.isShowing());
        // A width above zero shows the dialog's input field was actually laid out, not just
        // created.
        assertTrue(find(signIn.getWindow().getDecorView(), EditText.class).getWidth() > 0);
    }

    /** The shop's tab titles are drawn in a dark colour on its light page. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shopTabTitlesAreDrawnDark() throws Exception {
        // The NATIVE graphics mode on this test makes draw() fill the bitmap with real pixels.
        View titles = ticketShop("0170777").getView().findViewById(R.id.titles);
        // The bitmap takes the size of the titles view, so every pixel of its drawing is checked.
        Bitmap drawn = Bitmap.createBitmap(titles.getWidth(), titles.getHeight(), Bitmap.Config.ARGB_8888);
        titles.draw(new Canvas(drawn));
        int dark = 0;
        for (int x = 0; x < drawn.getWidth(); x++)
            for (int y = 0; y < drawn.getHeight(); y++)
                if (Color.alpha(drawn.getPixel(x, y)) > 128 && Color.red(drawn.getPixel(x, y)) + Color.green(drawn.getPixel(x, y)) + Color.blue(drawn.getPixel(x, y)) < 300) dark++;
        // More than 50 dark pixels means some title text was drawn in a dark colour.
        assertTrue(dark > 50);
    }

    /** The flavour's networks are offered by name; the library syncs with the app's server, then opens for the chosen one. */
    @Test
    public void ticketingLibraryStartsAfterTheNetworkChoiceAndItsSync() throws InterruptedException {
        // With no backend chosen, menu item 200 shows the traffic network dialog; the networks are
        // listed by name, and position 0 is picked.
        activity.onOptionsItemSelected(new RoboMenuItem(200));
        ListView networks = ShadowDialog.getLatestDialog().findViewById(com.ixvatro.common.R.id.htd_traffic_network_list);
        assertEquals("Verbund Nord", networks.getItemAtPosition(0));
        networks.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        Intent sync = shadowOf(activity).getNextStartedActivity();
        // The library's hidden activity is built from the started intent and runs its sync, and
        // the test waits until it finishes on its own.
        final HTDHiddenActivity library = Robolectric.buildActivity(HTDHiddenActivity.class, sync).setup().get();
        waitFor(library::isFinishing);
        // The library must have been set up with the data portal of the app's configured server.
        assertEquals(base + "/portals/dataportal", AppController.getServerUrl());
        // The hidden activity's result code and intent are passed back to the app, which then
        // starts the library's purchase activity.
        shadowOf(activity).receiveResult(sync, shadowOf(library).getResultCode(), shadowOf(library).getResultIntent());
        Intent purchase = shadowOf(activity).getNextStartedActivity();
        assertEquals(HTDActivity.class.getName(), purchase.getComponent().getClassName());
        // Checks the initial value carried by the serialized connector that is passed in the
        // purchase intent.
        assertEquals(42, ((ExternalConnector) purchase.getSerializableExtra("EXTERNAL_CONNECTOR")).getInitialKvp());
    }

    /** Verbund Sued's day ticket chosen in the library for a later day: the price screen shows that day as its start and a day's validity. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dayTicketForALaterDayIsPricedFromThatDay() throws InterruptedException {
        activity.onOptionsItemSelected(new RoboMenuItem(200));
        ((ListView) ShadowDialog.getLatestDialog().findViewById(com.ixvatro.common.R.id.htd_traffic_network_list)).performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        Intent sync = shadowOf(activity).getNextStartedActivity();
        final HTDHiddenActivity library = Robolectric.buildActivity(HTDHiddenActivity.class, sync).setup().get();
        waitFor(library::isFinishing);
        shadowOf(activity).receiveResult(sync, shadowOf(library).getResultCode(), shadowOf(library).getResultIntent());
        final HTDActivity htd = Robolectric.buildActivity(HTDActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        final ListView products = htd.findViewById(de.norlalin.htd.android.lib.R.id.main_listview);
        // The product list fills in asynchronously, so the test waits for an adapter holding a
        // single product.
        waitFor(() -> products.getAdapter() != null && products.getCount() == 1);
        // Passes a row built by the adapter instead of null, so the click handler gets a real row
        // view.
        products.performItemClick(products.getAdapter().getView(0, null, products), 0, 0);
        waitFor(() -> htd.findViewById(de.norlalin.htd.android.lib.R.id.datepick_htd1) != null);
        ((DatePicker) htd.findViewById(de.norlalin.htd.android.lib.R.id.datepick_htd1)).updateDate(2031, 11, 20);
        htd.findViewById(de.norlalin.htd.android.lib.R.id.dialog_button1).performClick();
        // The price screen counts as ready once its tariff note has text; the start label and that
        // note are then compared with the expected strings.
        waitFor(() -> htd.findViewById(de.norlalin.htd.android.lib.R.id.tarifhinweis) != null
                && ((TextView) htd.findViewById(de.norlalin.htd.android.lib.R.id.tarifhinweis)).length() > 0);
        assertEquals(htd.getString(de.norlalin.htd.android.lib.R.string.msg_GueltigAb) + " 20.12.2031 00:00",
                ((TextView) htd.findViewById(de.norlalin.htd.android.lib.R.id.gueltigAb)).getText().toString());
        assertEquals("Gueltig 1 Tag", ((TextView) htd.findViewById(de.norlalin.htd.android.lib.R.id.tarifhinweis)).getText().toString());
    }

    @Test
    public void aChosenLineShowsItsStops() throws InterruptedException {
        // Passes when the U1 can be found and its stops appear; chooseU1 holds all the waits.
        chooseU1();
    }

    /** Chooses the U1 on the lines page as a user does; waits for its stops. */
    private void chooseU1() throws InterruptedException {
        open("Sidebar.Lines", LinesFragment2.class);
        // Tapping the filter field opens the search box that the next line fills in.
        activity.findViewById(R.id.filterTextField).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) activity.findViewById(R.id.search_edit_text)).setText("U1");
        // Advances the main looper clock by one second so delayed work posted by the text change
        // runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        final RecyclerView found = activity.findViewById(R.id.line_list);
        waitFor(() -> found.getChildCount() > 0);
        // Taps the first line found, then waits until the lines page shows a StopSequenceView.
        found.getChildAt(0).performClick();
        waitFor(() -> activity.getCurrentFragment() instanceof LinesFragment2
                && find(activity.getCurrentFragment().getView(), StopSequenceView.class) != null);
    }

    /** The chosen line's reverse button, on screen above its stops, shows the stops of the other direction. */
    @Test
    public void aChosenLinesStopsAreShownInTheOtherDirection() throws InterruptedException {
        chooseU1();
        final ViewGroup stops = activity.findViewById(R.id.content_list);
        // The full stop text is the assert message, so a failure shows what was listed.
        assertTrue(text(stops), text(stops).startsWith("Westend\n"));
        View reverse = activity.findViewById(R.id.reverse_direction_button);
        // The button's position in the window plus its height must not pass the bottom of the
        // decor view. For example, a top of 1700 with height 100 ends at 1800 and fails on a
        // 1776-pixel decor.
        int[] at = new int[2];
        reverse.getLocationInWindow(at);
        assertTrue(reverse.isShown() && reverse.getHeight() > 0 && at[1] + reverse.getHeight() <= activity.getWindow().getDecorView().getHeight());
        reverse.performClick();
        // Reversing reloads the stops, so the test waits for the first stop of the other
        // direction.
        waitFor(() -> text(stops).startsWith("Ostbahnhof\n"));
        // The stop that came first before must now come last, and the first row must be laid out
        // with a height.
        assertTrue(text(stops), text(stops).endsWith("Westend\n") && stops.getChildAt(0).getHeight() > 0);
    }

    @Test
    public void oldLinesPageShowsTheStopsOfTheLineTheTripsPageChose() throws InterruptedException {
        // Builds the line as the trips page would and saves it under "SelectedLine", the key start
        // clears so other tests do not open on it.
        Line line = new Line();
        line.setNumber("U1");
        line.setNet("msv");
        line.setBranch("01");
        line.setId("U1");
        line.setExtension("_");
        line.setDirection("H");
        line.setProject("j26");
        GlobalDataManager.getInstance().saveGlobalValue("SelectedLine", line);
        final MdvFragment lines = showOldLinesPage();
        assertTrue(lines instanceof LinesFragment);
        // The old page opens directly on the saved line and must load its stops without a search.
        waitFor(() -> find(lines.getView(), StopSequenceView.class) != null);
    }

    @Test
    public void oldLinesPageShowsTheDestinationOfTheLineFound() throws InterruptedException {
        // Removes any saved line so the old page opens on its search instead.
        GlobalDataManager.getInstance().removeGlobalValue("SelectedLine");
        showOldLinesPage();
        ((EditText) activity.findViewById(R.id.line_filter)).setText("17");
        final ListView found = activity.findViewById(R.id.list_view);
        waitFor(() -> found.getChildCount() > 0);
        // Picking the first result shows its number and destination in the header, checked right
        // after.
        found.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("17 Nordfriedhof", ((TextView) activity.findViewById(R.id.selected_line_number)).getText().toString());
        // its stops' answer, still loading, would otherwise be drawn in the next test (which removes the chosen line)
        waitFor(() -> find(activity.getCurrentFragment().getView(), StopSequenceView.class) != null);
    }

    /** The 3.x lines page, by its tag. */
    private MdvFragment showOldLinesPage() {
        // Opens the old lines page by its tab tag through the SHOW_PAGE command; after idling, the
        // current fragment is that page, which is then returned.
        Command page = new Command("SHOW_PAGE");
        page.setParameter("PARAMETER_PAGE_TAG", LinesFragment.TAB_TAG);
        activity.onCommandTriggered(null, page);
        ShadowLooper.idleMainLooper();
        return activity.getCurrentFragment();
    }
}
