/*
 * Requests the departures, or arrivals, at one stop with an XML_DM_REQUEST and parses them into a
 * list of Departure objects. initStopIDConversion loads a stop ID conversion table per profile key
 * into GlobalDataManager. getConvertedStopID uses that table to rewrite the stop ID before it goes
 * into the URL. start builds the URL, records tracking events and sends the request with this
 * object as listener. An aborted request is resent up to three times before the caller is told. A
 * parsed response gets its departure points' map name set to coordOutputFormat and is then passed
 * to the caller.
 */
package com.ixvatro.efa.http.departure;

import android.util.Log;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class DepartureRequest extends HttpGetRequest implements IHttpListener {
    /**
     * Static and shared by all instances. Of its keys, only useStopPts is read here.
     */
    public static HashMap<String, String> defaultParameterValues = new HashMap<String, String>();
    public String tag = "";
    /**
     * Set only by the two-argument setDepartureTime. When true, itdDateTimeDepArr=arr is added to
     * the URL.
     */
    private boolean isArrivalTime;
    /**
     * Contains all departures.
     */
    private final ArrayList<Departure> departures = new ArrayList<Departure>();
    /**
     * Sent as coordOutputFormat and also copied onto each parsed departure point as its map name.
     */
    private String coordOutputFormat = "WGS84[DD.ddddd]";
    /**
     * Zero means no time: itdTime and itdDate are then omitted.
     */
    private long departureTime = 0;
    private IHttpListener listener = null;
    protected Odv odv = null;
    /**
     * Counts resends made from onAborted. With the limit of 3, one instance sends at most four
     * requests.
     */
    private int retries = 0;
    /**
     * True if platform accuracy shall be used (disabled by default).
     */
    private boolean usePlatformAccuracy = false;
    /**
     * True (which is the default) if real time information shall be displayed.
     */
    private boolean useRealtime = true;
    private DepartureResponseHandler handler;
    private boolean useAllStops = true;
    private boolean useStopPoints = true;

    /**
     * Each line is split on tab, comma or semicolon, and only lines with exactly four columns are
     * used. When a net filter is configured, lines whose first column differs are skipped. The
     * line "N1,4711,123,S" stores key "4711" with value "S;123". A later line with the same key
     * replaces an earlier one.
     */
    public static void initStopIDConversion(String efaKey, InputStream in) {
        HashMap<String, String> stopIDConversion = new HashMap<String, String>();
        ArrayList<String> lines = TextHelper.readByLine(in);
        for (String s : lines) {
            String[] col = s.split("\t|,|;");
            if (col.length == 4) {
                if (AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_StopIDConversion_NetFilter != null &&
                        !AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_StopIDConversion_NetFilter
                                .equals(col[0].trim()))
                    continue;

                // Columns: net id, new id, original id, subnet key
                stopIDConversion.put(col[1].trim(), col[3].trim() + ";" + col[2].trim());
            }
        }
        // getConvertedStopID reads this value back under the same key, for the active profile.
        GlobalDataManager.getInstance().saveGlobalValue(efaKey + ".DepartureRequest" +
                ".StopIDConversion", stopIDConversion);
    }

    /**
     * Returns the ID unchanged when no conversion table has been loaded for the active profile.
     */
    private static String getConvertedStopID(String stopID) {
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        int defaultSubnet = AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_DefaultSubnet;
        @SuppressWarnings("unchecked") HashMap<String, String> stopIDConversion = (HashMap<String, String>) GlobalDataManager.getInstance().getGlobalValue
                (efaKey + ".DepartureRequest.StopIDConversion");
        String netID = null;

        String id = stopID;
        if (stopIDConversion != null) {
            // Default subnet conversion
            if (id.length() > 5 && defaultSubnet != 0 && !id.startsWith("800")) {
                int n = Integer.parseInt(id);
                n = n % defaultSubnet;
                if (n < 100000)
                    id = "" + n;
            }

            // Stop ID conversions
            if (stopIDConversion != null) {
                // A table hit splits "subnet key;original id": for value "S;123", id becomes "123"
                // and netID becomes "S". A value without exactly two parts is ignored.
                if (stopIDConversion.containsKey(id)) {
                    String[] ids = stopIDConversion.get(id).split(";");
                    if (ids.length == 2) {
                        id = ids[1];
                        netID = ids[0];
                    }
                }
            }

            // Subnets
            int subnet = -1;
            // The subnet comes from the profile's subnet map for netID, and is used only when
            // positive. Otherwise the default subnet applies when positive.
            if (netID != null) {
                int sub = -1;
                if (AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_Subnets.containsKey(netID))
                    sub = AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_Subnets.get(netID);
                if (sub > 0)
                    subnet = sub;
            }
            if (subnet == -1 && defaultSubnet > 0) {
                subnet = defaultSubnet;
            }
            // IDs of one to six characters get the subnet added numerically. With subnet 1000000,
            // "4711" becomes "1004711", which reverses the modulo step above.
            if (subnet > 0 && id.length() > 0 && id.length() < 7) {
                id = "" + (Integer.parseInt(id) + subnet);
            }
        }
        return id;
    }

    public DepartureRequest(Odv odv, IHttpListener listener) {
        this.odv = odv;
        this.listener = listener;
        // The base URL comes from HttpRequest.BASE_URL, not from the profile configuration.
        this.setBaseUrl(HttpRequest.BASE_URL);
    }

    public void abort() {
        super.abort();
        if (this.handler != null)
            this.handler.abort();
    }

    public String generateUrl() {
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        String url = this.getBaseUrl();
        // A trailing slash is added so the endpoint name is appended as its own path segment.
        if (!url.endsWith("/"))
            url += "/";
        url += "XML_DM_REQUEST?";
        // Language
        url += "language=";
        url += I18n.usedLanguage;
        url += "&";
        // Miscellaneous
        url += "mode=direct";
        url += "&";
        // Coordinate output format
        url += "coordOutputFormat=" + this.coordOutputFormat;
        url += "&";
        // Merge departures
        url += "mergeDep=1";
        url += "&";
        // Number of maximum loops
        url += "maxTimeLoop=1";
        url += "&";
        // No mode of transport changes
        url += "canChangeMOT=0";
        url += "&";
        // Client options
        if (this.useAllStops) {
            url += "useAllStops=1";
            url += "&";
        }
        if (this.useRealtime) {
            url += "useRealtime=1";
            url += "&";
        }
        if (this.useStopPoints && defaultParameterValues.containsKey("useStopPts")) {
            url += "useStopPts=" + defaultParameterValues.get("useStopPts");
            url += "&";
        }

        url += "locationServerActive=1";
        url += "&";
        url += "depType=stopEvents";
        url += "&";
        url += "includeCompleteStopSeq=1";
        url += "&";
        // Time and date are sent only when a time is set, and zero means no time. Times are
        // zero-padded to four digits, so 930 becomes "0930" and 5 becomes "0005".
        if (this.departureTime > 0) {
            int time = DateTimeHelper.getTimeAsInt(this.departureTime);
            String timeStr = "" + time;
            while (timeStr.length() < 4)
                timeStr = "0" + timeStr;
            url += "itdTime=" + timeStr + "&";
            int date = DateTimeHelper.getDateAsInt(this.departureTime);
            url += "itdDate=" + date + "&";
        }
        // Without a time the arrival flag is still sent when set.
        if (this.isArrivalTime)
            url += "itdDateTimeDepArr=arr&";
        // Station
        Odv odv = this.odv.copy();
        odv.setID(getConvertedStopID(odv.getID()));
        // Station parameters use the "dm" prefix, the request URL charset and the
        // platform-accuracy flag.
        url += odv.getParameterString("dm", HttpRequest.URL_CHARSET_NAME, this.usePlatformAccuracy);

        // Add additional parameters if there are some
        String params = this.generateAdditionalParameterString();
        if (params != null && params.length() > 0) {
            url += "&";
            url += params;
        }

        // Add standard parameters from configuration
        String standardParams = AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_AdditionalParameters;
        // Profile standard parameters always come last, preceded by '&'.
        if (standardParams != null) {
            url += "&";
            url += standardParams;
        }
        return url;
    }

    public String getCoordOutputFormat() {
        return coordOutputFormat;
    }

    /**
     * Returns the list itself, which each response handler fills.
     */
    public ArrayList<Departure> getDepartures() {
        return this.departures;
    }

    public long getDepartureTime() {
        return departureTime;
    }

    public Odv getOdv() {
        return odv;
    }

    public boolean isUsePlatformAccuracy() {
        return usePlatformAccuracy;
    }

    public boolean isUseRealtime() {
        return useRealtime;
    }

    public void onAborted(HttpRequest sender) {
        // A resend rebuilds the URL, so stop ID conversion and time are evaluated again. It
        // happens only while the request is still active and fewer than three resends have been
        // made.
        if (this.isActive() && this.retries < 3) {
            // Retry
            this.retries++;
            String url = this.generateUrl();
            this.setActive(true);
            HttpRequest.request(url, this);
        } else {
            // No success
            this.setReturnCode(sender.getReturnCode());
            if (this.listener != null)
                this.listener.onAborted(this);
        }
    }

    public void onContentUpdate(HttpRequest sender) {
        if (this.listener != null)
            this.listener.onContentUpdate(this);

    }

    public void onResponseReceived(HttpRequest sender) {
        // A response arriving while the request is inactive is ignored.
        if (!this.isActive())
            return;

        // A new handler is made for each response but always fills the same departures list.
        this.handler = new DepartureResponseHandler(this.departures);
        this.handler.setLiveListener(this.getLiveListener());
        long begin = System.currentTimeMillis();
        HttpRequest.parseXmlResponse(sender.getInputStream(), this.handler);
        // An aborted handler skips both the map-name step and the notification.
        if (this.handler.isActive()) {
            Log.v("DepartureRequest", "Parsing took " + (System
                    .currentTimeMillis() - begin) + "ms.");
            // Map names
            for (Departure dep : this.departures)
                dep.getDeparturePoint().setMapName(this.coordOutputFormat);

            this.setReturnCode(sender.getReturnCode());

            if (this.listener != null)
                this.listener.onResponseReceived(this);
        }
    }

    public void setCoordOutputFormat(String coordOutputFormat) {
        this.coordOutputFormat = coordOutputFormat;
    }

    public void setDepartureTime(long departureTime) {
        this.departureTime = departureTime;
    }

    /**
     * Unlike the one-argument version, this also sets the arrival flag.
     */
    public void setDepartureTime(long calcTime, boolean isArrivalTime) {
        this.departureTime = calcTime;
        this.isArrivalTime = isArrivalTime;
    }

    public void setUsePlatformAccuracy(boolean usePlatformAccuracy) {
        this.usePlatformAccuracy = usePlatformAccuracy;
    }

    public void setUseRealtime(boolean useRealtime) {
        this.useRealtime = useRealtime;
    }

    public void setUseAllStops(boolean useAllStops) {
        this.useAllStops = useAllStops;
    }

    public void setUseStopPoints(boolean useStopPoints) {
        this.useStopPoints = useStopPoints;
    }

    public void start() {
        String url = this.generateUrl();

        // Three tracking events are recorded before sending: the origin type, the origin's name
        // with type and ID, and the profile's departure settings.
        if (ProfileManager.getInstance() != null) {
            StateManager.getInstance().trackEvent("DepartureRequest", "OriginType", this.odv.getType(), 1);
            String s = this.odv.getFullName() + " [" + this.odv.getType() + ";" + this.odv.getID() + "]";
            StateManager.getInstance().trackEvent("DepartureRequest", "Origin", s, 1);
            String departureSettings = ProfileManager.getInstance().getDepartureParameterString();
            StateManager.getInstance().trackEvent("DepartureRequest", "Settings", departureSettings, 1);
        }

        // The flag is set before sending so that onResponseReceived accepts the reply and
        // onAborted may resend.
        this.setActive(true);
        HttpRequest.request(url, this);
    }

}
