/*
 * Robolectric tests drive an HTDActivity through the timetable hub (journey planner, price-level
 * search, departure monitor), the personal data change, and hand-overs from a host by intent or
 * ExternalConnector command. Start-up, navigation and waiting come from HtdJobsTest's static
 * helpers, and the local helpers service, stop, time, results, shown and pick chain them into the
 * steps each test needs. Every step that changes screens or fills a list is followed by await on a
 * condition, never by an assumption that the next screen is already up. Class setup, per-test
 * setup and per-test cleanup are all delegated to HtdJobsTest, and several tests also call
 * drainRequests between phases.
 */
package de.norlalin.htd.android.lib;

import static de.norlalin.htd.android.lib.HtdJobsTest.await;
import static de.norlalin.htd.android.lib.HtdJobsTest.click;
import static de.norlalin.htd.android.lib.HtdJobsTest.current;
import static de.norlalin.htd.android.lib.HtdJobsTest.open;
import static de.norlalin.htd.android.lib.HtdJobsTest.rows;
import static de.norlalin.htd.android.lib.HtdJobsTest.startWithRegion;
import static de.norlalin.htd.android.lib.HtdJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.TicketProduct;
import de.norlalin.htd.android.lib.hsm.HsmInputFragment;
import de.norlalin.htd.android.lib.pauswahl.UserSelectionScreen;
import de.norlalin.htd.android.lib.hsm.HsmParamsFragment;
import de.norlalin.htd.android.lib.hsm.HsmResultFragment;
import de.norlalin.htd.android.lib.psa.PsaOverviewFragment;
import de.norlalin.htd.android.lib.psa.PsaParamsFragment;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.vba.VbaOverviewFragment;
import de.norlalin.htd.android.lib.vba.VbaParamsFragment;
import de.norlalin.htd.android.lib.vba.VbaStartFragment;
import de.norlalin.htd.android.lib.vba.VbaZielActivity;
import de.norlalin.sys4.lib.Base64Codec;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Timetable services, personal data and host hand-overs of the HTD library, as HtdJobsTest. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class HtdTimetableJobsTest {
    /**
     * JUnit builds a new test-class instance per test, so each test gets its own HtdJobsTest for
     * the instance methods pointAtStandIn and drainRequests.
     */
    private final HtdJobsTest jobs = new HtdJobsTest();

    /**
     * Runs once before any test of the class, delegating to HtdJobsTest's static server().
     */
    @BeforeClass
    public static void server() {
        HtdJobsTest.server();
    }

    /**
     * Runs before every test through the shared HtdJobsTest instance.
     */
    @Before
    public void pointAtStandIn() {
        jobs.pointAtStandIn();
    }

    /**
     * JUnit runs this after every test, failed ones included, so each test hands its leftover
     * requests to drainRequests.
     */
    @After
    public void drainRequests() {
        jobs.drainRequests();
    }

    /** Home, timetable hub, then its entry with that title. */
    private HTDActivity service(int title, Class<?> screen) {
        // The title is a string resource id because click finds the hub entry by its displayed
        // text, so it is resolved with getString first.
        HTDActivity a = startWithRegion();
        open(a, R.id.btn_Auskunft, MainMenuFragment2.class);
        click(a, a.getString(title));
        // The screen class arrives as Class<?>, so isInstance replaces instanceof; callers receive
        // the activity only once that screen is current.
        await(() -> screen.isInstance(current(a)));
        return a;
    }

    /** Taps the stop field, types a stop on the stop input screen and sends it; the one match is taken. */
    private void stop(HTDActivity a, int field, Class<?> input, String text, Class<?> back) {
        // Tapping the field opens the input screen; the screen expected back may differ from the
        // input screen, e.g. VbaZielActivity returns to VbaParamsFragment.
        tap(a.findViewById(field));
        await(() -> input.isInstance(current(a)));
        ((EditText) a.findViewById(R.id.inputOrt)).setText(text);
        // Continue returns straight to the form only when a single stop matches the text.
        tap(a.findViewById(R.id.btn_OA_Weiter));
        await(() -> back.isInstance(current(a)));
    }

    /** Taps the time field and sets 11 June 2031, 14:30 in its dialog (a time far from now: no times relative to now are shown). */
    private void time(HTDActivity a, int field) {
        tap(a.findViewById(field));
        // The latest dialog is the one just opened by tapping the field; DatePicker months count
        // from zero, so 5 below is June.
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        ((android.widget.DatePicker) d.findViewById(R.id.datepick_htd1)).updateDate(2031, 5, 11);
        ((android.widget.TimePicker) d.findViewById(R.id.timepick_htd1)).setHour(14);
        ((android.widget.TimePicker) d.findViewById(R.id.timepick_htd1)).setMinute(30);
        // Confirming writes the date into the field as dd.MM.yyyy HH:mm, e.g. 2031-06-11 14:30
        // becomes "11.06.2031 14:30".
        tap(d.findViewById(R.id.dialog_button1));
        assertEquals("11.06.2031 14:30", ((TextView) a.findViewById(field)).getText().toString());
    }

    private String shown(HTDActivity a, int list) {
        // The list is looked up in the current fragment's view, not the whole activity, so a list
        // with the same id on an earlier screen is not read.
        return HtdJobsTest.shown((ListView) current(a).getView().findViewById(list));
    }

    private int results(HTDActivity a, int list) {
        ListView l = (ListView) current(a).getView().findViewById(list);
        // Returns 0 while the list has no adapter yet, so await can poll this before results
        // arrive without a NullPointerException.
        return l.getAdapter() == null ? 0 : l.getAdapter().getCount();
    }

    /** Picks the first result row. */
    private void pick(HTDActivity a, int list) {
        ListView l = (ListView) current(a).getView().findViewById(list);
        // Builds the row view for position 0 and clicks it with id 0; the adapter must hold at
        // least one row.
        l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
    }

    @Test
    public void personalDataIsChangedAtTheServer() {
        HTDActivity a = startWithRegion();
        // Changing personal data needs a logged-in user, and the entry asks for a PIN first.
        HtdJobsTest.login(a);
        click(a, a.getString(R.string.title_Daten_aendern));
        android.app.Dialog pin = ShadowDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.htd_dialog_edittext_2)).setText("1234");
        pin.findViewById(R.id.dialog_button1).performClick();
        await(() -> current(a) instanceof ChangePersonalDataFragment);
        EditText name = (EditText) a.findViewById(R.id.edit_name);
        // Waits until the stored name has been loaded into the field before replacing it.
        await(() -> name.getText().toString().equals("Muster"));
        name.setText("Schmidt");
        a.findViewById(R.id.button_save).performClick();
        await(() -> current(a) instanceof SettingsFragment2);
        // The save is checked in ProcessDataHandler's user data, reached only after the screen
        // returned to the settings.
        assertEquals("Schmidt", ProcessDataHandler.getUserData().getName());
    }

    @Test
    public void journeyPlannerShowsTheConnections() {
        HTDActivity a = service(R.string.menu_VBA, VbaParamsFragment.class);
        stop(a, R.id.vba_start_edittext, VbaStartFragment.class, "Bahnhof", VbaParamsFragment.class);
        stop(a, R.id.vba_destination_edittext, VbaZielActivity.class, "Rathaus", VbaParamsFragment.class);
        a.findViewById(R.id.vba_suche_button).performClick();
        // Waits for both the overview screen and exactly one result row, since the overview may
        // show before its list is filled.
        await(() -> current(a) instanceof VbaOverviewFragment && results(a, R.id.lv_vba_result) == 1);
        // The row's text begins with the line "3".
        assertTrue(HtdJobsTest.shown((ListView) a.findViewById(R.id.lv_vba_result)).startsWith("3\n"));
        pick(a, R.id.lv_vba_result);
        // Picking a connection opens its details screen.
        await(() -> current(a) instanceof de.norlalin.htd.android.lib.vba.VbaVerbindungFragment);
    }

    /**
     * By touch: From and To picked (Search stays off until both are), the time set, Search: the journey of that time; Arrival:
     * the one arriving by then; Later: the next; +Fav stores it (the Favourites list it) and turns its face.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    public void journeyPlannerByTouchFindsTheJourneysOfTheTimeAndKeepsOne() {
        HTDActivity a = service(R.string.menu_VBA, VbaParamsFragment.class);
        stop(a, R.id.vba_start_edittext, VbaStartFragment.class, "Bahnhof", VbaParamsFragment.class);
        // With only From set, Search must still be disabled.
        assertTrue(!a.findViewById(R.id.vba_suche_button).isEnabled());
        stop(a, R.id.vba_destination_edittext, VbaZielActivity.class, "Rathaus", VbaParamsFragment.class);
        time(a, R.id.vba_time_edittext);
        tap(a.findViewById(R.id.vba_suche_button));
        await(() -> current(a) instanceof VbaOverviewFragment && results(a, R.id.lv_vba_result) == 1);
        // Departing from 14:30, the journey found leaves at 14:34 and arrives at 14:52.
        assertEquals("3\n14:34 - 14:52\n", shown(a, R.id.lv_vba_result));
        a.onBackPressed();
        await(() -> current(a) instanceof VbaParamsFragment);
        // Back on the form, the time buttons switch the search to arrival, so the result must
        // arrive by 14:30: 14:04 to 14:22.
        tap(a.findViewById(R.id.screen_vba_params_time_buttons));
        tap(a.findViewById(R.id.vba_suche_button));
        await(() -> current(a) instanceof VbaOverviewFragment && results(a, R.id.lv_vba_result) == 1);
        assertEquals("3\n14:04 - 14:22\n", shown(a, R.id.lv_vba_result));
        // Later moves one run on from 14:04 to 14:14, arriving 14:32.
        tap(a.findViewById(R.id.btn_spaeter));
        await(() -> results(a, R.id.lv_vba_result) == 1 && shown(a, R.id.lv_vba_result).equals("3\n14:14 - 14:32\n"));
        ListView list = (ListView) a.findViewById(R.id.lv_vba_result);
        // The w411dp-h891dp screen lets the list lay out, so its one row must be drawn with a real
        // height, not only counted in the adapter.
        assertTrue(list.getHeight() > 0 && list.getChildCount() == 1 && list.getChildAt(0).getHeight() > 0);
        android.view.View fav = a.findViewById(R.id.btn_als_favorit);
        // The button's centre stands for its face; storing the favourite must change it.
        int face = HtdJobsTest.centre(fav);
        tap(fav);
        assertTrue(HtdJobsTest.centre(fav) != face);
        open(a, R.id.btn_Favoriten, FavoritesFragment.class);
        // The stored journey shows up as the single row of the Favourites list.
        await(() -> rows(a) == 1);
    }

    /** The journey's price level is found either way. */
    @Test
    public void priceLevelSearchListsTheLevels() {
        // Start and destination are typed straight into the fields here, without the stop input
        // screen.
        HTDActivity a = service(R.string.menu_PSA, PsaParamsFragment.class);
        ((EditText) a.findViewById(R.id.vba_start_edittext)).setText("Suedstadt");
        ((EditText) a.findViewById(R.id.vba_destination_edittext)).setText("Nordstadt");
        a.findViewById(R.id.vba_suche_button).performClick();
        await(() -> current(a) instanceof PsaOverviewFragment && results(a, R.id.lv_vba_result) == 1);
        // The single row names price level 2.
        assertEquals("Preisstufe 2\n", HtdJobsTest.shown((ListView) a.findViewById(R.id.lv_vba_result)));
        // the page's title: the tariff's title of the price level
        assertEquals("Preisstufe", ((TextView) a.findViewById(R.id.txt_Title)).getText().toString());
        pick(a, R.id.lv_vba_result);
        await(() -> current(a) instanceof UserSelectionScreen);
        // Picking the level goes to the user selection with value 2 stored at index 1 of the
        // selection.
        assertEquals(2, AppController.getSelection().values[1]);
    }

    /** The price levels shown and the screen turned after the app's memory was lost (its routes are kept there only): the levels of the same search are shown again. */
    @Test
    public void priceLevelsAreShownAgainWhenTurned() {
        // Requests from the start-up are drained before a separate controller is built, since only
        // that controller can recreate its activity.
        startWithRegion();
        jobs.drainRequests();
        org.robolectric.android.controller.ActivityController<HTDActivity> c = Robolectric.buildActivity(HTDActivity.class).setup();
        HTDActivity a = c.get();
        open(a, R.id.btn_Auskunft, MainMenuFragment2.class);
        click(a, a.getString(R.string.menu_PSA));
        await(() -> current(a) instanceof PsaParamsFragment);
        ((EditText) a.findViewById(R.id.vba_start_edittext)).setText("Suedstadt");
        ((EditText) a.findViewById(R.id.vba_destination_edittext)).setText("Nordstadt");
        a.findViewById(R.id.vba_suche_button).performClick();
        await(() -> current(a) instanceof PsaOverviewFragment && results(a, R.id.lv_vba_result) == 1);
        jobs.drainRequests();
        // Clearing the routes before recreate means the list can only come back from state that
        // survives the turn.
        de.norlalin.htd.android.lib.hsm.JourneyRequestHelper.clearRoutes();
        c.recreate();
        // recreate swaps the activity, so every further lookup uses the new instance b.
        HTDActivity b = c.get();
        await(() -> current(b) instanceof PsaOverviewFragment && results(b, R.id.lv_vba_result) == 1);
        assertEquals("Preisstufe 2\n", shown(b, R.id.lv_vba_result));
        // The start stop of the search is shown again as well as its level.
        assertEquals("Suedstadt", ((TextView) b.findViewById(R.id.tv_Start)).getText().toString());
        ListView list = (ListView) b.findViewById(R.id.lv_vba_result);
        // The list must be visible and laid out with its row, not only filled.
        assertTrue(list.isShown() && list.getHeight() > 0 && list.getChildCount() == 1);
    }

    @Test
    public void priceLevelSearchWithoutLevelShowsTheServersError() {
        // Start and destination are the same stop, for which the server returns no price level.
        HTDActivity a = service(R.string.menu_PSA, PsaParamsFragment.class);
        ((EditText) a.findViewById(R.id.vba_start_edittext)).setText("Nordstadt");
        ((EditText) a.findViewById(R.id.vba_destination_edittext)).setText("Nordstadt");
        a.findViewById(R.id.vba_suche_button).performClick();
        // Waits until the overview fragment holds a dialog, which carries the server's refusal.
        await(() -> current(a) instanceof PsaOverviewFragment && ((BaseFragment) current(a)).dialog != null);
        TextView text = (TextView) ((BaseFragment) current(a)).dialog.findViewById(R.id.htd_dialog_text_1);
        // The refusal text names the rejected process.
        assertEquals("Prozess generic.PreisstufenAuskunftProzess abgelehnt", text.getText().toString());
    }

    /** A key pressed and let go on the view in focus, as on a keyboard. */
    private void key(HTDActivity a, int code) {
        // Both down and up are sent, so handlers acting on either action see the key.
        a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, code));
    }

    /** Search pressed in the empty start field: the start stays empty and the destination is next. */
    @Test
    public void priceLevelSearchKeyInTheEmptyStartGoesOnToTheDestination() {
        HTDActivity a = service(R.string.menu_PSA, PsaParamsFragment.class);
        // The tap gives the start field focus, so the Search key goes to it while empty.
        tap(a.findViewById(R.id.vba_start_edittext));
        key(a, android.view.KeyEvent.KEYCODE_SEARCH);
        assertEquals("", ((EditText) a.findViewById(R.id.vba_start_edittext)).getText().toString());
        // Focus has moved to the destination, with no search started.
        assertTrue(a.findViewById(R.id.vba_destination_edittext).hasFocus());
    }

    /** The start typed, the destination touched, typed and confirmed with Enter: the price levels of the two. */
    @Test
    public void priceLevelSearchStartsOnEnterInTheDestination() {
        HTDActivity a = service(R.string.menu_PSA, PsaParamsFragment.class);
        // The start is focused and filled before the destination, as a user would.
        tap(a.findViewById(R.id.vba_start_edittext));
        ((EditText) a.findViewById(R.id.vba_start_edittext)).setText("Suedstadt");
        EditText destination = (EditText) a.findViewById(R.id.vba_destination_edittext);
        tap(destination);
        destination.setText("Nordstadt");
        // The cursor is put at the end of the text before Enter, as after typing.
        destination.setSelection(destination.length());
        // Enter in the destination starts the search with both fields set.
        key(a, android.view.KeyEvent.KEYCODE_ENTER);
        await(() -> current(a) instanceof PsaOverviewFragment && results(a, R.id.lv_vba_result) == 1);
        assertEquals("Preisstufe 2\n", HtdJobsTest.shown((ListView) a.findViewById(R.id.lv_vba_result)));
    }

    /** A price level with an empty detail, and a journey with an empty title and info text, are read with those texts empty. */
    @Test
    public void emptyTextElementsAreReadAsEmptyTexts() {
        // A Hint is built straight from the parsed route XML, with no screen involved.
        de.norlalin.htd.android.lib.ausk.Hint level = new de.norlalin.htd.android.lib.ausk.Hint(de.norlalin.htd.android.lib.util.XmlParser.parseXml(
                "<route><title>Preisstufe 2</title><detail/><pv>1</pv></route>"));
        // Name comes from title and code from the empty detail, so the joined string ends in "|".
        assertEquals("Preisstufe 2|", level.getName() + "|" + level.getCode());
        de.norlalin.htd.android.lib.ausk.Connection2 journey = new de.norlalin.htd.android.lib.ausk.Connection2(de.norlalin.htd.android.lib.util.XmlParser.parseXml(
                "<verbindung><titel/><teilstrecken><teilstrecke><von><haltestelleText>Bahnhof</haltestelleText><datumZeit>2024-05-01T14:34:00</datumZeit></von>"
                + "<nach><haltestelleText>Markt</haltestelleText><datumZeit>2024-05-01T14:40:00</datumZeit></nach><infoText/></teilstrecke></teilstrecken></verbindung>"));
        // The empty title and the first section's empty text join to just "|".
        assertEquals("|", journey.getName() + "|" + ((de.norlalin.htd.android.lib.ausk.RouteSection) journey.getStops().firstElement()).getLabel());
    }

    /** By touch: the stop and a time set, Search: the next departure of each line from then, by time; Later and Earlier page. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    public void departureMonitorListsTheDepartures() {
        HTDActivity a = service(R.string.menu_HSM, HsmParamsFragment.class);
        stop(a, R.id.hsm_start_edittext, HsmInputFragment.class, "Bahnhof", HsmParamsFragment.class);
        time(a, R.id.hsm_time_edittext);
        tap(a.findViewById(R.id.hsm_suche_button));
        await(() -> current(a) instanceof HsmResultFragment && results(a, R.id.lv_hsm_result) == 2);
        assertEquals("3\nSuedstadt Rathaus\n14:34\n\n12\nNordstadt Markt\n14:39\n\n", shown(a, R.id.lv_hsm_result));
        // Later: from the last one's next run on; Earlier: from the first one's run before
        tap(a.findViewById(R.id.btn_spaeter));
        await(() -> shown(a, R.id.lv_hsm_result).equals("12\nNordstadt Markt\n14:49\n\n3\nSuedstadt Rathaus\n14:54\n\n"));
        tap(a.findViewById(R.id.btn_frueher));
        await(() -> shown(a, R.id.lv_hsm_result).equals("12\nNordstadt Markt\n14:39\n\n3\nSuedstadt Rathaus\n14:44\n\n"));
    }

    @Test
    public void journeyHandedInByTheHostLeadsToItsTicket() {
        startWithRegion();
        jobs.drainRequests();
        // The host hands in only a journey request id, J1, as an intent extra.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), HTDExtAuskActivity.class).putExtra("REF_EXT_VBA_RESULT", "J1");
        // HTDExtAuskActivity is started with that intent and is used as an HTDActivity.
        HTDActivity a = Robolectric.buildActivity(HTDExtAuskActivity.class, i).setup().get();
        await(() -> current(a) instanceof UserSelectionScreen);
        // The journey's ticket is preselected at price level 2.
        assertEquals(2, AppController.getSelection().values[1]);
        jobs.drainRequests();
        // the same by host function 40 on HTDActivity
        AppController.getSelection().values[1] = -1;
        // The selection was reset to -1 just before, so the check below proves this second path
        // set the level again.
        ExternalConnector c = new ExternalConnector();
        c.setStartFunction(ExternalConnector.FUNKTION_KAUF_MIT_AUSKUNFT_ERGEBNIS);
        c.setInitialKvp(42);
        c.setAuskunftRequestID("J1");
        // The connector travels to HTDActivity as the EXTERNAL_CONNECTOR extra.
        HTDActivity b = Robolectric.buildActivity(HTDActivity.class, new Intent(a, HTDActivity.class).putExtra("EXTERNAL_CONNECTOR", c)).setup().get();
        await(() -> current(b) instanceof UserSelectionScreen);
        assertEquals(2, AppController.getSelection().values[1]);
    }

    @Test
    public void hostListsTheFavourites() {
        // HtdJobsTest.toPrice reaches the price screen that holds the favourite button.
        HTDActivity a = HtdJobsTest.toPrice();
        a.findViewById(R.id.btn_als_favorit).performClick();
        jobs.drainRequests();
        ExternalConnector c = new ExternalConnector();
        c.setStartFunction(ExternalConnector.FUNKTION_TICKETFAVORITEN);
        // The command runs the connector and returns a result connector carrying the status and
        // the favourites.
        ExternalConnector r = HtdJobsTest.command(c);
        assertEquals(ExternalConnector.RESULT_OK, r.getResult());
        // Exactly the one favourite stored above is listed.
        assertEquals(1, r.getFavoriten().size());
    }

    @Test
    public void hostDeletesAFavourite() {
        HTDActivity a = HtdJobsTest.toPrice();
        a.findViewById(R.id.btn_als_favorit).performClick();
        jobs.drainRequests();
        ExternalConnector c = new ExternalConnector();
        c.setStartFunction(ExternalConnector.FUNKTION_FAVORIT_LOESCHEN);
        // The favourite to delete is named by the level of the one stored entry.
        c.setFavorit(((TicketProduct) TicketDatabaseHelper.getInstance(a).getFavoriten().iterator().next()).getLevel());
        assertEquals(ExternalConnector.RESULT_OK, HtdJobsTest.command(c).getResult());
        // The database then holds no favourites.
        assertEquals(0, TicketDatabaseHelper.getInstance(a).getFavoriten().size());
    }

    @Test
    public void hostSavesTheTicketOfItsPurchase() {
        startWithRegion();
        jobs.drainRequests();
        ExternalConnector c = new ExternalConnector();
        c.setStartFunction(ExternalConnector.FUNKTION_TICKET_SPEICHERN);
        c.setConfirmTicket(true);
        // The purchase response is ticket XML encoded as Base64; it holds one entitlement, H1.
        c.setTicketkaufResponse(Base64Codec.encode(("<ticketErwerbsProzessResponse><preis>2,20</preis><berechtigungen><berechtigung><ticketID>H1</ticketID>"
                + "<sekundaerKvp>42</sekundaerKvp><beschreibung>Einzelfahrt</beschreibung><status>1</status><nutzerTyp>1</nutzerTyp><komfort>1</komfort><qualitaet>1</qualitaet>"
                + "<gebietsGueltigkeit>1</gebietsGueltigkeit><zeitGueltigkeit>1</zeitGueltigkeit></berechtigung></berechtigungen></ticketErwerbsProzessResponse>").getBytes()));
        assertEquals(ExternalConnector.RESULT_OK, HtdJobsTest.command(c).getResult());
        // The saved entitlement is read back by its ticket id, with its description intact.
        assertEquals("Einzelfahrt", TicketDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getBerechtigung("H1").getDescription());
    }
}
