/*
 * Creates the tooltip types with the given context and maximum width; the class and its methods
 * are not final, so a subclass can override them to supply other tooltips.
 */
package com.ixvatro.common.map.tooltip;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixvatro.efa.basic.Odv;

public class TooltipFactory {

	public DeparturesTooltip createDeparturesTooltip(Context context, int width, int delayColor, Bitmap stopIcon) {
		return new DeparturesTooltip(context, width, delayColor);
	}

	public Tooltip createTooltip(Context context, int width) {
		return new Tooltip(context, width);
	}

	public ParkingObjectTooltip createParkingTooltip(Context context, int width, Odv parkingObject) {
		return new ParkingObjectTooltip(context, parkingObject, width);
	}

	public DisruptionTooltip createDisruptionTooltip(Context context, int width, Bitmap stopIcon) {
		return new DisruptionTooltip(context, width);
	}
}
