/*
 * Stores a user's favorite and recently used ODVs and trips in SQLite tables through the inherited
 * database handle. Each ODV is stored once in Odvs. FavoriteOdvs and LastOdvs refer to it by row
 * id in an odv column, and FavoriteTrips and LastTrips refer to it through origin and destination
 * columns. Every write first passes ODVs through insertOdv, which reuses a matching row. Every
 * removal is followed by cleanUpUnusedOdvs, which drops Odvs rows no table refers to any more.
 * Recent entries are ordered by a text timestamp and trimmed by the removeExcessive methods. Via
 * points of recent trips live as JSON in history preferences, keyed by the LastTrips row id.
 */
package com.ixvatro.efa.profile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.ViaPoint;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * profile SQLite database.
 * 
 * 
 * Data manipulation:
 * 
 * favorite ODV: Odv favoredOdv = ... String label = ... insertOrUpdateFavoriteOdv(favoredOdv, label); long rowId = getOdvRowId(favoredOdv);
 */
public class ProfileDBHelper extends MDVDBHelper {
	/**
	 * These four tables refer to ODVs by row id in the Odvs table: the two ODV tables through an
	 * odv column, the two trip tables through origin and destination columns.
	 */
	private static final String FAVORITE_ODV_TABLE = "FavoriteOdvs";
	private static final String FAVORITE_TRIP_TABLE = "FavoriteTrips";
	private static final String LAST_ODV_TABLE = "LastOdvs";
	private static final String LAST_TRIP_TABLE = "LastTrips";
	private static final String ODV_TABLE = "Odvs";
	
	/**
	 * Gson needs this TypeToken-derived Type to deserialize the via list with its element type, as
	 * a List<Odv>; a plain List.class would lose the element type.
	 */
	private static final Type VIA_LIST_TYPE = new TypeToken<List<Odv>>() {}.getType();
	
	/**
	 * Zero-padded timestamps with the largest unit first sort as text in chronological order,
	 * which the ORDER BY last_used_timestamp queries depend on. Resolution is one second, so two
	 * uses within the same second tie.
	 */
	private final DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Reports whether a database file can be opened read-only at the given path. Any exception
	 * while opening, such as a missing or unreadable file, yields false. A successful open is
	 * closed again at once.
	 */
	public static boolean isDBExisting(String dbPath) {
		try {
			SQLiteDatabase checkDB = SQLiteDatabase.openDatabase(dbPath, null,
					SQLiteDatabase.OPEN_READONLY);
			checkDB.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public ProfileDBHelper(Context context, String dbPath, int dbVersion) {
		super(context, dbPath, dbVersion);
	}

	/**
	 * clean up ODVs which are not used anymore
	 */
	protected void cleanUpUnusedOdvs() {
		// Walks every Odvs row and deletes it when none of the four referencing tables mentions
		// its row id. It checks last ODVs, favorite ODVs, last trips and favorite trips in turn
		// and moves on at the first hit. Any exception ends the walk silently, leaving the
		// remaining rows untouched.
		Cursor odvCursor = null;
		Cursor c = null;
		try {
			// Uses the literal table name, which equals the value of ODV_TABLE.
			odvCursor = database.rawQuery("SELECT ROWID FROM Odvs", null);
			while (odvCursor.moveToNext()) {
				long odvRowId = odvCursor.getLong(0);

				// find out if this odv is registered as an "last" odv
				String query = "SELECT ROWID FROM " + LAST_ODV_TABLE
						+ " WHERE odv=" + odvRowId;
				c = database.rawQuery(query, null);
				// One matching row is enough to keep the ODV. The cursor is closed before
				// continue, so c can be reused for the next lookup.
				if (c.moveToFirst()) {
					c.close();
					continue;
				} else {
					c.close();
					// Resetting c to null leaves the finally block to close only a cursor that was
					// still open when an exception hit.
					c = null;
				}
				// find out if this odv is registered as an "favorite" odv
				query = "SELECT ROWID FROM " + FAVORITE_ODV_TABLE
						+ " WHERE odv=" + odvRowId;
				c = database.rawQuery(query, null);
				if (c.moveToFirst()) {
					c.close();
					continue;
				} else {
					c.close();
					c = null;
				}

				// find out if this odv is registered as the origin or
				// destination of an"last trip"
				query = "SELECT ROWID FROM " + LAST_TRIP_TABLE
						+ " WHERE origin=" + odvRowId + " OR destination="
						+ odvRowId;
				c = database.rawQuery(query, null);
				// For trips, one query covers both columns, so an ODV used only as a destination
				// is kept just as one used as an origin.
				if (c.moveToFirst()) {
					c.close();
					continue;
				} else {
					c.close();
					c = null;
				}

				// find out if this odv is registered as the origin or
				// destination of an "favorite trip"
				query = "SELECT ROWID FROM " + FAVORITE_TRIP_TABLE
						+ " WHERE origin=" + odvRowId + " OR destination="
						+ odvRowId;
				c = database.rawQuery(query, null);
				if (c.moveToFirst()) {
					c.close();
					continue;
				} else {
					c.close();
					c = null;
				}

				// this odv cannot be found anywhere, it is useless
				String[] args = { odvRowId + "" };
				// Reached only when all four lookups came back empty, for example for an ODV that
				// was only the origin of a last trip just removed.
				database.delete(ODV_TABLE, "ROWID=?", args);
			}
		} catch (Exception ex) {
		} finally {
			if (odvCursor != null) {
				odvCursor.close();
			}
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Empties the table, printing any SQL error, and then runs the cleanup so ODV rows used only
	 * by the removed entries go too. The other three clear methods follow the same pattern.
	 */
	public void clearFavoriteOdvs() {
		try {
			database.execSQL("DELETE FROM " + FAVORITE_ODV_TABLE);
		} catch (Exception ex) {
			System.out.println(ex.toString());
		}
		cleanUpUnusedOdvs();
	}

	public void clearFavoriteTrips() {
		try {
			database.execSQL("DELETE FROM " + FAVORITE_TRIP_TABLE);
		} catch (Exception ex) {
			System.out.println(ex.toString());
		}
		cleanUpUnusedOdvs();
	}

	public void clearLastOdvs() {
		try {
			database.execSQL("DELETE FROM " + LAST_ODV_TABLE);
		} catch (Exception ex) {
			System.out.println(ex.toString());
		}
		cleanUpUnusedOdvs();
	}

	public void clearLastTrips() {
		try {
			database.execSQL("DELETE FROM " + LAST_TRIP_TABLE);
		} catch (Exception ex) {
			System.out.println(ex.toString());
		}
		cleanUpUnusedOdvs();
	}

	/**
	 * An ODV missing from Odvs gets row id -1 from getOdvRowId, and the query then looks for
	 * odv=-1. Any exception counts as not contained.
	 */
	public boolean containsFavoriteOdv(Odv odv) {
		long odvRowId = getOdvRowId(odv);
		Cursor c = null;
		try {
			String select = "SELECT ROWID FROM " + FAVORITE_ODV_TABLE
					+ " WHERE odv=" + odvRowId;
			c = database.rawQuery(select, null);
			if (c.moveToFirst()) {
				if (c != null) {
					c.close();
				}
				return true;
			} else {
				if (c != null) {
					c.close();
				}
				return false;
			}

		} catch (Exception ex) {
			return false;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * A trip matches only on the exact ordered pair, so the same two ODVs with origin and
	 * destination swapped are a different trip.
	 */
	public boolean containsFavoriteTrip(Connection favoredTrip) {
		long originRowId = getOdvRowId(favoredTrip.getOrigin());
		long destinationRowId = getOdvRowId(favoredTrip.getDestination());
		Cursor c = null;
		try {
			String select = "SELECT ROWID FROM " + FAVORITE_TRIP_TABLE
					+ " WHERE origin=" + originRowId + " AND destination="
					+ destinationRowId;
			c = database.rawQuery(select, null);
			if (c.moveToFirst()) {
				if (c != null) {
					c.close();
				}
				return true;
			} else {
				if (c != null) {
					c.close();
				}
				return false;
			}

		} catch (Exception ex) {
			return false;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Reads the columns the same way as getOdv but builds a FavoriteOdv, so the caller can attach
	 * a label. Returns null when no Odvs row has this row id or when reading throws.
	 */
	protected FavoriteOdv getFavoriteOdv(long odvRowID) {
		Cursor odvCursor = null;
		FavoriteOdv odv = null;
		try {
			String[] args = { odvRowID + "" };
			odvCursor = database
					.rawQuery(
							"SELECT odv_type, name, id, place_name, stateless, coord_X, coord_Y, omc, placeID "
									+ " from " + ODV_TABLE + " WHERE ROWID=?",
							args);

			if (odvCursor.moveToFirst()) {
				int odvTypeColumnIndex = odvCursor.getColumnIndex("odv_type");
				int nameColumnIndex = odvCursor.getColumnIndex("name");
				int idColumnIndex = odvCursor.getColumnIndex("id");
				int placeColumnIndex = odvCursor.getColumnIndex("place_name");
				int statelessColumnIndex = odvCursor
						.getColumnIndex("stateless");
				int xColumnIndex = odvCursor.getColumnIndex("coord_X");
				int yColumnIndex = odvCursor.getColumnIndex("coord_Y");
				int omcColumnIndex = odvCursor.getColumnIndex("omc");
				int placeIDColumnIndex = odvCursor.getColumnIndex("placeID");

				odv = new FavoriteOdv();

				odv.setType(odvCursor.getString(odvTypeColumnIndex));
				odv.setName(odvCursor.getString(nameColumnIndex));
				odv.setID(odvCursor.getString(idColumnIndex));
				odv.setPlaceName(odvCursor.getString(placeColumnIndex));
				odv.setStatelessID(odvCursor.getString(statelessColumnIndex));
				odv.setCoordX(odvCursor.getDouble(xColumnIndex));
				odv.setCoordY(odvCursor.getDouble(yColumnIndex));
				odv.setOmc(odvCursor.getInt(omcColumnIndex));
				odv.setPlaceID(odvCursor.getInt(placeIDColumnIndex));
			}
			odvCursor.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (odvCursor != null) {
				odvCursor.close();
			}
		}

		return odv;
	}

	/**
	 * Reads each favorite's odv row id and label, then loads the ODV with one extra query per row.
	 * The query has no ORDER BY, so list order is whatever SQLite returns. An exception stops the
	 * loop, and the favorites collected so far are returned.
	 */
	public ArrayList<FavoriteOdv> getFavoriteOdvs() {
		Cursor c = null, odvCursor = null;
		ArrayList<FavoriteOdv> favoredOdvs = new ArrayList<FavoriteOdv>();

		try {
			c = database.rawQuery("SELECT odv, name FROM " + FAVORITE_ODV_TABLE, null);
			while (c.moveToNext()) {
				long odvRowID = c.getLong(0);
				String label = c.getString(1);

				FavoriteOdv favoredOdv = getFavoriteOdv(odvRowID);
				favoredOdv.setLabel(label);
				favoredOdvs.add(favoredOdv);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (odvCursor != null) {
				odvCursor.close();
			}
			if (c != null) {
				c.close();
			}
		}
		return favoredOdvs;
	}
	
	/**
	 * Builds each favorite trip from two getOdv lookups plus its stored label. The third
	 * constructor argument, the via list, is passed as null.
	 */
	public ArrayList<FavoriteConnection> getFavoriteTrips() {
		Cursor c = null, odvCursor = null;
		ArrayList<FavoriteConnection> favoredConnections = new ArrayList<FavoriteConnection>();

		try {
			c = database.rawQuery("SELECT origin, destination, name FROM " + FAVORITE_TRIP_TABLE, null);
			while (c.moveToNext()) {
				long originRowID = c.getLong(0);
				long destinationRowID = c.getLong(1);
				String label = c.getString(2);
				
				Odv origin = getOdv(originRowID);
				Odv destination = getOdv(destinationRowID);

				FavoriteConnection favoredTrip = new FavoriteConnection(origin, destination, null, label);
				favoredConnections.add(favoredTrip);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (odvCursor != null) {
				odvCursor.close();
			}
			if (c != null) {
				c.close();
			}
		}
		return favoredConnections;
	}
	
	public ArrayList<Odv> getLastOdvs() {
		Cursor c = null, odvCursor = null;
		ArrayList<Odv> lastOdvs = new ArrayList<Odv>();

		try {
			// Newest first, by the sortable timestamp text written in insertOrUpdateLastOdv.
			c = database.rawQuery(
					"SELECT odv, last_used_timestamp FROM " + LAST_ODV_TABLE + " ORDER BY last_used_timestamp DESC",
					null);
			while (c.moveToNext()) {
				long odvRowID = c.getLong(0);
				Odv odv = getOdv(odvRowID);
				
				// When the config flag is set, entries of the current-position type are skipped,
				// so the returned list can be shorter than the LastOdvs table.
				if(AppConfig.getInstance().OdvSuggest_SuppressCurrentLocationInLastOdvs && odv.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
					continue;
				}

				lastOdvs.add(odv);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (odvCursor != null) {
				odvCursor.close();
			}
			if (c != null) {
				c.close();
			}
		}
		return lastOdvs;
	}
	
	/**
	 * Returns recent trips newest first. Each trip is rebuilt from its two ODV row ids and from a
	 * via list stored outside the database.
	 */
	public ArrayList<Connection> getLastTrips() {
		Cursor c = null, odvCursor = null;
		ArrayList<Connection> lastConnections = new ArrayList<Connection>();

		try {
			c = database.rawQuery(
					"SELECT origin, destination, last_used_timestamp, ROWID FROM " + LAST_TRIP_TABLE + " ORDER BY last_used_timestamp DESC",
					null);
			while (c.moveToNext()) {
				long originRowID = c.getLong(0);
				long destinationRowID = c.getLong(1);
				
				Odv origin = getOdv(originRowID);
				Odv destination = getOdv(destinationRowID);

				long tripRowId = c.getLong(3);	
				// Via points are kept in the history preferences as a JSON list of Odv, under the
				// decimal LastTrips row id as key, for example key "17" for row 17.
				String jsonList = ProfileManager.getInstance().getHistoryPreferences().getString(String.valueOf(tripRowId), null);
				List<Odv> viaList = new Gson().fromJson(jsonList, VIA_LIST_TYPE);
				List<ViaPoint> vias = new ArrayList<ViaPoint>();
				// Each stored Odv is wrapped as a ViaPoint, with 0 as the second argument.
				for (Odv v : viaList) {vias.add(new ViaPoint(v, 0));}
				
				Connection lastTrip = new Connection(origin, destination, vias);
				lastConnections.add(lastTrip);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (odvCursor != null) {
				odvCursor.close();
			}
			if (c != null) {
				c.close();
			}
		}
		return lastConnections;
	}
	
	

	/**
	 * Loads one Odvs row by row id into a new Odv, resolving column indexes by name. Returns null
	 * when the row id does not exist, for example -1, or when reading throws.
	 */
	protected Odv getOdv(long odvRowID) {
		Cursor odvCursor = null;
		Odv odv = null;
		try {
			String[] args = { odvRowID + "" };
			odvCursor = database
					.rawQuery(
							"SELECT odv_type, name, id, place_name, stateless, coord_X, coord_Y, omc, placeID"
									+ " from " + ODV_TABLE + " WHERE ROWID=?",
							args);

			if (odvCursor.moveToFirst()) {
				int odvTypeColumnIndex = odvCursor.getColumnIndex("odv_type");
				int nameColumnIndex = odvCursor.getColumnIndex("name");
				int idColumnIndex = odvCursor.getColumnIndex("id");
				int placeColumnIndex = odvCursor.getColumnIndex("place_name");
				int statelessColumnIndex = odvCursor
						.getColumnIndex("stateless");
				int xColumnIndex = odvCursor.getColumnIndex("coord_X");
				int yColumnIndex = odvCursor.getColumnIndex("coord_Y");
				int omcColumnIndex = odvCursor.getColumnIndex("omc");
				int placeIDColumnIndex = odvCursor.getColumnIndex("placeID");

				odv = new Odv();

				odv.setType(odvCursor.getString(odvTypeColumnIndex));
				odv.setName(odvCursor.getString(nameColumnIndex));
				odv.setID(odvCursor.getString(idColumnIndex));
				odv.setPlaceName(odvCursor.getString(placeColumnIndex));
				odv.setStatelessID(odvCursor.getString(statelessColumnIndex));
				odv.setCoordX(odvCursor.getDouble(xColumnIndex));
				odv.setCoordY(odvCursor.getDouble(yColumnIndex));
				odv.setOmc(odvCursor.getInt(omcColumnIndex));
				odv.setPlaceID(odvCursor.getInt(placeIDColumnIndex));
			}
			odvCursor.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (odvCursor != null) {
				odvCursor.close();
			}
		}

		return odv;
	}

	/**
	 * returns rowID in the Odvs table, or -1 if the odv is not stored
	 */
	public long getOdvRowId(Odv odv) {
		// An ODV's identity is the combination of type, id, name, place name, omc and placeID.
		// Coordinates and stateless id are not compared, so two ODVs that differ only there share
		// one row. A null place name is matched as the empty string, the same value insertOdv
		// stores for it.
		String[] values = { odv.getType(), odv.getID() + "", odv.getName(),
				odv.getPlaceName() == null ? "" : odv.getPlaceName(),
				odv.getOmc() + "", odv.getPlaceID() + "" };
		Cursor c = null;
		try {
			c = database
					.rawQuery(
							"SELECT ROWID FROM "
									+ ODV_TABLE
									+ " WHERE odv_type=? AND id=? AND name=? AND place_name=? AND omc=? AND placeID=?",
							values);
			if (c.moveToFirst()) {
				// Returns the first match. The finally block still closes the cursor on this path.
				return c.getLong(0);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return -1;
	}

	/**
	 * Returns the existing row id when an equal ODV is already stored, so callers can call this
	 * repeatedly without creating duplicates. Otherwise it inserts a new row and returns the
	 * result of SQLiteDatabase.insert, which is -1 if the insert fails.
	 */
	protected long insertOdv(Odv odv) {
		long rowID = getOdvRowId(odv);
		if (rowID != -1) {
			return rowID;
		}

		// coordinates from another map are not stored
		double x = odv.getCoordX(), y = odv.getCoordY();
		String mapName = AppConfig.getInstance().Map_Name;
		// In that case both coordinates are stored as -1, so a later getOdv returns -1 for coord_X
		// and coord_Y while all other fields are kept.
		if (!odv.getMapName().equals(mapName)) {
			x = y = -1;
		}

		ContentValues values = new ContentValues();
		values.put("odv_type", odv.getType());
		values.put("id", odv.getID());
		values.put("name", odv.getName());
		// Null place name and stateless id are written as empty strings. This keeps the place_name
		// comparison in getOdvRowId consistent with what is stored.
		values.put("place_name",
				odv.getPlaceName() == null ? "" : odv.getPlaceName());
		values.put("stateless",
				odv.getStatelessID() == null ? "" : odv.getStatelessID());
		values.put("coord_X", x);
		values.put("coord_Y", y);
		values.put("omc", odv.getOmc());
		values.put("placeID", odv.getPlaceID());

		// The second argument is SQLite's null-column hack. It only matters if values were empty,
		// which cannot happen here.
		rowID = database.insert(ODV_TABLE, "place_name", values);
		Log.d("ProfileDBHelper", "insert odv: " + odv.getFullName() + " id: " + rowID);
		return rowID;
	}

	
	/**
	 * An existing FavoriteOdvs row for the same ODV row gets only its name replaced; otherwise a
	 * new row is added. Returns the FavoriteOdvs row id, or -1 on failure. The ODV itself is
	 * stored first and stays even if the favorite write fails.
	 */
	public long insertOrUpdateFavoriteOdv(Odv odv, String name) {
		Cursor c = null;
		long rowID = -1;
		try {
			// get rowID of odv (insert as necessary)
			long odvRowID = insertOdv(odv);

			// shall we update the record?
			String[] values = { odvRowID + "" };
			c = database
					.rawQuery(
							"SELECT ROWID from " + FAVORITE_ODV_TABLE
									+ " WHERE odv=?", values);
			if (c.moveToFirst()) {
				rowID = c.getLong(0);
				ContentValues v = new ContentValues();
				v.put("name", name);
				database.update(FAVORITE_ODV_TABLE, v, "ROWID = " + rowID,
						null);		
			} else {
				ContentValues v = new ContentValues();
				v.put("odv", odvRowID);
				v.put("name", name);
				rowID = database.insert(FAVORITE_ODV_TABLE, "name", v);
			}
			return rowID;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return rowID;
	}
	
	/**
	 * Uses the same update-or-insert logic as for ODVs, keyed by the ordered origin and
	 * destination row ids. Both ODVs are stored first if missing.
	 */
	public long insertOrUpdateFavoriteTrip(Odv origin, Odv destination, String name) {
		Cursor c = null;
		long rowID = -1;
		try {
			// get rowID of odv (insert as necessary)
			long originRowID = insertOdv(origin);
			long destinationRowID = insertOdv(destination);

			// shall we update the record?
			String[] values = { originRowID + "", destinationRowID + "" };
			c = database
					.rawQuery(
							"SELECT ROWID from " + FAVORITE_TRIP_TABLE
									+ " WHERE origin=? AND destination=?", values);
			if (c.moveToFirst()) {
				rowID = c.getLong(0);
				ContentValues v = new ContentValues();
				v.put("name", name);
				database.update(FAVORITE_TRIP_TABLE, v, "ROWID = " + rowID,
						null);		
			} else {
				ContentValues v = new ContentValues();
				v.put("origin", originRowID);
				v.put("destination", destinationRowID);
				v.put("name", name);
				rowID = database.insert(FAVORITE_TRIP_TABLE, "name", v);
			}
			return rowID;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return rowID;
	}
	
	
	/**
	 * Marks an ODV as just used by refreshing the timestamp of its LastOdvs row, or by creating
	 * that row. It does not trim the list; removeExcessiveLastOdvs does that.
	 */
	public long insertOrUpdateLastOdv(Odv odv) {
		Cursor c = null;
		long rowID = -1;
		try {
			// get rowID of odv (insert as necessary)
			long odvRowID = insertOdv(odv);

			// shall we update the record?
			String[] values = { odvRowID + "" };
			c = database
					.rawQuery(
							"SELECT ROWID from " + LAST_ODV_TABLE
									+ " WHERE odv=?", values);
			if (c.moveToFirst()) {
				rowID = c.getLong(0);
				ContentValues v = new ContentValues();
				v.put("last_used_timestamp", dateFormatter
						.format(new Date(System.currentTimeMillis())));
				database.update(LAST_ODV_TABLE, v, "ROWID = " + rowID, null);		
			} else {
				ContentValues v = new ContentValues();
				v.put("odv", odvRowID);
				v.put(
						"last_used_timestamp",
						dateFormatter.format(new Date(System
								.currentTimeMillis())));

				rowID = database.insert(LAST_ODV_TABLE, "last_used_timestamp",
						v);
			}
			return rowID;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return rowID;
	}
	
	public long insertOrUpdateLastTrip(Odv origin, Odv destination) {
		Cursor c = null;
		long rowID = -1;
		
		try {
			// The two ODV inserts and the trip write run in one transaction, so they take effect
			// together or, on an exception, not at all.
			database.beginTransaction();

			// get rowID of odvs (insert as necessary)			
			long originRowID = insertOdv(origin);
			long destinationRowID = insertOdv(destination);

			// shall we update the record?
			String[] values = { originRowID + "", destinationRowID + "" };
			c = database.rawQuery("SELECT ROWID from " + LAST_TRIP_TABLE
					+ " WHERE origin=? AND destination=?", values);
			if (c.moveToFirst()) { // yes, update
				rowID = c.getLong(0);
				ContentValues v = new ContentValues();
				long timeLong = System.currentTimeMillis();
				Date now = new Date(timeLong);
				String timeString = dateFormatter.format(now);
				v.put("last_used_timestamp", timeString);
				database.update(LAST_TRIP_TABLE, v, "ROWID = " + rowID, null);
			} else { // no, insert			
				ContentValues v = new ContentValues();
				v.put("origin", originRowID);
				v.put("destination", destinationRowID);				
				v.put("last_used_timestamp", dateFormatter.format(new Date(System.currentTimeMillis())));
				rowID = database.insert(LAST_TRIP_TABLE, "last_used_timestamp", v);
				Log.d("ProfileDBHelper", "inserting last trip: " + rowID + " originID " + originRowID + " destinationID " + destinationRowID);				
			}
			
			// Committing here means the finally check finds no open transaction. After an
			// exception the transaction is still open, and ending it without the success mark
			// rolls it back.
			database.setTransactionSuccessful();
			database.endTransaction();		

			// The returned LastTrips row id is also the preference key under which getLastTrips
			// looks up this trip's via list.
			return rowID;
		
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}	
			if (database.inTransaction()) {
				database.endTransaction();
			}
		}	
		
		return rowID;
	}
	
	
	
	/**
	 * Although it only answers a question, this stores origin and destination in Odvs if they are
	 * missing. Those rows stay until a later cleanup finds them unreferenced. Any exception yields
	 * false.
	 */
	public boolean isLastTrip(Odv origin, Odv destination) {
		Cursor c = null;
		try {
			// get rowID of odvs (insert as necessary)
			long originRowID = insertOdv(origin);
			long destinationRowID = insertOdv(destination);

			String[] values = { originRowID + "", destinationRowID + "" };
			c = database.rawQuery("SELECT ROWID from " + LAST_TRIP_TABLE
					+ " WHERE origin=? AND destination=?", values);
			if (c.moveToFirst()) {
				if (c != null) {
					c.close();
				}
				return true;
			} else {
				if (c != null) {
					c.close();
				}
				return false;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return false;
	}
	
	
	/**
	 * leave only the most recent <countToKeep> ODVs
	 */
	public void removeExcessiveLastOdvs(int countToKeep) {
		Cursor c = null;
		try {
			// Newest first. Rows from position countToKeep onward are the excess. For example,
			// with 12 rows and 10 to keep, positions 10 and 11 are deleted.
			c = database.rawQuery("SELECT odv, last_used_timestamp FROM " + LAST_ODV_TABLE + " ORDER BY last_used_timestamp DESC", null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
		try {
			c.moveToFirst();
			int recordcount = c.getCount();
			if (recordcount > countToKeep) { // we have some records to
				// delete
				// throw away all records 'in excess'
				database.beginTransaction();
				// Deletes by odv rather than by ROWID, so every LastOdvs row for that ODV goes.
				for (int i = countToKeep; i < c.getCount(); i++) {
					c.moveToPosition(i);
					long odvRowID = c.getLong(0);
					// only delete from table LastOdvs
					database.execSQL("DELETE FROM " + LAST_ODV_TABLE
							+ " WHERE odv=" + odvRowID);
				}
				// Marked successful only after all deletes succeed; otherwise the endTransaction
				// in the finally block rolls them back.
				database.setTransactionSuccessful();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (database.inTransaction()) {
				database.endTransaction();
			}
			if (c != null) {
				c.close();
			}
		}
		// Runs even when nothing was trimmed, removing any ODVs that are no longer referenced.
		cleanUpUnusedOdvs();
	}

	/**
	 * leave only the most recent <countToKeep> Connections
	 */
	public void removeExcessiveLastTrips(int countToKeep) {
		Cursor c = null;
		try {
			// Sorted oldest first, unlike the newest-first order used for ODVs, so the rows to
			// drop are the first recordcount - countToKeep.
			c = database.rawQuery("SELECT ROWID, last_used_timestamp FROM " + LAST_TRIP_TABLE + " ORDER BY last_used_timestamp ASC", null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			c.moveToFirst();
			int recordcount = c.getCount();
			if (recordcount > countToKeep) { // we have some records to
				// delete
				database.beginTransaction();
				for (int i = countToKeep; i < c.getCount(); i++) {
					// rows are ordered oldest first, so the excess ones are at the start
					c.moveToPosition(i - countToKeep);
					long rowID = c.getLong(0);
					// only delete from table LastTrips
					database.execSQL("DELETE FROM " + LAST_TRIP_TABLE
							+ " WHERE ROWID=" + rowID);
				}
				database.setTransactionSuccessful();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (database != null && database.inTransaction()) {
				database.endTransaction();
			}
			if (c != null) {
				c.close();
			}
		}
		cleanUpUnusedOdvs();
	}

	/**
	 * Looks up the ODV row id without inserting, so an ODV that was never stored is queried as -1.
	 * Only the first matching favorite row is removed. Exceptions are swallowed, and the cleanup
	 * still runs.
	 */
	public void removeFavoriteOdv(Odv favoredOdv) {
		Cursor c = null;
		long odvRowID = getOdvRowId(favoredOdv);
		try {
			String sql = "SELECT ROWID FROM " + FAVORITE_ODV_TABLE
					+ " WHERE odv=" + odvRowID;
			c = database.rawQuery(sql, null);
			if (c.moveToFirst()) {
				long rowID = c.getLong(0);
				database.execSQL("DELETE FROM " + FAVORITE_ODV_TABLE
						+ " WHERE ROWID=" + rowID);
			}
		} catch (Exception ex) {
		} finally {
			if (c != null) {
				c.close();
			}
		}
		cleanUpUnusedOdvs();
	}

	/**
	 * Removes the favorite with exactly this ordered origin and destination pair. It uses the same
	 * lookup, delete-by-ROWID and cleanup sequence as removeLastOdv and removeLastTrip.
	 */
	public void removeFavoriteTrip(Connection favoredTrip) {
		Cursor c = null;
		long originRowID = getOdvRowId(favoredTrip.getOrigin());
		long destinationRowID = getOdvRowId(favoredTrip.getDestination());
		try {
			String sql = "SELECT ROWID FROM " + FAVORITE_TRIP_TABLE
					+ " WHERE origin=" + originRowID + " AND destination="
					+ destinationRowID;
			c = database.rawQuery(sql, null);
			if (c.moveToFirst()) {
				long rowID = c.getLong(0);
				database.execSQL("DELETE FROM " + FAVORITE_TRIP_TABLE
						+ " WHERE ROWID=" + rowID);
			}
		} catch (Exception ex) {
		} finally {
			if (c != null) {
				c.close();
			}
		}
		cleanUpUnusedOdvs();
	}

	/**
	 * Removes the LastOdvs entry for this ODV, if any. Any exception is swallowed.
	 */
	public void removeLastOdv(Odv lastOdv) {
		Cursor c = null;
		long odvRowID = getOdvRowId(lastOdv);
		try {
			String sql = "SELECT ROWID FROM " + LAST_ODV_TABLE + " WHERE odv="
					+ odvRowID;
			c = database.rawQuery(sql, null);
			if (c.moveToFirst()) {
				long rowID = c.getLong(0);
				database.execSQL("DELETE FROM " + LAST_ODV_TABLE
						+ " WHERE ROWID=" + rowID);
			}
		} catch (Exception ex) {
		} finally {
			if (c != null) {
				c.close();
			}
		}
		cleanUpUnusedOdvs();
	}

	/**
	 * Removes the LastTrips entry with exactly this ordered origin and destination pair. Any
	 * exception is swallowed.
	 */
	public void removeLastTrip(Connection lastTrip) {
		Cursor c = null;
		long originRowID = getOdvRowId(lastTrip.getOrigin());
		long destinationRowID = getOdvRowId(lastTrip.getDestination());
		try {
			String sql = "SELECT ROWID FROM " + LAST_TRIP_TABLE
					+ " WHERE origin=" + originRowID + " AND destination="
					+ destinationRowID;
			c = database.rawQuery(sql, null);
			if (c.moveToFirst()) {
				long rowID = c.getLong(0);
				database.execSQL("DELETE FROM " + LAST_TRIP_TABLE
						+ " WHERE ROWID=" + rowID);
			}
		} catch (Exception ex) {
		} finally {
			if (c != null) {
				c.close();
			}
		}
		cleanUpUnusedOdvs();
	}
	
	

	/**
	 * Deletes every favorite ODV, then inserts the given list in order through
	 * insertOrUpdateFavoriteOdv, so an ODV listed twice keeps only its last label. No cleanup runs
	 * here, so ODV rows referenced only by dropped favorites stay in Odvs. Any exception from the
	 * delete or the loop is swallowed.
	 */
	public void replaceFavoriteOdvs(ArrayList<FavoriteOdv> newFavorites) {
		try {
			database.delete(FAVORITE_ODV_TABLE, null, null);
			for (FavoriteOdv f : newFavorites){
				insertOrUpdateFavoriteOdv(f, f.getLabel());
			}
		} catch (Exception ex) {
		}
		
	}
	
	/**
	 * Uses the same replace pattern for trips, keyed by ordered origin and destination. Labels
	 * come from each FavoriteConnection, and a pair listed twice keeps its last label.
	 */
	public void replaceFavoriteTrips(ArrayList<FavoriteConnection> newFavorites) {
		try {
			database.delete(FAVORITE_TRIP_TABLE, null, null);
			for (FavoriteConnection f : newFavorites){
				insertOrUpdateFavoriteTrip(f.getOrigin(), f.getDestination(), f.getLabel());
			}
		} catch (Exception ex) {
		}
	}
	
}
