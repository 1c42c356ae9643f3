/*
 * All lists live in one in-memory Store that prepare() replaces with the one read from file; each
 * mutator changes that Store and then rewrites the whole file. Insert methods move an equal entry
 * to the front instead of adding a duplicate, and trips are kept as StoredTrip snapshots that are
 * rebuilt into new objects on every read. Call prepare() before any change, or the first save
 * overwrites the stored file with a nearly empty profile.
 */
package com.ixvatro.efa.profile;

import android.content.Context;
import android.util.Log;

import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.ViaPoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * File storage of the profile: favourite and last locations, trips and lines, newest first. The
 * whole profile is one serialized file "<name>.profile" in the app's files folder, written after
 * every change.
 */
public class ProfileFileHelper {

	private static final String TAG = "ProfileFileHelper";

	/** A trip as stored: Connection itself is not serializable. */
	private static class StoredTrip implements Serializable {
		private static final long serialVersionUID = 1L;
		ViaPoint origin;
		ViaPoint destination;
		ArrayList<ViaPoint> vias;
		String label;
		boolean pinned;

		StoredTrip(Connection c) {
			origin = c.getOriginAsViaPoint();
			destination = c.getDestinationAsViaPoint();
			// Copied into a new ArrayList so the snapshot does not follow later changes to the
			// connection's list; null vias become an empty list.
			vias = c.getVias() == null ? new ArrayList<ViaPoint>() : new ArrayList<ViaPoint>(c.getVias());
			// A plain Connection leaves label null and pinned false.
			if (c instanceof FavoriteConnection) {
				label = ((FavoriteConnection) c).getLabel();
				pinned = ((FavoriteConnection) c).isPinned();
			}
		}

		Connection toConnection() {
			// A fresh via list each time keeps changes to a returned connection away from the
			// stored snapshot.
			return new Connection(origin, destination, new ArrayList<ViaPoint>(vias));
		}

		FavoriteConnection toFavorite() {
			FavoriteConnection f = new FavoriteConnection(toConnection(), label);
			f.setPinned(pinned);
			return f;
		}
	}

	/**
	 * The single object written to the file, so its fields make up the file format.
	 */
	private static class Store implements Serializable {
		private static final long serialVersionUID = 1L;
		ArrayList<FavoriteOdv> favoriteOdvs = new ArrayList<FavoriteOdv>();
		ArrayList<StoredTrip> favoriteTrips = new ArrayList<StoredTrip>();
		ArrayList<Odv> lastOdvs = new ArrayList<Odv>();
		ArrayList<StoredTrip> lastTrips = new ArrayList<StoredTrip>();
		ArrayList<Line> lastLines = new ArrayList<Line>();
	}

	private final File file;

	/**
	 * Empty until prepare() reads a stored one.
	 */
	private Store store = new Store();

	public ProfileFileHelper(Context context, String name) {
		file = new File(context.getFilesDir(), name + ".profile");
	}

	/** Reads the stored profile, if there is one. */
	public void prepare() {
		// Without a file the empty Store stays, so a new profile starts with empty lists.
		if (!file.exists()) {
			return;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			store = (Store) in.readObject();
		} catch (Exception e) {
			Log.e(TAG, "Could not read the profile: " + e);
			// keep the unreadable file aside so that the next write does not replace it
			if (!file.renameTo(new File(file.getPath() + ".bak"))) {
				Log.e(TAG, "Could not keep the unreadable profile aside");
			}
		}
	}

	private void save() {
		// A failed write is only logged; the change stays in memory.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(store);
		} catch (Exception e) {
			Log.e(TAG, "Could not write the profile: " + e);
		}
	}

	/** Takes over all entries of an old profile database. */
	public void importFromDataBase(ProfileDBHelper dbHelper) {
		// Each insert saves and moves its entry to the front, so the file is written once per
		// entry and a database list A, B, C ends up stored as C, B, A.
		for (FavoriteOdv odv : dbHelper.getFavoriteOdvs()) {
			insertOrUpdateFavoriteOdv(odv);
		}
		for (FavoriteConnection trip : dbHelper.getFavoriteTrips()) {
			insertOrUpdateFavoriteTrip(trip);
		}
		for (Odv odv : dbHelper.getLastOdvs()) {
			insertOrUpdateLastOdv(odv);
		}
		for (Connection trip : dbHelper.getLastTrips()) {
			insertOrUpdateLastTrip(trip);
		}
	}

	private static int indexOfOdv(List<? extends Odv> list, Odv odv) {
		for (int i = 0; i < list.size(); i++) {
			// Locations match by equalsForEFA rather than equals.
			if (odv.equalsForEFA(list.get(i))) {
				return i;
			}
		}
		return -1;
	}

	private static int indexOfTrip(List<StoredTrip> list, Connection trip) {
		for (int i = 0; i < list.size(); i++) {
			// Each comparison rebuilds a Connection from the snapshot before calling equalsForEFA.
			if (trip.equalsForEFA(list.get(i).toConnection())) {
				return i;
			}
		}
		return -1;
	}

	private static int indexOfLine(List<Line> list, Line line) {
		for (int i = 0; i < list.size(); i++) {
			if (line.equals(list.get(i))) {
				return i;
			}
		}
		return -1;
	}

	private static <T> void trim(List<T> list, int count) {
		// Drops from the end, the oldest-inserted entries: with 5 entries and count 3 the last two
		// go; a count of 0 or less empties the list.
		while (list.size() > count) {
			list.remove(list.size() - 1);
		}
	}

	public ArrayList<FavoriteOdv> getFavoriteOdvs() {
		// A copy of the list; the Odv objects in it are shared with the store.
		return new ArrayList<FavoriteOdv>(store.favoriteOdvs);
	}

	public ArrayList<FavoriteConnection> getFavoriteTrips() {
		ArrayList<FavoriteConnection> trips = new ArrayList<FavoriteConnection>();
		// Builds new FavoriteConnection objects on each call, so editing one changes nothing
		// stored until it is inserted again.
		for (StoredTrip t : store.favoriteTrips) {
			trips.add(t.toFavorite());
		}
		return trips;
	}

	public ArrayList<Odv> getLastOdvs() {
		return new ArrayList<Odv>(store.lastOdvs);
	}

	public ArrayList<Connection> getLastTrips() {
		ArrayList<Connection> trips = new ArrayList<Connection>();
		for (StoredTrip t : store.lastTrips) {
			trips.add(t.toConnection());
		}
		return trips;
	}

	public ArrayList<Line> getLastLines() {
		return new ArrayList<Line>(store.lastLines);
	}

	public boolean containsFavoriteOdv(Odv odv) {
		return indexOfOdv(store.favoriteOdvs, odv) >= 0;
	}

	public boolean containsFavoriteTrip(Connection trip) {
		return indexOfTrip(store.favoriteTrips, trip) >= 0;
	}

	public boolean isLastTrip(Connection trip) {
		return indexOfTrip(store.lastTrips, trip) >= 0;
	}

	public void insertOrUpdateFavoriteOdv(FavoriteOdv odv) {
		// An index of -1, meaning no match, removes nothing, so the entry is simply added at the
		// front.
		removeAt(store.favoriteOdvs, indexOfOdv(store.favoriteOdvs, odv));
		store.favoriteOdvs.add(0, odv);
		save();
	}

	public void insertOrUpdateFavoriteTrip(FavoriteConnection trip) {
		removeAt(store.favoriteTrips, indexOfTrip(store.favoriteTrips, trip));
		store.favoriteTrips.add(0, new StoredTrip(trip));
		save();
	}

	public void insertOrUpdateLastOdv(Odv odv) {
		removeAt(store.lastOdvs, indexOfOdv(store.lastOdvs, odv));
		store.lastOdvs.add(0, odv);
		save();
	}

	public void insertOrUpdateLastTrip(Connection trip) {
		removeAt(store.lastTrips, indexOfTrip(store.lastTrips, trip));
		store.lastTrips.add(0, new StoredTrip(trip));
		save();
	}

	public void insertOrUpdateLastLine(Line line) {
		removeAt(store.lastLines, indexOfLine(store.lastLines, line));
		store.lastLines.add(0, line);
		save();
	}

	private static void removeAt(List<?> list, int index) {
		if (index >= 0) {
			list.remove(index);
		}
	}

	public void removeFavoriteOdv(Odv odv) {
		// Saves even when nothing matched.
		removeAt(store.favoriteOdvs, indexOfOdv(store.favoriteOdvs, odv));
		save();
	}

	public void removeFavoriteTrip(Connection trip) {
		removeAt(store.favoriteTrips, indexOfTrip(store.favoriteTrips, trip));
		save();
	}

	public void removeLastOdv(Odv odv) {
		removeAt(store.lastOdvs, indexOfOdv(store.lastOdvs, odv));
		save();
	}

	public void removeLastTrip(Connection trip) {
		removeAt(store.lastTrips, indexOfTrip(store.lastTrips, trip));
		save();
	}

	public void removeLastLine(Line line) {
		removeAt(store.lastLines, indexOfLine(store.lastLines, line));
		save();
	}

	public void removeExcessiveLastOdvs(int count) {
		trim(store.lastOdvs, count);
		save();
	}

	public void removeExcessiveLastTrips(int count) {
		trim(store.lastTrips, count);
		save();
	}

	public void removeExcessiveLastLines(int count) {
		trim(store.lastLines, count);
		save();
	}

	public void replaceFavoriteOdvs(ArrayList<FavoriteOdv> favorites) {
		// Keeps the given order as is, unlike repeated inserts, and copies the list so later
		// changes to the caller's list do not reach the store.
		store.favoriteOdvs = new ArrayList<FavoriteOdv>(favorites);
		save();
	}

	public void replaceFavoriteTrips(ArrayList<FavoriteConnection> favorites) {
		// Each favourite is turned into a StoredTrip snapshot, in the given order.
		store.favoriteTrips = new ArrayList<StoredTrip>();
		for (FavoriteConnection f : favorites) {
			store.favoriteTrips.add(new StoredTrip(f));
		}
		save();
	}

	public void clearFavoriteOdvs() {
		// Like every clear method, empties the list in memory and rewrites the file at once.
		store.favoriteOdvs.clear();
		save();
	}

	public void clearFavoriteTrips() {
		store.favoriteTrips.clear();
		save();
	}

	public void clearLastOdvs() {
		store.lastOdvs.clear();
		save();
	}

	public void clearLastTrips() {
		store.lastTrips.clear();
		save();
	}
}
