/*
 * Shows a web page in a WebView with a load progress bar. Callers set title, url and hostNotify
 * through the setters; onSaveInstanceState and onCreate carry these values across recreation.
 * onCreateView binds the views, and onActivityCreated attaches ExternalLinkClient and
 * ProgressChromeClient, configures the settings and loads the url. notifyHost registers this
 * fragment as the host activity's back handler when hostNotify is set; onBackPressed2 and
 * onDestroyView clear it again.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import de.norlalin.htd.android.lib.util.HtdWebViewClient;
import de.norlalin.htd.android.lib.util.StringUtils2;

public class WebViewFragment extends BaseFragment {

    private String title = "", url = "";
    private boolean hostNotify = false;
    private ProgressBar progressBar = null;
    private WebView webView = null;
    private HtdWebViewClient contentClient = null;

    @Override
    protected String getLogTag() {
        return "WebView";
    }

    /**
     * The bar's maximum is 100, matching the WebView's progress range, so it is hidden once a page
     * reports 100; nothing here makes it visible again.
     */
    public void updateProgress(final int progress) {
        this.progressBar.setProgress(progress);

        if (progress >= progressBar.getMax()) {
            progressBar.setVisibility(View.GONE);
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setHostNotify(boolean notify) {
        this.hostNotify = notify;
    }

    public void prepareHost() {
        getHtdActivity().reload();
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Does nothing unless setHostNotify(true) was called.
     */
    public void notifyHost() {
        if (hostNotify) {
            getHtdActivity().setBackHandler(this);
        }
    }

    /**
     * Releases the back handler, reloads the host and then reloads the url, so the page starts
     * over.
     */
    @Override
    public void onBackPressed2() {
        getHtdActivity().clearBackHandler();
        prepareHost();
        if (StringUtils2.isNotEmpty(url)) {
            this.webView.loadUrl(url);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores what the setters gave, as onSaveInstanceState stored it.
        if (savedInstanceState != null) {
            this.title = savedInstanceState.getString("title");
            this.url = savedInstanceState.getString("url");
            this.hostNotify = savedInstanceState.getBoolean("hostNotify");
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.i(getLogTag(), "onActivityCreated");

        // Open all Urls externally unless it is a web link
        this.contentClient = new ExternalLinkClient(this);
        this.contentClient.setPageListener(this);
        this.webView.setWebChromeClient(new ProgressChromeClient(this));
        this.webView.setWebViewClient(contentClient);

        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.getSettings().setUseWideViewPort(true);
        this.webView.getSettings().setLoadWithOverviewMode(true);
        this.webView.getSettings().setBuiltInZoomControls(true);
        // Progress starts at 0 for the first load.
        this.webView.getSettings().setDefaultTextEncodingName("");

        this.progressBar.setProgress(0);

        // set a custom style
        Resources resources = getResources();
        Drawable customDrawable = resources.getDrawable(R.drawable.progressbar_webview);
        this.progressBar.setProgressDrawable(customDrawable);


        // An empty url leaves the WebView blank.
        if (StringUtils2.isNotEmpty(url)) {
            this.webView.loadUrl(url);
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        Log.i(getLogTag(), "onAttach()");
    }


    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.frag_webview, container, false);

        this.progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // 100 is the top of the range that WebChromeClient.onProgressChanged reports.
        this.progressBar.setMax(100);
        this.progressBar.setVisibility(View.VISIBLE);

        this.webView = (WebView) rootView.findViewById(R.id.webView1);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.v(getLogTag(), "onResume");

        setActionBarTitle(title);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", this.title);
        outState.putString("url", this.url);
        outState.putBoolean("hostNotify", this.hostNotify);
    }

    @Override
    public void onDestroyView() {
        // The back handler that notifyHost set is released when the page leaves the screen.
        getHtdActivity().clearBackHandler();
        super.onDestroyView();
    }
}
