/*
 * Shows one disruption message in a WebView. The description is loaded as a URL if it is
 * non-empty; otherwise the category is loaded as inline HTML. url, htmlData and title survive
 * recreation through the saved-state bundle. onCreateView finds the progress bar and web view.
 * onActivityCreated wires up the clients and starts loading. ProgressChromeClient2 then forwards
 * load progress to setProgress, which hides the bar once progress reaches 100.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import de.norlalin.htd.android.lib.ausk.Message;
import de.norlalin.htd.android.lib.util.HtdWebViewClient;
import de.norlalin.htd.android.lib.util.StringUtils2;

public class DisruptionWebFragment extends BaseFragment
{
    private String title = "Störungsmeldung";
    private String url = null;
    private String htmlData = null;
    private ProgressBar progressBar = null;
    private WebView webView = null;
    private HtdWebViewClient pageClient = null;

    @Deprecated
    public DisruptionWebFragment( Message info )
    {
        // These values are only set here or read back from saved state. A fragment re-created by
        // the system uses the no-argument constructor and depends on onSaveInstanceState to keep
        // them.
        this.url = info.getDescription();
        this.htmlData = info.getCategory();
    }

    public DisruptionWebFragment()
    {
    }

    @Override
    protected String getLogTag()
    {
        return "StoerungsMeldungenWebView";
    }

    public void setProgress( int progress )
    {
        // Needs onCreateView to have run, because progressBar is assigned there. The max is 100,
        // so a value of 100 hides the bar; only a new onCreateView makes it visible again.
        this.progressBar.setProgress( progress );
        if ( progress >= this.progressBar.getMax() )
        {
            this.progressBar.setVisibility( View.GONE );
        }
    }

    public void setTitle( String string )
    {
        this.title = string;
    }

    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );
        Log.i( "StoerungsMeldungenWebView", "onActivityCreated" );
        // Saved values replace the ones from the constructor. On a first start the bundle is null
        // and the constructor values are kept.
        if ( savedInstanceState != null )
        {
            this.url = savedInstanceState.getString( "url" );
            this.htmlData = savedInstanceState.getString( "htmlData" );
            this.title = savedInstanceState.getString( "title" );
        }
        this.pageClient = new HtdWebViewClient();
        this.webView.setWebChromeClient( new ProgressChromeClient2( this ) );
        this.webView.setWebViewClient( this.pageClient );
        // Enabled so that scripts on the loaded page run.
        this.webView.getSettings().setJavaScriptEnabled( true );
        this.progressBar.setProgress( 0 );
        Drawable prgBarDrw = this.getResources().getDrawable(
                R.drawable.progressbar_webview );
        this.progressBar.setProgressDrawable( prgBarDrw );

        // URL hat Vorrang vor dem HTML-Inhalt
        if ( StringUtils2.isNotEmpty( this.url ) )
        {
            this.webView.loadUrl( this.url );
        } else
        {
            // Reached when url is null or empty. htmlData is then rendered as a UTF-8 HTML page.
            this.webView.loadData( this.htmlData, "text/html; charset=utf-8",
                    "utf-8" );
        }
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        outState.putString( "url", this.url );
        outState.putString( "htmlData", this.htmlData );
        outState.putString( "title", this.title );
    }

    public void onAttach( Activity activity )
    {
        super.onAttach( activity );
        Log.i( "StoerungsMeldungenWebView", "onAttach()" );

    }

    public View onCreateView( LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState )
    {
        super.onCreateView( inflater, container, savedInstanceState );
        View layout = inflater.inflate( R.layout.frag_webview, container, false );

        this.progressBar = (ProgressBar)layout.findViewById( R.id.progressBar );
        this.progressBar.setMax( 100 );
        this.progressBar.setVisibility( View.VISIBLE );

        this.webView = (WebView)layout.findViewById( R.id.webView1 );

        return layout;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.v( "StoerungsMeldungenWebView", "onResume" );
        // Set on every resume, so a title from setTitle or from saved state appears in the action
        // bar.
        this.setActionBarTitle( this.title );
    }
}
