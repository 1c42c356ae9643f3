/*
 * Fills the time column of a trip event row. displayContent rebuilds one TextView, then picks
 * which time to show: the predecessor event's time, the event's own time, or the planned time of
 * an Odv. The choice depends on the action and on the base-class position predicates. The time
 * view is added only when a branch sets a time, so some events show none. After that, a line or
 * walk icon and a wheelchair icon may be appended in that order.
 */
package com.ixvatro.common.ui.views.tripevent;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.basic.TripEvent.Action;

public class TripEventTimeView extends TripEventContentView {
	
	protected LinearLayout.LayoutParams params;
	protected TextView secondTimeText;
	protected TextView timeText;
	protected ImageView motIconImageView;
	
	@Override
	public void init(LinearLayout layout, Context context) {
		super.init(layout, context);

		// One params object is shared by the time text and the mode icon: full width, height
		// fitted to content.
		this.params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}
		
	@Override
	public void displayContent(TripEvent tripEvent){
		// This must run before any setTime call, because it clears the previous children and
		// creates the timeText that setTime adds.
		initViews();		
		Action tripAction = tripEvent.getAction();
		
		// This branch calls getPredecessor() with no null check, so events reaching it must have a
		// predecessor. A predecessor with a non-negative time and zero distance supplies the time;
		// otherwise only a REACHED_DESTINATION with a positive time shows its own.
		if (isFirstEvent(tripEvent) || isWalkAfterPT(tripEvent) || isPTBeforeReachDestination(tripEvent) || isWalkBeforeReachDestination(tripEvent)){
			long predecessorTime = tripEvent.getPredecessor().getTime();
			if (predecessorTime >= 0 && tripEvent.getPredecessor().getDistance() == 0){
				setTime(tripEvent.getPredecessor());
			} else {
				if(tripAction == Action.REACHED_DESTINATION && tripEvent.getTime() > 0){						
					setTime(tripEvent);
				}
			}
		} else if (isWalkAfterWalk(tripEvent)){
			long predecessorTime = tripEvent.getPredecessor().getTime();
			if (predecessorTime >= 0 && tripEvent.getPredecessor().getDistance() == 0){
				setTime(tripEvent.getPredecessor());
			} else {
				// When the predecessor covered a distance, the planned time of its location is
				// shown, but only if that time is non-negative.
				long predecessorODVTime = tripEvent.getPredecessor().getLocation().getPlannedTime();
				if (predecessorODVTime >=0 ) {
					setTimeFromOdv(tripEvent.getPredecessor().getLocation());
				}
			}									
		} else if (tripAction == Action.CONNECTION_INFO_98){
			long predecessorTime = tripEvent.getPredecessor().getTime();
			// Unlike the branches above, this tests the event's own distance while showing the
			// predecessor's time; the 15 px top padding is not converted from dp.
			if (predecessorTime >= 0 && tripEvent.getDistance() == 0){
				setTime(tripEvent.getPredecessor());
				timeText.setPadding(0,15,0,0);
			}
		} else if (tripAction == Action.CONNECTION_INFO_97){
			// The planned location time is shown without any range check.
			setTimeFromOdv(tripEvent.getLocation());
			timeText.setPadding(0,15,0,0);
		} else if (tripAction == Action.ENTER_VEHICLE || tripAction == Action.PASS_THROUGH_STOP_START || tripAction == Action.PASS_THROUGH_STOP || tripAction == Action.PASS_THROUGH_STOP_END || isExitVehicleBeforePT(tripEvent)){
			setTime(tripEvent);
		}
		
		addMotIcon(tripEvent);
		addAccesibilityIcon(tripEvent);
	}

	private void addAccesibilityIcon(TripEvent tripEvent) {
		// The icon appears only when the Wheelchair attribute is exactly "true". The drawable is
		// looked up by name, and an id of 0 (not found) adds nothing.
		if (tripEvent.getAttributes().containsKey("Wheelchair") && "true".equals(tripEvent.getAttributes().get("Wheelchair"))){
			int resID = layout.getResources().getIdentifier("wheelchair_true", "drawable", context.getPackageName());
			if (resID > 0){
				LinearLayout.LayoutParams paramsForIcon = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				paramsForIcon.topMargin = UIHelper.convertDpToPixelAsInt(4, context);
				ImageView accessibilityIcon = new ImageView(context);
				accessibilityIcon.setLayoutParams(paramsForIcon);
				accessibilityIcon.setImageResource(resID);
				layout.addView(accessibilityIcon);
			}
		}
	}

	protected void initViews() {
		layout.removeAllViews();
		
		timeText = new TextView(context);
		timeText.setGravity(Gravity.CENTER_HORIZONTAL);
		// getDimension returns pixels, so the size is applied with COMPLEX_UNIT_PX to avoid
		// scaling it a second time.
		timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX,context.getResources().getDimension(R.dimen.text_size_secondary));
		timeText.setLayoutParams(params);
	}

	protected void setTimeFromOdv(Odv location) {
		String timeStr = DateTimeHelper.getTimeString(location.getPlannedTime(), true, context.getString(R.string.timeformat));
		timeText.setText(timeStr);					
		// setTime and setTimeFromOdv each add the same timeText. A second add in one pass would
		// fail because ViewGroup.addView rejects a child that already has a parent, and
		// displayContent calls at most one of them.
		layout.addView(timeText);
	}
	
	protected void setTime(TripEvent tripEvent) {
		String timeStr = DateTimeHelper.getTimeString(tripEvent.getTime(), true, context.getString(R.string.timeformat));
		timeText.setText(timeStr);					
		layout.addView(timeText);
	}
	
	protected void addMotIcon(TripEvent tripEvent){
		String lineName = tripEvent.getDisplayLineName();
		
		// The check is on the display name, but the icon is built from getLineName, the first
		// line-ID field and the mode. A null bitmap adds nothing, and CONNECTION_INFO_97 events
		// never get a line icon.
		if (lineName != null && lineName.length() >  0 && tripEvent.getAction() != Action.CONNECTION_INFO_97){
			Bitmap motIcon = ImageHelper.getLineIcon(context, tripEvent.getLineName(), tripEvent.getLineIDFields(0), tripEvent.getMot());
			if (motIcon != null){
				motIconImageView = new ImageView(context);
				motIconImageView.setLayoutParams(params);
				motIconImageView.setImageBitmap(motIcon);
				layout.addView(motIconImageView);
			}
		} else if (tripEvent.getAction() == Action.WALK){
			// A WALK without a line name gets the icon for the fixed argument 100; this bitmap is
			// used without a null check.
			Bitmap motIcon = ImageHelper.getMotIcon(context, 100);
			motIconImageView = new ImageView(context);
			motIconImageView.setLayoutParams(params);
			motIconImageView.setImageBitmap(motIcon);
			layout.addView(motIconImageView);
		}
	}
}
