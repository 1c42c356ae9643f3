/*
 * Holds one row of a key-value-pair table read from a database cursor and hands its columns out
 * through getters. The public constructor copies the columns in one pass. After that the object is
 * only read, except that getLists replaces a null list value.
 */
package de.norlalin.htd.android.lib.dbobj;

import android.database.Cursor;

public class KvpRecord {
	private int kvpId;
	private String name;
	private String version;
	private String xmlData;
	private String regUrl;
	private String lists;
	private String isExternal;
	private String assortmentDescr;
	private String description;

	private KvpRecord() {
		super();
		kvpId = 0;
		name = "";
		version = "";
		xmlData = "";
		regUrl = "";
		lists = "";
		isExternal = "";
		assortmentDescr = "";
		description = "";
	}
	
	/**
	 * Reads the row the cursor currently points at, so the caller must move the cursor onto a row
	 * first. The column names must match the query that produced the cursor.
	 */
	public KvpRecord(Cursor cursor) {
		super();
		this.kvpId = cursor.getInt(cursor.getColumnIndex("id_kvp"));
		this.name = cursor.getString(cursor.getColumnIndex("name"));
		this.version = cursor.getString(cursor.getColumnIndex("ver"));
		this.xmlData = cursor.getString(cursor.getColumnIndex("xml_data"));
		this.isExternal = cursor.getString(cursor.getColumnIndex("is_external"));
		this.assortmentDescr = cursor.getString(cursor.getColumnIndex("assortmentDescr"));

		if (!xmlData.isEmpty()) {
			String text = "";
			text += xmlData;
		}
		
		this.regUrl = cursor.getString(cursor.getColumnIndex("reg_url"));

		// Any exception while reading the lists column leaves the field as empty text instead of
		// failing the whole record.
		try {
			this.lists = cursor.getString(cursor.getColumnIndex("lists"));
		}
		catch (Exception e){
			this.lists = "";
		}
	}
	
	public int getKvpId() {
		return kvpId;
	}
	
	public String getName() {
		return name;
	}
	
	public String getVersion() {
		return version;
	}

	public String getRegUrl() {
		return this.regUrl;
	}
	
	public String getXmlData() {
		return this.xmlData;
	}

	/**
	 * A null list value is replaced by empty text and stored, so later calls return that same
	 * empty string.
	 */
	public String getLists(){
		if (lists == null)
			lists = "";
		return lists;
	}

	public String getIsExternal() {
		return this.isExternal;
	}
	
	public String getAssortmentDescr() {
		return this.assortmentDescr;
	}
}
