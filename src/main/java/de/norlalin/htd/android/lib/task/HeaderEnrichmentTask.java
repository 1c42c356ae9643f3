/*
 * Runs a background lookup of device info over the mobile network and registers the returned
 * transaction ID with the backend. It clears the stored HE_* preferences, stops on Wi-Fi, calls
 * the resolve service, then builds a regData XML request and lets ProcessDataHandler apply the
 * reply. The result is the HE_STATUS value read back from preferences, which the listener receives
 * on the UI thread. Any failure yields false, and progress strings are published along the way.
 */
package de.norlalin.htd.android.lib.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.GlobalUtil;
import de.norlalin.htd.android.lib.util.HttpsRequestSender;
import de.norlalin.htd.android.lib.util.MserviceRequest;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils2;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class HeaderEnrichmentTask extends AsyncTask<Void, String, Boolean> {
    private Context context = null;
    private EnrichmentListener listener = null;
    private static final String TAG = HeaderEnrichmentTask.class.getName();

    public HeaderEnrichmentTask(Context context, EnrichmentListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Writes all four HE_* keys in one synchronous commit, so a read that follows sees them.
     */
    private void saveHeData(boolean status, String msisdn, String country, String operator) {
        SharedPreferences preferences = GlobalUtil.getHtdPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("HE_STATUS", status);
        editor.putString("HE_MSISDN", msisdn);
        editor.putString("HE_COUNTRY", country);
        editor.putString("HE_OPERATOR", operator);
        editor.commit();
    }

    /**
     * True only when a Wi-Fi connection is up. Other transports, such as cellular, count as not
     * connected.
     */
    private boolean isWifiConnected(){
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi.isConnected();
    }

    protected Boolean fetchEnrichment(Void... vars) {
        try{
            // Resets the stored values first, so HE_STATUS is false on every early return. Only
            // the backend response handled below can change it.
            saveHeData(false, "", "", "");
            // On Wi-Fi no request is made and the result is false.
            if(isWifiConnected())
                return false;

            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet("http://services.sunhill-technologies.com/headerenrichment/api/ResolveDeviceInfo");
            Log.i(TAG, "call url: http://services.sunhill-technologies.com/headerenrichment/api/ResolveDeviceInfo");
            publishProgress("Calling:http://services.sunhill-technologies.com/headerenrichment/api/ResolveDeviceInfo");
            HttpResponse responsePOST = client.execute(get);
            // HTTP 204 (No Content) means nothing was resolved, so the task ends with false.
            if (responsePOST.getStatusLine().getStatusCode() == 204) {
                publishProgress("Status line 204 (ERROR)");
                Log.i(TAG, "Es konnte keine Nummer ermittelt werden.");
                Log.i(TAG, "Also weiter wie bisher...");
                return false;
            }

            HttpEntity entity = responsePOST.getEntity();
            String response = EntityUtils.toString(entity);
            Log.i(TAG, "sunhill response: "+response);
            publishProgress("response");
            publishProgress(response);
            Thread.sleep(1000);

            // The body must be JSON with a result object holding a string transactionID, for
            // example {"result":{"transactionID":"abc"}}. A missing key throws and lands in the
            // catch below.
            JSONObject result = new JSONObject(response);
            JSONObject subResult = result.getJSONObject("result");
            String transactionId = subResult.getString("transactionID");
            Log.i(TAG, "transactionID: " + transactionId);

            // The transaction ID comes from the remote response and is XML-escaped before
            // embedding, while Counters.kvpId is inserted as is.
            String regData = "<regData><mode>60</mode><kvp>" + Counters.kvpId + "</kvp><transactionId>" + StringUtils2.escapeXml(transactionId) + "</transactionId></regData>";
            publishProgress("Calling tvm : (regData)");
            publishProgress(regData);
            Thread.sleep(1000);

            MserviceRequest request = new MserviceRequest("web.RegisterProzess", regData, null, null, null, true);
            Element p = HttpsRequestSender.sendRequest(request);
            // A null reply gives false. Otherwise the result is whatever HE_STATUS holds after
            // ProcessDataHandler has handled the response.
            if (p != null){
                ProcessDataHandler.handleResponse(p, request);
                SharedPreferences preferences = GlobalUtil.getHtdPreferences(context);
                return preferences.getBoolean("HE_STATUS", false);
            }
            else
                return false;
        }
        catch(Exception e){
            publishProgress("Something went wrong (!!)");
            Log.d(TAG, String.valueOf(e.getLocalizedMessage()));
            return false;
        }
    }

    /**
     * Runs on the UI thread. The result is never null here, because every path of fetchEnrichment
     * returns a non-null Boolean.
     */
    protected void handleResult(final Boolean result) {
        super.onPostExecute(result);

        if (listener != null) {
            listener.onResult(result);
        }
    }

    @Override
    protected Boolean doInBackground(Void... vars) {
        return fetchEnrichment(vars);
    }

    protected void onPostExecute(final Boolean result) {
        handleResult(result);
    }
}
