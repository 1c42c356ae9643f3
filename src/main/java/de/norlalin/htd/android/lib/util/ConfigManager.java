/*
 * Holds one shared ticket configuration, parsed from a JSON document stored in the ticket
 * database, and answers lookups about it. createInstance makes the single instance and records the
 * first context it gets. When asked, it loads the active configuration: loadActiveConfig takes the
 * record id from SharedPreferences and passes the record's text to loadFromJson. loadFromJson
 * resets the state and fills, in order, six item lists, the illegal combinations, screen data,
 * word lists, top sellers, the addConfig features, agbs and document references, and only then
 * sets initialized. Lookups treat a selection as a bit mask in which bit l stands for item l of a
 * type.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.norlalin.htd.android.lib.AppController;
import de.norlalin.htd.android.lib.client.dao.DocumentReference;
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.KvpRecord;
import de.norlalin.htd.android.lib.hsm.HsmConfig;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2Item;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2Entry;
import de.norlalin.htd.android.lib.psa.PsaSettings;
import de.norlalin.htd.android.lib.vba.VbaConfig;
/**
 * Die Configuration-Klasse ist nach dem Singleton-Pattern implementiert. Die Erzeugung ist nicht synchronisiert, dh es kann ggf. zu mehreren
 * Instanzen des Konfigurationsobjekts kommen.
 */
public class ConfigManager {

	private static final String			LOG_TAG	= ConfigManager.class.getName();

	/**
	 * Konfigurationsobjekt Es reicht eine Instanz
	 */
	private static ConfigManager			instance		= null;
	private static final Collection	knownCodes	= Arrays.asList(38, 39, 40, 41, 42, 43, 44, 46, 47, 48, 49, 50, 51, 54, 55, 57, 58, 59, 60, 61, 155, 156, 6015, 6222);
	/**
	 * Der Anwendungs-Context für diverse Android Statements erforderlich
	 */
	private static Context				appContext	= null;

	/**
	 * Hält eine Instanz vom ConfigManager.
	 * 
	 * @return null wenn es noch keinen appcontext gibt, sonst die Objektinstanz
	 */
	public static ConfigManager getInstance() {
		ConfigManager conf = null;

		// appContext is assigned only together with the first instance in createInstance. A call
		// before any createInstance therefore returns null, and so does every call if that first
		// createInstance passed a null context.
		if (appContext != null) {
			conf = instance;
		}
		return conf;
	}

	/**
	 * Liefert oder erzeugt Instanz des ConfigManagers.
	 * 
	 * @param context
	 *          Der Anwendungskontext
	 * @return Instanz des ConfigManagers
	 * @see #createInstance(Context, boolean)
	 */
	public static ConfigManager getInstance(Context context) {
		// Always asks for the active configuration to be loaded, so the first call that finds
		// tariffs in the database also parses the stored configuration.
		return createInstance(context, true);
	}

	/**
	 * Erstellt eine neue Instanz des ConfigManagers.
	 * 
	 * @param context
	 *          Der Context
	 * @param init
	 *          Ob die aktive Konfiguration aus der Datenbank geladen werden soll
	 * @return Instanz de ConfigManagers
	 */
	public static ConfigManager createInstance(Context context, boolean init) {
		ConfigManager conf;

		// Only the first call stores its context. Later contexts are used for the database lookups
		// below but never replace appContext, which parseWordlists and saveDefaultLocation read.
		if (instance == null) {
			instance = new ConfigManager();
			appContext = context;
		}
		conf = instance;
		if (init) {
			// Loading is retried on every call with init set until it succeeds, because
			// initialized stays false when there are no tariffs or when loadActiveConfig returns
			// false.
			if (!conf.initialized) {
				// With an empty tariff table no load is attempted, and the instance is returned
				// with empty lists and null arrays.
				if (TicketDatabaseHelper.getInstance(context).countTarife() > 0) {
					conf.initialized = conf.loadActiveConfig(context);
				}
			}
		}

		return conf;
	}

	/**
	 * Wurde das Konfigurationsobjekt schon vollständig mit Daten geladen?
	 */
	private boolean										initialized			= false;

	/** das Screen Objekt */
	private Screen										screen1					= null;

	/** die Screen2 Items */
	private Vector										screen2Items		= new Vector();

	/** alle parametrischen Items nach Typ */
	private HashMap										itemsByType			= new HashMap();
	/*
	 * alle Topseller
	 */
	private List										topSellers			= new ArrayList();

	/**
	 * Konfigurations-Id
	 */
	private int																configId				= 0;
	/**
	 * Konfigurations-Name
	 */
	private String														configName			= "";
	/**
	 * Konfigurations-Version
	 */
	private String														configVersion		= "";
	/*
	 * die Anzahl der TS, Orte, Zeiten, User, Komfort, Quali
	 */
	private int[]															itemCounts			= new int[6];

	/**
	 * Types 0 to 5 return the item counts parsed by loadFromJson, all 0 before a load. Types 6 and
	 * 11 return 0, types 7 to 10 keep the starting value 10, and any other type returns -1. For
	 * example, getItemCount(8) returns 10 and getItemCount(12) returns -1.
	 */
	public int getItemCount(int typ) {
		int rc = 10;
		switch (typ) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			rc = itemCounts[typ];
			break;
		case 6:
			rc = 0;
			break;
		case 7:
		case 8:
		case 9:
		case 10:
			break;
		case 11:
			rc = 0;
			break;
		default:
			rc = -1;
		}
		return rc;
	}

	/*
	 * die Anzahl der Filter in den TS, Orten, Zeiten, User, Komfort, Quali
	 */
	private int									filterCounts[]							= new int[6];

	/** Parametertitel je Ticketsortiment */
	private String[][]						paramTitles									= null;
	/*
	 * Array für die unzulässigen Kombinationen
	 */
	private long[][]						illegalCombos									= null;
	/*
	 * Anzahl der unzulässigen Kombinationen
	 */
	private int									illegalCount;

	/**
	 * The first index is the position of a ts item (type 0), because loadFromJson builds one row
	 * per ts item. The second index is one of the twelve slots filled there, from 0 for ts to 11
	 * for route. Before a load paramTitles is null and this throws.
	 */
	public String getParamTitle(int pvCount, int i) {
		return paramTitles[pvCount][i];
	}

	/**
	 * Only positive masks with a type from 0 to 5 are resolved. GlobalUtil.log2 turns the mask
	 * into the index passed to getItem. Zero, negative masks and other types give an empty string.
	 */
	public String getItemNameForBits(int typ, long bits) {
		String result = "";
		if (bits > 0) {
			switch (typ) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				result = getItem(typ, GlobalUtil.log2(bits)).getName();
				break;
			default:
				break;
			}
		}
		return result;
	}

	/**
	 * Ergänzt das einzige fehlende Feld der Kombination anhand der unzulässigen Kombinationen.
	 * 
	 * @param combination
	 */
	public void fixCombination(Ticket2 combination) {
		// Looks only at the first four fields and remembers the last unfilled index in which.
		int count = 0;
		int which = -1;
		boolean continue1;
		for (int i = 0; i <= 3; i++) {
			if (!combination.filled[i]) {
				count++;
				which = i;
			}
		}
		// which stays -1 only when fields 0 to 3 are all filled, so there is nothing to complete.
		if (which == -1) {// keine Auswahl fehlt
			return;
		}
		// Because which is set here, count is at least 1, so this branch runs exactly when one
		// field is missing. With two or more missing, the combination is left unchanged. Before a
		// load illegalCount is 0, so the loop never reads the null illegalCombos.
		if (count <= 1) {
			for (int combiTest = 0; combiTest < illegalCount; combiTest++) {
				continue1 = true;
				// Only indices 0..3 are compared even though illegalCombos rows hold six values;
				// fields 4 and 5 never influence the match.
				for (int feldTyp = 0; continue1 && feldTyp <= 3; feldTyp++) {
					if (which != feldTyp) {
						continue1 = combination.values[feldTyp] == illegalCombos[combiTest][feldTyp];
					} // if
				} // for feldtyp
				// The first row whose other three fields equal the combination exactly is used.
				// Its mask for the missing field is XORed in. Example: values {1, 4, 2, x} with
				// field 3 missing and a row {1, 4, 2, 8, …} toggles bit 8 of x.
				if (continue1) {
					combination.values[which] ^= illegalCombos[combiTest][which];
					return;
				} // if
			}
		}
	}

	/**
	 * Read as a required string from addConfig in parseGeneral, and back to null on reset.
	 */
	private String												textBeforeBuyFromInfo		= null;

	/**
	 * PSA entries
	 */
	private PsaSettings[]										psaEntries				= null;
	/**
	 * VBA entries
	 */
	private VbaConfig[]										vbaEntries				= null;
	/**
	 * HSTMON entries
	 */
	private HsmConfig[]										hstmonEntries			= null;

	/**
	 * fromLabels, fromWordlists and fromBehaviours have one row per ts item. Column 0 comes from
	 * params.from.ort, column 1 from params.from.id and column 2 from params.from.hst.
	 */
	private String[][]					fromLabels			= null;
	private String[][]					fromWordlists		= null;
	/**
	 * One entry per ts item, taken from params.ident, with an empty string and behaviour 0 when
	 * ident is absent.
	 */
	private String[]					identWordlists		= null;
	private int[][]						fromBehaviours		= null;
	private int[]						identBehaviours		= null;
	/**
	 * Required integer from addConfig.
	 */
	private int							functions			= 0;

	/**
	 * Null until parseInfoEntry finds an entry; getInfoEntry replaces null with an empty
	 * placeholder.
	 */
	private InfoEntry                     // infoEintrag, soll nach einem Kauf angeboten werden
			infoEntry = null;
	/**
	 * Set only by parseGeneral, and matchesFlag dereferences it, so the direct payment checks need
	 * a loaded configuration.
	 */
	private DirectPaymentList
			directPayment = null;

	/**
	 * Message texts keyed by the item id of each IdTextItem, replaced as a whole on each load by
	 * parseMessages.
	 */
	private HashMap
	messages = new HashMap();
	/**
	 * Used as the fallback agb id for screen2 items without their own agb. It is read from
	 * defaultAGB before parseScreen2 runs, and reset does not restore it.
	 */
	private int defaultAgb = 1;
	/**
	 * Keyed by AgbEntry.getId(). It is never cleared, so a reload overwrites entries with the same
	 * id and keeps entries whose ids the new configuration lacks.
	 */
	private HashMap agbs = new HashMap();
	private Collection documentReferences = new Vector();

	public int getDefaultAgb() {
		return defaultAgb;
	}

	/**
	 * Initialisiert das Objekt mit den Daten aus dem JSON-String.
	 * 
	 * @param jStr
	 *          Der String mit den Daten aus dem Backend
	 */
	public void loadFromJson(String jStr) {
		// Math.min keeps substring in range for strings shorter than 50 characters. A null jStr
		// throws here, outside the try.
		Log.i(LOG_TAG, "initFromString: " + jStr.substring(0, Math.min(50, jStr.length())) + "...");
		JSONObject rootObj;
		try {
			rootObj = new JSONObject(jStr);

			// reset runs only after the text parsed as JSON, so a syntax error leaves the previous
			// configuration untouched. A JSONException further down leaves the object partly
			// filled, and initialized keeps its earlier value.
			reset();

			// All six sections, each with an item array, are required; a missing one aborts the
			// whole load. The array indices 0 to 5 used here are the type numbers used by
			// itemsByType, getItems and getItemCount.
			itemCounts[0] = rootObj.getJSONObject("ts").getJSONArray("item").length();
			itemCounts[1] = rootObj.getJSONObject("area").getJSONArray("item").length();
			itemCounts[2] = rootObj.getJSONObject("time").getJSONArray("item").length();
			itemCounts[3] = rootObj.getJSONObject("user").getJSONArray("item").length();
			itemCounts[4] = rootObj.getJSONObject("comf").getJSONArray("item").length();
			itemCounts[5] = rootObj.getJSONObject("qual").getJSONArray("item").length();

			// id, name and version are required. defaultAGB and ipsAssortmentId fall back to 1 and
			// an empty string.
			configId = rootObj.getInt("id");
			configName = rootObj.getString("name");
			configVersion = rootObj.getString("version");
			defaultAgb = JsonValues.getIntOrDefault(rootObj, "defaultAGB", 1);
			ipsAssortmentId = JsonValues.getStringOrDefault(rootObj, "ipsAssortmentId", "");

			// These arrays are sized by the ts item count so that row i always belongs to ts item
			// i.
			fromLabels = new String[itemCounts[0]][3];
			fromBehaviours = new int[itemCounts[0]][3];
			fromWordlists = new String[itemCounts[0]][3];

			paramTitles = new String[itemCounts[0]][];
			identWordlists = new String[itemCounts[0]];
			identBehaviours = new int[itemCounts[0]];

			// Each item keeps its position i. getSelectedNames maps bit i of a mask to that
			// position, so the array order here defines the bit layout.
			Vector items = new Vector(itemCounts[0]);
			JSONArray itemarray = rootObj.getJSONObject("ts").getJSONArray("item");
			for (int i = 0; i < itemCounts[0]; i++) {
				JSONObject item = itemarray.getJSONObject(i);
				String name = item.getString("name");
				String tv = item.getString("tv");
				int pv = item.getInt("pv");
				// An absent mask becomes -1, which has every bit set.
				long area = JsonValues.getLongOrDefault(item, "area", -1L);
				long time = JsonValues.getLongOrDefault(item, "time", -1L);
				long user = JsonValues.getLongOrDefault(item, "user", -1L);
				long comf = JsonValues.getLongOrDefault(item, "comf", -1L);
				long qual = JsonValues.getLongOrDefault(item, "qual", -1L);
				String startDefaultId;
				// A tarifbestimmungen value that is not an object, or that lacks a url, is caught
				// and treated like a missing one.
				if (item.has("tarifbestimmungen")) {
					JSONObject tarifbestimmungen = null;
					try {
					tarifbestimmungen = item.getJSONObject("tarifbestimmungen");
					startDefaultId = tarifbestimmungen.getString("url");
					} catch(JSONException e) {
						// Not available, so use empty string
						startDefaultId = "";
					}
				} else {
					startDefaultId = "";
				}

				// Optional; an absent icon or color becomes an empty string, the same for all six
				// item types.
				String icon = "";
				if (item.has("icon")) {
					icon = item.getString("icon");
				}

				String color = "";
				if (item.has("color")) {
					color = item.getString("color");
				}

				TicketProperties tpp = new TicketProperties(i, name, tv, pv, area, time, user, comf, qual, startDefaultId, icon, color);

				// JSON Stuff
				JSONObject parr = item.getJSONObject("params");
				// Slots 0 to 2 and 7 to 9 fall back to a placeholder text when params lacks that
				// child or its title. The other slots fall back to German labels.
				paramTitles[i] = new String[12];

/*                Name Paramparameter       objekt    sub    key  fallback */
				paramTitles[i][0] = JsonValues.getNestedStringOrDefault(parr, "ts", "title", "missing default");
				paramTitles[i][1] = JsonValues.getNestedStringOrDefault(parr, "area", "title", "missing default");
				paramTitles[i][2] = JsonValues.getNestedStringOrDefault(parr, "time", "title", "missing default");
				paramTitles[i][3] = JsonValues.getNestedStringOrDefault(parr, "user", "title", "Nutzer");
				paramTitles[i][4] = JsonValues.getNestedStringOrDefault(parr, "comf", "title", "Komfort");
				paramTitles[i][5] = JsonValues.getNestedStringOrDefault(parr, "qual", "title", "Qualität");
				paramTitles[i][6] = JsonValues.getNestedStringOrDefault(parr, "vfd", "title", "Gültig ab");
				paramTitles[i][7] = JsonValues.getNestedStringOrDefault(parr, "from", "title", "missing default");
				paramTitles[i][8] = JsonValues.getNestedStringOrDefault(parr, "to", "title", "missing default");
				paramTitles[i][9] = JsonValues.getNestedStringOrDefault(parr, "zone", "title", "missing default");
				paramTitles[i][10] = JsonValues.getNestedStringOrDefault(parr, "ident", "title", "Identifikator");
				paramTitles[i][11] = JsonValues.getNestedStringOrDefault(parr, "route", "title", "Route über");

				JSONObject from = parr.getJSONObject("from");
				/* FROM */
				fromLabels[i][0] = from.getJSONObject("ort").getString("label");
				fromBehaviours[i][0] = from.getJSONObject("ort").getInt("behaviour");
				fromWordlists[i][0] = from.getJSONObject("ort").getString("wordlist");
				/* ID */
				fromLabels[i][1] = from.getJSONObject("id").getString("label");
				fromBehaviours[i][1] = from.getJSONObject("id").getInt("behaviour");
				fromWordlists[i][1] = from.getJSONObject("id").getString("wordlist");
				/* HST */
				fromLabels[i][2] = from.getJSONObject("hst").getString("label");
				fromBehaviours[i][2] = from.getJSONObject("hst").getInt("behaviour");
				fromWordlists[i][2] = from.getJSONObject("hst").getString("wordlist");
				/* IDENT */
				identBehaviours[i] = JsonValues.getNestedIntOrDefault(parr, "ident", "behaviour", 0);
				identWordlists[i] = JsonValues.getNestedStringOrDefault(parr, "ident", "wordlist", "");

				items.add(tpp);
			}

			// The Integer keys equal the autoboxed ints that getItems passes, since Integer
			// compares by value.
			itemsByType.put(new Integer(0), items);

			items = new Vector(itemCounts[1]);
			itemarray = rootObj.getJSONObject("area").getJSONArray("item");
			for (int i = 0; i < itemCounts[1]; i++) {
				JSONObject itmObj = itemarray.getJSONObject(i);
				String name = itmObj.getString("name");
				long ts = JsonValues.getLongOrDefault(itmObj, "ts", -1L);
				long time = JsonValues.getLongOrDefault(itmObj, "time", -1L);
				long user = JsonValues.getLongOrDefault(itmObj, "user", -1L);
				long comf = JsonValues.getLongOrDefault(itmObj, "comf", -1L);
				long qual = JsonValues.getLongOrDefault(itmObj, "qual", -1L);
				// fromto, zone, route and use default to 0, and the two list strings default to
				// empty.
				int fromTo = JsonValues.getIntOrDefault(itmObj, "fromto", 0);
				int zone = JsonValues.getIntOrDefault(itmObj, "zone", 0);
				int route = JsonValues.getIntOrDefault(itmObj, "route", 0);
				int use = JsonValues.getIntOrDefault(itmObj, "use", 0);
				String ortList = JsonValues.getStringOrDefault(itmObj, "ortlist", "");
				String zoneList = JsonValues.getStringOrDefault(itmObj, "zonelist", "");

				String icon = "";
				if (itmObj.has("icon")) {
					icon = itmObj.getString("icon");
				}

				String color = "";
				if (itmObj.has("color")) {
					color = itmObj.getString("color");
				}

				TicketProperties tpp = new TicketProperties(i, name, ts, time, user, comf, qual, fromTo, zone, route, use, ortList, zoneList, icon, color);
				items.add(tpp);
			}
			itemsByType.put(new Integer(1), items);

			items = new Vector(itemCounts[2]);
			itemarray = rootObj.getJSONObject("time").getJSONArray("item");
			for (int i = 0; i < itemCounts[2]; i++) {
				JSONObject itmObj = itemarray.getJSONObject(i);
				String name = itmObj.getString("name");
				long ts = JsonValues.getLongOrDefault(itmObj, "ts", -1L);
				long area = JsonValues.getLongOrDefault(itmObj, "area", -1L);
				long user = JsonValues.getLongOrDefault(itmObj, "user", -1L);
				long comf = JsonValues.getLongOrDefault(itmObj, "comf", -1L);
				long qual = JsonValues.getLongOrDefault(itmObj, "qual", -1L);
				// multiple is read with getBoolean and has no fallback, so a time item without it
				// aborts the load; needvfd defaults to 0.
				boolean multiple = itmObj.getBoolean("multiple");
				int needVfd = JsonValues.getIntOrDefault(itmObj, "needvfd", 0);

				String icon = "";
				if (itmObj.has("icon")) {
					icon = itmObj.getString("icon");
				}

				String color = "";
				if (itmObj.has("color")) {
					color = itmObj.getString("color");
				}

				TicketProperties tpp = new TicketProperties(i, name, ts, area, user, comf, qual, multiple, needVfd, null, icon, color);
				items.add(tpp);
			}
			itemsByType.put(new Integer(2), items);

			items = new Vector(itemCounts[3]);
			itemarray = rootObj.getJSONObject("user").getJSONArray("item");
			for (int i = 0; i < itemCounts[3]; i++) {
				JSONObject itmObj = itemarray.getJSONObject(i);
				String name = itmObj.getString("name");
				// An absent ifmulti falls back to the item's own name.
				String ifMulti = JsonValues.getStringOrDefault(itmObj, "ifmulti", name);
				long ts = JsonValues.getLongOrDefault(itmObj, "ts", -1L);
				long area = JsonValues.getLongOrDefault(itmObj, "area", -1L);
				long time = JsonValues.getLongOrDefault(itmObj, "time", -1L);
				long comf = JsonValues.getLongOrDefault(itmObj, "comf", -1L);
				long qual = JsonValues.getLongOrDefault(itmObj, "qual", -1L);

				String icon = "";
				if (itmObj.has("icon")) {
					icon = itmObj.getString("icon");
				}

				String color = "";
				if (itmObj.has("color")) {
					color = itmObj.getString("color");
				}

				TicketProperties tpp = new TicketProperties(i, name, ifMulti, ts, area, time, comf, qual, icon, color);
				items.add(tpp);
			}
			itemsByType.put(new Integer(3), items);

			items = new Vector(itemCounts[4]);
			itemarray = rootObj.getJSONObject("comf").getJSONArray("item");
			for (int i = 0; i < itemCounts[4]; i++) {
				JSONObject itmObj = itemarray.getJSONObject(i);
				String name = itmObj.getString("name");
				long ts = JsonValues.getLongOrDefault(itmObj, "ts", -1L);
				long area = JsonValues.getLongOrDefault(itmObj, "area", -1L);
				long time = JsonValues.getLongOrDefault(itmObj, "time", -1L);
				long user = JsonValues.getLongOrDefault(itmObj, "user", -1L);
				long qual = JsonValues.getLongOrDefault(itmObj, "qual", -1L);
				boolean deflt = itmObj.getBoolean("default"); // required, no default

				String icon = "";
				if (itmObj.has("icon")) {
					icon = itmObj.getString("icon");
				}

				String color = "";
				if (itmObj.has("color")) {
					color = itmObj.getString("color");
				}

				TicketProperties tpp = new TicketProperties(i, name, deflt, ts, area, time, user, qual, icon, color);
				items.add(tpp);
			}
			itemsByType.put(new Integer(4), items);

			items = new Vector(itemCounts[5]);
			itemarray = rootObj.getJSONObject("qual").getJSONArray("item");
			for (int i = 0; i < itemCounts[5]; i++) {
				JSONObject itmObj = itemarray.getJSONObject(i);
				String name = itmObj.getString("name");
				long ts = JsonValues.getLongOrDefault(itmObj, "ts", -1L);
				long area = JsonValues.getLongOrDefault(itmObj, "area", -1L);
				long time = JsonValues.getLongOrDefault(itmObj, "time", -1L);
				long user = JsonValues.getLongOrDefault(itmObj, "user", -1L);
				long comf = JsonValues.getLongOrDefault(itmObj, "comf", -1L);

				String icon = "";
				if (itmObj.has("icon")) {
					icon = itmObj.getString("icon");
				}

				String color = "";
				if (itmObj.has("color")) {
					color = itmObj.getString("color");
				}

				TicketProperties tpp = new TicketProperties(i, name, ts, area, time, user, comf, icon, color);
				items.add(tpp);
			}
			itemsByType.put(new Integer(5), items);

			// unzulässige Kombinationen
			JSONArray combiArray = rootObj.getJSONObject("illegal").getJSONArray("combi");
			illegalCount = combiArray.length();
			illegalCombos = new long[illegalCount][6];
			for (int i = 0; i < illegalCount; i++) {
				JSONObject combi = combiArray.getJSONObject(i);
				illegalCombos[i][0] = JsonValues.getLongOrDefault(combi, "ts", -1L);
				illegalCombos[i][1] = JsonValues.getLongOrDefault(combi, "area", -1L);
				illegalCombos[i][2] = JsonValues.getLongOrDefault(combi, "time", -1L);
				illegalCombos[i][3] = JsonValues.getLongOrDefault(combi, "user", -1L);
				illegalCombos[i][4] = JsonValues.getLongOrDefault(combi, "comf", -1L);
				illegalCombos[i][5] = JsonValues.getLongOrDefault(combi, "qual", -1L);
			}

			// The order matters. configId and defaultAgb are set above, and parseScreen2 (agb
			// fallback), parseWordlists (table names) and saveDefaultLocation (preference key)
			// read them.
			parseScreen1(rootObj);
			parseScreen2(rootObj);
			parseWordlists(rootObj);

			parseTopSellers(rootObj);

			// addConfig is required, and parseGeneral reads several mandatory keys from it.
			parseGeneral(rootObj.getJSONObject("addConfig"));
			parseAgbs(rootObj);
			parseDocumentReferences(rootObj);

			// Reached only when every step above completed without a JSONException.
			initialized = true;
		} catch(JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			e.printStackTrace();
		}
}

	/**
	 * Parst die Informationen in Screen und fügt sie in das Objekt ein.
	 * 
	 * @param jsonQuery
	 * @throws JSONException
	 */
	private void parseScreen1(JSONObject jsonQuery) throws JSONException {
		Log.i(LOG_TAG, "parseScreen1 - start");
		// isNull is true both for an absent key and for JSON null, and in either case screen1
		// stays null from reset.
		if (!jsonQuery.isNull("screen1")) {
			screen1 = Screen.fromJson(jsonQuery.getJSONObject("screen1"));
			Log.i(LOG_TAG, "## Screen: " + screen1);
		}
		Log.i(LOG_TAG, "parseScreen1 - done");
	}

	/**
	 * Prüft, ob das Direktzahlungs-Feature für den angegebenen Preis freigegeben ist.
	 * 
	 * @param aFeatureName Der Name des Features, unterstützt: "ccdp" und "mno"
	 * @param aFeatureValue Der Preis als String
	 */
	private boolean matchesFlag(String aFeatureName, String aFeatureValue) {
		// getPayment selects the limit for the feature name, and the price text is parsed by
		// NumberUtil.parsePrice before the comparison.
		return directPayment.getPayment(aFeatureName).isWithinLimit(NumberUtil.parsePrice(aFeatureValue));
	}

	/**
	 * Verarbeitet die Daten des Elements Screen2 und übernimmt sie in das Objekt.
	 * 
	 * @param jsonQuery
	 * @throws JSONException
	 */
	private void parseScreen2(JSONObject jsonQuery) throws JSONException {
		Log.i(LOG_TAG, "parseScreen2 - start");

		long filter[][];
		int nextParam[][];
		String title[]; 
		int messageID[]; 
		int agbID[]; 

		// screen2 with its item array is required. Items are appended to screen2Items, which reset
		// emptied at the start of the load.
		JSONArray itemsArray = jsonQuery.getJSONObject("screen2").getJSONArray("item");
		int itemCount = itemsArray.length();
		
		
		// Local arrays, one row per item, used only to hand row i to the Screen2Item built for
		// item i.
		filter = new long[itemCount][6]; 
		nextParam = new int[itemCount][]; 
		title = new String[itemCount];
		messageID = new int[itemCount]; 
		agbID = new int[itemCount]; 
		for(int i = 0; i < itemCount; i++) {
			JSONObject thisItem = itemsArray.getJSONObject(i);
			// Filter auslesen, fehlender Wert = kein Filter gesetzt
			long ts = JsonValues.getNestedLongOrDefault(thisItem, "filter", "ts", -1L);
			long area = JsonValues.getNestedLongOrDefault(thisItem, "filter", "area", -1L);
			long time = JsonValues.getNestedLongOrDefault(thisItem, "filter", "time", -1L);
			long user = JsonValues.getNestedLongOrDefault(thisItem, "filter", "user", -1L);
			long comf = JsonValues.getNestedLongOrDefault(thisItem, "filter", "comf", -1L);
			long qual = JsonValues.getNestedLongOrDefault(thisItem, "filter", "qual", -1L);
			filter[i][0] = ts;
			filter[i][1] = area;
			filter[i][2] = time;
			filter[i][3] = user;
			filter[i][4] = comf;
			filter[i][5] = qual;
			
			// NextParam auslesen
			JSONArray nextParamArray = thisItem.getJSONObject("nextparam").getJSONArray("param");
			nextParam[i] = new int[nextParamArray.length()];
			for(int j = 0; j < nextParamArray.length(); j++) {
				JSONObject parm = nextParamArray.getJSONObject(j);
				int index = GlobalUtil.indexOfKey(parm.getString("value"));
				nextParam[i][j] = index;
			}
			
			// Texte
			title[i] = thisItem.getString("title");
			// A missing message id becomes 0, and a missing agb becomes this configuration's
			// defaultAgb.
			messageID[i] = JsonValues.getIntOrDefault(thisItem, "message", 0);
			agbID[i] = JsonValues.getIntOrDefault(thisItem, "agb", defaultAgb);

			// Screen 2 Item erzeugen
			Screen2Item item =
					new Screen2Item(i, title[i], filter[i], nextParam[i], messageID[i], agbID[i]);

			String icon = "";
			if (thisItem.has("icon")) 
				icon = thisItem.getString("icon");	
			item.setIcon(icon);
			
			String color = "";
			if (thisItem.has("color")) 
				color = thisItem.getString("color");
			item.setColor(color);

			screen2Items.add(item);
		}

		Log.i(LOG_TAG, "parseScreen2 - done");
	}

	/**
	 * Returns whether the stored active configuration was found and parsed completely. The local
	 * initialized shadows the field and is only copied from it.
	 */
	private boolean loadActiveConfig(Context context) {
		boolean initialized = false;

		Log.i(LOG_TAG, "init");
		SharedPreferences settings = context.getSharedPreferences("HTD", Context.MODE_PRIVATE);
		// -1 means no active configuration was ever stored, and then nothing is loaded.
		int configId = settings.getInt("ACTIVE_KVP", -1);
		if (configId != -1) {
			// Counters.kvpId is set before the lookup, so it holds the stored id even when the
			// record is missing.
			Counters.kvpId = configId;
			KvpRecord dbEntry =
					TicketDatabaseHelper.getInstance(context).getTarif(configId);

			if (dbEntry != null) {
				try {
					// loadFromJson handles JSON errors itself, so initialized follows the
					// instance's own flag; other exceptions such as a null string are swallowed
					// here.
					instance.loadFromJson(dbEntry.getXmlData());
					// AppController.setUtilHelper receives the instance whenever loadFromJson
					// returns normally, even when it stopped on a JSON error.
					AppController.setUtilHelper(instance);
					initialized = instance.initialized;
				} catch(Exception e) { // Bereits behandlet
				}
			}
		}
		return initialized;
	}

	/**
	 * Fügt die agbs in das Objekt ein. Benötigt: nothing
	 * 
	 * @param jsonQuery
	 * 
	 */
	private void parseAgbs(JSONObject jsonQuery) {
		Log.i(LOG_TAG, "parseAgbs - start");
		JSONArray agbsArray = null;
		try {
			// A missing agbs object or agb array ends the loop silently, keeping the entries read
			// so far. Entries for which AgbEntry.fromJson returns null are skipped.
			JSONObject agbsObj = jsonQuery.getJSONObject("agbs");
			agbsArray = agbsObj.getJSONArray("agb");

			for(int i = 0; i < agbsArray.length(); i++) {
				JSONObject thisAgb = agbsArray.getJSONObject(i);
				AgbEntry entry = AgbEntry.fromJson(thisAgb);
				if (entry != null) 
					agbs.put(entry.getId(), entry);
			}
		} catch(JSONException e) {
		} // wenn kein Item auftritt (oder kein Array vorliegt), dann wird einfach weitergemacht
		Log.i(LOG_TAG, "parseAgbs - done");
	}

	/**
	 * Verabeitet die Dokumentenreferenzen und speichert sie im Objekt.
	 * 
	 * Benötigt: nothing
	 * @param jsonQuery
	 */
	private void parseDocumentReferences(JSONObject jsonQuery) {
		Log.d(LOG_TAG, "parseDocumentReferences - start");
		JSONArray referencesArray = null;
		HashMap<String, DocumentReference> references = new HashMap<String, DocumentReference>();
		// The device's default locale language decides which reference set is used.
		String lang = java.util.Locale.getDefault().getLanguage();
		try {
			JSONObject referencesObj = jsonQuery.getJSONObject("references");
			referencesArray = referencesObj.getJSONArray("lang");

			boolean detectedLang = false;
			// The first pass always collects the German references, keyed by type, and notes
			// whether any entry's name matches the device language, ignoring case.
			for(int i = 0; i < referencesArray.length(); i++) {
				JSONObject thisRef = referencesArray.getJSONObject(i);
				String thisLang = thisRef.getString("name");
				detectedLang = (detectedLang || thisLang.equalsIgnoreCase(lang));

				if (thisLang.equalsIgnoreCase("de")) {
					JSONArray refArray = thisRef.getJSONArray("ref");
					for(int j = 0; j < refArray.length(); j++) {
						JSONObject thisDocRef = refArray.getJSONObject(j);
						String name = thisDocRef.getString("type");
						String url = thisDocRef.getString("url");
						references.put(name, new DocumentReference(name, url, "", ""));
					}
				}
			}
			// When the device language is present and is not German, its references overwrite
			// German ones of the same type, and German ones remain for types it lacks. Example: de
			// has agb and privacy, en has only agb; on an English device the result is en agb plus
			// de privacy.
			if (detectedLang && !lang.equalsIgnoreCase("de")) {
				for(int i = 0; i < referencesArray.length(); i++) {
					JSONObject thisRef = referencesArray.getJSONObject(i);
					String thisLang = thisRef.getString("name");

					if (thisLang.equals(lang)) {
						JSONArray refArray = thisRef.getJSONArray("ref");
						for(int j = 0; j < refArray.length(); j++) {
							JSONObject thisDocRef = refArray.getJSONObject(j);
							String name = thisDocRef.getString("type");
							String url = thisDocRef.getString("url");

							references.put(name, new DocumentReference(name, url, "", ""));
						}
					}
				}
			}
			Set<String> keys = references.keySet();
			// Replaced only when parsing succeeded; on a JSONException the previous collection
			// stays. The order follows the HashMap key set and is not defined.
			documentReferences = new Vector<DocumentReference>();
			for(String k:keys)
				documentReferences.add(references.get(k));
		} catch(JSONException e) {
		}
		Log.d(LOG_TAG, "parseDocumentReferences - done");
	}

	/**
	 * Verarbeitet die Topseller und speichert sie im Objekt.
	 * 
	 * Benötigt: nothing
	 * @param jsonQuery
	 * @throws JSONException
	 */
	private void parseTopSellers(JSONObject jsonQuery) throws JSONException {
		// Cleared on every load, so the list returned by getTopSellers changes under its holders.
		topSellers.clear();
		// topseller is required; getString yields the text "null" when the value is JSON null, and
		// then the list stays empty.
		if (jsonQuery.getString("topseller").compareTo("null") != 0) {
			JSONArray topArray = jsonQuery.getJSONObject("topseller").getJSONArray("item");
			for (int i = 0; i < topArray.length(); i++) {
				Screen2Entry jse = Screen2Entry.fromJson(i, topArray.getJSONObject(i));
				Log.i(LOG_TAG, jse.toString());
				// Entries with an empty message are not kept.
				if (jse.getMessage().length() > 0) {
					topSellers.add(jse);
				}
			}
		}
	}

	/**
	 * Verarbeitet die Feature-Schalter des "addConfig"-Objekts und speichert sie im Objekt ab.
	 * 
	 * @param jsonQuery
	 * @throws JSONException
	 */
	private void parseGeneral(JSONObject jsonQuery) throws JSONException {
		// functions and textBeforeBuyFromInfo are required, and so are the psa, vba, hstmon and
		// infoEintrag keys read by the calls below; any of them missing aborts the load.
		functions = jsonQuery.getInt("functions");
		textBeforeBuyFromInfo = jsonQuery.getString("textBeforeBuyFromInfo");
		parsePsa(jsonQuery);
		parseVba(jsonQuery);
		parseHstmon(jsonQuery);
		parseInfoEntry(jsonQuery);
		saveDefaultLocation(jsonQuery);
		directPayment = DirectPaymentList.fromJson(jsonQuery, "directPayment");
		messages = parseMessages(jsonQuery);
	}

	/**
	 * Legt die Wortlisten aus dem Backend in der Datenbank an, sofern sie für die Konfiguration noch nicht vorhanden sind.
	 * 
	 * @param jsonQuery
	 */
	private void parseWordlists(JSONObject jsonQuery) throws JSONException {
			JSONObject wordlistsObj = jsonQuery.getJSONObject("wordlists");
			JSONArray wordlistArray = wordlistsObj.getJSONArray("wordlist");
			for(int i = 0; i < wordlistArray.length(); i++) {
				JSONObject thisList = wordlistArray.getJSONObject(i);
				String listName = thisList.getString("name");
				// A list is created only when the database has no entries for this config id and
				// name, so a later JSON with changed words for the same config id leaves the
				// stored list as it is. The table name is the config id followed directly by the
				// list name, for example 12 and "orte" give "12orte".
				if (TicketDatabaseHelper.getInstance(appContext).getWortlistEntries(configId, listName) == null) {
					TicketDatabaseHelper.getInstance(appContext).createWortlistTable(configId + listName);
					Vector<String> listEntries = new Vector<String>();
					JSONArray items = thisList.getJSONArray("item");
					for(int j = 0; j < items.length(); j++) {
						listEntries.add(items.getString(j));
					}
					TicketDatabaseHelper.getInstance(appContext).storeWortlistEntries(configId+listName, listEntries);
				}
			}
	}

	/**
	 * Speichert den im KVP angegebenen Standardort in den SharedPreferences ab, sofern noch keiner gesetzt ist.
	 * 
	 * @param jsonQuery
	 */
	private void saveDefaultLocation(JSONObject jsonQuery) {
		// Does nothing when no context was recorded.
		if (appContext != null) {
			String defaultCity = JsonValues.getStringOrDefault(jsonQuery, "standardOrt", "");
			SharedPreferences settings = appContext.getSharedPreferences("HTD", Context.MODE_PRIVATE);
			// A value already stored for this config id is never overwritten, so only the first
			// load's standardOrt is kept. An absent standardOrt stores an empty string.
			if (settings.getString(NumberUtil.padWithZeros(configId, 5) + "_DEFAULT_LOC", null) == null) {
				SharedPreferences.Editor edit = settings.edit();
				edit.putString(NumberUtil.padWithZeros(configId, 5) + "_DEFAULT_LOC", defaultCity);
				edit.commit();
			}
		}
	}

	/**
	 * @param jsonQuery
	 * @throws JSONException
	 */
	private void parseInfoEntry(JSONObject jsonQuery) throws JSONException {
		// infoEintrag is required; the text "null" leaves infoEntry null, and getInfoEntry then
		// supplies a placeholder.
		infoEntry = null;
		if (jsonQuery.getString("infoEintrag").compareTo("null") != 0) {
			JSONObject info = jsonQuery.getJSONObject("infoEintrag");
			infoEntry = new InfoEntry(info.getBoolean("insert"), info.getString("name"), info.getString("link"));
		}
	}

	private void parsePsa(JSONObject jsonQuery) throws JSONException {
		// psa is required. When it is JSON null, psaEntries stays null from reset. Otherwise slot
		// 0 is built from ausk and slot 1 from kauf, and every listed key in both is required.
		if (jsonQuery.getString("psa").compareTo("null") != 0) {
			JSONObject psa = jsonQuery.getJSONObject("psa");
			psaEntries = new PsaSettings[2];
			JSONObject auskunftObj = psa.getJSONObject("ausk");
			String titleFrom = auskunftObj.getString("titlefrom");
			String titleTo = auskunftObj.getString("titleto");
			String label = auskunftObj.getString("label");
			String wordlist = auskunftObj.getString("wordlist");
			int fromTo = auskunftObj.getInt("fromto");
			String titleResult = auskunftObj.getString("titleresult");
			int vpvBehaviour = auskunftObj.getInt("behaviour");
			psaEntries[0] =
					new PsaSettings(titleFrom, titleTo, label, vpvBehaviour, wordlist, fromTo,
							titleResult);

			JSONObject kaufObj = psa.getJSONObject("kauf");
			titleFrom = kaufObj.getString("titlefrom");
			titleTo = kaufObj.getString("titleto");
			label = kaufObj.getString("label");
			wordlist = kaufObj.getString("wordlist");
			fromTo = kaufObj.getInt("fromto");
			titleResult = kaufObj.getString("titleresult");
			vpvBehaviour = kaufObj.getInt("behaviour");
			psaEntries[1] =
					new PsaSettings(titleFrom, titleTo, label, vpvBehaviour, wordlist, fromTo,
							titleResult);
		}
	}

	private void parseVba(JSONObject jsonQuery) throws JSONException {
		JSONArray vbaArray = jsonQuery.getJSONArray("vba");
		// An empty vba array leaves vbaEntries null from reset rather than a zero-length array.
		if (vbaArray.length() > 0) {
			vbaEntries = new VbaConfig[vbaArray.length()];
			for (int l = 0; l < vbaArray.length(); l++) {
				JSONObject vba = vbaArray.getJSONObject(l);
				vbaEntries[l] =
						new VbaConfig(vba.getInt("pv"), vba.getInt("type"), vba.getString("labelEF1"), vba
								.getString("labelEF2"), vba.getString("labelRbHst"), vba.getString("labelRbAdr"),
								vba.getString("labelRbPoi"));
			}
		}
	}

	private void parseHstmon(JSONObject jsonQuery) throws JSONException {
		JSONArray hstArray = jsonQuery.getJSONArray("hstmon");
		// As with vba, an empty hstmon array leaves hstmonEntries null.
		if (hstArray.length() > 0) {
			hstmonEntries = new HsmConfig[hstArray.length()];
			for (int l = 0; l < hstArray.length(); l++) {
				JSONObject hstmon = hstArray.getJSONObject(l);
				hstmonEntries[l] =
						new HsmConfig(hstmon.getInt("pv"), hstmon.getInt("type"), hstmon
								.getString("labelEF1"), hstmon.getString("labelEF2"));
			}
		}
	}

	/**
	 * @param jsonQuery
	 * @return die Meldungstexte nach Id
	 */
	private HashMap parseMessages(JSONObject jsonQuery) {
		// Always returns a new map. A missing messages key gives an empty one, and a JSONException
		// partway returns the messages read so far. A repeated id keeps the later message.
		HashMap messages = new HashMap();
		try {
			if (jsonQuery.getString("messages").compareTo("null") != 0) {
				JSONObject container = jsonQuery.getJSONObject("messages");
				JSONArray messagearray = container.getJSONArray("message");
				for (int l = 0; l < messagearray.length(); l++) {
					JSONObject data = messagearray.getJSONObject(l);
					IdTextItem mes = IdTextItem.fromJson(data);
					messages.put(mes.getItemId(), mes);
				}
			}
		} catch (JSONException e) {
		}
		return messages;
	}

	/**
	 * Die Assortment-ID des IPS-Systems aus der Konfiguration.
	 */
	private static String ipsAssortmentId = "";

	/**
	 * Static, so it can be read without an instance. It holds the value of the most recent load,
	 * or an empty string before any load.
	 */
	public static String getIpsAssortmentId() {
		return ipsAssortmentId;
	}

	/**
	 * Privater Konstruktor (Singleton)
	 */
	private ConfigManager() {
	}

	/**
	 * Only the state refilled from the item sections and their dependents is cleared here. agbs,
	 * messages, topSellers, infoEntry, directPayment, defaultAgb, ipsAssortmentId and initialized
	 * are not touched; most of them are replaced later in the same load.
	 */
	private void reset() {
		screen1 = null;
		screen2Items = new Vector();

		itemsByType = new HashMap();

		itemCounts = new int[6];
		filterCounts = new int[6];
		configId = 0;
		configName = "";
		configVersion = "";

		illegalCount = 0;
		illegalCombos = null;
		fromLabels = null;
		fromWordlists = null;
		identWordlists = null;
		fromBehaviours = null;
		identBehaviours = null;
		functions = 0;

		textBeforeBuyFromInfo = null;
		psaEntries = null;
		vbaEntries = null;
		hstmonEntries = null;
		paramTitles = null;
	}

	/**
	 * Liefert das Item des angegebenen Typs am angegebenen Index
	 * 
	 * @param typ
	 *          int - Typ der Items (0..5)
	 * @param index
	 *          int
	 * @return TicketProperties
	 */
	public TicketProperties getItem(int typ, int index) {
		// Throws when the type has no list (before a load or for types outside 0 to 5) or when the
		// index is out of range.
		return (TicketProperties) getItems(typ).elementAt(index);

	}

	/**
	 * Liefert die Liste der Item fuer den übergebenen Typ
	 * 
	 * @param typ
	 *          int - Typ der Items (0..5)
	 * @return Vector
	 */
	public Vector getItems(int typ) {
		// The autoboxed typ matches the Integer keys 0 to 5 stored by loadFromJson; other types
		// and an unloaded configuration give null.
		return (Vector) itemsByType.get(typ);
	}

	/**
	 * Liefert den Index des Kürzels code im array der TicketItems (für Topseller)
	 * 
	 * @param code
	 * @return Index oder -1
	 */
	public int indexOfCode(String code) {
		// code must be numeric, or Integer.parseInt throws. The first ts item whose quantity
		// equals it wins, and -1 means no match.
		int rc = -1;
		int ival = Integer.parseInt(code);

		for (int l = 0; l < getItems(0).size(); l++) {
			if (getItem(0, l) != null
					&& getItem(0, l).quantity == ival) {
				return l;
			}
		}
		return rc;
	}

	/**
	 * Liefert die Namen bzw. Ticketcodes der Items des Typs, deren Bits in der Kombination gesetzt sind.
	 */
	public String[] getSelectedNames(long combination, int typ, boolean returnTicketCode) {

		// Bit l of combination selects item l, and bits beyond the item count are ignored.
		// Example: combination 5 (binary 101) for type 1 with three or more items yields the names
		// of area items 0 and 2. The matches are joined as length-prefixed strings and then read
		// back in the same order to fill an array of exactly n entries. Types outside 0 to 5
		// return null.
		String[] rc = null;

		switch (typ) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			StringBuffer sb = new StringBuffer();
			int n = 0; // Anzahl Matches
			long bitMask = 1;
			for (int l = 0; l < itemCounts[typ]; l++) {
				if ((bitMask & combination) == bitMask) {
					if (returnTicketCode) {
						sb.append(GlobalUtil.lengthPrefixed(getItem(typ, l).ticketCode));
					} else {
						sb.append(GlobalUtil.lengthPrefixed(getItem(typ, l).getName()));
					}

					n++;
				}
				bitMask <<= 1;
			}
			rc = new String[n];
			PrefixedStringReader sp = new PrefixedStringReader(sb.toString());
			for (int l = 0; l < n; l++) {
				String element = sp.next();
				rc[l] = element;
			}
			break;
		default:
			break;
		}
		return rc;
	}

	public PsaSettings getPsaEntry(int idx) {
		// Index 0 holds the ausk settings and 1 the kauf settings. Without a psa section, or with
		// a larger index, this returns null.
		return (psaEntries != null && idx < psaEntries.length ? psaEntries[idx] : null);
	}

	public List getScreen2Items() {
		// The shallow clone lets callers change the list without touching the configuration, but
		// the items themselves are shared.
		return (List) screen2Items.clone();
	}

	public InfoEntry getInfoEntry() {
		// The placeholder is cached, so later calls return the same object until the next load's
		// parseInfoEntry sets the field to null.
		if (infoEntry == null) {
			infoEntry = new InfoEntry(false, "", "");
		}
		return infoEntry;
	}

	/**
	 * Gibt es das MNO-Feature?
	 * 
	 * @param mnoString
	 *          der Preis
	 */
	public boolean hasMnoFeature(String mnoString) {
		return matchesFlag("mno", mnoString);
	}

	public String getConfigName() {
		return configName;
	}

	/**
	 * Gibt es das CCDP-Feature?
	 * 
	 * @param prevoFee
	 *          der Preis
	 */
	public boolean hasCcdpFeature(String prevoFee) {
		return matchesFlag("ccdp", prevoFee);
	}

	public String getMessage(int index) {
		String rc;
		// The int is autoboxed to match the item ids used as keys. An unknown id gives an empty
		// string.
		IdTextItem item = (IdTextItem) messages.get(index);
		if (item != null) {
			rc = item.getItemText();
		} else {
			rc = "";
		}
		return rc;
	}

	public String getConfigVersion() {
		return configVersion;
	}

	public AgbEntry getAgb(int index) {
		// Returns null for an id that no loaded agbs section supplied.
		return (AgbEntry) agbs.get(index);
	}

	public String[][] getFromLabels() {
		// These getters return the internal arrays themselves, so changes by a caller alter the
		// configuration until the next load.
		return fromLabels;
	}

	public String[][] getFromWordlists() {
		return fromWordlists;
	}

	public int[][] getFromBehaviours() {
		return fromBehaviours;
	}

	public int getFunctions() {
		return functions;
	}

	public String getTextBeforeBuyFromInfo() {
		return textBeforeBuyFromInfo;
	}

	public VbaConfig[] getVbaEntries() {
		return vbaEntries;
	}

	public HsmConfig[] getHstmonEntries() {
		return hstmonEntries;
	}

	public List getTopSellers() {
		return topSellers;
	}

	public Screen getScreen1() {
		return screen1;
	}
}
