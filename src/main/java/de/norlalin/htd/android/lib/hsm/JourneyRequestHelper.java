/*
 * Keeps one journey request's state in static fields and turns it into and out of XML. That state
 * covers the start and destination records and their candidate lists, the time and arrival flag,
 * the org ids, the parsed connections and routes, and cached screen fragments. Callers usually
 * start with resetState or one of the favorite restore methods, then set the start and destination
 * and build a query. They then feed the server's answer to parseResponse, parseDepartureMonitor or
 * parseRoutes, and finally call createResultFragment. Every method reads and writes the same
 * static fields, so two requests running at once overwrite each other's state. The requestType
 * saved by the last query built decides whether a later start element fills the start or the
 * destination candidates.
 */
package de.norlalin.htd.android.lib.hsm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import de.norlalin.htd.android.lib.AppController;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.Connection2;
import de.norlalin.htd.android.lib.ausk.Hint;
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.LocationRecord;
import de.norlalin.htd.android.lib.dbobj.RouteSegment;
import de.norlalin.htd.android.lib.dbobj.TicketProduct;
import de.norlalin.htd.android.lib.pauswahl.TimeSelectionScreen;
import de.norlalin.htd.android.lib.pauswahl.obj.HsmStopBean;
import de.norlalin.htd.android.lib.pauswahl.obj.SelectionOptions;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2Item;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.util.ConfigManager;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.GlobalUtil;
import de.norlalin.htd.android.lib.util.StringUtils2;
import de.norlalin.htd.android.lib.util.TextUtil;
import de.norlalin.htd.android.lib.vba.VbaConfig;
import de.norlalin.htd.android.lib.vba.VbaOverviewFragment;
import de.norlalin.htd.android.lib.vba.VbaParamsFragment;
import de.norlalin.htd.android.lib.vba.VbaStartFragment;
import de.norlalin.htd.android.lib.vba.VbaVerbindungFragment;
import de.norlalin.htd.android.lib.vba.VbaZielActivity;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JourneyRequestHelper {
	/**
	 * Filled by the response parsers. When a record with a non-empty name is set, setStart and
	 * setDestination replace the matching list with a one-element list holding that record.
	 */
	private static Vector startCandidates = new Vector();
	private static Vector destinationCandidates = new Vector();
	private static LocationRecord startLocation = new LocationRecord();
	private static LocationRecord destinationLocation = new LocationRecord();
	private static boolean startSelected = false;
	private static boolean destinationSelected = false;
	private static boolean arrivalMode = false;
	/**
	 * The restore methods change this Calendar in place with setTimeInMillis, so a Calendar handed
	 * to setDateTime is itself changed by a later restore.
	 */
	private static Calendar dateTime = Calendar.getInstance();
	private static Vector resultList = new Vector();
	/**
	 * Each parser resets this to the empty string; takePendingMessage hands it out once and then
	 * clears it.
	 */
	private static String pendingMessage = "";
	/**
	 * Sent as orgPv in every query built by buildRequestQueryWithSuffix. setStart and
	 * setDestination fall back to it, and getRequestModeValue returns it.
	 */
	private static int pvId = 0;
	/**
	 * Holds the "ACTIVE_KVP" preference (-1 when it is absent), or the value of a kvpid element
	 * found in a response. It is sent as orgId and stored with favorites and saved queries.
	 */
	private static int kvpId = 0;
	private static Vector connections = new Vector();
	private static Vector routes = new Vector();
	/**
	 * -1 means nothing has been chosen; createResultFragment then uses index 0. Both restore
	 * methods set it to 0.
	 */
	private static int selectedIndex = -1;
	/**
	 * True sends responses to parseCompactResponse and makes buildVbaQuery use the combined
	 * ortHstVon/ortHstNach form.
	 */
	private static boolean useKvp = false;
	/**
	 * Set to 1 by full-detail queries and to 2 by other queries and by buildSearchParams. Every
	 * LocationRecord the parsers create receives it, and getRequestTypeValue returns it.
	 */
	private static int requestMode = 0;

	/**
	 * Fragment instances kept across screen changes and handed out by getTabFragment; resetState
	 * replaces all of them.
	 */
	private static VbaStartFragment vbaDialogState = new VbaStartFragment();
	private static VbaZielActivity pageState = new VbaZielActivity();
	private static VbaParamsFragment vbaConfigState = new VbaParamsFragment();
	/**
	 * Created lazily by ensureVbaFragment, because it needs configuration data; resetState sets it
	 * back to null.
	 */
	private static VbaVerbindungFragment vbaFragment = null;
	private static VbaOverviewFragment vbaDataState = new VbaOverviewFragment();

	private static HsmInputFragment hsmInputState = new HsmInputFragment();
	private static HsmParamsFragment hsmParamsState = new HsmParamsFragment();
	private static HsmResultFragment hsmResultState = new HsmResultFragment();

	/**
	 * 1 and 2 send from-side-only queries, and a later start element then fills the start or the
	 * destination candidates; 3 sends a query with both ends.
	 */
	private static int requestType = 1;
	/**
	 * While true, type 1 and 2 queries get "dummy" destination elements. Each such build sets it
	 * back to true, so a false value applies to the next query only.
	 */
	private static boolean placeholderDestination = true;
	/**
	 * When true, createResultFragment keeps the selection already stored in AppController instead
	 * of creating a new Ticket2.
	 */
	private static boolean reuseBuilder = false;
	private static boolean liveData = false;

	/**
	 * Written from the favorite XML and from compact responses.
	 */
	private static String ipsConnectionId = "";
	private static String disturbanceText = "";

	/**
	 * Raw text of the ortVon/hstVon/ortNach/hstNach elements in a full response;
	 * createResultFragment uses ortNachRaw and hstNachRaw to prefix a numeric value.
	 */
	private static String ortVonRaw = "";
	private static String hstVonRaw = "";
	private static String ortNachRaw = "";
	private static String hstNachRaw = "";

	/**
	 * Builds the fragment once, with the first VBA config entry as its "keyVbaConfig" argument. An
	 * empty entry array throws ArrayIndexOutOfBoundsException.
	 */
	private static void ensureVbaFragment() {
		if (vbaFragment == null) {
			VbaConfig[] entries = ConfigManager.getInstance(AppController.getContext()).getVbaEntries();
			VbaConfig selected = entries[0];
			vbaFragment = new VbaVerbindungFragment();
			Bundle values = new Bundle();
			values.putSerializable("keyVbaConfig", selected);
			vbaFragment.setArguments(values);
		}
	}

	/**
	 * Last fallback for a record's pv in setStart and setDestination when neither the record nor
	 * pvId carries one.
	 */
	private static int getDefaultPv() {
		VbaConfig[] entries = ConfigManager.getInstance(AppController.getContext()).getVbaEntries();
		return entries[0].getPv();
	}

	/**
	 * Reads the saved route preferences and wraps them in one optionen element. With every
	 * default, the route type of 1 falls into the default branch and gives schnelleVerbindungen,
	 * maximum transfers is 5, and walking speed 2 adds nothing. All nine transport flags are true
	 * by default, so no transportmittel element appears either.
	 */
	@Deprecated
	public static String buildOptionsQuery(Context context) {
		SharedPreferences values = GlobalUtil.getHtdPreferences(context);
		int selectedIndex = values.getInt("VBA_SELECTED_ROUTE_TYPE", 1);
		int selectedIndex2 = values.getInt("VBA_MAX_UMSTIEGE", 5);
		int selectedIndex3 = values.getInt("VBA_GEH_GESCHWINDIGKEIT", 2);

		// Only the first nine entries are passed to buildTransportFilter as exclusions; the tenth
		// entry only adds the fahrradmitnahme element.
		boolean[] flags = GlobalUtil.getBooleanList(context, "VBA_SELECTED_VEHICLE_TYPE",
				"true,true,true,true,true,true,true,true,true,false");
		boolean[] flags2 = GlobalUtil.getBooleanList(context,
				"VBA_MOBILITAETSEINSCHR",
				"false,false,false,false,false");

		String params = "";
		params += GlobalUtil.buildXmlElement("maxAnzUmstiege", "" + selectedIndex2, null, null);
		if (flags[9]) {
			params += GlobalUtil.buildXmlElement("fahrradmitnahme", "", null, null);
		}

		String value = "";
		// Any stored value other than 2 or 3, including the default 1, gives schnelleVerbindungen.
		switch (selectedIndex) {
			case 2:
				value = GlobalUtil.buildXmlElement("kurzeVerbindungen", "", null, null);
				break;
			case 3:
				value = GlobalUtil.buildXmlElement("wenigUmstiege", "", null, null);
				break;
			default:
				value = GlobalUtil.buildXmlElement("schnelleVerbindungen", "", null, null);
				break;
		}
		params += GlobalUtil.buildXmlElement("praeferenzen", value, null, null);
		params += buildTransportFilter(flags);
		String mobility = "";
		if (flags2[2]) {
			mobility += GlobalUtil.buildXmlElement("keineTreppe", "", null, null);
		}
		if (flags2[3]) {
			mobility += GlobalUtil.buildXmlElement("keineRolltreppe", "", null, null);
		}
		if (flags2[4]) {
			mobility += GlobalUtil.buildXmlElement("niederflurfahrzeug", "", null, null);
		}
		// Values 0, 1 and 3 each add one element; 2 and any value not listed add nothing.
		switch (selectedIndex3) {
			case 0:
				mobility += GlobalUtil.buildXmlElement("sehrLangsamGehen", "", null, null);
				break;
			case 1:
				mobility += GlobalUtil.buildXmlElement("langsamGehen", "", null, null);
				break;
			case 2:
				break;
			case 3:
				mobility += GlobalUtil.buildXmlElement("schnellGehen", "", null, null);
				break;
		}
		// Entry 1 is checked first, so when entries 0 and 1 are both set only
		// einstiegMitKleinerStufe is written.
		if (flags2[1]) {
			mobility += GlobalUtil.buildXmlElement("einstiegMitKleinerStufe", "", null, null);
		} else if (flags2[0]) {
			mobility += GlobalUtil.buildXmlElement("einstiegOhneStufe", "", null, null);
		}
		// The wrapper is written only when at least one mobility element was added, so with
		// nothing set the element is left out.
		if (mobility.length() != 0) {
			params += GlobalUtil.buildXmlElement("mobilitaetseinschraenkungen", mobility, null, null);
		}
		return GlobalUtil.buildXmlElement("optionen", params, null, null);
	}

	/**
	 * Builds the location and time elements for a search from an HsmStopBean. As a side effect it
	 * sets requestMode to 2, which the next parse hands to every record it creates. A combined
	 * bean gives two elements and a separate bean gives four; only the place elements carry the
	 * needFromTo attribute. Unlike buildRequestQueryWithSuffix, orgPv and orgId come from the bean
	 * and not from the static ids.
	 */
	public static String buildSearchParams(SelectionOptions options) {
		HsmStopBean bean = new HsmStopBean(options);
		StringBuffer result = new StringBuffer();
		requestMode = 2;
		if (bean.isCombined()) {
			String[] names = new String[] { "ortHstVon", "ortHstNach" };
			String[][] need = new String[][] { { "needFromTo" }, { "needFromTo" } };
			String[][] hasNeed = new String[][] { { "" + bean.getNeedFromTo() }, { "" + bean.getNeedFromTo() } };
			result.append(GlobalUtil.buildXmlElement(names[0], bean.getFrom(),
					need[0], hasNeed[0]));
			result.append(GlobalUtil.buildXmlElement(names[1], bean.getTo(),
					need[1], hasNeed[1]));
		} else {
			String[] names = new String[] { "ortVon", "hstVon", "ortNach", "hstNach" };
			String[][] need = new String[][] { { "needFromTo" }, null, { "needFromTo" }, null };
			String[][] hasNeed = new String[][] { { "" + bean.getNeedFromTo() }, null, { "" + bean.getNeedFromTo() }, null };
			result.append(GlobalUtil.buildXmlElement(names[0], bean.getFrom(),
					need[0], hasNeed[0]));
			result.append(GlobalUtil.buildXmlElement(names[1], bean.getFromStop(),
					need[1], hasNeed[1]));
			result.append(GlobalUtil.buildXmlElement(names[2], bean.getTo(),
					need[2], hasNeed[2]));
			result.append(GlobalUtil.buildXmlElement(names[3], bean.getToStop(),
					need[3], hasNeed[3]));
		}
		result.append(GlobalUtil.buildXmlElement("orgPv", "" + bean.getOrgPv(), null, null));
		result.append(GlobalUtil.buildXmlElement("orgId", "" + bean.getOrgId(), null, null));

		// Empty strings mean the value is not set, so the element is left out.
		if (bean.getEarlierDateTime().length() > 0) {
			result.append(GlobalUtil.buildXmlElement("datumZeitFrueher", bean.getEarlierDateTime(), null, null));
		}
		if (bean.getLaterDateTime().length() > 0) {
			result.append(GlobalUtil.buildXmlElement("datumZeitSpaeter", bean.getLaterDateTime(), null, null));
		}
		if (bean.isFirstTrip()) {
			result.append(GlobalUtil.buildXmlElement("ersteFahrt", "", null, null));
		}
		if (bean.isLastTrip()) {
			result.append(GlobalUtil.buildXmlElement("letzteFahrt", "", null, null));
		}
		// Reads the global selection without a null check. The price level is sent only when its
		// filled flag is set and the level is not -1.
		if (AppController.getSelection().filled[1]) {
			if (bean.getPriceLevel() != -1) {
				result.append(GlobalUtil.buildXmlElement("preisstufe", "" + bean.getPriceLevel(), null, null));
			}
		}

		return result.toString();
	}

	/**
	 * Builds a type 3 query from the stored start, destination, arrival flag and time, with useKvp
	 * choosing the combined form. fullDetail is false, so date, time and isArrival are included,
	 * and problemQuery is placed after the destination elements.
	 */
	public static String buildVbaQuery(String problemQuery) {
		return buildRequestQueryWithSuffix("vba", startLocation, destinationLocation,
				arrivalMode, dateTime,
				3, useKvp, false, problemQuery);
	}

	/**
	 * Passes an empty suffix. The suffix is only appended for type 3, so for types 1 and 2 it
	 * makes no difference.
	 */
	public static String buildRequestQuery(String methodName, LocationRecord startRecord, LocationRecord destinationRecord, boolean arrival, Calendar date, int requestMode, boolean exact, boolean fullDetail) {
		return buildRequestQueryWithSuffix(methodName, startRecord, destinationRecord, arrival, date, requestMode, exact, fullDetail, "");
	}

	/**
	 * Builds a query string from rqp, orgPv and orgId (from the static ids, not from the records),
	 * the optional metadata element, then the location elements for the request type. Date, time
	 * and isArrival are added when fullDetail is false, and liveData when it is set. It saves the
	 * requestType argument in the static field and sets requestMode, which changes how later
	 * responses are parsed. For a type other than 1, 2 or 3 no location elements are written.
	 */
	public static String buildRequestQueryWithSuffix(String methodName,
			LocationRecord from, LocationRecord to, boolean arrival,
			Calendar dateTime, int requestType, boolean isAll, boolean fullDetail,
			String options) {
		String query = GlobalUtil.buildXmlElement("rqp", methodName, null, null)
				+ GlobalUtil.buildXmlElement("orgPv", "" + pvId, null, null)
				+ GlobalUtil.buildXmlElement("orgId", "" + kvpId, null, null);
		// Any failure, such as a package that cannot be found or metadata that is null, is
		// swallowed, and the element is simply left out.
		try {
			Context context = AppController.getContext();
			ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle bundle = app.metaData;
			if (bundle.containsKey("AuskunftssystemVerantwortlicher")) {
				query += GlobalUtil.buildXmlElement("auskunftsSystemVerantwortlicher",
						"" + bundle.getInt("AuskunftssystemVerantwortlicher"), null, null);
			}
		} catch (Exception e) {
		}
		JourneyRequestHelper.requestType = requestType;
		switch (JourneyRequestHelper.requestType) {
			case 1:
			case 2: {
				// The combined form sends the XML-escaped display name as ortHstVon. The separate
				// form sends ort and name as ortVon/hstVon. A current location is sent as
				// longitude#latitude#altitude with an empty hstVon in either form.
				if (isAll) {
					if (from.isCurrentLocation()) {
						query += GlobalUtil.buildXmlElement("ortVon", from.getLocation().getLongitude() + "#"
								+ from.getLocation().getLatitude() + "#" + from.getLocation().getAltitude(), null, null);
						query += GlobalUtil.buildXmlElement("hstVon", "", null, null);
					} else {
						query += GlobalUtil.buildXmlElement("ortHstVon", StringUtils2.escapeXml(from.getDisplayName()), null,
								null);
						if (from.getDescription() != null && from.getDescription().length() > 0) {
							query += GlobalUtil.buildXmlElement("idVon", from.getDescription(), null, null);
						}
					}
				} else {
					if (from.isCurrentLocation()) {
						// In this branch a current location without coordinates is sent as
						// "0#0#0".
						String longStr = from.getLocation() != null ? from.getLocation().getLongitude() + "#" + from.getLocation().getLatitude() + "#" + from.getLocation().getAltitude() : "0#0#0";
						query += GlobalUtil.buildXmlElement("ortVon", longStr, null, null);
						query += GlobalUtil.buildXmlElement("hstVon", "", null, null);
					} else {
						query += GlobalUtil.buildXmlElement("ortVon", from.getOrt(), null, null);
						query += GlobalUtil.buildXmlElement("hstVon", from.getName(), null, null);
						if (from.getDescription() != null && from.getDescription().length() > 0) {
							query += GlobalUtil.buildXmlElement("idVon", from.getDescription(), null, null);
						}
					}
				}
				query += GlobalUtil.buildXmlElement("vonTyp", "" + from.getType(), null, null);
				if (placeholderDestination) {
					if (isAll) {
						query += GlobalUtil.buildXmlElement("ortHstNach", "dummy", null, null);
					} else {
						query += GlobalUtil.buildXmlElement("ortNach", "dummy", null, null);
						query += GlobalUtil.buildXmlElement("hstNach", "dummy", null, null);
					}
				}
				placeholderDestination = true;
				// Index 1, 5 or 4 holding -1 means the value is not set. Any other value is passed
				// through GlobalUtil.log2, and the result plus one is sent as area, qual or comf.
				if (AppController.getSelection() != null) {
					Ticket2 selection = AppController.getSelection();
					if (selection.values[1] != -1L) {
						long offset = GlobalUtil.log2(selection.values[1]);
						query += GlobalUtil
								.buildXmlElement("area", Long.toString(offset + 1), null, null);
					}
					if (selection.values[5] != -1L) {
						long offset = GlobalUtil.log2(selection.values[5]);
						query += GlobalUtil.buildXmlElement("qual", Long.toString(offset + 1), null, null);
					}
					if (selection.values[4] != -1L) {
						long offset = GlobalUtil.log2(selection.values[4]);
						query += GlobalUtil.buildXmlElement("comf", Long.toString(offset + 1), null, null);
					}
				}
				break;
			}
			// Writes both ends, each followed by its type element. In the combined form idNach is
			// added whenever the destination has a description, even for a current location; in
			// the separate form only a named stop gets it.
			case 3: {
				if (isAll) {
					if (from.isCurrentLocation()) {
						query += GlobalUtil.buildXmlElement("ortVon", from.getLocation().getLongitude() + "#"
								+ from.getLocation().getLatitude() + "#" + from.getLocation().getAltitude(), null, null);
						query += GlobalUtil.buildXmlElement("hstVon", "", null, null);
					} else {
						query += GlobalUtil.buildXmlElement("ortHstVon", StringUtils2.escapeXml(from.getDisplayName()), null,
								null);
						if (from.getDescription() != null && from.getDescription().length() > 0) {
							query += GlobalUtil.buildXmlElement("idVon", from.getDescription(), null, null);
						}
					}
					query += GlobalUtil.buildXmlElement("vonTyp", "" + from.getType(), null, null);

					if (to.isCurrentLocation()) {
						query += GlobalUtil.buildXmlElement("ortNach", to.getLocation().getLongitude() + "#"
								+ to.getLocation().getLatitude() + "#" + to.getLocation().getAltitude(), null, null);
						query += GlobalUtil.buildXmlElement("hstNach", "", null, null);
					} else {
						query += GlobalUtil.buildXmlElement("ortHstNach", StringUtils2.escapeXml(to.getDisplayName()), null, null);
					}
					if (to.getDescription() != null && to.getDescription().length() > 0) {
						query += GlobalUtil.buildXmlElement("idNach", to.getDescription(), null, null);
					}
					query += GlobalUtil.buildXmlElement("nachTyp", "" + to.getType(), null, null);
				} else {
					if (from.isCurrentLocation()) {
						query += GlobalUtil.buildXmlElement("ortVon", from.getLocation().getLongitude() + "#"
								+ from.getLocation().getLatitude() + "#" + from.getLocation().getAltitude(), null, null);
						query += GlobalUtil.buildXmlElement("hstVon", "", null, null);
					} else {
						query += GlobalUtil.buildXmlElement("ortVon", from.getOrt(), null, null);
						query += GlobalUtil.buildXmlElement("hstVon", from.getName(), null, null);
						if (from.getDescription() != null && from.getDescription().length() > 0) {
							query += GlobalUtil.buildXmlElement("idVon", from.getDescription(), null, null);
						}
					}
					query += GlobalUtil.buildXmlElement("vonTyp", "" + from.getType(), null, null);

					if (to.isCurrentLocation()) {
						query += GlobalUtil.buildXmlElement("ortNach", to.getLocation().getLongitude() + "#"
								+ to.getLocation().getLatitude() + "#" + to.getLocation().getAltitude(), null, null);
						query += GlobalUtil.buildXmlElement("hstNach", "", null, null);
					} else {
						query += GlobalUtil.buildXmlElement("ortNach", to.getOrt(), null, null);
						query += GlobalUtil.buildXmlElement("hstNach", to.getName(), null, null);
						if (to.getDescription() != null && to.getDescription().length() > 0) {
							query += GlobalUtil.buildXmlElement("idNach", to.getDescription(), null, null);
						}
					}
					query += GlobalUtil.buildXmlElement("nachTyp", "" + to.getType(), null, null);
				}
				query += options;
				break;
			}
		}
		// Only the local parameter is replaced by the current time; the static dateTime field
		// stays as it was.
		if (dateTime == null) {
			dateTime = Calendar.getInstance();
		}
		// A full-detail request gets no datum, zeit or isArrival elements.
		if (fullDetail) {
			JourneyRequestHelper.requestMode = 1;
		} else {
			JourneyRequestHelper.requestMode = 2;
			query += GlobalUtil.buildXmlElement("datum", DateUtil.formatGermanDate(dateTime), null,
					null);
			query += GlobalUtil.buildXmlElement("zeit", DateUtil.formatTimeHm(dateTime), null,
					null);
			query += GlobalUtil.buildXmlElement("isArrival", "" + arrival, null, null);
		}
		if (liveData) {
			query += GlobalUtil.buildXmlElement("liveData", "true", null, null);
		}

		return query;
	}

	/**
	 * Each code becomes a code element inside its own item element, and the items are joined in
	 * array order.
	 */
	private static String buildItemList(int[] codes) {
		String list = "";
		for (int index = 0; index < codes.length; index++) {
			String code = GlobalUtil.buildXmlElement("code", "" + codes[index], null, null);
			list += GlobalUtil.buildXmlElement("item", code, null, null);
		}
		return list;
	}

	/**
	 * Needs at least nine flags; a false flag adds that transport type's codes to the exclusion
	 * list. Example: flags 0 and 4 false and the rest true give items 1, 30, 31, 10 and 20 in that
	 * order inside transportmittel. With all nine true the empty string is returned, without a
	 * wrapper.
	 */
	public static String buildTransportFilter(boolean[] flags) {
		String list = "";

		// every deselected transport type adds its codes to the exclusion list
		if (!flags[0]) {
			list += buildItemList(new int[] { 1, 30, 31 });
		}
		if (!flags[1]) {
			list += buildItemList(new int[] { 2 });
		}
		if (!flags[2]) {
			list += buildItemList(new int[] { 3 });
		}
		if (!flags[3]) {
			list += buildItemList(new int[] { 4 });
		}
		if (!flags[4]) {
			list += buildItemList(new int[] { 10, 20 });
		}
		if (!flags[5]) {
			list += buildItemList(new int[] { 11 });
		}
		if (!flags[6]) {
			list += buildItemList(new int[] { 19, 29 });
		}
		if (!flags[7]) {
			list += buildItemList(new int[] { 32 });
		}
		if (!flags[8]) {
			list += buildItemList(new int[] { 33 });
		}

		if (StringUtils2.isNotEmpty(list)) {
			list = GlobalUtil.buildXmlElement("transportmittel", list, null, null);
		}
		return list;
	}

	/**
	 * Keeps only itemMitOrt nodes, matched case-insensitively. Each one is parsed into a fresh
	 * record preset with the first Hstmon entry's pv and the current requestMode, and a copy is
	 * added.
	 */
	private static Vector parseLocationItems(NodeList items) {
		Vector locations = new Vector();
		for (int index = 0; index < items.getLength(); index++) {
			LocationRecord location = new LocationRecord(
					ConfigManager.getInstance(AppController.getContext()).getHstmonEntries()[0].getPv(), "", "",
					-1L, 0, "", "", requestMode);
			Node item = items.item(index);
			if (item.getNodeName().equalsIgnoreCase("itemMitOrt")) {
				location.parseXmlFull(item);
				LocationRecord entry = new LocationRecord(location);
				locations.add(entry);
			}
		}
		return locations;
	}

	/**
	 * Clears the request state, loads kvpId from preferences and recreates every cached fragment.
	 * selectedIndex, requestMode, ipsConnectionId, disturbanceText and the raw ort/hst strings
	 * keep their values.
	 */
	public static void resetState() {
		startCandidates = new Vector();
		destinationCandidates = new Vector();
		startLocation = new LocationRecord();
		destinationLocation = new LocationRecord();
		startSelected = false;
		destinationSelected = false;
		arrivalMode = false;
		dateTime = Calendar.getInstance();
		resultList = new Vector();
		pendingMessage = "";
		loadActiveKvp();
		ConfigManager config = ConfigManager.getInstance(AppController.getContext());
		try {
			// Bit 1 of the functions value wins over bit 4. For example, 5 takes the pv from the
			// VBA entry and 4 takes it from the Hstmon entry. With neither bit set, or on any
			// exception, pvId keeps its old value.
			if ((config.getFunctions() & 1) == 1) {
				setPv(config.getVbaEntries()[0].getPv());
			} else {
				if ((config.getFunctions() & 4) == 4) {
					setPv(config.getHstmonEntries()[0].getPv());
				}
			}
		} catch (Exception e) {
			Log.e("AuskunftResponseHandler", "Konnte PV nicht ermitteln");
		}

		connections = new Vector();
		routes = new Vector();
		useKvp = false;

		vbaDialogState = new VbaStartFragment();
		pageState = new VbaZielActivity();
		vbaConfigState = new VbaParamsFragment();
		vbaFragment = null;
		vbaDataState = new VbaOverviewFragment();
		hsmInputState = new HsmInputFragment();
		hsmParamsState = new HsmParamsFragment();
		hsmResultState = new HsmResultFragment();
		requestType = 1;
		placeholderDestination = true;
		reuseBuilder = false;
		liveData = false;
	}

	public static void setPv(int pvValue) {
		pvId = pvValue;
	}

	/**
	 * Builds the result screen from the current connections and switches the host to it.
	 */
	public static void showResult(HTDActivity host, boolean showRoutes) {
		BaseFragment screen = createResultFragment(showRoutes);
		host.switchFragment((Fragment) screen);
	}

	/**
	 * Reads the XML written by buildFavoriteEntry: start, ziel, abfahrt or ankunft as epoch
	 * milliseconds, and ipsConnectionId under params, plus each verbindung under verbindungen.
	 * Both ends are marked as selected without checking the names. pvId is taken from the start
	 * record, or from the destination when the start's pv is 0.
	 */
	public static void restoreSearchFromFavorite(TicketProduct product) {
		startCandidates = new Vector();
		destinationCandidates = new Vector();
		startLocation = new LocationRecord();
		destinationLocation = new LocationRecord();
		startSelected = true;
		destinationSelected = true;
		connections = new Vector();

		Node favorite = TextUtil.parseXml(product.getXmlData());
		for (int index = 0; index < favorite.getChildNodes().getLength(); index++) {
			Node group = favorite.getChildNodes().item(index);
			if (group.getNodeName().compareTo("params") == 0) {
				for (int jindex = 0; jindex < group.getChildNodes().getLength(); jindex++) {
					Node param = group.getChildNodes().item(jindex);
					if (param.getNodeName().compareTo("start") == 0) {
						startLocation.parseXml(param);
					} else if (param.getNodeName().compareTo("ziel") == 0) {
						destinationLocation.parseXml(param);
					} else if (param.getNodeName().compareTo("abfahrt") == 0) {
						// The first child's text must be a decimal long; a missing or non-numeric
						// value throws and ends the restore at this point.
						dateTime.setTimeInMillis(Long.parseLong(param.getChildNodes().item(0).getNodeValue()));
						arrivalMode = false;
					} else if (param.getNodeName().compareTo("ankunft") == 0) {
						dateTime.setTimeInMillis(Long.parseLong(param.getChildNodes().item(0).getNodeValue()));
						arrivalMode = true;
					} else if (param.getNodeName().compareTo("ipsConnectionId") == 0) {
						ipsConnectionId = param.getChildNodes().item(0).getNodeValue();
					}
				}
			} else if (group.getNodeName().compareTo("verbindungen") == 0) {
				for (int jindex = 0; jindex < group.getChildNodes().getLength(); jindex++) {
					Node param = group.getChildNodes().item(jindex);
					if (param.getNodeName().compareTo("verbindung") == 0) {
						Connection2 connection = new Connection2();
						connection.parse(param);
						connections.add(connection);
					}
				}
			}
		}

		resultList = new Vector();
		pendingMessage = "";
		SharedPreferences prefs = AppController.getContext().getSharedPreferences("HTD", Context.MODE_PRIVATE);
		kvpId = prefs.getInt("ACTIVE_KVP", -1);

		pvId = startLocation.getPv() != 0 ? startLocation.getPv()
				: destinationLocation.getPv();
		if (pvId == 0) {
		}
		// Only the first VBA entry's flag decides the response format for later parsing.
		useKvp = ConfigManager.getInstance(AppController.getContext()).getVbaEntries()[0].isFlag1();
		selectedIndex = 0;
	}

	/**
	 * Stores the given object itself, not a copy. It counts as selected only when the name is
	 * non-empty. A pv of 0 is replaced by pvId, or by the default pv when pvId is also 0. A record
	 * with an empty name leaves startCandidates unchanged.
	 */
	public static void setStart(LocationRecord location) {
		startLocation = location;
		startSelected = startLocation.getName().length() != 0;
		if (startLocation.getPv() == 0) {
			startLocation.setPv(pvId == 0 ? getDefaultPv() : pvId);
		}
		if (startSelected) {
			if (!startLocation.isCurrentLocation()) {
				startLocation.normalize();
			}
			startCandidates = new Vector();
			startCandidates.add(startLocation);
		}
	}

	/**
	 * Applies the product parameter of every connection to the selection. Values 1, 2 and 5 that
	 * are still 0 are then set to -1, which buildRequestQueryWithSuffix treats as not set. The
	 * fixed category order goes on the global selection, which createResultFragment has made the
	 * same object.
	 */
	private static void applyConnectionFilter(Ticket2 selection, int index, Vector connections2) {
		for (Connection2 connection : (Vector<Connection2>) connections2) {
			selection.applyRoute(connection.getProductParameter(), "", "", 1);
		}
		if (selection.values[1] == 0L) {
			selection.values[1] = -1L;
		}
		if (selection.values[2] == 0L) {
			selection.values[2] = -1L;
		}
		if (selection.values[5] == 0L) {
			selection.values[5] = -1L;
		}
		AppController.getSelection().setCategories(new int[] { 2, 1, 7, 8, 9, 11, 3, 4, 5, 6 });
	}

	public static void setDateTime(Calendar dateTime) {
		JourneyRequestHelper.dateTime = dateTime;
	}

	public static void setRouteList(Vector vector) {
		routes = vector;
	}

	/**
	 * With useKvp the compact format is parsed instead. Otherwise kvpid, the four raw location
	 * strings, a start candidate list and verbindungen are read from the direct children. A
	 * candidate list with exactly one entry selects it through setStart or setDestination.
	 */
	public static void parseResponse(Node response) {
		if (useKvp) {
			parseCompactResponse(response);
		} else {
			pendingMessage = "";
			NodeList rootItems = response.getChildNodes();
			for (int index = 0; index < rootItems.getLength(); index++) {
				if (rootItems.item(index).getNodeName().compareTo("kvpid") == 0) {
					kvpId = Integer.parseInt(rootItems.item(index).getFirstChild().getNodeValue());
				} else {
					if (rootItems.item(index).getNodeName().compareTo("ortVon") == 0) {
						ortVonRaw = rootItems.item(index).getFirstChild().getNodeValue();
					} else if (rootItems.item(index).getNodeName().compareTo("hstVon") == 0) {
						hstVonRaw = rootItems.item(index).getFirstChild().getNodeValue();
					} else if (rootItems.item(index).getNodeName().compareTo("ortNach") == 0) {
						ortNachRaw = rootItems.item(index).getFirstChild().getNodeValue();
					} else if (rootItems.item(index).getNodeName().compareTo("hstNach") == 0) {
						hstNachRaw = rootItems.item(index).getFirstChild().getNodeValue();
					} else if (rootItems.item(index).getNodeName().compareTo("start") == 0) {
						// requestType comes from the last query built: 1 fills the start
						// candidates and 2 fills the destination candidates; any other type
						// ignores the start element.
						if (requestType == 1) {
							startCandidates = parseStartItems(rootItems.item(index));
							if (startCandidates.size() == 1) {
								setStart((LocationRecord) startCandidates.elementAt(0));
							}
						}
						if (requestType == 2) {
							destinationCandidates = parseStartItems(rootItems.item(index));
							if (destinationCandidates.size() == 1) {
								setDestination((LocationRecord) destinationCandidates.elementAt(0));
							}
						}
					} else if (rootItems.item(index).getNodeName().compareTo("verbindungen") == 0) {
						parseConnections(rootItems.item(index));
					}
				}
			}
			if (connections.size() > 0) {
			}
		}
	}

	public static void setArrivalMode(boolean arrival2) {
		arrivalMode = arrival2;
	}

	/**
	 * -1 when the preference has never been written.
	 */
	public static void loadActiveKvp() {
		SharedPreferences prefs = AppController.getContext().getSharedPreferences("HTD", Context.MODE_PRIVATE);
		kvpId = prefs.getInt("ACTIVE_KVP", -1);
	}

	public static void setSelectedIndex(int index) {
		selectedIndex = index;
	}

	/**
	 * Reads the XML written by buildShortFavoriteEntry, so only start and the abfahrt or ankunft
	 * time are restored. The destination stays an empty record even though destinationSelected is
	 * set to true. pvId comes from the start record only, and useKvp from the first Hstmon entry.
	 */
	public static void restoreStationFromFavorite(TicketProduct product) {
		startCandidates = new Vector();
		destinationCandidates = new Vector();
		startLocation = new LocationRecord();
		destinationLocation = new LocationRecord();
		startSelected = true;
		destinationSelected = true;
		connections = new Vector();
		resultList = new Vector();
		pendingMessage = "";

		Node favorite = TextUtil.parseXml(product.getXmlData());
		for (int index = 0; index < favorite.getChildNodes().getLength(); index++) {
			Node group = favorite.getChildNodes().item(index);
			if (group.getNodeName().compareTo("params") == 0) {
				for (int jindex = 0; jindex < group.getChildNodes().getLength(); jindex++) {
					Node param = group.getChildNodes().item(jindex);
					if (param.getNodeName().compareTo("start") == 0) {
						startLocation.parseXml(param);
					} else if (param.getNodeName().compareTo("abfahrt") == 0) {
						dateTime.setTimeInMillis(Long.parseLong(param.getChildNodes().item(0).getNodeValue()));
						arrivalMode = false;
					} else if (param.getNodeName().compareTo("ankunft") == 0) {
						dateTime.setTimeInMillis(Long.parseLong(param.getChildNodes().item(0).getNodeValue()));
						arrivalMode = true;
					}
				}
			}
		}

		SharedPreferences prefs = AppController.getContext().getSharedPreferences("HTD", Context.MODE_PRIVATE);
		kvpId = prefs.getInt("ACTIVE_KVP", -1);

		pvId = startLocation.getPv();
		if (pvId == 0) {
		}
		useKvp = ConfigManager.getInstance(AppController.getContext()).getHstmonEntries()[0].hasFlag1();
		selectedIndex = 0;
	}

	/**
	 * Works like setStart, for the destination record and destinationCandidates.
	 */
	public static void setDestination(LocationRecord location) {
		destinationLocation = location;
		destinationSelected = destinationLocation.getName().length() != 0;
		if (destinationLocation.getPv() == 0) {
			destinationLocation.setPv(pvId == 0 ? getDefaultPv() : pvId);
		}
		if (destinationSelected) {
			if (!destinationLocation.isCurrentLocation()) {
				destinationLocation.normalize();
			}
			destinationCandidates = new Vector();
			destinationCandidates.add(destinationLocation);
		}
	}

	/**
	 * Applies only the connection at index, so the list must hold that index or get throws. With
	 * exactly one matching item, that item's next params and its first six filters are used.
	 * Otherwise mode 0 clears texts 7 and 8 and uses an order that includes category 9, and any
	 * other mode uses the order without it.
	 */
	private static void applyDefaultFilter(Ticket2 selection, int index, Vector connections2) {
		selection.applyRoute(((Connection2) connections2.get(index)).getProductParameter(), "", "", 1);
		List list = selection.getMatchingItems();
		if (list.size() == 1) {
			selection.setCategories(((Screen2Item) list.get(0)).getNextParams());
			for (int i = 0; i <= 5; i++)
				selection.filterParam(i, ((Screen2Item) list.get(0)).getFilters()[i]);
			Log.e("AuskunftResponseHandler", "genau 1 Treffer -> wurde gew\u00e4hlt");
		} else {
			Log.e("AuskunftResponseHandler", "kein Treffer -> Standard");
			int[] order;
			if (selection.getMode() == 0) {
				selection.texts[7] = "";
				selection.texts[8] = "";
				order = new int[] { 1, 7, 8, 9, 2, 11, 3, 4, 5, 6 };
			} else {
				order = new int[] { 1, 7, 8, 2, 11, 3, 4, 5, 6 };
			}
			selection.setCategories(order);
		}
	}

	public static void setPendingMessage(String message) {
		pendingMessage = message;
	}

	/**
	 * Compact form of parseResponse. Start candidates come from parseStartLocations, and
	 * requestType chooses between start and destination as in the full format. For elements ending
	 * in Von and Nach, ortHst, ortPoi and ortAdresse set the name with type 4, 2 and 1 on two
	 * local records. Connections and ipsConnectionId are read as well.
	 */
	public static void parseCompactResponse(Node response) {
		pendingMessage = "";
		NodeList rootItems = response.getChildNodes();
		LocationRecord entry = new LocationRecord();
		LocationRecord entry2 = new LocationRecord();
		for (int index = 0; index < rootItems.getLength(); index++) {
			if (rootItems.item(index).getNodeName().compareTo("kvpid") == 0) {
				kvpId = Integer.parseInt(rootItems.item(index).getFirstChild().getNodeValue());
			} else if (rootItems.item(index).getNodeName().compareTo("start") == 0) {
				if (requestType == 1) {
					startCandidates = parseStartLocations(rootItems.item(index));
					if (startCandidates.size() == 1) {
						setStart((LocationRecord) startCandidates.elementAt(0));
					}
				} else if (requestType == 2) {
					destinationCandidates = parseStartLocations(rootItems.item(index));
					if (destinationCandidates.size() == 1) {
						setDestination((LocationRecord) destinationCandidates.elementAt(0));
					}
				}
			} else {
				if (rootItems.item(index).getNodeName().compareTo("ortHstVon") == 0) {
					entry.setName(rootItems.item(index).getFirstChild().getNodeValue());
					entry.setType(4);
				} else if (rootItems.item(index).getNodeName().compareTo("ortPoiVon") == 0) {
					entry.setName(rootItems.item(index).getFirstChild().getNodeValue());
					entry.setType(2);
				} else if (rootItems.item(index).getNodeName().compareTo("ortAdresseVon") == 0) {
					entry.setName(rootItems.item(index).getFirstChild().getNodeValue());
					entry.setType(1);
				} else if (rootItems.item(index).getNodeName().compareTo("ortHstNach") == 0) {
					entry2.setName(rootItems.item(index).getFirstChild().getNodeValue());
					entry2.setType(4);
				} else if (rootItems.item(index).getNodeName().compareTo("ortPoiNach") == 0) {
					entry2.setName(rootItems.item(index).getFirstChild().getNodeValue());
					entry2.setType(2);
				} else if (rootItems.item(index).getNodeName().compareTo("ortAdresseNach") == 0) {
					entry2.setName(rootItems.item(index).getFirstChild().getNodeValue());
					entry2.setType(1);
				} else if (rootItems.item(index).getNodeName().compareTo("verbindungen") == 0) {
					parseConnections(rootItems.item(index));
				} else if (rootItems.item(index).getNodeName().compareTo("ipsConnectionId") == 0) {
					ipsConnectionId = rootItems.item(index).getFirstChild().getNodeValue();
				}
			}
		}
		if (connections.size() > 0) {
		}
	}

	public static void setUseKvp(boolean flag) {
		useKvp = flag;
	}

	public static int getKvpId() {
		return kvpId;
	}

	/**
	 * Maps the tab ids 10, 11, 12, 14, 15, 20, 21 and 22 to the cached fragments; any other id
	 * returns null. Id 15 creates its fragment on first use.
	 */
	public static BaseFragment getTabFragment(int tabId) {
		BaseFragment tmpFragment;
		tmpFragment = null;
		switch (tabId) {
			case 10:
				tmpFragment = vbaConfigState;
				break;
			case 11:
				tmpFragment = vbaDialogState;
				break;
			case 12:
				tmpFragment = pageState;
				break;
			case 14:
				tmpFragment = vbaDataState;
				break;
			case 15:
				ensureVbaFragment();
				tmpFragment = vbaFragment;
				break;
			case 20:
				tmpFragment = hsmParamsState;
				break;
			case 21:
				tmpFragment = hsmInputState;
				break;
			case 22:
				tmpFragment = hsmResultState;
				break;
		}
		return tmpFragment;
	}

	public static void parseConnections(Node node) {
		// Each call replaces the whole list. Every element child is turned into a Connection2;
		// whitespace text nodes between the children are skipped.
		connections = new Vector();
		for (int index = 0; index < node.getChildNodes().getLength(); index++) {
			if (node.getChildNodes().item(index).getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Connection2 connection = new Connection2(node.getChildNodes().item(index));
			connections.add(connection);
		}
	}

	public static void setPlaceholderDestination(boolean placeholderDestination) {
		JourneyRequestHelper.placeholderDestination = placeholderDestination;
	}

	/**
	 * Either reuses the global selection or registers a new Ticket2 as the global selection, so
	 * the filters below always change AppController's selection. With more than one connection and
	 * showRoutes set, all connections are applied; otherwise only the one at the selected index is
	 * applied, and an empty list throws.
	 */
	public static BaseFragment createResultFragment(boolean showRoutes) {
		Ticket2 selection;
		if (reuseBuilder) {
			selection = AppController.getSelection();
		} else {
			selection = new Ticket2();
			AppController.setSelection(selection);
		}
		int index;
		if (selectedIndex == -1) {
			index = 0;
		} else {
			index = selectedIndex;
		}

		Vector vector = getConnections();
		if (vector.size() > 1 && showRoutes) {
			applyConnectionFilter(selection, index, vector);
		} else {
			applyDefaultFilter(selection, index, vector);
		}

		// a purely numeric value gets the destination place and stop prepended
		Ticket2 selectedTicket = AppController.getSelection();
		String ctask = selectedTicket.texts[8];
		// Example: texts[8] "42" with ortNachRaw "A" and hstNachRaw "B" becomes "A#B#42". A value
		// that already contains letters or '#' is left as it is.
		if (ctask != null && ctask.matches("[0-9]+")) {
			selectedTicket.texts[8] = ortNachRaw + "#" + hstNachRaw + "#" + ctask;
		}

		// ParamSelector chooses the screen from the category order and the serialized selection. A
		// TimeSelectionScreen is replaced by a fresh instance that carries the same arguments.
		Bundle args = new Bundle();
		args.putIntArray("nextParams", AppController.getSelection().getCategories());
		args.putString("currTicket", AppController.getSelection().serialize());
		BaseFragment screen = ParamSelector.fromArguments(args, null);
		if (screen instanceof TimeSelectionScreen) {
			Bundle newArgs = screen.getArguments();
			screen = new TimeSelectionScreen();
			screen.setArguments(newArgs);
		}
		return screen;
	}

	public static Vector getStartCandidates() {
		return startCandidates;
	}

	public static void setRequestMode(int requestMode2) {
		requestMode = requestMode2;
	}

	/**
	 * Clears the message, the disturbance text, the result list and the start candidates. It then
	 * reads every abfahrtsmonitor child: abfahrt becomes an HsmJourney, disturbanceMessage gives
	 * the text, and start gives candidates.
	 */
	public static void parseDepartureMonitor(Node node) {
		pendingMessage = "";
		disturbanceText = "";
		NodeList list = node.getChildNodes();
		resultList = new Vector();
		startCandidates = new Vector();
		for (int rootIndex = 0; rootIndex < list.getLength(); rootIndex++) {
			if (list.item(rootIndex).getNodeName().compareTo("abfahrtsmonitor") == 0) {
				for (int childIndex = 0; childIndex < list.item(rootIndex).getChildNodes().getLength(); childIndex++) {
					Node child = list.item(rootIndex).getChildNodes().item(childIndex);
					if (child.getNodeName().compareTo("abfahrt") == 0) {
						HsmJourney journey = new HsmJourney(child);
						resultList.add(journey);
					} else if (child.getNodeName().compareTo("disturbanceMessage") == 0) {
						disturbanceText = child.getChildNodes().item(0).getNodeValue();
					} else if (child.getNodeName().compareTo("start") == 0) {
						startCandidates = parseStartLocations(child);
						// Fallback when parseStartLocations finds nothing. One record is reused
						// inside each ort group: ortText sets its ort and type 5, and each item is
						// parsed onto it and added as a copy.
						if (startCandidates.isEmpty()) {
							for (int subIndex = 0; subIndex < child.getChildNodes().getLength(); subIndex++) {
								Node grandChild = child.getChildNodes().item(subIndex);
								if (grandChild.getNodeName().compareTo("ort") == 0) {
									LocationRecord candidate = new LocationRecord();
									for (int itemIndex = 0; itemIndex < grandChild.getChildNodes()
											.getLength(); itemIndex++) {
										Node item = grandChild.getChildNodes().item(itemIndex);
										if (item.getNodeName().compareTo("ortText") == 0) {
											candidate.setOrt(item.getChildNodes().item(0)
													.getNodeValue());
											candidate.setType(5);
										} else if (item.getNodeName().compareTo("item") == 0) {
											candidate.parseXmlFull(item);
											startCandidates.add(new LocationRecord(candidate));
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	public static Vector getDestinationCandidates() {
		return destinationCandidates;
	}

	/**
	 * Every routen child goes to parseRouteList, which replaces the list, so only the last routen
	 * element counts. When there is none, routes keeps its old content.
	 */
	public static void parseRoutes(Node node) {
		pendingMessage = "";
		NodeList list = node.getChildNodes();
		for (int index = 0; index < list.getLength(); index++) {
			if (list.item(index).getNodeName().compareTo("routen") == 0) {
				parseRouteList(list.item(index));
			}
		}

	}

	public static void setReuseBuilder(boolean reuseBuilder) {
		JourneyRequestHelper.reuseBuilder = reuseBuilder;
	}

	public static LocationRecord getStart() {
		return startLocation;
	}

	/**
	 * Replaces routes with one Hint per element child; text nodes are skipped.
	 */
	public static void parseRouteList(Node node) {
		routes = new Vector();
		for (int index = 0; index < node.getChildNodes().getLength(); index++) {
			if (node.getChildNodes().item(index).getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Hint hint = new Hint(node.getChildNodes().item(index));
			routes.add(hint);
		}
	}

	public static void setLiveData(boolean flag) {
		liveData = flag;
	}

	public static LocationRecord getDestination() {
		return destinationLocation;
	}

	/**
	 * Visits every child node of the start element, with no node-type filter, and gives each a
	 * fresh record preset with the first Hstmon entry's pv and the current requestMode. Each item
	 * child adds a copy at once. Example: children ortText, item, item give two copies and no
	 * plain entry. Children item, nr give the item copy plus a plain entry that carries the nr and
	 * the data already parsed.
	 */
	private static Vector parseStartItems(Node node) {
		Vector locations = new Vector();
		NodeList items = node.getChildNodes();
		for (int index = 0; index < items.getLength(); index++) {
			LocationRecord entry = new LocationRecord(
					ConfigManager.getInstance(AppController.getContext()).getHstmonEntries()[0].getPv(), "", "",
					-1L, 0, "", "", requestMode);
			// only the last child decides whether the plain entry is added as well
			boolean flag = false;
			for (int jindex = 0; jindex < items.item(index).getChildNodes().getLength(); jindex++) {
				Node child = items.item(index).getChildNodes().item(jindex);
				if (child.getNodeName().compareTo("ortText") == 0) {
					entry.setOrt(child.getChildNodes().item(0).getNodeValue());
					entry.setType(5);
					flag = false;
				} else {
					// An empty nr element gives "". Otherwise the text is read from the first
					// child's own first child, so a nested node is expected.
					if (child.getNodeName().compareTo("nr") == 0) {
						entry.setNr(child.getChildNodes().getLength() == 0?""
								:child.getChildNodes().item(0).getFirstChild().getNodeValue());
						flag = false;
					} else if (child.getNodeName().compareTo("item") == 0) {
						entry.parseXmlFull(child);
						locations.add(new LocationRecord(entry));
						flag = true;
					} else {
						flag = false;
					}
				}
			}
			if (!flag) {
				LocationRecord item = new LocationRecord(entry);
				locations.add(item);
			}
		}
		return locations;
	}

	/**
	 * Tries itemMitOrt entries first. Only when none exist does it read ort groups, where ortText
	 * sets the ort on one reused record and every item is parsed onto it and added as a copy;
	 * unlike parseDepartureMonitor, no type is set.
	 */
	private static Vector parseStartLocations(Node node) {
		NodeList items = node.getChildNodes();
		Vector locations = parseLocationItems(items);
		if (locations.isEmpty()) {
			for (int index = 0; index < items.getLength(); index++) {
				LocationRecord location = new LocationRecord(
						ConfigManager.getInstance(AppController.getContext()).getHstmonEntries()[0].getPv(), "", "",
						-1L, 0, "", "", requestMode);
				Node item = items.item(index);
				if (item.getNodeName().compareTo("ort") == 0) {
					for (int jindex = 0; jindex < item.getChildNodes().getLength(); jindex++) {
						Node subItem = item.getChildNodes().item(jindex);
						if (subItem.getNodeName().compareTo("ortText") == 0) {
							location.setOrt(subItem.getChildNodes().item(0)
									.getNodeValue());
						} else if (subItem.getNodeName().compareTo("item") == 0) {
							location.parseXmlFull(subItem);
							LocationRecord temp = new LocationRecord(location);
							locations.add(temp);
						}
					}
				}
			}
		}
		return locations;
	}

	public static boolean isStartSelected() {
		return startSelected;
	}

	public static boolean isDestinationSelected() {
		return destinationSelected;
	}

	public static boolean isArrivalMode() {
		return arrivalMode;
	}

	public static Calendar getDateTime() {
		return dateTime;
	}

	public static Vector getResultList() {
		return resultList;
	}

	/**
	 * Returns the message once; a second call returns "" until a new message is set.
	 */
	public static String takePendingMessage() {
		String message = pendingMessage;
		pendingMessage = "";
		return message;
	}

	public static Vector getConnections() {
		return connections;
	}

	public static Vector getRoutes() {
		return routes;
	}

	public static int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Returns pvId, the value sent as orgPv.
	 */
	public static int getRequestModeValue() {
		return pvId;
	}

	/**
	 * Builds a product of type 2 titled "start#destination" with a localized departure or arrival
	 * label and the time. When kvpId is 0 it is reloaded from preferences; -1 is kept. The XML
	 * holds start, ziel, the time as epoch milliseconds under abfahrt or ankunft, and every
	 * connection. restoreSearchFromFavorite reads it back, although ipsConnectionId is not
	 * written.
	 */
	public static TicketProduct buildFavoriteEntry() {
		String title = startLocation.getDisplayName() + "#" + destinationLocation.getDisplayName();
		String temp = DateUtil.formatDotDate(dateTime)
				+ " " + DateUtil.formatTime(dateTime);
		String time;
		if (arrivalMode) {
			time = AppController.getContext().getString(R.string.title_Ankunft) + ": " + temp;
		} else {
			time = AppController.getContext().getString(R.string.title_Abfahrt) + ": " + temp;
		}

		if (kvpId == 0) {
			SharedPreferences prefs = AppController.getContext().getSharedPreferences("HTD", Context.MODE_PRIVATE);
			kvpId = prefs.getInt("ACTIVE_KVP", -1);
		}
		TicketProduct product = new TicketProduct(kvpId,
				2,
				title, time,
				ConfigManager.getInstance(AppController.getContext()).getConfigVersion());
		String favoriteDefinition = "<favorit><params><start>" + startLocation.toXml(true)
				+ "</start>\n";
		favoriteDefinition += "<ziel>" + destinationLocation.toXml(true) + "</ziel>\n";
		String tag = "abfahrt";
		if (arrivalMode) {
			tag = "ankunft";
		}
		favoriteDefinition += "<" + tag + ">"
				+ dateTime.getTimeInMillis() + "</" + tag + ">";
		favoriteDefinition += "</params><verbindungen>";
		Iterator iterator = connections.iterator();
		while (iterator.hasNext()) {
			favoriteDefinition += ((Connection2) iterator.next()).toXml(true);
		}
		favoriteDefinition += "</verbindungen></favorit>";
		product.setXmlData(favoriteDefinition);
		return product;
	}

	/**
	 * Like buildFavoriteEntry but of type 4, with only the start and the time and no connections;
	 * restoreStationFromFavorite reads this format.
	 */
	public static TicketProduct buildShortFavoriteEntry() {
		String title = startLocation.getDisplayName();
		String temp = DateUtil.formatDotDate(dateTime)
				+ " " + DateUtil.formatTime(dateTime);
		String time;
		if (arrivalMode) {
			time = AppController.getContext().getString(R.string.title_Ankunft) + ": " + temp;
		} else {
			time = AppController.getContext().getString(R.string.title_Abfahrt) + ": " + temp;
		}
		if (kvpId == 0) {
			SharedPreferences prefs = AppController.getContext().getSharedPreferences("HTD", Context.MODE_PRIVATE);
			kvpId = prefs.getInt("ACTIVE_KVP", -1);
		}
		TicketProduct product = new TicketProduct(kvpId,
				4,
				title, time,
				ConfigManager.getInstance(
						AppController.getContext()).getConfigVersion());
		String favoriteDefinition = "<favorit><params><start>" + startLocation.toXml(true)
				+ "</start>\n";
		String tag = "abfahrt";
		if (arrivalMode) {
			tag = "ankunft";
		}
		favoriteDefinition += "<" + tag + ">"
				+ dateTime.getTimeInMillis() + "</" + tag + ">";
		favoriteDefinition += "</params></favorit>";
		product.setXmlData(favoriteDefinition);
		return product;
	}

	public static void clearConnections() {
		connections = new Vector();
	}

	public static void clearRoutes() {
		routes = new Vector();
	}

	/**
	 * The new start is a copy of the destination, while the new destination is the old start
	 * object itself. The selected flags are swapped as well, but the candidate lists are not.
	 */
	public static void swapStartDestination() {
		LocationRecord temp = startLocation;
		boolean flag = startSelected;
		startLocation = new LocationRecord(destinationLocation);
		startSelected = destinationSelected;
		destinationLocation = temp;
		destinationSelected = flag;
	}

	/**
	 * Saves copies of both ends as XML with kvpId and type 2 through the database helper.
	 */
	public static void saveStartDestinationQuery() {
		String query = "<aa><start>" + startLocation.copy().toXml(true) + "</start>\n";
		query += "<ziel>" + destinationLocation.copy().toXml(true) + "</ziel></aa>";
		RouteSegment segment = new RouteSegment(kvpId,
				2, query);
		TicketDatabaseHelper.getInstance(AppController.getContext()).storeAuskunftanfrage(segment);
	}

	/**
	 * Saves the start as XML with the arrival flag written as "true" or "false", under type 4.
	 */
	public static void saveArrivalQuery() {
		String query = "<aa><start>" + startLocation.copy().toXml(true) + "</start>\n";
		query += "<ankunft>" + arrivalMode + "</ankunft></aa>";
		RouteSegment segment = new RouteSegment(kvpId,
				4, query);
		TicketDatabaseHelper.getInstance(AppController.getContext()).storeAuskunftanfrage(segment);
	}

	/**
	 * Returns requestMode: 1 after a full-detail query, 2 after any other query or
	 * buildSearchParams.
	 */
	public static int getRequestTypeValue() {
		return requestMode;
	}

	public static boolean isLiveData() {
		return liveData;
	}
}
