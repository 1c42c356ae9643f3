/*
 * Tests TicketListActivity with a selected trip. The cases are the tickets offered for the trip's
 * network, the backend choice dialog, the note for a missing ticketing app, and the way from
 * ticket options through the cart to a refused checkout. setUp picks the ticketing backend and
 * stores the trip under "SelectedTrip" before any activity is built. open() starts the activity
 * with the trip extra and waits until the available list has more than one child. row() finds a
 * listed ticket by the start of its text, and that row's tag is the Ticket it shows.
 */
package com.ixvatro.template;

import static com.ixvatro.efa.ticketing.TicketingTestSupport.find;
import static com.ixvatro.efa.ticketing.TicketingTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDESettings;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.TicketingTestSupport;
import com.ixvatro.efa.ticketing.exceptions.PurchaseTicketException;
import com.ixvatro.efa.ui.views.ticket.AvailableTicketsListView;
import com.ixvatro.efa.ui.views.ticket.ShoppingCartView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import com.ixvatro.efa.ShadowSaxXml;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSaxXml.class)
public class TicketListActivityTest {

	private TicketingManager tm;

	@Before
	public void setUp() throws Exception {
		tm = TicketingTestSupport.use("HandyTicketDE");
		// Saved before open(), so the activity finds the trip when it is built.
		GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip", TicketingTestSupport.trip());
	}

	/** Robolectric's showDialog asks only onCreateDialog(int); the framework asks onCreateDialog(int, Bundle). */
	public static class FrameworkDialogsTicketListActivity extends TicketListActivity {
		@Override
		protected Dialog onCreateDialog(int id) {
			return onCreateDialog(id, null);
		}
	}

	private TicketListActivity open() throws Exception {
		return open(TicketListActivity.class);
	}

	private TicketListActivity open(Class<? extends TicketListActivity> type) throws Exception {
		Intent intent = new Intent().putExtra(TicketListActivity.INTENT_EXTRA_TRIP_SELECTED, "foo");
		final TicketListActivity activity = Robolectric.buildActivity(type, intent).setup().get();
		// Polled because the list is filled after setup returns; more than one child means tickets
		// have arrived.
		waitFor(() -> find(activity.getWindow().getDecorView(), AvailableTicketsListView.class).get(0).getChildCount() > 1);
		return activity;
	}

	private static TextView row(Activity activity, String name) {
		// Only the first AvailableTicketsListView is searched, and the first TextView whose text
		// starts with the name is returned.
		for (TextView tv : find(find(activity.getWindow().getDecorView(), AvailableTicketsListView.class).get(0), TextView.class)) {
			if (tv.getText().toString().startsWith(name)) {
				return tv;
			}
		}
		// An AssertionError here makes a missing ticket fail the test with its name.
		throw new AssertionError(name + " not listed");
	}

	@Test
	public void availableTicketsOfTheTripsNetworkAreListed() throws Exception {
		TicketListActivity activity = open();
		// The fare is formatted for the locale, so both decimal separators are accepted.
		assertTrue(row(activity, "EinzelTicket A").getText().toString().contains("3,00") || row(activity, "EinzelTicket A").getText().toString().contains("3.00"));
		row(activity, "Strecken-Ticket");
		List<AvailableTicketsListView> lists = find(activity.getWindow().getDecorView(), AvailableTicketsListView.class);
		for (TextView tv : find(lists.get(0), TextView.class)) {
			// Tickets starting with "7-TageTicket" must not appear in this list; the message names
			// them as other networks' tickets.
			assertTrue("other networks' tickets are not offered", !tv.getText().toString().startsWith("7-TageTicket"));
		}
	}

	/** A ticket offered by several backends gets a choice of its own backends, not those of the ticket clicked before. */
	@Test
	public void backendChoiceShowsTheClickedTicketsBackends() throws Exception {
		TicketListActivity activity = open(FrameworkDialogsTicketListActivity.class);
		// The row's tag is the Ticket the click acts on. Clearing its chosen backend and giving it
		// several backends makes the click offer a choice.
		Ticket first = (Ticket) row(activity, "EinzelTicket A").getTag();
		first.setSelectedTicketingBackend(null);
		first.setTicketingBackends(new String[] { "HandyTicketDE", "SBBMobile" });
		first.setTicketingBackendIconResId(new int[] { R.drawable.ht_logo, R.drawable.sbb_logo });
		Ticket second = (Ticket) row(activity, "Strecken-Ticket").getTag();
		second.setSelectedTicketingBackend(null);
		second.setTicketingBackends(new String[] { "HandyTicketDE", "SBBMobile", "EOSUptrade" });
		second.setTicketingBackendIconResId(new int[] { R.drawable.ht_logo, R.drawable.sbb_logo, R.drawable.ht_logo });

		row(activity, "EinzelTicket A").performClick();
		// The first dialog is closed, so the dialog read next can only come from the second click.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		row(activity, "Strecken-Ticket").performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		List<ImageButton> icons = find(dialog.getWindow().getDecorView(), ImageButton.class);
		// Three icons match the second ticket's three backends, not the first ticket's two.
		assertEquals(3, icons.size());
		// The third icon must select the third backend of the second ticket.
		icons.get(2).performClick();
		assertEquals("EOSUptrade", second.getSelectedTicketingBackend());
	}

	/** A ticketing app that is missing is named in its own note, not in the note made for the app missing before. */
	@Test
	public void missingAppNoteNamesTheAppAtHand() throws Exception {
		TicketListActivity activity = open(FrameworkDialogsTicketListActivity.class);
		// With this flag set, starting an intent that no activity resolves throws, as on a device.
		shadowOf(activity.getApplication()).checkActivities(true);
		for (String app : new String[] { "Ticket App One", "Ticket App Two" }) {
			// No activity resolves this action; the extras give the app name that the note must
			// show.
			activity.onStartIntent(new Intent("com.ixvatro.test.NO_SUCH_APP").putExtra("com.ixvatro.ticketing.MissingAppName", app)
					.putExtra("com.ixvatro.ticketing.MissingAppPackage", "com.ixvatro.test.missing"));
			// Runs queued main-thread work so the dialog is shown before it is read.
			ShadowLooper.idleMainLooper();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			TextView message = (TextView) dialog.findViewById(android.R.id.message);
			// The message must be visible and laid out with a height, not merely set.
			assertTrue(dialog.isShowing() && message.isShown() && message.getHeight() > 0);
			// The second round fails if the note still holds the first round's app name.
			assertTrue(message.getText().toString(), message.getText().toString().contains(app));
			dialog.dismiss();
		}
	}

	/** Options chosen, ticket put in the cart and checked out: the billing stand-in refuses the unpaid purchase. */
	@Test
	public void ticketWithOptionsGoesToCartAndEndsUnpaid() throws Exception {
		// The alias is stored, but no payment is made for it, which the ending of this test
		// depends on.
		ProfileManager.getInstance().getAppPreferences().edit().putString(HandyTicketDESettings.PREF_ALIAS, TicketingTestSupport.ALIAS).commit();
		TicketingTestSupport.Recorder recorder = new TicketingTestSupport.Recorder();
		TicketListActivity activity = open();
		row(activity, "Strecken-Ticket").performClick();
		// A ticket with options starts the options screen for a result instead of going straight
		// into the cart.
		Intent optionsIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(AdditionalTicketOptionsActivity.class.getName(), optionsIntent.getComponent().getClassName());

		AdditionalTicketOptionsActivity options = Robolectric.buildActivity(AdditionalTicketOptionsActivity.class, optionsIntent).setup().get();
		ListView list = (ListView) options.findViewById(R.id.container);
		// OK starts disabled and must stay so until both options are chosen.
		assertTrue(!options.findViewById(R.id.ok_button).isEnabled());
		// Round i clicks list row i and picks item i in its dialog: round 0 takes item 0 of the
		// first option, round 1 takes item 1 of the second.
		for (int i = 0; i < 2; i++) {
			shadowOf(list).performItemClick(i);
			// The dialog can appear after the click returns, so it is polled for.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			shadowOf(dialog).clickOnItem(i);
			dialog.dismiss();
		}
		waitFor(() -> options.findViewById(R.id.ok_button).isEnabled());
		options.findViewById(R.id.ok_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());

		// The options result is delivered by hand with no data, after which the activity puts the
		// ticket in the cart.
		shadowOf(activity).receiveResult(optionsIntent, Activity.RESULT_OK, null);
		assertEquals(1, tm.getTicketsInShoppingCart().size());
		Ticket inCart = (Ticket) tm.getTicketsInShoppingCart().get(0);
		// The destination option must carry the choice made in the options screen.
		assertEquals("Bochum Hbf", inCart.findTicketOptionByType("destination").selectedData);

		// Registered only now, so the recorder sees just the checkout.
		tm.addTicketingListener(recorder);
		ShoppingCartView cart = find(activity.getWindow().getDecorView(), ShoppingCartView.class).get(0);
		cart.findViewById(R.id.shopping_cart_checkout).performClick();
		waitFor(() -> recorder.purchaseError != null);
		assertTrue(recorder.purchaseError instanceof PurchaseTicketException);
		// The purchase is refused with this exact message, and nothing is recorded as purchased.
		assertEquals("Payment has not been made", recorder.purchaseError.getMessage());
		assertEquals(null, recorder.purchased);
	}

}
