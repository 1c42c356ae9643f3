/*
 * Draws a trip as a strip of coloured frames along a time axis: one frame per partial trip, sized
 * by its duration times pixelsPerMinute, with grey wait frames between consecutive partial trips.
 * Callers set the trip, scale, reference time and orientation, then call refreshView, which clears
 * the inner LinearLayout and rebuilds every child; the setters alone change nothing on screen. An
 * optional leading spacer offsets the trip's origin from the reference time and shows the
 * departure, and a trailing frame shows the arrival. Lengths along the time axis are always passed
 * as width, and createFrame swaps the dimensions when that axis is vertical.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;

public class TripGraphicalView extends FrameLayout {
	/**
	 * Thickness of every frame across the time axis, in pixels, computed once in init.
	 */
	private int breadth;
	
	/**
	 * Sole child of this FrameLayout; refreshView empties and refills it on each call.
	 */
	private LinearLayout partialTripRoot;

	private Trip trip = null;

	/**
	 * Scale of the time axis; every frame length is whole minutes multiplied by this value.
	 */
	protected float pixelsPerMinute = 100f;
	protected long refTime = 0;

	protected int timeAxisOrientation = LinearLayout.VERTICAL;
	
	/**
	 * Kept perpendicular to timeAxisOrientation by setTimeAxisOrientation.
	 */
	protected int tripListAxisOrientation = LinearLayout.HORIZONTAL;
	

	public TripGraphicalView(Context context) {
		super(context);
		init();
	}

	public TripGraphicalView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TripGraphicalView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Inflates a frame layout and sizes it as width along the time axis by height across it, so
	 * callers pass (length, breadth). For a vertical axis it also forces vertical child
	 * orientation and swaps the params. Each frame gets 15 px padding on all sides and a tinted
	 * background.
	 */
	private LinearLayout createFrame(int width, int height, int color){
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout root = (LinearLayout) inflater.inflate(R.layout.partial_trip_frame, null);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);

		if(timeAxisOrientation == LinearLayout.VERTICAL){
			root.setOrientation(LinearLayout.VERTICAL);
			params.width = height;
			params.height = width;
		}

		root.setLayoutParams(params);

		setBackgroundColor(root, color);

		root.setPadding(15, 15, 15, 15);

		return root;
	}

	/**
	 * Looks up a colour resource named "mot" plus the number, e.g. mot 3 gives "mot3". If no such
	 * resource exists, it falls back to semi-transparent red (alpha 0xaa).
	 */
	protected int getColor(int mot) {
		int color = 0xaaff0000;
		
		int resId = getContext().getResources().getIdentifier("mot" + mot, "color", getContext().getPackageName());
    	if(resId != 0)
    		color = getContext().getResources().getColor(resId);
    	
    	return color;
	}

	public float getPixelsPerMinute() {
		return pixelsPerMinute;
	}
	
	public int getTimeAxisOrientation() {
		return timeAxisOrientation;
	}

	public Trip getTrip() {
		return trip;
	}
	
	/**
	 * The breadth is 0.4 inch in pixels, e.g. 160 dpi -> 64 px. The root takes the orientation
	 * current at construction; refreshView sets it again to the current time axis.
	 */
	private void init() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int dpi = metrics.densityDpi;

		breadth = (int) (dpi * 0.4);

		this.removeAllViews();
		partialTripRoot = new LinearLayout(this.getContext());
		partialTripRoot.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		partialTripRoot.setOrientation(timeAxisOrientation);
		this.addView(partialTripRoot);
	}

	public void refreshView() {

		// Clearing first is what keeps repeated calls from stacking duplicate frames.
		this.partialTripRoot.removeAllViews();
		this.partialTripRoot.setOrientation(timeAxisOrientation);
		
		int axisPadding = 20;
		
		if(timeAxisOrientation == LinearLayout.VERTICAL)
			partialTripRoot.setPadding(axisPadding, 0, axisPadding, 0);
		else
			partialTripRoot.setPadding(0, axisPadding, 0, axisPadding);
		
		if (trip != null) {

			int length = 0;

			// A refTime of zero or below skips the spacer. Minutes are truncated toward zero: an
			// origin 12.9 minutes after refTime at 100 px/min gives 1200 px, and an origin before
			// refTime gives a negative length and no spacer.
			if (refTime > 0) {
				int mins = (int) ((trip.getOrigin().getRealTime() - refTime) / 60000);
				length = (int) (mins * pixelsPerMinute);
			}

			if(length > 0){
				TextView time = new TextView(getContext());
				time.setGravity(Gravity.BOTTOM | Gravity.CENTER);
				time.setVisibility(View.VISIBLE);

				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(length, breadth);
				
				if(timeAxisOrientation == LinearLayout.VERTICAL){
					params.width = breadth;
					params.height = length;
				}

				time.setLayoutParams(params);

				// The requested date comes from the global "DateTime" value when present, else the
				// current time. The global value must hold a Long for the cast to succeed.
				long requestedDate = (Long) (GlobalDataManager.getInstance().hasGlobalValue("DateTime") ? GlobalDataManager.getInstance().getGlobalValue("DateTime") : Long.valueOf(DateTimeHelper.now()));  

				String text;
				// Same-day times are shown alone in black; other days get a "dd.MM.yy" date prefix
				// in red so the change of day stands out.
				if (DateTimeHelper.isSameDay(requestedDate, trip.getRealtimeDepartureStamp())) {
					time.setTextColor(Color.BLACK);
					text = DateTimeHelper.getTimeString(trip.getRealtimeDepartureStamp(), null);
				} else {
					time.setTextColor(Color.RED);
					text = DateTimeHelper.getDateString(trip.getRealtimeDepartureStamp(), "dd.MM.yy") + " "
							+ DateTimeHelper.getTimeString(trip.getRealtimeDepartureStamp(), null);
				}

				time.setText(text);
				partialTripRoot.addView(time);

			}

			for (int i = 0; i < trip.getPartialTripCount(); ++i) {
				PartialTrip pt = trip.getPartialTrip(i);
				PartialTrip nextPT = null;
				
				if(i < trip.getPartialTripCount()-1)
					nextPT = trip.getPartialTrip(i+1);

				// Segment length uses the scheduled stamps: 7.5 minutes truncates to 7, giving 700
				// px at 100 px/min.
				int mins = (int) ((pt.getArrivalStamp() - pt.getDepartureStamp()) / 60000);
				length = (int) (mins * pixelsPerMinute);

				int color = getColor(pt.getMot());
				
				LinearLayout frame = createFrame(length, breadth, color);

				ImageView iv = (ImageView) frame.findViewById(R.id.mot_icon);
				Bitmap motIcon = ImageHelper.getLineIcon(this.getContext(), pt);			
				iv.setImageBitmap(motIcon);
				
				String lineName = TripView.getLineNameAbbreviated(pt);
				TextView ln = (TextView) frame.findViewById(R.id.line_name);
				ln.setText(lineName);
				if(lineName == null || lineName.length() == 0)
					ln.setVisibility(View.GONE);
				else
					ln.setVisibility(View.VISIBLE);
				
				TextView walkInfoDurationTextView = null;
				TextView walkInfoDistanceTextView = null;
				int walkInfoId = getContext().getResources().getIdentifier("walk_info_distance", "id", getContext().getPackageName());
				// Mot values 99 and 100 are handled as walking segments; walk distance and
				// duration text are only shown when a positive distance is known.
				if( (walkInfoId > 0 && pt.getMot() == 100) || pt.getMot() == 99){
					StringBuilder sb = new StringBuilder();
					walkInfoDistanceTextView = (TextView) frame.findViewById(walkInfoId);
					if(walkInfoDistanceTextView != null){
						if(pt.getITDistance() > 0){
							sb.append("ca. ");
							sb.append((int)pt.getITDistance());
							sb.append("m");
							walkInfoDistanceTextView.setText(sb.toString());
							walkInfoDistanceTextView.setVisibility(View.VISIBLE);
						} else
							walkInfoDistanceTextView.setVisibility(View.GONE);
					}
					
					walkInfoId = getContext().getResources().getIdentifier("walk_info_duration", "id", getContext().getPackageName());
					walkInfoDurationTextView = (TextView) frame.findViewById(walkInfoId);
					if(walkInfoDurationTextView != null){
						if(pt.getITDistance() > 0){
							StringBuilder durationBuilder = new StringBuilder();
							durationBuilder.append(DateTimeHelper.getDurationString(pt.getDepartureStamp(), pt.getArrivalStamp(), false));
							walkInfoDurationTextView.setText(durationBuilder.toString());
							walkInfoDurationTextView.setVisibility(View.VISIBLE);
						}else
							walkInfoDurationTextView.setVisibility(View.GONE);
					}
				}

				TextView direction = null;
				int directionId = getContext().getResources().getIdentifier("line_towards", "id", getContext().getPackageName());
				if(directionId > 0){
					direction = (TextView) frame.findViewById(directionId);
					direction.setText(pt.getTowardsText());
				}					
				
				ImageView niv = (ImageView) frame.findViewById(R.id.alert_icon);

				// The alert state is per trip, not per segment, so every segment frame shows the
				// same most-important-note icon when any qualifying note or report exists.
				if(!trip.hasNotes(Note.MINIMUM_ALERT_PRIORITY) && !trip.hasReports())
					niv.setVisibility(View.GONE);
				else{
					niv.setVisibility(View.VISIBLE);
					Bitmap noteIcon = TripView.getIconForNote(this.getContext(), trip.getMostImportantNote());
					niv.setImageBitmap(noteIcon);	
					
					// Hides the alert icon when it is longer than the frame along the time axis.
					if( (timeAxisOrientation == LinearLayout.HORIZONTAL && noteIcon.getWidth() > length) 
						|| (timeAxisOrientation == LinearLayout.VERTICAL && noteIcon.getHeight() > length) )
						niv.setVisibility(View.GONE);					
				}
				
				// Walk segments shed details as they shrink. Below 100 px they lose the icon,
				// distance, duration and alert; from 100 to 149 px the duration stays; from 150 to
				// 249 px only the icon and alert are hidden; at 250 px or more nothing more is
				// removed.
				if( (walkInfoId > 0 && pt.getMot() == 100) || pt.getMot() == 99){ //walk
					if(length < 100){
						iv.setVisibility(View.GONE);
						if(walkInfoDistanceTextView != null)
							walkInfoDistanceTextView.setVisibility(View.GONE);
						if(walkInfoDurationTextView != null)
							walkInfoDurationTextView.setVisibility(View.GONE);
						
						niv.setVisibility(View.GONE);
					} else if(length < 150){
						iv.setVisibility(View.GONE);
						
						if(walkInfoDistanceTextView != null)
							walkInfoDistanceTextView.setVisibility(View.GONE);
						
						niv.setVisibility(View.GONE);
					} else if(length < 250){
						iv.setVisibility(View.GONE);
						niv.setVisibility(View.GONE);
					}
				} else if(length < 70){						
					iv.setVisibility(View.GONE);
					if(direction != null)
						direction.setVisibility(View.GONE);
					niv.setVisibility(View.GONE);					
				} else if(length < 150){
					iv.setVisibility(View.GONE);
					if(direction != null)
						direction.setVisibility(View.GONE);
					niv.setVisibility(View.GONE);					
				}

				frame.requestLayout();

				partialTripRoot.addView(frame);

				
				if(nextPT != null){
					// The wait gap runs from this arrival to the next departure: a 4-minute
					// transfer at 100 px/min becomes a 400 px grey frame.
					int minsWait = (int) ((nextPT.getDepartureStamp() - pt.getArrivalStamp()) / 60000);
					int w = (int) (minsWait * pixelsPerMinute);
					
					LinearLayout wait = createFrame(w, breadth, 0x44888888);
					wait.setGravity(Gravity.CENTER);
					
					ImageView img = (ImageView) wait.findViewById(R.id.mot_icon);
					motIcon = ImageHelper.getBitmap(this.getContext(), "wait");					
					img.setImageBitmap(motIcon);
					
					// With the 15 px padding createFrame sets on both sides, this equals w.
					int availableLength = (w - frame.getPaddingBottom()) + frame.getPaddingTop();
					
					if( (timeAxisOrientation == LinearLayout.HORIZONTAL && motIcon.getWidth() > availableLength) 
							|| (timeAxisOrientation == LinearLayout.VERTICAL && motIcon.getHeight() > availableLength) )
										img.setVisibility(View.GONE);
					
					TextView line = (TextView) wait.findViewById(R.id.line_name);
					
					line.setVisibility(View.GONE);

					ImageView alert = (ImageView) wait.findViewById(R.id.alert_icon);
					alert.setVisibility(View.GONE);

					wait.requestLayout();
					
					partialTripRoot.addView(wait);
				}
			}

			//aligns the end of the partial trip list and shows the arrival time
			LinearLayout trailing = createFrame(100, breadth, 0);
			trailing.setGravity(Gravity.TOP);
			trailing.setPadding(0, 0, 0, 0);
			trailing.setBackgroundColor(Color.TRANSPARENT);
			
			TextView timeEnd =  (TextView) trailing.findViewById(R.id.line_name);
			timeEnd.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			long requestedDate = (Long) (GlobalDataManager.getInstance().hasGlobalValue("DateTime") ? GlobalDataManager.getInstance().getGlobalValue("DateTime") : Long.valueOf(DateTimeHelper.now()));
			
			String text;
			if (DateTimeHelper.isSameDay(requestedDate, trip.getRealtimeArrivalStamp())) {
				timeEnd.setTextColor(Color.BLACK);
				text = DateTimeHelper.getTimeString(trip.getRealtimeArrivalStamp(), null);
			} else {
				timeEnd.setTextColor(Color.RED);
				text = DateTimeHelper.getDateString(trip.getRealtimeArrivalStamp(), "dd.MM.yy") + " "
						+ DateTimeHelper.getTimeString(trip.getRealtimeArrivalStamp(), null);
			}
			
			timeEnd.setText(text);
			
			partialTripRoot.addView(trailing);
			
			// Schedules a redraw; postInvalidate may be called from outside the UI thread.
			this.postInvalidate();
		}
	}
	
	/**
	 * Builds two-line text: the approximate distance in whole metres, then the duration between
	 * departure and arrival.
	 */
	private String getWalkInfoText(PartialTrip pt) {
		return "ca. " + (int)pt.getITDistance() + "m" + "\n" + DateTimeHelper.getDurationString(pt.getDepartureStamp(), pt.getArrivalStamp(), false);
	}
	
	/**
	 * Expects the background drawable to be a LayerDrawable whose first layer is a
	 * GradientDrawable; only that layer is recoloured, so other layers keep their look.
	 */
	protected void setBackgroundColor(LinearLayout frame, int color) {
		frame.setBackgroundResource(R.drawable.trip_view_graphical_background);
		GradientDrawable gradient = (GradientDrawable) ((LayerDrawable) frame.getBackground()).getDrawable(0);
		gradient.setColor(color);
	}

	/**
	 * Takes effect on the next refreshView.
	 */
	public void setPixelsPerMinute(float pixelsPerMinute) {
		this.pixelsPerMinute = pixelsPerMinute;
	}

	// 1.1.1970 --> empty
	public void setReferenceTime(long time) {
		this.refTime = time;
	}
	
	/**
	 * Values other than VERTICAL or HORIZONTAL are ignored and leave both orientations unchanged;
	 * refreshView applies the new orientation.
	 */
	public void setTimeAxisOrientation(int timeAxisOrientation) {
		if (timeAxisOrientation == LinearLayout.VERTICAL) {
			this.timeAxisOrientation = LinearLayout.VERTICAL;
			this.tripListAxisOrientation = LinearLayout.HORIZONTAL;
		} else if (timeAxisOrientation == LinearLayout.HORIZONTAL) {
			this.timeAxisOrientation = LinearLayout.HORIZONTAL;
			this.tripListAxisOrientation = LinearLayout.VERTICAL;
		}
	}

	/**
	 * Does not redraw; call refreshView afterwards.
	 */
	public void setTrip(Trip trip) {
		this.trip = trip;		
	}
}
