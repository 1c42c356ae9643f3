/*
 * Frame layout base for vehicle-booking screens; subclasses supply how an error message is shown.
 */
package com.ixvatro.common.vehiclesharing;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class AbstractVehicleBookingView extends FrameLayout {

	public AbstractVehicleBookingView(Context context) {
		super(context);
	}
	
	public abstract void showError(String message);

}
