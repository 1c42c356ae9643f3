/*
 * Searches for objects around the coordinate of an Odv with an XML_COORD_REQUEST. Callers add
 * numbered type filters, POI hierarchies or vehicle-sharing settings to the additional-parameter
 * map before calling start. generateUrl then joins the base URL, language, coordinate, result
 * limit, those parameters and the profile's permanent parameters. The reply is parsed by a
 * configurable handler into foundMatches, which this request owns and exposes through
 * getFoundMatches. Results, updates and failures reach the caller's listener with this request as
 * sender.
 */
package com.ixvatro.efa.http.coord;

import android.content.Context;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;

public class CoordRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener {
    /**
     * These strings are passed as the type argument of addFilter and addHierarchy. The lower-case
     * bike and car values match the example vehicle types named in addVehicleSharing.
     */
    public static final String TYPE_STOP = "STOP";
    public static final String TYPE_ANY_STOP = "ANY_STOP";
    public static final String TYPE_ANY_POI = "ANY_POI";
    public static final String TYPE_POI_POINT = "POI_POINT";
    public static final String TYPE_POI_AREA = "POI_AREA";
    public static final String TYPE_STREET = "STREET";
    public static final String TYPE_STREETNAME = "STREETNAME";
    public static final String TYPE_ENTRANCE = "ENTRANCE";
    public static final String TYPE_VEHICLESHARING_BIKE = "bike";
    public static final String TYPE_VEHICLESHARING_CAR = "car";
    public static final String TYPE_GIS_POINT = "GIS_POINT";
    public static final String TYPE_GIS_AREA = "GIS_AREA";
    public static final String TYPE_BUS_POINT = "BUS_POINT";
    public static final String TYPE_CALL_A_BIKE = "CALL_A_BIKE";
    /**
     * Every handler created in onResponseReceived gets this same list, so parsed results land here
     * and getFoundMatches returns this list itself.
     */
    private final ArrayList<Odv> foundMatches = new ArrayList<Odv>();
    private final IHttpListener listener;
    private final Odv odv;
    private final Context context;
    /**
     * Set once in the constructor and reused for every radius_N filter value and for coordRadius.
     */
    private final int radius;
    /**
     * Sent as the max parameter.
     */
    private int maxObjectNum = 50;
    /**
     * Defaults to the configured Map_Name. When it is null the coordOutputFormat parameter is left
     * out.
     */
    private String coordOutputFormat = AppConfig.getInstance().Map_Name;
    /**
     * Shared counter for filters and hierarchies. It is incremented before use, so suffixes start
     * at 1.
     */
    private int numberOfFilters;
    private CoordResponseHandler handler;
    /**
     * When true, the profile's CoordRequest_AdditionalParameters are not appended to the URL.
     */
    private boolean ignorePermanentAdditionalParameters;

    public CoordRequest(Odv odv, int radius, IHttpListener listener, Context
            context) {
        super(null);
        this.odv = odv;
        this.radius = radius;
        this.listener = listener;
        this.context = context;

        // An empty map is installed so the add methods can put entries into
        // getAdditionalParameters without a null check.
        HashMap<String, String> pa = new HashMap<String, String>();
        this.setAdditionalParameters(pa);
    }

    public void abort() {
        super.abort();
        if (this.handler != null)
            this.handler.abort();
    }

    /**
     * With radius 500, calling addFilter(TYPE_STOP) then addFilter(TYPE_ANY_POI) yields
     * type_1=STOP, radius_1=500, type_2=ANY_POI and radius_2=500.
     */
    public void addFilter(String type) {
        this.numberOfFilters++;
        this.getAdditionalParameters().put("type_" + this.numberOfFilters, type);
        this.getAdditionalParameters().put("radius_" + this.numberOfFilters, this.radius + "");
    }

    public void addFilter(String type, String drawClasses) {
        this.numberOfFilters++;
        this.getAdditionalParameters().put("type_" + this.numberOfFilters, type);
        this.getAdditionalParameters().put("radius_" + this.numberOfFilters, this.radius + "");
        this.getAdditionalParameters().put("inclDrawClasses_" + this.numberOfFilters,
                drawClasses);
    }

    /**
     * drawClasses is stored unconditionally, but exclLayers_N is added only for a non-empty value.
     */
    public void addFilter(String type, String drawClasses, String excludedLayers) {
        this.numberOfFilters++;
        this.getAdditionalParameters().put("type_" + this.numberOfFilters, type);
        this.getAdditionalParameters().put("radius_" + this.numberOfFilters, this.radius + "");
        this.getAdditionalParameters().put("inclDrawClasses_" + this.numberOfFilters,
                drawClasses);
        if (excludedLayers != null && excludedLayers.length() > 0)
            this.getAdditionalParameters().put("exclLayers_" + this.numberOfFilters,
                    excludedLayers);
    }

    /**
     * Uses the same counter as addFilter, so hierarchies and filters interleave in one numbering.
     */
    public void addHierarchy(String type, String poiHierarchies) {
        this.numberOfFilters++;
        this.getAdditionalParameters().put("type_" + this.numberOfFilters, type);
        this.getAdditionalParameters().put("radius_" + this.numberOfFilters, this.radius + "");
        this.getAdditionalParameters().put("inclPOIH_" + this.numberOfFilters, poiHierarchies);
    }

    /**
     * These keys are not numbered, so a second call overwrites the first and only the last vehicle
     * type is sent.
     */
    public void addVehicleSharing(String vehicleType) {
        // vehicleType: e.g "car" or "bike"
        this.getAdditionalParameters().put("vehSF", vehicleType);
        this.getAdditionalParameters().put("vehSR", "1");
        this.getAdditionalParameters().put("vehSM", "Radial");
        // coordRadius joins X, Y, map name and radius with encoded colons, e.g. X 1000, Y 2000,
        // map "M" and radius 300 give "1000%3A2000%3AM%3A300".
        this.getAdditionalParameters().put("coordRadius", odv.getCoordX() + "%3A" + odv.getCoordY()
                + "%3A" + odv.getMapName() + "%3A" + this.radius);
    }

    public String generateUrl() {
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        String url = null;
        if (this.getEfa() != null) {
            url = this.getEfa().CoordRequest_BaseUrl;
            if (url == null)
                url = this.getEfa().BaseUrl;
        }
        if (url == null)
            url = AppConfig.getInstance().EfaConfigs.get(efaKey).CoordRequest_BaseUrl;
        if (url == null)
            url = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
        // A trailing slash is added so the endpoint name is appended as its own path segment.
        if (!url.endsWith("/"))
            url += "/";
        url += "XML_COORD_REQUEST?";

        // Language
        url += "language=";
        url += I18n.usedLanguage;
        url += "&";

        // Coordinate
        url += "coord=" + odv.getCoordX() + "%3A" + odv.getCoordY() + "%3A" + odv.getMapName()
                + "%3A";
        url += "&";

        // Miscellaneous
        url += "coordListOutputFormat=STRING&max=" + this.maxObjectNum + "&inclFilter=1";
        if (this.coordOutputFormat != null)
            url += "&coordOutputFormat=" + this.coordOutputFormat;

        // Per-request parameters (filters, hierarchies, vehicle sharing) are appended only when
        // the generated string is non-empty.
        String params = this.generateAdditionalParameterString();
        if (params != null && params.length() > 0)
            url += "&" + params;

        // Permanent profile parameters come after the per-request ones. An '&' is inserted only
        // when the configured string does not already start with one.
        params = AppConfig.getInstance().EfaConfigs.get(efaKey).CoordRequest_AdditionalParameters;
        if (params != null && !this.ignorePermanentAdditionalParameters) {
            if (!params.startsWith("&"))
                url += "&";
            url += params;
        }

        // These two flags are appended on every URL, after all other parameters.
        url += "&vehSpec=true&vehAvail=true";
        return url;
    }

    /**
     * Returns the list itself, which the handler fills while parsing.
     */
    public synchronized ArrayList<Odv> getFoundMatches() {
        return this.foundMatches;
    }

    public int getMaxObjectNum() {
        return maxObjectNum;
    }

    public boolean isIgnorePermanentAdditionalParameters() {
        return ignorePermanentAdditionalParameters;
    }

    public void onAborted(HttpRequest sender) {
        this.setReturnCode(sender.getReturnCode());
        if (this.listener != null)
            this.listener.onAborted(this);
    }

    public void onContentUpdate(HttpRequest sender) {
    }

    public void onContentUpdate(Object sender, Object sourceValue) {
        // Only updates that come from the response handler are passed on.
        if (sender instanceof CoordResponseHandler && this.listener != null)
            this.listener.onContentUpdate(this);
    }

    public void onResponseReceived(HttpRequest sender) {
        // A response arriving while the request is inactive is ignored.
        if (!this.isActive())
            return;

        try {
            // The handler class is named in the app config and needs an (ArrayList,
            // LiveUpdateListener, Context) constructor. Any failure to load, build or cast it
            // falls back to the default CoordResponseHandler.
            Class<?> clazz = Class.forName(AppConfig.getInstance().CoordRequest_ResponseHandler);
            Constructor<?> cons = clazz.getConstructor(ArrayList.class, LiveUpdateListener.class, Context.class);
            this.handler = (CoordResponseHandler) cons.newInstance(this.foundMatches, this, this.context);
        } catch (Exception ex) {
            this.handler = new CoordResponseHandler(this.foundMatches, this, this.context);
        }
        // The request's live listener is passed on so the handler can report live updates.
        this.handler.setLiveListener(this.getLiveListener());

        try {
            // On a parse failure the caller gets onAborted instead of onResponseReceived, and the
            // method returns early.
            HttpRequest.parseXmlResponse(sender.getInputStream(), this.handler);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (this.listener != null)
                this.listener.onAborted(this);
            return;
        }

        // An aborted handler suppresses the notification.
        if (this.handler.isActive() && this.listener != null)
            this.listener.onResponseReceived(this);
    }

    public void setCoordOutputFormat(String coordOutputFormat) {
        this.coordOutputFormat = coordOutputFormat;
    }

    public void setIgnorePermanentAdditionalParameters(boolean
                                                               ignorePermanentAdditionalParameters) {
        this.ignorePermanentAdditionalParameters = ignorePermanentAdditionalParameters;
    }

    public void setMaxObjectNum(int maxObjectNum) {
        this.maxObjectNum = maxObjectNum;
    }

    public void start() {
        String url = this.generateUrl();
        // The flag is set before sending so that onResponseReceived accepts the reply.
        this.setActive(true);
        HttpRequest.request(url, this);
    }

    /**
     * After this, abort no longer reaches the previous handler until a new response creates
     * another one.
     */
    public void resetResponseHandler() {
        this.handler = null;
    }
}
