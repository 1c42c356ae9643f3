/*
 * Performs an HTTP GET with HttpURLConnection, making up to maxRetries attempts and handing the
 * response stream to the listener. A caller either calls start, which builds the URL from the base
 * URL and parameters and runs run on a new thread, or calls run directly. Each attempt opens the
 * connection, adds the custom headers and an optional Basic Authorization header, records the
 * server's response headers and status, and waits 100 ms before the next try. Credentials are read
 * from global values when the request is constructed. The response stream is closed when run
 * returns, so the listener must read it inside its callback.
 */
package com.ixvatro.common.http;

import android.util.Base64;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class HttpGetRequest extends HttpRequest {

    /**
     * Total number of attempts, not extra tries after the first; 0 or less skips every attempt, so
     * run aborts at once with the return code still at its initial -1.
     */
    private int maxRetries = 3;
    /**
     * Response headers from the latest attempt; null until run reaches the connection, and entries
     * from an earlier attempt stay unless a later one sends the same name.
     */
    Map<String, String> connectionHeaders = null;
    /**
     * Starts at construction time and is refreshed before the connection is queried, after the
     * status arrives and after the body stream is obtained.
     */
    private long lastServerContact = System.currentTimeMillis();
    private InputStream in;
    private String permanentAdditionalParameterString = null;
    private String basicAuthUser = null;
    private String basicAuthPassword = null;

    public HttpGetRequest() {
        initBasicAuthentication();
    }

    public HttpGetRequest(HashMap<String, String> parameters) {

        if (parameters != null) {
            setAdditionalParameters(parameters);
        }

        initBasicAuthentication();
    }

    public HttpGetRequest(String url, IHttpListener resultHandler) {
        setUrl(url);
        setHttpListener(resultHandler);

        initBasicAuthentication();
    }

    /**
     * Both global values must exist; if either is missing the credentials stay null and run sends
     * no Authorization header.
     */
    protected void initBasicAuthentication() {
        if (GlobalDataManager.getInstance().hasGlobalValue("BasicHTTPAuthenticationUsername") &&
                GlobalDataManager.getInstance().hasGlobalValue("BasicHTTPAuthenticationPassword")) {

            setBasicAuthUser((String) GlobalDataManager.getInstance().getGlobalValue("BasicHTTPAuthenticationUsername"));
            setBasicAuthPassword((String) GlobalDataManager.getInstance().getGlobalValue("BasicHTTPAuthenticationPassword"));
        }
    }

    public String getBasicAuthPassword() {
        return basicAuthPassword;
    }

    public String getBasicAuthUser() {
        return basicAuthUser;
    }

    /**
     * Before run has captured any headers, or for a name the server did not send, this falls back
     * to the base class, which returns null.
     */
    @Override
    public String getConnectionHeader(String header) {
        if (connectionHeaders != null && connectionHeaders.containsKey(header)) {
            return connectionHeaders.get(header);
        } else {
            return super.getConnectionHeader(header);
        }
    }

    @Override
    public InputStream getInputStream() {
        return in;
    }

    public long getLastServerContact() {
        return lastServerContact;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public String getPermanentAdditionalParameterString() {
        return permanentAdditionalParameterString;
    }

    public void run() {
        boolean success = false; //true if everything works like planned
        int counter = 0;
        setActive(true);

        // Only a 200 ends the loop early: with maxRetries 3 and a server answering 503, the
        // request is sent three times, sleeps 100 ms after each attempt, and ends in abort with
        // code 503.
        while (!success && counter < maxRetries) {
            try {
                // Covers a direct call to run without start; generateUrl throws when no base URL
                // is known, and the final catch turns that into ERROR_INTERNAL_CLIENT_ERROR for
                // the attempt.
                if (getUrl() == null) {
                    setUrl(generateUrl());
                }

                MDVLogger.d("HTTP GET", getUrl());

                URL url = new URL(getUrl());

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(CONNECTION_TIMEOUT);

                if (additionalHeaderFields != null) {
                    for (Map.Entry<String, String> entry : additionalHeaderFields.entrySet()) {
                        conn.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }

                //Basic HTTP auth ?
                if (basicAuthUser != null && basicAuthPassword != null) {
                    // For user a and password b this gives a:b, encoded as YTpi; NO_WRAP keeps
                    // line breaks out of the Base64 text, which would otherwise corrupt the header
                    // value.
                    String userpassword = basicAuthUser + ":" + basicAuthPassword;
                    String encoding = Base64.encodeToString(userpassword.getBytes("UTF-8"), Base64.NO_WRAP);

                    conn.setRequestProperty("Authorization", "Basic " + encoding);
                }

                lastServerContact = System.currentTimeMillis();

                if (connectionHeaders == null) {
                    connectionHeaders = new HashMap<String, String>();
                }

                // getHeaderFields makes HttpURLConnection send the request, so every request
                // property has to be set above this point.
                if (conn.getHeaderFields() != null) {
                    for (String header : conn.getHeaderFields().keySet()) {
                        connectionHeaders.put(header, conn.getHeaderField(header));
                    }
                }

                setReturnCode(conn.getResponseCode());
                lastServerContact = System.currentTimeMillis();
                MDVLogger.d("HTTP GET", "Response code: " + getReturnCode());

                // Any other status puts the error stream in in and counts as a failed attempt;
                // that status stays as the return code passed to abort if no later attempt
                // succeeds.
                if (getReturnCode() == HttpURLConnection.HTTP_OK) {
                    in = conn.getInputStream();
                    lastServerContact = System.currentTimeMillis();
                    success = true;
                } else {
                    in = conn.getErrorStream();
                }

            } catch (MalformedURLException e) {
                setReturnCode(ERROR_INTERNAL_CLIENT_ERROR);
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                setReturnCode(ERROR_TIMEOUT);
            } catch (SocketException e) {
                setReturnCode(ERROR_NO_NETWORK_AVAILABLE);
                e.printStackTrace();
            } catch (UnknownHostException e) {
                // An unknown host is reported as 400, which getError groups with the 4xx client
                // errors.
                setReturnCode(HttpURLConnection.HTTP_BAD_REQUEST);
                e.printStackTrace();
            } catch (IOException e) {
                setReturnCode(ERROR_INTERNAL_CLIENT_ERROR);
                e.printStackTrace();
            } catch (Exception e) {
                setReturnCode(ERROR_INTERNAL_CLIENT_ERROR);
                e.printStackTrace();
            }

            counter++;

            if (!success) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    //Ignore
                }
            }
        }

        // Success is reported as return code 0, replacing the 200 status, before the listener runs
        // on this same thread.
        if (success) {
            setReturnCode(0);

            if (getHttpListener() != null) {
                try {
                    getHttpListener().onResponseReceived(this);
                } catch (Throwable e) {
                    // A listener failure, for example while parsing the stream, turns the finished
                    // request into an abort with ERROR_PARSING, so onAborted follows
                    // onResponseReceived.
                    e.printStackTrace();

                    //Caught an exception in the listener --> this can be done
                    //by wrong parsing etc.
                    setReturnCode(ERROR_PARSING);
                    abort();
                }
            }
        } else {
            abort();
        }

        setActive(false);

        // Closing happens after the listener has returned, so a listener that keeps the stream for
        // later finds it closed.
        try {
            if (in != null) {
                in.close();
            }
        } catch (Exception e) {
            //Ignore
        }
    }

    public void setBasicAuthPassword(String basicAuthPassword) {
        this.basicAuthPassword = basicAuthPassword;
    }

    public void setBasicAuthUser(String basicAuthUser) {
        this.basicAuthUser = basicAuthUser;
    }

    public void setLastServerContact(long lastServerContact) {
        this.lastServerContact = lastServerContact;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public void setPermanentAdditionalParameterString(String additionalParameterString) {
        this.permanentAdditionalParameterString = additionalParameterString;
    }

    /**
     * Runs this request, with its headers, basic auth and retry settings, on a new thread.
     */
    public void start() {
        // Always rebuilds the URL from the base URL and parameters, replacing any URL passed to
        // the constructor; a missing base URL throws here on the caller's thread.
        setUrl(generateUrl());

        setActive(true);

        new Thread(this).start();
    }
}
