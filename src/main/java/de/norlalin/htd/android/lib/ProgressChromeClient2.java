/*
 * Forwards WebView load progress (0 to 100) to the owning DisruptionWebFragment, so its bar
 * follows the page load. The base WebChromeClient still gets the event afterwards.
 */
package de.norlalin.htd.android.lib;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/* package-private */class ProgressChromeClient2 extends WebChromeClient
{
    final DisruptionWebFragment owner;

    ProgressChromeClient2( DisruptionWebFragment owner )
    {
        super();
        this.owner = owner;
    }

    public void onProgressChanged( WebView view, int newProgress )
    {
        this.owner.setProgress( newProgress );
        super.onProgressChanged( view, newProgress );
    }
}
