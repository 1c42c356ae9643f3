/*
 * A WebView that loads an authorization flow, waits for the page under returnUrl, and extracts the
 * MD and PaRes input values from that page's HTML. Setup wires a JavaScript bridge and two clients
 * that all share this view's fields. The web client injects script when a page under returnUrl
 * starts, the bridge passes the page HTML to parseForm, and parseForm reports to the listener. The
 * injected flag makes that hand-off happen once per view.
 */
package de.norlalin.htd.android.lib.s3d;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class S3DWebView extends WebView {

    static String JS_INTERFACE_NAME = "D3SJS";

    private static Pattern DOWNLOAD_FORM_PATTERN = Pattern.compile(".*?(<form[^<>]* name=\\\"downloadForm\\\"[^<>]*>).*?",
            Pattern.DOTALL);

    /**
     * Captures the whole input tag whose name attribute is exactly "MD". [^<>]* keeps the match
     * inside one tag, and DOTALL lets the tag span lines.
     */
    private static Pattern MD_PATTERN = Pattern.compile(".*?(<input[^<>]* name=\\\"MD\\\"[^<>]*>).*?",
            Pattern.DOTALL);

    private static Pattern PAREQ_PATTERN = Pattern.compile(".*?(<input[^<>]* name=\\\"PaReq\\\"[^<>]*>).*?",
            Pattern.DOTALL);

    private static Pattern TERM_URL_PATTERN = Pattern.compile(".*?(<input[^<>]* name=\\\"TermUrl\\\"[^<>]*>).*?",
            Pattern.DOTALL);

    private static Pattern PARES_PATTERN = Pattern.compile(".*?(<input[^<>]* name=\\\"PaRes\\\"[^<>]*>).*?",
            Pattern.DOTALL);

    /**
     * Takes the text between value=" and the next double quote. The attribute must be
     * double-quoted and preceded by a space, so <input name="MD" value="abc"> yields abc.
     */
    private static Pattern VALUE_PATTERN = Pattern.compile(".*? value=\\\"(.*?)\\\"",
            Pattern.DOTALL);

    private static Pattern ACTION_PATTERN = Pattern.compile(".*? action=\\\"(.*?)\\\"",
            Pattern.DOTALL);

    /**
     * Set by S3DWebViewClient once the return page has been handed to the bridge. The code shown
     * only ever sets it to true, so a view captures one result.
     */
    boolean injected = false;
    boolean debugMode = false;
    /**
     * Prefix that marks the page to capture. While it is an empty string it matches every URL,
     * because startsWith("") is always true.
     */
    String returnUrl = "";
    AuthorizationListener listener = null;

    public S3DWebView(Context context) {
        super(context);
        setupWebView();
    }

    public S3DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupWebView();
    }

    public S3DWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupWebView();
    }

    /**
     * Called through the JavaScript bridge with the inner HTML of the html element. Each field
     * falls back to "" when its tag is absent. If the tag exists but has no double-quoted value,
     * the whole tag text is passed on instead.
     */
    final void parseForm(String v) {
        String md = "";
        String pares = "";

        Matcher mdMatcher = MD_PATTERN.matcher(v);
        Matcher paresMatcher = PARES_PATTERN.matcher(v);

        if (mdMatcher.find())
            md = mdMatcher.group(1);

        if (paresMatcher.find())
            pares = paresMatcher.group(1);

        if (!TextUtils.isEmpty(md)) {
            Matcher valueMatcher = VALUE_PATTERN.matcher(md);

            if (valueMatcher.find())
                md = valueMatcher.group(1);
        }

        if (!TextUtils.isEmpty(pares)) {
            Matcher valueMatcher = VALUE_PATTERN.matcher(pares);

            if (valueMatcher.find())
                pares = valueMatcher.group(1);
        }

        if (listener != null)
            listener.onAuthorizationResult(md, pares, returnUrl);
    }

    /**
     * JavaScript must be enabled for the injected processHTML call to run. The bridge is
     * registered under JS_INTERFACE_NAME, the same name the web client uses to build that script.
     */
    private void setupWebView() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setBuiltInZoomControls(false);
        addJavascriptInterface(new JsBridge(this), JS_INTERFACE_NAME);

        setWebViewClient(new S3DWebViewClient(this));
        setWebChromeClient(new S3DChromeClient(this));
    }

    public void setAuthorizationListener(AuthorizationListener listener) {
        this.listener = listener;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }
}
