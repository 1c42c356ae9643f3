/*
 * Stores a product entry with kvp id, type, display name, description, version and raw XML. It
 * reuses the inherited level field as the row id and shortName as the description. Entries are
 * built either empty with level -1 or from a cursor row. buildInsertSql writes an INSERT for any
 * table with the same six columns, quoting strings with DatabaseUtils.sqlEscapeString and
 * inserting the two integers directly; the id column is left to the database.
 */
package de.norlalin.htd.android.lib.dbobj;

import android.database.Cursor;
import android.database.DatabaseUtils;

/**
 * Definiert ein TicketProdukt
 */
public class TicketProduct extends de.norlalin.htd.android.lib.client.dao.ProductRecord {
    private int idKvp = 0;
    private int type = 0;
    /**
     * Empty until set, in which case the insert writes it as an empty quoted string.
     */
    private String version = "";

    private String xmlData = "";

    /**
     * Konstruktor fuer das Erstellen einer leeren Kategorie
     * 
     * @param name
     */
    public TicketProduct(int idKvp, int type, String name, String fromVal, String version) {
        // -1 marks an entry without a database row; the cursor constructor replaces it with the id
        // column.
        this.level = -1;
        this.idKvp = idKvp;
        this.type = type;
        this.name = name;
        // fromVal ends up in shortName, the same field that getDescription and setDescription use.
        this.shortName = fromVal;
        this.version = version;
    }

    /**
     * Konstruktor fuer die Datankbank
     * 
     * @param cursor
     *            mit obj relevanten Daten
     */
    public TicketProduct(Cursor cursor) {
        // The row id is kept in level, which getLevel returns.
        this.level = cursor.getInt(cursor.getColumnIndex("id"));
        this.idKvp = cursor.getInt(cursor.getColumnIndex("id_kvp"));
        this.type = cursor.getInt(cursor.getColumnIndex("typ"));
        this.name = cursor.getString(cursor.getColumnIndex("disp_name"));
        this.shortName = cursor.getString(cursor.getColumnIndex("beschreibung"));
        this.version = cursor.getString(cursor.getColumnIndex("ver"));
        this.xmlData = cursor.getString(cursor.getColumnIndex("xml_data"));
    }

    @Override
    public int getLevel() {
        return this.level;
    }

    public void setIdKvp(int idKvp) {
        this.idKvp = idKvp;
    }

    /**
     * Value order matches the column list, so idKvp 3, type 1 and name Day begin VALUES (3, 1,
     * 'Day'. sqlEscapeString wraps each string in single quotes and doubles any quote inside it.
     */
    public String buildInsertSql(String table) {
        String sql = "INSERT INTO " + table + "(id_kvp, typ, disp_name, beschreibung, ver, xml_data) VALUES ("
                + this.idKvp + ", " + this.type + ", " + DatabaseUtils.sqlEscapeString(this.name) + ","
                + DatabaseUtils.sqlEscapeString(this.shortName) + "," + DatabaseUtils.sqlEscapeString(this.version)
                + "," + DatabaseUtils.sqlEscapeString(this.xmlData) + ")";
        return sql;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIdKvp() {
        return this.idKvp;
    }

    /**
     * Writes shortName, so it replaces whatever the constructor stored from fromVal or the
     * beschreibung column.
     */
    public void setDescription(String description) {
        this.shortName = description;
    }

    public int getType() {
        return this.type;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDescription() {
        return this.shortName;
    }

    public void setXmlData(String xmlData) {
        this.xmlData = xmlData;
    }

    public String getVersion() {
        return this.version;
    }

    public String getXmlData() {
        return this.xmlData;
    }

}
