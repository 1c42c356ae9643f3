/*
 * Builds a message record either from an XML element or from a database cursor row, and maps both
 * into the same inherited BaseRecord fields.
 */
package de.norlalin.htd.android.lib.ausk;

import android.database.Cursor;

import de.norlalin.htd.android.lib.client.dao.BaseRecord;
import de.norlalin.htd.android.lib.util.DateUtil;

import java.util.Calendar;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Message extends BaseRecord {

	public Message(final Node node) {
		super();
		parse(node);
	}

	public Message(final Cursor cursor) {

		super();

		// Column names differ from the fields they fill: html_content feeds category and url feeds
		// description, matching the XML attributes html and url.
		this.count = cursor.getInt(cursor.getColumnIndex("kvp"));
		this.title = cursor.getString(cursor.getColumnIndex("msg"));
		this.timeMillis = cursor.getLong(cursor.getColumnIndex("dt"));
		this.category = cursor.getString(cursor.getColumnIndex("html_content"));
		this.description = cursor.getString(cursor.getColumnIndex("url"));

	}

	public void parse(final Node msgNode) {

		final NamedNodeMap attributes = msgNode.getAttributes();

		// Each value sits in its own try block, so a missing or malformed one leaves only that
		// field unchanged while the rest are still read.
		try {
			this.count = Integer.parseInt(attributes.getNamedItem("kvp").getNodeValue());
		} catch (final Exception e) {
		}

		try {
			final Calendar date = DateUtil.parseXmlDate(attributes.getNamedItem("timeStamp").getNodeValue());
			this.timeMillis = date.getTimeInMillis();
		} catch (final Exception e) {}

		try {
			this.title = msgNode.getFirstChild().getNodeValue();
		} catch (final Exception e) {}

		try {
			this.category = attributes.getNamedItem("html").getNodeValue();
		} catch (final Exception e) {}

		try {
			this.description = attributes.getNamedItem("url").getNodeValue();
		} catch (final Exception e) {}

	}



}
