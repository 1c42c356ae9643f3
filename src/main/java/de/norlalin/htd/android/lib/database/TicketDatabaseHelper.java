package de.norlalin.htd.android.lib.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import de.norlalin.htd.android.lib.AppController;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.Message;
import de.norlalin.htd.android.lib.dbobj.Document2;
import de.norlalin.htd.android.lib.dbobj.KvpRecord;
import de.norlalin.htd.android.lib.dbobj.LocationRecord;
import de.norlalin.htd.android.lib.dbobj.RouteSegment;
import de.norlalin.htd.android.lib.dbobj.Ticket2;
import de.norlalin.htd.android.lib.dbobj.TicketProduct;
import de.norlalin.htd.android.lib.util.ColorScheme;
import de.norlalin.htd.android.lib.util.ConfigManager;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.FileUtil;
import de.norlalin.htd.android.lib.util.GlobalUtil;
import de.norlalin.htd.android.lib.util.TicketEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Single open helper for the app database. Every public method first assigns database from
 * getReadableDatabase or getWritableDatabase and then works on that field, so the field always
 * points at the connection opened by the most recent call.
 */
public final class TicketDatabaseHelper extends SQLiteOpenHelper {
	private static Context appContext = null;
	private static TicketDatabaseHelper instance = null;

	private SQLiteDatabase database;

	private static final String DATABASE_NAME = "HandyTicket_Deutschland";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the old and new values on
	 * next open. Every new version needs a matching case in onUpgrade and the same schema change
	 * in onCreate, because fresh installs only run onCreate.
	 */
	private static int databaseVersion = 13;

	/**
	 * Privater Konstruktor der Singleton-Klasse.
	 * 
	 * @param context
	 *          Context der App
	 */
	private TicketDatabaseHelper(Context context) {

		super(context, DATABASE_NAME, null, databaseVersion);
		appContext = context;
		database = null;
	}

	/**
	 * Liefert die Singleton-Instanz
	 * 
	 * @param context
	 *          Context der App
	 */
	public static TicketDatabaseHelper getInstance(Context context) {
		// Only the first call's context is kept; later calls get the same instance whatever
		// context they pass. After resetDatabase clears instance, the next call builds a new
		// helper with the context given then.
		if (instance == null) {
			instance = new TicketDatabaseHelper(context);
		}
		return instance;
	}

	/**
	 * Runs only when no database file exists yet. This must always describe the full schema of the
	 * current databaseVersion, since onUpgrade is skipped for new installs.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("DBHandler", "onCreate");
		db.execSQL("CREATE TABLE IF NOT EXISTS tarife(id_kvp integer primary key,name varchar(100),ver varchar(10),"
		    + "reg_url varchar(100),is_external varchar(100),assortmentDescr varchar(100),xml_data text,lists varchar(1000))");
		db.execSQL("CREATE TABLE IF NOT EXISTS templateVersions(id integer primary key,id_kvp integer,version integer)");
		db.execSQL("CREATE TABLE IF NOT EXISTS favoriten(id integer primary key AUTOINCREMENT,id_kvp integer,typ integer,"
		    + "disp_name varchar(50),beschreibung varchar(255),ver varchar(10),xml_data varchar(10000))");
		db.execSQL("CREATE TABLE IF NOT EXISTS points(id integer primary key AUTOINCREMENT,id_pv integer,"
		    + "ort varchar(100),point varchar(100),ptyp integer,extid varchar(100), nr varchar(100), usage integer, dtime long)");
		db.execSQL("CREATE TABLE IF NOT EXISTS berechtigung(id integer primary key AUTOINCREMENT,id_kvp integer,id_pv integer,"
		    + "ticketId varchar(100),sicherheitsMerkmal varchar(100),beschreibung varchar(1000),preis varchar(15),"
		    + "barcode varchar(1000),gueltigBeginn varchar(20),gueltigEnde varchar(20),stornoEnde varchar(20),"
		    + "favorit varchar(10000),tarifinfo varchar(10000),logo varchar(10000),credentials01 varchar(100),"
		    + "credentials02 varchar(100),credentials03 varchar(100),kontrolGrafik varchar(10000),external varchar(10),"
		    + "status varchar(10),kaufZeitpunkt varchar(20),user integer,komfort integer,quality integer,area integer,"
		    + "time integer,ident varchar(100),fromValue varchar(100),fromHstId varchar(100),needFromTo integer,"
		    + "fromHst varchar(100),startZoneId varchar(10),zielZoneId varchar(10))");
		db.execSQL("CREATE TABLE IF NOT EXISTS mitteilung(id integer primary key AUTOINCREMENT,title varchar(100),"
		    + "msg varchar(256),mdate long,gelesen integer)");
		db.execSQL("CREATE TABLE IF NOT EXISTS config(id integer primary key AUTOINCREMENT,name varchar(100),value varchar(100))");
		db.execSQL("CREATE TABLE IF NOT EXISTS auskunftanfrage(id integer primary key AUTOINCREMENT,id_kvp integer,"
		    + "typ integer,xml_data varchar(10000))");
		db.execSQL("CREATE TABLE IF NOT EXISTS docs(id integer primary key AUTOINCREMENT,kvp integer,docname varchar(80),"
		    + "doctype varchar(4),docdate varchar(20))");
		db.execSQL("CREATE TABLE IF NOT EXISTS stoer(kvp integer,dt long,msg varchar(10000),html_content varchar(500000),"
		    + "url varchar(10000))");
		db.execSQL("CREATE TABLE IF NOT EXISTS kontroll_daten(id integer primary key AUTOINCREMENT,geschlecht varchar(1),"
		    + "geburtsdatum varchar(10),name varchar(100),vorname varchar(1000))");
	}

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, final int nVersion) {
    Log.d("DBHandler", "onUpgrade: " + oldVersion + " -> " + nVersion);
    // The walk starts one past the stored version and applies every step up to and including the
    // target, so an upgrade from 4 to 7 runs the steps for 5, 6 and 7 in that order. Each case
    // therefore brings the schema from the version before it to its own version and must not
    // assume any later step has run.
    int aVersion = oldVersion + 1;

    while (aVersion <= nVersion) {

      switch (aVersion) {

        case 2:
          // This step also creates the points table and the berechtigung columns that step 3 would
          // add. The extra increment here together with the one at the loop end moves the walk
          // straight from 2 to 4, so step 3 never runs after step 2. Step 3 only runs when the
          // stored version was exactly 2.
          createAuskunftanfrageAndDocsTables(db);
          // Schritt fuer Version 3 wird dabei uebersprungen
          aVersion++;
          break;
        case 3:
          migratePointsTable(db);
          break;
        case 4:
          addTarifListsColumn(db);
          break;
        case 5:
          createStoerTable(db);
          break;
        case 6:
          clearPointsForUpgrade(db);
          break;
        case 7:
          migrateTarifTableV7(db);
          break;
        case 8:
          migrateTarifTableV8(db);
          break;
        case 9:
          addBerechtigungLogoColumns(db);
          break;
        case 10:
          addBerechtigungStatusColumn(db);
          break;
        case 11:
          addBerechtigungPermissionColumns(db);
          break;
        case 12:
          addBerechtigungFromColumns(db);
          break;
        case 13:
          createTemplateVersionsTable(db);
          break;
        // Any version with no case of its own, including 1 and anything above the highest case,
        // drops every known table and rebuilds the current schema. Setting aVersion to the target
        // and letting the loop increment it ends the walk, so no later step runs on the fresh
        // tables. kontroll_daten and templateVersions are not in this drop list; onCreate uses
        // CREATE IF NOT EXISTS for them, so existing rows of those two tables survive.
        default:
          db.execSQL("DROP TABLE IF EXISTS tarife");
          db.execSQL("DROP TABLE IF EXISTS topseller");
          db.execSQL("DROP TABLE IF EXISTS favoriten");
          db.execSQL("DROP TABLE IF EXISTS points");
          db.execSQL("DROP TABLE IF EXISTS berechtigung");
          db.execSQL("DROP TABLE IF EXISTS mitteilung");
          db.execSQL("DROP TABLE IF EXISTS config");
          db.execSQL("DROP TABLE IF EXISTS auskunftanfrage");
          db.execSQL("DROP TABLE IF EXISTS docs");
          db.execSQL("DROP TABLE IF EXISTS stoer");
          onCreate(db);
          aVersion = nVersion;
          break;
      }
      aVersion++;
    }
  }

  private void createTemplateVersionsTable(SQLiteDatabase db) {
    String CREATE_USERS_TABLE = "CREATE TABLE IF NOT EXISTS templateVersions(id integer primary key,id_kvp integer,version integer)";

    db.execSQL(CREATE_USERS_TABLE);
  }

  /**
   * Makes a migration step repeatable: running it on a table that already has the column changes
   * nothing. table, column and type are concatenated into the SQL, so they must be fixed names
   * from this class.
   */
  private void addColumnIfMissing(SQLiteDatabase db, String table, String column, String type) {
    if (!columnExists(db, table, column)) {
      db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
    }
  }

  /**
   * Swaps every stored field except the id and writes both back, so two rows exchange their
   * position in id order. storeFavorit updates by id, so both must have a real id and not -1.
   */
  private void swapFavoriten(TicketProduct cNachbar, TicketProduct cNewFavorit) {
      String cSwap = cNachbar.getDescription();
      cNachbar.setDescription(cNewFavorit.getDescription());
      cNewFavorit.setDescription(cSwap);

      cSwap = cNachbar.getName();
      cNachbar.setName(cNewFavorit.getName());
      cNewFavorit.setName(cSwap);

      int nSwap = cNachbar.getIdKvp();
      cNachbar.setIdKvp(cNewFavorit.getIdKvp());
      cNewFavorit.setIdKvp(nSwap);

      nSwap = cNachbar.getType();
      cNachbar.setType(cNewFavorit.getType());
      cNewFavorit.setType(nSwap);

      cSwap = cNachbar.getVersion();
      cNachbar.setVersion(cNewFavorit.getVersion());
      cNewFavorit.setVersion(cSwap);

      cSwap = cNachbar.getXmlData();
      cNachbar.setXmlData(cNewFavorit.getXmlData());
      cNewFavorit.setXmlData(cSwap);

      this.storeFavorit(cNachbar);
      this.storeFavorit(cNewFavorit);
  }

	private void clearTarifXmlData(String cTarifInfoTable, int nIdKvp) {

		final String cSql = "UPDATE " + cTarifInfoTable + " SET xml_data=\"\" WHERE id_kvp = " + nIdKvp;

		try {

			database.execSQL(cSql);
		} catch (final SQLException e) {
			Log.e("DBHandler", "SQLException in deleteTarifData (table=" + cTarifInfoTable + "). ", e);

		}
	}

	/**
	 * Returns false for a null name, a null or closed database, and when sqlite_master has no
	 * table of that name.
	 */
	private boolean tableExists(SQLiteDatabase db, String tableName) {
		boolean retval = false;
		if ((tableName == null) || (db == null) || !db.isOpen()) {
			return false;
		}
		String sql = "SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?";

		Cursor cursor = db.rawQuery(sql, new String[] { "table", tableName });
		if (cursor.moveToFirst()) {
			int count = cursor.getInt(0);
			cursor.close();
			retval = (count > 0);
		}
		return retval;
	}

  /**
   * Checks if column exists in the given table
   *
   * @param db         The database on which the query should be ran
   * @param table      The table to run the query on
   * @param columnName The column that should exists
   * @return true if table contains column, false on error or else
   */
  private boolean columnExists(SQLiteDatabase db, String table, String columnName) {
    boolean exists;

    try {
      final String aSql = "SELECT * FROM " + table + " LIMIT 0";
      Cursor aCursor = db.rawQuery(aSql, null);
      exists = (aCursor.getColumnIndex(columnName) != -1);
    } catch (Exception e) {
      exists = false;
      Log.d("DBHandler - e", "olumn exists an error occurred: " + e.getMessage());
    }

    return exists;
  }


	/**
	 * Migration der Tabelle BERECHTIGUNG: Spalten ident, fromValue, fromHstId, needFromTo und fromHst
	 *
	 * @param db
	 *          Die Datenbankverbindung
	 */
	private void addBerechtigungFromColumns(SQLiteDatabase db) {
		Log.d("DBHandler", "Performing db upgrade to v11");

    addColumnIfMissing(db, "berechtigung", "ident", "varchar(100)");
    addColumnIfMissing(db, "berechtigung", "fromValue", "varchar(100)");
    addColumnIfMissing(db, "berechtigung", "fromHstId", "varchar(100)");
    addColumnIfMissing(db, "berechtigung", "needFromTo", "integer");
    addColumnIfMissing(db, "berechtigung", "fromHst", "varchar(100)");

	}

  /**
   * Migration der Tabelle BERECHTIGUNG: Spalten für Benutzer, Komfort, Qualität, Gebiet, Zeit und Zonen
   *
   * @param db
   *          Die Datenbankverbindung
   */
  private void addBerechtigungPermissionColumns(SQLiteDatabase db) {
    Log.d("DBHandler", "Performing db upgrade to v11");

    addColumnIfMissing(db, "berechtigung", "user", "integer");
    addColumnIfMissing(db, "berechtigung", "komfort", "integer");
    addColumnIfMissing(db, "berechtigung", "quality", "integer");
    addColumnIfMissing(db, "berechtigung", "area", "integer");
    addColumnIfMissing(db, "berechtigung", "time", "integer");
    addColumnIfMissing(db, "berechtigung", "startZoneId", "varchar(10)");
    addColumnIfMissing(db, "berechtigung", "zielZoneId", "varchar(10)");

  }

	/**
	 * Migration der Tabelle BERECHTIGUNG zur Integration des Feldes "status"
	 *
	 * @param db
	 *          Die Datenbankverbindung
	 */
	private void addBerechtigungStatusColumn(SQLiteDatabase db) {
		Log.d("DBHandler", "Performing db upgrade to v10");

    addColumnIfMissing(db, "berechtigung", "status", "varchar(10)");
	}

	/**
	 * Migration der Tabelle BERECHTIGUNG zur Integration des Logos, der Credentials sowie der Kontrollgrafik
	 *
	 * @param db
	 *          Die Datenbankverbindung
	 */
	private void addBerechtigungLogoColumns(SQLiteDatabase db) {
		Log.d("DBHandler", "Performing db upgrade to v9");

    addColumnIfMissing(db, "berechtigung", "logo", "varchar(10000)");
    addColumnIfMissing(db, "berechtigung", "credentials01", "varchar(100)");
    addColumnIfMissing(db, "berechtigung", "credentials02", "varchar(100)");
    addColumnIfMissing(db, "berechtigung", "credentials03", "varchar(100)");
    addColumnIfMissing(db, "berechtigung", "kontrolGrafik", "varchar(10000)");
    addColumnIfMissing(db, "berechtigung", "external", "varchar(10)");
	}

	/**
	 * Migration der Tarifinfo Tabelle
	 *
	 * @param db
	 *          Die Datenbankverbindung
	 */
	private void migrateTarifTableV8(SQLiteDatabase db) {

    // The columns are added before the copy so that SELECT * yields exactly eight columns to match
    // tarife_temp. Without them the INSERT fails with a column count mismatch.
    addColumnIfMissing(db, "tarife", "is_external", "varchar(100)");
    addColumnIfMissing(db, "tarife", "assortmentDescr", "varchar(100)");

		// drop and re-create kontroll_daten
		db.execSQL("DROP TABLE IF EXISTS kontroll_daten");
		db.execSQL("CREATE TABLE IF NOT EXISTS kontroll_daten(id integer primary key AUTOINCREMENT,geschlecht varchar(1),"
				+ "geburtsdatum varchar(10),name varchar(100),vorname varchar(1000))");

		// The column order here must match the column order of the existing tarife table, because
		// INSERT ... SELECT * copies by position, not by name. After step 7 and the two ALTER
		// TABLE calls above, the order is id_kvp, name, ver, reg_url, xml_data, lists,
		// is_external, assortmentDescr, which is what this layout follows. onCreate lists the
		// columns in a different order, but a database created by onCreate at version 13 never
		// reaches this step.
		db.execSQL("CREATE TABLE IF NOT EXISTS tarife_temp"
				+ " (id_kvp integer primary key,name varchar(100),ver varchar(10),reg_url varchar(100),xml_data text,lists varchar(1000),is_external varchar(100),assortmentDescr varchar(100))");

		db.execSQL("INSERT INTO tarife_temp SELECT * FROM tarife");

		db.execSQL("DROP TABLE IF EXISTS tarife");

		db.execSQL("ALTER TABLE tarife_temp RENAME TO tarife");
	}

	/**
	 * Migration der Tarifinfo Tabelle
	 *
	 * @param db
	 *          Die Datenbankverbindung
	 */
	private void migrateTarifTableV7(SQLiteDatabase db) {
		// Rebuilding through a temporary table leaves tarife with exactly these six columns in
		// this order, which step 8 then relies on. SQLite's ALTER TABLE cannot drop columns, so
		// any others present before are lost by the copy only if the old table had exactly six
		// columns; otherwise the INSERT with SELECT * fails.
		db.execSQL("CREATE TABLE IF NOT EXISTS tarife_temp"
				+ " (id_kvp integer primary key,name varchar(100),ver varchar(10),reg_url varchar(100),xml_data text,lists varchar(1000))");

		db.execSQL("INSERT INTO tarife_temp SELECT * FROM tarife");

		db.execSQL("DROP TABLE IF EXISTS tarife");

		db.execSQL("ALTER TABLE tarife_temp RENAME TO tarife");

		// topseller has no replacement; from version 7 on it is not part of the schema.
		db.execSQL("DROP TABLE IF EXISTS topseller");
	}

	/**
	 * Upgrade der Datenbank: alle gespeicherten Punkte löschen
	 *
	 * @param db
	 */
	private void clearPointsForUpgrade(SQLiteDatabase db) {
		deletePoints(db);
	}

	/**
	 * Löscht alle Einträge der Tabelle "points"
	 *
	 */
  private void deletePoints(SQLiteDatabase db) {

		final String cSQL = "DELETE FROM points";

		try {
			db.execSQL(cSQL);
		} catch (final SQLException e) {
			Log.e("DBHandler", "SQLException in deleteOldPointsForKvb");
		}

	}

	/**
	 * Störungsinformationen auf neue Datenbankstruktur "migrieren"
	 *
	 */
	private void createStoerTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS stoer");
		db.execSQL("CREATE TABLE IF NOT EXISTS stoer(kvp integer,dt long,msg varchar(10000),html_content varchar(500000),"
				+ "url varchar(10000))");

	}

	private void addTarifListsColumn(SQLiteDatabase db) {

    if (!columnExists(db, "tarife", "lists")) {
      db.execSQL("ALTER TABLE tarife ADD COLUMN lists varchar(1000)");
    }
	}

  /**
   * A stored points table is kept only if it has at least one row and every row can be turned into
   * a LocationRecord. An empty table, or any row that throws while being read, leads to dropping
   * and recreating the table, which discards all stored points.
   */
  private void migratePointsTable(SQLiteDatabase db) {

    Cursor cursor = null;
    boolean migration = false;
    // Validate old points table
    try {
      cursor = db.rawQuery("SELECT * FROM points", null);
      if (cursor.moveToFirst()) {
        do {
          new LocationRecord(cursor);
        } while (cursor.moveToNext());
      } else {
        migration = true;
      }
      cursor.close();
    } catch (Exception e) {
      if (cursor != null) {
        cursor.close();
      }
      migration = true;
    }

    if (migration) {
      db.execSQL("DROP TABLE IF EXISTS points");

      // This layout has no dtime column while onCreate's layout has one. The column is added
      // below, for a recreated table as well as for a kept one.
      db.execSQL("CREATE TABLE IF NOT EXISTS points(id integer primary key AUTOINCREMENT,id_pv integer,ort varchar(100),"
          + "point varchar(100),ptyp integer,extid varchar(100), nr varchar(100), usage integer)");
    }
    addColumnIfMissing(db, "points", "dtime", "long");

    // The columns are only added when missing, because step 2 may already have added them and
    // ALTER TABLE ADD COLUMN fails on a column that already exists.
    if (!columnExists(db, "berechtigung", "tarifinfo")) {
      db.execSQL("ALTER TABLE berechtigung ADD COLUMN tarifinfo varchar(10000)");
    }

    if (!columnExists(db, "berechtigung", "id_pv")) {
      db.execSQL("ALTER TABLE berechtigung ADD COLUMN id_pv integer");
    }
    if (!columnExists(db, "berechtigung", "kaufZeitpunkt")) {
      db.execSQL("ALTER TABLE berechtigung ADD COLUMN kaufZeitpunkt varchar(20)");
    }

  }

  private void createAuskunftanfrageAndDocsTables(SQLiteDatabase db) {
    String CREATE_TABLE;

    Log.d("DBHandler", "creating table: auskunftanfrage");
    CREATE_TABLE = "CREATE TABLE IF NOT EXISTS auskunftanfrage(id integer primary key AUTOINCREMENT,id_kvp integer,"
        + "typ integer,xml_data varchar(10000))";
    db.execSQL(CREATE_TABLE);

    Log.d("DBHandler", "creating table: docs");
    CREATE_TABLE = "CREATE TABLE IF NOT EXISTS docs(id integer primary key AUTOINCREMENT,kvp integer,docname varchar(80),"
        + "doctype varchar(4),docdate varchar(20))";
    db.execSQL(CREATE_TABLE);

    // reset points table
    db.execSQL("DROP TABLE IF EXISTS points");

    db.execSQL("CREATE TABLE IF NOT EXISTS points(id integer primary key AUTOINCREMENT,id_pv integer,ort varchar(100),"
        + "point varchar(100),ptyp integer,extid varchar(100), nr varchar(100), usage integer, dtime long)");

    Log.d("DBHandler", "new column to table berechtigung");
    // Unlike the later steps these ALTER TABLE calls do not check whether the column exists. If
    // any of the three columns is already present, execSQL throws and the whole upgrade stops.
    String ALTER_TABLE = "ALTER TABLE berechtigung ADD COLUMN tarifinfo varchar(10000)";
    db.execSQL(ALTER_TABLE);

    ALTER_TABLE = "ALTER TABLE berechtigung ADD COLUMN id_pv integer";
    db.execSQL(ALTER_TABLE);

    ALTER_TABLE = "ALTER TABLE berechtigung ADD COLUMN kaufZeitpunkt varchar(20)";
    db.execSQL(ALTER_TABLE);

  }

	public int countTarife() {
		// Counts only regions whose xml_data is not the empty string. A NULL xml_data is not
		// counted either, because NULL != '' is not true in SQL.
		database = getReadableDatabase();
		// Occupy "QueryResource"
		final Cursor cursor = database.query("tarife",
		    new String[] { "id_kvp" }, "xml_data!=?",
		    new String[] { "" }, null, null, null);

		// Get number of rows found in the query result
		final int fxResult = cursor.getCount();

		cursor.close();
		return fxResult;
	}

  /**
   * Returns the empty string when no row exists for idKvp. If several rows match, the last one the
   * cursor yields wins.
   */
  public String getTemplateVersion(int idKvp) {
    String cResult = "";

    database = getReadableDatabase();

    String cSql = "SELECT version FROM templateVersions WHERE id_kvp=" + idKvp;

    try {
      // Occupy "QueryResource"
      Cursor cursor = database.rawQuery(cSql, null);

      // loop through all entries
      if (cursor.moveToFirst()) {
        do {
          cResult = cursor.getString(cursor.getColumnIndex("version"));
        } while (cursor.moveToNext());
      }
      // close current cursor
      cursor.close();
    } catch (final SQLException e) {
      Log.e("DBHandler", "SQLException in getTemplateVersion");
    }
    return cResult;
  }

	/**
	 * Sucht einen Eintrag einer Wortliste (Groß-/Kleinschreibung wird ignoriert)
	 * 
	 * @param nIdKvp
	 *          KVP-ID
	 * @param cTableSuffix
	 *          Suffix des Tabellennamens
	 * @param cEntryName
	 *          Der Name des gesuchten Eintrags
	 * @return cResult Leerer String, falls Tabelle oder Eintrag nicht vorhanden
	 */
	public String lookupWortlistEntryName(int nIdKvp, String cTableSuffix, String cEntryName) {
		String cResult = "";

		database = getReadableDatabase();

		String cNameOfWortliste = nIdKvp + cTableSuffix;

		if (tableExists(database, cNameOfWortliste)) {

			// Occupy "QueryResource"
			final String abfrage = "SELECT * FROM  \"" + cNameOfWortliste + "\""
			    + " WHERE UPPER(" + "name" + ") = UPPER(?)";
			final Cursor cursor = database.rawQuery(abfrage, new String[] { String.valueOf(cEntryName) });

			if (cursor.moveToFirst()) {

				cResult = cursor.getString(cursor.getColumnIndex("name"));
			}
			// close current cursor
			cursor.close();
		}

		return cResult;
	}

	/**
	 * Return config item
	 * 
	 * @param key
	 *          Der Name des Konfigurationseintrags
	 * @return Wert des Eintrags, leerer String falls nicht vorhanden
	 */
	public String getConfigValue(String key) {
		String cResult = "";

		database = getReadableDatabase();

		final String abfrage = "SELECT * FROM config WHERE name=?";

		// Occupy "QueryResource"
		final Cursor cursor = database.rawQuery(abfrage, new String[] { String.valueOf(key) });

		// loop through all entries
		if (cursor.moveToFirst()) {
			do {
				cResult = cursor.getString(cursor.getColumnIndex("value"));
			} while (cursor.moveToNext());
		}

		// close current cursor
		cursor.close();

		// return resulting value
		return cResult;
	}

	/**
	 * Query für auskunftanfragen
	 * 
	 * @param nIdKvpcon
	 *          id Kvp
	 * @param nType
	 *          Typ der Anfrage
	 * @return Vector mit Abfrageergebnissen
	 */

	public Collection getAuskunftanfragen(int nIdKvpcon, int nType) {
		Collection colResult = new Vector();

		database = getReadableDatabase();

		// create query expression
		final String abfrage = "SELECT * FROM auskunftanfrage WHERE id_kvp=" + nIdKvpcon + " AND typ=" + nType
		    + " ORDER BY id desc";

		// Occupy "QueryResource"
		final Cursor cursor = database.rawQuery(abfrage, null);

		// loop through all entries
		while (cursor.moveToNext()) {
			colResult.add(new RouteSegment(cursor));
		}

		// close current cursor
		cursor.close();
		return colResult;
	}

	// ---------------------------------------------------------------------------------------------------------------------
	/**
	 * Query für Mitteilungen
	 * 
	 * @param bUnreadOnly
	 *          if (bUnreadOnly) then ONLY unread
	 * @return Vector
	 */
	public Collection getMitteilungen(boolean bUnreadOnly) {
		Collection colResult = new Vector();

		database = getReadableDatabase();

		String abfrage = "SELECT * FROM mitteilung";

		if (bUnreadOnly) {
			abfrage += " WHERE gelesen =0";
		}

		abfrage += " ORDER BY mdate DESC";

		final Cursor cursor = database.rawQuery(abfrage, null);

		// loop through all entries
		while (cursor.moveToNext()) {
			de.norlalin.htd.android.lib.dbobj.Message msg = new de.norlalin.htd.android.lib.dbobj.Message(cursor);
			colResult.add(msg);
		}
		// close current cursor
		cursor.close();

		// return Vector
		return colResult;
	}

	// ---------------------------------------------------------------------------------------------------------------------
	/**
	 * Wrapper für Mitteilungen (Convenience Method)
	 * 
	 * @return Vector
	 */
	public Collection getMitteilungenAll() {
		return getMitteilungen(false);
	}

  /**
   * Return point entries
   *
   * @param nLanId    Points for the corresponding Lan-ID
   * @param cLocation Points for the corresponding city (a dynamic "like('key%')" query will be used!!!)
   * @return Vector
   */
  public Vector getPoints(int nLanId, String cLocation, String cPoint, int nPointType, int nUsage) {
    boolean bAddWhere = true;

    Vector vecResult = new Vector();

    // point types 6 and 0 are not restricted
    if ((nPointType == 6) || (nPointType == 0)) {
      bAddWhere = false;
    }

    // part of the query
    String cQPoint = " AND point like " + DatabaseUtils.sqlEscapeString(cPoint + "%");

    String aktuellerOrt = appContext.getString(R.string.aktueller_Ort);
    // if special string AktuellerOrt requested then discard this criteria
    if (cPoint.compareTo(aktuellerOrt) == 0) {
      cQPoint = ""; // ...exclude point restriction!
    }

    // part of the query
    String cQPointType = "";
    if (bAddWhere) {
      cQPointType = " AND ptyp=" + nPointType + "";
    }

    // The usage filter always applies, also for the unrestricted point types.
    String cQUsage = " AND usage = " + nUsage;

    final String cQuery = "SELECT * FROM points WHERE id_pv = " + nLanId + " AND ort LIKE "
        + DatabaseUtils.sqlEscapeString(cLocation + "%") + cQPoint + cQPointType + cQUsage;

    database = getReadableDatabase();

    // Occupy "QueryResource" and read out records one by one...
    final Cursor cursor = database.rawQuery(cQuery, null);

    // loop through all entries
    if (cursor.moveToFirst()) {
      do {
        final LocationRecord cLocationRecord = new LocationRecord(cursor);
        vecResult.add(cLocationRecord);
      } while (cursor.moveToNext());
    }

    // close current cursor
    cursor.close();
    // return Vector
    return vecResult;
  }

	/**
	 * Stylinginfos für KVP speichern
	 * 
	 * @param nIdKvp
	 *          KVP-ID
	 * @param colorScheme
	 *          Das zu speichernde Styling
	 */
	public void saveStylingInfo(int nIdKvp, ColorScheme colorScheme) {
		Log.i("DBHandler", "saveStylingInfo (" + nIdKvp + ") - start");

		database = getWritableDatabase();

		try {

			// prüfen ob tabelle vorhanden
			if (tableExists(database, "style")) {
				database.execSQL(colorScheme.buildUpdateSql(nIdKvp));
			} else {
				database
				    .execSQL("CREATE TABLE IF NOT EXISTS style(id_kvp integer,name varchar(50),value varchar(50000))");
			}
		} catch (SQLException e) {
			database.execSQL("DROP TABLE IF EXISTS style");
			database
			    .execSQL("CREATE TABLE IF NOT EXISTS style(id_kvp integer,name varchar(50),value varchar(50000))");
		}

		// The map is expected to hold a single entry: an SQL template with ##kvp##, ##name## and
		// ##value## placeholders, mapped to name/value pairs. Each pair produces one statement.
		// The values are substituted as text, so the template must carry any quoting they need.
		HashMap<String, Vector<String[]>> map = colorScheme.buildStyleMap(nIdKvp);
		String base = map.keySet().iterator().next();

		Vector<String[]> values = map.get(base);

		for (int i = 0; i < values.size(); i++) {

			String[] aValue = values.get(i);

			String aSQL = base.replace("##kvp##", "" + nIdKvp);
			aSQL = aSQL.replace("##name##", aValue[0]);
			aSQL = aSQL.replace("##value##", aValue[1]);

			Log.i("DBHandler", "saveStylingInfo (" + nIdKvp + "): " + aSQL);

			database.execSQL(aSQL);
		}

		Log.i("DBHandler", "saveStylingInfo (" + nIdKvp + ") - finished");

	}

  /**
   * Template version for KVP-ID
   *
   * @param idKvp
   *          KVP-ID
   * @param cTemplateVersion
   *          Template Version
   */
  public void setTemplateVersion(int idKvp, String cTemplateVersion) {

    database = getWritableDatabase();

    String cSql = "SELECT * FROM templateVersions WHERE id_kvp=" + idKvp;
    Cursor cursor = database.rawQuery(cSql, null);

    // prepare sql query
    if (cursor.getCount() < 1) {
      cSql = "INSERT INTO templateVersions(id_kvp, version) VALUES (\"" + idKvp + "\", ?)";
    } else {
      cSql = "UPDATE templateVersions SET version = ? WHERE id_kvp = \""
          + idKvp + "\"";
    }


    try {
      database.execSQL(cSql, new Object[] { String.valueOf(cTemplateVersion) });
    } catch (final SQLException e) {
      Log.e("DBHandler", "SQLException in setTemplateVersion");
    }

    cursor.close();

  }

	/**
	 * Bestehende Störungsmeldungen für KVP-ID durch neue ersetzen
	 * 
	 * @param kvpId
	 *          KVP-ID
	 * @param msgs
	 *          Collection (new)
	 */
	public void replaceStoerungen(int kvpId, Collection msgs) {

		try {
			// prepare sql query
			final String cDel = "DELETE FROM stoer WHERE kvp=" + kvpId;
			database = getReadableDatabase();

			try {
				database.execSQL(cDel);
			} catch (Exception e) {
				Log.e("DBHandler", "Problem beim löschen der Störungsmeldungen für KVP: " + kvpId);
			}

			for (Iterator iterator = msgs.iterator(); iterator.hasNext();) {
				Message msg = (Message) iterator.next();

				ContentValues cv = new ContentValues();
				cv.put("kvp", msg.getCount());
				cv.put("dt", msg.getTimestamp().getTimeInMillis());
				cv.put("msg", msg.getTitle());
				cv.put("url", msg.getDescription());

				// An empty or null HTML content is stored as NULL rather than as an empty string.
				if (TextUtils.isEmpty(msg.getCategory())) {
					cv.putNull("html_content");
				} else {
					cv.put("html_content", msg.getCategory());
				}

				database.insert("stoer", null, cv);
			}

		} catch (final SQLException e) {
			Log.e("DBHandler", "SQLException in updateStoerungen");
		}

	}

  /**
   * Löschen der Tarifdaten einer KVB-Region samt zugehöriger Tabellen, Dokumente, Templates und Logo
   *
   * @param nId
   *            (int) Identifier der jeweiligen KVB-Region
   * @param deleteFavorites
   *            true, falls auch die Favoriten der Region gelöscht werden sollen
   */
  @SuppressLint("DefaultLocale")
  public void deleteTarif(int nId, boolean deleteFavorites) {

    final ArrayList<String> aSqlList = new ArrayList<>();

    // prepare sql query
    database = getWritableDatabase();

    // delete region
    clearTarifXmlData("tarife", nId);

    // delete zeilentarifplan
    String cSql = "SELECT name FROM sqlite_master" +
        " WHERE type='table' AND name like '" + nId + "%' AND name NOT GLOB ?";

    try {
      final Cursor cursor = database.rawQuery(cSql, new String[] { nId + "[0-9]*" });

      if (cursor.getCount() > 0) {

        // cleanup all (if any) zeilentarifplan tables
        while (cursor.moveToNext()) {
          try {
            String cTable = cursor.getString(cursor.getColumnIndex("name"));
            cSql = "DROP TABLE IF EXISTS '" + cTable + "'";
            database.execSQL(cSql);
          } catch (final SQLException e) {
            Log.e("DBHandler", "SQLException in deleteTarifData (2). ", e);
          }
        }
      }
      cursor.close();
    } catch (final SQLException e) {
      Log.e("DBHandler", "SQLException in deleteTarif");
    }

    // delete documents (if any)
    cSql = "SELECT * FROM docs WHERE kvp = " + nId;

    try {
      final Cursor cursor = database.rawQuery(cSql, null);

      if (cursor.getCount() > 0) {

        // cleanup all (if any) document files
        while (cursor.moveToNext()) {
          Document2 document = new Document2(cursor);
          FileUtil.deleteStoredFile(AppController.getContext(), document.buildFileName());
        }
      }
      cursor.close();
    } catch (final SQLException e) {
      Log.e("DBHandler", "SQLException in deleteDocuments");
    } catch (Exception ignored) {
    }

    // With five-digit padding, id 42 gives the prefix "template_00042_" and the logo file
    // "logo_00042.png".
    String docFileNamePrefix = "template_" + GlobalUtil.formatPadded(nId, 5) + "_";
    FileUtil.deleteFilesWithPrefix(AppController.getContext(), docFileNamePrefix);

    String logoFileName = "logo_" + GlobalUtil.formatPadded(nId, 5) + ".png";
    FileUtil.deleteStoredFile(AppController.getContext(), logoFileName);

    aSqlList.add("DELETE FROM auskunftanfrage WHERE id_kvp = " + nId);
    aSqlList.add("DELETE FROM docs WHERE kvp = " + nId);

    if (deleteFavorites) {
      aSqlList.add("DELETE FROM favoriten WHERE id_kvp = " + nId);
    }

    for (String aSql : aSqlList) {

      try {
        database.execSQL(aSql);

      } catch (final SQLException e) {
        Log.e("DBHandler", "SQLException when executing '" + aSql + "' in deleteTarifData");

      }
    }
  }
	// ---------------------------------------------------------------------------------------------------------------------
	/**
	 * Löschen von RouteSegments aus der Tabelle auskunftanfrage
	 * 
	 * @param routeSegment
	 *          (Data Transfer Object)
	 */
	public void deleteAuskunftanfrage(RouteSegment routeSegment) {
		database = getWritableDatabase();
		String cSql = "DELETE FROM auskunftanfrage WHERE id_kvp=" + routeSegment.getIdKvp()
		    + " AND typ=" + routeSegment.getType() + " AND xml_data="
		    + DatabaseUtils.sqlEscapeString(routeSegment.getXmlData());

		database.execSQL(cSql);
		database.close();

	}

	// -------------------------------------------------------------------------------------------------------------------
	/**
	 * Insert einer Mitteilung
	 * 
	 * @param title
	 *          Die zu speichernde Mitteilung
	 */
	public void insertMitteilung(de.norlalin.htd.android.lib.dbobj.Message title) {
		database = getWritableDatabase();

		String cSql = "INSERT INTO mitteilung(title, msg, mdate, gelesen) VALUES ("
		    + DatabaseUtils.sqlEscapeString(title.getTitle()) + ","
		    + DatabaseUtils.sqlEscapeString(title.getStatus()) + "," + title.getOrderDate().getTime() + ", 0)";

		try {
			database.execSQL(cSql);
		} catch (final SQLException e) {
			Log.e("DBHandler", "SQLException in insertMitteilung");
		}
	}

	// -------------------------------------------------------------------------------------------------------------------
	/**
	 * Löscht den Datenbankeintrag eines Dokuments
	 * 
	 * @param document
	 *          Das zu löschende Dokument
	 */
	public void deleteDocument(Document2 document) {

		// delete document-db-entry
		database = getWritableDatabase();
		String cSql = "DELETE FROM docs WHERE id = " + document.getTicketId();

		try {
			database.execSQL(cSql);
		} catch (final SQLException e) {
			Log.e("DBHandler", "SQLException in deletePlan");
		}

	}

	// ---------------------------------------------------------------------------------------------------------------------
	/**
	 * Liefert die gespeicherten Dokumente einer KVP, sortiert nach Name
	 */
	public Vector getDocuments(int idKvp) {
		final Vector vecResult = new Vector();

		// create query expression
		database = getReadableDatabase();
		final String abfrage = "SELECT * FROM docs WHERE kvp=" + idKvp + " ORDER BY docname asc";

		// Occupy "QueryResource"
		final Cursor cursor = database.rawQuery(abfrage, null);

		// loop through all entries
		while (cursor.moveToNext()) {
			Document2 document = new Document2(cursor);

			// Dokumente mit Namenspräfix "00" werden hier nicht geliefert
			if (!document.getRawName().startsWith("00")) {
				// add document
				vecResult.add(document);
			}
		}

		// close current cursor
		cursor.close();

		// return Vector
		return vecResult;
	}

	/**
	 * Speichert ein neues Document (Plan, Dokument, Zeilentarifposition, etc.).
	 *
	 * @param document
	 *          [id, kvp, docName, docType, docDate]
	 * @param bStrategy
	 *          true, falls ein bestehender Eintrag aktualisiert werden soll
	 */
	public void storeDocument(Document2 document, boolean bStrategy) {

		database = getWritableDatabase();

		Calendar cal = Calendar.getInstance();
		cal.setTime(document.getPurchaseDate());

		String pubDate = DateUtil.formatXmlDateTime(cal);

		database = getWritableDatabase();

		// check if document entry already exists
		String cCriteria = "SELECT * FROM docs WHERE kvp = " + document.getKvpId()
		    + " AND docname = ? AND doctype = ?";
		Cursor cursor = database.rawQuery(cCriteria,
		    new String[] { String.valueOf(document.getRawName()), String.valueOf(document.getExtension()) });

		String cSql = "";
		Object[] aArgs = new Object[0];
		if (cursor.getCount() < 1) { // insert new document

			cSql = "INSERT INTO docs(kvp, docname, doctype, docdate) VALUES (" + document.getKvpId() + ","
			    + DatabaseUtils.sqlEscapeString(document.getRawName()) + ","
			    + DatabaseUtils.sqlEscapeString(document.getExtension()) + "," + DatabaseUtils.sqlEscapeString(pubDate)
			    + ")";

		} else if (bStrategy) {

			cSql = "UPDATE docs SET docdate = ?"
			    + " WHERE kvp = " + document.getKvpId() + " AND docname = ? AND doctype = ?";
			aArgs = new Object[] { String.valueOf(pubDate), String.valueOf(document.getRawName()),
			    String.valueOf(document.getExtension()) };
		}

		try {
			if (cSql.length() > 0) {
				database.execSQL(cSql, aArgs);
			}

		} catch (final SQLException e) {
			Log.e("DBHandler", "SQLException in insertPlan");
		}

	}

	/**
	 * Speichern von Points
	 * 
	 * @param locationRecord
	 *          Die LocationRecord-Instanz "ort" und "point" string
	 */
	public void storePoint(LocationRecord locationRecord) {
		database = getWritableDatabase();
		// check if table contains entries
		final String cCriteria = "SELECT id FROM points WHERE ort = ? AND point = ? AND id_pv = "
		    + locationRecord.getPv() + " AND ptyp =\""
		    + locationRecord.getType() + "\" AND usage = " + locationRecord.getUsage() + "";
		final Cursor cursor = database.rawQuery(cCriteria,
		    new String[] { locationRecord.getOrt().toString(), locationRecord.getName().toString() });

		// if not set up new entry
		if (cursor.getCount() < 1) {
			final String cSql = "INSERT INTO points(id_pv, ort, point, ptyp, nr, extid, usage, dtime) VALUES ("
			    + locationRecord.getPv() + ", "
			    + DatabaseUtils.sqlEscapeString(locationRecord.getOrt()) + ", "
			    + DatabaseUtils.sqlEscapeString(locationRecord.getName()) + ", " + locationRecord.getType()
			    + ", " + DatabaseUtils.sqlEscapeString(locationRecord.getNr()) + ", "
			    + DatabaseUtils.sqlEscapeString(locationRecord.getDescription()) + ", " + locationRecord.getUsage() + ", "
			    + new Date().getTime() + ")";
			try {
				database.execSQL(cSql);
			} catch (final SQLException e) {
				Log.e("DBHandler", "SQLException in storePoint");
			}
		}
		cursor.close();
	}

	/**
	 * Liest die Informationen aus der Tarifinfo Tabelle
	 * 
	 * @param nId
	 *          (int) Identifier der jeweiligen KVB-Region
	 * @return Datensatz der korrespondierenden KVB-Region oder null
	 */
	public KvpRecord getTarif(int nId) {
		KvpRecord resTarifInfo = null;
		database = getReadableDatabase();
		final String cDynamicQuery = "SELECT * FROM tarife WHERE id_kvp = " + nId;

		final Cursor cursor = database.rawQuery(cDynamicQuery, null);

		if (cursor.moveToFirst()) {
			resTarifInfo = new KvpRecord(cursor);
		}

		// close cursor
		cursor.close();
		// return resulting value
		return resTarifInfo;
	}

	/**
	 * Speichert einen Konfigurationseintrag (insert oder update)
	 * 
	 * @param key
	 *          Der Key
	 * @param value
	 *          Der Value
	 */
	public void setConfigItem(String key, String value) {

		// update (if necessary) key/value pair
		database = getWritableDatabase();
		final String cCriteria = "SELECT * FROM config WHERE name=?";
		final Cursor cursor = database.rawQuery(cCriteria, new String[] { String.valueOf(key) });

		// prepare sql query
		String cSql = "";
		Object[] aArgs;
		if (cursor.getCount() < 1) { // then insert
			cSql = "INSERT INTO config(name, value) VALUES (?, ?)";
			aArgs = new Object[] { String.valueOf(key), String.valueOf(value) };
		} else { // update
			cSql = "UPDATE config SET value = ? WHERE name = ?";
			aArgs = new Object[] { String.valueOf(value), String.valueOf(key) };
		}
		try {
			database.execSQL(cSql, aArgs);
		} catch (final SQLException e) {
			Log.e("DBHandler", "SQLException in setConfigItem");
		}
		cursor.close();
	}

	/**
	 * Speichern der Wortliste
	 * 
	 * @param cNameOfWortliste
	 *          Name der Wortlisten-Tabelle
	 * @param words
	 *          Die zu speichernden Wörter
	 */
	public void storeWortlistEntries(String cNameOfWortliste, Vector words) {

		database = getWritableDatabase();

		// Iterator...
		final Iterator iterator = words.iterator();

		database.beginTransaction();
		try {
			// iterator-loop...
			while (iterator.hasNext()) {
				final String cWortEntry = (String) iterator.next();

				// add row...
				final String cSql = "INSERT OR IGNORE INTO  \"" + cNameOfWortliste + "\"" + " (" + "name"
				    + ") VALUES (?)";
				database.execSQL(cSql, new Object[] { String.valueOf(cWortEntry) });
			}

		} catch (final SQLException e) {
			Log.e("DBHandler", "SQLException in storeWortlistEntry"); // Verursacht von UNIQUE
		}

		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/**
	 * Entfernt den Barcode abgelaufener Berechtigungen
	 * 
	 * @param heute
	 *          Referenzzeitpunkt für Ablaufprüfung
	 */
	public void deleteExpiredBerechtigungen(Calendar heute) {
		Log.d("DBHandler", "Systemzeit: " + DateUtil.formatDateTime(heute));

		Vector vNeedsBarcode = new Vector();

		// Stichzeitpunkt: Referenzzeitpunkt minus 3 Stunden
		long lGueltigkeitsende = heute.getTimeInMillis() - (3 * 60 * 60 * 1000);
		Calendar lGueltigkeitsendeCal = Calendar.getInstance();
		lGueltigkeitsendeCal.setTimeInMillis(lGueltigkeitsende);
		Log.d("DBHandler", "Stichzeitpunkt: " + DateUtil.formatDateTime(lGueltigkeitsendeCal));

		database = getWritableDatabase();
		// get all records containing a barcode
		final Cursor cursor = database.rawQuery("SELECT * FROM berechtigung WHERE barcode != \"\" ORDER BY gueltigEnde DESC", null);

		// loop thru all the barcode records
		if (cursor.moveToFirst()) {
			do {
				String endeTimeStamp = cursor.getString(cursor.getColumnIndex("gueltigEnde"));
				// gueltigEnde must be parseable by DateUtil.parseXmlDate; the result is used
				// without a null check.
				Calendar aCalStorniert = DateUtil.parseXmlDate(endeTimeStamp);

				Log.d("DBHandler", "Ablaufdatum Ticket: " + DateUtil.formatDateTime(aCalStorniert));

				// Prüfung des Gültigkeitsendes gegen den Stichzeitpunkt
				if (aCalStorniert.getTimeInMillis() < lGueltigkeitsende) {
					Log.d("DBHandler", "Ticket sollte gelöscht werden.");
					// Gültigkeit abgelaufen; Barcode löschen
					vNeedsBarcode.add(cursor.getString(cursor.getColumnIndex("ticketId")));
				} else {
					Log.d("DBHandler", "Ticket darf NICHT gelöscht werden.");
				}
			} while (cursor.moveToNext());
		}

		// close cursor
		cursor.close();


		for (Iterator iterator = vNeedsBarcode.iterator(); iterator.hasNext();) {
			String aTicketId = (String) iterator.next();
			clearBarcode(aTicketId);
		}

	}

	/**
	 * A version change in the entry's category, other than "0", resets xml_data to empty, which
	 * makes countTarife no longer count the region until its data is stored again. Otherwise only
	 * reg_url and lists are refreshed. New ids are inserted with empty xml_data.
	 */
	public void updateTarife(Vector vec) {
		database = getWritableDatabase();

		for (int i = 0; i < vec.size(); ++i) {
			final String cCriteria = "SELECT * FROM tarife WHERE id_kvp = " + ((TicketEntry) vec.get(i)).getCount();
			final Cursor cursor = database.rawQuery(cCriteria, null);
			final TicketEntry entry = (TicketEntry) vec.get(i);
			String cSql = "";
			Object[] aArgs;
			if (cursor.moveToFirst()) {
				String cVer = cursor.getString(cursor.getColumnIndex("ver"));
				if ((entry.getCategory().compareTo(cVer) != 0) && (entry.getCategory().compareTo("0") != 0)) { // Updatefall
					cSql = "UPDATE tarife SET name = ?, ver = ?, reg_url = ?, is_external = ?, assortmentDescr = ?"
					    + ", xml_data = \"\", lists = ? WHERE id_kvp = " + entry.getCount();
					aArgs = new Object[] { String.valueOf(entry.getTitle()), String.valueOf(entry.getCategory()),
					    String.valueOf(entry.getTitle2()), String.valueOf(entry.getActiveString()),
					    String.valueOf(entry.getExtra()), String.valueOf(entry.getItemsRaw()) };
				} else {
					cSql = "UPDATE tarife SET reg_url = ?, lists = ? WHERE id_kvp = "
					    + entry.getCount();
					aArgs = new Object[] { String.valueOf(entry.getTitle2()), String.valueOf(entry.getItemsRaw()) };
				}
			} else {
				cSql = "INSERT INTO tarife(id_kvp, name, ver, reg_url, is_external, assortmentDescr, xml_data, lists) VALUES ("
				    + entry.getCount()
				    + ", ?, ?, ?, ?, ?, \"\", ?)";
				aArgs = new Object[] { String.valueOf(entry.getTitle()), String.valueOf(entry.getCategory()),
				    String.valueOf(entry.getTitle2()), String.valueOf(entry.getActiveString()),
				    String.valueOf(entry.getExtra()), String.valueOf(entry.getItemsRaw()) };
			}

			if (cSql.length() > 0) {

				try {
					database.execSQL(cSql, aArgs);
				} catch (final SQLException e) {
					Log.e("DBHandler", "SQLException in updateTMs");
				}
			}

			cursor.close();
		}

	}

	/**
	 * storeBerechtigung
	 *
	 * @param ticket
	 *          (Meta-Model Berechtigung)
	 *
	 * @return true, falls insert/update erfolgreich, sonst false
	 */
	public boolean storeBerechtigung(Ticket2 ticket) {

    Log.i("DBHandler", "Store Berechtigung: " + ticket.toString());

    database = getWritableDatabase();

    boolean result = true;

    final String cTickId = "SELECT ticketId FROM berechtigung WHERE ticketId = ?";
    final Cursor cursor = database.rawQuery(cTickId, new String[] { String.valueOf(ticket.getTicketId()) });

    String cSql = "";
    Object[] aArgs;
    // String.valueOf turns a null field into the text "null", so null getters are stored as that
    // text and not as SQL NULL.
    if (cursor.moveToFirst()) { // update
      cSql = " UPDATE berechtigung" +
          " SET id_kvp = " + ticket.getIdKvp() +
          ", id_pv = " + ticket.getIdPv() +
          ", sicherheitsMerkmal = ?" +
          ", preis = ?, beschreibung = ?" +
          ", barcode = ?, gueltigBeginn = ?, gueltigEnde = ?, stornoEnde = ?, favorit = ?" +
          ", tarifinfo = ?, logo = ?, credentials01 = ?, credentials02 = ?, credentials03 = ?" +
          ", kontrolGrafik = ?, external = ?, user = ?, komfort = ?, quality = ?, area = ?, time = ?" +
          ", ident = ?, fromValue = ?, fromHstId = ?, needFromTo = ?, fromHst = ?" +
          ", startZoneId = ?, zielZoneId = ?, kaufZeitpunkt = ?" +
          " WHERE ticketId = ?";
      aArgs = new Object[] {
          String.valueOf(ticket.getSecurityFeature()), String.valueOf(ticket.getPrice()),
          String.valueOf(ticket.getDescription()), String.valueOf(ticket.getBarcode()),
          String.valueOf(ticket.getValidFrom()), String.valueOf(ticket.getValidTo()),
          String.valueOf(ticket.getCancelEnd()), String.valueOf(ticket.getDisplayText()),
          String.valueOf(ticket.getTariffInfo()), String.valueOf(ticket.getLogo()),
          String.valueOf(ticket.getCredentials1()), String.valueOf(ticket.getCredentials2()),
          String.valueOf(ticket.getCredentials3()), String.valueOf(ticket.getControlGraphic()),
          String.valueOf(ticket.getExternalFlag()), String.valueOf(ticket.getUserType()),
          String.valueOf(ticket.getComfort()), String.valueOf(ticket.getQuality()),
          String.valueOf(ticket.getArea()), String.valueOf(ticket.getTime()),
          String.valueOf(ticket.getVehiclePlate()), String.valueOf(ticket.getFromValue()),
          String.valueOf(ticket.getFromStopId()), String.valueOf(ticket.getNeedFromTo()),
          String.valueOf(ticket.getFromStop()), String.valueOf(ticket.getStartZone()),
          String.valueOf(ticket.getDestZone()), String.valueOf(ticket.getPurchaseTime()),
          String.valueOf(ticket.getTicketId()) };
    } else {// insert
      cSql = "INSERT INTO berechtigung(id_kvp, id_pv, ticketId" +
          ", sicherheitsMerkmal, beschreibung, preis, barcode" +
          ", gueltigBeginn, gueltigEnde, stornoEnde, favorit" +
          ", tarifinfo" +
          ", logo" +
          ", credentials01, credentials02, credentials03" +
          ", kontrolGrafik, external" +
          ", status, user, komfort, quality" +
          ", area, time, ident, fromValue" +
          ", fromHstId, needFromTo, fromHst" +
          ", startZoneId, zielZoneId, kaufZeitpunkt" +
          ") VALUES (" +
          ticket.getIdKvp() + ", " + ticket.getIdPv() + ", ?" +
          ", ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?" +
          ", ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
      aArgs = new Object[] {
          String.valueOf(ticket.getTicketId()),
          String.valueOf(ticket.getSecurityFeature()), String.valueOf(ticket.getDescription()),
          String.valueOf(ticket.getPrice()), String.valueOf(ticket.getBarcode()),
          String.valueOf(ticket.getValidFrom()), String.valueOf(ticket.getValidTo()),
          String.valueOf(ticket.getCancelEnd()), String.valueOf(ticket.getDisplayText()),
          String.valueOf(ticket.getTariffInfo()), String.valueOf(ticket.getLogo()),
          String.valueOf(ticket.getCredentials1()), String.valueOf(ticket.getCredentials2()),
          String.valueOf(ticket.getCredentials3()), String.valueOf(ticket.getControlGraphic()),
          String.valueOf(ticket.getExternalFlag()), String.valueOf(ticket.getStatus()),
          String.valueOf(ticket.getUserType()), String.valueOf(ticket.getComfort()),
          String.valueOf(ticket.getQuality()), String.valueOf(ticket.getArea()),
          String.valueOf(ticket.getTime()), String.valueOf(ticket.getVehiclePlate()),
          String.valueOf(ticket.getFromValue()), String.valueOf(ticket.getFromStopId()),
          String.valueOf(ticket.getNeedFromTo()), String.valueOf(ticket.getFromStop()),
          String.valueOf(ticket.getStartZone()), String.valueOf(ticket.getDestZone()),
          String.valueOf(ticket.getPurchaseTime()) };
    }

    try {
      database.execSQL(cSql, aArgs);
    } catch (final SQLException e) {
      result = false;
      Log.e("DBHandler", "SQLException in storeBerechtigung");
    }
    cursor.close();

		return result;
	}

	// ---------------------------------------------------------------------------------------------------------------------
	/**
	 * Check, ob der übergebene Favorit bereits existiert.
	 * 
	 * @param prefavorit
	 *          Der Favorit der geprüft werden soll
	 * @return true, falls der Favorit bereits existiert, sonst false
	 */
	public boolean favoritExists(TicketProduct prefavorit) {

		database = getWritableDatabase();
		TicketProduct favorit = prefavorit;

		String cTickId = "SELECT id FROM favoriten WHERE id = " + (favorit.getLevel());
		String[] aArgs = null;
		/*
		 * Ohne Id (-1) wird über Anzeigename, KVP und Typ gesucht (Typ 1 zusätzlich über die XML-Daten).
		 */
		if (favorit.getLevel() == -1) {
      switch (favorit.getType()) {
      case 2:
      case 4:
        cTickId = "SELECT id FROM favoriten WHERE disp_name = ?"
            + " AND id_kvp = " + favorit.getIdKvp() + " AND typ = " + favorit.getType();
        aArgs = new String[] { String.valueOf(favorit.getName()) };
        break;

      case 1:
        cTickId = "SELECT id FROM favoriten WHERE disp_name = ?"
            + " AND id_kvp = " + favorit.getIdKvp() + " AND typ = " + favorit.getType()
            + " AND xml_data = ?";
        aArgs = new String[] { String.valueOf(favorit.getName()), String.valueOf(favorit.getXmlData()) };
        break;
			}
		}
		final Cursor cursor = database.rawQuery(cTickId, aArgs);
		boolean result = (cursor.moveToFirst()) ? true : false;
		cursor.close();

		return result;

	}

	public boolean isBerechtigungenUnchanged(Map newTicketIds) {
		boolean result = false;

		Map myTickets = new HashMap();

		database = getReadableDatabase();

		try {
			final Cursor cursor = database.rawQuery("SELECT * FROM berechtigung", null);

			// loop thru all the records
			while (cursor.moveToNext()) {
				Ticket2 bt = new Ticket2(cursor);
				if (bt.isStandalone()) {
					return false;
				} else {
					myTickets.put(bt.getTicketId(), bt.getStatus());
				}
			}

			// close cursor
			cursor.close();

			// compare contents...

			if (myTickets.size() != newTicketIds.size()) {
				return false;
			}

			for (Iterator iterator = myTickets.keySet().iterator(); iterator.hasNext();) {
				String aId = (String) iterator.next();
				if (!newTicketIds.containsKey(aId)) { // new list is missing an id that is in the stored list
					return false;
				}

				String myStatus = (String) myTickets.get(aId);
				Object status = newTicketIds.get(aId);
				if (!myStatus.equals(status)) { // new status does not match old status for same id
					return false;
				}
			}

			// ids OK, number of ids is OK and status is OK
			result = true;

		} catch (Exception e) {
			Log.e("DBHandler", "Exception caught!");
		}

		return result;
	}

  /**
   * Datenbank komplett löschen und leer neu anlegen
   */
  public void resetDatabase() {
    // The file is deleted and then recreated empty, so it exists but has no tables and version 0.
    // Clearing instance makes the next getInstance build a new helper, whose first open then runs
    // onCreate on that empty file. appContext is cleared as well, so nothing of this instance may
    // use it after this call.
    appContext.deleteDatabase(DATABASE_NAME);
    appContext.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null).close();
    instance = null;
    appContext = null;
  }

  /**
   * Tarif Info der korrespondierenden KVBID speichern.
   *
   * @param nIdKvp
   *          KVBID
   * @param cXmlTarif
   *          Kompletter XML-String
   */
  public void storeTarif(int nIdKvp, String cXmlTarif) {
    database = getWritableDatabase();

    // update config name and version
    ConfigManager config = ConfigManager.getInstance(appContext);

    // prepare sql query
    final String cInsertOrUpdate = "SELECT id_kvp FROM tarife WHERE id_kvp = " + nIdKvp;
    final Cursor cursor = database.rawQuery(cInsertOrUpdate, null);

    String cSql;
    if (cursor.getCount() < 1) { // insert...
      cSql = "INSERT INTO tarife(id_kvp, name, ver, xml_data) VALUES (" + nIdKvp + ", ?, ?, "
          + DatabaseUtils.sqlEscapeString(cXmlTarif) + ")";
    } else { // ...or update
      cSql = "UPDATE tarife SET name = ?, ver = ?, xml_data = "
          + DatabaseUtils.sqlEscapeString(cXmlTarif) + " " + "WHERE id_kvp = "
          + nIdKvp;

    }
    try {

      database.execSQL(cSql, new Object[] { String.valueOf(config.getConfigName()),
          String.valueOf(config.getConfigVersion()) });

    } catch (final SQLException e) {
      Log.e("DBHandler", "SQLException in storeTarif: ", e);

    } finally {// close cursor
      cursor.close();
    }
  }

  /**
   * Documents: Flags für neue, geänderte und gelöschte Dokumente setzen
   *
   * @param nIdKvp
   *            KVPID
   * @param documents
   *            Vorliegende Documents bezgl. der kvbid
   */
  public void updateDocumentFlags(int nIdKvp, Collection documents) {
    // load all stored documents
    Vector vecExistingDocuments = this.getDocuments(nIdKvp);

    if (vecExistingDocuments.size() == 0) { // first time, so iterate through all documents & set/save flag
      for (Iterator iterator = documents.iterator(); iterator.hasNext();) {
        Document2 doc = (Document2) iterator.next();
        doc.saveForced();
      }
    } else { // ...set "new" flag where appropriate

      for (Iterator iterator = vecExistingDocuments.iterator(); iterator.hasNext();) {
        // get stored document instance
        Document2 docStored = (Document2) iterator.next();

        boolean bExistsOnServer = false;
        // iterate through documents on server to find current file name
        for (Iterator iterator2 = documents.iterator(); iterator2.hasNext();) {

          Document2 docServer = (Document2) iterator2.next();

          if (docStored.getRawName().compareTo(docServer.getRawName()) == 0
              && docStored.getExtension().compareTo(docServer.getExtension()) == 0) {
            // document found - exists on server & is stored yet!
            bExistsOnServer = true;

            // if time stamp has changed then save new date and flags
            if (docStored.getPurchaseDate().getTime() < docServer.getPurchaseDate().getTime()) {

              docStored.persistAndNotify(false);

            }

            // A document may be found only once
            break;
          }
        }

        if (!bExistsOnServer) { // document has been deleted on server...

          docStored.persistAndNotify(true);

        }
      }

      // store new documents without overwriting already stored ones
      if (!documents.isEmpty()) {

        for (Iterator iterator = documents.iterator(); iterator.hasNext();) {
          Document2 doc = (Document2) iterator.next();
          this.storeDocument(doc, false);
        }
      }
    }
  }

  /**
   * Speichert eine Auskunftsanfrage (ein gleicher vorhandener Eintrag wird zuvor entfernt)
   *
   * @param routeSegment
   *            (DTO)
   */
  public void storeAuskunftanfrage(RouteSegment routeSegment) {

    // vorherigen gleichen Eintrag entfernen
    deleteAuskunftanfrage(routeSegment);

    // Bereiten INSERT_QUERY vor ...
    database = getWritableDatabase();
    final String cSql = "INSERT INTO auskunftanfrage(id_kvp, typ, xml_data) VALUES (" + routeSegment.getIdKvp() + ","
        + routeSegment.getType() + ","
        + DatabaseUtils.sqlEscapeString(routeSegment.getXmlData()) + ")";

    try {
      database.execSQL(cSql);
    } catch (final SQLException e) {
      Log.e("DBHandler", "SQLException in storeAuskunftAnfrage");
    }
    // ...und Connection schließen

    database.close();
  }

  public void createWortlistTable(String cNameOfWortliste) {
    database = getWritableDatabase();
    database.execSQL("CREATE TABLE IF NOT EXISTS \"" + cNameOfWortliste +
        "\" (id INTEGER PRIMARY KEY AUTOINCREMENT, name varchar(100) UNIQUE)");
  }

  /**
   * Speichern eines Eintrags der Wortliste
   *
   * @param cNameOfWortliste
   *            Ziel Wortliste
   * @param cEntry
   *            Entry Name
   */
  public void storeWortlistEntry(String cNameOfWortliste, String cEntry) {

    String cTable = cNameOfWortliste;
    database = getReadableDatabase();

    if (!tableExists(database, cTable)) {
      createWortlistTable(cTable);
    }

    database = getWritableDatabase();

    final String[] aArgs = new String[] { String.valueOf(cEntry) };
    final String cCriteria = "SELECT * FROM \"" + cTable + "\""
        + " WHERE " + "name" + " = ?";
    final Cursor cursor = database.rawQuery(cCriteria, aArgs);

    // prepare sql query
    String cSql;
    if (cursor.getCount() < 1) { // no rows...
      cSql = "INSERT INTO  \"" + cNameOfWortliste + "\""
          + " (" + "name" + ") VALUES (?)";
    } else { // row exists... the select statement is executed again
      cSql = cCriteria;
    }
    try {
      database.execSQL(cSql, aArgs);
    } catch (final SQLException e) {
      Log.e("DBHandler", "SQLException in storeWortlistEntry"); // Verursacht von UNIQUE
    }
    cursor.close();
  }

  /**
   * Speichert oder aktualisiert einen Favoriten
   *
   * @param favorit
   *            Der zu speichernde Favorit
   * @return true, falls ein neuer Eintrag angelegt wurde, sonst false
   */
  public boolean storeFavorit(TicketProduct favorit) {

    database = getWritableDatabase();

    String cTickId = "SELECT id FROM favoriten WHERE id = " + favorit.getLevel();
    String[] aArgs = null;

    if (favorit.getLevel() == -1) {
      switch (favorit.getType()) {
      case 1:
        cTickId = "SELECT id FROM favoriten WHERE disp_name = ?"
            + " AND id_kvp = " + favorit.getIdKvp() + " AND typ = " + favorit.getType()
            + " AND xml_data = ?";
        aArgs = new String[] { String.valueOf(favorit.getName()), String.valueOf(favorit.getXmlData()) };
        break;

      case 2:
      case 4:
        cTickId = "SELECT id FROM favoriten WHERE disp_name = ?"
            + " AND id_kvp = " + favorit.getIdKvp() + " AND typ = " + favorit.getType();
        aArgs = new String[] { String.valueOf(favorit.getName()) };
        break;

      default:
        break;
      }
    }

    final Cursor cursor = database.rawQuery(cTickId, aArgs);

    String cSql;
    boolean result;
    if (cursor.moveToFirst()) { // update
      cSql = "UPDATE favoriten SET xml_data = " + DatabaseUtils.sqlEscapeString(favorit.getXmlData())
          + ", beschreibung = " + DatabaseUtils.sqlEscapeString(favorit.getDescription())
          + ", ver = " + DatabaseUtils.sqlEscapeString(favorit.getVersion())
          + ", id_kvp = " + favorit.getIdKvp() + ", typ = " + favorit.getType()
          + ", disp_name = " + DatabaseUtils.sqlEscapeString(favorit.getName())
          + " WHERE id = " + cursor.getInt(cursor.getColumnIndex("id"));
      result = false;
    } else { // insert
      cSql = favorit.buildInsertSql("favoriten");
      result = true;
    }

    try {
      database.execSQL(cSql);
    } catch (final SQLException e) {
      Log.e("DBHandler", "SQLException in storeFavorit");
      result = false;
    }
    cursor.close();

    return result;
  }

  /**
   * Aktualisiert den Gelesen-Status einer Mitteilung
   *
   * @param title
   *            Die Mitteilung
   * @return cResult (boolean)
   */
  public boolean updateMitteilung(de.norlalin.htd.android.lib.dbobj.Message title) {

    boolean cResult = true;

    database = getWritableDatabase();

    final String cSql = "UPDATE mitteilung" +
        " SET gelesen = " + ((title.isSelected()) ? 1 : 0) +
        " WHERE id = " + title.getOrderId();
    try {
      database.execSQL(cSql);
    } catch (final SQLException e) {
      cResult = false;
      Log.e("DBHandler", "SQLException in updateMitteilung");
    }
    return cResult;
  }

  /**
   * Liest aus der Datenbank eine Berechtigung.
   *
   * @param nId
   *            Ticket-Id
   * @return die Berechtigung oder null
   */
  public Ticket2 getBerechtigung(String nId) {
    Ticket2 resTicket = null;

    // prepare database
    database = getReadableDatabase();

    // prepare query
    final String cQuery = "SELECT * FROM berechtigung WHERE ticketId = ?";

    Cursor cursor = database.rawQuery(cQuery, new String[] { String.valueOf(nId) });

    if (cursor.moveToFirst()) {
      resTicket = new Ticket2(cursor);
    }

    // close curser
    cursor.close();
    // return resulting value
    return resTicket;
  }

  /**
   * Laden des Stylings für KVP-ID
   *
   * @param nIdKvp
   *            KVP-ID
   * @return ColorScheme (we assume dummy if no "style" table exists or is empty)
   */
  public ColorScheme loadStylingInfo(int nIdKvp) {

    Cursor cursor = null;
    ColorScheme scheme = new ColorScheme();

    database = getWritableDatabase();
    final String cSelect = scheme.buildSelectSql(nIdKvp);

    try {
      // fill colorScheme
      cursor = database.rawQuery(cSelect, null);
      scheme.loadFromCursor(cursor);

    } catch (Exception e) { // treat exceptions as if table does not exist

      if (tableExists(database, "style")) {
        database.execSQL("DROP TABLE IF EXISTS style");
      }

      database
          .execSQL("CREATE TABLE IF NOT EXISTS style(id_kvp integer,name varchar(50),value varchar(50000))");

      // in case the table did not exist before reset the colorScheme to default values
      scheme = new ColorScheme();

    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return scheme;
  }

  /**
   * Wortliste
   *
   * @param nIdKvp
   *            idkvp
   * @param cExtension
   *            Suffix des Tabellennamens
   * @return Liste mit Wörtern, null falls die Tabelle nicht existiert
   */
  public List getWortlistEntries(int nIdKvp, String cExtension) {
    Vector<String> vResult = null;
    database = getReadableDatabase();

    String cNameOfWortliste = nIdKvp + cExtension;

    if (tableExists(database, cNameOfWortliste)) {
      vResult = new Vector<String>();
      final String abfrage = "SELECT * FROM  \"" + cNameOfWortliste + "\"";
      final Cursor cursor = database.rawQuery(abfrage, null);
      if (cursor.moveToFirst()) {
        do {
          String cResult = cursor.getString(cursor.getColumnIndex("name"));
          vResult.add(cResult);
        } while (cursor.moveToNext());
      }
      cursor.close(); // close current cursor
    }

    return vResult;
  }

  /*
   * Liefert alle gespeicherten Tarife, sortiert nach Name
   */
  public Vector getTarife() {
    final Vector resultVector = new Vector();

    // prepare database
    database = getReadableDatabase();

    final Cursor cursor = database.rawQuery("SELECT * FROM tarife ORDER BY name", null);

    resultVector.ensureCapacity(cursor.getCount());

    if (cursor.moveToFirst()) {
      do {
        try {

          KvpRecord tarifeRecord = new KvpRecord(cursor);
          TicketEntry entry = new TicketEntry(tarifeRecord);
          resultVector.add(entry);

        } catch (Exception e) {
          Log.e("DBHandler", e.getMessage());
        }
      } while (cursor.move(1));
    }

    cursor.close();
    // return entries
    return resultVector;
  }

  /**
   * Löscht einen Entry der Favoritentabelle
   *
   * @param favorit
   *            Auf diesen Entry kommt es an (id field)
   */
  public void removeFavorit(TicketProduct favorit) {
    deleteFavorit(favorit.getLevel());
  }

  /**
   * Löscht eine bestehende Mitteilung
   *
   * @param title
   *            Die Mitteilung
   */
  public boolean deleteMitteilung(de.norlalin.htd.android.lib.dbobj.Message title) {

    boolean bResult = true;

    database = getWritableDatabase();
    final String cSql = "DELETE FROM mitteilung WHERE id=" + title.getOrderId();
    try {
      database.execSQL(cSql);
    } catch (final SQLException e) {
      bResult = false;
      Log.e("DBHandler", "SQLException in deleteMitteilung");
    }
    return bResult;
  }


  public TicketProduct getFavorit(int nId) {
    TicketProduct resFavorit = null;

    // opens database
    database = getReadableDatabase();

    final String cQuery = "SELECT * FROM favoriten WHERE id = " + nId;
    final Cursor cursor = database.rawQuery(cQuery, null);

    if (cursor.moveToFirst()) {
      resFavorit = new TicketProduct(cursor);
    }

    // close curser
    cursor.close();

    // return resulting value
    return resFavorit;
  }

  public void deleteAllBerechtigungen() {
    database = getWritableDatabase();
    try {
      final String cSql = "DELETE FROM berechtigung";
      database.execSQL(cSql);
    } catch (final SQLException e) {
      Log.e("DBHandler", "SQLException in deleteBerechtigung");
    }
  }

  public void insertFavoritSorted(TicketProduct favorit) {
    Collection notSyncedFavorite = this.getFavoriten();
    TicketProduct cNachbar = null;

    for (Iterator iterator = notSyncedFavorite.iterator(); iterator.hasNext(); ) {
      TicketProduct favoritFromCollection = (TicketProduct) iterator.next();

      if (favoritFromCollection.getLevel() < favorit.getLevel()
          && (cNachbar == null || favoritFromCollection.getLevel() > cNachbar.getLevel())) {
        cNachbar = favoritFromCollection;
      }
    }

    if (cNachbar != null) {
      this.swapFavoriten(cNachbar, favorit);
    }
  }

  public void clearBarcode(String nBerechtigungid) {
    database = getWritableDatabase();

    String cSql = "UPDATE berechtigung SET barcode = \"" + "\" WHERE ticketId = ?";
    try {
      database.execSQL(cSql, new Object[] { String.valueOf(nBerechtigungid) });
    } catch (final SQLException e) {
      Log.e("DBHandler", "SQLException in storePoint");
    }

  }

  /**
   * Tickets with a barcode come first and tickets with an empty barcode after them, each group
   * newest purchase first. Rows whose barcode is NULL match neither query and are not returned.
   */
  public Collection getAllBerechtigungen() {

    Collection colResult = new Vector();
    database = getReadableDatabase();

    // get all records containing a barcode
    final Cursor cursor = database.rawQuery("SELECT * FROM berechtigung WHERE barcode != \"\" ORDER BY kaufZeitpunkt DESC", null);

    while (cursor.moveToNext()) {
      Ticket2 bt = new Ticket2(cursor);
      colResult.add(bt);
    }

    // get all records NOT containing a barcode
    final Cursor cursor2 = database.rawQuery("SELECT * FROM berechtigung WHERE barcode LIKE \"\" ORDER BY kaufZeitpunkt DESC", null);

    while (cursor2.moveToNext()) {
      Ticket2 bt = new Ticket2(cursor2);
      colResult.add(bt);
    }

    // close 2nd cursor (barcode = '')
    cursor2.close();

    return colResult;

  }

  public void insertFavoritAfter(TicketProduct favorit) {
    Collection notSyncedFavorite = this.getFavoriten();
    TicketProduct cNachbar = null;

    for (Iterator iterator = notSyncedFavorite.iterator(); iterator.hasNext(); ) {
      TicketProduct favoritFromCollection = (TicketProduct) iterator.next();

      if (favoritFromCollection.getLevel() > favorit.getLevel()) {
        cNachbar = favoritFromCollection;
        break;
      }
    }

    if (cNachbar != null) {
      this.swapFavoriten(cNachbar, favorit);
    }

  }

  /**
   * Löscht eine Berechtigung aus der Datenbank.
   *
   * @param nBerechtigungid
   *            Die Id der Berechtigung
   */
  public void deleteBerechtigung(String nBerechtigungid) {
    database = getWritableDatabase();

    final String cSql = "DELETE FROM berechtigung WHERE ticketId = ?";
    try {
      database.execSQL(cSql, new Object[] { String.valueOf(nBerechtigungid) });
    } catch (final SQLException e) {
      Log.e("DBHandler", "SQLException in deleteBerechtigung");
    }
  }

  /**
   * Löscht einen bestehenden Favoriteneintrag
   *
   * @param nId
   *            (integer) Identifier des Favoritentrags
   */
  public boolean deleteFavorit(int nId) {

    boolean cResult = false;

    database = getWritableDatabase();
    final String cSql = "DELETE FROM favoriten WHERE id=" + nId;
    try {
      database.execSQL(cSql);
      cResult = true;
    } catch (final SQLException e) {
      Log.e("DBHandler", "SQLException in deleteFavorit");
    }
    return cResult;
  }

  /**
   * Distinct record selection from table Berechtigung.
   *
   * @return colResult
   */

  public Collection getDistinctBerechtigungen() {
    Collection colResult = new Vector();

    database = getReadableDatabase();

    final Cursor cursor = database.rawQuery("SELECT * FROM berechtigung WHERE beschreibung LIKE \"%#21%#22%\" ORDER BY kaufZeitpunkt DESC", null);

    boolean bIsUnique;
    while (cursor.moveToNext()) {
      Ticket2 berechtigung2 = new Ticket2(cursor);
      bIsUnique = true;

      for (Iterator iterator = colResult.iterator(); iterator.hasNext(); ) {
        Ticket2 berechtigung = (Ticket2) iterator.next();

        if (berechtigung.isSameAs(berechtigung2)) {
          bIsUnique = false;
        }
      }

      if (bIsUnique) {
        colResult.add(berechtigung2);
      }
    }

    cursor.close();

    return colResult;

  }

  public void deleteFavoritsForKvp(int nIdKvp) {

    database = getWritableDatabase();
    final String cSql = "DELETE FROM favoriten WHERE id_kvp = " + nIdKvp;
    try {
      database.execSQL(cSql);
    } catch (final SQLException e) {
      Log.e("DBHandler", "SQLException in deleteFavorits");
    }

  }

  public Collection getFavoriten() {

    Collection colResult = new Vector();
    database = getReadableDatabase();

    // execute query to get records
    final Cursor cursor = database.rawQuery("SELECT * FROM favoriten", null);

    // loop through all entries
    while (cursor.moveToNext()) {
      TicketProduct bt = new TicketProduct(cursor);
      colResult.add(bt);
    }

    // close current cursor
    cursor.close();

    return colResult;

  }

  public Vector getAllTarife(int nIdKvp) {

    Vector vecResult = new Vector();
    database = getReadableDatabase();

    final Cursor cursor = database.rawQuery("SELECT * FROM tarife", null);
    // loop through all entries
    while (cursor.moveToNext()) {
      KvpRecord kvpRecord = new KvpRecord(cursor);
      final TicketEntry entry = new TicketEntry(kvpRecord);
      vecResult.add(entry);
    }
    // close current cursor
    cursor.close();
    return vecResult;
  }


  /**
   * Query stoer (offline Version Störungsmeldungen)
   *
   * @param nIdKvp
   *            id Kvp
   * @return Störungsmeldungen je KVP
   */
  public Collection getStoerungen(int nIdKvp) {
    Collection colResult = new Vector();

    database = getReadableDatabase();
    // create query expression
    final String abfrage = "SELECT * FROM stoer WHERE kvp=" + nIdKvp + " ORDER BY dt desc";

    try {
      // Occupy "QueryResource"
      final Cursor cursor = database.rawQuery(abfrage, null);

      // loop through all entries
      while (cursor.moveToNext()) {
        colResult.add(new Message(cursor));
      }

      // close current cursor
      cursor.close();

    } catch (Exception e) {
      database.execSQL("DROP TABLE IF EXISTS stoer");
    }
    return colResult;
  }

  public Vector getBerechtigungIds() {

    Vector vResult = new Vector();
    database = getReadableDatabase();

    // get all records containing a barcode
    final Cursor cursor = database.rawQuery("SELECT * FROM berechtigung WHERE barcode > \"\" ORDER BY gueltigBeginn ASC", null);

    if (cursor.moveToFirst()) {
      do {
        vResult.add(cursor.getInt(cursor.getColumnIndex("id")));
      } while (cursor.moveToNext());
    }
    cursor.close();

    return vResult;

  }

  /**
   * TicketEntry für KVP-ID
   *
   * @param nIdKvp
   *            KVP-ID
   * @return Das TicketEntry für korrespondierenden KVP oder null
   */
  public TicketEntry getTarifEntry(int nIdKvp) {
    TicketEntry tarifEntry = null;

    database = getReadableDatabase();
    final String cSelect = "SELECT * FROM tarife WHERE id_kvp = " + nIdKvp;

    Cursor cursor = database.rawQuery(cSelect, null);
    if (cursor.moveToFirst()) {
      KvpRecord kvpRecord = new KvpRecord(cursor);
      tarifEntry = new TicketEntry(kvpRecord);
    }

    cursor.close(); // close tarife cursor
    return tarifEntry;
  }

  public Vector getTicketIds() {

    Vector vResult = new Vector();
    database = getReadableDatabase();

    // get all records containing a barcode
    final Cursor cursor = database.rawQuery("SELECT * FROM berechtigung WHERE barcode > \"\" ORDER BY gueltigBeginn ASC", null);

    if (cursor.moveToFirst()) {
      do {
        vResult.add(cursor.getString(cursor.getColumnIndex("ticketId")));
      } while (cursor.moveToNext());
    }

    cursor.close();

    return vResult;

  }

  /**
   * Leert Benutzerspezifische Konfiguration und Einstellungen.
   */
  public void clearUserData() {
    final TicketDatabaseHelper lightConfig = TicketDatabaseHelper.getInstance(appContext);
    // clear UID/Token
    lightConfig.setConfigItem("uid", "");
    lightConfig.setConfigItem("key", "");
    lightConfig.setConfigItem("pkvp", "");
    lightConfig.setConfigItem("agbs", "0");

    // clear REG_MOB
    final SharedPreferences settings = appContext.getSharedPreferences("HTD",
        Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putString("REG_MOB", "");
    editor.putString("STORED_PIN", "");
    editor.commit();

  }

  /**
   * Removes every region whose XML was never loaded or was cleared by deleteTarif or updateTarife.
   */
  public void deleteEmptyTarife() {
    database = getWritableDatabase();
    try {
      final String cSql = "DELETE FROM tarife WHERE xml_data=\"" + "\"";
      database.execSQL(cSql);
    } catch (final SQLException e) {
      Log.e("DBHandler", "SQLException in deleteNotLoadedRegions");
    }

  }

}
