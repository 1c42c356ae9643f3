/*
 * Builds and sends an XML_COORD_REQUEST for the vehicle details of one sharing station given by an
 * Odv, and parses the reply into a single result Odv. start builds the URL, marks the request
 * active and passes this object to HttpRequest.request as its listener. onResponseReceived then
 * creates a response handler, parses the stream into a local list and keeps its first entry as
 * resultOdv. Callbacks from the HTTP layer and from the handler reach the caller's listener with
 * this request as sender, and abort stops both the request and any handler.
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
import java.net.URLEncoder;
import java.util.ArrayList;

public class CoordInfoDetailRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener {
    private final Context context;
    private final Odv odv;
    private final IHttpListener listener;
    /**
     * Stays null until a parsed response yields at least one match.
     */
    private Odv resultOdv;
    /**
     * Created only in onResponseReceived, so abort must allow it to be null when no response has
     * arrived yet.
     */
    private CoordResponseHandler handler;

    public CoordInfoDetailRequest(Context context, Odv odv, IHttpListener
            listener) {
        super(null);
        this.context = context;
        this.odv = odv;
        this.listener = listener;
    }

    public void abort() {
        super.abort();
        if (this.handler != null)
        this.handler.abort();
    }

    public String generateUrl() {
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        String url = null;
        // The base URL is the first non-null of: the request's efa CoordRequest_BaseUrl, its
        // BaseUrl, then the active profile's CoordRequest_BaseUrl and BaseUrl.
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

        url += "vehDetail=&coordReqType=VEHICLEDETAIL&vehLocType1=STATION&vehSM=ID&vehSpec=1&vehAtStation=1&vehAvail=1";
        url += "&";

        // SharingRefId
        url += "SharingRefId=";
        // With coord info details the value joins ID, provider ID and operating area ID with an
        // encoded colon, e.g. 123, 4 and 7 give "123%3A4%3A7". Otherwise the encoded foreign key
        // is used, and with neither the parameter stays empty.
        if (odv.getCoordInfoDetails() != null) {
            url += odv.getID() + "%3A" + odv.getCoordInfoDetails().providerID + "%3A" + odv.getCoordInfoDetails().operatingAreaID;
        } else if (odv.getForeignKey() != null) {
            url += URLEncoder.encode(odv.getForeignKey());
        }


        String params = this.generateAdditionalParameterString();
        if (params != null && params.length() > 0)
            url += "&" + params;

        return url;
    }

    public Odv getResultOdv() {
        return resultOdv;
    }

    /**
     * The sender's return code is copied first so the listener can read it from this request.
     */
    public void onAborted(HttpRequest sender) {
        this.setReturnCode(sender.getReturnCode());
        if (this.listener != null)
            this.listener.onAborted(this);
    }

    public void onContentUpdate(HttpRequest sender) {
    }

    /**
     * Only updates that come from the response handler are passed on.
     */
    public void onContentUpdate(Object sender, Object sourceValue) {
        if (sender instanceof CoordResponseHandler && listener != null)
            listener.onContentUpdate(this);
    }

    public void onResponseReceived(HttpRequest sender) {
        if (!this.isActive())
            return;

        ArrayList<Odv> foundMatches = new ArrayList<Odv>();

        try {
            // The handler class is named in the app config and needs an (ArrayList,
            // LiveUpdateListener, Context) constructor. Any failure to load, build or cast it
            // falls back to the default CoordResponseHandler.
            Class<?> clazz = Class.forName(AppConfig.getInstance().CoordRequest_ResponseHandler);
            Constructor<?> cons = clazz.getConstructor(ArrayList.class, LiveUpdateListener.class, Context.class);
            this.handler = (CoordResponseHandler) cons.newInstance(foundMatches, this, this.context);
        } catch (Exception ex) {
            this.handler = new CoordResponseHandler(foundMatches, this, this.context);
        }

        try {
            // A parse failure is only printed. The listener may still be notified below, and
            // resultOdv then stays null.
            HttpRequest.parseXmlResponse(sender.getInputStream(), this.handler);
            if (foundMatches.size() > 0) {
                this.resultOdv = foundMatches.get(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // An aborted handler suppresses the notification, so an aborted request never reports a
        // response.
        if (this.handler.isActive() && this.listener != null)
            this.listener.onResponseReceived(this);
    }

    public void start() {
        String url = this.generateUrl();

        // The flag is set before sending so that onResponseReceived accepts the reply.
        this.setActive(true);
        HttpRequest.request(url, this);
    }
}
