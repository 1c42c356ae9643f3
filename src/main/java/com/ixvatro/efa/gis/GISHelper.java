/*
 * Holds map-rendering style settings per draw class and answers style queries for areas, streets
 * and points. Both loadConfig variants fill static maps keyed by a draw-class string. Most
 * per-object getters read the object's DRAW_CLASS attribute, look it up in the matching map, and
 * fall back to a fixed default when the key is absent. All state is static and shared, so these
 * getters return only defaults until a loadConfig variant has run. The restriction lists set
 * through the setters decide which areas and streets shouldDraw accepts.
 */
package com.ixvatro.efa.gis;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.PathEffect;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * All members are static, so the public constructor creates an instance with no state of its own.
 */
public class GISHelper {

	/**
	 * These stay null until their setter is called, and null means shouldDraw accepts every draw
	 * class.
	 */
	private static ArrayList<String> areaDrawClassRestrictions = null;
	private static ArrayList<String> lineDrawClassRestrictions = null;
	/**
	 * Draw classes whose style has isIndoor true, appended by loadConfig(String). Loading a second
	 * time appends the same classes again.
	 */
	private static ArrayList<String> drawClassAreaIsIndoor = new ArrayList<String>();
	private static ArrayList<String> drawClassPointIsIndoor = new ArrayList<String>();
	private static ArrayList<String> drawClassLineIsIndoor = new ArrayList<String>();
	/**
	 * Style maps keyed by draw class. The JSON loader uses the numeric style key as a string (for
	 * example "7"), and the deprecated loader uses names such as "StreetXL".
	 */
	private static final HashMap<String, Integer> drawClassPointColor = new HashMap<String, Integer>();
	private static final HashMap<String, Integer> drawClassPointBorderColor = new HashMap<String, Integer>();
	private static final HashMap<String, Integer> drawClassPointSignatureColor = new HashMap<String, Integer>();
	private static final HashMap<String, Integer> drawClassAreaColor = new HashMap<String, Integer>();
	private static final HashMap<String, Integer> drawClassAreaTextColor = new HashMap<String, Integer>();
	private static final HashMap<String, Integer> drawClassLineTextColor = new HashMap<String, Integer>();
	private static final HashMap<String, Integer> drawClassAreaTextSize = new HashMap<String, Integer>();
	private static final HashMap<String, Integer> drawClassLineTextSize = new HashMap<String, Integer>();
	/**
	 * Scale limits come from maxScaleText, maxScale, minScale and maxScaleBorder.
	 * loadConfig(String) stores a value for every configured area and line class, so the getters'
	 * defaults apply only to classes it never saw.
	 */
	private static final HashMap<String, Double>  drawClassAreaTextMaxScale = new HashMap<String, Double>();
	private static final HashMap<String, Double>  drawClassLineTextMaxScale = new HashMap<String, Double>();
	private static final HashMap<String, Double>  drawClassAreaMaxScale = new HashMap<String, Double>();
	private static final HashMap<String, Double>  drawClassAreaMinScale = new HashMap<String, Double>();
	private static final HashMap<String, Double>  drawClassLineMaxScale = new HashMap<String, Double>();
	private static final HashMap<String, Double>  drawClassLineMinScale = new HashMap<String, Double>();
	private static final HashMap<String, Double>  drawClassLineBorderMaxScale = new HashMap<String, Double>();
	private static final HashMap<String, Double>  drawClassAreaBorderMaxScale = new HashMap<String, Double>();
	private static final HashMap<String, Integer> drawClassLineColor = new HashMap<String, Integer>();
	private static final HashMap<String, Integer> drawClassAreaSignaturecolor = new HashMap<String, Integer>();
	private static final HashMap<String, Integer> drawClassLineSignaturecolor = new HashMap<String, Integer>();
	private static final HashMap<String, Integer> drawClassAreaBorderColor = new HashMap<String, Integer>();
	private static final HashMap<String, Integer> drawClassLineBorderColor = new HashMap<String, Integer>();
	private static final HashMap<String, Float> drawClassLineWidth = new HashMap<String, Float>();
	private static final HashMap<String, Float> drawClassBorderWidth = new HashMap<String, Float>();
	private static final HashMap<String, Float> drawClassPointLineWidth = new HashMap<String, Float>();
	private static final HashMap<String, Float> drawClassPointLineBorderWidth = new HashMap<String, Float>();
	/**
	 * loadConfig(String) writes this map and drawClassLineGISDashValues together when a line style
	 * has "dash". The deprecated loader fills only this map.
	 */
	private static final HashMap<String, PathEffect> drawClassLineEffect = new HashMap<String, PathEffect>();
	private static final HashMap<String, GISDash> drawClassLineGISDashValues = new HashMap<String, GISDash>();
	private static final HashMap<String, Float> drawClassDashOnSolidValues = new HashMap<String, Float>();
	/**
	 * Colon-separated lists of numeric draw-class IDs with isIndoor true, such as "3:17". They
	 * start empty so the first ID gets no leading colon.
	 */
	private static String drawClassIDsIndoorAreas = "";
	private static String drawClassIDsIndoorPoints = "";
	private static String drawClassIDsIndoorLines = "";

	public GISHelper() {
	}

	/**
	 * Returns the stored list itself as given to the setter, or null when no restriction is set.
	 */
	public static ArrayList<String> getAreaDrawClassRestrictions() {
		return areaDrawClassRestrictions;
	}

	/**
	 * Missing keys fall back to opaque black. A missing DRAW_CLASS attribute gives a null key,
	 * which HashMap.containsKey reports as absent, so the default is returned.
	 */
	public static int getTextColor(Area area) {
		int color = 0xff000000;

		String drawClass = area.getAttributes().get("DRAW_CLASS");
		if (drawClassAreaTextColor.containsKey(drawClass)) {
			color = drawClassAreaTextColor.get(drawClass);
		}

		return color;
	}

	/**
	 * Same lookup as the area variant, but reads the line text-colour map.
	 */
	public static int getTextColor(Street street) {
		int color = 0xff000000;

		String drawClass = street.getAttributes().get("DRAW_CLASS");
		if (drawClassLineTextColor.containsKey(drawClass)) {
			color = drawClassLineTextColor.get(drawClass);
		}

		return color;
	}

	/**
	 * The default of 10 matches the fontSize default that loadConfig(String) writes, so an
	 * unconfigured class and a configured class without fontSize get the same size.
	 */
	public static int getTextSize(Area area) {
		int textSize = 10;

		String drawClass = area.getAttributes().get("DRAW_CLASS");
		if (drawClassAreaTextSize.containsKey(drawClass)) {
			textSize = drawClassAreaTextSize.get(drawClass);
		}

		return textSize;
	}

	/**
	 * Line counterpart of getTextSize(Area), with the same default of 10.
	 */
	public static int getTextSize(Street street) {
		int textSize = 10;

		String drawClass = street.getAttributes().get("DRAW_CLASS");
		if (drawClassLineTextSize.containsKey(drawClass)) {
			textSize = drawClassLineTextSize.get(drawClass);
		}

		return textSize;
	}

	/**
	 * 9999999 is the fallback for classes with no entry. loadConfig(String) writes the same value
	 * when maxScaleText is absent.
	 */
	public static double getTextMaxScale(Street street) {
		double maxScale = 9999999;

		String drawClass = street.getAttributes().get("DRAW_CLASS");
		if (drawClassLineTextMaxScale.containsKey(drawClass)) {
			maxScale = drawClassLineTextMaxScale.get(drawClass);
		}

		return maxScale;
	}

	public static double getTextMaxScale(Area area) {
		double maxScale = 9999999;

		String drawClass = area.getAttributes().get("DRAW_CLASS");
		if (drawClassAreaTextMaxScale.containsKey(drawClass)) {
			maxScale = drawClassAreaTextMaxScale.get(drawClass);
		}

		return maxScale;
	}

	/**
	 * Reads the area border limit that loadConfig(String) takes from maxScaleBorder.
	 */
	public static double getBorderMaxScale(Area area) {
		double maxScale = 9999999;

		String drawClass = area.getAttributes().get("DRAW_CLASS");
		if (drawClassAreaBorderMaxScale.containsKey(drawClass)) {
			maxScale = drawClassAreaBorderMaxScale.get(drawClass);
		}

		return maxScale;
	}

	public static double getBorderMaxScale(Street street) {
		double maxScale = 9999999;

		String drawClass = street.getAttributes().get("DRAW_CLASS");
		if (drawClassLineBorderMaxScale.containsKey(drawClass)) {
			maxScale = drawClassLineBorderMaxScale.get(drawClass);
		}

		return maxScale;
	}

	/**
	 * Together with getMinScale(Street), this gives the line's scale range. With no config the
	 * range is 0 to 9999999.
	 */
	public static double getMaxScale(Street street) {
		double maxScale = 9999999;

		String drawClass = street.getAttributes().get("DRAW_CLASS");
		if (drawClassLineMaxScale.containsKey(drawClass)) {
			maxScale = drawClassLineMaxScale.get(drawClass);
		}

		return maxScale;
	}

	public static double getMaxScale(Area area) {
		double maxScale = 9999999;

		String drawClass = area.getAttributes().get("DRAW_CLASS");
		if (drawClassAreaMaxScale.containsKey(drawClass)) {
			maxScale = drawClassAreaMaxScale.get(drawClass);
		}

		return maxScale;
	}

	/**
	 * The fallback of 0 matches what loadConfig(String) stores when minScale is absent.
	 */
	public static double getMinScale(Area area) {
		double minScale = 0;

		String drawClass = area.getAttributes().get("DRAW_CLASS");
		if (drawClassAreaMinScale.containsKey(drawClass)) {
			minScale = drawClassAreaMinScale.get(drawClass);
		}

		return minScale;
	}
	
	public static double getMinScale(Street street) {
		double minScale = 0;

		String drawClass = street.getAttributes().get("DRAW_CLASS");
		if (drawClassLineMinScale.containsKey(drawClass)) {
			minScale = drawClassLineMinScale.get(drawClass);
		}

		return minScale;
	}

	/**
	 * 0xffdddddd is returned only for classes that loadConfig(String) never saw. That loader
	 * stores a border colour for each configured class, using Color.parseColor("#000000"), which
	 * is 0xff000000, when borderColor is absent.
	 */
	public static int getBorderColor(Area area) {
		int color = 0xffdddddd;

		String drawClass = area.getAttributes().get("DRAW_CLASS");
		if (drawClassAreaBorderColor.containsKey(drawClass)) {
			color = drawClassAreaBorderColor.get(drawClass);
		}

		return color;
	}

	public static int getBorderColor(Street street) {
		int color = 0xffdddddd;

		String drawClass = street.getAttributes().get("DRAW_CLASS");
		if (drawClassLineBorderColor.containsKey(drawClass)) {
			color = drawClassLineBorderColor.get(drawClass);
		}

		return color;
	}

	public static int getBorderColor(GISPoint point) {
		int color = 0xffdddddd;

		String drawClass = point.getAttributes().get("DRAW_CLASS");
		if (drawClassPointBorderColor.containsKey(drawClass)) {
			color = drawClassPointBorderColor.get(drawClass);
		}

		return color;
	}

	/**
	 * Unlike the street and point variants, an area's fallback fill colour is 0xff000000. An area
	 * style with neither lineColor nor color also gets this fallback, because no entry is stored
	 * for it.
	 */
	public static int getColor(Area area) {
		int color = 0xff000000;

		String drawClass = area.getAttributes().get("DRAW_CLASS");
		if (drawClassAreaColor.containsKey(drawClass)) {
			color = drawClassAreaColor.get(drawClass);
		}

		return color;
	}

	/**
	 * Line colour fallback is 0xffdddddd. It is also what a line style without lineColor or color
	 * resolves to.
	 */
	public static int getColor(Street street) {
		int color = 0xffdddddd;

		String drawClass = street.getAttributes().get("DRAW_CLASS");
		if (drawClassLineColor.containsKey(drawClass)) {
			color = drawClassLineColor.get(drawClass);
		}

		return color;
	}

	/**
	 * Point colour comes from lineColor or color in the point style, with fallback 0xffdddddd.
	 */
	public static int getColor(GISPoint point) {
		int color = 0xffdddddd;

		String drawClass = point.getAttributes().get("DRAW_CLASS");
		if (drawClassPointColor.containsKey(drawClass)) {
			color = drawClassPointColor.get(drawClass);
		}

		return color;
	}

	/**
	 * Fallback is 0xffffffff. loadConfig(String) stores an entry only when signatureColor is
	 * present.
	 */
	public static int getSignatureColor(Area area) {
		int color = 0xffffffff;

		String drawClass = area.getAttributes().get("DRAW_CLASS");
		if (drawClassAreaSignaturecolor.containsKey(drawClass)) {
			color = drawClassAreaSignaturecolor.get(drawClass);
		}

		return color;
	}

	public static int getSignatureColor(Street street) {
		int color = 0xffffffff;

		String drawClass = street.getAttributes().get("DRAW_CLASS");
		if (drawClassLineSignaturecolor.containsKey(drawClass)) {
			color = drawClassLineSignaturecolor.get(drawClass);
		}

		return color;
	}

	/**
	 * A configured class returns the GISDash instance stored by loadConfig(String), shared across
	 * calls. Otherwise each call builds a new GISDash(0, 0), which includes the deprecated
	 * loader's Track classes even though those have a path effect.
	 */
	public static GISDash getDash(Street street) {
		GISDash dash;

		String drawClass = street.getAttributes().get("DRAW_CLASS");
		if (drawClassLineGISDashValues.containsKey(drawClass)) {
			dash = drawClassLineGISDashValues.get(drawClass);
		} else {
			dash = new GISDash(0, 0);
		}

		return dash;
	}
	
	/**
	 * loadConfig(String) stores 0 for each line style without dashOnSolid, the same as this
	 * fallback.
	 */
	public static float getDashOnSolid(Street street) {
		float dashOnSolid = 0;

		String drawClass = street.getAttributes().get("DRAW_CLASS");
		if (drawClassDashOnSolidValues.containsKey(drawClass)) {
			dashOnSolid = drawClassDashOnSolidValues.get(drawClass);
		}

		return dashOnSolid;
	}

	/**
	 * Returns null when the class has no dash, so callers must handle a missing effect.
	 */
	public static PathEffect getEffect(Street street) {
		PathEffect effect = null;

		String drawClass = street.getAttributes().get("DRAW_CLASS");
		if (drawClassLineEffect.containsKey(drawClass)) {
			effect = drawClassLineEffect.get(drawClass);
		}

		return effect;
	}

	/**
	 * Height is derived from the resolved fill colour rather than the class name. Only an area
	 * whose getColor result equals exactly 0xffdea639 gets 20, and any other colour gets 0. For
	 * example, with the deprecated config a "PoiSchool" area returns 20 and a "Building" area
	 * returns 0.
	 */
	public static float getHeight(Area area) {
		float height = 0;
		if (getColor(area) == 0xffdea639) {
			height = 20;
		}
		return height;
	}

	/**
	 * Returns the colon-separated ID string built by loadConfig(String). It is empty before
	 * loading or when no area style is indoor.
	 */
	public static String getIndoorAreaDrawClassIDs() {
		return drawClassIDsIndoorAreas;
	}

	public static String getIndoorLineDrawClassIDs() {
		return drawClassIDsIndoorLines;
	}

	public static ArrayList<String> getLineDrawClassRestrictions() {
		return lineDrawClassRestrictions;
	}

	/**
	 * Converts the area's resolved fill colour, including the fallback, and drops alpha.
	 */
	public static float[] getRGB(Area area) {
		int color = getColor(area);
		return getRGB(color);
	}

	/**
	 * Extracts the red, green and blue bytes of an ARGB int and scales each to 0..1, ignoring the
	 * alpha byte. For example, 0xff336699 gives r=51, g=102 and b=153, which become {0.2, 0.4,
	 * 0.6}.
	 */
	public static float[] getRGB(int color) {
		float[] rgb = new float[3];

		// Masking with 0xFF after each shift keeps one byte. This also clears the sign bits that
		// the arithmetic shift carries in from an opaque colour.
		int b = (color	  ) & 0x000000FF;
		int g = (color>> 8) & 0x000000FF;
		int r = (color>>16) & 0x000000FF;

		rgb[0] = (float)r / (float)255;
		rgb[1] = (float)g / (float)255;
		rgb[2] = (float)b / (float)255;

		return rgb;
	}

	public static float[] getRGB(Street street) {
		int color = getColor(street);
		return getRGB(color);
	}

	/**
	 * Width defaults to 1 for unconfigured classes. loadConfig(String) stores a width for every
	 * line style it reads.
	 */
	public static float getWidth(Street street) {
		float width = 1;

		String drawClass = street.getAttributes().get("DRAW_CLASS");
		if (drawClassLineWidth.containsKey(drawClass)) {
			width = drawClassLineWidth.get(drawClass);
		}

		return width;
	}
	
	/**
	 * Border width is 0.0 unless the point style supplied lineWidthBorder.
	 */
	public static float getBorderWidth(GISPoint point) {
		float borderWidth = 0.0f;

		String drawClass = point.getAttributes().get("DRAW_CLASS");
		if (drawClassPointLineBorderWidth.containsKey(drawClass)) {
			borderWidth = drawClassPointLineBorderWidth.get(drawClass);
		}

		return borderWidth;
	}
	
	public static float getWidth(GISPoint point) {
		float width = 1;

		String drawClass = point.getAttributes().get("DRAW_CLASS");
		if (drawClassPointLineWidth.containsKey(drawClass)) {
			width = drawClassPointLineWidth.get(drawClass);
		}

		return width;
	}

	/**
	 * Stays 0 for classes whose line style had no lineWidthBorder.
	 */
	public static float getBorderWidth(Street street) {
		float width = 0;

		String drawClass = street.getAttributes().get("DRAW_CLASS");
		if (drawClassBorderWidth.containsKey(drawClass)) {
			width = drawClassBorderWidth.get(drawClass);
		}

		return width;
	}

	/**
	 * Checks membership in the indoor list filled by loadConfig(String). The result is false
	 * before loading and for a null DRAW_CLASS.
	 */
	public static boolean isIndoor(Area area) {
		String drawClass = area.getAttributes().get("DRAW_CLASS");
		return drawClassAreaIsIndoor.contains(drawClass);
	}

	public static boolean isIndoor(Street street) {
		String drawClass = street.getAttributes().get("DRAW_CLASS");
		return drawClassLineIsIndoor.contains(drawClass);
	}

	/**
	 * Fills line width, line colour, dash effect and area colour under named draw classes rather
	 * than numeric IDs. It sets no text, scale, border or indoor data, so those getters keep their
	 * defaults for these names. Entries go into the same maps that loadConfig(String) uses, and
	 * each put replaces any earlier value for that key.
	 */
	@Deprecated
	public static void loadConfig() {
		drawClassLineWidth.put("Default", 		12.0f);
		drawClassLineWidth.put("StreetXXL", 	16.0f);
		drawClassLineWidth.put("StreetXL", 		14.0f);
		drawClassLineWidth.put("StreetAccessXXL",14.0f);
		drawClassLineWidth.put("StreetAccessXL",12.0f);
		drawClassLineWidth.put("StreetL", 		14.0f);
		drawClassLineWidth.put("StreetM", 		12.0f);
		drawClassLineWidth.put("StreetS", 		12.0f);
		drawClassLineWidth.put("StreetXS", 		10.0f);
		drawClassLineWidth.put("BikeHike",		6.0f);
		drawClassLineWidth.put("PedestrianHidden",	6.0f);
		drawClassLineWidth.put("PedestrianZone",	6.0f);
		drawClassLineWidth.put("PedestrianZoneXL",	10.0f);
		drawClassLineWidth.put("TrackRail", 	2.0f);
		drawClassLineWidth.put("Track1", 		2.0f);
		drawClassLineWidth.put("Track2", 		2.0f);
		drawClassLineWidth.put("Track3", 		2.0f);

		drawClassLineColor.put("Default", 			0xffffffff);
		drawClassLineColor.put("StreetXXL",			0xffffbe39);
		drawClassLineColor.put("StreetXL",			0xffffff8c);
		drawClassLineColor.put("StreetAccessXXL",	0xffffbe39);
		drawClassLineColor.put("StreetAccessXL",	0xffffff8c);
		drawClassLineColor.put("StreetL",			0xffffff8c);
		
		drawClassLineColor.put("StreetM",			0xffffffff);
		drawClassLineColor.put("StreetS",			0xffffffff);
		drawClassLineColor.put("StreetXS",			0xffffffff);
		drawClassLineColor.put("BikeHike",			0xffcccccc);
		drawClassLineColor.put("PedestrianHidden",	0xffcccccc);
		drawClassLineColor.put("PedestrianZone",	0xffcccccc);
		drawClassLineColor.put("PedestrianZoneXL",	0xffcccccc);
		
		// One DashPathEffect, with on and off lengths of 5 and phase 5, is shared by all four
		// track classes.
		PathEffect effect = new DashPathEffect(new float[] { 5, 5 }, 5);
		
		drawClassLineEffect.put("TrackRail", effect);
		drawClassLineEffect.put("Track1", effect);
		drawClassLineEffect.put("Track2", effect);
		drawClassLineEffect.put("Track3", effect);
		
		// Area fills named here feed getColor(Area), and through it getHeight and getRGB(Area).
		drawClassAreaColor.put("PoiNature",			0xffdea639);
		drawClassAreaColor.put("PoiCamping",		0xffa5e39c);
		drawClassAreaColor.put("PoiHistoric",		0xffdea639);
		drawClassAreaColor.put("PoiGeneral",		0xffdea639);
		drawClassAreaColor.put("PoiPublicTransport",0xffdea639);
		drawClassAreaColor.put("PoiWater",			0xff84c7f7);
		
		drawClassAreaColor.put("PoiPublicBuilding",	0xffdea639);
		drawClassAreaColor.put("PoiSchool",			0xffdea639);
		drawClassAreaColor.put("PoiPostBank",		0xffdea639);
		drawClassAreaColor.put("PoiCulture",		0xffdea639);
		drawClassAreaColor.put("PoiGovernment",		0xffdea639);
		drawClassAreaColor.put("PoiShopping",		0xffdea639);
		drawClassAreaColor.put("PoiNature",			0xffa5e39c);
		drawClassAreaColor.put("PoiReligion",		0xffdea639);
		drawClassAreaColor.put("PoiMedicine",		0xffdea639);
		drawClassAreaColor.put("PoiSport",			0xffdea639);
		drawClassAreaColor.put("PoiParking",		0xffdea639);
		drawClassAreaColor.put("PoiFair",			0xffdea639);
		drawClassAreaColor.put("PoiGastro",			0xffdea639);
		drawClassAreaColor.put("PoiIndustry",		0xffdea639);
		drawClassAreaColor.put("PoiHotel",			0xffdea639);
		drawClassAreaColor.put("PoiPark",			0xffa5e39c);
		drawClassAreaColor.put("PoiHistoShip",		0xffdea639);
		drawClassAreaColor.put("PoiAirportGround",	0xffdea639);
		drawClassAreaColor.put("PoiWaterFacility",	0xff84c7f7);
		drawClassAreaColor.put("PoiCemetry",		0xffdea639);
		drawClassAreaColor.put("PoiDepot",			0xffdea639);
		drawClassAreaColor.put("PoiCoastProtection",0xffdea639);
		drawClassAreaColor.put("PoiAirportPublic",	0xffdea639);
		drawClassAreaColor.put("PoiMilitary",		0xffdea639);
		drawClassAreaColor.put("PoiAirportInternal",0xffdea639);
		drawClassAreaColor.put("PoiTrafficSpecial",	0xffdea639);
		
		drawClassAreaColor.put("PoiOthers",			0xffdea639);
		drawClassAreaColor.put("PoiPlace",			0xffdea639);
		drawClassAreaColor.put("PoiInformation",	0xffdea639);
		drawClassAreaColor.put("PoiSwimming",		0xffdea639);
		drawClassAreaColor.put("PoiYouthHostel",	0xffdea639);
		drawClassAreaColor.put("PoiLandmark",		0xffdea639);
		
		drawClassAreaColor.put("Building",			0xff444444);
		drawClassAreaColor.put("BuildingContour",	0xff444444);
		drawClassAreaColor.put("Industry",			0xff666666);
		drawClassAreaColor.put("City",				0xffBBBBBB);
		drawClassAreaColor.put("County",			0xffdddddd);
		drawClassAreaColor.put("Green",				0xffa5e39c);
		drawClassAreaColor.put("TariffZone",		0xffdddddd);
		drawClassAreaColor.put("Track",				0xffffffff);
		drawClassAreaColor.put("Test",				0xffff00ff);
	}

	/**
	 * Parses a JSON object with areaStyles, lineStyles and pointStyles sections, each keyed by
	 * numeric strings, and copies each style's values into the static maps under that string. All
	 * three sections must be present, because getAsJsonObject returns null for a missing one and
	 * the loop then dereferences it. A colour string that Color.parseColor cannot read throws
	 * IllegalArgumentException midway, leaving the maps partly filled. A repeated call overwrites
	 * map entries but appends to the indoor lists and ID strings.
	 */
	public static void loadConfig(final String data) {

		// Parsing throws if data is not valid JSON, and getAsJsonObject throws if the top level is
		// not an object.
		JsonElement jElement = new JsonParser().parse(data);
		JsonObject  root     = jElement.getAsJsonObject();

		JsonObject areaStyles = root.getAsJsonObject("areaStyles");

		// Probes keys "0" through "120" inclusive. getAsJsonObject returns null for an absent key,
		// so gaps in the numbering are skipped and keys above 120 are never read.
		for (int i = 0; i <= 120; ++i) {
			JsonObject areaStyle = areaStyles.getAsJsonObject(i + "");
			if (areaStyle != null) {

				String drawClass = i + "";

				// lineColor takes precedence over color. With neither, no fill entry is stored and
				// getColor(Area) falls back to its default.
				if (areaStyle.has("lineColor")) {

					int areaColor = Color.parseColor(areaStyle.get("lineColor").getAsString());
					drawClassAreaColor.put(drawClass, areaColor);

				} else if (areaStyle.has("color")) {
					
					int areaColor = Color.parseColor(areaStyle.get("color").getAsString());
					drawClassAreaColor.put(drawClass, areaColor);
				}

				if (areaStyle.has("signatureColor")) {

					int signatureColor = Color.parseColor(areaStyle.get("signatureColor").getAsString());
					drawClassAreaSignaturecolor.put(drawClass, signatureColor);
				}

				// Border and text colours are always stored and default to opaque black, so a
				// configured class never reaches the getters' own colour defaults.
				int lineBorderColor = Color.parseColor("#000000");
				if (areaStyle.has("borderColor")) {

					lineBorderColor = Color.parseColor(areaStyle.get("borderColor").getAsString());
				}
				drawClassAreaBorderColor.put(drawClass, lineBorderColor);

				int textColor = Color.parseColor("#000000");
				if (areaStyle.has("textColor")) {
					textColor = Color.parseColor(areaStyle.get("textColor").getAsString());
				}
				drawClassAreaTextColor.put(drawClass, textColor);

				// These numeric defaults mirror the getters' fallbacks, so a lookup returns the
				// same value whether or not the key was in the JSON.
				int fontSize = 10;
				if (areaStyle.has("fontSize")) {
					fontSize = areaStyle.get("fontSize").getAsInt();
				}
				drawClassAreaTextSize.put(drawClass, fontSize);

				double maxTextScale = 9999999;
				if (areaStyle.has("maxScaleText")) {
					maxTextScale = areaStyle.get("maxScaleText").getAsDouble();
				}
				drawClassAreaTextMaxScale.put(drawClass, maxTextScale);

				double maxBorderScale = 9999999;
				if (areaStyle.has("maxScaleBorder")) {
					maxBorderScale = areaStyle.get("maxScaleBorder").getAsDouble();
				}
				drawClassAreaBorderMaxScale.put(drawClass, maxBorderScale);

				double maxScale = 9999999;
				if (areaStyle.has("maxScale")) {
					maxScale = areaStyle.get("maxScale").getAsDouble();
				}
				drawClassAreaMaxScale.put(drawClass, maxScale);

				double minScale = 0;
				if (areaStyle.has("minScale")) {
					minScale = areaStyle.get("minScale").getAsDouble();
				}
				drawClassAreaMinScale.put(drawClass, minScale);

				// isIndoor is read without a has check. JsonObject.get returns null for a missing
				// key, so a style without isIndoor throws NullPointerException.
				boolean isIndoor = areaStyle.get("isIndoor").getAsBoolean();
				if (isIndoor) {
					drawClassAreaIsIndoor.add(drawClass);
					// The separator is added only when the string already holds an ID, so indoor
					// areas 3 and 17 give "3:17" rather than ":3:17".
					if (drawClassIDsIndoorAreas.length() > 0) {
						drawClassIDsIndoorAreas += ":";
					}
					drawClassIDsIndoorAreas += i;
				}

			}
		}

		JsonObject lineStyles = root.getAsJsonObject("lineStyles");

		// Line styles are probed for keys "0" through "119".
		for (int i = 0; i < 120; ++i) {
			JsonObject lineStyle = lineStyles.getAsJsonObject(i + "");
			if (lineStyle != null) {

				String drawClass = i + "";

				// lineWidth has no has check, so every line style must supply it.
				float lineWidth = lineStyle.get("lineWidth").getAsInt();
				drawClassLineWidth.put(drawClass, lineWidth);

				// Border width is stored only when given, so getBorderWidth(Street) returns 0
				// otherwise.
				if (lineStyle.has("lineWidthBorder")) {
					float borderWidth = lineStyle.get("lineWidthBorder").getAsFloat();
					drawClassBorderWidth.put(drawClass, borderWidth);
				}

				// As for areas, lineColor wins over color, and with neither the class keeps the
				// 0xffdddddd fallback.
				if (lineStyle.has("lineColor")) {

					int lineColor = Color.parseColor(lineStyle.get("lineColor").getAsString());
					drawClassLineColor.put(drawClass, lineColor);

				} else if (lineStyle.has("color")) {
					
					int lineColor = Color.parseColor(lineStyle.get("color").getAsString());
					drawClassLineColor.put(drawClass, lineColor);
				}

				if (lineStyle.has("signatureColor")) {
					
					int signatureColor = Color.parseColor(lineStyle.get("signatureColor").getAsString());
					drawClassLineSignaturecolor.put(drawClass, signatureColor);
				}

				int lineBorderColor = Color.parseColor("#000000");
				if (lineStyle.has("borderColor")) {

					lineBorderColor = Color.parseColor(lineStyle.get("borderColor").getAsString());
				}
				drawClassLineBorderColor.put(drawClass, lineBorderColor);

				int textColor = Color.parseColor("#000000");
				if (lineStyle.has("textColor")) {
					textColor = Color.parseColor(lineStyle.get("textColor").getAsString());
				}
				drawClassLineTextColor.put(drawClass, textColor);

				int fontSize = 10;
				if (lineStyle.has("fontSize")) {
					fontSize = lineStyle.get("fontSize").getAsInt();
				}
				drawClassLineTextSize.put(drawClass, fontSize);

				double maxTextScale = 9999999;
				if (lineStyle.has("maxScaleText")) {
					maxTextScale = lineStyle.get("maxScaleText").getAsDouble();
				}
				drawClassLineTextMaxScale.put(drawClass, maxTextScale);

				double maxBorderScale = 9999999;
				if (lineStyle.has("maxScaleBorder")) {
					maxBorderScale = lineStyle.get("maxScaleBorder").getAsDouble();
				}
				drawClassLineBorderMaxScale.put(drawClass, maxBorderScale);

				double maxScale = 9999999;
				if (lineStyle.has("maxScale")) {
					maxScale = lineStyle.get("maxScale").getAsDouble();
				}
				drawClassLineMaxScale.put(drawClass, maxScale);

				double minScale = 0;
				if (lineStyle.has("minScale")) {
					minScale = lineStyle.get("minScale").getAsDouble();
				}
				drawClassLineMinScale.put(drawClass, minScale);

				// dashOnSolid is stored for each configured line class, as 0 when absent.
				float dashOnSolid = 0;
				if (lineStyle.has("dashOnSolid")) {
					dashOnSolid = lineStyle.get("dashOnSolid").getAsFloat();
				}
				drawClassDashOnSolidValues.put(drawClass, dashOnSolid);

				// dash must be an array of at least two numbers, the on length then the off
				// length. For [4, 2], the effect gets intervals {4, 2} with phase 5, and
				// GISDash(4, 2) is kept for getDash.
				if (lineStyle.has("dash")) {
					JsonArray dashArray = lineStyle.get("dash").getAsJsonArray();
					float dashOn = dashArray.get(0).getAsFloat();
					float dashOff = dashArray.get(1).getAsFloat();
					PathEffect effect = new DashPathEffect(new float[] { dashOn, dashOff }, 5);
					drawClassLineEffect.put(drawClass, effect);

					GISDash dash = new GISDash(dashOn, dashOff);
					drawClassLineGISDashValues.put(drawClass, dash);
				}

				// Same required isIndoor rule and colon-joined ID building as for areas, into the
				// line list and string.
				boolean isIndoor = lineStyle.get("isIndoor").getAsBoolean();
				if (isIndoor) {
					drawClassLineIsIndoor.add(drawClass);
					if (drawClassIDsIndoorLines.length() > 0) {
						drawClassIDsIndoorLines += ":";
					}
					drawClassIDsIndoorLines += i;
				}

			}
		}

		JsonObject pointStyles = root.getAsJsonObject("pointStyles");

		// Point styles use the same inclusive range, "0" through "120", as area styles.
		for (int i = 0; i <= 120; ++i) {
			JsonObject pointStyle = pointStyles.getAsJsonObject(i + "");
			if (pointStyle != null) {

				String drawClass = i + "";

				// Point widths and border widths are stored only when present, so
				// getWidth(GISPoint) stays at 1 and getBorderWidth(GISPoint) at 0.0 otherwise.
				if (pointStyle.has("lineWidth")) {
					float lineWidth = pointStyle.get("lineWidth").getAsInt();
					drawClassPointLineWidth.put(drawClass, lineWidth);
				}
				
				if (pointStyle.has("lineWidthBorder")) {
					float borderWidth = pointStyle.get("lineWidthBorder").getAsFloat();
					drawClassPointLineBorderWidth.put(drawClass, borderWidth);
				}
				
				// lineColor wins over color for points as well, and with neither
				// getColor(GISPoint) returns its fallback.
				if (pointStyle.has("lineColor")) {

					int areaColor = Color.parseColor(pointStyle.get("lineColor").getAsString());
					drawClassPointColor.put(drawClass, areaColor);

				} else if (pointStyle.has("color")) {
					
					int areaColor = Color.parseColor(pointStyle.get("color").getAsString());
					drawClassPointColor.put(drawClass, areaColor);
				}

				if (pointStyle.has("signatureColor")) {

					int signatureColor = Color.parseColor(pointStyle.get("signatureColor").getAsString());
					drawClassPointSignatureColor.put(drawClass, signatureColor);
				}

				int lineBorderColor = Color.parseColor("#000000");
				if (pointStyle.has("borderColor")) {

					lineBorderColor = Color.parseColor(pointStyle.get("borderColor").getAsString());
				}
				drawClassPointBorderColor.put(drawClass, lineBorderColor);

				// The remaining point values are parsed but not stored.
				int textColor = Color.parseColor("#000000");
				if (pointStyle.has("textColor")) {
					textColor = Color.parseColor(pointStyle.get("textColor").getAsString());
				}

				int fontSize = 10;
				if (pointStyle.has("fontSize")) {
					fontSize = pointStyle.get("fontSize").getAsInt();
				}

				double maxTextScale = 9999999;
				if (pointStyle.has("maxScaleText")) {
					maxTextScale = pointStyle.get("maxScaleText").getAsDouble();
				}

				double maxBorderScale = 9999999;
				if (pointStyle.has("maxScaleBorder")) {
					maxBorderScale = pointStyle.get("maxScaleBorder").getAsDouble();
				}

				double maxScale = 9999999;
				if (pointStyle.has("maxScale")) {
					maxScale = pointStyle.get("maxScale").getAsDouble();
				}

				double minScale = 0;
				if (pointStyle.has("minScale")) {
					minScale = pointStyle.get("minScale").getAsDouble();
				}

				// Indoor points go to their own list and ID string, separate from areas and lines.
				boolean isIndoor = pointStyle.get("isIndoor").getAsBoolean();
				if (isIndoor) {
					drawClassPointIsIndoor.add(drawClass);
					if (drawClassIDsIndoorPoints.length() > 0) {
						drawClassIDsIndoorPoints += ":";
					}
					drawClassIDsIndoorPoints += i;
				}

			}
		}

	}

	/**
	 * Stores the given list reference. Passing null removes the restriction, and an empty list
	 * makes shouldDraw(Area) reject every area.
	 */
	public static void setAreaDrawClassRestrictions(ArrayList<String> areaDrawClassRestrictions) {
		GISHelper.areaDrawClassRestrictions = areaDrawClassRestrictions;
	}

	/**
	 * Same rule for lines: null lifts the restriction, and an empty list makes shouldDraw(Street)
	 * reject every street.
	 */
	public static void setLineDrawClassRestrictions(ArrayList<String> lineDrawClassRestrictions) {
		GISHelper.lineDrawClassRestrictions = lineDrawClassRestrictions;
	}

	/**
	 * Accepts any area when no restriction is set. Otherwise only areas whose DRAW_CLASS string
	 * equals a list entry are accepted, so "7" matches an entry "7" but not "07".
	 */
	public static boolean shouldDraw(Area area) {
		String drawClass = area.getAttributes().get("DRAW_CLASS");
		return areaDrawClassRestrictions == null || areaDrawClassRestrictions.contains(drawClass);
	}

	/**
	 * Street counterpart, checked against the line restriction list.
	 */
	public static boolean shouldDraw(Street street) {
		String drawClass = street.getAttributes().get("DRAW_CLASS");
		return lineDrawClassRestrictions == null || lineDrawClassRestrictions.contains(drawClass);
	}

}
