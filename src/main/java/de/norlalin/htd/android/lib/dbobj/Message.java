/*
 * Represents a message record held in the local database, filled from a cursor row, from a title
 * and text, or from the title and text children of an XML node. The text is kept in the inherited
 * status field and the date in orderDate. The read state lives in the inherited selected flag.
 * Every setSelected call writes the object back through updateMitteilung, so every constructor
 * except the empty one also triggers a database update.
 */
package de.norlalin.htd.android.lib.dbobj;

import android.database.Cursor;

import de.norlalin.htd.android.lib.AppController;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;

import java.util.Date;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Definiert eine Mitteilung
 */
public class Message extends de.norlalin.htd.android.lib.client.dao.OrderRecord {
    /**
     * Every message uses this same drawable; nothing in the class changes it.
     */
    private int icon = R.drawable.ic_post;

    public Message(){

    }

    /**
     * Konstruktor fuer die Datankbank
     * 
     * @param cursor
     *            mit obj relevanten Daten
     */
    public Message(Cursor cursor) {
        this.orderId = cursor.getInt(cursor.getColumnIndex("id"));
        this.title = cursor.getString(cursor.getColumnIndex("title"));
        this.status = cursor.getString(cursor.getColumnIndex("msg"));
        // mdate holds milliseconds since the epoch, as the Date(long) constructor expects.
        this.orderDate = new Date(cursor.getLong(cursor.getColumnIndex("mdate")));
        // A gelesen value of 1 means read and any other value unread. This goes through the
        // overridden setSelected, so the row is written back right after being loaded.
        this.setSelected(cursor.getInt(cursor.getColumnIndex("gelesen")) == 1);

    }

    public Message(String title, String text, boolean readed) {
        this.title = title;
        this.status = text;

        // Das Mitteilungsdatum ist das aktuelle Datum
        this.orderDate = new Date();
        this.setSelected(readed);
    }

    public Message(Node node) {
        this.loadFromNode(node);
    }

    public void loadFromNode(Node node) {
        NodeList nodes = node.getChildNodes();
        for (int k = 0; k < nodes.getLength(); k++) {
            Node curNode = nodes.item(k);

            // Children other than title and text, including whitespace text nodes, are ignored; if
            // an element repeats, the last one wins.
            if (curNode.getNodeName().compareTo("title") == 0) {
                // Title
                this.title = curNode.getTextContent();
            } else if (curNode.getNodeName().compareTo("text") == 0) {
                // Status
                this.status = curNode.getTextContent();
            }
        }
        // Messages parsed from XML are always dated now and start unread, and setSelected stores
        // them immediately.
        this.orderDate = new Date();
        this.setSelected(false);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // super runs first so the helper persists the already updated flag.
        TicketDatabaseHelper.getInstance(AppController.getContext()).updateMitteilung(this);
    }

    /** A message can be deleted once it has been read. */
    public boolean isDeletable() {
        return isSelected();
    }

    public int getIcon() {
        return this.icon;
    }
}
