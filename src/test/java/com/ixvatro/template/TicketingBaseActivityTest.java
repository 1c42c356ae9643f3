/*
 * Checks the static currentTicketingActivity on TicketingBaseActivity and the options menu of the
 * details screen. The first test shows that building and destroying a second ticketing activity
 * leaves the field pointing at the list activity set before it. The second test fills a menu by
 * hand and clicks an item by its id.
 */
package com.ixvatro.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import com.ixvatro.efa.ticketing.TicketingTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.annotation.Config;
import com.ixvatro.efa.ShadowSaxXml;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSaxXml.class)
public class TicketingBaseActivityTest {

	@Test
	public void closingAnotherTicketingScreenKeepsTheCurrentTicketingActivity() throws Exception {
		TicketingTestSupport.use("HandyTicketDE");
		ActivityController<TicketListActivity> controller = Robolectric.buildActivity(TicketListActivity.class).setup();
		TicketListActivity list = controller.get();
		assertSame(list, TicketingBaseActivity.currentTicketingActivity);
		// Built and destroyed at once, while the list activity is still resumed.
		Robolectric.buildActivity(TicketDetailsActivity.class).setup().destroy();
		assertSame(list, TicketingBaseActivity.currentTicketingActivity);
		// closed, so that its late loading answers draw no frame into the next test
		controller.pause().stop().destroy();
	}

	@Test
	public void menuOffersHelpAndSettings() throws Exception {
		TicketingTestSupport.use("HandyTicketDE");
		TicketDetailsActivity details = Robolectric.buildActivity(TicketDetailsActivity.class).setup().get();
		// A RoboMenu is made here because onCreateOptionsMenu is called directly, outside the
		// activity's own menu handling.
		Menu menu = new RoboMenu(details);
		details.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(101));
		// Clicking item 103 must start the Settings activity, read back as the next started
		// activity.
		shadowOf(details).clickMenuItem(103);
		assertEquals(Settings.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
	}
}
