/*
 * Shows one disruption provider as a horizontal row: the name takes the spare width (weight 1) and
 * the note count sits at the right end. The context is wrapped in the given style theme before
 * anything is created, so both TextViews built from getContext() take that style; the constructor
 * then fills them through setProvider, which can be called again to rebind the row to another
 * provider.
 */
package com.ixvatro.efa.ui.views.disruption;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Provider;

import java.util.List;

/**
 * A row of the disruption providers list: the provider's name and the number of its notes.
 */
public class ProviderDisruptionView extends LinearLayout {

	private final TextView name;
	private final TextView count;
	private Provider provider;

	public ProviderDisruptionView(Context context, Provider provider, List<Note> notes, int style) {
		super(new ContextThemeWrapper(context, style));
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		name = new TextView(getContext());
		addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		count = new TextView(getContext());
		addView(count, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		setProvider(provider, notes);
	}

	public Provider getProvider() {
		return provider;
	}

	public void setProvider(Provider provider, List<Note> notes) {
		this.provider = provider;
		name.setText(provider.getName());
		// A null or empty note list leaves the count blank instead of showing 0.
		int n = notes == null ? 0 : notes.size();
		count.setText(n > 0 ? String.valueOf(n) : "");
	}
}
