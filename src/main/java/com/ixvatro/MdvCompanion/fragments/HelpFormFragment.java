/*
 * Builds the info screen from app configuration. It offers an online help button that opens a
 * configured URL, a support button that writes a mail whose subject can carry the app version, and
 * a web view that shows imprint or info content. onCreate creates the imprint manager, and
 * onCreateView inflates the scroll layout and calls initLayout, which wires the buttons and
 * chooses the web view content. Buttons whose configuration value is null are hidden along with
 * their intro text. onResume focuses the web view and switches the state manager to "Imprint".
 */
package com.ixvatro.MdvCompanion.fragments;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.Companion3SidebarActivity;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.RemoteImprint;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.common.util.config.RemoteImprintManager;

import java.io.File;

public class HelpFormFragment extends MdvFragment {

    private Button onlineHelpButton;
    private Button submitButton;
    private ScrollView rootView;

	private WebView webView;
	private RemoteImprintManager remoteImpringManager;

    public HelpFormFragment() {
        sectionTag = "info";
    }

    public HelpFormFragment(MdvFragment.AppFragmentController appFragmentController) {
        super(appFragmentController);
        sectionTag = "info";
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Created here so that it already exists when initLayout, called from onCreateView, falls
		// back to the stored imprints.
		remoteImpringManager = new RemoteImprintManager(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // After a recreation through the no-argument constructor no controller is set, so the
        // static controller of the sidebar activity is used.
        if(getAppFragmentController() == null) {
            setAppFragmentController(Companion3SidebarActivity.appFragmentController);
        }
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(I18n.get("Sidebar.Info"));

        // Inflated without a parent, and the cast requires the layout root to be a ScrollView.
        rootView = (ScrollView)inflater.inflate(R.layout.fragment_help_form, null);
        rootView.setPadding(5, 5, 5, 5);

        initLayout();

        return rootView;
    }

    @Override
    protected void initLayout() {
        super.initLayout();

        // Read once and captured by the click listener, so a later change to the configuration
        // does not reach an already built screen.
        final String url = AppConfig.getInstance().HelpForm_OnlineHelpURL;

        onlineHelpButton = (Button)rootView.findViewById(R.id.help_form_online_help);
		onlineHelpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});

        // The listener above is attached in every case, but with no URL the button is hidden and
        // cannot be tapped.
        if(url == null) {
            onlineHelpButton.setVisibility(View.GONE);

            TextView intro1 = (TextView)rootView.findViewById(R.id.help_form_intro1);
            intro1.setVisibility(View.GONE);
        }

        submitButton = (Button)rootView.findViewById(R.id.help_form_submit_question);
        submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { AppConfig.getInstance().HelpForm_SupportEmail } );
                // A missing configured subject falls back to "[Support] " + app name + "
                // (Android)", e.g. "[Support] Foo (Android)".
                String subject = AppConfig.getInstance().HelpForm_SupportEmail_Header;
                if(subject == null) {
                    String app_name = getResources().getString(R.string.app_name);
                    subject = "[Support] " + app_name + " (Android)";
                }
                // Stays empty if the package lookup fails, so the "<version>" placeholder is then
                // simply removed.
                String appVersion = "";
                try {
                    PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(),0);
                    appVersion = "(" + pinfo.versionName + ")";
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // Replaces every placeholder, e.g. "Help <version>" with versionName 2.1 becomes
                // "Help (2.1)"; a subject without the placeholder is unchanged.
                subject = subject.replaceAll("<version>", appVersion);

				emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			}
		});

        // Without a support address the intro text and the submit button are both hidden.
        if(AppConfig.getInstance().HelpForm_SupportEmail == null) {
            TextView intro2 = (TextView)rootView.findViewById(R.id.help_form_intro2);
            intro2.setVisibility(View.GONE);

            submitButton.setVisibility(View.GONE);
        }

		// webview
		webView = (WebView)rootView.findViewById(R.id.web_view);
		// The layout may have no web view; then no content is loaded.
		if(webView != null) {
            // A configured encoding becomes the default text encoding for pages that don't declare
            // their own.
            if(AppConfig.getInstance().HelpForm_Info_URL_Encoding != null) {
                WebSettings webSettings = webView.getSettings();
                webSettings.setDefaultTextEncodingName(AppConfig.getInstance().HelpForm_Info_URL_Encoding);
            }

			// Todo: Handle more than one imprint
			if(AppConfig.getInstance().RemoteImprints.size() > 0) {
				// Content is chosen in priority order: the first configured imprint, then the
				// first stored imprint, then the configured info URL, then the bundled info.html
				// asset. Imprints are read from "<key>.html" in the app's files directory.
				RemoteImprint imprint = AppConfig.getInstance().RemoteImprints.get(0);

				String filepath = getActivity().getFilesDir() + "/" +imprint.key+".html";
				File file = new File(filepath);
				webView.loadUrl("file:///" + file);
			}
			else if(remoteImpringManager.loadStoredRemoteImprints().size() > 0) {
				RemoteImprint imprint = remoteImpringManager.loadStoredRemoteImprints().get(0);

				String filepath = getActivity().getFilesDir() + "/" + imprint.key+".html";
				File file = new File(filepath);
				webView.loadUrl("file:///" + file);
			}
			else if(AppConfig.getInstance().HelpForm_Info_URL != null) {
				webView.loadUrl(AppConfig.getInstance().HelpForm_Info_URL);
            } else {
				webView.loadUrl("file:///android_asset/info.html");
			}
		}
    }

    @Override
    public void onResume() {
        super.onResume();

		// Focus goes to the web view so that key navigation reaches the page.
		webView.requestFocus();

        StateManager.getInstance().changeToState("Imprint");
    }
}
