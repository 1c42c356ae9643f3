/*
 * Adds two date-times to a location record, read from datumZeit and datumZeitSoll and written back
 * after the base XML. Both parse methods let the superclass fill the place fields first, then scan
 * the same children again for the times. Saving and the copy constructor go through toBase, a
 * plain LocationRecord rebuilt from the getters, so the database receives no times. copy keeps the
 * times and only clears the position.
 */
package de.norlalin.htd.android.lib.dbobj;

import android.annotation.SuppressLint;
import android.location.Location;

import de.norlalin.htd.android.lib.AppController;
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.TextUtil;
import java.util.Calendar;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *  db representation of a stop with time information
 */
@SuppressLint("DefaultLocale")
@Deprecated
public class TimedLocationRecord extends LocationRecord {

	/** Time of the stop (datumZeit) and its planned time (datumZeitSoll). */
	private Calendar vertrSollAbf = null;
	private Calendar vertrSollAnk = null;
	
	public TimedLocationRecord() {
		super();
	}
	
	public TimedLocationRecord(LocationRecord pconst){
		super (pconst);
		vertrSollAnk = null;
		vertrSollAbf = null;
	}
	
	/**
	 * The base part is rebuilt through toBase. The two Calendar objects are shared with the
	 * source, not duplicated.
	 */
	public TimedLocationRecord(TimedLocationRecord fp) {
		super(fp.toBase());
		this.vertrSollAbf = fp.getDateTime();
		this.vertrSollAnk = fp.getDateTimePlanned();
	}
	
	/**
	 * A time element without text gives null. The other children, already handled by the
	 * superclass, are skipped.
	 */
	private void parseTimes(Node kvpNodes) {
		NodeList features = kvpNodes.getChildNodes();
		for (int j=0;j<features.getLength();j++){
			Node nn = features.item(j);
			if (nn.getNodeName().compareTo("datumZeit")==0)
				vertrSollAbf = nn.getFirstChild()==null?null:DateUtil.parseXmlDate(nn.getFirstChild().getNodeValue());
			else if (nn.getNodeName().compareTo("datumZeitSoll")==0)
				vertrSollAnk = nn.getFirstChild()==null?null:DateUtil.parseXmlDate(nn.getFirstChild().getNodeValue());
		}	
	}
	
	/**
	 * Only the fields the value constructor takes, plus the position, are carried over. The icon
	 * is derived again from the type.
	 */
	private LocationRecord toBase() {
		LocationRecord b = new LocationRecord(getPv(), getOrt(), getName(), getSortKey(), getType(), getNr(), getDescription(), getUsage());
		b.setLocation(getLocation());
		return b;
	}

	@Override
	public String toXml(boolean short2){
		String xml = super.toXml(short2);
		xml += TextUtil.a("datumZeit", DateUtil.formatDateTime(vertrSollAbf));
		xml += TextUtil.a("datumZeitSoll", DateUtil.formatDateTime(vertrSollAnk));
		return xml;
	}

	@Override
	public void parseXml(Node xmlNode) {
		super.parseXml(xmlNode);
		parseTimes(xmlNode);
	}

	@Override
	public void parseXmlFull(Node coord) {
		super.parseXmlFull(coord);
		parseTimes(coord);
	}
	
	@Override
	public void saveToDb() {
		TicketDatabaseHelper db = TicketDatabaseHelper.getInstance(AppController.getContext());
		// Only the plain base record is stored, so the times are not written to the database.
		db.storePoint(this.toBase());
	}
	
	@Override
	public LocationRecord copy(){
		// Returns a timed copy, so the times survive while the position is dropped.
		return copyTimed();
	}

	public Calendar getDateTime() {
		return vertrSollAbf;
	}	

	public Calendar getDateTimePlanned() {
		return vertrSollAnk;
	}
	
	public TimedLocationRecord copyTimed(){
		TimedLocationRecord fp = new TimedLocationRecord(this);
		fp.setLocation((Location)null);
		return fp;
	}

	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append(", Ist: ").append(DateUtil.formatDateTime(vertrSollAbf));
		sb.append(", Soll: ").append(DateUtil.formatDateTime(vertrSollAnk));
		return sb.toString();
	}

}
