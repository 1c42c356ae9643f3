/*
 * Opens the entry's URL with an ACTION_VIEW intent from the given context when the view is
 * clicked.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * Opens the terms page of the AGB dialog in the browser.
 */
public class AgbUrlClickListener implements OnClickListener {

	private final AgbEntry agbEntry;
	private final Context context;

	public AgbUrlClickListener(AgbEntry agbEntry, Context context) {
		this.agbEntry = agbEntry;
		this.context = context;
	}

	@Override
	public void onClick(View v) {
		// The URL is read from the entry at click time.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(agbEntry.getUrl())));
	}
}
