/*
 * Builds and sends a stop-finder query and turns the reply into candidate locations (Odv) for a
 * caller's IHttpListener. Each constructor sets a different mode: free text, assigned stops for an
 * Odv or a coordinate, a POI hierarchy, or a plain coordinate lookup. generateUrl turns that mode
 * and the setters into query parameters and reads the fields each time it is called, so setters
 * only take effect if called before start. start marks the request active and sends it with this
 * object as the HTTP listener. A reply is parsed into possibleMatches by a
 * StopFinderResponseHandler, and an abort while still active triggers up to three retries.
 */
package com.ixvatro.efa.http.point;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.poiHierarchy.PoiHierarchy;
import com.ixvatro.efa.profile.ProfileManager;

import java.net.URLEncoder;
import java.util.ArrayList;

public class StopFinderRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener {
    /**
     * Sent as coordOutputFormat and later stamped on every match as its map name.
     */
    private String coordOutputFormat = AppConfig.getInstance().Map_Name;
    /**
     * Integer.MAX_VALUE means no limit; only other values add maxSizeHitList to the URL.
     */
    private int maxNumberOfResults = Integer.MAX_VALUE;
    private final ArrayList<Odv> possibleMatches = new ArrayList<Odv>();
    /**
     * Counts retries over the object's whole life; it is only ever incremented.
     */
    private int retries = 0;
    private boolean snapToObject;
    /**
     * Used only by the plain coordinate branch of generateUrl; setTypeSf changes it.
     */
    private String typeSf = "coord";
    private Odv odv;
    private StopFinderResponseHandler handler;
    private boolean onlyAssignedStops;
    private boolean requestOnlyStops;
    private PoiHierarchy poiHierarchy;
    private boolean requestPoiOdvs;


    private final String text;

    private final IHttpListener listener;

    private double x;
    private double y;
    private int level;
    private String coordInputFormat;

    /**
     * Assigned-stops lookup at a coordinate given in the mapName coordinate system.
     */
    public StopFinderRequest(boolean onlyAssignedStops, double x, double y, String mapName, IHttpListener listener) {
        super(null);
        this.text = null;
        this.x = x;
        this.y = y;
        this.coordInputFormat = mapName;
        this.onlyAssignedStops = onlyAssignedStops;
        this.listener = listener;
    }

    public StopFinderRequest(Odv odv, String mapName, boolean onlyAssignedStops, IHttpListener listener) {
        super(null);
        this.text = null;
        this.odv = odv;
        this.coordInputFormat = mapName;
        this.onlyAssignedStops = onlyAssignedStops;
        this.listener = listener;
    }

    /**
     * Free-text search; text takes precedence over every other mode in generateUrl.
     */
    public StopFinderRequest(String text, IHttpListener listener) {
        super(null);
        this.text = text;
        this.listener = listener;
    }

    public StopFinderRequest(double x, double y, int level, String mapName, IHttpListener listener) {
        super(null);
        this.text = null;
        this.x = x;
        this.y = y;
        this.level = level;
        this.coordInputFormat = mapName;
        this.listener = listener;
    }

    /**
     * Like the previous constructor, but snapToObject leaves the "Point" suffix off the
     * coordinate.
     */
    public StopFinderRequest(double x, double y, int level, String mapName, boolean snapToObject, IHttpListener listener) {
        super(null);
        this.text = null;
        this.x = x;
        this.y = y;
        this.level = level;
        this.coordInputFormat = mapName;
        this.snapToObject = snapToObject;
        this.listener = listener;
    }

    /**
     * Lists the POIs of one hierarchy entry, using its hierarchy string for both name parameters.
     */
    public StopFinderRequest(PoiHierarchy poiHierarchy, IHttpListener listener) {
        super(null);
        this.text = null;
        this.poiHierarchy = poiHierarchy;
        this.listener = listener;
        requestPoiOdvs = true;
    }

    @Override
    public void abort() {
        // Also aborts the response handler, if a response has already been received.
        super.abort();
        if (handler != null)
            handler.abort();
    }

    @Override
    public String generateUrl() {

        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        // Prefers a stop-finder base URL from the active profile's config, then its BaseUrl, and
        // returns "" when neither is set.
        String url = AppConfig.getInstance().EfaConfigs.get(efaKey).StopFinderRequest_BaseUrl;
        if (url == null) {
            url = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
        }

        if (url == null) {
            return "";
        }

        if (!url.endsWith("/")) {
            url += "/";
        }

        url += "XML_STOPFINDER_REQUEST?";
        url += "language=";
        url += I18n.usedLanguage;
        url += "&coordOutputFormat=" + coordOutputFormat;
        url += "&locationServerActive=1";
        url += "&stateless=1";

        if (maxNumberOfResults != Integer.MAX_VALUE) {
            url += "&maxSizeHitList=" + maxNumberOfResults;

        }

        // Branch order decides the mode: text, then onlyAssignedStops, then requestPoiOdvs, else a
        // coordinate or Odv lookup.
        if (text != null) {
            try {
                String encoding = AppConfig.getInstance().EfaConfigs.get(efaKey).URLEncoding;
                url += "&name_sf=" + URLEncoder.encode(text, encoding);
            } catch (Exception e) {
                // If encoding with the configured charset throws, for example for a null or
                // unknown name, the platform default encoding is used.
                url += "&name_sf=" + URLEncoder.encode(text);
            }
            url += "&type_sf=any";
        } else if (onlyAssignedStops) {
            if (odv != null) {
                url += "&name_sf=" + odv.getID();
                url += "&type_sf=any";
            } else {
                url += "&name_sf=" + x + ":" + y + ":" + coordInputFormat + ":";
                url += "&type_sf=coord";
                url += "&convertCoord2LocationServer=1";
            }
            url += "&itdLPxx_getAssignedStops=1";
        } else if (requestPoiOdvs) {
            url += "&nameHierarchy_sf=" + poiHierarchy.getHierarchy();
            url += "&nameInfo_sf=" + poiHierarchy.getHierarchy();
            url += "&type_sf=poi";
            url += "&placeInfo_sf=" + "-1:-1";
            url += "&convertPOIsITKernel2LocationServer=1";
        } else {
            // An Odv is looked up by ID only when both coordinates are still zero.
            if (x == 0 && y == 0 && odv != null) {
                url += "&name_sf=" + odv.getID();
                url += "&type_sf=any";
            } else {
                // With x=1.5, y=2.0, map "M" and snapToObject false this gives
                // name_sf=1.5:2.0:M:Point&type_sf=coord.
                url += "&name_sf=" + x + ":" + y + ":" + coordInputFormat + ":";
                if (!snapToObject) {
                    url += "Point";
                }
                url += "&type_sf=" + typeSf;
            }
            // A level of 0 sends no niveau_sf parameter.
            if (level != 0) {
                url += "&niveau_sf=" + level;
            }
            url += "&convertCoord2LocationServer=1&";

            if (AppConfig.getInstance().EfaConfigs.get(efaKey).StopFinderRequest_IncludeDoNotSearchForStopsParameter) {
                url += "&doNotSearchForStops_sf=1";
            }

        }

        // Appended in every mode, so a text search can also be restricted to stops.
        if (requestOnlyStops) {
            url += "&anyObjFilter_sf=2";
        }

        String additionalParameterString = generateAdditionalParameterString();
        if (additionalParameterString != null && additionalParameterString.length() > 0) {
            url += "&";
            url += additionalParameterString;
        }

        // Profile-wide parameters always come last, after any returned by
        // generateAdditionalParameterString.
        String permanentParameters = AppConfig.getInstance().EfaConfigs.get(efaKey).StopFinderRequest_AdditionalParameters;
        if (permanentParameters != null) {
            url += "&" + permanentParameters;
        }

        return url;
    }

    public String getCoordOutputFormat() {
        return coordOutputFormat;
    }

    public Odv getOdv() {
        return odv;
    }

    public int getMaxNumberOfResults() {
        return maxNumberOfResults;
    }

    public ArrayList<Odv> getPossibleMatches() {
        return possibleMatches;
    }

    public void onAborted(HttpRequest request) {
        // While the request is still active, the first three aborts rebuild the URL and resend it,
        // so there are up to four attempts in all; after that the return code is copied and the
        // caller is told.
        if (isActive() && retries < 3) {
            retries++;
            String url = generateUrl();
            setActive(true);
            request(url, this);
        } else {
            setReturnCode(request.getReturnCode());
            if (listener != null)
                listener.onAborted(this);
        }
    }

    public void onContentUpdate(HttpRequest request) {
    }

    /**
     * Only updates from the stop-finder handler are forwarded, and they are forwarded as this
     * request.
     */
    public void onContentUpdate(Object source, Object newContent) {
        if (source instanceof StopFinderResponseHandler) {
            if (listener != null)
                listener.onContentUpdate(this);
        }
    }

    public void onResponseReceived(HttpRequest request) {

        // The handler fills possibleMatches directly and is kept so abort can reach it.
        handler = new StopFinderResponseHandler(possibleMatches, this, this);
        handler.setListener(getLiveListener());

        try {
            // Parse errors are swallowed, so the listener is still told of success with whatever
            // matches were parsed before the error.
            parseXmlResponse(request.getInputStream(), handler);
        } catch (Exception e) {
        }

        // The URL asked for coordinates in coordOutputFormat, so every match is tagged with that
        // map name.
        for (Odv odv : possibleMatches)
            odv.setMapName(coordOutputFormat);

        if (listener != null)
            listener.onResponseReceived(this);
    }

    public void setCoordOutputFormat(String mapName) {
        this.coordOutputFormat = mapName;
    }

    public void setMaxNumberOfResults(int maxNumberOfResults) {
        this.maxNumberOfResults = maxNumberOfResults;
    }

    public void setRequestOnlyStops(boolean choice) {
        this.requestOnlyStops = choice;
    }

    public void setTypeSf(String typeSf) {
        this.typeSf = typeSf;
    }

    @Override
    public void start() {
        // The URL is built at start, so configuration must be finished before this call.
        String url = generateUrl();
        setActive(true);
        request(url, this);
    }

}
