/*
 * Exposes one JavaScript-callable method that passes the page HTML from the web content back to
 * the owning S3DWebView, which parses it.
 */
package de.norlalin.htd.android.lib.s3d;

import android.webkit.JavascriptInterface;

class JsBridge {

    final S3DWebView webView;

    JsBridge(S3DWebView webView) {
        this.webView = webView;
    }

    @JavascriptInterface
    public void processHTML(String html) {
        webView.parseForm(html);
    }

}
