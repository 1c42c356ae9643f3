/*
 * A lazily created singleton keeps the list in memory, newest first; load replaces it from the
 * file and each change rewrites the whole file by Java serialization. Writing needs the file set
 * by an earlier save or load call, so removeOfflineTrips before either changes memory only.
 */
package com.ixvatro.efa.content;

import android.content.Context;
import android.util.Log;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.trip.TripRequest;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Keeps trip responses for use without a connection: one saved response per origin/destination
 * pair (a newer one replaces it), stored in the file "offline_trip_results" of the app's files
 * folder. A saved response is shown again by replaying it (global value "BeamedTripResponse").
 */
public class OfflineTripResultsManager {

	private static final String TAG = "OfflineTripResults";

	private static final String FILE_NAME = "offline_trip_results";

	private static OfflineTripResultsManager instance;

	private ArrayList<OfflineTripResults> tripResults = new ArrayList<OfflineTripResults>();

	/**
	 * Null until a save or load call supplies a Context; save() returns false while it is null.
	 */
	private File file;

	public static class OfflineTripResults implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String key;

		private final Odv origin;

		private final Odv destination;

		private final String response;

		OfflineTripResults(Odv origin, Odv destination, String response) {
			// For origin "Alpha" with id 1 and destination "Beta" with id 2 the key is
			// "Alpha[1];Beta[2]"; a later save for the same pair replaces the entry.
			this.key = origin.getFullName() + "[" + origin.getID() + "];" + destination.getFullName() + "[" + destination.getID() + "]";
			this.origin = origin;
			this.destination = destination;
			this.response = response;
		}

		public String getKey() {
			return key;
		}

		public Odv getOrigin() {
			return origin;
		}

		public Odv getDestination() {
			return destination;
		}

		public String getResponse() {
			return response;
		}
	}

	public static synchronized OfflineTripResultsManager getInstance() {
		if (instance == null) {
			instance = new OfflineTripResultsManager();
		}
		return instance;
	}

	/**
	 * Saves the response of the given request for origin and destination; false when there is no
	 * response or it could not be written.
	 */
	public boolean saveConnectionTripResults(Context context, Odv origin, Odv destination, TripRequest tripRequest) {
		if (origin == null || destination == null || tripRequest == null || tripRequest.getResponse() == null) {
			return false;
		}
		file = new File(context.getFilesDir(), FILE_NAME);
		String xmlEncoding = AppConfig.getInstance().EfaConfigs.get(ProfileManager.getInstance().getActiveEfaKey()).XMLEncoding;
		String response;
		try {
			// An unknown or null encoding name throws here, and the catch decodes with the
			// platform default charset instead.
			response = new String(tripRequest.getResponse(), xmlEncoding);
		} catch (Exception ex) {
			response = new String(tripRequest.getResponse());
		}
		OfflineTripResults results = new OfflineTripResults(origin, destination, response);
		// Dropping any entry with the same key before inserting at index 0 keeps one entry per
		// pair and moves a repeated search to the front.
		removeFromList(results.getKey());
		tripResults.add(0, results);
		// The new entry stays in memory even when the write fails and false is returned.
		return save();
	}

	/** Reads the saved responses. */
	public void loadConnectionTripResults(Context context) {
		file = new File(context.getFilesDir(), FILE_NAME);
		if (!file.exists()) {
			return;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			@SuppressWarnings("unchecked")
			ArrayList<OfflineTripResults> loaded = (ArrayList<OfflineTripResults>) in.readObject();
			// Replaces the list wholesale, dropping entries added before loading; on a read error
			// the old list is kept.
			tripResults = loaded;
		} catch (Exception e) {
			Log.e(TAG, "Could not read the saved trips: " + e);
		}
	}

	public ArrayList<OfflineTripResults> getListOfTripResults() {
		return new ArrayList<OfflineTripResults>(tripResults);
	}

	public void removeOfflineTrips(String key) {
		removeFromList(key);
		save();
	}

	private void removeFromList(String key) {
		// Walks backwards so that removing an element does not shift the next one past the index.
		for (int i = tripResults.size() - 1; i >= 0; i--) {
			if (tripResults.get(i).getKey().equals(key)) {
				tripResults.remove(i);
			}
		}
	}

	private boolean save() {
		if (file == null) {
			return false;
		}
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(tripResults);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Could not write the saved trips: " + e);
			return false;
		}
	}
}
