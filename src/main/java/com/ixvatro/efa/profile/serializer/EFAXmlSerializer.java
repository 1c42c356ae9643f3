/*
 * Converts public transport connections, locations, lines and trips to and from a compact tree of
 * XmlElement nodes with short tag names. The toXml methods build elements top-down, and the
 * fromXml methods fill a caller-supplied object from an element of the matching shape. A
 * Connection becomes an origin element, a destination element and then its vias, all written by
 * toXml(ViaPoint, String). That method stores dwell time and means of transport as ordinary
 * attributes of the point, and fromXml(ViaPoint) takes them back out. Trips, legs, routes, passed
 * stops and turn instructions are only written here, never read.
 */
package com.ixvatro.efa.profile.serializer;

import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.profile.Connection;
import com.ixvatro.efa.profile.FavoriteConnection;
import com.ixvatro.efa.profile.FavoriteOdv;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * This class allows to persist connections and locations as xml data.
 */
public class EFAXmlSerializer {

	/**
	 * Element names shared by writer and reader; a change to any value must be made on both sides,
	 * or previously stored XML no longer matches.
	 */
	private final String TAG_TRIP = "tp";
	private final String TAG_ATTRIBUTES = "attrs";
	private final String TAG_ATTRIBUTE = "attr";
	private final String TAG_LEGS = "ls";
	private final String TAG_LEG = "l";
	private static final String TAG_POINT = "p";
	private static final String TAG_DESCRIPTION = "de";
	private static final String TAG_USAGE = "u";
	private final String TAG_NAME = "n";
	private final String TAG_VALUE = "v";
	private static final String TAG_TIMESTAMP = "st";
		
	public EFAXmlSerializer() {
	}

	// Parsen
	
	/**
	 * Reads the provided XML element into the parameter 'connection'.
	 * @param o
	 * @param connection
	 */
	public void fromXml(XmlElement o, Connection connection) {
		// Origin and destination are found by position, not by usage or tag, so the element needs
		// at least two children in the order toXml(Connection) writes them.
		ViaPoint origin = new ViaPoint();	
		fromXml( o.getChildren().get(0), origin);
		ViaPoint destination = new ViaPoint();
		fromXml( o.getChildren().get(1) , destination);								
		connection.setOrigin(origin);
		connection.setDestination(destination);
		
		// Children from index 2 on are vias, but only those tagged "p" count; the "label" child
		// that toXml(FavoriteConnection) appends after the vias is skipped here.
		for (int i=2; i<o.getChildren().size(); i++) {
			XmlElement child = o.getChildren().get(i);
			if (child.getName().equals(TAG_POINT)) {
				ViaPoint via = new ViaPoint();
				fromXml(child, via);
				connection.getVias().add(via);
			}
		}
	}
	
	/**
	 * Converts the provided XML element to a FavoriteConnection and modifies the parameter 'fav'.
	 * @param o
	 */
	public void fromXml(XmlElement o, FavoriteConnection fav) {
		// Origin, destination and vias are read first; the label is then taken from the same
		// children list.
		fromXml(o, (Connection)fav);
		// Reset first, so a missing or empty label element leaves "" rather than an earlier value;
		// if several "label" children exist, the last one with content wins.
		fav.setLabel("");		
		for (XmlElement elem : o.getChildren()) {
			if (elem.getName().equals("label")) {
				if (elem.getContent() != null) {
					fav.setLabel(elem.getContent());
				}
			}
		}		
	}	
	
	/**
	 * Converts the provided XML element to a FavoriteOdv and modifies the parameter 'odv'.
	 * @param o
	 */
	public void fromXml(XmlElement o, FavoriteOdv odv) {
		// The label is looked for only on a "p" element, the same tag toXml(FavoriteOdv, String)
		// produces through toXml(Odv, String).
		fromXml(o, (Odv)odv);
		if (o.getName().equals(TAG_POINT)) {
			for (XmlElement elem : o.getChildren()) {
				if (elem.getName().equals("label")) {
					if (elem.getContent() != null) {
						odv.setLabel(elem.getContent());
					}
				}
			}
		}
	}
	
	/**
	 * Reads the provided XML element into the parameter 'line'.
	 * @param elem
	 * @param line
	 */
	public void fromXml(XmlElement elem, Line line) {
		// Any other element name leaves the line untouched; unknown child tags are ignored as
		// well.
		if (elem.getName().equals("m")) {
			for (XmlElement child : elem.getChildren()) {				
				if (child.getName().equals(TAG_NAME)) {
					line.setName(child.getContent());
					continue;
				}
				if (child.getName().equals("nu")) {
					line.setNumber(child.getContent());
					continue;
				}
				if (child.getName().equals("ty")) {
					// The mode of transport type is parsed without a guard, so non-numeric content
					// throws NumberFormatException and leaves the line partly filled.
					line.setMotType(Integer.parseInt(child.getContent()));
					continue;
				}
				if (child.getName().equals("des")) {
					line.setDestination(child.getContent());
					continue;
				}	
				if (child.getName().equals(TAG_DESCRIPTION)) {
					line.setDescription(child.getContent());
					continue;
				}
				if (child.getName().equals("dv")) {
					String branch = null;
					boolean hasBranch = false;
					for (XmlElement child2 : child.getChildren()) {
						if (child2.getName().equals("branch")) {
							// "li" is read after "branch" in the order toXml(Line) writes them,
							// so this value is used to separate the id from "li".
							branch = child2.getContent();
							hasBranch = true;
							line.setBranch(branch);
							continue;
						}
						if (child2.getName().equals("li")) {
							String s = child2.getContent();
							if (s != null) {
								// toXml(Line) writes branch followed by id. When a "branch" element
								// was read, its value is stripped from "li" to get the id.
								// Otherwise the first two characters of "li" are taken as the
								// branch and the rest as the id; content shorter than two
								// characters throws StringIndexOutOfBoundsException. Example:
								// "ab123" gives branch "ab" and id "123".
								String prefix = String.valueOf(branch);
								// String.valueOf turns a null branch into the text "null", the
								// same text that string concatenation in toXml(Line) writes for a
								// null branch, so that prefix is still stripped: branch null with
								// "li" "null123" gives id "123".
								if (hasBranch) {
									line.setId(s.startsWith(prefix) ? s.substring(prefix.length()) : s);
								}
								else {
									line.setBranch(s.substring(0, 2));
									line.setId(s.substring(2, s.length()));
								}
							}
							continue;
						}
						if (child2.getName().equals("su")) {
							line.setExtension(child2.getContent());
							continue;
						}
						if (child2.getName().equals("pr")) {
							line.setProject(child2.getContent());
							continue;
						}
						if (child2.getName().equals("dct")) {
							line.setDirection(child2.getContent());
							continue;
						}
						if (child2.getName().equals("ne")) {
							line.setNet(child2.getContent());
							continue;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Reads the provided XML element into the parameter 'odv'.
	 * @param o
	 * @param odv
	 */
	public void fromXml(XmlElement o, Odv odv) {
		// Only "p" elements are read; anything else leaves the odv unchanged. Children are matched
		// by tag, so their order does not matter.
		if (o.getName().equals(TAG_POINT)) {
			for (XmlElement elem : o.getChildren()) {
				// Tags not handled below simply keep this raw content; name and type are the only
				// values where null is replaced by "".
				String elemContent = elem.getContent();
				if (elem.getName().equals(TAG_NAME)) {
					if (elem.getContent() == null) {
						elemContent = "";
					}
					else {
						elemContent = elem.getContent();
					}
					odv.setName(elemContent);
				}
				else if (elem.getName().equals(TAG_DESCRIPTION)) {
					odv.setDescription(elemContent);
				}
				else if (elem.getName().equals(TAG_USAGE)) {
					// The usage that toXml(Odv, String) writes is not a field of Odv and comes
					// back as the attribute "usage".
					odv.getAttributes().put("usage", elemContent);
				}
				else if (elem.getName().equals("ty")) {
					if (elem.getContent() == null) {
						elemContent = "";
					}
					else {
						elemContent = elem.getContent();
					}
					odv.setType(elemContent);
				}
				else if (elem.getName().equals(TAG_TIMESTAMP)) {
					// Each part defaults to 0 and stays 0 if it is missing or not numeric, because
					// Integer.parseInt throws NumberFormatException for null too and it is caught
					// per child.
					int date = 0;
					int time = 0;
					int rdate = 0;
					int rtime = 0;
					// Values were written as "yyyyMMdd" and "HHmm" strings and are read back as
					// plain ints, so leading zeros vanish: "0930" becomes 930 before getStamp
					// combines date and time.
					for (XmlElement elem2 : elem.getChildren()) {
						try {
							if (elem2.getName().equals("da")) {
								date = Integer.parseInt(elem2.getContent());
								continue;
							}
							if (elem2.getName().equals("t")) {
								time = Integer.parseInt(elem2.getContent());
								continue;
							}				
							if (elem2.getName().equals("rda")) {
								rdate = Integer.parseInt(elem2.getContent());
								continue;
							}
							if (elem2.getName().equals("rt")) {
								rtime = Integer.parseInt(elem2.getContent());
								continue;
							}
						}
						catch (NumberFormatException e) { }					
					}
					// Planned and real time are set even when the "st" element had no usable
					// children, using the zero defaults.
					odv.setPlannedTime(DateTimeHelper.getStamp(date, time));
					odv.setRealTime(DateTimeHelper.getStamp(rdate, rtime));									
				}
				else if (elem.getName().equals("r")) {
					// Reference data holding ids, place, platform, coordinates and map details;
					// each tag is matched independently.
					for (XmlElement elem2 : elem.getChildren()) {
						if (elem2.getName().equals("id")) {
							// A missing id becomes "", while a missing global id below stays null,
							// which keeps toXml(Odv, String) from writing a "gid" element for it.
							odv.setID(elem2.getContent()==null ? "":elem2.getContent());
							continue;
						}
						if (elem2.getName().equals("gid")) {
							String s = elem2.getContent()==null ? null:elem2.getContent();
							odv.getAdditionalStopInformation().globalId = s;
							continue;
						}
						if (elem2.getName().equals("stateless")) {
							odv.setStatelessID(elem2.getContent());
							continue;
						}					
						if (elem2.getName().equals("omc")) {
							// omc, pid and ms are parsed without a guard, so non-numeric content
							// throws NumberFormatException out of this method with the odv partly
							// filled.
							odv.setOmc(Integer.parseInt(elem2.getContent()));
							continue;
						}
						if (elem2.getName().equals("pc")) {
							odv.setPlaceName(elem2.getContent());
							continue;
						}
						if (elem2.getName().equals("pid")) {
							odv.setPlaceID(Integer.parseInt(elem2.getContent()));
							continue;
						}
						if (elem2.getName().equals("a")) {
							odv.setPlatformString(elem2.getContent());
							continue;
						}
						if (elem2.getName().equals("c")) {
							// Coordinates are "x,y" as written by toXml(Odv, String): "12.5,48.0"
							// gives x 12.5 and y 48.0.
							String[] c = elem2.getContent().split(",");
							odv.setCoords(Double.parseDouble(c[0]), Double.parseDouble(c[1]));
							continue;
						}
						if (elem2.getName().equals("mt")) {
							odv.setMapName(elem2.getContent()==null ? "":elem2.getContent());
							continue;
						}
						if (elem2.getName().equals("ms")) {
							int ms = Integer.parseInt(elem2.getContent()==null ? "":elem2.getContent());
							odv.setMajorMot(ms);
							continue;
						}										
					}
					
				}
				else if (elem.getName().equals(TAG_ATTRIBUTES)) {
					// Each "attr" child holds an "n" and a "v" element, the same layout
					// getGenericAttributes and toXml(Odv, String) produce.
					for (XmlElement elem2 : elem.getChildren()) {
						String name = null;
						String val = null;
						for (XmlElement elem3 : elem2.getChildren()) {
							if (elem3.getName().equals(TAG_NAME)) {
								name = elem3.getContent();
							}
							else if (elem3.getName().equals(TAG_VALUE)) {
								val = elem3.getContent();
							}
						}
						// Pairs missing either the name or the value are dropped without error.
						if (name != null && val != null) {
							odv.getAttributes().put(name, val);
							continue;
						}
					}
				}
			}	
		}
	}	
	
	/**
	 * Converts the provided XML element to a ViaPoint and modifies the parameter 'via'.
	 * @param o
	 * @param via
	 */
	public void fromXml(XmlElement o, ViaPoint via) {
		// A fresh Odv is filled and attached, so any point the via held before is replaced.
		Odv odv = new Odv();
		fromXml(o, odv);
		via.setPoint(odv);
		// DwellTime and Mot were added as attributes by toXml(ViaPoint, String); they are moved
		// into the via's own fields and removed, so they do not stay on the point as generic
		// attributes.
		if (odv.getAttributes().containsKey("DwellTime")) {
			int dwellTime = Integer.parseInt(odv.getAttributes().get("DwellTime"));
			via.setInterchangeDuration(dwellTime);
			odv.getAttributes().remove("DwellTime");
		}
		if (odv.getAttributes().containsKey("Mot")) {
			int mot = Integer.parseInt(odv.getAttributes().get("Mot"));
			via.setMot(mot);
			odv.getAttributes().remove("Mot");
		}			
	}
	
	// Serialisieren	
		
	protected XmlElement getGenericAttributes(Map<String, String> attributes) {
		// An element is returned even for a null or empty map, so callers can always add it as a
		// child.
		XmlElement attrs = new XmlElement(TAG_ATTRIBUTES);
		if (attributes != null) {	
			Iterator<String> iter = attributes.keySet().iterator();
			while(iter.hasNext()) {
				XmlElement attr = new XmlElement(TAG_ATTRIBUTE);
				String key = iter.next();
				String val = attributes.get(key);
				XmlElement name = new XmlElement(TAG_NAME);
				name.setContent(key);
				attr.addChild(name);
				XmlElement value = new XmlElement(TAG_VALUE);
				value.setContent(val);
				attr.addChild(value);
				attrs.addChild(attr);
			}
		}
		return attrs;		
	}

	/**
	 * Creates and returns an XmlElement containing all provided passed stops information.
	 * @param passedStops
	 * @return
	 */
	protected XmlElement getPassedStops(ArrayList<Odv> passedStops) {
		// Each passed stop becomes one "s" element whose content is id;name;date;time;x:y:map;
		// with a trailing semicolon.
		XmlElement pss = new XmlElement("pss");
		for (Odv st : passedStops) {
			XmlElement s = new XmlElement("s");
			// Coordinates are cast to int, dropping fractions: x 12.7 is written as 12. Null id,
			// name or map name appear as the text "null".
			s.setContent(	st.getID() 					+ ";" +
							st.getName() 				+ ";" +
							DateTimeHelper.getDateString(st.getPlannedTime(), "yyyyMMdd") 	+ ";" + 
							DateTimeHelper.getTimeString(st.getPlannedTime(), "HHmm")		+ ";" + 
							(int)st.getCoordX() + ":" +
							(int)st.getCoordY() + ":" +
							st.getMapName()				+ ";");
			pss.addChild(s);
		}
		return pss;
	}

	/**
	 * Creates and returns an XmlElement from the provided time stamp information.
	 * @param time
	 * @param realtime
	 * @return
	 */
	protected XmlElement getTimeStamp(long time, long realtime) {
		// The four children are written in the order da, t, rda, rt and are read back by the "st"
		// branch of fromXml(Odv).
		XmlElement st = new XmlElement(TAG_TIMESTAMP);
		
		XmlElement da = new XmlElement("da");
		da.setContent(DateTimeHelper.getDateString(time, "yyyyMMdd"));
		st.addChild(da);
		
		XmlElement t = new XmlElement("t");
		t.setContent(DateTimeHelper.getTimeString(time, "HHmm"));
		st.addChild(t);
		
		XmlElement rda = new XmlElement("rda");
		rda.setContent(DateTimeHelper.getDateString(realtime, "yyyyMMdd"));
		st.addChild(rda);
		
		XmlElement rt = new XmlElement("rt");
		rt.setContent(DateTimeHelper.getTimeString(realtime, "HHmm"));
		st.addChild(rt);
	
		return st;
	}
	
	
	/**
	 * Creates and returns an XmlElement containing all provided turn instructions.
	 * @param turnInstructions
	 * @return
	 */
	protected XmlElement getTurnInstructions(ArrayList<TurnInstruction> turnInstructions) {
		// Each turn instruction becomes an "i" element with action, distance, location name,
		// coordinates and its generic attributes.
		XmlElement ti = new XmlElement("ti");
		for (TurnInstruction turnInst : turnInstructions) {
			XmlElement i = new XmlElement("i");
			XmlElement di = new XmlElement("di");
			di.setContent(turnInst.getAction());
			i.addChild(di);
			XmlElement ds = new XmlElement("ds");
			// The distance is truncated to an int: 149.8 becomes "149".
			ds.setContent(""+(int)turnInst.getDistance());
			i.addChild(ds);
			XmlElement n = new XmlElement(TAG_NAME);
			n.setContent(turnInst.getLocationName());
			i.addChild(n);
			XmlElement c = new XmlElement("c");
			// Unlike route points, turn instruction coordinates are not cast, so fractions are
			// kept.
			c.setContent(turnInst.getX() + "," + turnInst.getY());
			i.addChild(c);
			XmlElement attrs = getGenericAttributes(turnInst.getAttributes());
			i.addChild(attrs);
			ti.addChild(i);
		}
		return ti;
	}
			
	/**
	 * Converts the provided Connection to an XML element and returns the object.
	 * @param connection
	 * @return XmlElement
	 */
	public XmlElement toXml(Connection connection) {
		// The element is named "connection", but fromXml(Connection) ignores the name and relies
		// only on child positions.
		XmlElement conn = new XmlElement("connection");
		XmlElement origin = toXml(connection.getOriginAsViaPoint(), "origin");		
		conn.addChild(origin);
		XmlElement destination = toXml(connection.getDestinationAsViaPoint(), "destination");		
		conn.addChild(destination);
				
		// A null via list writes only origin and destination.
		if (connection.getVias() != null) {				
			for (int i=0; i<connection.getVias().size(); i++) {
				ViaPoint via = connection.getVias().get(i);
				// Usage is "via_" plus the zero-based index, stored as the "usage" attribute of
				// each point; fromXml reads vias in element order, not by this index.
				XmlElement v = toXml(via, "via_"+i);
				conn.addChild(v);
			}			
		}
				
		return conn;
	}
	
	/**
	 * Converts the provided FavoriteConnection to an XML element and returns the object.
	 * @param fav
	 * @return XmlElement
	 */
	public XmlElement toXml(FavoriteConnection fav) {
		// The label is appended after all vias, so it never takes one of the first two positions
		// that fromXml(Connection) reads as origin and destination.
		XmlElement elem = toXml((Connection)fav);
		XmlElement label = new XmlElement("label");
		label.setContent(fav.getLabel());
		elem.addChild(label);
		return elem;
	}	
	
	/**
	 * Converts the provided FavoriteOdv to an XML element and returns the object.
	 * @param odv
	 * @return XmlElement
	 */
	public XmlElement toXml(FavoriteOdv odv, String usage) {
		// The label is appended as the last child of the "p" element, where fromXml(FavoriteOdv)
		// looks for it.
		XmlElement elem = toXml((Odv)odv, usage);
		XmlElement label = new XmlElement("label");
		label.setContent(odv.getLabel());
		elem.addChild(label);
		return elem;
	}	
	
	/**
	 * Converts the provided Line to an XML element and returns the object.
	 * @param line
	 * @return XmlElement
	 */
	public XmlElement toXml(Line line) {
		// Child tags here must match the tags fromXml(Line) tests for, or the values are silently
		// skipped on reading.
		XmlElement elem = new XmlElement("m");
		
		XmlElement n = new XmlElement(TAG_NAME);
		n.setContent(line.getName());
		elem.addChild(n);
		
		XmlElement nu = new XmlElement("nu");
		nu.setContent(line.getNumber());
		elem.addChild(nu);
		
		XmlElement ty = new XmlElement("ty");
		ty.setContent(""+line.getMotType());
		elem.addChild(ty);
		
		XmlElement des = new XmlElement("des");
		des.setContent(line.getDestination());
		elem.addChild(des);
		
		XmlElement de = new XmlElement(TAG_DESCRIPTION);
		de.setContent(line.getDescription());
		elem.addChild(de);
		
		XmlElement dv = new XmlElement("dv");
		XmlElement branch = new XmlElement("branch");
		branch.setContent(line.getBranch());
		dv.addChild(branch);
		
		XmlElement li = new XmlElement("li");
		// Branch and id are concatenated without separator; parsing back strips the branch read
		// from "branch".
		li.setContent(line.getBranch() + line.getId());
		dv.addChild(li);
		
		XmlElement su = new XmlElement("su");
		su.setContent(line.getExtension());
		dv.addChild(su);
		
		XmlElement pr = new XmlElement("pr");
		pr.setContent(line.getProject());
		dv.addChild(pr);
		
		XmlElement dct = new XmlElement("dct");
		dct.setContent(line.getDirection());
		dv.addChild(dct);
		
		XmlElement ne = new XmlElement("ne");
		ne.setContent(line.getNet());
		dv.addChild(ne);
		
		elem.addChild(dv);
		
		return elem;
	}	
	
	/**
	 * Converts the provided Odv to an XML element and returns the object.
	 * 
	 * @param odv Odv, may not be null.
	 * @return XmlElement
	 */
	public XmlElement toXml(Odv odv, String usage) {					
		// Odv values whose getters return null are written as elements with null content, so
		// presence of a tag does not imply a value.
		XmlElement o = new XmlElement(TAG_POINT);
		
		XmlElement n = new XmlElement(TAG_NAME);
		n.setContent(odv.getNameWithoutPlatform());
		o.addChild(n);
		
		// Without a usage no "u" element is written, and fromXml(Odv) then puts no "usage"
		// attribute.
		if (usage != null) {
			XmlElement u = new XmlElement(TAG_USAGE);
			u.setContent(usage);
			o.addChild(u);
		}
		
		XmlElement de = new XmlElement(TAG_DESCRIPTION);
		de.setContent(odv.getDescription());
		o.addChild(de);
		
		XmlElement ty = new XmlElement("ty");
		ty.setContent(odv.getType());
		o.addChild(ty);	
			
		// Planned and real time go into one "st" element built by getTimeStamp.
		XmlElement st = getTimeStamp(odv.getPlannedTime(), odv.getRealTime());
		o.addChild(st);				
		
		XmlElement r = new XmlElement("r");
		XmlElement id = new XmlElement("id");
		id.setContent(odv.getID());
		r.addChild(id);
		// The global id is the only reference value left out when null, which fromXml(Odv) mirrors
		// by leaving it null.
		if (odv.getAdditionalStopInformation().globalId != null) {
			XmlElement gid = new XmlElement("gid");
			gid.setContent(odv.getAdditionalStopInformation().globalId);
			r.addChild(gid);
		}
		XmlElement stateless = new XmlElement("stateless");
		stateless.setContent(odv.getStatelessID());
		r.addChild(stateless);
		XmlElement omc = new XmlElement("omc");
		omc.setContent(""+odv.getOmc());
		r.addChild(omc);
		XmlElement pc = new XmlElement("pc");
		pc.setContent(odv.getPlaceName());
		r.addChild(pc);
		XmlElement pid = new XmlElement("pid");
		pid.setContent(""+odv.getPlaceID());
		r.addChild(pid);
		XmlElement a = new XmlElement("a");
		a.setContent(odv.getPlatformString());
		r.addChild(a);
		XmlElement c = new XmlElement("c");
		c.setContent(odv.getCoordX()+","+odv.getCoordY());
		r.addChild(c);
		XmlElement mapType = new XmlElement("mt");
		mapType.setContent(odv.getMapName());
		r.addChild(mapType);
		XmlElement majorMot = new XmlElement("ms");
		majorMot.setContent(String.valueOf(odv.getMajorMot()));
		r.addChild(majorMot);
				
		o.addChild(r);
		
		// The attrs element is added before being filled; it is written even when the odv has no
		// attributes.
		XmlElement attrs = new XmlElement(TAG_ATTRIBUTES);
		o.addChild(attrs);
		
		for (String key :  odv.getAttributes().keySet()) {
			String val = odv.getAttributes().get(key);
			XmlElement attr = new XmlElement(TAG_ATTRIBUTE);
			XmlElement k = new XmlElement(TAG_NAME);
			k.setContent(key);
			attr.addChild(k);
			XmlElement v = new XmlElement(TAG_VALUE);
			v.setContent(val);
			attr.addChild(v);
			attrs.addChild(attr);
		}
		
		return o;
	}	

	/**
	 * Converts the provided PartialTrip to an XML element and returns the object.
	 * @param pt
	 * @return XmlElement
	 */
	public XmlElement toXml(PartialTrip pt) {
		// A leg holds its two points, the realtime flag, line, route, passed stops and turn
		// instructions, in that order.
		XmlElement l = new XmlElement(TAG_LEG);
		XmlElement ps = new XmlElement("ps");
			
		// Usages "departure" and "arrival" tag the leg's end points; since toXml(ViaPoint, String)
		// is not used, no DwellTime or Mot attributes are added here.
		XmlElement origin = toXml(pt.getOrigin(), "departure");
		ps.addChild(origin);		
		XmlElement dest = toXml(pt.getDestination(), "arrival");
		ps.addChild(dest);
		l.addChild(ps);
		
		XmlElement realtime = new XmlElement("realtime");
		// The boolean is written as "1" or "0".
		realtime.setContent(pt.isRealtimeMonitored() ? "1":"0");
		l.addChild(realtime);
		
		XmlElement m = toXml(pt.getLine());
		l.addChild(m);
		
		XmlElement path = toXml(pt.getRoute());
		l.addChild(path);
		
		XmlElement pss = getPassedStops(pt.getPassedStops());
		l.addChild(pss);
		
		XmlElement ti = getTurnInstructions(pt.getTurnInstructions());
		l.addChild(ti);
						
		return l;
	}
	
	/**
	 * Converts the provided Route to an XML element and returns the object.
	 * @param route
	 * @return XmlElement
	 */
	public XmlElement toXml(Route route) {
		// Points become "x,y" pairs, truncated to int and separated by single spaces with none
		// after the last: (1.9, 2.2) and (3, 4) give "1,2 3,4".
		StringBuilder s = new StringBuilder();		
		for (int i=0; i<route.getPoints().size(); i++) {
			RoutePoint rp = route.getPoint(i);
			s.append((int)rp.x);
			s.append(",");
			s.append((int)rp.y);
			// An empty route yields an empty string as content.
			if (i<route.getPoints().size()-1) s.append(" ");
		}	
		XmlElement pt = new XmlElement("pt");
		pt.setContent( s.toString());
		return pt;
	}
	
	/**
	 * Converts the provided Trip to an XML element and returns the object.
	 * 
	 * @return XmlElement
	 */
	public XmlElement toXml(Trip trip) {
		// Attributes and label are written only when non-null; the legs element is always present,
		// even with no partial trips.
		XmlElement t = new XmlElement(TAG_TRIP);
		
		if (trip.getGenericAttributes() != null) {
			XmlElement attrs = this.getGenericAttributes(trip.getGenericAttributes());		
			t.addChild(attrs);
		}
		
		if (trip.getLabel() != null) {
			XmlElement label = new XmlElement("label");
			label.setContent(trip.getLabel());		
			t.addChild(label);
		}
		
		XmlElement ls = new XmlElement(TAG_LEGS);
		for (PartialTrip pt : trip.getPartialTrips()) {
			XmlElement l = toXml(pt);			
			ls.addChild(l);
		}
		t.addChild(ls);	
		
		// Via indices split the trip into 1-based, inclusive ranges of partial trips, one "sr" per
		// section.
		if (trip.getViaIndices() != null && trip.getViaIndices().size() > 0) {
			XmlElement seqRoutes = new XmlElement("seqroutes");
			String seqRoute;
			// Start of the first section: counting of partial trips begins at 1.
			int currentPTIndex = 1; // Start der Strecke						
			for (Integer i : trip.getViaIndices()) {
				seqRoute = currentPTIndex + "-" + i;
				XmlElement sr = new XmlElement("sr");
				sr.setContent(seqRoute);
				seqRoutes.addChild(sr);
				// The next section starts right after the via index: for via indices 2 and 4 with
				// 6 partial trips this gives "1-2", "3-4" and then "5-6".
				currentPTIndex = i+1;
			}
			// The final section always runs to the partial trip count, so there is one more "sr"
			// than there are via indices.
			seqRoute = currentPTIndex + "" + "-" + trip.getPartialTripCount();
			XmlElement sr = new XmlElement("sr");
			sr.setContent(seqRoute);
			seqRoutes.addChild(sr);
			t.addChild(seqRoutes);
		}
			
		return t;			
	}	

	/**
	 * Converts the provided ViaPoint to an XML element and returns the object.
	 * @param via
	 * @return XmlElement
	 */
	public XmlElement toXml(ViaPoint via, String usage) {
		// The via's point itself is serialized; dwell time and mode of transport travel as
		// attributes of that point.
		Odv odv = via.getPoint();
		// Both entries are put into the map returned by getAttributes() before writing, so the
		// written attrs always contain them; fromXml(ViaPoint) parses them back with
		// Integer.parseInt.
		odv.getAttributes().put("DwellTime", ""+via.getInterchangeDuration());
		odv.getAttributes().put("Mot", ""+via.getMot());
		return toXml(odv, usage);
	}

}
