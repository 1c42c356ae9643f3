/*
 * Checks that ProfileManager stores favourites and history. Each test writes through one manager
 * and then reads through a new one built on the same application, so the assertions see what a
 * fresh instance loads and not the first instance's fields.
 */
package com.ixvatro.efa.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixvatro.efa.EfaStandIn;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.ViaPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ProfileManagerTest {

	private static Odv stop(String name, String id) {
		Odv odv = new Odv();
		odv.setAsStop(name, id);
		return odv;
	}

	@Test
	public void favouritesAndHistoryAreReadBackByANewManager() {
		EfaStandIn.start();
		Application app = RuntimeEnvironment.getApplication();
		ProfileManager manager = new ProfileManager(app, true);
		Odv home = stop("Marktplatz", "1001"), work = stop("Universitaet", "1002");
		manager.updateFavoriteOdv(home, "Home");
		manager.updateFavoriteTrip(home, work, new ArrayList<ViaPoint>(), "Commute");
		manager.updateLastOdv(work);
		// home is recorded after work, and the assertion below expects 1001 at index 0, so the
		// most recent stop must come first; two different stops give a size of 2.
		manager.updateLastOdv(home);
		manager.updateLastTrip(home, work);

		ProfileManager again = new ProfileManager(app, true);
		assertEquals("Home", again.getFavoriteOdvs().get(0).getLabel());
		assertEquals("1001", again.getFavoriteOdvs().get(0).getID());
		FavoriteConnection commute = again.getFavoriteTrips().get(0);
		assertEquals("Commute", commute.getLabel());
		assertEquals("1002", commute.getDestination().getID());
		assertEquals(2, again.getLastOdvs().size());
		assertEquals("1001", again.getLastOdvs().get(0).getID());
		assertTrue(again.isLastTrip(new Connection(home, work)));

		// The removal is checked through yet another manager, so the deletion must be stored as
		// well.
		again.removeFavoriteOdv(home);
		assertTrue(new ProfileManager(app, true).getFavoriteOdvs().isEmpty());
	}

	@Test
	public void favouriteAddedAfterANewStartKeepsTheStoredOnes() {
		EfaStandIn.start();
		Application app = RuntimeEnvironment.getApplication();
		new ProfileManager(app, true).updateFavoriteOdv(stop("Marktplatz", "1001"), "Home");
		// This manager has to load the stored Home before it adds Work; if adding replaced the
		// stored list, the size would be 1.
		ProfileManager again = new ProfileManager(app, true);
		again.updateFavoriteOdv(stop("Universitaet", "1002"), "Work");
		assertEquals(2, again.getFavoriteOdvs().size());
	}
}
