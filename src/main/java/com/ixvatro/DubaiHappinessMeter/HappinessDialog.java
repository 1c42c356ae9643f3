package com.ixvatro.DubaiHappinessMeter;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ixvatro.MdvCompanion.R;

public class HappinessDialog extends Dialog {
    private Context context;
    private WebView webView;
    private ProgressBar progressBar;

    public HappinessDialog(Context context) {
        super(context);
        this.context = context;
        init();
    }

    private void init(){
        // Window features must be requested before setContentView, or Android throws, so this call
        // has to stay first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.happiness_dialog);
        webView = (WebView) findViewById(R.id.dialog_webview);
        progressBar = (ProgressBar) findViewById(R.id.progress_loading);
        progressBar.setVisibility(View.GONE);

        ImageView closeBtn = (ImageView)findViewById(R.id.close_webview_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               HappinessDialog.this.dismiss();
            }
        });

        // Removes the default dialog window background so only what the layout draws is visible.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        WebSettings webViewSettings = webView.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        // Passing true also deletes disk-cached files, so each dialog starts without cached pages.
        webView.clearCache(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // The spinner is hidden again only in onPageFinished; for the done URL it is shown
                // just before the dialog closes.
                progressBar.setVisibility(View.VISIBLE);
                if(url.contains("happiness://done")){
                    HappinessDialog.this.dismiss();
                    // Returning true stops the WebView from loading the done URL.
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        });
    }

    public WebView getWebView(){
        return webView;
    }
}
