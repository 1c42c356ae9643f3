/*
 * Stores one purchased ticket that is valid for another hour before each test. The tests then
 * check it in the ticket list and inline details, the list's error state across a minute tick, and
 * deletion from the details screen. setUp saves the ticket before use() returns the ticketing
 * manager, so the screens find it in storage. shownList waits until the purchased list's first row
 * is a TextView, because rows arrive after setup returns.
 */
package com.ixvatro.template;

import static com.ixvatro.efa.ticketing.TicketingTestSupport.find;
import static com.ixvatro.efa.ticketing.TicketingTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.TicketingStorageManager;
import com.ixvatro.efa.ticketing.TicketingTestSupport;
import com.ixvatro.efa.ui.views.ticket.PurchasedTicketsListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import com.ixvatro.efa.ShadowSaxXml;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSaxXml.class)
public class TicketDetailsActivityTest {

	/**
	 * Kept from setUp; the tests themselves only go through the screens.
	 */
	private TicketingManager tm;

	@Before
	public void setUp() throws Exception {
		Ticket bought = new Ticket();
		bought.setUid("102");
		bought.setName("24-StundenTicket A");
		bought.setFare(7.5f);
		bought.setSelectedTicketingBackend("HandyTicketDE");
		// 3600000 ms is one hour, so the ticket stays valid for the whole test.
		bought.setValidTo(new Date(System.currentTimeMillis() + 3600000L));
		new TicketingStorageManager(RuntimeEnvironment.getApplication()).savePurchasedTickets("HandyTicketDE", Arrays.asList(bought));
		tm = TicketingTestSupport.use("HandyTicketDE");
	}

	/** The list of bought tickets once its first row is shown. */
	private static PurchasedTicketsListView shownList(TicketListActivity activity) throws Exception {
		// Both conditions are checked again on each poll, because the list view exists before its
		// first row becomes a TextView.
		waitFor(() -> !find(activity.getWindow().getDecorView(), PurchasedTicketsListView.class).isEmpty()
				&& find(activity.getWindow().getDecorView(), PurchasedTicketsListView.class).get(0).getChildAt(0) instanceof TextView);
		return find(activity.getWindow().getDecorView(), PurchasedTicketsListView.class).get(0);
	}

	@Test
	public void purchasedTicketsAreListedAndShownInline() throws Exception {
		final TicketListActivity activity = Robolectric.buildActivity(TicketListActivity.class).setup().get();
		PurchasedTicketsListView list = shownList(activity);
		assertTrue(((TextView) list.getChildAt(0)).getText().toString().startsWith("24-StundenTicket A"));
		// Clicking the row shows the details in R.id.ticket inside the same activity.
		list.getChildAt(0).performClick();
		TextView details = find(activity.findViewById(R.id.ticket), TextView.class).get(0);
		assertTrue(details.getText().toString().startsWith("24-StundenTicket A"));
	}

	/** The error of a failed reload stays on screen when the minute ticks. */
	@Test
	public void reloadErrorStaysWhenTheMinuteTicks() throws Exception {
		final TicketListActivity activity = Robolectric.buildActivity(TicketListActivity.class).setup().get();
		PurchasedTicketsListView list = shownList(activity);
		list.setStateError();
		// The broadcast only reaches the receiver once the main looper is idled on the next line;
		// the assertion needs that to have happened.
		activity.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		shadowOf(Looper.getMainLooper()).idle();
		// The first row must still show the loading-failed text after the tick, not the ticket
		// again.
		assertEquals(activity.getString(R.string.ticketing_loading_failed), ((TextView) list.getChildAt(0)).getText().toString());
	}

	/** Delete in the details screen deletes the ticket and tells the caller which action was taken. */
	@Test
	public void ticketIsDeletedFromTheDetailsScreen() throws Exception {
		// Index 0 selects the only ticket saved in setUp.
		Intent intent = new Intent().putExtra("ticket_index", 0);
		final TicketDetailsActivity activity = Robolectric.buildActivity(TicketDetailsActivity.class, intent).setup().get();
		// The delete button is looked up by polling, since it may not be there when setup returns.
		waitFor(() -> activity.findViewById(R.id.ticket_details_delete) != null);
		activity.findViewById(R.id.ticket_details_delete).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(TicketDetailsActivity.INTENT_RESULT_SELECTED_ACTION_TICKET_DELETE,
				shadowOf(activity).getResultIntent().getStringExtra(TicketDetailsActivity.INTENT_RESULT_SELECTED_ACTION_KEY));
		assertTrue(activity.isFinishing());
		// Storage is polled because the deletion can finish after the activity does; a loading
		// failure is turned into an AssertionError so the test fails at once.
		waitFor(() -> {
			try {
				return new TicketingStorageManager(RuntimeEnvironment.getApplication()).loadPurchasedTickets("HandyTicketDE").isEmpty();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}
}
