/*
 * Parses an XML coordinate-lookup response with SAX and turns each place element into an Odv,
 * which is appended to a list owned by the caller. The handler keeps the path of open elements in
 * xPath. It collects element text in innerText and creates nested detail objects at start tags. At
 * end tags it copies leaf values into the current Odv or its details. When a place element closes,
 * fillOdvInformation sets its name, description or icon by type, then the Odv is added and both
 * listeners are told. After abort, every callback does nothing.
 */
package com.ixvatro.efa.http.coord;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.EfaResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Subclasses can add per-place handling through fillOdvInformationCustom and can receive each
 * finished Odv through setLiveListener.
 */
public class CoordResponseHandler extends EfaResponseHandler {

	/**
	 * Cleared by abort. From then on each SAX callback returns at once, so entries already in
	 * possibleMatches stay and no new ones are added or cleared.
	 */
	private boolean active = true;

	protected final Context context;
	/**
	 * Held by reference from the constructor. It is emptied at startDocument and grows by one
	 * entry at each closing place element.
	 */
	private final ArrayList<Odv> possibleMatches;
	/**
	 * Set only through setLiveListener. Unlike listener, which receives this handler, it receives
	 * each finished Odv.
	 */
	private LiveUpdateListener liveListener =  null;
	private final LiveUpdateListener listener;
	/**
	 * Read from the request section and copied onto an Odv when its coordinate element closes. An
	 * Odv whose coordinates close before the map name is read keeps a null map name.
	 */
	private String mapName = null;
	/**
	 * Slash-joined local names of the open elements, for example "/efa/ci/pis/pi/de" while inside
	 * de. It is empty at document level.
	 */
	private String xPath = "";
	/**
	 * Name from the last attr/n element, used as the map key for the next attr/v value, so each n
	 * must come before its v.
	 */
	private String currentAttribute;
	/**
	 * Reset at every start tag. At an end tag it holds only the text received since the most
	 * recent start tag, which for a leaf element is its whole text.
	 */
	private String innerText;
	/**
	 * Set when a slot group opens and never set back to null. Count elements after a group
	 * therefore keep the type of the last group seen.
	 */
	private String currentSlotType;
	/**
	 * Created when a place element opens and finished when it closes. The nested current objects
	 * below are created at their start tags and attached to their parents at their end tags.
	 */
	protected Odv currentOdv;
	private Odv.CoordInfoDetails currentCoordInfoDetails;
	private Odv.VehicleSharingStation currentVehicleSharingStation;
	private Odv.Vehicle currentVehicle;
	private Odv.RealTimeInfo currentRealTimeInfo;
	
	/**
	 * The list is stored as given, not copied. Results appear in it as parsing goes on.
	 */
	public CoordResponseHandler(ArrayList<Odv> possibleMatches, LiveUpdateListener listener, Context context) {
		super();
		this.possibleMatches = possibleMatches;
		this.listener = listener;
		this.context = context;
	}

	public void abort() {
		this.active = false;
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (active) {
			super.characters(ch, start, length);
			// SAX may deliver one element's text in several chunks, so the chunks are concatenated
			// rather than assigned.
			innerText += new String(ch, start, length);
		}
	}

	@Override
	public void endDocument() throws SAXException {
		if (active) {
			Log.d("Xml Parsing", "Finished Xml parsing for COORD");
			super.endDocument();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (active) {	
			super.endElement(uri, localName,qName);
			// The map name is handled before the currentOdv check because it lies outside any
			// place element.
			if (xPath.equals("/efa/ci/request/c/mapName")) {
				mapName = innerText;
			} else {
				// Outside a place element nothing is stored. The path must still be trimmed here
				// because the return skips the trim at the end of the method.
				if (currentOdv == null) {
					StringBuilder sb = new StringBuilder(xPath);
					// Removes the last segment, for example "/efa/ci/request" becomes "/efa/ci".
					sb.delete(xPath.lastIndexOf("/"), xPath.length());
					xPath = sb.toString();
					return;
				}
				if (xPath.equals("/efa/ci/pis/pi/de")) {
										
					if (innerText != null) {
						// Replace XINT with (x) in stop text							
						innerText = innerText.replaceAll("\\$XINT\\$", "(x)");						
					}
											
					currentOdv.setName(innerText);
					
				} else if (xPath.equals("/efa/ci/pis/pi/ty")) {
					// Lower-casing the type lets the type comparisons in fillOdvInformation match,
					// such as equals("stop").
					currentOdv.setType(innerText.toLowerCase());
				} else if (xPath.equals("/efa/ci/pis/pi/id")) {
					// With pipes, for example "1000|A|2", the id becomes "1000", area "A" and
					// platform "2". With only two parts, such as "1000|A", only the id is taken.
					if (innerText.contains("|")) {
						String[] idSections = innerText.split("\\|");
						currentOdv.setID(idSections[0]);
						// Special handling for DIVA ids
						if (idSections.length > 2) {
							currentOdv.getAdditionalStopInformation().area = idSections[1];
							currentOdv.getAdditionalStopInformation().divaPlatform = idSections[2];
						}
					} else {
						currentOdv.setID(innerText);
					}
				} else if (xPath.equals("/efa/ci/pis/pi/stateless")) {
					currentOdv.setStatelessID(innerText);
				} else if (xPath.equals("/efa/ci/pis/pi/locality")) {
					currentOdv.setPlaceName(innerText);				
				} else if (xPath.equals("/efa/ci/pis/pi/omc")) {
					// Text that is not a number throws NumberFormatException out of endElement,
					// since there is no fallback here.
					currentOdv.setPlaceID(Integer.parseInt(innerText));
				} else if (xPath.equals("/efa/ci/pis/pi/c")) { 
					// Expects "x,y". For example "1234.5,678.9" gives x = 1234.5 and y = 678.9.
					String[] coords = innerText.split(",");
					
					double x = Double.parseDouble(coords[0]);
					double y = Double.parseDouble(coords[1]);
													
					currentOdv.setCoords(x, y);
					currentOdv.setMapName(mapName);
				} else if (xPath.equals("/efa/ci/pis/pi/attrs/attr/n")) {
					currentAttribute = innerText;
				} else if (xPath.equals("/efa/ci/pis/pi/attrs/attr/v")) {
					// A POI can have several POI_HIERARCHY_KEY values; they are combined into one
					if (currentAttribute.equalsIgnoreCase("POI_HIERARCHY_KEY") && currentOdv.getAttributes() != null 
							&& currentOdv.getAttributes().containsKey(currentAttribute)) {
						// Values are joined with "-.-", so "A" followed by "B" is stored as
						// "A-.-B". fillOdvInformation splits them again.
						String hierarchies = currentOdv.getAttributes().get(currentAttribute);
						hierarchies += "-.-" + innerText;
						currentOdv.getAttributes().put(currentAttribute, hierarchies);
					} else if (currentAttribute.equalsIgnoreCase("STOP_POINT_REFERED_NAME") && currentOdv.getAttributes() != null 
							&& !currentOdv.getAttributes().containsKey(currentAttribute)) {
						// Only the first such value replaces the name and clears the place name.
						// Later ones reach the else branch and only overwrite the attribute.
						currentOdv.setName(innerText);
						currentOdv.setPlaceName("");
						currentOdv.getAttributes().put(currentAttribute, innerText);
					} else {
						currentOdv.getAttributes().put(currentAttribute, innerText);
					}
				}
				else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails")) {
					// Attaches the finished details and clears the field, so a later place cannot
					// write into this one's details.
					currentOdv.setCoordInfoDetails(currentCoordInfoDetails);
					currentCoordInfoDetails = null;
				}
				else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails/type")) {
					currentCoordInfoDetails.type = innerText;
				}
				else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails/providerID")) {
					currentCoordInfoDetails.providerID = innerText;
				}
				else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails/operatingAreaID")) {
					currentCoordInfoDetails.operatingAreaID = innerText;
				}
				else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails/station/addr")) {
					currentVehicleSharingStation.address = innerText;
				}
				else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails/station/stNum")) {
					currentVehicleSharingStation.stationNumber = innerText;
				}
				else if (xPath.endsWith("/slots/totalSlots")) {
					if (currentSlotType != null) {
						if (currentVehicleSharingStation.totalSlots == null){
							currentVehicleSharingStation.totalSlots = new HashMap<String, Integer>();
						}
						
						try {
							// The map is created on first use, so it stays null for stations that
							// report no such counts.
							currentVehicleSharingStation.totalSlots.put(currentSlotType, Integer.parseInt(innerText));
						} catch (NumberFormatException nfe) {
							currentVehicleSharingStation.totalSlots.put(currentSlotType, 0);
						}
					}
				}
				else if (xPath.endsWith("/slots/emptySlots")) {
					if (currentSlotType != null) {
						if (currentVehicleSharingStation.emptySlots == null){
							currentVehicleSharingStation.emptySlots = new HashMap<String, Integer>();
						}
						
						try {
							currentVehicleSharingStation.emptySlots.put(currentSlotType, Integer.parseInt(innerText));
						} catch (NumberFormatException nfe) {
							currentVehicleSharingStation.emptySlots.put(currentSlotType, 0);
						}
					}
				}
				else if (xPath.endsWith("/slots/freeVehicles")) {
					if (currentSlotType != null) {
						if (currentVehicleSharingStation.freeVehicles == null){
							currentVehicleSharingStation.freeVehicles = new HashMap<String, Integer>();
						}
						
						try {
							currentVehicleSharingStation.freeVehicles.put(currentSlotType, Integer.parseInt(innerText));
						} catch (NumberFormatException nfe) {
							currentVehicleSharingStation.freeVehicles.put(currentSlotType, 0);
						}
					}
				}
				else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails/station/vehDetails/vehDetail")) {
					// A vehicle inside a station goes into the station's list. The branch below
					// handles a vehicle placed directly under the details.
					currentVehicleSharingStation.vehicles.add(currentVehicle);
				}
				else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails/vehDetail")) {
					currentCoordInfoDetails.vehicle = currentVehicle;
				}
				else if (xPath.endsWith("/vehDetail/id")) {
					// Suffix matches serve both vehicle positions. The element itself ends in
					// "/vehDetail" and so never reaches these branches.
					currentVehicle.id = innerText;
				}
				else if (xPath.endsWith("/vehDetail/vehType")) {
					currentVehicle.vehicleType = innerText.toLowerCase();
				}
				else if (xPath.endsWith("/vehDetail/carClass")) {
					currentVehicle.vehicleClass = innerText.toLowerCase();
				}
				else if (xPath.endsWith("/vehDetail/bikeClass")) {
					currentVehicle.vehicleClass = innerText.toLowerCase();
				}
				else if (xPath.endsWith("/vehDetail/capacity")) {
					try {
						// A capacity that fails to parse becomes 0, which fillCarDescription
						// treats as unknown and leaves out.
						currentVehicle.capacity = Integer.parseInt(innerText);
					} catch (NumberFormatException nfe) {
						currentVehicle.capacity = 0;
					}
				}
				else if (xPath.endsWith("/vehDetail/catId")) {
					currentVehicle.categoryId = innerText;
				}
				else if (xPath.endsWith("/vehDetail/catName")) {
					currentVehicle.categoryName = innerText;
				}
				else if (xPath.endsWith("/vehDetail/engine")) {
					currentVehicle.engineType = innerText.toLowerCase();
				}
				else if (xPath.endsWith("/vehDetail/gearshift")) {
					currentVehicle.gearshiftType = innerText.toLowerCase();
				}
				else if (xPath.endsWith("/vehDetail/plate")) {
					currentVehicle.plate = innerText;
				}
				else if (xPath.endsWith("/vehDetail/pos")) {
					currentVehicle.position = innerText;
				}
				else if (xPath.endsWith("/vehDetail/phone")) {
					currentVehicle.phoneNumber = innerText;
				}
				else if (xPath.endsWith("/vehDetail/fuelLevel")) {
					// Unlike capacity, fuel level has no fallback, so text that is not a number
					// throws out of endElement.
					currentVehicle.fuelLevel = Integer.parseInt(innerText);
				}
				else if (xPath.endsWith("/vehDetail/int")) {
					currentVehicle.interiorState = innerText;
				}
				else if (xPath.endsWith("/vehDetail/ext")) {
					currentVehicle.exteriorState = innerText;
				}
				else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails/station")) {
					// Attaches the station and clears the field for the next station.
					currentCoordInfoDetails.station = currentVehicleSharingStation;
					currentVehicleSharingStation = null;
				}
				else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails/realtimeInfo/freePlaces")) {
					currentRealTimeInfo.freePlaces = Integer.parseInt(innerText);
				}
				else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails/realtimeInfo/occ")) {
					currentRealTimeInfo.occupiedPlaces = Integer.parseInt(innerText);
				}
				else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails/realtimeInfo/occTrend")) {
					currentRealTimeInfo.occupiedTrend = Integer.parseInt(innerText);
				}
				else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails/realtimeInfo")) {
					// Attaches the real-time counts and clears the field.
					currentCoordInfoDetails.realTimeInfo = currentRealTimeInfo;
					currentRealTimeInfo = null;
				}
				else if (xPath.equals("/efa/ci/pis/pi/addname")) {
					currentOdv.setAdditionalName(innerText);
				}
				else if (currentOdv.getType().equals("call_a_bike")  && xPath.equals("/efa/ci/pis/pi/layer")) {
					// Layer tags are kept only for places whose type is exactly "call_a_bike".
					currentOdv.addTag(innerText);
				}
				else if (xPath.equals("/efa/ci/pis/pi")) {
					// Enrichment runs before the Odv is added and before listeners hear of it, so
					// they only ever see completed entries.
					fillOdvInformation(currentOdv);
					
					possibleMatches.add(currentOdv);
					
					if (listener != null) {
						// The first argument is null and the handler itself is passed, so the
						// listener reads results from the shared list.
						listener.onContentUpdate(null,this);
					}
					if (getLiveListener() != null) {
						liveListener.onContentUpdate(null, currentOdv);
					}
				}				
			}
			
			// Pops the closed element from the path, keeping xPath in step with startElement's
			// appends.
			StringBuilder sb = new StringBuilder(xPath);
			sb.delete(xPath.lastIndexOf("/"), xPath.length());
			xPath = sb.toString();
		}
	}

	/**
	 * Builds lines separated by "\n". The class label comes from a localized key, for example
	 * class "city" looks up "Vehicle_Class_CITY". Without a class, the text starts with a newline.
	 */
	protected String fillBikeDescription(Odv.Vehicle vehicle) {
		String desc = "";
		if (vehicle == null) {
			return desc;
		}
		
		if (vehicle.vehicleClass != null) {
    		desc = I18n.get("Vehicle_Class") + ": " + I18n.get("Vehicle_Class_" + vehicle.vehicleClass.toUpperCase());
    	}
		
		if (vehicle.position != null) {
    		desc += "\n" + I18n.get("Vehicle_Position") + ": " + vehicle.position;
    	}
		if (vehicle.phoneNumber != null) {
    		desc += "\n" + I18n.get("Vehicle_PhoneNumber") + ": " + vehicle.phoneNumber;
    	}
		
		return desc;
	}

	/**
	 * Same scheme as the bike text. Capacity appears only above 0, fuel level when at least 0 with
	 * a "%" suffix, and state labels through "Vehicle_State_" keys.
	 */
	protected String fillCarDescription(Odv.Vehicle vehicle) {
		String desc = "";
		if (vehicle == null) {
			return desc;
		}
		
		if (vehicle.vehicleClass != null) {
    		desc = I18n.get("Vehicle_Class") + ": " + I18n.get("Vehicle_Class_" + vehicle.vehicleClass.toUpperCase());
    	}
		
		if (vehicle.capacity > 0) {
    		desc += "\n" + I18n.get("Vehicle_NumberOfSeats") + ": " + vehicle.capacity;
    	}
		if (vehicle.plate != null) {
    		desc += "\n" + I18n.get("Vehicle_Plate") + ": " + vehicle.plate;
    	}
		if (vehicle.engineType != null) {
    		desc += "\n" + I18n.get("Vehicle_EngineType") + ": " + I18n.get("Vehicle_EngineType_" + vehicle.engineType.toUpperCase());
    	}
		if (vehicle.fuelLevel >= 0) {
    		desc += "\n" + I18n.get("Vehicle_FuelLevel") + ": " + vehicle.fuelLevel + "%";
    	}
		if (vehicle.interiorState != null) {
    		desc += "\n" + I18n.get("Vehicle_InteriorState") + ": " + I18n.get("Vehicle_State_" + vehicle.interiorState.toUpperCase());
    	}
		if (vehicle.exteriorState != null) {
    		desc += "\n" + I18n.get("Vehicle_ExteriorState") + ": " + I18n.get("Vehicle_State_" + vehicle.exteriorState.toUpperCase());
    	}
		
		return desc;
	}
	
	/**
	 * The custom hook runs first, then the Odv's lower-case type selects one branch that sets its
	 * description, name or icon.
	 */
	protected void fillOdvInformation(Odv odv) {
		fillOdvInformationCustom(odv);
		
		if (currentOdv.getType().startsWith("poi")) {
			String desc = "";
			String cat = null;
			
			// Finds the highest numeric suffix among POI_HIERARCHY_ keys. With _0, _1 and _2
			// present, level is 2 and cat is the value of _2 plus a newline. POI_HIERARCHY_KEY
			// fails to parse and is skipped.
			int level = -1;
			
			if (currentOdv.getAttributes() != null) {
				for (Map.Entry<String, String> entry : currentOdv.getAttributes().entrySet()) {
					if (entry.getKey().startsWith("POI_HIERARCHY_")) {
						int idx = entry.getKey().lastIndexOf("_");
						String levelString = entry.getKey().substring(idx + 1,entry.getKey().length());
						
						try {
							int levelInt = Integer.parseInt(levelString);
							
							if (levelInt > level) {
								level = levelInt;
							}
						} catch (NumberFormatException nfe) {
							
						}
					}
				}
				
				if (level > -1) {
					cat = currentOdv.getAttributes().get("POI_HIERARCHY_" + String.valueOf(level)) + "\n";
				}
			}
			
			boolean hasHierarchyIcon = false;
			
			// Attention: Entries are not ordered, so we need to get highest existing one...
			int looplevel = level;
			// Walks from the highest level down and stops at the first icon found. Before lookup
			// the category is normalized, for example "Museum / Art" becomes "museum_art". The
			// generic "map_type_poi" bitmap is tried first, and the per-category one only when it
			// is absent.
			while (looplevel >= 0) {
				if (currentOdv.getAttributes().containsKey("POI_HIERARCHY_" + looplevel)){
					String myCat = currentOdv.getAttributes().get("POI_HIERARCHY_" + looplevel);
					
					myCat = myCat.toLowerCase().replaceAll(" ", "_").replaceAll("/", "").replaceAll("ü", "ue").replaceAll("ä", "ae").replaceAll("ö", "oe").replaceAll("__", "_").replaceAll("&", "_");
					
					Bitmap icon = ImageHelper.getBitmap(context,"map_type_poi");
					
					if (icon == null) {
						icon = ImageHelper.getBitmap(context,"poi_" + myCat);
					}
					
					if (icon != null) {
						currentOdv.setIcon(icon);
						hasHierarchyIcon = true;
						break;
					}
				}
				looplevel--;
			}
			
			// Tries each joined hierarchy key in order with the same generic-first lookup. The
			// last icon found here replaces any set by the level loop.
			if (currentOdv.getAttributes().containsKey("POI_HIERARCHY_KEY")) {
				String s = currentOdv.getAttributes().get("POI_HIERARCHY_KEY");
				String[] hierarchies = s.split("-.-");

				for (String hierarchy : hierarchies) {
					Bitmap icon = ImageHelper.getBitmap(context,"map_type_poi");
					
					if (icon == null) {
						icon = ImageHelper.getBitmap(context,"poi_" + hierarchy.toLowerCase());
					}
					
					if (icon != null) {
						currentOdv.setIcon(icon);
						hasHierarchyIcon = true;
						break;
					}
				}
			}
			
			// The category line is left out when the app configuration suppresses it. The address
			// follows the category directly.
			if (cat != null && !AppConfig.getInstance().Odv_SuppressCategoryInDescription) {desc += cat;}
			if (currentOdv.getAttributes().containsKey("POI_ADDRESS")) {
				desc += currentOdv.getAttributes().get("POI_ADDRESS");
			}
			
			// The draw class is only a fallback, used when no hierarchy icon was found and a
			// context exists.
			if (currentOdv.getAttributes().containsKey("POI_DRAW_CLASS") && context != null && !hasHierarchyIcon) {
				String drawClass = currentOdv.getAttributes().get("POI_DRAW_CLASS");
				
				drawClass = drawClass.toLowerCase();
				
				Bitmap icon = ImageHelper.getBitmap(context,"map_type_poi");
				
				if (icon == null) {
					icon = ImageHelper.getBitmap(context,"poi_" + drawClass);
				}
				
				if (icon != null) {
					currentOdv.setIcon(icon);
				}
			}
			
			// Adds a localized hint line for links, with a newline before it only if the
			// description already has text.
			if (currentOdv.getAttributes().containsKey("POI_LINK") && AppConfig.getInstance().Odv_ShowPoiLinksInDescription) {
				String del = "";
				if (desc.length() > 0) {
					del = "\n";
				}
				desc += del + I18n.get("AdditionalInformation");
			}
			
			odv.setDescription(desc);
		} else if (currentOdv.getType().equals("stop")) {
			// A stop's major transport mode comes from its attribute. A value that is not a number
			// is printed to the log and the mode stays unset.
			if (currentOdv.getAttributes().containsKey("STOP_MAJOR_MEANS")) {
				try {
					int mot = Integer.parseInt(currentOdv.getAttributes().get("STOP_MAJOR_MEANS"));
					currentOdv.setMajorMot(mot);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		} else if (currentOdv.getType().equalsIgnoreCase("call_a_bike")) {
			// With an additional name the label becomes "name/additional", for example "Main
			// St/12". Otherwise an empty or null name is replaced by a fixed label.
			if (currentOdv.getAdditionalName() != null) {
				currentOdv.setName(currentOdv.getName() + "/" + currentOdv.getAdditionalName());
			} else {
				if (currentOdv.getName() != null && currentOdv.getName().length() > 0) {
					currentOdv.setName(currentOdv.getName());
				} else {
					currentOdv.setName("Call a Bike");
				}
			}
			
			String desc = "";
						
			// Vehicle text comes first. The two localized count lines are added after it only when
			// both count attributes exist.
			if (currentOdv.getCoordInfoDetails() != null && currentOdv.getCoordInfoDetails().vehicle != null) {
			    desc = fillBikeDescription(currentOdv.getCoordInfoDetails().vehicle);
			}
			
			if (currentOdv.getAttributes().containsKey("CAB_AVAILABLE_BIKES") && 
			    	currentOdv.getAttributes().containsKey("CAB_FREE_SLOTS")) {
			    	desc += I18n.get("CallABike.AvailableBikes") + " " + currentOdv.getAttributes().get("CAB_AVAILABLE_BIKES") + "\n";
			    	desc += I18n.get("CallABike.FreeSlots") + " " + currentOdv.getAttributes().get("CAB_FREE_SLOTS");
			    	
			    	currentOdv.setDescription(desc);
			}
			
			currentOdv.setDescription(desc);
		} else if (currentOdv.getType().equalsIgnoreCase("drivenow")) {
			if (currentOdv.getAdditionalName() != null) {
				currentOdv.setName(currentOdv.getName() + "/" + currentOdv.getAdditionalName());
			} else {
				if (currentOdv.getName() != null && currentOdv.getName().length() > 0) {
					currentOdv.setName(currentOdv.getName());
				} else {
					currentOdv.setName("DriveNow");
				}
			}
			
			// The description is set only when vehicle details were parsed. Otherwise the Odv
			// keeps whatever description it had.
			if (currentOdv.getCoordInfoDetails() != null && currentOdv.getCoordInfoDetails().vehicle != null) {
			    currentOdv.setDescription(fillCarDescription(currentOdv.getCoordInfoDetails().vehicle));
			}
		} else if (currentOdv.getType().equalsIgnoreCase("car2go")) {
			if (currentOdv.getAdditionalName() != null) {
				currentOdv.setName(currentOdv.getName() + "/" + currentOdv.getAdditionalName());
			} else {
				if (currentOdv.getName() != null && currentOdv.getName().length() > 0) {
					currentOdv.setName(currentOdv.getName());
				} else {
					currentOdv.setName("Car2Go");
				}
			}
			
			if (currentOdv.getCoordInfoDetails() != null && currentOdv.getCoordInfoDetails().vehicle != null) {
			    currentOdv.setDescription(fillCarDescription(currentOdv.getCoordInfoDetails().vehicle));
			}
		} else if (currentOdv.getType().equalsIgnoreCase("jcdecaux")) {
			// Counts come from attributes here rather than from station details. Without both
			// attributes the description is empty.
			String desc = "";
		    	if (currentOdv.getAttributes().containsKey("FreeVehicles") && 
		    	currentOdv.getAttributes().containsKey("EmptySlots")) {
		    	desc += I18n.get("CallABike.AvailableBikes") + " " + currentOdv.getAttributes().get("FreeVehicles") + "\n";
		    	desc += I18n.get("CallABike.FreeSlots") + " " + currentOdv.getAttributes().get("EmptySlots");
		    	
		    	currentOdv.setDescription(desc);
		    }
			
		    currentOdv.setDescription(desc);
		} else if (currentOdv.getType().equalsIgnoreCase("publibike")) {
			String desc = "";
			// Station counts default to 0 per slot type. For example, freeVehicles {bike=3} with
			// no eBike entry gives "3" free bikes and "0" free e-bikes.
			if (currentOdv.getCoordInfoDetails() != null && currentOdv.getCoordInfoDetails().station != null) {
			    desc += "Publibike";
			    desc += "\n";
			    Odv.VehicleSharingStation station = currentOdv.getCoordInfoDetails().station;
			    
			    int freeBikes = 0;
			    int freeEBikes = 0;
			    
			    if (station.freeVehicles != null && station.freeVehicles.containsKey("bike")) {
			    	freeBikes = station.freeVehicles.get("bike");
			    }
			    if (station.freeVehicles != null && station.freeVehicles.containsKey("eBike")) {
			    	freeEBikes = station.freeVehicles.get("eBike");
			    }
			    desc += freeBikes + " " + I18n.get("publibike.FreeBikes");
			    desc += "\n";
			    desc += freeEBikes + " " + I18n.get("publibike.FreeEBikes");
			    desc += "\n";
			    
			    int emptyBikeSlots = 0;
			    int emptyEBikeSlots = 0;
			    
			    if (station.emptySlots != null && station.emptySlots.containsKey("bike")) {
			    	emptyBikeSlots = station.emptySlots.get("bike");
			    }
			    if (station.emptySlots != null && station.emptySlots.containsKey("eBike")) {
			    	emptyEBikeSlots = station.emptySlots.get("eBike");
			    }
			    desc += emptyBikeSlots + " " + I18n.get("publibike.EmptyBikeSlots");
			    desc += "\n";
			    desc += emptyEBikeSlots + " " + I18n.get("publibike.EmptyEBikeSlots");
			}
			
			currentOdv.setDescription(desc);
		} else if (currentOdv.getType().equalsIgnoreCase("mobisys")) {
			// All places of this type get the same localized description.
			currentOdv.setDescription(I18n.get("Mobility_OdvDescription"));
		}
	}

	/**
	 * Empty here. Subclasses can override it to adjust an Odv before the type-specific handling
	 * runs.
	 */
	protected void fillOdvInformationCustom(Odv odv) {
		
	}

	protected LiveUpdateListener getLiveListener() {
		return liveListener;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Lets subclasses receive each finished Odv as it completes.
	 */
	protected void setLiveListener(LiveUpdateListener liveListener) {
		this.liveListener = liveListener;
	}

	@Override
	public void startDocument() throws SAXException {
		if (active) {
			super.startDocument();
			// Clearing at the start means each parse replaces the results of the previous one in
			// the shared list.
			possibleMatches.clear();
			Log.d("Xml Parsing", "Starting Xml parsing for COORD");
		}	
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		if (active) {
			super.startElement(uri, localName, name, attributes);
			// Resetting here keeps text from a previous sibling or parent out of this element's
			// value.
			innerText = ""; 
			// Uses localName, so namespace prefixes never appear in the path.
			xPath += "/" + localName;
			
			if (xPath.equals("/efa/ci/pis/pi")) {
				currentOdv = new Odv();
			}
			else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails")) {
				// Nested objects are inner-class instances bound to the current Odv. These tags
				// must therefore appear inside a place element, where currentOdv is set.
				currentCoordInfoDetails = currentOdv.new CoordInfoDetails();
			}
			else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails/station")) {
				currentVehicleSharingStation = currentOdv.new VehicleSharingStation();
			}
			else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails/realtimeInfo")) {
				currentRealTimeInfo = currentOdv.new RealTimeInfo();
			}
			else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails/station/vehDetails/vehDetail")) {
				// The same current vehicle field serves a vehicle in a station's list and one
				// directly under the details. endElement decides where it is attached.
				currentVehicle = currentOdv.new Vehicle();
			}
			else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails/vehDetail")) {
				currentVehicle = currentOdv.new Vehicle();
			}
			else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails/station/bikeSlots")) {
				// Marks which map key the following slot counts are stored under.
				currentSlotType = "bike";
			}
			else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails/station/eBikeSlots")) {
				currentSlotType = "eBike";
			}
			else if (xPath.equals("/efa/ci/pis/pi/coordInfoDetails/station/combinedSlots")) {
				currentSlotType = "combined";
			}
		}
	}
}
