package de.norlalin.htd.android.lib;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import de.norlalin.htd.android.lib.util.HtdWebViewClient;

class ExternalLinkClient extends HtdWebViewClient {

    final WebViewFragment owner;

    ExternalLinkClient(final WebViewFragment owner) {
        super();

        this.owner = owner;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

        boolean override = false;

        if ((url.startsWith("http:")) || (url.startsWith("https:"))) {
            // web links are handled as by HtdWebViewClient: PDFs in a viewer, pages in the WebView
            override = super.shouldOverrideUrlLoading(view, url);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                owner.startActivity(intent);
            } catch (final ActivityNotFoundException e) {
                // no app handles this link, so it is ignored
            }
            override = true;
        }

        return override;
    }
}
