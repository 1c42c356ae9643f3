/*
 * Requests the lines serving a stop from the XSLT_DM_REQUEST endpoint as JSON and stores them,
 * with any map links, on the stop object. Stop ids may first be rewritten through a conversion
 * table that initStopIDConversion loads into GlobalDataManager for each EFA key. generateUrl
 * applies that table to a copy of the stop. start() logs tracking events, marks the request active
 * and sends it. onResponseReceived parses services and links onto odv and notifies the listener,
 * while onAborted retries before passing the abort on.
 */
package com.ixvatro.efa.http.servinglines;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Link;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ServingLinesRequest extends HttpGetRequest implements
		IHttpListener {

	private String coordOutputFormat = "WGS84[DD.ddddd]";
	/**
	 * Filled by onResponseReceived and handed to odv only when non-empty.
	 */
	private final ArrayList<Line> servingLines = new ArrayList<Line>();
	private long departureTime = 0;
	private boolean deleteAssignedStop = true;
	private boolean isArrivalTime = false;
	private IHttpListener listener = null;
	protected Odv odv = null;
	private int retries = 0;
	private boolean useRealtime = true;

	/**
	 * Returns the id unchanged unless a conversion table was loaded for the active EFA key.
	 * Example with defaultSubnet 5000000: "5001234" is reduced to 5001234 % 5000000 = 1234. The
	 * table maps "1234" to "567;N", which gives id "567" and net "N". The result is 567 plus the
	 * subnet configured for N, or plus the default when N has none above zero.
	 */
	private static String getConvertedStopID(String stopID) {

		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		int defaultSubnet = AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_DefaultSubnet;

		@SuppressWarnings("unchecked")
		HashMap<String, String> stopIDConversion = (HashMap<String, String>) GlobalDataManager
				.getInstance().getGlobalValue(
						efaKey + ".DepartureRequest.StopIDConversion");

		String id = stopID;

		if (stopIDConversion != null) { // convert old station ID to new
										// numeric format

			// reduce original station id if it is a extended (numeric) id
			if (id.length() > 5 && defaultSubnet != 0  && !id.startsWith("800")) {
				int n = Integer.parseInt(id);
				int n2 = n % defaultSubnet;
				if (n2 < 100000) {
					id = "" + n2;
				}
			}

			// get new stop id and net index

			String net = null;
			if (stopIDConversion != null && stopIDConversion.containsKey(id)) {
				String[] s = stopIDConversion.get(id).split(";");
				if (s.length == 2) {
					id = s[0];
					net = s[1];
				}
			}

			// get subnet value
			int subnet = -1;

			if (net != null) {
				int sub = -1;
				if (AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_Subnets
						.containsKey(net)) {
					sub = AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_Subnets
							.get(net);
				}
				if (sub > 0) {
					subnet = sub;
				}
			}

			if (subnet == -1 && defaultSubnet > 0) {
				subnet = defaultSubnet;
			}

			// Only ids of one to six characters are offset by the subnet.
			if (subnet > 0 && id.length() > 0 && id.length() < 7) {
				id = "" + (Integer.parseInt(id) + subnet);
			}

		}
		return id;

	}

	/**
	 * Each input line is split on tab, comma or semicolon, and only rows with exactly four columns
	 * are used. Column 0 is checked against the optional net filter and column 1 is the lookup
	 * key. The stored value is column 3 and column 2 joined by ';', which getConvertedStopID reads
	 * back as the new id and the net. A repeated key keeps the last row.
	 */
	public static void initStopIDConversion(String efaKey, InputStream in) {

		HashMap<String, String> stopIDConversion = new HashMap<String, String>();
		ArrayList<String> lines = TextHelper.readByLine(in);
		for (String s : lines) {
			String[] cols = s.split("\t|,|;");
			if (cols.length == 4
					&&
					// if Net Filter is set ignore stops outside the filtered net
					(AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_StopIDConversion_NetFilter == null || AppConfig
							.getInstance().EfaConfigs.get(efaKey).DepartureRequest_StopIDConversion_NetFilter
							.equals(cols[0].trim()))) {
				stopIDConversion.put(cols[1].trim(),
						cols[3].trim() + ";" + cols[2].trim());
			}
		}
		GlobalDataManager.getInstance().saveGlobalValue(
				efaKey + ".DepartureRequest.StopIDConversion", stopIDConversion);
	}

	public ServingLinesRequest(Odv odv, IHttpListener listener) {

		this.odv = odv;
		this.listener = listener;
	}

	@Override
	public String generateUrl() {

		String efaKey = ProfileManager.getInstance().getActiveEfaKey();

		String url = null;
		url = AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_BaseUrl;
		if (url == null) {
			url = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
		}
		if (!url.endsWith("/")) {
			url += "/";
		}
		url += "XSLT_DM_REQUEST?";

		url += "outputFormat=JSON&";
		url += "itdLPxx_services=1";

		// skip stops already delivered
		if (deleteAssignedStop) {
			url += "&";
			url += "deleteAssignedStops_dm=1";
		}

		url += "&";
		url += "lsShowTrainsExplicit=1";
		url += "&";

		// Time is left-padded to four digits, so 905 becomes "0905". No time or date parameter is
		// sent while departureTime is 0.
		if (departureTime > 0) {
			int time = DateTimeHelper.getTimeAsInt(departureTime);
			String timeStr = "" + time;
			while (timeStr.length() < 4) {
				timeStr = "0" + timeStr;
			}
			url += "itdTime=" + timeStr + "&";
			int date = DateTimeHelper.getDateAsInt(departureTime);
			url += "itdDate=" + date + "&";
		}
		if (isArrivalTime) {
			url += "itdDateTimeDepArr=arr&";
		}

		// Works on a copy so the converted id goes into the URL without changing the stop that
		// callers and onResponseReceived use.
		Odv odv = this.odv.copy();
		odv.setID(getConvertedStopID(odv.getID()));
		url += odv.getParameterString("dm", HttpRequest.URL_CHARSET_NAME);

		String additional = generateAdditionalParameterString();
		// The separator is added only before non-empty extras, whereas the permanent parameters
		// get one whenever they are non-null.
		if (additional != null && additional.length() > 0) {
			url += "&";
			url += additional;
		}
		String permanentParameters = AppConfig.getInstance().EfaConfigs
				.get(efaKey).DepartureRequest_AdditionalParameters;
		if (permanentParameters != null) {
			url += "&";
			url += permanentParameters;
		}
		return url;
	}

	public String getCoordOutputFormat() {
		return coordOutputFormat;
	}

	public long getDepartureTime() {
		return departureTime;
	}

	public boolean isUseRealtime() {
		return useRealtime;
	}

	/**
	 * Up to three resends while the request is active; after that the caller's return code is
	 * copied and the abort goes to the listener.
	 */
	@Override
	public void onAborted(HttpRequest caller) {
		if (this.isActive() && retries < 3) {
			retries++;
			String url = generateUrl();
			setActive(true);
			HttpRequest.request(url, this);
		} else {
			setReturnCode(caller.getReturnCode());
			if (listener != null) {
				listener.onAborted(this);
			}
		}
	}

	@Override
	public void onContentUpdate(HttpRequest caller) {
		if (listener != null) {
			listener.onContentUpdate(this);
		}
	}

	@Override
	public void onResponseReceived(HttpRequest caller) {

		String response = new String(
				HttpRequest.readStreamToArray(caller.getInputStream()));

		JsonParser parser = new JsonParser();
		JsonElement jElement = parser.parse(response);
		JsonObject jObject = jElement.getAsJsonObject();

		ArrayList<String> filterList = AppConfig.getInstance().ServingLinesRequest_LinesFilterList;

		if (jObject.get("services").isJsonArray()) { // more than one service

			JsonArray jArray = jObject.getAsJsonArray("services");
			for (JsonElement e : jArray) {
				JsonObject jItem = e.getAsJsonObject();
				// Array entries without an m object are skipped. Each kept line takes its type
				// from co or ty depending on the force flag, and its project, net, direction and
				// id from the nested dv object.
				JsonObject jLine = jItem.getAsJsonObject("m");
				if (jLine != null) {
					Line line = new Line();
					line.setName(jLine.get("n").getAsString());
					line.setNumber(jLine.get("nu").getAsString());
					line.setDestination(jLine.get("des").getAsString());
					if (AppConfig.getInstance().DepartureRequest_ForceUsingTypeAsMOT) {
					    line.setMotType(jLine.get("co").getAsInt());
					} else {
					    line.setMotType(jLine.get("ty").getAsInt());
					}

					jLine = jLine.getAsJsonObject("dv");
					line.setProject(jLine.get("pr").getAsString());
					line.setNet(jLine.get("ne").getAsString());
					line.setDirection(jLine.get("dct").getAsString());

					// Values longer than four characters are split, so "AB1234" gives branch "AB"
					// and id "1234"; shorter values become the whole id.
					if (jLine.get("li").getAsString().length() > 4) {
						line.setBranch(jLine.get("li").getAsString()
								.substring(0, 2));
						line.setId(jLine
								.get("li")
								.getAsString()
								.substring(2,
										jLine.get("li").getAsString().length()));
					} else {
						line.setId(jLine.get("li").getAsString());
					}

					// Lines whose branch is in the configured filter list are dropped.
					if (filterList != null && filterList.contains(line.getBranch())) {
					    // skip
					} else {
					    servingLines.add(line);
					}
				}

			}
		} else if (jObject.get("services").isJsonObject()) { // only exactly
																// one service

			JsonObject obj = jObject.getAsJsonObject("services");
			// The single-service form reads only the m object: des goes to direction rather than
			// destination, and the branch filter is not applied.
			obj = obj.getAsJsonObject("sv");
			JsonObject jLine = obj.getAsJsonObject("m");
			Line line = new Line();
			line.setName(jLine.get("n").getAsString());
			line.setNumber(jLine.get("nu").getAsString());
			line.setDirection(jLine.get("des").getAsString());
			if (AppConfig.getInstance().DepartureRequest_ForceUsingTypeAsMOT) {
			    line.setMotType(jLine.get("co").getAsInt());
			} else {
			    line.setMotType(jLine.get("ty").getAsInt());
			}
			servingLines.add(line);

		}

		// Only link entries that have hr are kept, and each URL is the configured stop-map base
		// URL followed by hr. odv's links are replaced whenever lis is an array, even if no entry
		// qualifies.
		if (jObject.has("p")) {
			JsonObject obj = jObject.getAsJsonObject("p");
			if (obj.has("lis") && obj.get("lis").isJsonArray()) {
				JsonArray linkList = obj.getAsJsonArray("lis");
				ArrayList<Link> links = new ArrayList<Link>();
				for (JsonElement e : linkList) {
					JsonObject jItem = e.getAsJsonObject();

					Link link = new Link();
					if (jItem.has("ty")) {
						link.setType(jItem.get("ty").getAsString());
					}
					if (jItem.has("n")) {
						link.setLabel(jItem.get("n").getAsString());
					}
					if (jItem.has("hr")) {
						String url = jItem.get("hr").getAsString();
						link.setUrl(AppConfig.getInstance().Map_StopMapBaseURL
								+ url);
						links.add(link);
					}
				}
				odv.setLinks(links);
			}
		}

		// An empty result leaves odv's existing serving lines in place.
		if (servingLines.size() > 0) {
			odv.setServingLines(servingLines);
		}
		if (listener != null) {
			listener.onResponseReceived(this);
		}
	}

	public void setCoordOutputFormat(String coordOutputFormat) {
		this.coordOutputFormat = coordOutputFormat;
	}

	public void setDepartureTime(long calcTime) {
		this.departureTime = calcTime;
	}

	public void setDepartureTime(long calcTime, boolean isArrivalTime) {
		this.departureTime = calcTime;
		this.isArrivalTime = isArrivalTime;
	}

	public void setDeleteAssignedStopEnabled(boolean value) {
		this.deleteAssignedStop = value;
	}

	public void setUseRealtime(boolean useRealtime) {
		this.useRealtime = useRealtime;
	}

	@Override
	public void start() {
		String url = generateUrl();

		// The three tracking events are sent only when a ProfileManager instance exists.
		if (ProfileManager.getInstance() != null) {
			StateManager.getInstance().trackEvent("DepartureRequest",
					"OriginType", odv.getType(), 1);
			String s = odv.getFullName() + " [" + odv.getType() + ";"
					+ odv.getID() + "]";
			StateManager.getInstance()
					.trackEvent("DepartureRequest", "Origin", s, 1);
			String departureSettings = ProfileManager.getInstance()
					.getDepartureParameterString();
			StateManager.getInstance().trackEvent("DepartureRequest",
					"Settings", departureSettings, 1);
		}

		// Marked active before sending so that onAborted may retry.
		setActive(true);
		HttpRequest.request(url, this);
	}

	public Odv getStopWithServingLines() {
		return this.odv;
	}
}
