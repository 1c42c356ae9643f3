/*
 * Describes one list entry, built either from a stored KvpRecord or from explicit values. The
 * explicit constructor also splits the '#'-separated item string into the items vector. compareTo
 * lets entries and TicketGroups be sorted together by title or group name, with a position
 * override.
 */
package de.norlalin.htd.android.lib.util;

import java.io.Serializable;
import java.util.Vector;

import de.norlalin.htd.android.lib.client.dao.SearchResult;
import de.norlalin.htd.android.lib.dbobj.KvpRecord;

public class TicketEntry extends SearchResult implements Serializable, Comparable {
	
	private String title2 = "";
	private String category = "0";
	private String description = "";
	private String itemsRaw = "";
	private boolean active = false;
	private String extra = "";
    private String note = "";
    private int position = -1;
	/** A region's own server; the organisation list names none, so the chosen server stays. */
	private String serverAddress = "";

	
	private TicketEntry(){};

	/**
	 * Fields are copied from the record, and active is true only when the record's external flag
	 * is the string "true".
	 */
	public TicketEntry(KvpRecord kvpRecord) {
		this.title = kvpRecord.getName();
		this.title2 = kvpRecord.getRegUrl();
		this.count = kvpRecord.getKvpId();
		this.category = kvpRecord.getVersion();
		this.description = kvpRecord.getXmlData();
		this.itemsRaw = kvpRecord.getLists();
		this.extra = kvpRecord.getAssortmentDescr(); 

		if(kvpRecord!=null&&kvpRecord.getIsExternal()!=null&&kvpRecord.getIsExternal().equals("true"))
			this.active=true;
		else
			this.active=false;
	}


	public TicketEntry(String title, String title2, int count, String description, String items, boolean active, String extra) {
		this.title = title;
		this.title2 = title2;
		this.count = count;
		this.description = description;
		this.category = "0";
		// A null items string is stored as empty, so the split below and getItemsRaw do not see
		// null.
		this.itemsRaw = ( items == null ? "" : items );
		this.active = active;
		this.extra = extra;
        this.note = "";
        this.position = -1;

		this.items = new Vector();

		if ( StringUtils2.isNotEmpty(this.itemsRaw) ) {
			// enthält '#' als Delimiter
			String entities[] = this.itemsRaw.split("#");
			// For example, "A#B#C" yields three items, and a string without '#' yields one item
			// holding the whole string.
			if ( entities.length == 1 )
				this.items.add( this.itemsRaw );
			else {
				for ( int i = 0; i < entities.length; i++ ) {
					this.items.add(entities[i]);
				}
			}
		}
	}

    public void setPosition(int position) {
        this.position = position;
    }

    public void setNote(String note) {
        this.note = note;
    }
	
	public String getCategory() {
		return this.category;
	}

	/**
	 * Returns -1 when this entry's count equals its position field, and 1 when the other entry's
	 * count equals that field; with the default position -1, neither applies unless a count is -1.
	 * Otherwise titles compare ignoring case, against a group's name for a TicketGroup and against
	 * an empty string for any other object.
	 */
	public int compareTo( Object o ) {

        if (this.count == this.position) {
            return -1;
        }

		String objName = "";
		if ( o instanceof TicketEntry ){
			objName = ((TicketEntry)o).getTitle();
            if(((TicketEntry)o).getCount() == this.position)
                return 1;
        }
		else if ( o instanceof TicketGroup )
			objName = ((TicketGroup)o).getGroupName();
		
		return this.title.compareToIgnoreCase(objName);
	}
	
	public String getTitle2() {
		return this.title2;
	}
	
	public boolean hasInfo() {
		return this.getInfo().length() > 0;
	}
	
	public String getInfo() {
		return this.description;
	}
	
	public Vector getItemsList() {
		return StringUtils2.splitToVector(this.itemsRaw, "#");
	}
	
	public String getItemsRaw() {
		// A null itemsRaw is replaced by an empty string when read, so callers get a string.
		if(this.itemsRaw==null) {
			this.itemsRaw = "";
		}
		return this.itemsRaw;
	}

	public String getActiveString() {
		return Boolean.toString(active);
	}

	public String getExtra() {
		return this.extra;
	}

	public SearchResult asDaoEntity() {	return this; }

    public String getNote(){return this.note;};

	public String getServerAddress() {
		return this.serverAddress;
	}
}
