/*
 * Builds TicketListPlainActivity from tickets stored under "Tickets" with no selected trip. It
 * checks that the shown TicketViews follow the order in AppConfig's Ticket_List and leave out a
 * ticket with a negative fare. Ticket_List is set on the AppConfig instance and reset to null in
 * finally, so a failing assertion does not leave it set for later tests.
 */
package com.ixvatro.template;

import static com.ixvatro.efa.ticketing.TicketingTestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.TicketingTestSupport;
import com.ixvatro.efa.ui.views.ticket.TicketView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import com.ixvatro.efa.ShadowSaxXml;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSaxXml.class)
public class TicketListPlainActivityTest {

	/** The configured order is kept and a fare below 0 (no fare) is not shown. */
	@Test
	public void faresAreListedInTheConfiguredOrder() throws Exception {
		TicketingTestSupport.use("HandyTicketDE");
		List<Ticket> tickets = new ArrayList<Ticket>();
		// Stored in an order that differs from the configured one below, so the result shows which
		// order is used.
		for (String key : new String[] { "SINGLE_TICKET", "DAY_TICKET", "TAXI" }) {
			Ticket t = new Ticket();
			t.setKey(key);
			t.setName(key);
			// -1 gives TAXI no fare, the case the screen must leave out.
			t.setFare(key.equals("TAXI") ? -1 : 2.5f);
			tickets.add(t);
		}
		// Removed so that no selected trip from another test reaches this screen.
		GlobalDataManager.getInstance().removeGlobalValue("SelectedTrip");
		GlobalDataManager.getInstance().saveGlobalValue("Tickets", tickets);
		AppConfig.getInstance().Ticket_List = new String[] { "DAY_TICKET", "TAXI", "SINGLE_TICKET" };
		try {
			TicketListPlainActivity activity = Robolectric.buildActivity(TicketListPlainActivity.class).setup().get();
			List<TicketView> shown = find(activity.findViewById(R.id.ticket_list_content), TicketView.class);
			// Three tickets are configured but TAXI is dropped, leaving 2 in configured order:
			// DAY_TICKET, then SINGLE_TICKET.
			assertEquals(2, shown.size());
			assertEquals("DAY_TICKET", shown.get(0).getTicket().getKey());
			assertEquals("SINGLE_TICKET", shown.get(1).getTicket().getKey());
			// Passes when the header is either gone or invisible.
			assertTrue(activity.findViewById(R.id.ticket_lsit_header).getVisibility() != LinearLayout.VISIBLE);
		} finally {
			AppConfig.getInstance().Ticket_List = null;
		}
	}
}
