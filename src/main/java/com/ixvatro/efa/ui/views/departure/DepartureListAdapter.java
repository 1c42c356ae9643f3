/*
 * Adapter that shows a list of Departure objects as DepartureView rows themed with a given style.
 * The list reference is held as passed. setDepartures swaps it without notifying, so callers must
 * call notifyDataSetChanged afterwards. getView reuses convertView when given, binds the departure
 * at the position, and attaches the shared click listener.
 */
package com.ixvatro.efa.ui.views.departure;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixvatro.efa.basic.Departure;

import java.util.ArrayList;

public class DepartureListAdapter extends BaseAdapter
 {
	private Context context = null;

	private ArrayList<Departure> departures;


	private final int departureViewStyle;

	
	public DepartureListAdapter(ArrayList<Departure> departures, Context context, int departureViewStyle) {
		super();
		this.departures = departures;
		this.context = context;
		this.departureViewStyle = departureViewStyle;
	}

    @Override
	public int getCount() {
		// A null list counts as empty, so the ListView asks for no rows.
		return departures != null ? departures.size() : 0;
	}

    @Override
	public Object getItem(int position){
		return departures != null ? departures.get(position) : null;
	}

    @Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change when the list order changes.
		return position;
	}

    private View.OnClickListener viewOnClickListener = null;
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
		try {
			DepartureView dv = null;
			if (convertView != null) {
				// Assumes recycled views were created by this adapter as DepartureView.
				dv = (DepartureView) convertView;
			} else {
				// The ContextThemeWrapper applies departureViewStyle to each newly created row.
				dv = new DepartureView(new ContextThemeWrapper(context, departureViewStyle));
			}
			if(departures != null){
				Departure dep = departures.get(position);
				dv.setDeparture(dep);
				dv.setPadding(5, 5, 5, 10);
			}
			
			dv.setOnClickListener(viewOnClickListener);
			return dv;
		} catch (Exception e) {
			// Any failure while binding is printed, and the method then returns null.
			e.printStackTrace();
		}
		return null;
	}

	public void setViewOnClickListener(View.OnClickListener listener) {
		this.viewOnClickListener = listener;
	}


	public void setDepartures(ArrayList<Departure> departures) {
		this.departures = departures;
		
	}

	
}
