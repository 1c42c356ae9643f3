/*
 * Forwards the page loading progress of an S3DWebView to its AuthorizationListener, and skips the
 * call while no listener is set.
 */
package de.norlalin.htd.android.lib.s3d;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class S3DChromeClient extends WebChromeClient {

    final S3DWebView webView;

    S3DChromeClient(S3DWebView webView) {
        this.webView = webView;
    }
    
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (webView.listener != null)
            webView.listener.onProgress(newProgress);
    }
}
