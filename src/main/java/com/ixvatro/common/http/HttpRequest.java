package com.ixvatro.common.http;

import android.util.Log;
import android.util.Xml;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVHttpRequestError;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.util.ByteArrayBuffer;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Base for the GET and POST requests. returnCode holds either an HTTP status or one of the
 * negative ERROR_* codes, and starts at -1 until the request reports a result.
 */
public abstract class HttpRequest extends PriorityRunnable {
    public static final int ERROR_INTERNAL_CLIENT_ERROR = -99;
    public static final int ERROR_NO_NETWORK_AVAILABLE = -2;
    public static final int ERROR_TIMEOUT = -3;
    public static final int ERROR_PARSING = -4;
    protected static final int MAX_RUNNING_REQUESTS = 3;
    public static Xml.Encoding XML_ENCODING = Xml.Encoding.ISO_8859_1;
    public static String URL_CHARSET_NAME = "ISO_8859_1";
    /**
     * getBaseUrl and generateUrl fall back to this value.
     */
    public static String BASE_URL = null; //Default base URL, used when no base URL is set on the request
    public static int CONNECTION_TIMEOUT = 30000;
    /** Global counter for all requests in sequential order */
    public static AtomicLong globalRequestID = new AtomicLong();
    private String baseUrl = null;
    protected HashMap<String, String> additionalHeaderFields = null; //Additional header fields that will be set
    private Object tag; //User defined tag
    private String url = null; //Completed URL (might be constructed from additional parameters)
    private HashMap<String, String> additionalParameters = new HashMap<String, String>(); //saves parameters that are used
    private int returnCode = -1;
    private IHttpListener httpListener = null; //Receiver for different callbacks like onAborted, onResponseReceived
    private LiveUpdateListener liveListener = null; // Receiver for "live" updates
    private boolean isActive = false;
    private AppConfig.EfaConfig efa = null; //Associated EFA config
    protected boolean requiresEFASession = false;
    /** Saves the request ID. Can be used to match requests w/ response handlers */
    protected long requestID = 0;

    public HttpRequest() {
        // Every instance, including ones never started, takes the next ID, so IDs rise in order of
        // creation and never repeat within a process.
        requestID = globalRequestID.addAndGet(1);
    }

    /**
     * Parse failures are only printed. The handler may have received partial events, and the
     * caller gets no signal of the failure.
     */
    public static void parseXmlResponse(byte[] response, ContentHandler contentHandler) {
        try {
            Xml.parse(new ByteArrayInputStream(response), XML_ENCODING, contentHandler);
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void parseXmlResponse(byte[] response, Xml.Encoding encoding, ContentHandler contentHandler) {
        try {
            Xml.parse(new ByteArrayInputStream(response), encoding, contentHandler);
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void parseXmlResponse(InputStream inputStream, ContentHandler contentHandler) {
        try {
            Xml.parse(inputStream, XML_ENCODING, contentHandler);
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the content from an input stream (e.g. the stream returned from {@link #getInputStream()}.<br>
     * The stream is <b>not</b> closed!
     */
    public static byte[] readStreamToArray(InputStream in) {
        byte[] b = new byte[512];
        ByteArrayBuffer buffer = new ByteArrayBuffer(1024 * 40);
        // Starting at 0 lets the first read happen. The loop then ends only when read returns -1,
        // so a stream that never signals its end blocks here.
        int bytesRead = 0; //=0, because if no data has been received, no error will be detected

        try {
            while (true) {
                if (bytesRead < 0) {
                    break;
                }

                bytesRead = in.read(b);

                // A read of 0 bytes appends nothing and simply loops again.
                if (bytesRead > 0) {
                    buffer.append(b, 0, bytesRead);
                }
            }

            Log.v("HTTP", "Successfully read " + buffer.length() + " bytes.");
        } catch (IOException e) {
            e.printStackTrace();
            // A mid-stream failure discards the bytes already read and returns null rather than a
            // partial array.
            return null;
        }

        return buffer.toByteArray();
    }

    public static void request(HashMap<String, String> parameters, IHttpListener resultHandler) {
        HttpRequest request = new HttpGetRequest(parameters);
        request.httpListener = resultHandler;

        Thread th = new Thread(request);
        th.start();
    }

    public static HttpRequest request(String url, HashMap<String, String> additionalHeaderFields, IHttpListener resultHandler) {
        // The null map skips setAdditionalParameters, so the parameters stay as the default empty
        // map.
        HttpRequest request = new HttpGetRequest(null);
        request.url = url;
        request.additionalHeaderFields = additionalHeaderFields;
        request.httpListener = resultHandler;

        Thread th = new Thread(request);
        th.start();

        return request;
    }

    public static HttpRequest request(String url, IHttpListener resultHandler) {
        return request(url, null, resultHandler);
    }

    /**
     * This also marks the request inactive, so callers can rely on isActive() being false after an
     * abort.
     */
    public void abort() {
        isActive = false;
        Log.d("HTTP", "Aborted with code " + getReturnCode() + ": " + getUrl());

        if (httpListener != null) {
            httpListener.onAborted(this);
        }
    }

    /**
     * Generates a string that could be added to an URL.<br>
     * The string has this form: <i>param1=value1&param2=value2</i>
     */
    protected String generateAdditionalParameterString() {
        // Values are appended raw, without URL encoding, and HashMap order makes the parameter
        // order unspecified. Example: {a=1, b=2} gives "a=1&b=2" or "b=2&a=1". An empty or null
        // map gives "".
        String retVal = "";

        if (additionalParameters != null) {
            Iterator<String> it = additionalParameters.keySet().iterator();

            while (it.hasNext()) {
                String key = it.next();

                retVal += key + "=" + additionalParameters.get(key);

                if (it.hasNext()) {
                    retVal += "&";
                }
            }
        }

        return retVal;
    }

    public String generateUrl() {
        String url = getBaseUrl();

        if (url == null) {
            throw new IllegalArgumentException("No base url set for HTTP request!");
        }


        if (!url.endsWith("/")) {
            url += "/";
        }

        url += generateAdditionalParameterString();

        return url;
    }

    public HashMap<String, String> getAdditionalParameters() {
        return additionalParameters;
    }

    public void addHeader(String key, String value) {
        if (additionalHeaderFields == null) {
            additionalHeaderFields = new HashMap<String, String>();
        }

        additionalHeaderFields.put(key, value);
    }

    public String getAdditionalParametersAsString() {
        return generateAdditionalParameterString();
    }

    public String getBaseUrl() {
        return baseUrl != null ? baseUrl : BASE_URL;
    }

    /**
     * This is a method just used for querying eventual HTTP header fields.
     * Implementation should be done by subclasses.
     */
    public String getConnectionHeader(String connectionHeader) {
        return null;
    }

    public AppConfig.EfaConfig getEfa() {
        return efa;
    }

    public MDVHttpRequestError getError(int resultCode) {
        String header = "";
        String description = "";

        // The checks run in order: -2 first; then -3 and 400-499; then 500 and above; and
        // everything else (-1, -4, -99, 0, 1xx to 3xx) goes to the generic message.
        if (resultCode == ERROR_NO_NETWORK_AVAILABLE) {
            //No connection to the server
            header = I18n.get("Error_NoConnectionToServer.Header");
            description = I18n.get("Error_NoConnectionToServer.Description");
        } else if (resultCode == ERROR_TIMEOUT || (resultCode >= HttpURLConnection.HTTP_BAD_REQUEST && resultCode < HttpURLConnection.HTTP_INTERNAL_ERROR)) {
            //Timeout or HTTP error 4xx: client errors (bad request, page not found, etc.)
            header = I18n.get("Error_Http4xx.Header");
            description = I18n.get("Error_Http4xx.Description");
        } else if (resultCode >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
            //HTTP error 5xx: server errors (internal server error, etc.)
            header = I18n.get("Error_Http5xx.Header");
            description = I18n.get("Error_Http5xx.Description");
        } else {
            //Other error codes
            header = I18n.get("Error_Http0.Header");
            description = I18n.get("Error_Http0.Description");
        }

        MDVHttpRequestError httpError = new MDVHttpRequestError(header, description);
        return httpError;
    }

    public IHttpListener getHttpListener() {
        return httpListener;
    }

    public LiveUpdateListener getLiveListener() {
        return liveListener;
    }

    public abstract InputStream getInputStream();

    /** Returns the request ID. Use this to identify requests */
    public long getRequestID() {
        return requestID;
    }

    public String getResponseAsString() throws IOException {
        return getResponseAsString("UTF-8");
    }

    /**
     * The stream is closed even when decoding fails, so this can be called only once per response.
     * A null stream yields "".
     */
    public String getResponseAsString(String encoding) throws IOException {
        InputStream is = getInputStream();
        String result = "";

        // We only read the content if input stream is valid
        if (is != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];

            try {
                Reader reader = new BufferedReader(new InputStreamReader(is, encoding));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }

            result = writer.toString();
        }

        return result;
    }

    /**
     * Returns the return code of the request (HTTP status or one of the negative error codes).
     */
    public int getReturnCode() {
        return returnCode;
    }

    public Object getTag() {
        return tag;
    }

    protected String getUrl() {
        return url;
    }

    public boolean isActive() {
        return isActive;
    }

    public boolean isRequiresEFASession() {
        return requiresEFASession;
    }

    @Override
    public abstract void run();

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    public void setAdditionalParameters(HashMap<String, String> additionalParameters) {
        this.additionalParameters = additionalParameters;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setEfa(AppConfig.EfaConfig efa) {
        this.efa = efa;
    }

    public void setHttpListener(IHttpListener httpListener) {
        this.httpListener = httpListener;
    }

    public void setLiveListener(LiveUpdateListener liveListener) {
        this.liveListener = liveListener;
    }

    public void setRequiresEFASession(boolean requiresEFASession) {
        this.requiresEFASession = requiresEFASession;
    }

    protected void setReturnCode(int resultCode) {
        this.returnCode = resultCode;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    protected void setUrl(String url) {
        this.url = url;
    }
}
