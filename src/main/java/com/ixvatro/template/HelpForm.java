package com.ixvatro.template;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;

/**
 * The help and info page of the ticketing screens, the activity form of the sidebar's
 * HelpFormFragment on the same layout and settings: an online help link and a support mail
 * button, each shown only when configured, and the info page.
 */
public class HelpForm extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_help_form);
		final AppConfig config = AppConfig.getInstance();

		View onlineHelp = findViewById(R.id.help_form_online_help);
		onlineHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(config.HelpForm_OnlineHelpURL)));
			}
		});
		if (config.HelpForm_OnlineHelpURL == null) {
			onlineHelp.setVisibility(View.GONE);
			findViewById(R.id.help_form_intro1).setVisibility(View.GONE);
		}

		View submit = findViewById(R.id.help_form_submit_question);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mail = new Intent(Intent.ACTION_SEND);
				mail.setType("plain/text");
				mail.putExtra(Intent.EXTRA_EMAIL, new String[] { config.HelpForm_SupportEmail });
				String subject = config.HelpForm_SupportEmail_Header != null ? config.HelpForm_SupportEmail_Header
						: "[Support] " + getString(R.string.app_name) + " (Android)";
				mail.putExtra(Intent.EXTRA_SUBJECT, subject.replaceAll("<version>", ""));
				startActivity(Intent.createChooser(mail, "Send mail..."));
			}
		});
		if (config.HelpForm_SupportEmail == null) {
			submit.setVisibility(View.GONE);
			findViewById(R.id.help_form_intro2).setVisibility(View.GONE);
		}

		WebView webView = (WebView) findViewById(R.id.web_view);
		webView.loadUrl(config.HelpForm_Info_URL != null ? config.HelpForm_Info_URL : "file:///android_asset/info.html");
	}
}
