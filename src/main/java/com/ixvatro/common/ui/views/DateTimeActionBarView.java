/*
 * Inflates its layout into itself and keeps the date and time text views; setDateTime fills both
 * from one timestamp.
 */
package com.ixvatro.common.ui.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;

/**
 * The action bar item showing the chosen date and the departure or arrival time of a trip
 * request.
 */
public class DateTimeActionBarView extends LinearLayout {

	private final TextView date;
	private final TextView time;

	public DateTimeActionBarView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.action_item_date_time, this, true);
		date = (TextView) findViewById(R.id.date_text);
		time = (TextView) findViewById(R.id.time_text);
	}

	public void setDateTime(long stamp, boolean isArrival) {
		date.setText(DateTimeHelper.getDateString(stamp, null));
		// The time line is the I18n text for "Arrival" or "Departure", a space, then the formatted
		// time of the same stamp.
		time.setText(I18n.get(isArrival ? "Arrival" : "Departure") + " " + DateTimeHelper.getTimeString(stamp, null));
	}
}
