/*
 * Holds one journey location (stop, address, POI, coordinate, trip and so on) with its type,
 * identifiers, coordinates, place data, names, tags and mode lists. Callers fill it through the
 * setters or the setAs* helpers, then read it back as display names, request parameters, distances
 * or equality checks. Display names come from the static placeholder patterns, and
 * getParameterString picks one branch by stateless ID, global stop ID or type. Every instance
 * reads the public static defaults, so reassigning one changes the output of all later calls. The
 * nested detail classes are inner classes and are serialized along with their enclosing object.
 */
package com.ixvatro.efa.basic;

import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;

import com.ixvatro.efa.util.coords.transformation.Coordinate;
import com.ixvatro.efa.util.coords.transformation.CoordinateTransformer;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Serializable, but the icon field is transient, so a deserialized object comes back with a null
 * icon and every other field restored.
 */
public class Odv implements Serializable {
	
	// Implementierte Typen (coord dient als default)
	public static final String TYPE_ODV_LOCATION = "loc";
	
	/**
	 * Tag values are plain strings kept in the tags list and matched by hasTag with equals, so the
	 * string value decides a match, not the constant's name.
	 */
	public static final String TAG_VIA = "TAG_VIA";
	
	public static final String TAG_DESTINATION = "TAG_DESTINATION";
	public static final String TAG_CONTEXT_MENU_PIVOT = "TAG_CONTEXT_MENU_PIVOT";
	public static final String TAG_ORIGIN = "TAG_ORIGIN";
	public static final String TAG_PARKING = "TAG_PARKING";
	public static final String TAG_DISRUPTION = "TAG_DISRUPTION";
	public static final String TAG_INTERCHANGE_POINT = "TAG_INTERCHANGE_POINT";
	public static final String TAG_DONT_SAVE_IN_PROFILE = "DONT_SAVE_IN_PROFILE";
	
	
	// default constants that may be overwritten by the implementation
	public static String DEFAULT_MAP_TYPE = "WGS84[DD.ddddd]";
	public static String ENCODING = "ISO_8859_1";
	/**
	 * getFullName replaces the placeholders <name>, <separator>, <place>, <platformseparator> and
	 * <platform>; any other text in the pattern is copied unchanged.
	 */
	public static String FULL_NAME_PATTERN = "<name><separator><place><platformseparator><platform>";
	public static String FULL_NAME_PATTERN_WITHOUT_PLATFORM = "<name><separator><place>";
	public static String FULL_NAME_SEPARATOR = ", ";
	public static String FULL_NAME_PLATFORM_SEPARATOR = " ";
	/**
	 * When true, getParameterString skips the stateless-ID branch and builds the parameters from
	 * the type-specific fields.
	 */
	public static boolean IGNORE_STATELESS_ID = false;

	/**
	 * Type names are compared with equals throughout this class, so reassigning one changes which
	 * stored type strings match its branches; TYPE_ODV_LOCATION is the only final one.
	 */
	public static String TYPE_ODV_ADDRESS = "address";
	public static String TYPE_ODV_ANY = "any";
	public static String TYPE_ODV_ANY_POI = "any_poi";
	public static String TYPE_ODV_ANY_STOP = "any_stop";
	public static String TYPE_ODV_BUILDINGNAME = "buildingname";
	public static String TYPE_ODV_BUS_POINT = "bus_point";
	public static String TYPE_ODV_CONTACT = "contact";
	public static String TYPE_ODV_COORD = "coord";
	public static String TYPE_ODV_CROSSING = "crossing";
	public static String TYPE_ODV_CURRENT_POSITION = "current_position";
	public static String TYPE_ODV_LOCATOR = "locator";
	public static String TYPE_ODV_POI = "poi";
	public static String TYPE_ODV_POI_AREA = "poi_area";
	public static String TYPE_ODV_POI_POINT = "poi_point";
	public static String TYPE_ODV_POSTCODE = "postcode";
	public static String TYPE_ODV_SINGLEHOUSE = "singlehouse";
	public static String TYPE_ODV_STOP = "stop";
	public static String TYPE_ODV_STREET = "street";
	public static String TYPE_ODV_TRIP = "trip";
	public static String TYPE_HEADER = "header";

	
	/**
	 * Numeric fields use -1 (or -1L) to mean unset; accuracy is only stored and returned here.
	 */
	private double accuracy = -1.0;
	private String area = null;

	private String additionalName = null;
	
	private AdditionalStopInformation additionalStopInformation = new AdditionalStopInformation();

	private final HashMap<String, String> attributes = new HashMap<String, String>();
	private final ArrayList<Integer> availableMots = new ArrayList<Integer>();
	private final ArrayList<Integer> availableMotsOfAssignedStops = new ArrayList<Integer>();
	
	private CoordInfoDetails coordInfoDetails = null;
	
	/**
	 * -1.0 marks a missing coordinate; hasValidCoordinates also rejects 0, and both distance
	 * methods depend on that check.
	 */
	protected double coordX = -1.0;
	protected double coordY = -1.0;
	private String description = null;

	private String divaPlatform = null;
	private String foreignKey = null;
	/**
	 * Transient: not written during serialization, and copy and copyPropertiesOf share the same
	 * Bitmap reference.
	 */
	private transient Bitmap icon = null;
	/**
	 * Starts as an empty string, not null, so equalsForEFA can call equals on it without a null
	 * check unless a caller sets null.
	 */
	private String id = "";

	private final ArrayList<TurnInstruction> indoorInstruction = new ArrayList<TurnInstruction>();
	private boolean isVisible = true;
	private int level = 0;
	private List<Link> links = new ArrayList<Link>();
	
	private int majorMot = -1;
	private String mapName = null;
	private int matchQuality = 0;
	private String name = null;
	/**
	 * getParameterString only takes the POI-ID branch when omc is not -1.
	 */
	private int omc = -1;
	private int placeID = -1;
	private String placeName = null;
	private long plannedTime = -1L;
	private String platformString = null;
	
	/**
	 * Sent as poolIndex_<usage> for locator types and compared in equalsIgnoreName and hashCode.
	 */
	private int poolIndex = -1;
	
	private long realTime = -1L;
	
	private ArrayList<Line> servingLines = new ArrayList<Line>();
	private String statelessID = null;
	
	private final ArrayList<String> tags = new ArrayList<String>();
	private final ArrayList<String> tariffZones = new ArrayList<String>();
	
	/**
	 * The initializer reads TYPE_ODV_COORD when the object is created, so reassigning that static
	 * later leaves existing objects unchanged.
	 */
	private String type = TYPE_ODV_COORD;
	
	/**
	 * DEFAULT_MAP_TYPE is read at construction time, so later changes to the static do not reach
	 * existing objects.
	 */
	public Odv()
	{
		// mapname ist anfangs immer DEFAULT_MAP_TYPE
		this.mapName = DEFAULT_MAP_TYPE;
	}

	/**
	 * The map name is stored as given; distanceTo(Odv) calls equals on this object's map name, so
	 * it needs a non-null value there.
	 */
	public Odv(String mapName)
	{
		this.mapName = mapName;
	}

	/**
	 * Coordinates are stored without validation; a value of 0 or -1 makes hasValidCoordinates
	 * return false.
	 */
	public Odv(double x, double y) {
		this.mapName = DEFAULT_MAP_TYPE;
		setCoords(x, y);
	}

	/**
	 * HashMap.put replaces any earlier value stored under the same key.
	 */
	public void addAttribute(String key, String value) {
		attributes.put(key, value);
	}

	/**
	 * Duplicates are kept here; getAvailableMots removes them when it merges the lists.
	 */
	public void addAvailableMot(int mot) {
		availableMots.add(mot);
	}

	public void addAvailableMotOfAssignedStop(int mot) {
		availableMotsOfAssignedStops.add(mot);
	}
	
	public void addServingLine(Line line) {
		servingLines.add(line);
	}
	
	/**
	 * Duplicates are allowed; hasTag only tests presence, so adding a tag twice changes nothing it
	 * reports.
	 */
	public void addTag(String tag) {
		// tag in der Tags-ArrayList ablegen
		tags.add(tag);
	}
	
	public void addTariffZone(String tariffzone) {
		tariffZones.add(tariffzone);
	}
	
	/**
	 * The copy gets its own lists, map and AdditionalStopInformation, but the elements inside them
	 * (lines, links, turn instructions, the icon) are shared with this object.
	 */
	public Odv copy() {
		Odv copy = new Odv();
		
		copy.additionalName = additionalName;

		// The copy's AdditionalStopInformation is the fresh one from its constructor, so its
		// fields are assigned one by one instead of sharing the original object.
		copy.additionalStopInformation.globalId = additionalStopInformation.globalId;
		copy.additionalStopInformation.departurePlannedTime = additionalStopInformation.departurePlannedTime;
		copy.additionalStopInformation.arrivalPlannedTime = additionalStopInformation.arrivalPlannedTime;
		copy.additionalStopInformation.arrivalRealTime = additionalStopInformation.arrivalRealTime;
		copy.additionalStopInformation.departureRealTime = additionalStopInformation.departureRealTime;

		copy.additionalStopInformation.area = additionalStopInformation.area;
		copy.additionalStopInformation.divaPlatform = additionalStopInformation.divaPlatform;
		
		copy.area = area;
		
		copy.attributes.putAll(getAttributes());
		
		copy.availableMots.addAll(getAvailableMots());
		// availableMotsOfAssignedStops is filled from the original's own assigned-stop list.
		copy.availableMotsOfAssignedStops.addAll(availableMotsOfAssignedStops);
		
		copy.coordX = coordX;
		copy.coordY = coordY;

		copy.divaPlatform = divaPlatform;
		
		copy.level = level;
		
		copy.description = description;
		copy.icon = icon;
		copy.id = id;
		copy.indoorInstruction.addAll(indoorInstruction);
		copy.isVisible = isVisible;
		
		// getLinks returns the live list, so adding to it fills the copy's own list.
		copy.getLinks().addAll(getLinks());
		
		copy.majorMot = majorMot;
		copy.mapName = mapName;
		
		copy.matchQuality = matchQuality;
		
		copy.name = name;
		copy.omc = omc;
		copy.placeID = placeID;
		copy.placeName = placeName;
		copy.poolIndex = poolIndex;
		copy.plannedTime = plannedTime;
		copy.platformString = platformString;
		copy.realTime = realTime;
		copy.statelessID =statelessID;
		
		copy.servingLines.addAll(servingLines);
		
		copy.tags.addAll(tags);
		copy.type = type;
		
		return copy;
	}
	
	/**
	 * Unlike copy, this overwrites an existing object; the attributes, indoor instructions and
	 * tags are cleared before refilling so no old entries survive.
	 */
	public void copyPropertiesOf(Odv orig)
	{
		this.additionalName = orig.additionalName;
		
		this.attributes.clear();
		this.attributes.putAll(orig.getAttributes());
		
		this.coordX = orig.coordX;
		this.coordY = orig.coordY;
		
		this.level = orig.level;
		
		this.description = orig.description;
		this.icon = orig.icon;
		this.id = orig.id;
		
		this.indoorInstruction.clear();
		this.indoorInstruction.addAll(orig.indoorInstruction);
		this.isVisible = orig.isVisible;
		
		this.getLinks().addAll(orig.getLinks());
		
		this.majorMot = orig.majorMot;
		this.mapName = orig.mapName;
		
		this.matchQuality = orig.matchQuality;
		
		this.name = orig.name;
		this.omc = orig.omc;
		this.placeID = orig.placeID;
		this.placeName = orig.placeName;
		this.poolIndex = orig.poolIndex;
		this.plannedTime = orig.plannedTime;
		this.realTime = orig.realTime;
		this.statelessID = orig.statelessID;
		
		this.tags.clear();
		this.tags.addAll(orig.tags);
		this.type = orig.type;
	}

	public boolean descriptionIsInteractive() {
		return false;
	}

	/**
	 * The Euclidean distance is cast to int, which truncates: from (0,0) to (3,4) gives 5, and a
	 * result of 5.9 becomes 5. No validity or map check is made here.
	 */
	public int distanceTo(double x, double y) {
		// calculates the distance to the coordinate, independent of the
		// coordinate type
		double deltaX = getCoordX() - x;
		double deltaY = getCoordY() - y;

		int dist = (int) Math.sqrt(deltaX * deltaX + deltaY * deltaY);

		return dist;
	}

	/**
	 * Returns -1 unless both objects share a map name and both have valid coordinates. MRCV maps
	 * get a distance in meters through WGS84; every other map gets plain Euclidean distance in
	 * that map's own units.
	 */
	public int distanceTo(Odv other) {
		// Es können nur Distanzen zu Odvs des gleichen coordtypes
		// berechnet werden! Außerdem müssen beide Koordinaten gültig
		// sein!
		int distance = -1;

		if (getMapName().equals(other.getMapName())
				&& hasValidCoordinates() && other.hasValidCoordinates()) {
			
			// The match ignores case, so "mrcv" also takes the meter-based path.
			if (getMapName().equalsIgnoreCase("MRCV"))
				distance = distanceToMRCV(other);
			else {
				double deltaX = getCoordX() - other.getCoordX();
				double deltaY = getCoordY() - other.getCoordY();
				
				// Example: deltas of 300 and 400 give sqrt(250000) = 500, truncated toward zero by
				// the casts.
				distance = (int) (long) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
			}
		}
		
		return distance;
	}
	
	@SuppressWarnings("deprecation")
	private int distanceToMRCV(Odv other) {
		CoordinateTransformer trans = new CoordinateTransformer("MRCV", "WGS84[DD.ddddd]");
		
		Coordinate inputCoord1 = new Coordinate(getCoordX(), getCoordY());
		Coordinate outputCoord1 = trans.transformCoordinate(inputCoord1);

		Coordinate inputCoord2 = new Coordinate(other.getCoordX(), other.getCoordY());
		Coordinate outputCoord2 = trans.transformCoordinate(inputCoord2);
		
		Location loc1 = new Location("");
		loc1.setLatitude(outputCoord1.getY());
		loc1.setLongitude(outputCoord1.getX());
		
		Location loc2 = new Location("");
		loc2.setLatitude(outputCoord2.getY());
		loc2.setLongitude(outputCoord2.getX());
		
		return (int) loc1.distanceTo(loc2);
	}
	
	/**
	 * Splits distanceTo into whole kilometers and remaining meters: 12345 gives {12, 345}. When
	 * distanceTo returns -1, Java's division and remainder give {0, -1}.
	 */
	public int[] distanceToKmAM(Odv other) {
		int meters = distanceTo(other);
		
		int kilometers = meters / 1000;
		meters = meters % 1000;

		int result[] = { kilometers, meters };
		
		return result;
	}

	@Override
	public boolean equals(Object another) {
		// A null argument fails instanceof, so equals(null) returns false.
		if (another instanceof Odv) {
			// Equality ignores the name, so two Odvs with different names but the same type, ids,
			// coordinates and place data are equal; hashCode uses only fields that equality always
			// compares.
			return equalsIgnoreName((Odv) another);
		} else {
			return false;
		}
	}

	/**
	 * The rules apply in order: matching stateless IDs when both exist, then type-specific keys
	 * for equal types, then exact coordinate equality as the fallback. Different types, or an
	 * address or street whose IDs differ, can still be equal when both coordinates match exactly.
	 */
	public boolean equalsForEFA(Odv o) {
		if (o == null) {
			return false;
		} else {
			if (getStatelessID() != null && o.getStatelessID() != null) {
				return getStatelessID().equals(o.getStatelessID());
			} else {
				if (getType().equals(o.getType())) {
					// For stop and POI types the ID alone decides, and the coordinates are never
					// compared.
					if (getType().equals(TYPE_ODV_STOP) || getType().equals(TYPE_ODV_ANY_STOP) || getType().equals(TYPE_ODV_POI) ||
							getType().equals(TYPE_ODV_ANY_POI) || getType().equals(TYPE_ODV_POI_AREA) || getType().equals(TYPE_ODV_POI_POINT))
						return getID().equals(o.getID());
					else if (getType().equals(TYPE_ODV_ADDRESS) || getType().equals(TYPE_ODV_STREET)) {
						// Address and street need ID, placeID and omc to match; otherwise the code
						// falls through to the coordinate comparison below.
						if (getID().equals(o.getID()) && getPlaceID() == o.getPlaceID()
								&& getOmc() == o.getOmc())
							return true;
					} else if (getType().equals(TYPE_ODV_LOCATION)) {
						if (getCoordX() == o.getCoordX()
								&& getCoordY() == o.getCoordY())
							return true;
					}
				}

				return getCoordX() == o.getCoordX() && getCoordY() == o.getCoordY();
			}
		}
	}

	/**
	 * A null ID on either side passes the ID test. The paired map-name conditions pass only when
	 * both are null, or both are non-null and equal, and the place-name conditions work the same
	 * way. Coordinates are compared with == exactly.
	 */
	public boolean equalsIgnoreName(Odv o) {
		return (o != null
				&& getType().equals(o.getType())
				&& (getID() == null || o.getID() == null
				|| getID().equals(o.getID()))
				&& getCoordX() == o.getCoordX()
				&& getCoordY() == o.getCoordY()
				&& getOmc() == o.getOmc()
				&& getPlaceID() == o.getPlaceID()
				&& getPoolIndex() == o.getPoolIndex()
				&& (getMapName()==null || o.getMapName()!=null)
				&& (getMapName()!=null || o.getMapName()==null)
				&& (getMapName() == null || getMapName().equals(o.getMapName()))
				&& (getPlaceName() == null || o.getPlaceName() != null)
				&& (getPlaceName() != null || o.getPlaceName() == null)
				&& (getPlaceName() == null || getPlaceName().equals(
				o.getPlaceName()))
				&& (getStatelessID() == null || getStatelessID().equals(
				o.getStatelessID())));
	}

	//
	// Getter- und Setter-Methoden
	//

	public double getAccuracy() {
		return accuracy;
	}

	public String getAdditionalName() {
		return additionalName;
	}
	
	public AdditionalStopInformation getAdditionalStopInformation() {
		return additionalStopInformation;
	}

	public String getArea() {
		return area;
	}
	
	public String getAttribute(String key) {
		// A missing key yields "" rather than null; a key stored with a null value still returns
		// null, because containsKey is true.
		return attributes.containsKey(key) ? attributes.get(key) : "";
	}
	
	public HashMap<String, String> getAttributes() {
		return attributes;
	}
	
	/**
	 * Builds a new list on each call from a HashSet, so [3,5] plus [5,7] yields 3, 5 and 7 once
	 * each, in the set's iteration order rather than insertion order.
	 */
	public ArrayList<Integer> getAvailableMots() {
		// Rückgabe der Transportmittel (inkl. der zugeordneten Haltestellen)
		// als neue Liste ohne Duplikate

		ArrayList<Integer> availableMots = new ArrayList<Integer>();
		Set<Integer> set = new HashSet<Integer>();
		set.addAll(this.availableMots);
		set.addAll(this.availableMotsOfAssignedStops);
		availableMots.addAll(set);
		return availableMots;
	}
	
	/**
	 * With false, the own list is copied as is, duplicates and insertion order included.
	 */
	public ArrayList<Integer> getAvailableMots(boolean includeAssignedStopsMots) {
			
		ArrayList<Integer> availableMots = new ArrayList<Integer>();
		if(includeAssignedStopsMots) {		
		Set<Integer> set = new HashSet<Integer>();
			set.addAll(this.availableMots);
			set.addAll(this.availableMotsOfAssignedStops);
			availableMots.addAll(set);
		} else {
			availableMots.addAll(this.availableMots);
		}
		return availableMots;
	}

	public ArrayList<Integer> getAvailableMotsOfAssignedStops() {

		// Returns the live list, so changes made by the caller alter this object.
		return availableMotsOfAssignedStops;
	}

	public CoordInfoDetails getCoordInfoDetails() {
		return coordInfoDetails;
	}
	
	public double getCoordX() {
		return coordX;
	}

	public double getCoordY() {
		return coordY;
	}

	public String getDescription() {
		return description;
	}

	public String getDivaPlatform() {
		return divaPlatform;
	}

	public String getForeignKey() {
		return foreignKey;
	}

	/**
	 * Each placeholder is replaced only if FULL_NAME_PATTERN contains it. The main separator is
	 * blanked when the name or the place is left out, and the platform separator when there is no
	 * platform. Example: name "Central", place "Springfield", platform "3" gives "Central,
	 * Springfield 3".
	 */
	public String getFullName() {
		// get Odv Name
		String separator = FULL_NAME_SEPARATOR;
		String platformSeparator = FULL_NAME_PLATFORM_SEPARATOR;
		String fullName = FULL_NAME_PATTERN;
		if (FULL_NAME_PATTERN.contains("<name>")) {
			if (this.getNameWithoutPlatform() != null && this.getNameWithoutPlatform().length() > 0) {
				fullName = fullName.replace("<name>", this.getNameWithoutPlatform());
			} else {
				fullName = fullName.replace("<name>", "");
				separator = "";
			}
		}
		if (FULL_NAME_PATTERN.contains("<place>")) {
			// check if getName already contains the placename 
			boolean nameEqualsPlace = this.getName() != null && this.getPlaceName() != null && this.getName().contains(this.getPlaceName());
			// Postcode types never show the place name.
			if (this.getType().equals(TYPE_ODV_POSTCODE) == false &&
					this.getPlaceName() != null &&
					this.getPlaceName().length() > 0 &&
					nameEqualsPlace == false) {
				// iterate over all words in the name string and check if any of the words equals the place
				// if so, do not display the place
				boolean showPlaceName = true;
				if (this.getName() != null) {
					for (String w : this.getName().split(" ")) {
						if (w.equals(this.getPlaceName()))
							showPlaceName = false;
					}
				}
				if (showPlaceName) {
					fullName = fullName.replace("<place>", getPlaceName());
				} else {
					fullName = fullName.replace("<place>", "");
					separator = "";
				}
			} else {
				fullName = fullName.replace("<place>", "");
				separator = "";
			}
		}
		if (FULL_NAME_PATTERN.contains("<platform>")) {
			if (this.getPlatformString() != null && this.getPlatformString().length() > 0) {
				fullName = fullName.replace("<platform>", this.getPlatformString());
			} else {
				fullName = fullName.replace("<platform>", "");
				platformSeparator = "";
			}
		}
		// The separators are replaced last, after the flags have been settled by the name, place
		// and platform checks.
		fullName = fullName.replace("<separator>", separator);
		fullName = fullName.replace("<platformseparator>", platformSeparator);
		
		return fullName;
	}
	
	/**
	 * Same substitution as getFullName, but with no platform part: "Central" in "Springfield" with
	 * platform "3" gives "Central, Springfield".
	 */
	public String getFullNameWithoutPlatform() {
		// get Odv Name
		String separator = FULL_NAME_SEPARATOR;
		String fullName = FULL_NAME_PATTERN_WITHOUT_PLATFORM;
		if (FULL_NAME_PATTERN.contains("<name>")) {
			if (this.getNameWithoutPlatform() != null && this.getNameWithoutPlatform().length() > 0) {
				fullName = fullName.replace("<name>", this.getNameWithoutPlatform());
			} else {
				fullName = fullName.replace("<name>", "");
				separator = "";
			}
		}
		if (FULL_NAME_PATTERN.contains("<place>")) {
			// The substring test uses the name without the platform, unlike getFullName, which
			// tests the name with it.
			if (this.getType().equals(TYPE_ODV_POSTCODE) == false &&
					this.getPlaceName() != null &&
					this.getPlaceName().length() > 0 &&
					(this.getNameWithoutPlatform() == null || this.getNameWithoutPlatform().contains(this.getPlaceName()) == false)) {
				// iterate over all words in the name string and check if any of the words equals the place
				// if so, do not display the place
				boolean showPlaceName = true;
				if (this.getNameWithoutPlatform() != null) {
					for (String w : this.getNameWithoutPlatform().split(" ")) {
						if (w.equals(this.getPlaceName()))
							showPlaceName = false;
					}
				}
				if (showPlaceName) {
					fullName = fullName.replace("<place>", getPlaceName());
				} else {
					fullName = fullName.replace("<place>", "");
					separator = "";
				}
			} else {
				fullName = fullName.replace("<place>", "");
				separator = "";
			}
		}
		fullName = fullName.replace("<separator>", separator);
		
		return fullName;
	}

	/**
	 * Only <name>, <place> and <separator> are replaced, so any other placeholder in the caller's
	 * pattern stays literal. The place is left out only when getName equals it exactly, not when
	 * it merely contains it.
	 */
	public String getFullNameWithPattern(String pattern, String separator) {
		String fullName = pattern;
		if (pattern.contains("<name>")) {
			if (this.getNameWithoutPlatform() != null && this.getNameWithoutPlatform().length() > 0) {
				fullName = fullName.replace("<name>", this.getNameWithoutPlatform());
			} else {
				fullName = fullName.replace("<name>", "");
				separator = "";
			}
		}
		if (pattern.contains("<place>")) {
			if (this.getType().equals(TYPE_ODV_POSTCODE) == false &&
					this.getPlaceName() != null &&
					this.getPlaceName().length() > 0 &&
					(this.getName() == null || this.getName().equals(this.getPlaceName()) == false)) {
				fullName = fullName.replace("<place>", getPlaceName());
			} else {
				fullName = fullName.replace("<place>", "");
				separator = "";
			}
		}
		fullName = fullName.replace("<separator>", separator);
		return fullName;
	}
	
	public Bitmap getIcon() {
		return icon;
	}
	
	public String getID() {
		return id;
	}

	public ArrayList<TurnInstruction> getIndoorInstruction() {
		return indoorInstruction;
	}
	
	public int getLevel() {
		return level;
	}
	
	public List<Link>getLinks() {
		return links;
	}
	
	public int getMajorMot() {
		return majorMot;
	}
	
	public String getMapName() {
		return mapName;
	}
	
	public int getMatchQuality() {
		return matchQuality;
	}

	/**
	 * When a platform is set, it is appended after a single space.
	 */
	public String getName() {
		if (platformString != null)
			return name + " " + platformString;
		else
			return name;
	}
	
	public String getNameWithoutPlatform() {
		return name;
	}
	
	public int getOmc() {
		return omc;
	}
	
	// This method converts the location to a request parameter string
	public String getParameterString(String usage, String encoding) {
		// Same as the three-argument form without the platform-detail parameters.
		return getParameterString(usage, encoding, false);
	}
	
	/**
	 * Builds a query fragment whose keys carry the usage suffix; a stop with usage "origin" gives
	 * "name_origin=<id>&type_origin=stop". Precedence: a stop's global ID, then the stateless ID,
	 * then the type-specific parameters.
	 */
	public String getParameterString(String usage, String encoding, boolean usePlatformDetails) {
		String result = null;
		// A null type cannot be mapped to any branch, so an empty string is returned and an error
		// is logged.
		if (type == null) {
			Log.e("Odv", "Could not generate parameter string, because the type is not set!");
			result = "";
		} else {
			StringBuffer b = new StringBuffer();
			if ((type.equals(TYPE_ODV_STOP) || type.equals(TYPE_ODV_ANY_STOP)) && additionalStopInformation.globalId != null) {
				// If the two-argument encode throws, for example on an unknown encoding name, the
				// single-argument form retries with the platform default charset; the other encode
				// calls below follow the same pattern.
				try {
					b.append("name_" + usage + "=" + URLEncoder.encode(additionalStopInformation.globalId, encoding));
				} catch (Exception e) {
					b.append("name_" + usage + "=" + URLEncoder.encode(additionalStopInformation.globalId));
				}
				b.append("&");
				b.append("type_" + usage + "=stop");
			} else if (IGNORE_STATELESS_ID == false && statelessID != null && statelessID.length() > 0) {
				// there is a valid stateless ID
				try {
					b.append("name_" + usage + "=" + URLEncoder.encode(statelessID, encoding));
				} catch (Exception e) {
					b.append("name_" + usage + "=" + URLEncoder.encode(statelessID));
				}
				b.append("&");
				b.append("type_" + usage + "=any");
			} else {
				// there is no valid stateless ID, so the parameters are built
				// from the type specific attributes
				if (type.equals(TYPE_ODV_ANY)) {
					try {
						b.append("name_" + usage + "=" + URLEncoder.encode(name,
								encoding));
					} catch (Exception e) {
						b.append("name_" + usage + "=" + URLEncoder.encode(name));
					}
					b.append("&");
					b.append("type_" + usage + "=any");
				} else if (type.equals(TYPE_ODV_CONTACT)) {
					if (placeName != null) {
						try {
							b.append("name_" + usage + "=" + URLEncoder.encode(placeName,
									encoding));
						} catch (Exception e) {
							b.append("name_" + usage + "=" + URLEncoder.encode(placeName));
						}
						b.append("&");
					}
					b.append("type_" + usage + "=any");
				} else if (type.equals(TYPE_ODV_LOCATOR)) {
					b.append("name_" + usage + "=" + getID());
					b.append("&");
					b.append("type_" + usage + "=locator");
					b.append("&");
					b.append("poolIndex_" + usage + "=" + poolIndex);
				} else if (type.equals(TYPE_ODV_LOCATION)) {
					// %3A is an encoded colon: omc 12 and placeID 5 give
					// "place_origin=placeID%3A12%3A5".
					b.append("place_" + usage + "=placeID%3A" + getOmc() + "%3A"
							+ getPlaceID());
					b.append("&");
					b.append("type_" + usage + "=place");
				} else if (type.equals(TYPE_ODV_STREET)) {
					// Produces "streetID:<id>::<omc>" in encoded form, with an empty field between
					// the two colons.
					b.append("name_" + usage + "=streetID%3A" + getID() + "%3A%3A"
							+ getOmc());
					b.append("&");
					b.append("type_" + usage + "=address");
				} else if (type.equals(TYPE_ODV_STOP) || type.equals(TYPE_ODV_ANY_STOP)) {
					b.append("name_" + usage + "=" + getID());
					b.append("&");
					b.append("type_" + usage + "=stop");
					if (usePlatformDetails) {
						// Spezialwerte für Spezifikation der Haltestelle
						b.append("&plSpec_" + usage + "=1");
						b.append("&nameKey_" + usage + "=" + getDivaPlatform());
						b.append("&nameArea_" + usage + "=" + getArea());
					}
				} else if (type.equals(TYPE_ODV_BUS_POINT)) {
					b.append("name_" + usage + "=" + getID());
					b.append("&");
					b.append("type_" + usage + "=stop");
				} else if ((type.equals(TYPE_ODV_POI) || type.equals(TYPE_ODV_ANY_POI) )
						&& omc != -1) {
					b.append("name_" + usage + "=" + this.getID());
					b.append("&");
					b.append("type_" + usage + "=poiID");
					b.append("&");
					b.append("placeInfo_" + usage + "=" + omc + "%3A" + placeID);
				} else if (type.equals(TYPE_ODV_CROSSING)
						|| type.equals(TYPE_ODV_POSTCODE)) {
					// The name value is "coord:X:Y:mapName:" followed by the encoded name; X and Y
					// are printed with Double's default string form, such as 3.0.
					b.append("name_" + usage + "=coord%3A" + this.getCoordX() + "%3A"
							+ this.getCoordY() + "%3A" + mapName + "%3A");
					try {
						b.append(URLEncoder.encode(this.name, encoding));
					} catch (Exception e) {
						b.append(URLEncoder.encode(name));
					}
					b.append("&");
					b.append("type_" + usage + "=any");
				} else if (type.equals(TYPE_ODV_ADDRESS)
						|| type.equals(TYPE_ODV_BUILDINGNAME)
						|| type.equals(TYPE_ODV_SINGLEHOUSE)) {
					b.append("name_" + usage + "=coord%3A" + this.getCoordX() + "%3A"
							+ this.getCoordY() + "%3A" + mapName + "%3A");
					try {
						// The "STRNAME_" prefix is added before encoding; setName strips it again,
						// so a name read back through setName round-trips.
						b.append(URLEncoder.encode("STRNAME_" + name, encoding));
					} catch (Exception e) {
						b.append(URLEncoder.encode("STRNAME_" + name));
					}
					b.append("&");
					b.append("type_" + usage + "=any");
				} else if (type.equals(TYPE_ODV_TRIP)) {
					try {
						// For trips the ID is the "line:key" string built by setAsTrip.
						b.append("name_" + usage + "=" + URLEncoder.encode(id, encoding));
					} catch (Exception e) {
						b.append("name_" + usage + "=" + URLEncoder.encode(id));
					}
					b.append("&type_" + usage + "=trip");
				} else {
					// Standard: Mit Koordinaten anstatt POI/Haltestellenangaben
					b.append("name_" + usage + "=coord%3A" + this.getCoordX() + "%3A"
							+ this.getCoordY() + "%3A" + mapName + "%3A");
					b.append("&");
					b.append("type_" + usage + "=any");
				}
			}

			// Applied after every branch, so a nonzero level is sent for every location kind;
			// level -1 adds "&niveau_origin=-1".
			if (level != 0) {
				// level angeben, falls Level != 0!
				b.append("&niveau_" + usage + "=" + level);
			}

			result = b.toString();
		}

		return result;
	}
	
	public int getPlaceID() {
		return placeID;
	}

	public String getPlaceName() {
		return placeName;
	}
	
	public long getPlannedTime() {
		return plannedTime;
	}

	public String getPlatformString() {
		return platformString;
	}
	
	public int getPoolIndex() {
		return poolIndex;
	}
	
	public long getRealTime() {
		return realTime;
	}

	public ArrayList<Line> getServingLines() {
		return servingLines;
	}
	
	public String getStatelessID() {
		return statelessID;
	}
	
	public ArrayList<String> getTags() {
		return tags;
	}
	
	public ArrayList<String> getTariffZones() {
		return tariffZones;
	}
	
	public String getType() {
		return type;
	}
	

	@Override
	// Combines the relevant fields into one hashcode
	public int hashCode() {
		final int prime = 31;
		int result = 1;

		long temp;
		// Each double's 64 raw bits are folded into 32 by XORing the upper half into the lower
		// half.
		temp = Double.doubleToLongBits(coordX);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(coordY);
		result = prime * result + (int) (temp ^ (temp >>> 32));

		result = prime * result + ((mapName == null) ? 0 : mapName.hashCode());
		result = prime * result + omc;
		result = prime * result + placeID;
		result = prime * result
				+ ((placeName == null) ? 0 : placeName.hashCode());
		result = prime * result + poolIndex;
		result = prime * result + ((type != null) ? type.hashCode() : 0);

		return result;
	}

	public boolean hasLinkOfType(String type) {
		for (Link link : links) {
			// The match ignores case and stops at the first link found.
			if (link.getType().equalsIgnoreCase(type)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean hasTag(String tag) {
		return tags.contains(tag);
	}
	
	/**
	 * Both axes must differ from -1 and from 0, so (0, 48.4) is invalid because X is zero.
	 */
	public boolean hasValidCoordinates() {
		return getCoordX() != -1.0
				&& getCoordY() != -1.0
				&& getCoordX() != 0 && getCoordY() != 0;
	}

	public boolean isVisible() {
		return isVisible;
	}

	public void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
	}

	public void setAdditionalName(String additionalName) {
		this.additionalName = additionalName;
	}
	
	public void setAdditionalStopInformation(AdditionalStopInformation additionalStopInformation) {
		this.additionalStopInformation = additionalStopInformation;
	}

	public void setArea(String area) {
		this.area = area;
	}

	/**
	 * The setAs* helpers assign the name directly, so, unlike setName, they do not strip
	 * "STRNAME_"; fields they do not set keep their old values.
	 */
	public void setAsLocation(String name, int omc, int placeID) {
		type = TYPE_ODV_LOCATION;
		this.name = name;
		this.omc = omc;
		this.placeID = placeID;
	}

	public void setAsLocator(String name, String id, int poolIndex) {
		type = TYPE_ODV_LOCATOR;
		this.name = name;
		this.id = id;
		this.poolIndex = poolIndex;
	}

	public void setAsPoi(String name, String id, int omc, int placeID) {
		type = TYPE_ODV_POI;
		this.name = name;
		this.id = id;

		this.omc = omc;
		this.placeID = placeID;
	}

	public void setAsStop(String name, String id) {
		type = TYPE_ODV_STOP;
		this.name = name;
		this.id = id;
	}
	
	/**
	 * The ID joins both parts with a colon, so "L1" and "42" give "L1:42"; the name is left
	 * unchanged.
	 */
	public void setAsTrip(String efaLineID, String tripKey) {
		type = TYPE_ODV_TRIP;
		id = efaLineID + ":" + tripKey;
	}
	
	public void setCoordInfoDetails(CoordInfoDetails coordInfoDetails) {
		this.coordInfoDetails = coordInfoDetails;
	}
	
	public void setCoords(double x, double y) {
		this.coordX = x;
		this.coordY = y;
	}
	
	public void setCoordX(double coordX) {
		this.coordX = coordX;
	}

	public void setCoordY(double coordY) {
		this.coordY = coordY;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDivaPlatform(String divaPlatform) {
		this.divaPlatform = divaPlatform;
	}

	public void setForeignKey(String foreignKey) {
		this.foreignKey = foreignKey;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	public void setID(String id) {
		this.id = id;
	}
	
	public void setLevel(int level) {
		this.level = level;
	}
	
	/**
	 * Stores the caller's list itself, so later changes to that list show up here and in getLinks.
	 */
	public void setLinks(List<Link> links) {
		this.links = links;
	}
	
	public void setMajorMot(int mot) {
		majorMot = mot;
	}
	
	public void setMapName(String name) {
		mapName = name;
	}

	public void setMatchQuality(int quality) {
		matchQuality = quality;
	}
	
	public void setName(String name) {
		// wurde ein STRNAME_-String übergeben, dies vorher entfernen
		if (name == null) {
			this.name = null;
		} else {
			// replaceAll treats the text as a regular expression and removes every occurrence, so
			// "STRNAME_Main Street" becomes "Main Street".
			this.name = name.replaceAll("STRNAME_", "");
		}
	}

	public void setOmc(int omc) {
		this.omc = omc;
	}
	
	public void setPlaceID(int placeID) {
		this.placeID = placeID;
	}
	
	public void setPlaceName(String placeName) {
		this.placeName = placeName;
	}
	
	public void setPlannedTime(long time) {
		plannedTime = time;
	}	
	
	public void setPlatformString(String platformString) {
		this.platformString = platformString;
	}
	
	public void setPoolIndex(int poolIndex) {
		this.poolIndex = poolIndex;
	}
	
	public void setRealTime(long realTime) {
		this.realTime = realTime;
	}
	
	@SuppressWarnings("unchecked")
	public void setServingLines(ArrayList<Line> lines) {
		// A shallow clone: later changes to the caller's list are not seen here, but the Line
		// objects are shared.
		servingLines = (ArrayList<Line>) lines.clone();
	}
	
	public void setStatelessID(String id) {
		statelessID = id;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}
	
	@Override
	public String toString() {
		// Example output: 'Central' (stop:123) at 3.0,4.0; a null name prints as null inside the
		// quotes.
		String text = "'" + name + "' (" + type + ":" + id + ") at " + coordX
				+ "," + coordY;

		return text;
	}
	
	/**
	 * A non-static inner class, so each instance holds a reference to its enclosing Odv, and
	 * serializing it serializes that Odv too.
	 */
	public class AdditionalStopInformation implements Serializable {

		/**
		 * Times default to -1L, meaning not set.
		 */
		public long departurePlannedTime = -1L;
		public long departureRealTime = -1L;
		public long arrivalPlannedTime = -1L;
		public long arrivalRealTime = -1L;
		public String area = "";
		public String divaPlatform = "";
		/**
		 * When non-null and the type is a stop, getParameterString sends this ID ahead of the
		 * stateless ID and the local ID.
		 */
		public String globalId = null;
	}
	
	/**
	 * Holds sharing-station, vehicle and real-time details; each part stays null until a caller
	 * fills it in.
	 */
	public class CoordInfoDetails implements Serializable {
		
		public String type = "";
		public String providerID = "";
		public String operatingAreaID = "";
		
		public VehicleSharingStation station = null;
		public Vehicle vehicle = null;
		public RealTimeInfo realTimeInfo = null;
	}
	
	public class RealTimeInfo implements Serializable {

		/**
		 * -1 means the count is not known.
		 */
		public int freePlaces = -1;
		public int occupiedPlaces = -1;
		public int occupiedTrend = -1;
	}
	
	public class Vehicle implements Serializable {

		/**
		 * -1 marks an unknown capacity or fuel level; the string fields stay null until filled in.
		 */
		public int capacity = -1;
		public String phoneNumber = null;

		public String plate = null;
		public String position = null;
		public int fuelLevel = -1;

		public String vehicleType;
		public String vehicleClass;
		public String categoryName;
		public String categoryId;
		public String id;
		public String engineType;
		public String gearshiftType;
		
		public String exteriorState;
		public String interiorState;
	}
	
	public class VehicleSharingStation implements Serializable {
		
		/**
		 * Compile-time string constants, which Java allows as static members even inside a
		 * non-static inner class.
		 */
		public static final String COMBINED = "combined";
		public static final String BIKE = "bike";
		public static final String EBIKE = "eBike";

		
		/**
		 * The three slot and vehicle maps start as null and must be assigned before use; only the
		 * vehicles list is created up front.
		 */
		public HashMap<String, Integer> totalSlots;
		public HashMap<String, Integer> emptySlots;
		public HashMap<String, Integer> freeVehicles;
		
		public List<Vehicle> vehicles = new ArrayList<Vehicle>();

		public String address = null;
		public String stationNumber = null;
	}
}
