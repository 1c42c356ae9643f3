/*
 * Adapts a list of Odv places to rows: getView reuses the convert view when it is an OdvView, else
 * inflates a new one from the favorite_odv_view layout, binds the item at that position and
 * attaches the shared click listener.
 */
package com.ixvatro.efa.ui.views.odv;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvatro.common.R;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

/**
 * Lists places as OdvViews; a click on a row goes to the view click listener.
 */
public class OdvListAdapter extends ArrayAdapter<Odv> {

	private View.OnClickListener viewOnClickListener;

	public OdvListAdapter(Context context) {
		super(context, 0, new ArrayList<Odv>());
	}

	public void setViewOnClickListener(View.OnClickListener listener) {
		this.viewOnClickListener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OdvView view = convertView instanceof OdvView ? (OdvView) convertView : new OdvView(getContext(), R.layout.favorite_odv_view);
		view.setOdv(getItem(position));
		// Set on every bind, so a listener changed with setViewOnClickListener reaches reused rows
		// the next time they are bound.
		view.setOnClickListener(viewOnClickListener);
		return view;
	}
}
