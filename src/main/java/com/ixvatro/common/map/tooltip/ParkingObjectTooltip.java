/*
 * Shows details of one parking location. The constructor starts a ParkObjectRequest with this
 * tooltip as its listener. When a response arrives, refreshDescription builds "label: value" lines
 * from the location's attributes and passes them to setDescription. Until a description exists,
 * drawing sets a please-wait text or the location's name instead.
 */
package com.ixvatro.common.map.tooltip;

import android.content.Context;
import android.graphics.Canvas;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.parking.ParkObjectRequest;

public class ParkingObjectTooltip extends Tooltip implements IHttpListener {

	protected Odv parkingObject = null;
	protected boolean isDynamicInfoLoaded = false;
	
	protected int determinedHeight, determinedWidth;
	
	public ParkingObjectTooltip(Context context, Odv odv, int maxWidth) {
		super(context, maxWidth);
		parkingObject = odv;
		
		// The request starts as soon as the tooltip is built, with the parking object already
		// assigned.
		requestParkObjects();
	}
	
	public Odv getParkingObject(){
		return parkingObject;
	}
	
	@Override
	protected void drawDescription(Canvas canvas, int x, int y) {
		try{
			int lineHeight = (int) (-descriptionPaint.ascent() + descriptionPaint.descent());
			int i = y + lineHeight;

			// Lines are drawn only when the description has a non-empty first line.
			if(descriptionLines != null && descriptionLines.size() != 0 && !descriptionLines.get(0).equals("")){
				for(int j=0; j<descriptionLines.size(); j++){
					if(canvas != null){
						canvas.drawText(descriptionLines.get(j), x, i, descriptionPaint);
					}
					if(canvas == null){
						int w = (int) (descriptionPaint.measureText(descriptionLines.get(j)) + x);
						if(w > determinedWidth){
							determinedWidth = w;
						}
						if(width > determinedWidth){
							determinedWidth = width;
						}
					}
					i += lineHeight;
				}
			} else if(!isDynamicInfoLoaded){
				setDescription(I18n.get("PleaseWait"));
			} else {
				setDescription(parkingObject.getName());
			}
			if(canvas == null){
				determinedHeight = i;
			}
		} catch(Exception e){
			MDVLogger.e("DeparturesTooltip", e.getLocalizedMessage(), e);
		}
	}
	
	@Override
	protected void determineDescriptionDimensions() {
		if(Tooltip.isRightToLeft){
			drawDescriptionRTL(null, 0, 0);
		} else {
			drawDescription(null, 0, 0);
		}
		height += determinedHeight;
		width = determinedWidth;
	}

	/**
	 * An aborted request leaves the current description unchanged.
	 */
	@Override
	public void onAborted(HttpRequest r) {		
	}

	@Override
	public void onContentUpdate(HttpRequest r) {		
	}

	@Override
	public void onResponseReceived(HttpRequest r) {
		refreshDescription();
	}
	
	/**
	 * rebuilds the description from the parking object's attributes
	 */
	protected void refreshDescription(){
		// Each attribute that is present adds one line ending in a newline, and occupancy gets a
		// percent sign. For example, free slots and occupancy alone give two lines.
		String desc = "";
		
		// prepare as many strings as we can
		if(parkingObject.getAttributes().containsKey("NumberOfParkingPlaces"))
			desc += I18n.get("Parking.NumberOfAvailableSlots") + ": " + parkingObject.getAttributes().get("NumberOfParkingPlaces") + "\n";
		if(parkingObject.getAttributes().containsKey("PARKING_RT_FREE"))
			desc += I18n.get("Parking.NumberOfFreeSlots") + ": " + parkingObject.getAttributes().get("PARKING_RT_FREE") + "\n";
		if(parkingObject.getAttributes().containsKey("PARKING_RT_OCC"))
			desc += I18n.get("Parking.OCC") + ": " + parkingObject.getAttributes().get("PARKING_RT_OCC") + "%\n";
		if(parkingObject.getAttributes().containsKey("PARKING_RT_OCC_TREND")){
			// The trend value becomes part of a translation key, so each trend value needs its own
			// key.
			String s = I18n.get("Parking.OCCTrend." + (parkingObject.getAttributes().get("PARKING_RT_OCC_TREND")));
			desc += I18n.get("Parking.OCCTrend") + ": " + s + "\n";
		}
		// With no known attributes, a single no-information text is shown.
		if(desc.length() == 0){
			desc += I18n.get("Parking.NoInformationAvailable");
		}
		setDescription(desc);
	}
	
	protected void requestParkObjects(){
		// The request receives the parking object and this tooltip as its listener.
		ParkObjectRequest por = new ParkObjectRequest(parkingObject, this);
		por.start();
	}

}
