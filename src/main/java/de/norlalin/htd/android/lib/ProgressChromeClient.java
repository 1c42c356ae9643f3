/*
 * Forwards the WebView's page-load progress (0 to 100) to the owning WebViewFragment's
 * updateProgress.
 */
package de.norlalin.htd.android.lib;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class ProgressChromeClient extends WebChromeClient {

    final WebViewFragment owner;

    ProgressChromeClient(final WebViewFragment owner) {
        super();

        this.owner = owner;
    }

    @Override
    public void onProgressChanged(final WebView view, final int progress) {
        this.owner.updateProgress(progress);
        super.onProgressChanged(view, progress);
    }
}
