/*
 * Sends a byte payload as an HTTP POST through Apache DefaultHttpClient, in a single attempt on a
 * background thread. The static request methods or start launch run. run builds the entity with an
 * optional content type, adds the custom headers and executes the call. It then passes the
 * response content to the listener, or calls abort on failure or missing content. The content
 * stream is closed in finally, so listeners must read it during onResponseReceived.
 */
package com.ixvatro.common.http;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.BasicManagedEntity;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpPostRequest extends HttpRequest {
    private byte[] request = null;
    private String contentType = null;
    private InputStream in;

    public HttpPostRequest() {

    }

    /**
     * payload.getBytes uses the platform default charset, and a null payload throws here.
     */
    public HttpPostRequest(String url, String payload, IHttpListener resultHandler) {
        setUrl(url);
        request = payload.getBytes();
        setHttpListener(resultHandler);
    }

    //Post request with default specified header fields
    public static void request(String url, byte[] postContent, String contentType, IHttpListener resultHandler) {
        // Passing null headers means only the entity's content type and the client's defaults are
        // sent.
        request(url, null, postContent, contentType, resultHandler);
    }

    //Post request with custom header fields
    public static void request(String url, HashMap<String, String> additionalHeaderFields, byte[] postContent, String contentType, IHttpListener resultHandler) {
        // Declared as the base type, so the private payload fields need casts; this works because
        // the code is inside HttpPostRequest itself.
        HttpRequest request = new HttpPostRequest();

        request.setUrl(url);
        request.additionalHeaderFields = additionalHeaderFields;
        ((HttpPostRequest) request).request = postContent;
        ((HttpPostRequest) request).contentType = contentType;
        request.setHttpListener(resultHandler);

        Thread th = new Thread(request);
        th.start();
    }

    @Override
    public InputStream getInputStream() {
        return in;
    }

    public void run() {
        try {
            Log.d("HTTP POST", getUrl());

            HttpPost httppost = new HttpPost(getUrl());

            ByteArrayEntity entity = new ByteArrayEntity(request);

            // A null or empty content type leaves the entity without one.
            if (contentType != null && !contentType.isEmpty()) {
                entity.setContentType(contentType);
            }

            httppost.setEntity(entity);

            if (additionalHeaderFields != null) {
                for (Map.Entry<String, String> entry : additionalHeaderFields.entrySet()) {
                    httppost.addHeader(entry.getKey(), entry.getValue());
                }
            }

            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(httppost);

            HttpEntity responseEntity = response.getEntity();
            // Every status, including 4xx and 5xx, is stored and still reaches the listener when
            // content exists, so listeners must check getReturnCode.
            setReturnCode(response.getStatusLine().getStatusCode());
            in = ((BasicManagedEntity) responseEntity).getContent();

            if (in == null) {
                abort();
            } else if (getHttpListener() != null) {
                getHttpListener().onResponseReceived(this);
            }
        } catch (MalformedURLException e) {
            // These branches leave the return code as it was, so it stays -1 when no status had
            // arrived before the failure.
            e.printStackTrace();
            abort();
        } catch (ConnectTimeoutException e) {
            setReturnCode(ERROR_TIMEOUT);
            abort();
        } catch (SocketException e) {
            setReturnCode(ERROR_NO_NETWORK_AVAILABLE);
            e.printStackTrace();
            abort();
        } catch (IOException e) {
            e.printStackTrace();
            abort();
        } catch (Exception e) {
            e.printStackTrace();
            abort();
        } finally {

            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                //Ignore
            }
        }
    }

    /**
     * Unlike the GET request, start neither regenerates the URL nor marks the request active, so
     * the URL must already be set.
     */
    public void start() {
        Thread th = new Thread(this);
        th.start();
    }
}
