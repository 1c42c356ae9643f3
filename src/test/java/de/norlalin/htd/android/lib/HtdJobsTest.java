/*
 * Robolectric tests drive the HTD library through HTDActivity, HTDHiddenActivity and
 * SplashActivity against a local HTTP server, which is started once for the whole class. Before
 * each test, reflection clears three static fields, the kvp counter is reset, every app table is
 * emptied and the "HTD" preferences are cleared. After each test, the platform's serial AsyncTask
 * executor is drained so that no late answer reaches the next test. Static helpers start the
 * activity, pick a region, open screens by id, click list rows and poll the main looper with await
 * until a screen or value appears. Tests chain them into longer flows such as startWithRegion,
 * toPrice, buy and paidPurchase, and rely on the fixed data the server answers with.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import de.norlalin.htd.android.lib.config.ConfigFile;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.pauswahl.ProductSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.ProduktReadyFragment;
import de.norlalin.htd.android.lib.util.ConfigManager;
import de.norlalin.htd.android.lib.util.PaymentTaskLauncher;
import de.norlalin.htd.android.lib.util.TicketEntry;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.ixvatro.MdvCompanion.AppStartTest;

import standin.StandInServer;

/** The HTD library's jobs through HTDActivity, against the dataportal stand-in. */
@RunWith(RobolectricTestRunner.class)
// Android's own BitmapFactory: a region's logo still downloading decodes to null as on a device
// (the legacy shadow throws), while a page already asks for it.
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class HtdJobsTest {

    /** The app starts on the stand-in server and hands its address to the library. */
    @BeforeClass
    public static void server() {
        // Runs once before any test, so every test in the class talks to the same server process.
        AppStartTest.startServer();
    }

    /**
     * The order of steps matters: the singletons are nulled first, so that getInstance below works
     * on a fresh helper rather than one a previous test left behind.
     */
    @Before
    public void pointAtStandIn() {
        // Boolean.getBoolean is true only when the system property htd.log equals "true" (case
        // ignored); only then does the library's log output go to stdout.
        if (Boolean.getBoolean("htd.log"))
            org.robolectric.shadows.ShadowLog.stream = System.out;
        // The library keeps its database and tariff in static singletons; each test starts anew.
        for (String[] f : new String[][] { { "database.TicketDatabaseHelper", "instance" },
                { "util.ConfigManager", "instance" }, { "AppController", "selection" } }) {
            // Each pair is a class name relative to the library package plus a static field. A
            // renamed class or field fails every test at once with an AssertionError rather than
            // silently keeping old state.
            try {
                // getDeclaredField finds private fields too, which setAccessible then opens for
                // writing.
                java.lang.reflect.Field field = Class.forName("de.norlalin.htd.android.lib." + f[0]).getDeclaredField(f[1]);
                field.setAccessible(true);
                // Passing null as the receiver works only because all three fields are static.
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // This public static counter is reset directly, so each test counts from 0 again.
        de.norlalin.htd.android.lib.util.Counters.kvpId = 0;
        // The tables are emptied rather than the file deleted, so the schema the helper created
        // stays in place.
        android.database.sqlite.SQLiteDatabase db = TicketDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // sqlite_master lists every table. Names starting with android or sqlite belong to the
        // platform or to SQLite itself and are skipped; every other table loses all its rows,
        // whichever tables the helper defines.
        android.database.Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'android%' AND name NOT LIKE 'sqlite%'", null);
        while (tables.moveToNext())
            db.execSQL("DELETE FROM " + tables.getString(0));
        // The cursor is closed before the preferences are touched, so no query stays open into the
        // test.
        tables.close();
        // commit writes synchronously, so ACTIVE_KVP, REG_MOB, HE_STATUS and the rest are gone
        // before the test body reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("HTD", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /** Requests still running would answer into the next test: wait until all have ended. */
    @org.junit.After
    public void drainRequests() {
        // The loop ends only after three checks in a row find the executor idle. A check that
        // finds a task resets the count to 0, for example 0, 1, task found, 0, 1, 2, 3 and done.
        // This is needed because idling the looper can run a result callback that starts a new
        // request.
        for (int quiet = 0; quiet < 3; ) {
            // Blocks, with the 15 s limit of await, until nothing is running or queued.
            await(HtdJobsTest::noTaskRuns);
            // Delivers whatever onPostExecute and posted callbacks the finished tasks left on the
            // main thread; these may start more tasks.
            shadowOf(Looper.getMainLooper()).idle();
            quiet = noTaskRuns() ? quiet + 1 : 0;
        }
    }

    /**
     * The library's requests are AsyncTasks on the serial executor, which holds its running task until
     * the task has ended (the pool's active count misses a task whose thread has not yet started it).
     */
    static boolean noTaskRuns() {
        // Robolectric runs the real framework AsyncTask, so its SerialExecutor and private fields
        // mActive (the runnable handed to the pool) and mTasks (the queue) are present.
        Object serial = android.os.AsyncTask.SERIAL_EXECUTOR;
        try {
            java.lang.reflect.Field active = serial.getClass().getDeclaredField("mActive");
            java.lang.reflect.Field tasks = serial.getClass().getDeclaredField("mTasks");
            active.setAccessible(true);
            tasks.setAccessible(true);
            // SerialExecutor's execute and scheduleNext are synchronized on the executor itself,
            // so holding its lock reads both fields as one consistent state.
            synchronized (serial) {
                // True only when no task is running and none is waiting.
                return active.get(serial) == null && ((java.util.Collection<?>) tasks.get(serial)).isEmpty();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * setup takes the activity through create, start, resume and visible; the idle afterwards runs
     * posted work such as the first fragment transaction.
     */
    static HTDActivity start() {
        ActivityController<HTDActivity> c = Robolectric.buildActivity(HTDActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /**
     * Tests treat the fragment in main_view_group as the current screen; the result is null while
     * none is attached.
     */
    static Fragment current(HTDActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.main_view_group);
    }

    /** Runs the main looper until the condition holds (background requests answer meanwhile). */
    static void await(BooleanSupplier condition) {
        // The deadline uses wall-clock time, because request threads run in real time and not on
        // the looper's paused clock. A condition already true returns at once without running the
        // looper.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not reached");
            // Each round first delivers pending main-thread work, such as request results, then
            // sleeps 20 ms to give background threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Taps a view where it is on screen, as a finger does, once what is pending has run. */
    static void tap(android.view.View v) {
        // Idling first lets pending layout and fragment transactions finish, so the tap lands
        // where the view actually is.
        shadowOf(Looper.getMainLooper()).idle();
        com.ixvatro.MdvCompanion.fragments.PageTestBase.tap(v);
    }

    /** Region 42 chosen in the region list: its tariff is downloaded and home is shown. */
    static HTDActivity startWithRegion() {
        HTDActivity a = start();
        pickRegion(a);
        return a;
    }

    private static void pickRegion(HTDActivity a) {
        // Region 42 is the default every helper and most tests use.
        pickRegion(a, 42);
    }

    private static void pickRegion(HTDActivity a, int region) {
        // The list is found through the activity, since the region screen is the first screen
        // shown.
        ListView list = (ListView) a.findViewById(R.id.main_listview);
        // Exactly two rows are awaited because the server offers two regions; a count check alone
        // would also pass on a half-filled adapter of another size.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Every row whose TicketEntry count equals the region is clicked. If none matches, nothing
        // is clicked and the await below times out after 15 s.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof TicketEntry && ((TicketEntry) list.getAdapter().getItem(i)).getCount() == region)
                list.performItemClick(null, i, i);
        }
        // MainMenuFragment is the home screen that follows a completed region choice.
        await(() -> current(a) instanceof MainMenuFragment);
    }

    @Test
    public void installedRegionIsChosenAtOnceAndKeepsTheServer() {
        HTDActivity a = startWithRegion();
        // The URL is read before reopening the region list, so the assertion compares against the
        // state set by the first choice.
        String server = AppController.getServerUrl();
        open(a, R.id.btn_Regionen, RegionSelectFragment.class);
        pickRegion(a);
        assertEquals(server, AppController.getServerUrl());
    }

    @Test
    public void splashShowsTheVersionWhileBothUpdatesReport() {
        // Built without extras, so the splash uses its own defaults.
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class).setup().get();
        android.widget.ProgressBar progress = (android.widget.ProgressBar) s.findViewById(R.id.progressLoading);
        // The test reads a progress of 2 as both updates having reported, one step each.
        await(() -> progress.getProgress() == 2);
        // Only a non-empty version text is required, read while the splash is still open.
        assertTrue(((android.widget.TextView) s.findViewById(R.id.tv_version)).getText().length() > 0);
    }

    /** A splash the start opens returns to the library by itself (none opens without a splash image). */
    @Test
    public void startIsNotHeldBySplash() {
        // Every intent the start fired is taken off the queue in turn; only those naming
        // SplashActivity are driven. If no splash was started, the loop body never runs and the
        // test passes.
        HTDActivity a = start();
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(SplashActivity.class.getName())) {
                // The captured intent is replayed into a real SplashActivity so it runs with the
                // extras the library gave it.
                SplashActivity s = Robolectric.buildActivity(SplashActivity.class, i).setup().get();
                await(s::isFinishing);
                // A result code of 1 equals Activity.RESULT_FIRST_USER.
                assertEquals(1, shadowOf(s).getResultCode());
            }
        }
    }

    /** Both updates reported before a minimum splash time is over: the screen is not held, and the splash returns to the library by itself when it is over. */
    @Test
    public void splashWaitsOutItsMinimumTimeWithoutHoldingTheScreen() {
        // The minSplashTime extra of 20 matches the 20 seconds the looper is advanced below.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("minSplashTime", 20);
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class, i).setup().get();
        android.widget.ProgressBar progress = (android.widget.ProgressBar) s.findViewById(R.id.progressLoading);
        // Waits until the bar is full, which is read as both updates having reported.
        await(() -> progress.getProgress() == progress.getMax());
        // With the bar full and the minimum time still running, the splash must not have finished
        // yet.
        assertTrue(!s.isFinishing());
        // idleFor advances the paused looper clock by 20 s and runs the delayed callbacks that
        // fall due, including the one that ends the splash.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(20));
        assertTrue(s.isFinishing());
        assertEquals(1, shadowOf(s).getResultCode());
    }

    @Test
    public void firstStartOffersTheServersRegions() {
        // With the tables emptied in setup, no region is active, so the first screen must be the
        // region list.
        HTDActivity a = start();
        assertTrue(current(a) instanceof RegionSelectFragment);
        ListView list = (ListView) a.findViewById(R.id.main_listview);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Both regions the list offers are also stored as tariffs in the database.
        assertEquals(2, TicketDatabaseHelper.getInstance(a).getTarife().size());
    }

    @Test
    public void regionSelectionLoadsItsTariffAndShowsHome() {
        HTDActivity a = startWithRegion();
        // The tariff name comes from the downloaded configuration of region 42.
        assertEquals("Verbund Nord", ConfigManager.getInstance(a).getConfigName());
        // A default of -1 makes a missing ACTIVE_KVP fail the assertion.
        assertEquals(42, a.getSharedPreferences("HTD", 0).getInt("ACTIVE_KVP", -1));
        // More than three rows shows the home menu was built, not just attached.
        assertTrue(((ListView) a.findViewById(R.id.main_listview)).getAdapter().getCount() > 3);
    }

    /** A newer template whose download fails keeps the old version stored, so the next check asks for it again. */
    @Test
    public void failedTemplateDownloadIsAskedForAgain() throws Exception {
        HTDActivity a = startWithRegion();
        TicketDatabaseHelper db = TicketDatabaseHelper.getInstance(a);
        // The third argument is null, so no listener receives this manager's callbacks.
        de.norlalin.htd.android.lib.update.UpdateTemplateManager check = new de.norlalin.htd.android.lib.update.UpdateTemplateManager(a, 42, null);
        // A first full check stores the server's current version, which later assertions expect to
        // be "1".
        check.downloadVersionTemplate();
        drainRequests();
        // Forcing the stored version back to "0" makes the server's "1" look newer again.
        db.setTemplateVersion(42, "0");
        String server = AppController.getServerUrl();
        // Binding port 0 lets the OS pick a free port; closing the socket at once leaves a port
        // nothing listens on, so requests there are refused.
        java.net.ServerSocket gone = new java.net.ServerSocket(0);
        gone.close();
        AppController.saveServerUrl("http://127.0.0.1:" + gone.getLocalPort() + "/portals/dataportal");
        // the server's version 1 handed on again, against the stored 0: the template is asked for while the server is gone
        check.onResult("generic.DownloadProzess");
        drainRequests();
        // The failed download must not overwrite the stored version.
        assertEquals("0", db.getTemplateVersion(42));
        // The real server is restored before the second check, so this time the download can
        // succeed.
        AppController.saveServerUrl(server);
        check.downloadVersionTemplate();
        drainRequests();
        // Once reachable, the same check stores the server's version 1.
        assertEquals("1", db.getTemplateVersion(42));
    }

    /** Clicks the row of the current screen's list. */
    static void click(HTDActivity a, int row) {
        // The list is searched in the current fragment's own view, so a list left in another
        // screen's layout is not used.
        ListView list = (ListView) current(a).getView().findViewById(R.id.main_listview);
        // Waits until the row index exists, for example at least two rows for click(a, 1).
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > row);
        // getView builds a real row view and passes it as the clicked view, for listeners that
        // read the clicked view.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    @Test
    public void hostSynchronisationLoadsRegionsAndTariff() throws Exception {
        // Start function 50 asks the hidden activity to synchronise regions and tariff for the
        // initial kvp 42.
        ExternalConnector c = new ExternalConnector();
        c.setStartFunction(50);
        c.setInitialKvp(42);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), HTDHiddenActivity.class).putExtra("EXTERNAL_CONNECTOR", c);
        HTDHiddenActivity h = Robolectric.buildActivity(HTDHiddenActivity.class, i).setup().get();
        await(h::isFinishing);
        // Both the activity result and the connector's own result field must report success.
        assertEquals(Activity.RESULT_OK, shadowOf(h).getResultCode());
        ExternalConnector r = (ExternalConnector) shadowOf(h).getResultIntent().getSerializableExtra("EXTERNAL_CONNECTOR");
        assertEquals(ExternalConnector.RESULT_OK, r.getResult());
        // The stored tariff data contains the region's name, which shows region 42's tariff really
        // arrived.
        assertTrue(TicketDatabaseHelper.getInstance(h).getTarif(42).getXmlData().contains("Verbund Nord"));
        // the region's logo, which the library's header shows
        drainRequests();
        // decodeStream returns null for unreadable or missing image data; with native graphics
        // mode a real PNG decodes to a bitmap.
        assertTrue(android.graphics.BitmapFactory.decodeStream(de.norlalin.htd.android.lib.util.FileUtil.openFileStream(h, "logo_00042.png")) != null);
    }

    /** The texts the rows of a list show, a line each. */
    static String shown(ListView list) {
        // Rows are joined in adapter order, each view's text followed by a line break; an empty
        // list gives "".
        String s = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            s += com.ixvatro.MdvCompanion.fragments.PageTestBase.text(list.getAdapter().getView(i, null, list));
        return s;
    }

    /**
     * Reads the list of whichever screen is current.
     */
    static String shown(HTDActivity a) {
        return shown((ListView) current(a).getView().findViewById(R.id.main_listview));
    }

    /** A place typed into the region search: the region holding it is listed with it and can be picked. */
    @Test
    public void regionSearchFindsTheRegionOfAPlace() {
        HTDActivity a = start();
        ListView list = (ListView) a.findViewById(R.id.main_listview);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        ((android.widget.EditText) a.findViewById(R.id.frag_list_edittext)).setText("Rathaus");
        // Advances the paused clock by 700 ms, so any search the field schedules after typing
        // falls due.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700));
        // The adapter is swapped for a RegionListAdapter holding the single match, so the wait
        // checks both the type and the count.
        await(() -> list.getAdapter() instanceof de.norlalin.htd.ipsi.RegionListAdapter && list.getAdapter().getCount() == 1);
        // The row text is the place first, then the region holding it.
        assertEquals("Suedstadt, Rathaus\nVerbund Nord\n", shown(list));
        // Picking the search result installs region 42 just as picking it from the plain list
        // does.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        await(() -> current(a) instanceof MainMenuFragment);
        assertEquals(42, a.getSharedPreferences("HTD", 0).getInt("ACTIVE_KVP", -1));
    }

    /** The position's region is the one region listed, so it is taken at once. */
    @Test
    public void regionAtThePositionIsTaken() {
        // The permission is granted before the activity starts, so it can ask for location
        // updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        HTDActivity a = start();
        ListView list = (ListView) a.findViewById(R.id.main_listview);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The location is fed straight into the activity's listener method instead of through a
        // location provider.
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(48.14);
        here.setLongitude(11.56);
        // The fix carries the current time.
        here.setTime(System.currentTimeMillis());
        a.onLocationChanged(here);
        // The localize button uses the last position received; its single region is taken without
        // another choice.
        a.findViewById(R.id.btnLocalizeOrt).performClick();
        await(() -> current(a) instanceof MainMenuFragment);
        assertEquals(42, a.getSharedPreferences("HTD", 0).getInt("ACTIVE_KVP", -1));
    }

    /** From home: ticket purchase, "Einzelfahrt", "Preisstufe B". */
    static void singleTripInAreaB(HTDActivity a) {
        // navigateTo takes a button id, as a tap on home would.
        a.navigateTo(R.id.btn_TicketKauf);
        await(() -> current(a) instanceof ProductSelectionFragment);
        // Row 0 of the product list is the single-trip product.
        click(a, 0);
        await(() -> current(a) instanceof de.norlalin.htd.android.lib.pauswahl.AreaSelectFragment);
        // Row 1 of the area list is area B.
        click(a, 1);
    }

    /** Home, ticket purchase, "Einzelfahrt", "Preisstufe B", "Kind": the price is asked. */
    static HTDActivity toPrice() {
        HTDActivity a = startWithRegion();
        singleTripInAreaB(a);
        // Row 1 of the passenger list is the child type named in the comment above.
        await(() -> current(a) instanceof de.norlalin.htd.android.lib.pauswahl.UserSelectionScreen);
        click(a, 1);
        await(() -> current(a) instanceof ProduktReadyFragment);
        android.widget.TextView price = (android.widget.TextView) a.findViewById(R.id.preis);
        // The price arrives from the server asynchronously, so the text is polled until it shows
        // 2,20.
        await(() -> price.getText().toString().contains("2,20"));
        return a;
    }

    @Test
    public void productSelectionEndsInPriceInquiry() {
        // Every step of toPrice is checked by its waits; reaching the return is the test.
        toPrice();
    }

    /** Seven passenger types sold several at once (region 42's tariff so changed): the count page shows the first six. */
    @Test
    public void countPageShowsSixOfSevenPassengerTypes() {
        HTDActivity a = startWithRegion();
        // The tariff is edited only in memory: every "multiple":false becomes true, and Kind gains
        // five more types. With an adult type first, the seven are Erwachsener, Kind, Senior,
        // Student, Azubi, Gruppe and Fahrrad, so slot 5 holds Gruppe and Fahrrad has no slot. The
        // stored tariff is not rewritten.
        ConfigManager.getInstance(a).loadFromJson(TicketDatabaseHelper.getInstance(a).getTarif(42).getXmlData()
                .replace("\"multiple\":false", "\"multiple\":true").replace("{\"name\":\"Kind\"}",
                        "{\"name\":\"Kind\"},{\"name\":\"Senior\"},{\"name\":\"Student\"},{\"name\":\"Azubi\"},{\"name\":\"Gruppe\"},{\"name\":\"Fahrrad\"}"));
        singleTripInAreaB(a);
        // With several passengers allowed, the area choice leads to the count page instead of the
        // one-type choice.
        await(() -> current(a) instanceof de.norlalin.htd.android.lib.pauswahl.InputUserFragment);
        // Idling lets the page fill its type labels before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The first type starts with a count of 1, every other type with 0.
        assertEquals("1 Erwachsener", ((android.widget.TextView) a.findViewById(R.id.tvUserType0)).getText().toString());
        assertEquals("0 Gruppe", ((android.widget.TextView) a.findViewById(R.id.tvUserType5)).getText().toString());
    }

    /**
     * The purchase screens a server with mobile billing leads to, opened as the library opens them: the price with its
     * service fee (navigateTo) and the payment choice with mobile billing and card allowed; their buttons are on screen.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    public void paymentScreensShowTheirButtons() {
        HTDActivity a = toPrice();
        // navigateTo is given the purchase button's id, which opens the price page that carries
        // the service fee.
        a.navigateTo(R.id.htd_frag_mobilepayment_purchase_btn);
        // The wait checks both the screen type and the total, because the total appears only after
        // the price has been computed.
        await(() -> current(a) instanceof de.norlalin.htd.android.lib.pauswahl.ProductReadyFragment
                && ((android.widget.TextView) a.findViewById(R.id.total_price)).getText().toString().endsWith(" 2,20 EUR"));
        shadowOf(Looper.getMainLooper()).idle();
        // onScreen requires each view to be shown at full height with non-zero size.
        assertTrue(onScreen(a.findViewById(R.id.btn_Kaufen)) && onScreen(a.findViewById(R.id.total_price)));
        android.os.Bundle args = new android.os.Bundle();
        // These arguments mimic what the library passes when the server allows mobile billing and
        // card payment, with a mobile billing fee of 0,50.
        args.putBoolean("isMnoAllowed", true);
        args.putBoolean("isCcdAllowed", true);
        args.putString("servicefee_mno", "0,50");
        de.norlalin.htd.android.lib.ui.SelectPaymentFragment2 choice = new de.norlalin.htd.android.lib.ui.SelectPaymentFragment2();
        choice.setArguments(args);
        // The fragment is switched in directly, skipping the server step that would normally
        // decide the allowed methods.
        a.switchFragment(choice);
        await(() -> current(a) == choice);
        shadowOf(Looper.getMainLooper()).idle();
        // All three payment buttons must be fully on screen at this size.
        for (int button : new int[] { R.id.htd_frag_selectpayment_mno_btn, R.id.htd_frag_selectpayment_loginregister_btn, R.id.htd_frag_selectpayment_ccd_btn })
            assertTrue(onScreen(a.findViewById(button)));
    }

    /** A number the server knows with mobile billing is activated on the mobile billing screen, not refused as unknown. */
    @Test
    public void mobileBillingActivatesARegisteredNumber() {
        HTDActivity a = toPrice();
        android.os.Bundle args = new android.os.Bundle();
        // Only mobile billing is allowed here, so the card button plays no part.
        args.putBoolean("isMnoAllowed", true);
        args.putString("servicefee_mno", "0,50");
        de.norlalin.htd.android.lib.ui.SelectPaymentFragment2 choice = new de.norlalin.htd.android.lib.ui.SelectPaymentFragment2();
        choice.setArguments(args);
        a.switchFragment(choice);
        await(() -> current(a) == choice);
        a.findViewById(R.id.htd_frag_selectpayment_mno_btn).performClick();
        // The mobile billing button leads to a separate entry screen for number and PIN.
        await(() -> current(a) instanceof de.norlalin.htd.android.lib.ui.SelectPaymentFragment);
        // The fragment is kept so its dialog field can be polled after the tap.
        BaseFragment f = (BaseFragment) current(a);
        ((android.widget.EditText) a.findViewById(R.id.htd_frag_mobilepayment_telefonnummer)).setText("01701234567");
        ((android.widget.EditText) a.findViewById(R.id.htd_frag_mobilepayment_pin)).setText("1234");
        a.findViewById(R.id.htd_frag_mobilepayment_buy_btn).performClick();
        // The wait also ends on an error dialog, so a refusal fails the assertion below at once
        // instead of timing out after 15 s.
        await(() -> (f.dialog != null && f.dialog.isShowing()) || !a.getSharedPreferences("HTD", 0).getString("REG_MOB", "").isEmpty());
        // A successful activation stores the number under REG_MOB.
        assertEquals("01701234567", a.getSharedPreferences("HTD", 0).getString("REG_MOB", ""));
    }

    /** Header enrichment on Wi-Fi asks no server: the number is stored as unknown and the payment choice says mobile billing is not available. */
    @Test
    public void headerEnrichmentOnWifiTellsThePaymentChoiceNoNumber() {
        HTDActivity a = startWithRegion();
        de.norlalin.htd.android.lib.ui.SelectPaymentFragment2 choice = new de.norlalin.htd.android.lib.ui.SelectPaymentFragment2();
        a.switchFragment(choice);
        await(() -> current(a) == choice);
        // The shadow makes Wi-Fi the connected network, the case in which header enrichment is
        // meant to skip the server.
        shadowOf((android.net.ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI,
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        // HE_STATUS is set to true first, so the assertion below shows the task itself cleared it.
        a.getSharedPreferences("HTD", 0).edit().putBoolean("HE_STATUS", true).commit();
        // The task is given the payment choice as its receiver, which shows the toast.
        new de.norlalin.htd.android.lib.task.HeaderEnrichmentTask(a, choice).execute();
        // Any toast ends the wait; its exact text is checked afterwards.
        await(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
        assertEquals(a.getString(R.string.msg_mno_not_available), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // A default of true makes a missing key fail, so the flag must be stored as false.
        assertTrue(!a.getSharedPreferences("HTD", 0).getBoolean("HE_STATUS", true));
    }

    /** On the card page the payment choice opens, a letter typed as a card number's fifth character is taken out. */
    @Test
    public void letterTypedAtACardNumbersSeparatorIsTakenOut() {
        HTDActivity a = toPrice();
        android.os.Bundle args = new android.os.Bundle();
        // Only card payment is allowed, so the card button leads to the card entry page.
        args.putBoolean("isCcdAllowed", true);
        de.norlalin.htd.android.lib.ui.SelectPaymentFragment2 choice = new de.norlalin.htd.android.lib.ui.SelectPaymentFragment2();
        choice.setArguments(args);
        a.switchFragment(choice);
        await(() -> current(a) == choice);
        // tap acts at the button's screen position, unlike performClick, so a button hidden by
        // layout would not be hit.
        tap(a.findViewById(R.id.htd_frag_selectpayment_ccd_btn));
        await(() -> current(a) instanceof DirectPaymentCardFragment);
        android.widget.EditText card = (android.widget.EditText) a.findViewById(R.id.edit_card_number);
        // Each sample is entered from an emptied field: "3712x" must end as "3712" and "4111x" as
        // "4111", the four digits with the letter removed.
        for (String typed : new String[] { "3712x", "4111x" }) {
            card.setText("");
            // Characters are appended one at a time so the field's input handling sees each
            // keystroke, as it would with typing, rather than one pasted string.
            for (char c : typed.toCharArray())
                card.append(String.valueOf(c));
            assertEquals(typed.substring(0, 4), card.getText().toString());
        }
    }

    /** The view is shown whole on the screen. */
    static boolean onScreen(android.view.View v) {
        // getGlobalVisibleRect is true when any part of the view is visible; comparing the visible
        // height to the full height rejects views clipped at the top or bottom, while width is
        // checked only to be non-zero.
        android.graphics.Rect shown = new android.graphics.Rect();
        return v.isShown() && v.getGlobalVisibleRect(shown) && shown.height() == v.getHeight() && v.getHeight() > 0 && v.getWidth() > 0;
    }

    @Test
    public void pinRequestLinksTheTariffTermsOfTheTicketType() {
        HTDActivity a = toPrice();
        // The PIN request screen is opened directly on top of the priced product, so it knows the
        // ticket type.
        a.switchFragment(new de.norlalin.htd.android.lib.ui.RequestPinFragment());
        await(() -> current(a) instanceof de.norlalin.htd.android.lib.ui.RequestPinFragment);
        // The check container holding the tariff terms must be visible.
        assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.vrr_check_container).getVisibility());
        android.widget.TextView text = (android.widget.TextView) a.findViewById(R.id.htd_frag_request_pin_tariff_text);
        // The terms text is a Spanned, and its first URLSpan is the link to check.
        android.text.style.URLSpan[] links = ((android.text.Spanned) text.getText()).getSpans(0, text.length(), android.text.style.URLSpan.class);
        // The expected address is built from the base URL of the server that StandInServer.start()
        // returns.
        assertEquals(StandInServer.start().baseUrl() + "/htd/tarif.html", links[0].getURL());
    }

    private HTDActivity buy() {
        // Uses the number the server knows with PIN 1234.
        return buy(toPrice(), "01701234567");
    }

    /** Buy, then log in with number and PIN on the login/buy screen. */
    private HTDActivity buy(HTDActivity a, String number) {
        // Kaufen on the price page leads to the combined login and purchase screen.
        a.findViewById(R.id.btn_Kaufen).performClick();
        await(() -> current(a) instanceof de.norlalin.htd.android.lib.ui.LoginRegisterFragment);
        ((android.widget.EditText) a.findViewById(R.id.htd_frag_loginregister_telefonnummer)).setText(number);
        ((android.widget.EditText) a.findViewById(R.id.htd_frag_loginregister_pin)).setText("1234");
        // The purchase runs asynchronously; callers wait for its outcome themselves.
        a.findViewById(R.id.htd_frag_loginregister_loginpurchase_btn).performClick();
        return a;
    }

    @Test
    public void purchaseEndsUnpaid() {
        HTDActivity a = buy();
        // The fragment is taken right after the click, before the screen may change, so its dialog
        // can be polled.
        BaseFragment f = (BaseFragment) current(a);
        // Without a paid flag at the server, the purchase ends in a dialog on the login screen.
        await(() -> f.dialog != null && f.dialog.isShowing());
        // The login part succeeded, so the number is stored as uid even though no ticket came.
        assertEquals("01701234567", TicketDatabaseHelper.getInstance(a).getConfigValue("uid"));
        assertEquals(0, TicketDatabaseHelper.getInstance(a).getTicketIds().size());
    }

    @Test
    public void purchaseIsDoneWhenPaid() throws Exception {
        paidPurchase();
    }

    private HTDActivity paidPurchase() throws Exception {
        return paidPurchase(toPrice(), "01701234567");
    }

    private HTDActivity paidPurchase(HTDActivity priced, String number) throws Exception {
        // Posting paid=true to the server's billing endpoint makes it report later purchases as
        // paid.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                StandInServer.start().baseUrl() + "/htd/billing?paid=true").openConnection();
        c.setRequestMethod("POST");
        // A status other than 200 stops the test before any purchase is tried.
        assertEquals(200, c.getResponseCode());
        HTDActivity a = buy(priced, number);
        // A paid purchase ends on the list of bought tickets.
        await(() -> current(a) instanceof PurchasedTicketsFragment);
        // At least one ticket, so a ticket left from an earlier sync in the same test does not
        // fail this check.
        assertTrue(TicketDatabaseHelper.getInstance(a).getTicketIds().size() >= 1);
        return a;
    }

    /** Opens a screen of the home menu or drawer by its button id. */
    static void open(HTDActivity a, int id, Class<?> screen) {
        // The id may be a button id or, as some tests pass, a string resource id naming a menu
        // entry.
        a.navigateTo(id);
        await(() -> screen.isInstance(current(a)));
    }

    static int rows(HTDActivity a) {
        ListView list = (ListView) current(a).getView().findViewById(R.id.main_listview);
        // A list without an adapter counts as 0 rows, so awaits on rows can poll before the list
        // is filled.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** Price inquiry, purchase and its confirmations each ask for news: each news item is listed once. */
    @Test
    public void messagesShowTheServersNews() throws Exception {
        HTDActivity a = paidPurchase();
        // Draining lets every news request from the price inquiry, purchase and confirmations
        // finish before the list is read.
        drainRequests();
        open(a, R.id.btn_Mitteilungen, MessageListFragment.class);
        // Two rows even though several requests asked for news, so each item is stored only once.
        await(() -> rows(a) == 2);
        // both come in one answer and are stored at the same time: their order is open
        String shown = shown(a);
        // The assertion message is the shown text, for a readable failure; the second item's
        // preview is cut and ends in " ... ".
        assertTrue(shown, shown.contains("Fahrplanwechsel\n") && shown.contains("Ab Sonntag gilt der neue  ... \n") && shown.contains("Willkommen\n"));
    }

    /** A news item opened through its long-press menu ("Select") is read once its dialog is closed. */
    @Test
    public void messageSelectedInItsMenuIsReadWhenClosed() throws Exception {
        HTDActivity a = paidPurchase();
        drainRequests();
        open(a, R.id.btn_Mitteilungen, MessageListFragment.class);
        await(() -> rows(a) == 2);
        ListView list = (ListView) current(a).getView().findViewById(R.id.main_listview);
        // The row title is kept to find the same item again after the list may have been
        // reordered.
        Object title = ((java.util.Map) list.getItemAtPosition(0)).get("title");
        // The long-press listener is called directly with a null view; it opens the context menu
        // as a dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ListView menu = (ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.lv_contextmenu);
        // The first menu entry must be the select command.
        assertTrue(shown(menu).startsWith(a.getString(R.string.polish_command_select) + "\n"));
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        // Closing the item's dialog is the step that marks it as read.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button1).performClick();
        int read = 0;
        // Counting matching rows that are selected proves the item was marked, and that it was not
        // listed twice.
        for (int i = 0; i < list.getCount(); i++) {
            java.util.Map row = (java.util.Map) list.getItemAtPosition(i);
            if (row.get("title").equals(title) && ((de.norlalin.htd.android.lib.dbobj.Message) row.get("msg_obj")).isSelected())
                read++;
        }
        assertEquals(1, read);
    }

    @Test
    public void helpOpensItsPagesInTheWebView() {
        HTDActivity a = startWithRegion();
        open(a, R.id.btn_Hilfe, HelpFragment.class);
        // Row 0 is the FAQ and row 1 the contact page.
        assertTrue(shown(a).startsWith("FAQ\nContact\n"));
        // Opens the contact page.
        click(a, 1);
        await(() -> current(a) instanceof WebViewFragment);
        // the region's contact page from the support links
        assertEquals("https://transit-operator.example/kontakt",
                shadowOf((android.webkit.WebView) a.findViewById(R.id.webView1)).getLastLoadedUrl());
    }

    /** An FAQ answer opened at its anchor: Back shows the FAQ from its top, the next Back leaves the FAQ. */
    @Test
    public void backFromAnFaqAnswerShowsTheFaqThenLeavesIt() {
        HTDActivity a = startWithRegion();
        open(a, R.id.btn_Hilfe, HelpFragment.class);
        click(a, 0);
        await(() -> current(a) instanceof WebViewFragment);
        android.webkit.WebView page = (android.webkit.WebView) a.findViewById(R.id.webView1);
        // The FAQ's own address is kept to compare against after going back.
        String faq = shadowOf(page).getLastLoadedUrl();
        // Reports the first page as fully loaded to the page's client callbacks, as a real load
        // would.
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        // Loading the same page at an anchor stands for opening one answer.
        page.loadUrl(faq + "#tickets");
        shadowOf(Looper.getMainLooper()).idle();
        // The first Back must stay on the web page and reload the FAQ without the anchor.
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Besides the type, the page must be shown and the fragment's view laid out with non-zero
        // height.
        assertTrue(current(a) instanceof WebViewFragment && page.isShown() && current(a).getView().getHeight() > 0);
        assertEquals(faq, shadowOf(page).getLastLoadedUrl());
        // The second Back leaves the web page for the help list.
        a.onBackPressed();
        await(() -> current(a) instanceof HelpFragment);
    }

    /** A help page turned: the page is made again with its address and title. */
    @Test
    public void helpPageIsShownAgainWhenTurned() {
        // The controller is kept so the activity can be recreated as on a screen turn.
        ActivityController<HTDActivity> c = Robolectric.buildActivity(HTDActivity.class).setup();
        pickRegion(c.get());
        open(c.get(), R.id.btn_Hilfe, HelpFragment.class);
        click(c.get(), 1);
        await(() -> current(c.get()) instanceof WebViewFragment);
        // recreate destroys the activity and builds a new one from the saved state; c.get() then
        // returns the new instance.
        c.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The web view is looked up in the new fragment's view, not in the destroyed one.
        android.webkit.WebView page = (android.webkit.WebView) current(c.get()).getView().findViewById(R.id.webView1);
        assertTrue(page.isShown() && current(c.get()).getView().getHeight() > 0);
        assertEquals("https://transit-operator.example/kontakt", shadowOf(page).getLastLoadedUrl());
        // The title bar must show the contact title again after the rebuild.
        assertEquals(c.get().getString(R.string.menu_Kontakt), ((android.widget.TextView) c.get().findViewById(R.id.txt_Title)).getText().toString());
    }

    @Test
    public void favouriteIsStoredAndListed() {
        HTDActivity a = toPrice();
        // The favourite button on the price page stores the priced product.
        a.findViewById(R.id.btn_als_favorit).performClick();
        open(a, R.id.btn_Favoriten, FavoritesFragment.class);
        // Exactly one row shows the favourite was stored once.
        await(() -> rows(a) == 1);
    }

    @Test
    public void timetableHubOffersItsServices() {
        HTDActivity a = startWithRegion();
        open(a, R.id.btn_Auskunft, MainMenuFragment2.class);
        // At least three rows before the texts are compared, since the list fills asynchronously.
        await(() -> rows(a) >= 3);
        assertTrue(shown(a).startsWith("Journey planner\nFare information\nDepartures\n"));
    }

    /** A host command: HTDActivity runs it without a screen and hands the connector back. */
    static ExternalConnector command(ExternalConnector c) {
        // Every host command in these tests runs against region 42.
        c.setInitialKvp(42);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), HTDActivity.class).putExtra("EXTERNAL_CONNECTOR", c);
        // Only create is run, since the activity is expected to finish inside onCreate and hand
        // its result back without showing a screen.
        HTDActivity a = Robolectric.buildActivity(HTDActivity.class, i).create().get();
        assertTrue(a.isFinishing());
        // The connector comes back in the result intent with its result field filled.
        return (ExternalConnector) shadowOf(a).getResultIntent().getSerializableExtra("EXTERNAL_CONNECTOR");
    }

    @Test
    public void hostCommandsLogInAndDeleteTheData() throws Exception {
        // The host synchronisation test is reused to load regions and tariff first.
        hostSynchronisationLoadsRegionsAndTariff();
        drainRequests();
        ExternalConnector login = new ExternalConnector();
        // Start function 99 logs in with the number and PIN given.
        login.setStartFunction(99);
        login.setMsisdn("01701234567");
        login.setPin("1234");
        assertEquals(ExternalConnector.RESULT_OK, command(login).getResult());
        TicketDatabaseHelper db = TicketDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // A successful login stores the number as uid.
        assertEquals("01701234567", db.getConfigValue("uid"));
        drainRequests();
        ExternalConnector delete = new ExternalConnector();
        // Start function 80 deletes the user data.
        delete.setStartFunction(80);
        assertEquals(ExternalConnector.RESULT_OK, command(delete).getResult());
        // After deletion uid reads as an empty string.
        assertEquals("", TicketDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getConfigValue("uid"));
    }

    /** The ticket is named after what was bought, valid for its time item's minutes; its detail shows it. */
    @Test
    public void purchasedTicketOpensItsDetail() throws Exception {
        HTDActivity a = paidPurchase();
        // The first row names the product, area, passenger type and ticket kind that were bought.
        assertTrue(shown(a).startsWith("Einzelfahrt Preisstufe B Kind Einzelticket\n"));
        de.norlalin.htd.android.lib.dbobj.Ticket2 t = (de.norlalin.htd.android.lib.dbobj.Ticket2) TicketDatabaseHelper.getInstance(a).getAllBerechtigungen().iterator().next();
        // The time item gives 90 minutes, so validTo minus validFrom must be 90 times 60000, that
        // is 5,400,000 ms.
        assertEquals(90 * 60000, de.norlalin.htd.android.lib.util.DateUtil.parseXmlDate(t.getValidTo()).getTimeInMillis()
                - de.norlalin.htd.android.lib.util.DateUtil.parseXmlDate(t.getValidFrom()).getTimeInMillis());
        // Row 0 is the bought ticket.
        click(a, 0);
        await(() -> current(a) instanceof TicketDetailFragment);
        android.webkit.WebView page = (android.webkit.WebView) a.findViewById(R.id.webView1);
        // The detail is loaded as data into the web view, so the wait polls its last loaded data.
        await(() -> shadowOf(page).getLastLoadData() != null);
        // The (?s) flag lets .* cross line breaks; the detail must show the area, then the price,
        // then the barcode text ending with the ticket id.
        assertTrue(shadowOf(page).getLastLoadData().data.matches("(?s).*Preisstufe B.*2,20 EUR.*L01X00T471 \\w+ " + t.getTicketId() + ".*"));
    }

    /** A ticket can be cancelled until the end its purchase gave it. */
    @Test
    public void purchasedTicketIsCancelled() throws Exception {
        HTDActivity a = paidPurchase();
        drainRequests();
        ListView list = (ListView) current(a).getView().findViewById(R.id.main_listview);
        // A real row view is passed to the long-press listener, which builds the ticket's context
        // menu.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        ListView menu = (ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.lv_contextmenu);
        // The menu has four entries; index 2 is the cancel command.
        assertEquals("Buy again\nAdd to favourites\nCancel ticket\nUpdate list\n", shown(menu));
        menu.performItemClick(menu.getAdapter().getView(2, null, menu), 2, 2);
        android.app.Dialog pin = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) pin.findViewById(R.id.htd_dialog_edittext_2)).setText("1234");
        pin.findViewById(R.id.dialog_button1).performClick();
        // A successful cancel ends in the cancelled-ticket toast.
        await(() -> a.getString(R.string.info_ticket_storniert).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }

    /** Cancelled with the PIN, as the long-click menu does, a ticket comes back without its barcode; deleted then, it does not come back. */
    @Test
    public void cancelledAndDeletedTicketsStaySo() throws Exception {
        HTDActivity a = paidPurchase();
        PurchasedTicketsFragment f = (PurchasedTicketsFragment) current(a);
        TicketDatabaseHelper db = TicketDatabaseHelper.getInstance(a);
        // lastElement takes the newest ticket id, the one just bought.
        String id = (String) db.getTicketIds().lastElement();
        drainRequests();
        // Cancelling the unknown ticket T0 first must end in an error dialog, which is dismissed
        // before the real cancel.
        PaymentTaskLauncher.startDownload(f, a, "web.ManageTicketsProzess", "<ticket>T0</ticket>", "storniereTicket", "1234", null, false, false, true, false);
        await(() -> f.dialog != null && f.dialog.isShowing());
        f.dialog.dismiss();
        // The same request with the real id cancels the bought ticket.
        PaymentTaskLauncher.startDownload(f, a, "web.ManageTicketsProzess", "<ticket>" + id + "</ticket>", "storniereTicket", "1234", null, false, false, true, false);
        drainRequests();
        // Syncing twice checks that a cancelled ticket stays cancelled over more than one list
        // update.
        for (int sync = 0; sync < 2; sync++) {
            f.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_item_UpdateList));
            drainRequests();
        }
        ListView list = (ListView) f.getView().findViewById(R.id.main_listview);
        // The row is found by ticket id, since a sync may reorder the list.
        int row = -1;
        for (int i = 0; i < list.getCount(); i++)
            if (((de.norlalin.htd.android.lib.dbobj.Ticket2) list.getItemAtPosition(i)).getTicketId().equals(id))
                row = i;
        // A cancelled ticket comes back from the server with an empty barcode.
        assertEquals("", ((de.norlalin.htd.android.lib.dbobj.Ticket2) list.getItemAtPosition(row)).getBarcode());
        f.onItemLongClick(list, null, row, row);
        ListView menu = (ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.lv_contextmenu);
        // The delete entry is found by its text rather than by its position.
        for (int i = 0; i < menu.getCount(); i++)
            if (String.valueOf(menu.getItemAtPosition(i)).contains(a.getString(R.string.polish_command_delete)))
                menu.performItemClick(null, i, i);
        drainRequests();
        // A sync after the delete must not bring the ticket back.
        f.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_item_UpdateList));
        drainRequests();
        assertTrue(!db.getTicketIds().contains(id));
    }

    /** Host function 70: the topsellers of the tariff area at a position (centre: A, outskirts: B, elsewhere: none). */
    @Test
    public void hostGetsTheTopsellersOfItsPosition() throws Exception {
        hostSynchronisationLoadsRegionsAndTariff();
        // Each position pairs with the topseller map expected at the same index: the centre gives
        // product 1 in area A, the outskirts product 2 in area B, and the far position none.
        double[][] positions = { { 48.14, 11.57 }, { 48.2, 11.57 }, { 52.5, 13.4 } };
        String[] topsellers = { "{1=Einzelfahrt A}", "{2=Einzelfahrt B}", "{}" };
        for (int p = 0; p < positions.length; p++) {
            // Draining before each round keeps the previous round's requests from answering into
            // this one.
            drainRequests();
            ExternalConnector c = new ExternalConnector();
            // Start function 70 asks for the topsellers at the given coordinate.
            c.setStartFunction(70);
            c.setInitialKvp(42);
            c.setGeoCoordinate(positions[p]);
            HTDHiddenActivity h = Robolectric.buildActivity(HTDHiddenActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), HTDHiddenActivity.class).putExtra("EXTERNAL_CONNECTOR", c)).setup().get();
            await(h::isFinishing);
            // String.valueOf of the returned map, for example "{1=Einzelfahrt A}", is compared as
            // text.
            assertEquals(topsellers[p], String.valueOf(((ExternalConnector) shadowOf(h).getResultIntent().getSerializableExtra("EXTERNAL_CONNECTOR")).getTopsellers()));
        }
    }

    /** Logs in on the login screen; the account screen follows. */
    static void login(HTDActivity a) {
        open(a, R.id.btn_login, de.norlalin.htd.android.lib.login.LoginFragment.class);
        ((android.widget.EditText) a.findViewById(R.id.inputMob)).setText("01701234567");
        ((android.widget.TextView) a.findViewById(R.id.inputPin)).setText("1234");
        current(a).getView().findViewById(R.id.btn_login).performClick();
        // A successful login opens the account screen.
        await(() -> current(a) instanceof SettingsFragment2);
        // The account list fills asynchronously, so more than three rows are awaited before
        // callers read it.
        await(() -> rows(a) > 3);
    }

    @Test
    public void loginWithNumberAndPinOpensTheAccount() {
        HTDActivity a = startWithRegion();
        login(a);
        // The login stores the number both as uid in the database and as REG_MOB in the
        // preferences.
        assertEquals("01701234567", TicketDatabaseHelper.getInstance(a).getConfigValue("uid"));
        assertEquals("01701234567", a.getSharedPreferences("HTD", 0).getString("REG_MOB", ""));
        // The account list starts with the log-out entry naming the number.
        assertTrue(shown(a).startsWith("Log out 01701234567\n"));
        // the user's region: the one holding the city of their address
        assertEquals("42", TicketDatabaseHelper.getInstance(a).getConfigValue("pkvp"));
    }

    /** Enter in the PIN field logs in as the button does: the number is kept in its plain form. */
    @Test
    public void enterInThePinFieldLogsInWithTheNormalisedNumber() {
        HTDActivity a = startWithRegion();
        open(a, R.id.btn_login, de.norlalin.htd.android.lib.login.LoginFragment.class);
        ((android.widget.EditText) a.findViewById(R.id.inputMob)).setText("+49 170 1234567");
        android.widget.TextView pin = (android.widget.TextView) a.findViewById(R.id.inputPin);
        pin.setText("1234");
        // A full press, down then up, of Enter is dispatched to the PIN field.
        pin.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        pin.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ENTER));
        await(() -> current(a) instanceof SettingsFragment2);
        // "+49 170 1234567" must be stored as "01701234567": the country code becomes a leading 0
        // and the spaces are gone.
        assertEquals("01701234567", TicketDatabaseHelper.getInstance(a).getConfigValue("uid"));
    }

    @Test
    public void forgottenPinIsSentAfterTheSecurityQuestion() {
        HTDActivity a = startWithRegion();
        // open is passed a string resource id here; navigateTo resolves the menu entry from it.
        open(a, R.string.title_PIN_vergessen, PinForgotFragment.class);
        PinForgotFragment f = (PinForgotFragment) current(a);
        // Draining lets the security questions arrive before the question picker is opened.
        drainRequests();
        a.findViewById(R.id.tvFrage).performClick();
        ListView questions = (ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.lv_contextmenu);
        // The server offers one question.
        assertEquals("Geburtsort\n", shown(questions));
        // Picks the only question before filling in number and answer.
        questions.performItemClick(questions.getAdapter().getView(0, null, questions), 0, 0);
        ((android.widget.EditText) a.findViewById(R.id.inputMob)).setText("01701234567");
        ((android.widget.EditText) a.findViewById(R.id.inputAntwort)).setText("Nordstadt");
        a.findViewById(R.id.btn_Submit).performClick();
        // A successful request ends in the fragment's info dialog.
        await(() -> f.infoDialog != null && f.infoDialog.isShowing());
    }

    /** The change-server screen of the regional target: the chosen server stays after a restart. */
    @Test
    public void chosenServerStaysAfterRestart() {
        // Setting targetUrl before the start makes the activity behave as the regional target with
        // a server list.
        RuntimeEnvironment.getApplication().getSharedPreferences(ConfigFile.NAME, Context.MODE_PRIVATE).edit()
                .putString("targetUrl", "http://alpha.ticketserver.example").commit();
        HTDActivity a = start();
        a.switchFragment(new ChangeServerFragment());
        await(() -> current(a) instanceof ChangeServerFragment);
        String host = "http://localhost:" + StandInServer.start().baseUrl().replaceAll(".*:", "");
        ((android.widget.EditText) a.findViewById(R.id.server_input)).setText(host);
        // The added server must appear as the last row of the list.
        a.findViewById(R.id.btn_add_server).performClick();
        ListView servers = (ListView) a.findViewById(R.id.server_list);
        int last = servers.getAdapter().getCount() - 1;
        assertTrue(shown(servers).endsWith(host + "\n"));
        // Choosing the last row makes the added server the active one.
        servers.performItemClick(servers.getAdapter().getView(last, null, servers), last, last);
        // The library appends its portal path to the chosen host.
        assertEquals(host + "/portals/dataportal", AppController.getServerUrl());
        drainRequests();
        // A new activity must read the chosen server back, not fall back to targetUrl.
        start();
        assertEquals(host + "/portals/dataportal", AppController.getServerUrl());
    }

    /** The regional target's drawer opens the change-server page, which lists the seeded servers, a row each. */
    @Test
    public void drawerOpensTheServerListOfTheRegionalTarget() {
        RuntimeEnvironment.getApplication().getSharedPreferences(ConfigFile.NAME, Context.MODE_PRIVATE).edit()
                .putString("targetUrl", "http://alpha.ticketserver.example").commit();
        HTDActivity a = start();
        // The drawer entry is found by its text, so its position does not matter.
        ListView drawer = (ListView) a.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++)
            if (String.valueOf(drawer.getItemAtPosition(i)).contains(a.getString(R.string.menu_server_change)))
                drawer.performItemClick(null, i, i);
        await(() -> current(a) instanceof ChangeServerFragment);
        // The list shows four servers in seed order, the target URL first.
        assertEquals("http://alpha.ticketserver.example\nhttps://dev.ticketserver.example\nhttp://beta.ticketserver.example\nhttp://gamma.ticketserver.example\n",
                shown((ListView) a.findViewById(R.id.server_list)));
    }

    /** The journey planner settings open on screen; a vehicle type's button changes its face when tapped. */
    @Test
    public void appSettingsToggleAVehicleTypesFace() {
        HTDActivity a = startWithRegion();
        open(a, R.string.title_app_cfg, AppConfigFragment.class);
        // The button of vehicle type 10.
        android.view.View type10 = a.findViewById(R.id.btn_fz10);
        // The centre pixel before the tap is the button's first face.
        int on = centre(type10);
        type10.performClick();
        android.graphics.Rect shown = new android.graphics.Rect();
        // After the click the button must still be fully visible in height and show a different
        // centre pixel.
        assertTrue(type10.getGlobalVisibleRect(shown) && shown.height() == type10.getHeight() && type10.getHeight() > 0 && centre(type10) != on);
    }

    /** The pixel at the middle of a view as drawn. */
    static int centre(android.view.View v) {
        // createBitmap throws for a zero width or height, so this is called only on a laid-out
        // view; with native graphics the drawn pixels are real.
        android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(v.getWidth(), v.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        v.draw(new android.graphics.Canvas(shot));
        // Integer halves pick the middle pixel, for example 50, 20 for a 101 by 41 view.
        return shot.getPixel(v.getWidth() / 2, v.getHeight() / 2);
    }

    /** Clicks the row of the current list that shows the text. */
    static void click(HTDActivity a, String text) {
        ListView list = (ListView) current(a).getView().findViewById(R.id.main_listview);
        // Waits only for a filled list, since the text may be in any row.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches on the item's toString, not on the rendered row view; the first match is
            // clicked.
            if (String.valueOf(list.getAdapter().getItem(i)).contains(text)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // Reached only when no row matched.
        throw new AssertionError("no row " + text);
    }

    @Test
    public void disruptionsAndLinePlansOfTheRegionAreListed() {
        HTDActivity a = startWithRegion();
        open(a, R.id.btn_Auskunft, MainMenuFragment2.class);
        click(a, a.getString(R.string.menu_Stoerungen));
        await(() -> current(a) instanceof DisruptionFragment3 && shown(a).endsWith("\nLinie 3: Umleitung wegen Bauarbeiten\n"));
        // Back returns to the information hub before line plans are opened.
        a.onBackPressed();
        await(() -> current(a) instanceof MainMenuFragment2);
        click(a, a.getString(R.string.menu_Linienplaene));
        // The region has a single line plan.
        await(() -> current(a) instanceof LinePlanFragment && shown(a).equals("Liniennetz\n"));
    }

    /** A disruption opened on its page: the page is made again, with the disruption and its title, when the screen is turned. */
    @Test
    public void disruptionPageIsMadeAgainWhenTurned() {
        ActivityController<HTDActivity> c = Robolectric.buildActivity(HTDActivity.class).setup();
        HTDActivity a = c.get();
        pickRegion(a);
        open(a, R.id.btn_Auskunft, MainMenuFragment2.class);
        click(a, a.getString(R.string.menu_Stoerungen));
        await(() -> current(a) instanceof DisruptionFragment3 && shown(a).endsWith("\nLinie 3: Umleitung wegen Bauarbeiten\n"));
        // Opens the diversion's own page.
        click(a, "Linie 3: Umleitung wegen Bauarbeiten");
        await(() -> current(a) instanceof DisruptionWebFragment);
        // Recreating stands for a screen turn; the new activity must rebuild the same page.
        c.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(c.get()) instanceof DisruptionWebFragment);
        android.webkit.WebView page = (android.webkit.WebView) current(c.get()).getView().findViewById(R.id.webView1);
        // The rebuilt page must load the disruption text again.
        assertTrue(shadowOf(page).getLastLoadData().data.contains("Umleitung wegen Bauarbeiten"));
        // The title bar shows the disruption title after the rebuild.
        assertEquals(a.getString(R.string.lbl_Stoerungsmeldung), ((android.widget.TextView) c.get().findViewById(R.id.txt_Title)).getText().toString());
    }

    /** Verbund Sued's one product, its day ticket, for 11 June 2031, paid and bought (by a user of its own). */
    private HTDActivity paidDayTicket() throws Exception {
        HTDActivity a = start();
        // Region 43 is the second region the server offers.
        pickRegion(a, 43);
        a.navigateTo(R.id.btn_TicketKauf);
        await(() -> current(a) instanceof ProductSelectionFragment);
        // Region 43 offers only the day ticket.
        assertEquals("Tageskarte\n", shown(a));
        click(a, 0);
        // A day ticket leads to a date entry page.
        await(() -> current(a) instanceof de.norlalin.htd.android.lib.pauswahl.InputVfdFragment);
        ((android.widget.DatePicker) a.findViewById(R.id.datepick_htd1)).updateDate(2031, 5, 11);
        // Confirming the date leads on to the price.
        a.findViewById(R.id.dialog_button1).performClick();
        await(() -> current(a) instanceof ProduktReadyFragment);
        android.widget.TextView price = (android.widget.TextView) a.findViewById(R.id.preis);
        // The day ticket's price of 6,90 comes from the server.
        await(() -> price.getText().toString().contains("6,90"));
        // A second number is used, so this region's purchase runs under a user of its own.
        return paidPurchase(a, "01705550000");
    }

    /** Verbund Sued offers a product; a ticket for a chosen day is valid for that whole day. */
    @Test
    public void southRegionSellsADayTicketForTheChosenDay() throws Exception {
        HTDActivity a = paidDayTicket();
        de.norlalin.htd.android.lib.dbobj.Ticket2 t = (de.norlalin.htd.android.lib.dbobj.Ticket2) TicketDatabaseHelper.getInstance(a).getAllBerechtigungen().iterator().next();
        // The ticket runs from midnight of the chosen day to midnight of the next, that is one
        // whole day.
        assertEquals("2031-06-11T00:00:00 2031-06-12T00:00:00", t.getValidFrom() + " " + t.getValidTo());
    }

    /** A day ticket's cancel end is its purchase: a cancel after it is refused, and the library shows the refusal. */
    @Test
    public void lateCancelIsRefused() throws Exception {
        HTDActivity a = paidDayTicket();
        PurchasedTicketsFragment f = (PurchasedTicketsFragment) current(a);
        String id = (String) TicketDatabaseHelper.getInstance(a).getTicketIds().lastElement();
        drainRequests();
        // Cancelling right after the purchase is already past the day ticket's cancel end.
        PaymentTaskLauncher.startDownload(f, a, "web.ManageTicketsProzess", "<ticket>" + id + "</ticket>", "storniereTicket", "1234", null, false, false, true, false);
        await(() -> f.dialog != null && f.dialog.isShowing());
        // The refusal dialog's text begins with the refused process name.
        assertTrue(com.ixvatro.MdvCompanion.fragments.PageTestBase.text(f.dialog.getWindow().getDecorView()).startsWith("Prozess web.ManageTicketsProzess abgelehnt\n"));
    }

    /** Tickets are kept per user: another user's sync brings none of the first user's tickets. */
    @Test
    public void anotherUsersSyncBringsNoneOfTheFirstUsersTickets() throws Exception {
        // The first user buys and paid, so a ticket exists on the server for that user.
        PurchasedTicketsFragment f = (PurchasedTicketsFragment) current(paidPurchase());
        drainRequests();
        ExternalConnector delete = new ExternalConnector();
        delete.setStartFunction(80);
        // Deleting the data first logs the first user out locally.
        command(delete);
        ExternalConnector login = new ExternalConnector();
        login.setStartFunction(99);
        // A second number the server knows logs in as another user.
        login.setMsisdn("01709876543");
        login.setPin("1234");
        assertEquals(ExternalConnector.RESULT_OK, command(login).getResult());
        drainRequests();
        // The list update syncs tickets for the user now logged in.
        f.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_item_UpdateList));
        drainRequests();
        // The second user's sync must bring none of the first user's tickets.
        assertEquals(0, TicketDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getTicketIds().size());
    }
}
