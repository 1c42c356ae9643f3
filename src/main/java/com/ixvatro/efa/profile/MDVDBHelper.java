package com.ixvatro.efa.profile;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the app's SQLite helpers: opens (creating it if needed) the database file
 * "<name>.db" in the app's database folder on prepare().
 */
public class MDVDBHelper {

	protected SQLiteDatabase database;

	private final Context context;

	private final String dbPath;

	private final int version;

	public MDVDBHelper(Context context, String dbPath, int version) {
		this.context = context;
		this.dbPath = dbPath;
		this.version = version;
	}

	public void prepare() {
		if (database == null) {
			database = context.openOrCreateDatabase(dbPath + ".db", Context.MODE_PRIVATE, null);
			if (database.getVersion() == 0) {
				database.setVersion(version);
			}
		}
	}

	public String getDatabaseName() {
		return dbPath;
	}

	public void close() {
		if (database != null) {
			database.close();
			database = null;
		}
	}
}
