/*
 * Shows either raw HTML or a URL in a web view with JavaScript enabled. The content, title, zoom
 * and link handling are set through setters before the view is created. onCreateView inflates the
 * layout, and initLayout attaches a WebViewClient and then calls refreshView, which prefers html
 * over url. The client cancels pages with certificate errors, hands some links to external apps,
 * replaces failed .html pages with a blank page and an alert, and after each page sends a
 * drawer-icon command to the controller. Back navigation, through goToPreviousState and the home
 * menu item, first walks the web view history.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.ixvatro.MdvCompanion.Companion4Activity;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;

// Displays a simple html page or html content
@SuppressLint("SetJavaScriptEnabled")
public class HtmlViewerFragment extends MdvFragment {

    protected WebView webView;
    private LinearLayout rootView;

    /**
     * Checked on every link the page tries to open; when true, all links leave the web view.
     */
    protected boolean openUrlsInExternalBrowser = false;
    /**
     * Read only in initLayout, so setSupportZoom only has an effect when it is called before the
     * view is created.
     */
    private boolean isZoomEnabled;

    /**
     * url, title and html are read only by initLayout and refreshView, so the setters must be
     * called before onCreateView.
     */
    private String url = null;
    private String title = null;
    private String html = null;

    /**
     * Used only when home is pressed and the web view has no history; SHOWSIDEBAR consumes the tap
     * without calling back.
     */
    private BackAction backAction = BackAction.SHOWSIDEBAR;

    public HtmlViewerFragment() {

    }

    public HtmlViewerFragment(MdvFragment.AppFragmentController appFragmentController) {
        super(appFragmentController);
    }

    @SuppressLint("NewApi")
    protected void displayHtml(String html, String title) {
        if(this.webView != null) {
            // The HTML is passed as page data, not as a URL, so it has no page history behind it.
            webView.loadData(html, "text/html", "utf-8");

            // The title is applied only when the configuration enables additional screen titles.
            if(AppConfig.getInstance().Actionbar_ShowAdditionalScreenTitle) {
                setActionBarTitle(title);
            }
        }
    }

    @SuppressLint("NewApi")
    protected void displayPage(String url, String title) {
        if(this.webView != null) {
            webView.loadUrl(url);

            if(AppConfig.getInstance().Actionbar_ShowAdditionalScreenTitle) {
                setActionBarTitle(title);
            }
        }
    }

    public String getHtml() {
        return html;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public boolean goToPreviousState() {
        // Returns true when the step was used up by web history, so the caller does not leave the
        // screen.
        if(webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.goToPreviousState();
    }

    public boolean isOpenUrlsInExternalBrowser() {
        return openUrlsInExternalBrowser;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to the static controller of the activity when the fragment was built without
        // one.
        if(getAppFragmentController() == null) {
            setAppFragmentController(Companion4Activity.appFragmentController);
        }

        rootView = (LinearLayout)inflater.inflate(R.layout.fragment_html_viewer, null);
        rootView.setPadding(5, 5, 5, 5);

        initLayout();

        return rootView;
    }

    @Override
    protected void initLayout() {
        super.initLayout();

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(title);

        webView = (WebView) rootView.findViewById(R.id.web_view);

        // Enabling JavaScript is why the class carries the SetJavaScriptEnabled suppression.
        webView.getSettings().setJavaScriptEnabled(true);

        if(isZoomEnabled)
            webView.getSettings().setBuiltInZoomControls(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                if(failingUrl.endsWith(".html")) {
                    webView.loadUrl("about:blank");

                    showHint(I18n.get("Error_NoConnectionToServer.Header"), I18n.get("Error_NoConnectionToServer.Description"));
                } else {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            }


            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Never load pages with an invalid certificate
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the web view from loading the link. e.g. "mailto:x" or
                // "doc.pdf" goes to another app. If no app can handle it, the exception is caught
                // and the page stays as it is.
                if (openUrlsInExternalBrowser || url.startsWith("tel:") || url.startsWith("mailto:") || url.endsWith(".pdf")) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No app can handle this link; stay on the current page.
                    }
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Sends false while there is page history and true on the first page; the
                // controller decides what the value means.
                if (webView.canGoBack()) {
                    showDrawerIcon(false);
                } else {
                    showDrawerIcon(true);
                }
            }

        });

        refreshView();
    }

    private void showDrawerIcon(boolean hide) {
        Command cmd = new Command("CHANGE_DRAWER_ICON");
        cmd.setParameter("ADDITIONAL_BOOL", hide);
        // The command goes through the controller instead of touching the activity directly.
        getAppFragmentController().onCommandTriggered(this, cmd);
    }

    /**
     * When both are set, html wins and url is ignored; when neither is set, nothing is loaded.
     */
    private void refreshView() {
        if(html != null) {
            displayHtml(html, title);
        } else if(url != null) {
            displayPage(url, title);
        }
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public void setOpenUrlsInExternalBrowser(boolean openUrlsInExternalBrowser) {
        this.openUrlsInExternalBrowser = openUrlsInExternalBrowser;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    protected void showHint(final String title, final String description) {
        // Posted to the UI thread because the caller can be a web view callback.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(description)
                        .setPositiveButton(I18n.get("Ok"), null)
                        .create();

                dialog.show();
            }
        });
    }

    public void setSupportZoom(boolean supportZoom) {
        isZoomEnabled = supportZoom;
    }

    public void setBackAction(BackAction b) {
        backAction = b;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home first steps back in page history, and only then applies backAction; the tap is
        // always consumed.
        if(item.getItemId() == android.R.id.home) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else if(backAction == BackAction.GOBACK) {
                getActivity().onBackPressed();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public enum  BackAction {
        SHOWSIDEBAR,
        GOBACK
    }
}
