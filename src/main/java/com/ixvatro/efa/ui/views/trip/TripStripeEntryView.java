package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * One column of the TripStripeView, standing for one object of the trip (a partial trip or a turn
 * instruction).
 */
public class TripStripeEntryView extends LinearLayout {

	private Object referencedObject;

	public TripStripeEntryView(Context context) {
		super(context);
	}

	public void setReferencedObject(Object referencedObject) {
		this.referencedObject = referencedObject;
	}

	public boolean compareReferencedObject(Object o) {
		return referencedObject != null && referencedObject.equals(o);
	}
}
