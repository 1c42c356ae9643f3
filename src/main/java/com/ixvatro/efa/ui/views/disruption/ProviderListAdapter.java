/*
 * ArrayAdapter of Provider kept sorted by name as items are added. Each row is a
 * ProviderDisruptionView showing the provider together with its notes. The notes are fetched from
 * GlobalDataManager by provider name on every bind, and one shared click listener is attached to
 * each row.
 */
package com.ixvatro.efa.ui.views.disruption;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Provider;

import java.util.ArrayList;

public class ProviderListAdapter extends ArrayAdapter<Provider> {
	private View.OnClickListener listener = null;
	private final int style;

	public ProviderListAdapter(Context context, int style) {
		super(context, 0);
		this.style = style;
	}
	
	/**
	 * Inserts the provider in alphabetical order of its name.
	 */
    @Override
    public void add(Provider provider) {
    	// Linear scan that inserts before the first item with a greater name, so equal names go
    	// after existing ones. For example, "B" added to [A, C] lands at index 1. The comparison
    	// is case-sensitive, so upper case sorts before lower case.
    	for(int i=0; i<getCount(); i++) {
    		final Provider p = getItem(i);
    		if(provider.getName().compareTo(p.getName())<0) {
    			insert(provider, i);
    			return;
    		}
    	}
    	super.add(provider);
    }

	public View.OnClickListener getListener() {
		return listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Provider p = getItem(position);
		// Looked up fresh for each row, so rows show the notes current at bind time.
		final ArrayList<Note> notes = GlobalDataManager.getInstance().getNotes(p.getName());

		View view = null;
		if (convertView == null) {
			final ProviderDisruptionView disruptionView = new ProviderDisruptionView(getContext(), p, notes, style);
			view = disruptionView;
			disruptionView.setOnClickListener(listener);
			disruptionView.setPadding(0, 10, 0, 10);
		} else {
			((ProviderDisruptionView)convertView).setProvider(p, notes);
			convertView.setOnClickListener(listener);
			convertView.requestLayout();
			convertView.setPadding(5, 5, 5, 10);
			view = convertView;
		}

		return view;
	}


	public void setViewOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}
}
