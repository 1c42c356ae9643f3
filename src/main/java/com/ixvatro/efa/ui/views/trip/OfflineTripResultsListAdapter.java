/*
 * Feeds saved trip results into a list as OfflineTripResultsView rows, starting from an empty list
 * that callers fill through the ArrayAdapter methods. getView reuses a recycled row only when it
 * is an OfflineTripResultsView, binds the item and attaches both handlers on every bind. The click
 * listener is copied into the row at bind time, while the long-press handler reads
 * tripResultListener only when a press happens.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvatro.efa.content.OfflineTripResultsManager;

import java.util.ArrayList;

/**
 * Lists the saved trip results as OfflineTripResultsViews; a click goes to the view click
 * listener, a long press to the OfflineTripResultsListener.
 */
public class OfflineTripResultsListAdapter extends ArrayAdapter<OfflineTripResultsManager.OfflineTripResults> {

	public interface OfflineTripResultsListener {
		void onLongPressed(OfflineTripResultsView view);
	}

	private View.OnClickListener viewOnClickListener;
	private OfflineTripResultsListener tripResultListener;

	public OfflineTripResultsListAdapter(Context context) {
		super(context, 0, new ArrayList<OfflineTripResultsManager.OfflineTripResults>());
	}

	public void setViewOnClickListener(View.OnClickListener listener) {
		this.viewOnClickListener = listener;
	}

	public void setTripResultListener(OfflineTripResultsListener listener) {
		this.tripResultListener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A convertView of any other type cannot be reused, so a new row is built in its place.
		final OfflineTripResultsView view = convertView instanceof OfflineTripResultsView
				? (OfflineTripResultsView) convertView : new OfflineTripResultsView(getContext());
		view.setOfflineTrip(getItem(position));
		view.setOnClickListener(viewOnClickListener);
		// A new handler replaces the one from the row's previous binding, so a recycled row
		// reports itself, now holding its current item.
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning false leaves the long press unconsumed when no listener is set, so the
				// platform handles it as usual.
				if (tripResultListener == null)
					return false;
				tripResultListener.onLongPressed(view);
				return true;
			}
		});
		return view;
	}
}
