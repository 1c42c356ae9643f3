/*
 * Builds a horizontally scrolling strip that summarizes a Trip as a row of columns, with a 1-pixel
 * separator after each column. setTrip empties the inner container and adds an overview column
 * first. For each partial trip it then adds either one column per path segment with turn
 * instructions (mot codes 100, 106 and 107) or a single line/departure column. Clicking an entry
 * highlights it and forwards its turn instruction or partial trip to the registered listener, but
 * only while navigation mode is off. Between onResume and onPause a Handler re-runs scrollRunnable
 * every 10 seconds to scroll to, and for cycle trips highlight, the current entry. A touch pauses
 * that auto-scroll, and releasing the touch starts a 100 ms poll that clicks the first visible
 * entry once scrolling stops.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.util.TwoReturnValues;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Backs clear, setTrip, setTripStripeListener, onPause and onResume with the container-based
 * layout built here; onTouchEvent overrides the scroll view's own touch handling.
 */
public class TripStripeView extends HorizontalScrollView implements ITripStripeView {

	/**
	 * Delay in milliseconds before scrollRunnable runs again; the runnable reposts itself with
	 * this delay at the end of every run.
	 */
	private static final int UPDATE_INTERVAL = 10000; // 10 seconds
	/**
	 * Pause in milliseconds between the user lifting a finger and auto-scrolling resuming, so a
	 * manual scroll is not undone at once.
	 */
	private static final int UPDATE_DELAY_AFTER_USER_INTERACTION = 10000; // 10 seconds
	
	
	/**
	 * Turn-instruction clicks come from turn-instruction and cycle-route entries, and partial-trip
	 * clicks from public transport entries.
	 */
	public static interface TripStripeViewClickListener {
		public void onTripStripePartialTripClicked(PartialTrip parTrip);
		public void onTripStripeTurnInstructionClicked(TurnInstruction ti);
		public void onTripOverviewClicked(Trip trip);
	}
	
	/**
	 * The scroll view's single child. Entries and separators are appended to it in trip order, so
	 * its children mostly alternate entry, separator; a partial trip that generates nothing adds
	 * no children.
	 */
	LinearLayout container = null;
	private Trip trip;
	/**
	 * Set by onResume and cleared by onPause. Every entry click handler ignores clicks while this
	 * is true, so auto-scroll highlighting and user clicks do not both drive the listener.
	 */
	private boolean navigatonModeRunning = false;
	private TripStripeViewClickListener tripStripeListener = null;
	/**
	 * One departure timestamp per partial trip, appended by setTrip in partial-trip order.
	 * Position i lines up with the tag "icon_view" + i, which is what scrollRunnable relies on.
	 * clear() empties it.
	 */
	List<Long> partialTripsDepartureTimestamps = new ArrayList<Long>();
	/**
	 * Parsed in init from a color resource read as a string, so the resource must hold a form
	 * Color.parseColor accepts, such as "#RRGGBB".
	 */
	private int normalBackgroundColor;
	private int containerTopBottomPadding;
	/**
	 * Gives at most one fractional digit and drops a zero fraction, e.g. 2.345 km becomes "2.3"
	 * and 2.0 km becomes "2".
	 */
	DecimalFormat kilometerFormat = new DecimalFormat("#.#");
	private int columnRightPadding;
	
	/**
	 * Every constructor calls init, so container and the paddings exist before setTrip or clear
	 * can be called.
	 */
	public TripStripeView(Context context) {
		super(context);
		init();
	}

	public TripStripeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TripStripeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}




	@Override
	public void clear() {
		// Cancels any pending auto-scroll first, so a queued run cannot touch the views that are
		// about to be removed.
		scroller.removeCallbacks(scrollRunnable);
		partialTripsDepartureTimestamps.clear();
		container.removeAllViews();
		this.setVisibility(INVISIBLE);
	}

	/**
	 * Returns a 33dp-wide, weight-1 icon view without adding it; the caller inserts it as the
	 * entry's left child. The bitmap name is "trip_stripe_mot" plus the mot code. When ImageHelper
	 * finds no bitmap the view is set GONE, so the text column takes its width.
	 */
	private ImageView generateAndAddMotIconView(PartialTrip parTrip) {
		int width = (int) UIHelper.convertDpToPixel(33, getContext());
		
		LinearLayout.LayoutParams motIconParams = new LinearLayout.LayoutParams(width,LinearLayout.LayoutParams.MATCH_PARENT);
		motIconParams.weight = 1;
		
		ImageView motIconView = new ImageView(getContext());
		motIconView.setLayoutParams(motIconParams);
		motIconView.setScaleType(ImageView.ScaleType.CENTER);
		
		// use bitmap from cache (see ImageHelper)
		Bitmap motIcon = ImageHelper.getBitmap(getContext(), "trip_stripe_mot" + parTrip.getMot());
		if (motIcon != null) {
			BitmapDrawable icon = new BitmapDrawable(getContext().getResources(), motIcon);
			icon.setBounds(0, 0, motIcon.getWidth(), motIcon.getHeight()); // required to draw, otherwise motIcon bitmap has zero-width?
			motIconView.setImageDrawable(icon);
		} else {
			motIconView.setVisibility(GONE);
		}
		
		return motIconView;
	}
	
	/**
	 * Same layout as the mot icon view, but the bitmap name is "direction_" plus the lower-cased
	 * turn action. With no matching bitmap the icon is GONE.
	 */
	private ImageView generateAndAddTurnInstructionIconView(TurnInstruction ti) {
		int width = (int) UIHelper.convertDpToPixel(33, getContext());
		
		LinearLayout.LayoutParams motIconParams = new LinearLayout.LayoutParams(width,LinearLayout.LayoutParams.MATCH_PARENT);
		motIconParams.weight = 1;
		
		ImageView motIconView = new ImageView(getContext());
		motIconView.setLayoutParams(motIconParams);
		motIconView.setScaleType(ImageView.ScaleType.CENTER);
		
		// use bitmap from cache (see ImageHelper)
		Bitmap b = ImageHelper.getBitmap(getContext(), "direction_" + ti.getAction().toLowerCase());
		if (b != null) {
			BitmapDrawable icon = new BitmapDrawable(getContext().getResources(), b);
			icon.setBounds(0, 0, b.getWidth(), b.getHeight()); // required to draw, otherwise motIcon bitmap has zero-width?
			motIconView.setImageDrawable(icon);
		} else {
			motIconView.setVisibility(GONE);
		}
		
		return motIconView;
	}
	
	/**
	 * Adds one entry per segment from segmentHikingPath(true). segment.firstValue indexes the turn
	 * instruction that starts the segment and secondValue is its length in meters. Each entry
	 * references the partial trip rather than the turn instruction, which decides what
	 * scrollRunnable can match it to, while a click forwards the turn instruction.
	 */
	private void generateCycleRouteView(final PartialTrip parTrip, LinearLayout.LayoutParams columnParams) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		List<TwoReturnValues<Integer, Float>> segments = parTrip.segmentHikingPath(true);
		
		for (TwoReturnValues<Integer,Float> segment : segments) {
			// Container is the main container which holds the
			// left icon list and the right summary list.
			final TripStripeEntryView columnEntry = new TripStripeEntryView(getContext());
			columnEntry.setOrientation(LinearLayout.HORIZONTAL);
			
			columnEntry.setReferencedObject(parTrip);

			
			columnEntry.addView(generateAndAddMotIconView(parTrip));
			
			// the column which is to the right of the mot icon view
			LinearLayout column = new LinearLayout(getContext());
			column.setOrientation(LinearLayout.VERTICAL);
			column.setLayoutParams(columnParams);
			column.setPadding(0, containerTopBottomPadding, columnRightPadding, containerTopBottomPadding);
		
			final TurnInstruction ti = parTrip.getTurnInstructions().get(segment.firstValue);
			
			// Name fallback: the unknown-path string by default, the HIKE_PATH_NAME attribute when
			// that key exists, and the location name when the key maps to null. A leading "*" is
			// stripped, e.g. "*Riverside" becomes "Riverside", then the name is cut to 18
			// characters.
			String hikePathName = getResources().getString(R.string.trip_stripe_cycle_path_unknown);
			if (ti.getAttributes() != null && ti.getAttributes().containsKey("HIKE_PATH_NAME")) {
				hikePathName = ti.getAttributes().get("HIKE_PATH_NAME");
				if (hikePathName == null) hikePathName = ti.getLocationName();
			}
			if (hikePathName.startsWith("*"))
				hikePathName = hikePathName.substring(1, hikePathName.length());
			hikePathName = shortenText(hikePathName, 18);
			
			TextView tv = new TextView(getContext());
			tv.setText(hikePathName);
			tv.setTextColor(getContext().getResources().getColor(R.color.tripstripeview_textcolor_primary));
			tv.setLayoutParams(params);
			tv.setIncludeFontPadding(false);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			column.addView(tv);
			
			// Meters to kilometers, e.g. 2345 m gives 2.345 and, through kilometerFormat, "2.3
			// km".
			float kilometer = 0.001f * segment.secondValue; 
			String distanceLocation = kilometerFormat.format(kilometer);
			String location = "";
			distanceLocation += " km";
			
			if (ti.getLocationName() != null) {
				location = getResources().getString(R.string.from) + " " + ti.getLocationName();
			}
			// Yields "from <location>" cut to 25 characters, or an empty string when the
			// instruction has no location name.
			location = shortenText(location, 25);
			
			tv = new TextView(getContext());
			tv.setText(distanceLocation + "\n" + location);
			tv.setIncludeFontPadding(false);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			tv.setTextColor(getContext().getResources().getColor(R.color.tripstripeview_textcolor_secondary));
			tv.setLayoutParams(params);			
			column.addView(tv);
			
			columnEntry.addView(column);
			
			// add entry and separator to overall container
			container.addView(columnEntry);
			container.addView(generateSeparator());

			
			// Captures this segment's columnEntry and ti as finals, so each entry highlights
			// itself and reports its own instruction.
			columnEntry.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(tripStripeListener != null && !navigatonModeRunning) {
						// highlight clicked entry
						highlightView(columnEntry);						
						// call listener with clicked entry turn instruction
						tripStripeListener.onTripStripeTurnInstructionClicked(ti);
					}
				}
			});	
		}
	}
	
	/**
	 * Adds one entry per path segment, each showing the distance before the turn, the localized
	 * action, the location and optional property icons. The entry references the turn instruction
	 * itself, so scrollRunnable can match it when it picks a turn instruction as the nearest
	 * event.
	 */
	private void generateTurnInstructionsView(final PartialTrip parTrip, LinearLayout.LayoutParams columnParams) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		List<TwoReturnValues<Integer, Float>> segments = parTrip.segmentHikingPath(true);
		
		for (TwoReturnValues<Integer, Float> segment : segments)
		{
			final TurnInstruction ti = parTrip.getTurnInstructions().get(segment.firstValue);
			
			final TripStripeEntryView columnEntry = new TripStripeEntryView(getContext());
			columnEntry.setOrientation(LinearLayout.HORIZONTAL);
			columnEntry.setReferencedObject(ti);
			
			columnEntry.addView(generateAndAddTurnInstructionIconView(ti));

			LinearLayout column = new LinearLayout(getContext());
			column.setOrientation(LinearLayout.VERTICAL);
			column.setLayoutParams(columnParams);
			column.setPadding(0, containerTopBottomPadding, columnRightPadding, containerTopBottomPadding);
			
			// Distance text: above 1000 m it is kilometers plus "km" (1500 gives "1.5km"); from
			// above 0 to 1000 it is whole meters plus "m" (850 gives "850m"); at 0 or below it is
			// empty and the line is hidden below.
			float meters = 0;
			if (ti.getDistanceTo() != 0)
				meters = ti.getDistanceTo();
			
			String distanceLocation = (int) meters + "";
			if (meters > 1000)
			{
				distanceLocation = kilometerFormat.format(0.001f * meters);
				distanceLocation += "km";
			}
			else if (meters > 0)
				distanceLocation += "m";
			else
				distanceLocation = "";
			
			// The localized template carries a "<distance>" placeholder that is replaced with the
			// text built above.
			String after = I18n.get("TurnInstruction.After");
			after = after.replace("<distance>", distanceLocation);
			
			TextView tv = new TextView(getContext());
			tv.setText(after);
			tv.setIncludeFontPadding(false);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			tv.setTextColor(getContext().getResources().getColor(R.color.tripstripeview_textcolor_secondary));
			tv.setLayoutParams(params);		
			column.addView(tv);
			if (meters <= 0)
			{
				// INVISIBLE rather than GONE keeps the line's height, so the action text stays at
				// the same vertical position as in entries that show a distance.
				tv.setVisibility(View.INVISIBLE);
			}
			
			
			
			// Label lookup order: "TripAction.<mot>.<action>.WithLocation" when a location exists,
			// then "TripAction.<mot>.<action>", then "TripAction.<action>.WithLocation" when a
			// location exists, and finally "TripAction.<action>", which is fetched without an
			// I18n.has check.
			String action = ti.getAction();
			String key = "TripAction." + parTrip.getMot() + "." + action;
			String actionName = null;

			if (I18n.has(key + ".WithLocation") && ti.getLocationName() != null)
				actionName = I18n.get(key + ".WithLocation");
			else 
			{
				if (I18n.has(key))
					actionName = I18n.get(key);
				else
				{
					key = "TripAction." + action;
					if (I18n.has(key + ".WithLocation") && ti.getLocationName() != null)
						actionName = I18n.get(key + ".WithLocation");
					else
						actionName = I18n.get(key);
				}
			}
			
			tv = new TextView(getContext());
			tv.setText(actionName);
			tv.setTextColor(getContext().getResources().getColor(R.color.tripstripeview_textcolor_primary));
			tv.setLayoutParams(params);		
			tv.setIncludeFontPadding(false);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			column.addView(tv);

			String location = "";
			if (ti.getLocationName() != null)
				location = ti.getLocationName();
			location = shortenText(location, 25);

			tv = new TextView(getContext());
			tv.setText(location);
			tv.setIncludeFontPadding(false);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			tv.setTextColor(getContext().getResources().getColor(R.color.tripstripeview_textcolor_secondary));
			tv.setLayoutParams(params);			
			column.addView(tv);

			columnEntry.addView(column);
			
			//icons in TripStripe
			if (AppConfig.getInstance().TripEvents_ShowIconsForProperties != null)
			{
				if (ti.getAttributes() != null)
				{
					LinearLayout icons = new LinearLayout(getContext());
					icons.setOrientation(LinearLayout.VERTICAL);
					icons.setLayoutParams(columnParams);
					icons.setPadding(0, containerTopBottomPadding, columnRightPadding, containerTopBottomPadding);
					
					for (String property : AppConfig.getInstance().TripEvents_ShowIconsForProperties)
					{
						if (ti.getAttributes().containsKey(property))
						{
							String propertyValue = ti.getAttributes().get(property);
							String iconName = (property + "_" + propertyValue).toLowerCase();
						
							// use bitmap from cache (see ImageHelper)
							Bitmap b = ImageHelper.getBitmap(getContext(), iconName);
							if (b != null)
							{
								LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								param.gravity = Gravity.RIGHT;
								ImageView iv = new ImageView(getContext());
								iv.setLayoutParams(param);
								iv.setPadding(2, 2, 2, 2);
								iv.setImageBitmap(b);
								
								icons.addView(iv);
							}
						}
					}
					columnEntry.addView(icons);
				}
			}

			// add entry and separator to overall container
			container.addView(columnEntry);
			container.addView(generateSeparator());

			
			// register click handler
			columnEntry.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(tripStripeListener != null && !navigatonModeRunning) {
						// highlight clicked entry
						highlightView(columnEntry);						
						// call listener with clicked entry turn instruction
						tripStripeListener.onTripStripeTurnInstructionClicked(ti);
					}
				}
			});		
		}
	}	


	/**
	 * The "SEPARATOR" tag lets highlightView skip this view, so resetting entry backgrounds to
	 * transparent does not erase the separator color.
	 */
	private View generateSeparator()
	{
		LinearLayout separator = new LinearLayout(getContext());
		separator.setTag("SEPARATOR");
		separator.setLayoutParams(new FrameLayout.LayoutParams(1, LayoutParams.MATCH_PARENT));
		separator.setBackgroundColor(getContext().getResources().getColor(R.color.tripstripeview_separatorcolor));
		return separator;
	}
	
	

	/**
	 * Builds the first column, a plain LinearLayout with no click handler. Because it is not a
	 * TripStripeEntryView, scrollRunnable never matches it. The icon column can hold an
	 * individual-transport icon followed by a public-transport icon, and the text column holds a
	 * title, a length line and a duration line.
	 */
	private void generateOverviewView(Trip trip, LinearLayout.LayoutParams columnParams) 
	{
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			
		final LinearLayout columnEntry = new LinearLayout(getContext());
		columnEntry.setOrientation(LinearLayout.HORIZONTAL);
		
		LinearLayout column = new LinearLayout(getContext());
		column.setOrientation(LinearLayout.VERTICAL);
		column.setLayoutParams(columnParams);
		column.setPadding(0, containerTopBottomPadding, columnRightPadding, containerTopBottomPadding);
		
		int width = (int) UIHelper.convertDpToPixel(33, getContext());
		
		LinearLayout iconsContainer = new LinearLayout(getContext());
		iconsContainer.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams iconsContainerParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
		iconsContainerParams.weight = 1;
		iconsContainer.setLayoutParams(iconsContainerParams);
		iconsContainer.setGravity(Gravity.CENTER_VERTICAL);
		columnEntry.addView(iconsContainer);
		
		// add individual transport mot icon
		ImageView motIconView = new ImageView(getContext());
		motIconView.setLayoutParams(iconsContainerParams);
		motIconView.setScaleType(ImageView.ScaleType.CENTER);
		// Default icon. The length branches below may swap it for the 106 or 100 icon, and the
		// change shows even though the view is added before them, because the same ImageView
		// object is updated.
		motIconView.setImageResource(R.drawable.trip_stripe_mot102);
		
		if (trip.isPartialIndividualTransport())
			iconsContainer.addView(motIconView);
		

		// ==== first line ====
		
		// title
		TextView tv = new TextView(getContext());
		tv.setText(R.string.trip_stripe_overview);		
		tv.setTextColor(getContext().getResources().getColor(R.color.tripstripeview_textcolor_primary));
		tv.setLayoutParams(params);
		tv.setIncludeFontPadding(false);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		column.addView(tv);
		
		TextView firstLine = new TextView(getContext());	
		firstLine.setLayoutParams(params);
		firstLine.setIncludeFontPadding(false);
		firstLine.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		firstLine.setTextColor(getContext().getResources().getColor(R.color.tripstripeview_textcolor_secondary));
		column.addView(firstLine);

		// Length priority: the elevation-data length, then the "Length" generic attribute, then
		// the per-mot route lengths checked in the order 107, 106, 100, 99. majorITMot stays 107
		// unless one of the per-mot branches picks another code. It later selects the first-line
		// label and the duration estimate.
		double itLength = 0;
		int majorITMot = 107;
		Map<Integer, Double> lengths = trip.calculateMotRouteLengths();
		
		// check elevation data first
		if (trip.getElevationData() != null && 
				(!trip.isPartialPublicTransport() || 
						!trip.isPartialIndividualTransport()) && 
				trip.getElevationData().getLength() != 0) {
			itLength = trip.getElevationData().getLength();
		}
		else if (trip.getGenericAttributes().containsKey("Length") && 
				(!trip.isPartialPublicTransport() || !trip.isPartialIndividualTransport()) &&
				Double.parseDouble(trip.getGenericAttributes().get("Length")) != 0) {
			itLength = Double.parseDouble(trip.getGenericAttributes().get("Length"));
		}
		else if (lengths.containsKey(107)) {
			itLength = lengths.get(107);
			majorITMot = 107;
		} else if (lengths.containsKey(106)) {
			itLength = lengths.get(106);
			majorITMot = 106;
			motIconView.setImageResource(R.drawable.trip_stripe_mot106);
		} else if (lengths.containsKey(100)) {
			itLength = lengths.get(100);
			majorITMot = 100;
			motIconView.setImageResource(R.drawable.trip_stripe_mot100);
		} else if (lengths.containsKey(99)) {
			itLength = lengths.get(99);
			majorITMot = 99;
			motIconView.setImageResource(R.drawable.trip_stripe_mot100);
		}
		
		// compute lengths as string with 2 places after comma
		DecimalFormat df = new DecimalFormat("##.##");
		String lengthText = df.format(itLength / 1000.);
		
		// For public transport trips only majorITMot 107 and 106 get a labeled line, and any other
		// code leaves the first line empty. Other trips get the generic length label.
		if (trip.isPartialPublicTransport()) {
			if (majorITMot == 107) {
				firstLine.setText(getContext().getString(R.string.trip_stripe_cycling)+": "+lengthText+" km");
			}
			else 
			if (majorITMot == 106) {
				firstLine.setText(getContext().getString(R.string.trip_stripe_car)+": "+lengthText+" km");
			}
		} else {
			firstLine.setText(getContext().getString(R.string.trip_stripe_length)+": "+lengthText+" km");
		}
		
		// ==== second line ====
		
		if (trip.isPartialPublicTransport()) {
			// mot icon
			motIconView = new ImageView(getContext());
			motIconView.setScaleType(ImageView.ScaleType.CENTER);
			motIconView.setLayoutParams(iconsContainerParams);
			motIconView.setImageResource(R.drawable.trip_stripe_mot0);
			iconsContainer.addView(motIconView);
		}
		
		TextView secondLine = new TextView(getContext());
		secondLine.setIncludeFontPadding(false);
		secondLine.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		secondLine.setTextColor(getContext().getResources().getColor(R.color.tripstripeview_textcolor_secondary));
		secondLine.setLayoutParams(params);
		column.addView(secondLine);

		// Duration is the realtime arrival minus the realtime departure. When that is not
		// positive, individual transport trips get an estimate from the route length, with the
		// "Length" attribute taking precedence over estimateRouteLength, and the chosen
		// majorITMot. Otherwise the text stays "0".
		String duration = "0";
		long dur = trip.getRealtimeArrivalStamp() - trip.getRealtimeDepartureStamp();
		if (dur > 0)
			duration = DateTimeHelper.getDurationString(dur, false);
		else 
		{
			if (trip.isIndividualTransportTrip()) 
			{
				double dist = trip.estimateRouteLength();
				if (trip.getGenericAttributes().containsKey("Length"))
					dist = Double.parseDouble(trip.getGenericAttributes().get("Length"));
				
				duration = DateTimeHelper.getDurationString(Trip.estimateDuration(dist, majorITMot), false);
			}
		}

		secondLine.setText(getContext().getString(R.string.trip_stripe_duration)+": "+ duration);

		columnEntry.addView(column);
		
		// add entry and separator to overall container
		container.addView(columnEntry);
		container.addView(generateSeparator());
	}
	
	
	/**
	 * Mot 99 returns before anything is added, so setTrip finds no new child and tags nothing for
	 * that partial trip, though its timestamp is still recorded.
	 */
	private void generatePublicTransportView(final PartialTrip parTrip, LinearLayout.LayoutParams columnParams) 
	{
		if (parTrip.getMot() == 99)
			return;
		
		// Container is the main container which holds the
		// left icon list and the right summary list.
		final TripStripeEntryView columnEntry = new TripStripeEntryView(getContext());
		columnEntry.setOrientation(LinearLayout.HORIZONTAL);
		
		columnEntry.setReferencedObject(parTrip);
		
		columnEntry.addView(generateAndAddMotIconView(parTrip));
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// the column which is to the right of the mot icon view
		LinearLayout column = new LinearLayout(getContext());
		column.setLayoutParams(columnParams);
		column.setOrientation(LinearLayout.VERTICAL);
		column.setPadding(0, containerTopBottomPadding, columnRightPadding, containerTopBottomPadding);
		
		// ==== col 1 - line name/towards ====
		
		TextView lineDirection = new TextView(getContext());
		lineDirection.setLayoutParams(params);
		lineDirection.setTextColor(getContext().getResources().getColor(R.color.tripstripeview_textcolor_primary));
		lineDirection.setIncludeFontPadding(false);
		lineDirection.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				
		String lineName = parTrip.getLineName();
		
		// Mot 102 is labeled with the CYCLING action text whatever its line name. Otherwise an
		// empty line name falls back to the localized "Mot_<code>" text.
		if (parTrip.getMot() == 102) {
			lineName = I18n.get("TripAction.CYCLING");
		} else if(lineName == null || lineName.length() == 0) {
			lineName = I18n.get("Mot_" + parTrip.getMot());			
		} 
		lineName = shortenText(lineName, 25);
		
		String towards = parTrip.getTowardsText();
		
		// The destination is taken from the full name for mot 102, and from the short name when
		// the towards text is still null or empty. A non-empty result goes on a second line after
		// an arrow.
		if (parTrip.getMot() == 102) {
			towards = parTrip.getDestination().getFullName();
		}
		
		if(towards == null || towards.length() == 0) {
			towards = parTrip.getDestination().getName();
		}
		
		towards = shortenText(towards, 25);
		
		if(towards != null && towards.length() > 0) {
			lineName += "\n→ " + towards; // using U+2192 instead of &rarr;
		}

		lineDirection.setText(lineName);
		column.addView(lineDirection);
		
		// ==== col 2 - departure time/station ==== 

		TextView timeLocationView = new TextView(getContext());
		timeLocationView.setLayoutParams(params);
		timeLocationView.setTextColor(getContext().getResources().getColor(R.color.tripstripeview_textcolor_secondary) );
		timeLocationView.setIncludeFontPadding(false);
		timeLocationView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		
		// The time format comes from the string resource timeformat, so localization controls how
		// departure times look.
		String time = DateTimeHelper.getTimeString(parTrip.getDepartureStamp(), getContext().getString(R.string.timeformat));
		String location = parTrip.getOrigin().getFullName();
		location = shortenText(location, 25);
		
		timeLocationView.setText(time + " " + location);			
		column.addView(timeLocationView);

		// For mot 102 the turn-instruction distances are summed, and a positive total replaces the
		// time and origin text with kilometers, e.g. 3200 m gives "3.2 km".
		float distance = 0;
		if (parTrip.getMot() == 102)
			for (TurnInstruction ti : parTrip.getTurnInstructions())
				distance += ti.getDistance();
		
		if (distance > 0)
		{
			String kms = kilometerFormat.format(0.001 * distance) + " km";
			timeLocationView.setText(kms);
		}
		
		columnEntry.addView(column);
		
		// add entry and separator to overall container
		container.addView(columnEntry);
		container.addView(generateSeparator());

		
		// register click handler
		columnEntry.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(tripStripeListener != null && !navigatonModeRunning) {
					// highlight clicked entry
					highlightView(columnEntry);						
					// call listener with clicked entry partial trip
					tripStripeListener.onTripStripePartialTripClicked(parTrip);
				}
			}
		});
	}		
	
	/**
	 * Scroll position recorded at the previous scroll-end check; scrollHasEndedTask compares the
	 * current position against it.
	 */
	private int scrollingInitPosition;
	/**
	 * Returns the first child whose hit rect overlaps the visible area and whose horizontal center
	 * lies right of its left edge, so a child scrolled more than half out on the left is skipped.
	 * Separators count as children. The result is -1 when nothing qualifies.
	 */
	private int getIndexOfFirstChildInSight() {
		Rect scrollBounds = new Rect();
		this.getDrawingRect(scrollBounds);

		Rect childBounds = new Rect();
		for (int i = 0; i < container.getChildCount(); i++) {
			container.getChildAt(i).getHitRect(childBounds);
			if (Rect.intersects(scrollBounds, childBounds) && childBounds.centerX() > scrollBounds.left) {
				return i;
			}
		}

		return -1;
	}

	public TripStripeViewClickListener getTripStripeListener() {
		return tripStripeListener;
	}
	
	/**
	 * Hides the whole strip and logs the exception. Entries added before the failure stay in the
	 * container but are not visible.
	 */
	protected void handleException(Exception e) {
		setVisibility(INVISIBLE);
		MDVLogger.e("View", e.getMessage(), e);
	}
	
	/**
	 * Resets the background of every non-separator child to transparent and then applies the
	 * highlight drawable to the given view, so at most one entry appears highlighted.
	 */
	protected void highlightView(View view) {		
		for(int i = 0; i < container.getChildCount(); i++) {
			if(!"SEPARATOR".equals(container.getChildAt(i).getTag())) {
				container.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
			}
		}
		
		view.setBackgroundResource(R.drawable.trip_stripe_highlighted_background);
	}
	
	/**
	 * The container must be the scroll view's only child because HorizontalScrollView hosts a
	 * single child. The paddings are converted from dp to pixels once (9dp vertical, 4.5dp right)
	 * and shared by all generated columns.
	 */
	protected void init() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		
		container = new LinearLayout(getContext());
		container.setOrientation(LinearLayout.HORIZONTAL);
		addView(container); 
		
		normalBackgroundColor = Color.parseColor(getContext().getResources().getString(R.color.tripstripeview_background_normal));
		setBackgroundColor(normalBackgroundColor);

		setLayoutParams(params);
		
		containerTopBottomPadding = (int) UIHelper.convertDpToPixel(9, getContext());
		columnRightPadding = (int) UIHelper.convertDpToPixel(4.5f, getContext());
	}

	/**
	 * A Handler built with no arguments binds to the looper of the thread that constructs the
	 * view, which is where scrollRunnable and its view calls run.
	 */
	Handler scroller = new Handler();
	// periodically scrolls to the current entry: for non-cycle trips the
	// partial trip which was last departed, for cycle trips the event
	// nearest to the current position
	Runnable scrollRunnable = new Runnable() {
		public void run() {
			if (!trip.isCycleTrip()) 
			{
				// Walks from the last index down to 1 and stops at the first departure time
				// already in the past, e.g. with [t0, t1, t2] and now between t1 and t2 it scrolls
				// to "icon_view1". Index 0 is never chosen, and the loop breaks even when no view
				// carries that tag.
				for (int i = partialTripsDepartureTimestamps.size() - 1; i > 0; i--) {
					long timestamp = partialTripsDepartureTimestamps.get(i);
					if (timestamp < System.currentTimeMillis()) {
						View child = container.findViewWithTag("icon_view" + i);
						if (child != null) {
							smoothScrollTo(child.getLeft(), 0);
						}
						break;
					}
				}
			}
			else
			{
				// Searches partial-trip origins and turn instructions for the point nearest to the
				// current position. It also tracks that point's successor: the next turn
				// instruction in the same partial trip, else the next partial trip's origin, else
				// none.
				Odv currentPosition = GlobalDataManager.getInstance().getCurrentOdv();
				if (currentPosition != null)
				{
					// A single running minimum is shared by both kinds of point, so a later origin
					// only replaces an earlier turn instruction when it is strictly closer.
					int distance = Integer.MAX_VALUE;
					int nearestObjectSuccessorDistance = Integer.MAX_VALUE;
					Object nearestObjectSuccessor = null;
					Object nearestObject = null;
					int index = 0;
					for (PartialTrip pt : trip.getPartialTrips())
					{
						int tempDistance = currentPosition.distanceTo(pt.getOrigin());
						if (tempDistance < distance)
						{
							distance = tempDistance;
							nearestObject = pt;
							// Remembers which partial trip held the nearest origin; the
							// turn-instruction branch uses it to find the next partial trip when
							// the nearest instruction is the last one in its list.
							index = trip.getPartialTrips().indexOf(nearestObject);
							
							// Update nearest, nearest successor
							if (pt.getTurnInstructions().size() > 0)
							{
								TurnInstruction successor = pt.getTurnInstructions().get(0);
								nearestObjectSuccessor = successor;
								nearestObjectSuccessorDistance = currentPosition.distanceTo(successor.getX(), successor.getY());
							}
							// next partial trip, or no successor if last
							else if (index < trip.getPartialTrips().size() - 1 && index != trip.getPartialTrips().size())
							{
								PartialTrip successor = trip.getPartialTrips().get(trip.getPartialTrips().indexOf(nearestObject) + 1);
								nearestObjectSuccessor = successor;
								nearestObjectSuccessorDistance = currentPosition.distanceTo(successor.getOrigin());
							}
							else 
							{
								nearestObjectSuccessor = null;
								nearestObjectSuccessorDistance = Integer.MAX_VALUE;
							}
						}
						// find the nearest turn instruction
						if (pt.getTurnInstructions().size() > 0)
						{
							for(TurnInstruction ti : pt.getTurnInstructions())
							{
								tempDistance = currentPosition.distanceTo(ti.getX(), ti.getY());
								if (tempDistance < distance)
								{
									distance = tempDistance;
									nearestObject = ti;
									
									// Update nearest, nearest successor
									int partialTripIndex = pt.getTurnInstructions().indexOf(nearestObject);
									
									if (partialTripIndex < pt.getTurnInstructions().size() - 1 && partialTripIndex != pt.getTurnInstructions().size())
									{
										TurnInstruction successor = pt.getTurnInstructions().get(pt.getTurnInstructions().indexOf(nearestObject) + 1);
										nearestObjectSuccessor = successor;
										nearestObjectSuccessorDistance = currentPosition.distanceTo(successor.getX(), successor.getY());
									}
									// next partial trip, or no successor if last
									else if (index < trip.getPartialTrips().size() - 1 && index != trip.getPartialTrips().size())
									{
										PartialTrip successor = trip.getPartialTrips().get(index + 1);
										nearestObjectSuccessor = successor;
										nearestObjectSuccessorDistance = currentPosition.distanceTo(successor.getOrigin());
									}
									else 
									{
										nearestObjectSuccessor = null;
										nearestObjectSuccessorDistance = Integer.MAX_VALUE;
									}
								}
							}
						}
					}
					
					// object was found
					if (nearestObject != null)
					{
						// try to get the successor of the nearest object and its distance
						if (nearestObjectSuccessor != null)
						{
							// get distance between nearest object and its successor
							int distanceBetweenEvents = 0;
							if (nearestObject instanceof TurnInstruction)
							{
								TurnInstruction t1 = (TurnInstruction)nearestObject;
								if (nearestObjectSuccessor instanceof TurnInstruction)
								{
									TurnInstruction t2 = (TurnInstruction)nearestObjectSuccessor;
									Odv temp = new Odv(t2.getX(), t2.getY());
									distanceBetweenEvents = temp.distanceTo(t1.getX(), t1.getY());
								}
								else if (nearestObjectSuccessor instanceof PartialTrip)
								{
									distanceBetweenEvents = ((PartialTrip)nearestObjectSuccessor).getOrigin().distanceTo(t1.getX(), t1.getY());
								}
							}
							else if (nearestObject instanceof PartialTrip)
							{
								PartialTrip p1 = (PartialTrip)nearestObject;
								if(nearestObjectSuccessor instanceof TurnInstruction)
								{
									TurnInstruction t2 = (TurnInstruction)nearestObjectSuccessor;
									distanceBetweenEvents = p1.getOrigin().distanceTo(t2.getX(), t2.getY());
								}
								else if (nearestObjectSuccessor instanceof PartialTrip)
								{
									PartialTrip p2 = (PartialTrip)nearestObjectSuccessor;
									distanceBetweenEvents = p1.getOrigin().distanceTo(p2.getOrigin());
								}
							}
							
							// use successor if the user is closer to it
							if (distanceBetweenEvents - nearestObjectSuccessorDistance > 10)
								nearestObject = nearestObjectSuccessor;
						}
						
						// select upcoming object in TripStripe
						View matchingView = null;
						// compareReferencedObject decides the match. Turn-instruction entries
						// reference their instruction, and public transport and cycle-route
						// entries reference their partial trip.
						for (int i = 0; i < container.getChildCount(); i++)
						{
							TripStripeEntryView tempView = null;
							if (container.getChildAt(i) instanceof TripStripeEntryView) 
							{
								tempView = (TripStripeEntryView)container.getChildAt(i);
								if (tempView.compareReferencedObject(nearestObject))
								{
									matchingView = tempView;
									break;
								}
							}
						}
						
						// scroll there
						if (matchingView != null)
						{
							smoothScrollTo(matchingView.getLeft(), 0);
							// highlight in UI
							highlightView(matchingView);
						}
					}
				}
			}
			// Reposted on every run whatever branch ran, so auto-scrolling stops only through
			// removeCallbacks in onPause, clear or a touch-down.
			scroller.postDelayed(this, UPDATE_INTERVAL);			
		}
	};

	@Override
	public void onPause() {
		// Stopping auto-scroll and leaving navigation mode re-enables the entry click handlers.
		scroller.removeCallbacks(scrollRunnable);
		navigatonModeRunning = false;		
	}

	@Override
	public void onResume() {
		// post runs the first auto-scroll on the next loop pass instead of waiting a full
		// interval.
		scroller.post(scrollRunnable);
		navigatonModeRunning = true;
	}



	/**
	 * A touch-down cancels any queued auto-scroll so the user can scroll freely. A touch-up queues
	 * auto-scroll 10 seconds later and starts scroll-end polling. The event is still passed to
	 * super so scrolling itself works.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			scroller.removeCallbacks(scrollRunnable);
		} else if (ev.getAction() == MotionEvent.ACTION_UP){
			scroller.postDelayed(scrollRunnable, UPDATE_DELAY_AFTER_USER_INTERACTION);

			startListenForScrollEndTask();
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Polling interval in milliseconds for detecting that a fling or drag has stopped.
	 */
	private int scrollHasEndedCheckIn = 100;
	/**
	 * If scrollX has not changed since the last check, it clicks the first visible child, which
	 * runs that child's click listener. Otherwise it records the new position and polls again. For
	 * example, 300 then 420 re-polls, while 420 then 420 clicks.
	 */
	private Runnable scrollHasEndedTask = new Runnable() {
		public void run() {
			int newPosition = getScrollX();			
			if (scrollingInitPosition - newPosition == 0) {
				container.getChildAt(getIndexOfFirstChildInSight()).performClick();
			} else {
				scrollingInitPosition = getScrollX();
				postDelayed(scrollHasEndedTask, scrollHasEndedCheckIn);
			}
		}
	};

	/**
	 * Seeds the recorded position and schedules the first check on the view's own queue, separate
	 * from the auto-scroll Handler.
	 */
	public void startListenForScrollEndTask() {
		scrollingInitPosition = getScrollY();
		this.postDelayed(scrollHasEndedTask , scrollHasEndedCheckIn);
	}

	@Override
	public void setTrip(Trip trip) {
		// The trip is stored before any views are built because scrollRunnable reads it on later
		// runs.
		this.trip = trip;

		this.setVisibility(VISIBLE);
		container.removeAllViews();

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		params.weight = 1.0f;
		// Columns share width by weight 1 and sit 2 pixels apart through the right margin.
		params.setMargins(0, 0, 2, 0);
		params.gravity = Gravity.CENTER;

		try {
			scrollTo(0, 0);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// The overview and the partial trips are wrapped separately, so a failure in the overview
		// still lets the partial-trip columns be built, though handleException leaves the strip
		// hidden.
		try {
			generateOverviewView(trip, params);
		} catch (Exception e) {
			handleException(e);
		}
		try {
			for (int i = 0; i < trip.getPartialTripCount(); i++) {
				PartialTrip parTrip = trip.getPartialTrip(i);
				// The child count before generating marks where this partial trip's first entry
				// will go. That entry is tagged "icon_view" + i for scrollRunnable, and the
				// timestamp is appended even when no view was added, keeping list index and i
				// aligned.
				int firstChildIndex = container.getChildCount();
				
				// Mot codes 100, 107 and 106 are shown as turn-instruction columns, and every
				// other code as one line/departure column.
				if (parTrip.getMot() == 100 || parTrip.getMot() == 107
						|| parTrip.getMot() == 106)
				{
					generateTurnInstructionsView(parTrip, params);
				}
				else
					generatePublicTransportView(parTrip, params);
				
				if (container.getChildCount() > firstChildIndex)
					container.getChildAt(firstChildIndex).setTag("icon_view" + i);
				partialTripsDepartureTimestamps.add(parTrip.getDepartureStamp());
			}
		} catch (Exception e) {
			handleException(e);
		}
	}

	
	@Override
	public void setTripStripeListener(TripStripeViewClickListener tripStripeListener) {
		this.tripStripeListener = tripStripeListener;
	}

	/**
	 * Shortens a string to the given length and appends an ellipsis if the
	 * string is at least as long as the given length. Null is returned as an
	 * empty string, shorter strings are returned without modification.
	 *  
	 * @param text
	 * @param maxLength
	 * @return
	 */
	protected String shortenText(String text, int maxLength) {
		if(text == null) {
			text = "";
		} else 
		if(text.length() >= maxLength) {
			// A string exactly maxLength long is also cut, so the result is maxLength characters
			// plus the ellipsis, e.g. shortenText("Hello", 5) gives "Hello…".
			text = text.substring(0, maxLength) + "…";
		} 
		return text;
	}
}
