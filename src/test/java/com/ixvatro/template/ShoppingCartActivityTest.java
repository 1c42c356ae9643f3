/*
 * Puts a ticket in the cart, records its payment for the alias stored in preferences, and checks
 * that checkout in ShoppingCartActivity buys it. A Recorder is registered on the ticketing manager
 * before checkout and receives either the purchased ticket or the error. waitFor polls until one
 * of them is set, because the purchase ends after the click returns. Afterwards the cart must be
 * empty and storage must hold exactly one purchased ticket.
 */
package com.ixvatro.template;

import static com.ixvatro.efa.ticketing.TicketingTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.ixvatro.common.R;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDESettings;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.TicketingStorageManager;
import com.ixvatro.efa.ticketing.TicketingTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import com.ixvatro.efa.ShadowSaxXml;

import standin.TicketingHandlers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSaxXml.class)
public class ShoppingCartActivityTest {

	/** With the payment made (by the test, at the billing stand-in) the checkout buys the cart's ticket. */
	@Test
	public void paidCartIsBoughtAndKeptAsPurchased() throws Exception {
		TicketingManager tm = TicketingTestSupport.use("HandyTicketDE");
		// commit() writes at once, so the alias is in preferences before the activity or the
		// purchase reads it.
		ProfileManager.getInstance().getAppPreferences().edit().putString(HandyTicketDESettings.PREF_ALIAS, "0170999").commit();
		TicketingTestSupport.Recorder recorder = new TicketingTestSupport.Recorder();
		tm.addTicketingListener(recorder);
		Ticket ticket = new Ticket();
		ticket.setUid("101");
		ticket.setName("EinzelTicket A");
		ticket.setFare(3.0f);
		ticket.setSelectedTicketingBackend("HandyTicketDE");
		tm.addToCart(ticket);
		// Payment is recorded for the same alias that is stored above; TicketListActivityTest
		// shows a checkout that is refused without one.
		TicketingHandlers.paymentMade("0170999");

		ShoppingCartActivity activity = Robolectric.buildActivity(ShoppingCartActivity.class).setup().get();
		activity.findViewById(R.id.shopping_cart_checkout).performClick();
		// The result code is already set when performClick returns, before the purchase has
		// finished.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		waitFor(() -> recorder.purchased != null || recorder.purchaseError != null);
		assertEquals(null, recorder.purchaseError);
		assertNotNull(recorder.purchased.getValidTo());
		// The sold ticket id ends with "-101", the uid given to the ticket above.
		assertTrue(recorder.purchased.getAttribute("soldTicketId").endsWith("-101"));
		assertEquals(0, tm.getTicketsInShoppingCart().size());
		assertEquals(1, new TicketingStorageManager(RuntimeEnvironment.getApplication()).loadPurchasedTickets("HandyTicketDE").size());
	}
}
