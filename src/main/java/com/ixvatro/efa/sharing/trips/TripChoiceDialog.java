/*
 * Builds a list dialog over the trips stored under the global value "Trips" and reports the user's
 * pick to a TripSelectionListener. All views are built in onCreate, which reads the multipleChoice
 * flag at that moment. In single-choice mode a tap reports that one trip at once. In
 * multiple-choice mode an added OK button collects the checked rows. Cancelling the dialog reports
 * onTripSelectionCanceled instead of a selection.
 */
package com.ixvatro.efa.sharing.trips;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Trip;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick one or (with multiple choice) several of the current trips (global value
 * "Trips"), each shown as departure - arrival time; tells the listener the choice or the cancel.
 */
public class TripChoiceDialog extends Dialog {

	public interface TripSelectionListener {

		void onTripsSelected(List<Trip> trips);

		void onTripSelectionCanceled();
	}

	/**
	 * Read only in onCreate, so it must be set before the dialog is first shown; a later change
	 * does not rebuild the list.
	 */
	private boolean multipleChoice = false;

	private TripSelectionListener selectionListener;

	public TripChoiceDialog(Context context) {
		super(context);
	}

	public void setMultipleChoice(boolean multipleChoice) {
		this.multipleChoice = multipleChoice;
	}

	public void setSelectionListener(TripSelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		@SuppressWarnings("unchecked")
		List<Trip> found = (List<Trip>) GlobalDataManager.getInstance().getGlobalValue("Trips");
		// A missing global value gives an empty list, so the dialog shows no rows instead of
		// failing on null.
		final List<Trip> trips = found == null ? new ArrayList<Trip>() : found;
		List<String> labels = new ArrayList<String>();
		// Labels are added in trip order, so a row position is also the index into trips in both
		// click handlers; e.g. planned times 08:05 and 09:40 give the row "08:05 - 09:40".
		for (Trip trip : trips) {
			labels.add(DateTimeHelper.getTimeString(trip.getPlannedDepartureStamp(), "HH:mm") + " - "
					+ DateTimeHelper.getTimeString(trip.getPlannedArrivalStamp(), "HH:mm"));
		}
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		final ListView list = new ListView(getContext());
		layout.addView(list);
		setContentView(layout);
		// Fires when the dialog is cancelled, for example by the back key, and not when a
		// selection is made.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (selectionListener != null) {
					selectionListener.onTripSelectionCanceled();
				}
			}
		});
		if (!multipleChoice) {
			list.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, labels));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ArrayList<Trip> chosen = new ArrayList<Trip>();
					// Single choice always reports a list holding exactly one trip.
					chosen.add(trips.get(position));
					if (selectionListener != null) {
						selectionListener.onTripsSelected(chosen);
					}
				}
			});
			return;
		}
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_multiple_choice, labels));
		Button ok = new Button(getContext());
		ok.setText(android.R.string.ok);
		layout.addView(ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<Trip> chosen = new ArrayList<Trip>();
				SparseBooleanArray checked = list.getCheckedItemPositions();
				for (int i = 0; i < trips.size(); i++) {
					// SparseBooleanArray.get returns false for positions that were never checked,
					// so pressing OK with nothing checked reports an empty list.
					if (checked.get(i)) {
						chosen.add(trips.get(i));
					}
				}
				if (selectionListener != null) {
					selectionListener.onTripsSelected(chosen);
				}
			}
		});
	}
}
