/*
 * Sends a string body as an HTTP POST and returns the response body as text. Every failure is
 * turned into an empty result, so callers never see an exception.
 */
package de.norlalin.htd.android.lib.s3d;

import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpConnection {
    /**
     * Returns the response body, or "" when there is no entity or when building, sending or
     * reading the request throws. Callers cannot tell a failure from an empty reply.
     */
    public static String post(String url, String xmlData) {
        String responseData = "";
        try {
            HttpParams httpParams = new BasicHttpParams();
            // A connection attempt that takes longer than 60 000 ms aborts the call, as does a gap
            // between reads longer than 60 000 ms.
            HttpConnectionParams.setConnectionTimeout(httpParams, 60 * 1000);
            HttpConnectionParams.setSoTimeout(httpParams, 60 * 1000);

            HttpClient httpClient = new DefaultHttpClient(httpParams);
            // The user agent is the platform default, taken from the http.agent system property.
            httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
                    System.getProperty("http.agent"));

            HttpPost httpPost = new HttpPost(url);
            // The body is encoded as UTF-8.
            httpPost.setEntity(new StringEntity(xmlData, "UTF-8"));
            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            if (httpEntity != null) {
                responseData = EntityUtils.toString(httpEntity);
                Log.i("HttpsConnection", "responseData: " + responseData);
            }
        } catch (Exception e) {
            Log.i("HttpsConnection", "doRequest: " + e);
        }
        return responseData;
    }
}
