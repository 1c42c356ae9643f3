/*
 * Models a stored document tied to a kvp id. It can be built three ways: from a name and type with
 * the current time as its date, from an XML element's name, type and date attributes, or from a
 * database row. persistAndNotify can drop the database entry and then deletes the stored file
 * named by buildFileName. saveForced writes the object through the singleton TicketDatabaseHelper
 * obtained from AppController's context.
 */
package de.norlalin.htd.android.lib.dbobj;

import android.database.Cursor;

import de.norlalin.htd.android.lib.AppController;
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.FileUtil;

import java.util.Date;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Definiert ein Dokument
 */

public class Document2 extends de.norlalin.htd.android.lib.client.dao.TicketDocument {
    /** The region the document belongs to. */
    private int kvpId = 0;

    public Document2(final int kvpId, final String aName, final String aType) {
        this.rawName = aName;
        this.extension = aType;
        // A freshly created document is dated at construction time rather than from any supplied
        // value.
        this.purchaseDate = new Date();
        this.kvpId = kvpId;
    }

    public Document2(final int kvpId, final Node node) {
        this.kvpId = kvpId;

        // The kvp id is assigned before parsing and survives it, because loadFromAttributes only
        // touches name, extension and date.
        this.loadFromAttributes(node);

    }

    public Document2(final Cursor cursor) {
        this.ticketId = cursor.getInt(cursor.getColumnIndex("id"));
        this.kvpId = cursor.getInt(cursor.getColumnIndex("kvp"));
        this.rawName = cursor.getString(cursor.getColumnIndex("docname"));
        this.extension = cursor.getString(cursor.getColumnIndex("doctype"));
        // docdate holds an XML date string; DateUtil.parseXmlDate parses it and getTime turns the
        // result into the Date. The inherited ticketId receives the row's id column.
        this.purchaseDate = DateUtil.parseXmlDate(cursor.getString(cursor.getColumnIndex("docdate"))).getTime();

    }

    public void loadFromAttributes(final Node node) {
        final NamedNodeMap attr = node.getAttributes();

        // Missing name or type attributes fall back to empty strings.
        this.rawName = (attr.getNamedItem("name") == null) ? "" : attr.getNamedItem("name").getNodeValue();
        this.extension = (attr.getNamedItem("type") == null) ? "" : attr.getNamedItem("type").getNodeValue();
        this.purchaseDate = DateUtil.parseXmlDate((attr.getNamedItem("date").getNodeValue())).getTime();
    }

    public void persistAndNotify( boolean prune ) {
        if(prune == true ) {
            // Only with prune set is the database row removed; the stored file is deleted in every
            // case.
            TicketDatabaseHelper.getInstance(AppController.getContext()).deleteDocument(this);
        }
        FileUtil.deleteStoredFile(AppController.getContext(),buildFileName());

    }

    public void saveForced() {
        // The second argument true is passed to storeDocument; what it changes lies inside the
        // helper.
        TicketDatabaseHelper.getInstance(AppController.getContext()).storeDocument(this,true);
    }

    public int getKvpId() {
        return this.kvpId;
    }

}
