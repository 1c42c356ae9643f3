/*
 * Watches page navigation in an S3DWebView. When a page whose URL starts with returnUrl begins
 * loading, it triggers the HTML capture and replaces the page with a wait message. Load errors for
 * other URLs go to the listener, and SSL errors cancel the load.
 */
package de.norlalin.htd.android.lib.s3d;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class S3DWebViewClient extends WebViewClient {

    final S3DWebView webView;
    
    S3DWebViewClient(S3DWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Once injected is true, every later page start is ignored. This includes the start of the
        // wait page loaded below, which would otherwise run this check again.
        if (!webView.injected) {
            // On reaching the return URL, hand the page HTML to the JS bridge once and show a wait page
            if (url.startsWith(webView.returnUrl)) {
                view.loadUrl(String.format("javascript:window.%s.processHTML(document.getElementsByTagName('html')[0].innerHTML);",
                		S3DWebView.JS_INTERFACE_NAME));
                webView.injected = true;
                view.stopLoading();
                view.loadData("<html><head></head><body>Bitte warten...</body></html>",
                    "text/html",
                    "UTF-8");
            } else {
                super.onPageStarted(view, url, favicon);
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Failures on URLs under returnUrl are not reported, because onPageStarted stops that load
        // itself.
        if (!failingUrl.startsWith(webView.returnUrl)) {
            if (webView.listener != null)
                webView.listener.onError(errorCode, description, failingUrl);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Cancelling makes any page with a certificate problem fail to load rather than proceed.
        handler.cancel();
    }
}
