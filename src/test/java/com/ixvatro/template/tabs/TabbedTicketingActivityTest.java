/*
 * Opens TabbedTicketingActivity as a tab inside MdvTabActivity, naming the tab class in EXTRA_TAB,
 * with a selected trip and a stored alias. The test waits for the available list, clicks the
 * single ticket and waits for the cart to hold it. Checkout must then maximize the one cart view.
 * After the host is destroyed, the ticketing manager must still hold its shared result of
 * available tickets.
 */
package com.ixvatro.template.tabs;

import static com.ixvatro.efa.ticketing.TicketingTestSupport.find;
import static com.ixvatro.efa.ticketing.TicketingTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ShadowSaxXml;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDESettings;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.TicketingTestSupport;
import com.ixvatro.efa.ui.views.ticket.AvailableTicketsListView;
import com.ixvatro.efa.ui.views.ticket.ShoppingCartView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSaxXml.class)
public class TabbedTicketingActivityTest {

	/** The tab lists the trip's tickets, puts a clicked one in its cart, and leaves the shared manager up when it goes. */
	@Test
	public void tabListsTicketsAndFillsTheCart() throws Exception {
		TicketingManager tm = TicketingTestSupport.use("HandyTicketDE");
		ProfileManager.getInstance().getAppPreferences().edit().putString(HandyTicketDESettings.PREF_ALIAS, TicketingTestSupport.ALIAS).commit();
		GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip", TicketingTestSupport.trip());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MdvTabActivity.class)
				.putExtra(MdvTabActivity.EXTRA_TAB, TabbedTicketingActivity.class.getName());
		ActivityController<MdvTabActivity> controller = Robolectric.buildActivity(MdvTabActivity.class, intent).setup();
		// Every lookup starts at the host's content root, because the tab's views sit inside it.
		final View root = controller.get().findViewById(android.R.id.content);

		waitFor(() -> find(root, AvailableTicketsListView.class).get(0).getChildCount() > 1);
		// The loop keeps the last row whose text starts with the name; if none does, single stays
		// null and performClick throws.
		TextView single = null;
		for (TextView tv : find(find(root, AvailableTicketsListView.class).get(0), TextView.class)) {
			if (tv.getText().toString().startsWith("EinzelTicket A")) {
				single = tv;
			}
		}
		single.performClick();
		waitFor(() -> tm.getTicketsInShoppingCart().size() == 1);
		root.findViewById(R.id.shopping_cart_checkout).performClick();
		// The maximized cart is found by its tag, and exactly one ShoppingCartView must exist.
		assertNotNull(root.findViewWithTag("ShoppingCart.Maximized"));
		assertEquals(1, find(root, ShoppingCartView.class).size());

		// Taken through pause, stop and destroy before the manager's shared result is checked.
		controller.pause().stop().destroy();
		assertNotNull(tm.getAvailableTicketsSharedResult());
	}
}
