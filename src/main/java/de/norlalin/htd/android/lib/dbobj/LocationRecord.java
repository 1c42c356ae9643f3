/*
 * A stop or place kept in the local ticket database and exchanged as XML, built on the fields
 * inherited from StopRecord. Records are built from a database cursor, a device position, explicit
 * values, or XML. parseXml reads the layout that toXml writes, while parseXmlFull reads a
 * different layout whose element names carry the type. The numeric type drives both the icon,
 * through iconForType, and isCurrentLocation. saveToDb hands the record to the database helper.
 */
package de.norlalin.htd.android.lib.dbobj;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.location.Location;

import de.norlalin.htd.android.lib.AppController;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.client.dao.PointUsageType;
import de.norlalin.htd.android.lib.client.dao.StopRecord;
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.util.TextUtil;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * db representation of a location
 */
@SuppressLint("DefaultLocale")
public class LocationRecord extends StopRecord {
	/**
	 * Read from column id_pv and written as pv in XML. It is one of the four values isSameAs
	 * compares.
	 */
	private int pv;
	private int iconRes; //nicht in db gespeichert
	/**
	 * Kept apart from the usage type given to the superclass. It is read from column usage, set by
	 * setUsage and returned by getUsage.
	 */
	private int usage2;

	public LocationRecord() {
		super();
		pv = 0;
		iconRes = R.drawable.fz_typ_00;
		usage2 = 0;
	}

	/**
	 * Wraps a live device position as the current-location entry. Type 3 is what isCurrentLocation
	 * tests. The name is a localized text, so AppController must already have a context.
	 */
	public LocationRecord(Location location, int pv) {
		super();
		this.location = location;
		this.pv = pv;
		this.prefix = "";
		this.name = AppController.getContext().getString(R.string.aktueller_Ort);
		this.type = 3;
		this.iconRes = R.drawable.ic_koordinaten;
		this.code = "";
		usage2 = 2;
	}

	public LocationRecord(int pv, String ort, String name, long id, int type, String nr, String extId, int usage) {
		// The superclass receives an unknown usage type, and the int usage given here is kept
		// separately in usage2 through setUsage.
		super(ort, name, null, id, type, nr, extId, PointUsageType.POINT_USAGE_UNKNOWN);
		setUsage(usage);
		this.pv = pv;
		iconRes = iconForType(type);
	}

	/**
	 * Maps columns onto inherited fields: id becomes sortKey, ort the prefix, point the name,
	 * extid the description and nr the code. The icon is derived from ptyp, not read from a
	 * column.
	 */
	public LocationRecord(Cursor cursor) {
		super();
		this.sortKey = cursor.getLong(cursor.getColumnIndex("id"));
		this.pv = cursor.getInt(cursor.getColumnIndex("id_pv"));
		this.prefix = cursor.getString(cursor.getColumnIndex("ort"));
		this.name = cursor.getString(cursor.getColumnIndex("point"));
		this.type = cursor.getInt(cursor.getColumnIndex("ptyp"));
		this.description = cursor.getString(cursor.getColumnIndex("extid"));
		this.code = cursor.getString(cursor.getColumnIndex("nr"));
		this.iconRes = iconForType(type);
		this.usage2 = cursor.getInt(cursor.getColumnIndex("usage"));
	}
	
	/**
	 * Copies field by field, so the new record shares the same Location object with the source.
	 * copy then clears that position on the new record.
	 */
	public LocationRecord(LocationRecord ps){
		this.pv = ps.getPv();
		this.prefix = ps.getOrt();
		this.name = ps.getName();
		this.type = ps.getType();
		this.sortKey = ps.getSortKey();
		this.iconRes = ps.getIconRes();
		this.code = ps.getNr();
		this.description = ps.getDescription();
		this.usage2 = ps.getUsage();
		this.location = ps.getLocation();
		this.notes = ps.getNotes();
	}

	/**
	 * Maps type codes 0 to 6 to drawables, and any other code yields 0. Example: a name starting
	 * with hst gives type 4 in typeFromName, which maps to ic_haltestelle here.
	 */
	public static int iconForType(int type) {
		int ic = 0;
		
		switch (type){
		case 6: ic = R.drawable.ic_any; break;
		case 5: ic = R.drawable.ic_ort; break;
		case 1: ic = R.drawable.ic_adresse; break;
		case 4: ic = R.drawable.ic_haltestelle; break;
		case 2: ic = R.drawable.ic_poi; break;
		case 3: ic = R.drawable.ic_orten; break;
		case 0: ic = R.drawable.ic_eintrag; break;
		}
		
		return ic;
	}
	
	/**
	 * Matches lower-case prefixes only, so names starting with Haltestelle or POI give 0. point
	 * must not be null.
	 */
	public static int typeFromName (String point) {
		// 1 = Adresse, 2 = POI, 4 = Haltestelle
		int type = 0;

		if (point.startsWith("haltestelle") || point.startsWith("hst"))
			type = 4;
		else if (point.startsWith("adresse"))
			type = 1;
		else if (point.startsWith("poi"))
			type = 2;

		return type;
	}

	/**
	 * The id entry is written only for a non-empty description, and loc only when a location is
	 * set, holding long, lat and alt. parseXml reads these same names back.
	 */
	public String toXml(boolean short2) {
		String xml = "";
		xml += TextUtil.a("ort", prefix);
		xml += TextUtil.a("point", name);
		xml += TextUtil.a("typ", ""+type);
		if (description != null && description.length()>0)
			xml += TextUtil.a("id", ""+description);
		xml += TextUtil.a("pv", ""+pv);
		xml += TextUtil.a("nr", code);

		if (location != null) {
			String str = "";
			str += TextUtil.a("long", "" + location.getLongitude());
			str += TextUtil.a("lat", "" + location.getLatitude());
			str += TextUtil.a("alt", "" + location.getAltitude());
			xml += TextUtil.a("loc", str);
		}

		return xml;
	}

	/** Place and name without surrounding blanks, null as empty text. */
	public void normalize() {
		prefix = prefix == null ? "" : prefix.trim();
		name = name == null ? "" : name.trim();
	}

	public void setPv(int pv) {
		this.pv = pv;
	}

	/**
	 * Walks the direct children and assigns fields by element name, ignoring unknown names and
	 * leaving fields without an element unchanged. Empty ort, point, nr and id elements give empty
	 * text, and a typ or pv that is not a number gives 0.
	 */
	public void parseXml(Node xmlNode) {
		Node nn = null;
		NodeList nodes = xmlNode.getChildNodes();
		
		for (int i=0;i<nodes.getLength();i++){
			nn = nodes.item(i);
			if (nn.getNodeName().compareTo("ort")==0){
				this.prefix = nn.getFirstChild()==null?"":nn.getFirstChild().getNodeValue();
			}else if (nn.getNodeName().compareTo("point")==0){
				this.name = nn.getFirstChild()==null?"":nn.getFirstChild().getNodeValue();
			}else if (nn.getNodeName().compareTo("nr")==0){
				this.code = nn.getFirstChild()==null?"":nn.getFirstChild().getNodeValue();
			}else if (nn.getNodeName().compareTo("id")==0){
				this.description = nn.getFirstChild()==null?"":nn.getFirstChild().getNodeValue();
			}else if (nn.getNodeName().compareTo("typ")==0){
				try{
				this.type = Integer.parseInt(nn.getFirstChild().getNodeValue());
				}catch (NumberFormatException e){
					this.type = 0;
				}
			}else if (nn.getNodeName().compareTo("pv")==0){
				try{
				this.pv = Integer.parseInt(nn.getFirstChild().getNodeValue());
				}catch (NumberFormatException e){
					this.pv = 0;
				}
			}else if (nn.getNodeName().compareTo("loc")==0){
				// Any earlier position is replaced before the coordinates are read, so a loc
				// element always ends as a fresh position or as null.
				location = new Location("favorit"); 
				try {	
				for (int j=0;j<nn.getChildNodes().getLength();j++){
					Node koord = nn.getChildNodes().item(j);
					if (koord.getNodeName().compareTo("long")==0)
						location.setLongitude(Double.parseDouble(koord.getFirstChild().getNodeValue()));
					else if (koord.getNodeName().compareTo("lat")==0)
						location.setLatitude(Double.parseDouble(koord.getFirstChild().getNodeValue()));
					else if (koord.getNodeName().compareTo("alt")==0)
						location.setAltitude(Double.parseDouble(koord.getFirstChild().getNodeValue()));				
				}
				} catch (Exception e) {
					// ungueltige Koordinaten: kein Standort
					location = null;
				}
			}
		}
	}
	
	/**
	 * vergleicht zwei Points anhand von PV, Typ, Ort und Name
	 * @param fp FP to compare with
	 * @return true if same
	 */
	public boolean isSameAs(LocationRecord fp) {
		// compareTo throws if this record's place or name is null, or if the other record's values
		// passed in are null. normalize makes a record's own place and name non-null.
		return this.pv == fp.getPv() && this.type == fp.getType()
		&& this.prefix.compareTo(fp.getOrt())==0 && this.name.compareTo(fp.getName())==0;
	}
	
	/**
	 * The external id lives in the inherited description field, which toXml writes as id.
	 */
	public void setExtId(String id) {
		this.description = id;
	}
	
	/**
	 * Reads a layout where the element name carries the meaning. A name ending in Text sets the
	 * name, and one ending in Id sets the external id. Names containing haltestelle, poi, adresse
	 * or strassehausnummer, in any case, set type 4, 2, 1 or 1. Example: a child named
	 * haltestelleId sets the description and type 4. A later matching child overrides an earlier
	 * one.
	 */
	public void parseXmlFull(Node coord) {
		for (int jj=0;jj<coord.getChildNodes().getLength();jj++){
			Node featureNode = coord.getChildNodes().item(jj);
			if (featureNode.getNodeName().endsWith("Text")) {
				this.name = featureNode.getChildNodes().item(0).getNodeValue();
			} else if (featureNode.getNodeName().endsWith("Id"))
				this.description = featureNode.getChildNodes().item(0).getNodeValue();
			else if (featureNode.getNodeName().compareTo("nr")==0)
				this.code = (featureNode.getChildNodes().getLength() == 0) ? ""
						: featureNode.getChildNodes().item(0).getFirstChild() == null
						? featureNode.getChildNodes().item(0).getNodeValue()
						: featureNode.getChildNodes().item(0).getFirstChild().getNodeValue();
			
			if (featureNode.getNodeName().toLowerCase().contains("haltestelle"))
				this.type = 4;
			else if (featureNode.getNodeName().toLowerCase().contains("poi"))
				this.type = 2;
			else if (featureNode.getNodeName().toLowerCase().contains("adresse"))
				this.type = 1;
			else if (featureNode.getNodeName().toLowerCase().contains("strassehausnummer"))
				this.type = 1;

			// x is taken as longitude and y as latitude, with provider network. Unlike parseXml, a
			// value that is not a number throws out of this method.
			if (featureNode.getNodeName().compareTo("koordinaten")==0) {
				location = new Location("network");
				NodeList nn = featureNode.getChildNodes();
				for (int k=0;k<nn.getLength();k++){
					if (nn.item(k).getNodeName().compareTo("x")==0)
						location.setLongitude(Double.parseDouble(nn.item(k).getFirstChild().getNodeValue()));
					else if (nn.item(k).getNodeName().compareTo("y")==0)
						location.setLatitude(Double.parseDouble(nn.item(k).getFirstChild().getNodeValue()));
				}
			}  // koordinaten
		}
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public void setUsage(int usage) {
		this.usage2 = usage;
	}
	
	public void setNr(String nr) {
		this.code = nr;
	}
	
	/**
	 * The ident is kept in the inherited notes field, which getNotes returns.
	 */
	public void setIdent(String ident) {
		this.notes = ident;
	}

	public void setOrt(String ort) {
		this.prefix = ort;
	}
	
	@Override
	public String getNotes() {
		return notes;
	}
	
	public int getPv() {
		return pv;
	}
	
	/**
	 * Recomputed on every call so the icon follows type changes made through setType or the parse
	 * methods.
	 */
	public int getIconRes() {
		iconRes = iconForType(type);
		return this.iconRes;
	}

	public void saveToDb() {
		// Goes through the shared helper instance, so the application context must be available.
		TicketDatabaseHelper db = TicketDatabaseHelper.getInstance(AppController.getContext());
		db.storePoint(this);
	}
	
	public String getNr() {
		return code;
	}

	/**
	 * The copy keeps every field except the position, which is cleared.
	 */
	public LocationRecord copy(){
		LocationRecord fp = new LocationRecord(this);
		fp.setLocation((Location)null);
		return fp;
	}

	/**
	 * Type 3 is what the device-position constructor sets.
	 */
	public boolean isCurrentLocation() {
		return type == 3 ? true : false;
	}

	public String getOrt() {
		return prefix;
	}
	
	public int getType() {
		return type;
	}
	
	public int getUsage(){
		return usage2;
	}

	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("Ort: ").append(prefix);
		sb.append(", Point: ").append(name);
		sb.append(", NrUniversal: ").append(code);
		sb.append(", Typ: ").append(type);
		sb.append(", PV: ").append(pv);
		sb.append(", Id: ").append(sortKey);
		sb.append(", Location: ").append(location);
		sb.append(", ExtId: ").append(description);
		return sb.toString();
	}

}
