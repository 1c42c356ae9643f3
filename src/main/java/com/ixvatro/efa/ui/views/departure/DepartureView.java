/*
 * Renders one departure or trip event as a row of child views. init reads the display type from
 * AppConfig, inflates a layout and binds each optional child view by its resource name, so any
 * field may stay null when the layout lacks that id. setDeparture stores the departure, decides
 * whether a single alert note can be shown inline, clears leftover direction state with resetView
 * and then runs refreshView. refreshView fills each bound child according to the display type and
 * a minute offset to the realtime departure, hands the row to an optional customizer, and finally
 * builds the spoken content description from the texts and visibilities it has just set. Each
 * trip-event setter (first, last, progress, separator, child events) stores its value and redraws
 * at once.
 */
package com.ixvatro.efa.ui.views.departure;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.FlowLayout;
import com.ixvatro.common.ui.views.CustomLineIconHelper;
import com.ixvatro.common.ui.views.CustomLineIconView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.ui.views.ProgressIndicatorVertical;

import java.util.ArrayList;

/**
 * Hosts exactly one child, the layout inflated in init, so every findViewById on this view
 * searches that layout.
 */
public class DepartureView extends FrameLayout {			// Extend the FrameLayout object
	
	// Enum type for the departure display
	public enum DepartureDisplayType {
		/**
		 * init chooses one of these values from the Departures_DisplayType configuration string.
		 * The value decides whether absoluteTime shows the planned or the realtime time, whether
		 * the delay badge appears, and which branch fills realtimeIcon and realtimeText in
		 * refreshView.
		 */
		STANDARD, DELAY_ONLY, DELAY_ONLY_COLORED, PLANNED_AND_REALTIME, MARK_AND_COLOR_MONITORED_TRIPS, ONLY_MARK_MONITORED_TRIPS, MARK_MONITORED_TRIPS_WITH_REAL_AND_PLANNED, CUSTOM,
		ONLY_MARK_ONTIME_DEPARTURES
	}
	
	// Displayed version of a DepartureView
	protected DepartureDisplayType displayType = DepartureDisplayType.STANDARD;
	
	// Associated Departure object
	private Departure departure;
	
	// View containing the progress bar to display progress of overviews
	private ProgressIndicatorVertical progressIndicator;
	
	// View showing the date
	private TextView date;
	
	// View containing the date label and the date
	private LinearLayout dateGroup;
	
	// View showing the time
	private TextView absoluteTime;
	
	/**
	 * Default text colour of absoluteTime, read once in init. MARK_AND_COLOR_MONITORED_TRIPS uses
	 * it to restore the layout's own colour for unmonitored trips after a row was coloured red or
	 * green. It stays 0 when the layout has no absolute_time id.
	 */
	private int textDefaultColor;
	
	// View showing the delay
	private TextView delay;
	
	// FlowLayout containing the departure information
	private FlowLayout mainTextFlow = null;
	
	// View containing all line related information
	private LinearLayout lineGroup = null;
	
	// ImageView showing the MOT icon
	private ImageView motIcon;
	
	// CustomLineIconView to paint special icons for line appearance 
	private CustomLineIconView customLineIcon = null;
	
	// Line name
	private TextView lineName;
	
	// "towards" label
	private TextView towardsLabel;
	
	// Towards tag
	private TextView towards;
	
	// Platform
	private TextView platform;
	
	// Location name (departure point)
	private TextView locationName;
	
	// Relative time information
	private TextView relativeTime;
	
	// ImageView showing realtime icon
	private ImageView realtimeIcon;
	
	// Text showing realtime information
	private TextView realtimeText;
	
	// View containing all elements related to realtime information from the next departures
	private LinearLayout realtimeDeparturesGroup;

	// View showing the realtime icon for the information showing the next realtime departures
	private ImageView realtimeDeparturesIcon;
	
	// Label text for the realtime information showing the next realtime departures
	private TextView realtimeDeparturesLabel;
	
	// Text of the realtime information showing the next realtime departures
	private TextView realtimeDeparturesText;
	
	// ImageView showing community icon
	private ImageView communityIcon;
	
	// Text showing community information
	private TextView communityText;
	
	// ImageView showing notes icon
	private ImageView notesIcon;
	
	// Text showing notes information
	private TextView notesText;
	
	// Current progress information
	private int progress = -1;
	
	// Boolean indicating if this trip event is the last event
	private boolean isLastTripEvent = false;
	
	// Boolean indicating if this trip event is the first event
	private boolean isFirstTripEvent = false;
	
	// Boolean indicating if child events are shown
	private boolean areChildEventsShown;
	
	// Boolean indicating if the separator should be shown
	private boolean showSeparator = true;
	
	// If true, then hints are shown as additional text
	private boolean showNoteInline;
	
	// A separator line
	private ImageView separator;
	
	/**
	 * Optional hook that gets this view and runs its own refreshView after the built-in rendering.
	 * setDeparture replaces it with the configured customizer on every call, so a value passed to
	 * setCustomizer lasts only until the next setDeparture.
	 */
	private DepartureViewCustomizer customizer;
	
	// Default constructor
	public DepartureView(Context context) {
		// The three standard constructors all inflate the shared departure_view layout.
		super(context);
		// Init this view
		init(R.layout.departure_view);
	}

	public DepartureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(R.layout.departure_view);
	}
	
	public DepartureView(Context context, AttributeSet attrs, int defStyle) {
		super (context, attrs, defStyle);
		init(R.layout.departure_view);
	}
	
	/**
	 * Lets a caller supply a different layout. init binds whichever of the known id names that
	 * layout contains and leaves the other fields null, so refreshView simply skips those parts.
	 */
	public DepartureView(Context context, int layoutID) {
		super(context);
		// Init this view
		init(layoutID);
	}
	
	public boolean areChildEventsShown() {
		return areChildEventsShown;
	}
	
	public TextView getAbsoluteTime() {
		return absoluteTime;
	}
	
	public ImageView getCommunityIcon() {
		return communityIcon;
	}
	
	public TextView getCommunityText() {
		return communityText;
	}
	
	public TextView getDate() {
		return date;
	}
	
	public LinearLayout getDateGroup() {
		return dateGroup;
	}
	
	public TextView getDelay() {
		return delay;
	}
	
	public Departure getDeparture() {
		return departure;
	}

	public DepartureDisplayType getDisplayType() {
		return displayType;
	}
	
	public TextView getLineName() {
		return lineName;
	}
	
	public LinearLayout getLineGroup() {
		return lineGroup;
	}
	
	public TextView getLocationName() {
		return locationName;
	}
	
	public FlowLayout getMainTextFlow() {
		return mainTextFlow;
	}
	
	public ImageView getMotIcon() {
		return motIcon;
	}
	
	public ImageView getNotesIcon() {
		return notesIcon;
	}
	
	public TextView getNotesText() {
		return notesText;
	}
	
	public TextView getPlatform() {
		return platform;
	}
	
	public int getProgress() {
		return progress;
	}
	
	public ProgressIndicatorVertical getProgressIndicator() {
		return progressIndicator;
	}
	
	public LinearLayout getRealtimeDeparturesGroup() {
		return realtimeDeparturesGroup;
	}

	public ImageView getRealtimeDeparturesIcon() {
		return realtimeDeparturesIcon;
	}
	
	public TextView getRealtimeDeparturesLabel() {
		return realtimeDeparturesLabel;
	}
	
	public TextView getRealtimeDeparturesText() {
		return realtimeDeparturesText;
	}
	
	public ImageView getRealtimeIcon() {
		return realtimeIcon;
	}
	
	public TextView getRealtimeText() {
		return realtimeText;
	}
	
	public TextView getRelativeTime() {
		return relativeTime;
	}
	
	public ImageView getSeparator() {
		return separator;
	}
	
	/**
	 * Returns 0 when the layout had no absolute_time view, because the colour is only read from
	 * there.
	 */
	public int getTextDefaultColor() {
		return textDefaultColor;
	}	
	
	public TextView getTowards() {
		return towards;
	}
	
	public TextView getTowardsLabel() {
		return towardsLabel;
	}
	
	/**
	 * Initializes this view
	 * @param layoutID
	 */
	public void init(int layoutID) {
		// Get the currently chosen departure display type from the configuration
		String displayType = AppConfig.getInstance().Departures_DisplayType;
		
		// A missing setting or "Standard" gives STANDARD. A string that matches no branch leaves
		// the field unchanged, which is STANDARD for a fresh view. The local variable hides the
		// field of the same name, so the field is reached through this.
		if (displayType == null || displayType.equals("Standard")) {
			this.displayType = DepartureDisplayType.STANDARD;
		}else if (displayType.equals("DelayOnly")) {
			this.displayType = DepartureDisplayType.DELAY_ONLY;
		}else if (displayType.equals("DelayOnlyWithColor")) {
			this.displayType = DepartureDisplayType.DELAY_ONLY_COLORED;
		}else if (displayType.equals("PlannedAndRealtime")) {
			this.displayType = DepartureDisplayType.PLANNED_AND_REALTIME;
		}else if (displayType.equals("MarkAndColorMonitoredTrips")) {
			this.displayType = DepartureDisplayType.MARK_AND_COLOR_MONITORED_TRIPS;
		}else if (displayType.equals("OnlyMarkMonitoredTrips")) {
			this.displayType = DepartureDisplayType.ONLY_MARK_MONITORED_TRIPS;
		}else if (displayType.equals("MarkMonitoredTripsWithRealAndPlanned")) {
			this.displayType = DepartureDisplayType.MARK_MONITORED_TRIPS_WITH_REAL_AND_PLANNED;
		}else if (displayType.equals("Customizer")) {
			this.displayType = DepartureDisplayType.CUSTOM;
		}else if (displayType.equals("OnlyMarkOnTimeDepartures")) {
			this.displayType = DepartureDisplayType.ONLY_MARK_ONTIME_DEPARTURES;
		}
			
		// Remove ALL subviews
		this.removeAllViews();
		
		// Get the system inflater to load layouts from XMLs
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Actually load the layout from XML
		View view = inflater.inflate(layoutID, null);
		// removeAllViews above keeps a repeated init call from stacking layouts. Because the
		// layout is inflated with a null parent, the layout_ attributes of its root are not
		// applied before addView.
		addView(view);
				
		// getIdentifier returns 0 when no id of that name exists, so each lookup below binds its
		// field only if the name is defined. A name that is defined but absent from this
		// particular layout still makes findViewById return null.
		int resID = 0;

		// Get the resource ID for the progress bar
		resID = getResources().getIdentifier("progress_indicator", "id", getContext().getPackageName());
		// Bind the progress indicator
		if (resID > 0) {
			// The cast requires the view with this id to be a ProgressIndicatorVertical.
			// refreshView passes it the lead-in, lead-out and progress state.
			progressIndicator = (ProgressIndicatorVertical) findViewById(resID);
		}		
		
		resID = getResources().getIdentifier("departure_view_date", "id", getContext().getPackageName());
		if (resID > 0) {
			date = (TextView) view.findViewById(resID);
		}
		
		resID = getResources().getIdentifier("departure_date_group", "id", getContext().getPackageName());
		if (resID > 0) {
			dateGroup = (LinearLayout) findViewById(resID);
		}		
		
		resID = getResources().getIdentifier("absolute_time", "id", getContext().getPackageName());
		if (resID > 0) {
			absoluteTime = (TextView) findViewById(resID);
			// Read right after binding, before refreshView has a chance to recolour the text.
			textDefaultColor = absoluteTime.getTextColors().getDefaultColor();
		}
		
		resID = getResources().getIdentifier("delay", "id", getContext().getPackageName());
		if (resID > 0) {
			delay = (TextView) findViewById(resID);
		}
		
		resID = getResources().getIdentifier("departure_group", "id", getContext().getPackageName());
		if (resID > 0) {
			// The view with this id must be a FlowLayout. When word wrap is on, refreshView uses
			// it to draw the line and direction texts in place of the TextViews.
			mainTextFlow = (FlowLayout) findViewById(resID);
		}
		
		resID = getResources().getIdentifier("line_group", "id", getContext().getPackageName());
		if (resID > 0) {
			// When a line_group exists, refreshView always sets the line name directly and decides
			// between the custom icon and the mot icon.
			lineGroup = (LinearLayout) findViewById(resID);
		}
		
		resID = getResources().getIdentifier("mot_icon", "id", getContext().getPackageName());
		if (resID > 0) {
			motIcon = (ImageView) findViewById(resID);
		}
		
		resID = getResources().getIdentifier("custom_icon", "id", getContext().getPackageName());
		if (resID > 0) {
			// Used in place of the mot icon when CustomLineIconHelper has data for the line name.
			customLineIcon = (CustomLineIconView) findViewById(resID);
		}
		
		resID = getResources().getIdentifier("line_name", "id", getContext().getPackageName());
		if (resID > 0) {
			lineName = (TextView) findViewById(resID);
		}
		
		resID = getResources().getIdentifier("towards_label", "id", getContext().getPackageName());
		if (resID > 0) {
			towardsLabel = (TextView) findViewById(resID);
		}

		resID = getResources().getIdentifier("towards", "id", getContext().getPackageName());
		if (resID > 0) {
			towards = (TextView) findViewById(resID);
		}
		
		resID = getResources().getIdentifier("platform", "id", getContext().getPackageName());
		if (resID > 0) {
			platform = (TextView) findViewById(resID);
		}
		
		resID = getResources().getIdentifier("location_name", "id", getContext().getPackageName());
		if (resID > 0) {
			locationName = (TextView) findViewById(resID);
		}
		
		resID = getResources().getIdentifier("relative_time", "id", getContext().getPackageName());
		if (resID > 0) {
			relativeTime = (TextView) findViewById(resID);
		}
		
		resID = getResources().getIdentifier("realtime_icon", "id", getContext().getPackageName());
		if (resID > 0) {
			realtimeIcon = (ImageView) findViewById(resID);
		}
		
		resID = getResources().getIdentifier("realtime_notify_text", "id", getContext().getPackageName());
		if (resID > 0) {
			realtimeText = (TextView) findViewById(resID);
		}
		
		resID = getResources().getIdentifier("realtime_next_departures", "id", getContext().getPackageName());
		if (resID > 0) {
			// Only when this group is bound does refreshView call refreshNextRealtimeDepartures.
			realtimeDeparturesGroup = (LinearLayout) findViewById(resID);
		}
		
		resID = getResources().getIdentifier("realtime_departures_icon", "id", getContext().getPackageName());
		if (resID > 0) {
			realtimeDeparturesIcon = (ImageView) findViewById(resID);
		}
		
		resID = getResources().getIdentifier("realtime_departures_label", "id", getContext().getPackageName());
		if (resID > 0) {
			realtimeDeparturesLabel = (TextView) findViewById(resID);
		}
		
		resID = getResources().getIdentifier("realtime_departures_text", "id", getContext().getPackageName());
		if (resID > 0) {
			realtimeDeparturesText = (TextView) findViewById(resID);
		}
		
		resID = getResources().getIdentifier("community_icon", "id", getContext().getPackageName());
		if (resID > 0) {
			communityIcon = (ImageView) findViewById(resID);
		}
		
		resID = getResources().getIdentifier("community_notify_text", "id", getContext().getPackageName());
		if (resID > 0) {
			communityText = (TextView) findViewById(resID);
		}
		
		resID = getResources().getIdentifier("notes_icon", "id", getContext().getPackageName());
		if (resID > 0) {
			notesIcon = (ImageView) findViewById(resID);
		}
		
		resID = getResources().getIdentifier("notes_notify_text", "id", getContext().getPackageName());
		if (resID > 0) {
			notesText = (TextView) findViewById(resID);
		}		

		// Unlike the fields above, the separator is found through the compiled R.id constant
		// rather than by name. It may still be null if the layout has no such view.
		separator = (ImageView) findViewById(R.id.separator);		
	}	
	
	/**
	 * Returns the same field as areChildEventsShown().
	 */
	public boolean isAreChildEventsShown() {
		return areChildEventsShown;
	}
	
	public boolean isFirstTripEvent() {
		return isFirstTripEvent;
	}

	public boolean isLastTripEvent() {
		return isLastTripEvent;
	}
	
	public boolean isShowNoteInline() {
		return showNoteInline;
	}
	
	public boolean isShowSeparator() {
		return showSeparator;
	}

	/**
	 * Fills the next-realtime-departures panel. The panel is hidden when the departure's mot is 96
	 * or higher, or when it has no list. An empty list keeps the panel visible but shows only the
	 * no-data label, without icon or times.
	 */
	protected void refreshNextRealtimeDepartures() {
		// Do we need to paint the "next realtime departures" panel at all?
		if (departure.getMot() < 96 && departure.getNextRealtimeDepartures() != null) {
			// Set the panel visible
			this.realtimeDeparturesGroup.setVisibility(View.VISIBLE);

			if (departure.getNextRealtimeDepartures().size() > 0) {
				// Set the icon visible
				this.realtimeDeparturesIcon.setVisibility(View.VISIBLE);
				// Set the text visible
				this.realtimeDeparturesText.setVisibility(View.VISIBLE);

				// Set the bitmap
				if (realtimeDeparturesIcon != null) {
					// The bitmap is looked up by name. A missing image leaves whatever ImageHelper
					// returns for it.
					realtimeDeparturesIcon.setImageBitmap(ImageHelper.getBitmap(getContext(), "realtime_departures"));
				}

				// Time format used for all times in the panel
				String timeFormat = this.getContext().getString(R.string.timeformat);

				// Set the label based on the current time
				String s = I18n.get("RealtimeDeparturesPattern");
				// The label is stamped with the current time, not a departure time: a pattern
				// holding <time> gets now, formatted with the app's timeformat string, in its
				// place.
				String time = DateTimeHelper.getTimeString(DateTimeHelper.now(), true, timeFormat);
				s = s.replaceAll("<time>", time);

				this.realtimeDeparturesLabel.setText(s);

				// Build the text based on the list
				s = "";

				// Joins the times with a comma and a space and adds no separator after the last
				// one, so three entries give "a, b, c".
				for (int i = 0; i < departure.getNextRealtimeDepartures().size(); i++) {
					s += DateTimeHelper.getTimeString(departure.getNextRealtimeDepartures().get(i), timeFormat);

					if (i < departure.getNextRealtimeDepartures().size() - 1) {
						s += ", ";
					}
				}

				this.realtimeDeparturesText.setText(s);

				// Do we have a message to show?
				if (I18n.has("NextDeparturesDisclaimerText")) {
					// The listener is only attached when a disclaimer text is defined. A click
					// opens a dialog with the disclaimer title, that text and one Close button
					// that cancels it.
					realtimeDeparturesGroup.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Show the message
							Context context = getContext();

							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle(I18n.get("NextDeparturesDisclaimer"));
							builder.setMessage(I18n.get("NextDeparturesDisclaimerText"));
							builder.setNeutralButton(I18n.get("Close"), new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}							
							});

							AlertDialog alert = builder.create();
							alert.show();
						}
					});
				}
			} else {
				// Set the icon invisible
				this.realtimeDeparturesIcon.setVisibility(View.GONE);

				// Set the text invisible
				this.realtimeDeparturesText.setVisibility(View.GONE);

				// Display a message
				this.realtimeDeparturesLabel.setText(I18n.get("NextDeparturesNoData"));
			}
		} else {
			// Set the panel invisible
			this.realtimeDeparturesGroup.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Redraws every bound child from the departure and the trip-event flags. It does nothing until
	 * setDeparture has supplied a departure, so the trip-event setters can be called before that
	 * without failing.
	 */
	private void refreshView() {
		if (this.departure != null) {
			// The Progress indicator
			if (progressIndicator != null) {
				// The first event draws no lead-in and the last draws no lead-out, so the
				// indicator line stops at the trip's ends. A single-event trip with both flags set
				// draws neither.
				if (isFirstTripEvent) {
					progressIndicator.setDrawLeadIn(false);
				}else {
					progressIndicator.setDrawLeadIn(true);
				}
				
				if (isLastTripEvent) {
					progressIndicator.setDrawLeadOut(false);
				}else {
					progressIndicator.setDrawLeadOut(true);
				}

				// progress is -1 until setProgressOfTripEvent is called. Whatever value it holds
				// is passed through unchanged.
				progressIndicator.setPercentageFilled(progress);
			}
			
			// Is the date section visible?
			if (dateGroup != null) {
				// The requested date-time comes from a global value. A missing or non-positive
				// value falls back to the current time. The cast assumes that anything stored
				// under DateTime is a Long.
				Long requestedTime = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
				if (requestedTime == null || requestedTime <= 0) {
					requestedTime = System.currentTimeMillis();
				}
				
				String requestedDate = DateTimeHelper.getDateString(requestedTime, this.getContext().getString(R.string.dateformat), false);
				String tripDate = DateTimeHelper.getDateString(departure.getRealtimeDepartureTime(), this.getContext().getString(R.string.dateformat), false);
				
				// The two dates are compared as formatted strings. The date row appears only when
				// the trip's realtime date differs from the requested date: a query for today that
				// returns a departure after midnight shows tomorrow's date.
				if (!requestedDate.equals(tripDate)) {
					dateGroup.setVisibility(VISIBLE);
					date.setText(tripDate);
				}else {
					dateGroup.setVisibility(GONE);				
				}
			}
			
			int departureInMins = 0;
			
			// With rounding on, 90 s ahead gives ceil(1.5) = 2 and 30 s ago gives ceil(-0.5),
			// which casts to 0. Without rounding, integer division truncates toward zero and gives
			// 1 and 0. In both modes a departure less than a minute in the past still counts as 0,
			// not as past.
			if (AppConfig.getInstance().Departures_RoundUpRelativeTime) {
				departureInMins = (int) Math.ceil((departure.getRealtimeDepartureTime() - DateTimeHelper.now()) / 60000d);
			}else {
				departureInMins = (int) ((departure.getRealtimeDepartureTime() - DateTimeHelper.now()) / 60000);
			}
			
			// Needs a whole minute or more behind now, as traced above. It hides the delay badge,
			// the realtime icon and the realtime text below.
			boolean isInPast = departureInMins < 0;
			
			if (absoluteTime != null) {
				String time = DateTimeHelper.getTimeString(departure.getRealtimeDepartureTime(), this.getContext().getString(R.string.timeformat));
				
				// For some displayTypes only show the planned departure time.
				if (displayType != null && (displayType == DepartureDisplayType.DELAY_ONLY || displayType == DepartureDisplayType.DELAY_ONLY_COLORED || displayType == DepartureDisplayType.CUSTOM)) 
					time = DateTimeHelper.getTimeString(departure.getPlannedDepartureTime(), this.getContext().getString(R.string.timeformat));
				
				// Red for a monitored trip that is late, or for any deviation when
				// Realtime_MarkEarlyDepsAsDelay is set. Green for a monitored trip otherwise, so
				// planned 10:00 with realtime 09:59 and the flag off is green. Unmonitored trips
				// get the default colour. No other display type changes the colour here.
				if (displayType == DepartureDisplayType.MARK_AND_COLOR_MONITORED_TRIPS) {
					if (departure.isRealtimeMonitored() && ((AppConfig.getInstance().Realtime_MarkEarlyDepsAsDelay && (departure.getRealtimeDepartureTime() != departure.getPlannedDepartureTime())) || (departure.getRealtimeDepartureTime() > departure.getPlannedDepartureTime())))  {
						absoluteTime.setTextColor(Color.RED);
					}else if (departure.isRealtimeMonitored()) {
						absoluteTime.setTextColor(0xFF03A64F);				// Darkish Green color
					}else {
						absoluteTime.setTextColor(textDefaultColor);
					}
				}
				
				absoluteTime.setText(time);
			}
			
			if (delay != null) {
				// The badge appears only for monitored departures where isOutfall is false, in the
				// two delay-only modes, and not in the past. Every other case hides it.
				if (departure.isRealtimeMonitored() && !departure.isOutfall() && (displayType == DepartureDisplayType.DELAY_ONLY || displayType == DepartureDisplayType.DELAY_ONLY_COLORED) && !isInPast) {
					delay.setVisibility(VISIBLE);
					
					// Whole minutes, truncated toward zero: 90 s late gives +1, 90 s early gives
					// -1, and 30 s early gives 0, shown as "+0".
					int delayMins = (int) ((departure.getRealtimeDepartureTime() - departure.getPlannedDepartureTime()) / 60000);
					String toDisplay = "";
					if (delayMins >= 0) {
						toDisplay = "+" + delayMins;
					}else {
						toDisplay = "" + delayMins;
					}
					
					// A zero or negative delay is green and any positive delay is red, so "+0"
					// shows green.
					int color = (delayMins <= 0) ? 0xFF00AA00 : Color.RED;
					
					delay.setTextColor(color);
					delay.setText(toDisplay);
					
				}else {
					delay.setVisibility(GONE);
				}
			}
			
			// A custom icon registered for the line's name replaces the mot icon. This branch
			// assumes that a layout with line_group also contains custom_icon. Without a
			// line_group the mot icon path is taken even when a custom icon exists.
			if (lineGroup != null && CustomLineIconHelper.hasCustomLineIconInformation(departure.getLine().getName())) {
				this.customLineIcon.setIconInformation(CustomLineIconHelper.getCustomLineIconInformation(departure.getLine().getName()));
				this.customLineIcon.setVisibility(VISIBLE);
				
				if (this.motIcon != null) {
					this.motIcon.setVisibility(GONE);
				}
			}else if (this.motIcon != null) {
				// Line icon
				Bitmap icon = ImageHelper.getLineIcon(this.getContext(), departure.getLineName(), departure.getLine().getNet(), departure.getMot());
				// The bitmap comes from the line name, its net and the mot.
				this.motIcon.setImageBitmap(icon);
				this.motIcon.setVisibility(VISIBLE);
				
				if (this.customLineIcon != null) {
					this.customLineIcon.setVisibility(GONE);
				}
			}
						
			// Drops the word-wrap views cloned on the previous fill, before the line and direction
			// texts add new ones. Without this step, repeated refreshes would pile up copies.
			if (mainTextFlow != null) {			// If there is an flow the layout the texts
				// Remove the existing cloned views
				mainTextFlow.removeClonedViews();
			}
			
			// With a line_group the name is always set directly. Without one, and with word wrap
			// on, the FlowLayout draws the text and lineName only keeps the wrap position.
			if (lineName != null) {
				if (lineGroup != null) {
					lineName.setVisibility(VISIBLE);
					lineName.setText(departure.getLineName());
				}else if (AppConfig.getInstance().Departures_UseWordWrap && mainTextFlow != null) {
					mainTextFlow.addWordWrapForTextView(departure.getLineName(), lineName);					
					// The custom-icon check just below may still hide lineName with GONE, but
					// keeps it INVISIBLE otherwise.
					lineName.setVisibility(INVISIBLE);			// The lineName remains as an invisible marker for word wrapping
				}else {
					lineName.setVisibility(VISIBLE);
					lineName.setText(departure.getLineName());
				}				
				
				if (CustomLineIconHelper.hasCustomLineIconInformation(departure.getLine().getName())) {
					lineName.setVisibility(GONE);
				}else if (lineName.getVisibility() != INVISIBLE) {
					lineName.setVisibility(VISIBLE);
				}
			}				
			
			boolean suppressDirection = false;
			
			// Can we suppress the direction?
			if (AppConfig.getInstance().Departures_SuppressDirectionForMots != null) {
				// If any configured mot equals the departure's, both the towards label and the
				// direction text are suppressed.
				for (int mot : AppConfig.getInstance().Departures_SuppressDirectionForMots) {
					if (departure.getMot() == mot) {
						suppressDirection = true;
						break;
					}
				}
			}
			
			// Towards label
			if (towardsLabel != null) {
				// The label is only hidden here, never made visible again. resetView restores it
				// before each new departure, so a refresh for the same departure keeps it hidden.
				if (!suppressDirection && departure.getTowardsText() != null && departure.getTowardsText().length() > 0) {
					towardsLabel.setText(I18n.get("towards"));
				}else {
					towardsLabel.setVisibility(GONE);
				}
			}
			
			// Towards tag
			if (towards != null) {				
				if (!suppressDirection) {
					String to = departure.getTowardsText();
					
					// An arrival with a from text replaces the direction with the "from"
					// translation and that text, and hides the towards label. A translation X and
					// origin Y give "X Y"; an empty translation adds no leading space.
					if (departure.isArrival() && departure.getFromText() != null && departure.getFromText().length() > 0) {
						if (towardsLabel != null)
							towardsLabel.setVisibility(GONE);
						
						to = I18n.get("from");
						if (to.length() > 0) {
							to = to + " ";
						}
						to = to + departure.getFromText();
					}
					
					
					// A null or empty direction leaves the visibility and text of towards as they
					// were. resetView has cleared the text on setDeparture, so no text from an
					// earlier departure remains.
					if (to != null && to.length() > 0) {
						if (AppConfig.getInstance().Departures_UseWordWrap && mainTextFlow != null) {
							mainTextFlow.addWordWrapForTextView(to, towards);
							towards.setVisibility(INVISIBLE);							
						}else {
							towards.setVisibility(VISIBLE);
							towards.setText(to);							
						}
					}
				}else {
					towards.setVisibility(GONE);
				}
			}
			
			// Assumes getDeparturePoint() returns an object. Only a null name hides the row.
			if (locationName != null) {
				if (departure.getDeparturePoint().getName() != null) {
					locationName.setVisibility(VISIBLE);
					locationName.setText(departure.getDeparturePoint().getName());
				}else {
					locationName.setVisibility(GONE);
				}
			}
			
			if (platform != null) {		// Check if we can display the platform
				if (departure.getPlatform() != null && departure.getPlatform().length() > 0) {
					platform.setVisibility(VISIBLE);
					
					String platformText = I18n.get("FromPlatform.Departure");
					int mot = departure.getMot();
							
					// A mot-specific template overrides the generic one: mot 5 looks up
					// FromPlatform.Departure.5 first.
					if (I18n.has("FromPlatform.Departure." + mot)) {
						platformText = I18n.get("FromPlatform.Departure." + mot);
					}
					
					// When the template holds a <platform> token, a single-word platform gets the
					// PlatformWrapper text put in front before it is substituted: platform "3"
					// with wrapper W gives "W3" where the token was. A multi-word platform is
					// inserted as it is. Without the token, the platform is appended after a
					// space.
					if (platformText.contains("<platform>")) {			// The template contains a token for the platform
						int words = 0;
						
						String pl = departure.getPlatform();
						// Split using Whitespace
						String[] wl = pl.split(" ");
						// Counts only non-empty pieces, so runs of spaces do not raise the count:
						// " 3 " splits into "" and "3" and gives one word.
						for (String t : wl) {
							// Skip empty parts between consecutive spaces
							if (!t.equalsIgnoreCase("")) {
								words++;
							}
						}
						if (words == 1) {
							String suffix = I18n.get("PlatformWrapper");
							
							if (I18n.has("PlatformWrapper." + mot)) {
								suffix = I18n.get("PlatformWrapper." + mot);
							}
							
							pl = suffix + pl;
						}
						
						platformText = platformText.replaceAll("<platform>", pl);
					}else {
						platformText = platformText + " " + departure.getPlatform();					
					}
					
					platform.setText(platformText);
				}else {
					platform.setVisibility(GONE);
				}
			}					
			
			// Only offsets strictly between -60 and 60 minutes get text. Anything else leaves the
			// view visible with empty text: -5 puts 5 into the "ago" pattern, 0 shows Now, and 75
			// shows nothing.
			if (relativeTime != null) {
				String inMins = "";
				
				relativeTime.setVisibility(VISIBLE);

				if (departureInMins < 0 && departureInMins > -60) {
					inMins = I18n.get("DepartureMinAgo");
					inMins = inMins.replaceAll("<min>", "" + Math.abs(departureInMins));
				} else if (departureInMins == 0) {
					inMins = I18n.get("Now");
				} else if (departureInMins > 0 && departureInMins < 60) {
					inMins = I18n.get("DepartureInMin");
					inMins = inMins.replaceAll("<min>", departureInMins + "");
					
				}
				
				relativeTime.setText(inMins);
			}
			
			// The branches are tried in order and the first match wins. Past departures hide the
			// icon; an outfall shows a disruption icon whatever the display type; then each
			// display type applies its own rule; last, a per-mot disclaimer in the configuration
			// can still show the generic realtime icon.
			if (realtimeIcon != null) {
				if (isInPast)
					realtimeIcon.setVisibility(GONE);
				else if (departure.isOutfall()) {
					// Uses the generic disruption bitmap when the very-high variant comes back
					// null.
					Bitmap b = ImageHelper.getBitmap(this.getContext(), "network_disruption_veryhigh");
					
					if (b == null) {
						b = ImageHelper.getBitmap(this.getContext(), "network_disruption");
					}
					
					realtimeIcon.setVisibility(VISIBLE);
					realtimeIcon.setImageBitmap(b);
				}else if (displayType == DepartureDisplayType.STANDARD && departure.getRealtimeDepartureTime() > 0 && departure.getPlannedDepartureTime() != departure.getRealtimeDepartureTime()) {
					// STANDARD shows the realtime icon for any deviation.
					realtimeIcon.setVisibility(VISIBLE);
					realtimeIcon.setImageResource(R.drawable.realtime_notify);
				}else if (displayType == DepartureDisplayType.ONLY_MARK_ONTIME_DEPARTURES && departure.isRealtimeMonitored() && departure.getPlannedDepartureTime() == departure.getRealtimeDepartureTime()) {
					realtimeIcon.setImageBitmap(ImageHelper.getBitmap(this.getContext(), "realtime_on_time"));
					realtimeIcon.setVisibility(VISIBLE);
				}else if (departure.getPlannedDepartureTime() != -1 && displayType == DepartureDisplayType.MARK_AND_COLOR_MONITORED_TRIPS && departure.isRealtimeMonitored()) {
					// Uses the same late test as the absoluteTime colouring, so the icon and the
					// time colour agree. A planned time of -1 skips this branch.
					realtimeIcon.setVisibility(VISIBLE);
					if ((AppConfig.getInstance().Realtime_MarkEarlyDepsAsDelay && (departure.getRealtimeDepartureTime() != departure.getPlannedDepartureTime())) || (departure.getRealtimeDepartureTime() > departure.getPlannedDepartureTime())) {
						realtimeIcon.setImageBitmap(ImageHelper.getBitmap(this.getContext(), "realtime_delayed"));
					}else {
						realtimeIcon.setImageBitmap(ImageHelper.getBitmap(this.getContext(), "realtime_on_time"));
					}
				}else if (displayType == DepartureDisplayType.ONLY_MARK_MONITORED_TRIPS && departure.isRealtimeMonitored()) {
					realtimeIcon.setVisibility(VISIBLE);
					realtimeIcon.setImageResource(R.drawable.realtime_notify);
				}else if (displayType == DepartureDisplayType.MARK_MONITORED_TRIPS_WITH_REAL_AND_PLANNED && departure.isRealtimeMonitored()) {
					realtimeIcon.setVisibility(VISIBLE);
					// In this mode any deviation, early or late, counts as delayed, whatever
					// Realtime_MarkEarlyDepsAsDelay says.
					if (departure.getRealtimeDepartureTime() != departure.getPlannedDepartureTime()) {
						realtimeIcon.setImageBitmap(ImageHelper.getBitmap(this.getContext(), "realtime_delayed"));
					}else {
						realtimeIcon.setImageBitmap(ImageHelper.getBitmap(this.getContext(), "realtime_on_time"));
					}
				}
				else if (AppConfig.getInstance().Realtime_MOTDisclaimer.containsKey(departure.getMot()) && departure.getRealtimeDepartureTime() > 0 && departure.getPlannedDepartureTime() != departure.getRealtimeDepartureTime()) {					
					// Display the real time icon if we have a disclaimer for the MOT in the configuration
					realtimeIcon.setVisibility(VISIBLE);
					realtimeIcon.setImageResource(R.drawable.realtime_notify);					
				}else {
					realtimeIcon.setVisibility(GONE);
				}
			}
			
			// Follows the same branch order as the icon above, so the icon and the text describe
			// the same case.
			if (realtimeText != null) {
				if (isInPast)
					realtimeText.setVisibility(GONE);
				else if (departure.isOutfall()) {
					realtimeText.setVisibility(VISIBLE);
					String outfallText = I18n.get("DepartureOutFall");
					
					// The code treats a lookup result equal to the key as having no translation,
					// and appends a suffix only when the result differs from it.
					String key = "Departure.Realtime.Suffix.Mot" + departure.getMot();
					String suffix = I18n.get(key);
					if (!suffix.equals(key)) {
						outfallText = outfallText + " " + suffix;
					}
					
					realtimeText.setVisibility(VISIBLE);
					realtimeText.setText(outfallText);
				} else if (displayType == DepartureDisplayType.STANDARD &&  departure.getRealtimeDepartureTime() > 0 && departure.getPlannedDepartureTime() != departure.getRealtimeDepartureTime()) {
					realtimeText.setVisibility(VISIBLE);
					
					String plannedTime = DateTimeHelper.getTimeString(departure.getPlannedDepartureTime(), true, this.getContext().getString(R.string.timeformat));
					String plannedTimeText = I18n.get("PlannedTime");
					plannedTimeText = plannedTimeText + " " + plannedTime;
					
					String lineIDPrefix = "";
					
					// An exception while reading the branch is swallowed and the prefix stays
					// empty. The key below then ends in a bare dot.
					try {
						lineIDPrefix = departure.getLine().getBranch();
					}catch(Exception e) {}
					
					// For example, mot 5 with branch b gives the key
					// Departure.Realtime.Suffix.Mot5.b.
					String key = "Departure.Realtime.Suffix.Mot" + departure.getMot() + "." + lineIDPrefix;
					String suffix = I18n.get(key);
					if (!suffix.equals(key)) {
						plannedTimeText = plannedTimeText + " " + suffix;
					}
					
					realtimeText.setText(plannedTimeText);
				}else if (displayType == DepartureDisplayType.ONLY_MARK_ONTIME_DEPARTURES && departure.isRealtimeMonitored() && departure.getPlannedDepartureTime() == departure.getRealtimeDepartureTime()) {
					realtimeText.setText(I18n.get("RealtimeNotifyOnTime"));
					realtimeText.setVisibility(VISIBLE);
				}else if (departure.getPlannedDepartureTime() != -1 && displayType == DepartureDisplayType.MARK_AND_COLOR_MONITORED_TRIPS && departure.isRealtimeMonitored()) {
					realtimeText.setVisibility(VISIBLE);
					
					// Uses the same late test as the icon. The late template goes through
					// Html.fromHtml, while the on-time text is set as plain text.
					if ((AppConfig.getInstance().Realtime_MarkEarlyDepsAsDelay && (departure.getRealtimeDepartureTime() != departure.getPlannedDepartureTime())) || (departure.getRealtimeDepartureTime() > departure.getPlannedDepartureTime())) {
						String s = I18n.get("PlannedTimeNotifyTemplate");					
						s = s.replaceAll("<time>", DateTimeHelper.getTimeString(departure.getPlannedDepartureTime(), null));
						realtimeText.setTextColor(Color.RED);
						realtimeText.setText(Html.fromHtml(s));
					}else {
						String s = I18n.get("RealtimeNotifyOnTime");
						realtimeText.setTextColor(0xFF03A64F);				// Darkish Green Color
						realtimeText.setText(s);
					}
				}else if (displayType == DepartureDisplayType.ONLY_MARK_MONITORED_TRIPS && departure.isRealtimeMonitored()) {
					realtimeText.setVisibility(VISIBLE);					
					realtimeText.setText(I18n.get("Realtime.IsMonitored"));
					
				}else if (displayType == DepartureDisplayType.MARK_MONITORED_TRIPS_WITH_REAL_AND_PLANNED && departure.isRealtimeMonitored()) {
					realtimeText.setVisibility(VISIBLE);					
					
					if (departure.getRealtimeDepartureTime() != departure.getPlannedDepartureTime()) {
						String plannedTime = DateTimeHelper.getTimeString(departure.getPlannedDepartureTime(), true, this.getContext().getString(R.string.timeformat));
						String plannedTimeText = I18n.get("PlannedTime");
						plannedTimeText = plannedTimeText + " " + plannedTime;
						realtimeText.setText(plannedTimeText);
					}else {
						realtimeText.setText(I18n.get("Realtime.IsMonitored"));
					}
				}else if (AppConfig.getInstance().Realtime_MOTDisclaimer.containsKey(departure.getMot()) && departure.getRealtimeDepartureTime() > 0 && departure.getPlannedDepartureTime() != departure.getRealtimeDepartureTime()) {
					realtimeText.setVisibility(VISIBLE);
					
					// The configuration maps a mot to a translation key, and the text shown is
					// that key's translation.
					String key = AppConfig.getInstance().Realtime_MOTDisclaimer.get(departure.getMot());
					
					realtimeText.setText(I18n.get(key));
				}else {
					realtimeText.setVisibility(GONE);
				}
			}
			
			if (this.realtimeDeparturesGroup != null) {
				this.refreshNextRealtimeDepartures();
			}
			
			if (communityIcon != null) {
				// Assumes getReports() returns a list, which may be empty.
				if (departure.getReports().size() > 0) {
					communityIcon.setVisibility(VISIBLE);
				}else {
					communityIcon.setVisibility(GONE);					
				}
			}
			
			if (communityText != null) {
				if (departure.getReports().size() > 0) {
					communityText.setVisibility(VISIBLE);
					
					String hintsText = I18n.get("CommunityReportsAvailableWarning");
					// The most important report's description replaces the generic warning, and
					// the first referenced note is added on a new line if there is one. With no
					// such report the generic warning stays.
					Report worst = departure.getMostImportantReport();
					
					if (worst != null) {
						hintsText = worst.getViewDescription();
						
						if (worst.getReferencedNotes().size() != 0) {
							hintsText += "\n" + worst.getReferencedNotes().get(0);
						}
					}
					
					communityText.setText(hintsText);
				}else {
					communityText.setVisibility(GONE);					
				}
			}
			
			if (notesIcon != null) {
				// Uses the same MINIMUM_ALERT_PRIORITY filter as setDeparture, so the icon, the
				// text and the inline decision all look at the same notes.
				if (Note.hasNotes(departure.getNotes(), Note.MINIMUM_ALERT_PRIORITY)) {
					notesIcon.setVisibility(VISIBLE);
					
					Bitmap b = null;
					Note n = Note.getMostImportantNote(departure.getNotes());

					if (n != null && n.getPriority() != null) {
						// The bitmap name is built from the lower-cased priority string. Missing
						// bitmaps fall back first to the generic disruption icon and then to
						// realtime_notify.
						b = ImageHelper.getBitmap(getContext(), "network_disruption_" + n.getPriority().toLowerCase());						
					}
										
					if (b == null) {	// Fallback
						b = ImageHelper.getBitmap(getContext(), "network_disruption");
						if (b == null) {		// Ok, finally use the realtime_notify icon
							b = ImageHelper.getBitmap(getContext(), "realtime_notify"); 
						}
					}
					
					notesIcon.setImageBitmap(b);
				}else {
					notesIcon.setVisibility(GONE);					
				}
			}
			
			if (notesText != null) {
				if (Note.hasNotes(departure.getNotes(), Note.MINIMUM_ALERT_PRIORITY)) {
					notesText.setVisibility(VISIBLE);

					String hintsText = I18n.get("HintsAvailableWarning");
					
					if (showNoteInline) {
						// showNoteInline implies exactly one alert-level note, and that note is
						// what gets shown here.
						Note note = Note.getNotes(departure.getNotes(), Note.MINIMUM_ALERT_PRIORITY).get(0);
						// The header is turned from HTML into plain text and trimmed. Leftover
						// escaped angle brackets are then restored, CDATA markers, double slashes
						// and <p> tags are removed, and the ß entity is converted.
						String htmlText = Html.fromHtml(note.getHeader()).toString().trim();
						
						htmlText = htmlText.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("<!\\[CDATA\\[", "").replaceAll("\\]\\]>", "").replaceAll("//", "").replaceAll("&szlig;", "ß").replaceAll("<p>", "");						
						
						// Truncate to 100 characters
						if (htmlText.length() >= 100) {
							// The test is >= 100, so a header of exactly 100 characters also gets
							// the ellipsis: it becomes those 100 characters followed by "...".
							htmlText = htmlText.substring(0, 100) + "...";
						}
						
						hintsText = htmlText;
					}		
					
					notesText.setText(hintsText);
				}else {
					notesText.setVisibility(GONE);					
				}
			}
			
			if (separator != null) {
				if (showSeparator) {
					// setShowSeparator decides this; it defaults to shown.
					separator.setVisibility(VISIBLE);					
				}else {
					separator.setVisibility(GONE);
				}
			}
			
			// Customizer
			if (this.customizer != null)   {
				// The customizer runs last so its changes take effect over the built-in rendering.
				// It is bound to this view before each refresh, which also covers a customizer
				// given through setCustomizer, since that setter does not bind it.
				customizer.setDepartureView(this);
				customizer.refreshView();
			}

			// Runs after everything else because it reads the texts and visibilities that the
			// steps above and the customizer have just set.
			createContentDescription(departureInMins);
		}
	}

	/**
	 * Creates the talkback information for the whole departure in reference to the given departureInMins.
	 *
	 * @param departureInMins departure time in minutes
	 */
	private void createContentDescription(int departureInMins) {
		// Builds the spoken text in reading order: date if shown, departure time, planned time
		// under the condition below, relative time, line, direction and platform. Periods and
		// spaces separate the parts.
		StringBuilder sb = new StringBuilder();

		if (dateGroup != null && dateGroup.getVisibility() == View.VISIBLE && date != null) {
			sb.append(date.getText());
			sb.append(".");
		}

		long delayTime = this.departure.getRealtimeDepartureTime() - this.departure.getPlannedDepartureTime();

		sb.append(getResources().getString(R.string.departure));
		sb.append(" ");
		// Speaks the realtime time, even when absoluteTime shows the planned time in the
		// delay-only and custom modes.
		sb.append(DateTimeHelper.getTimeString(this.departure.getRealtimeDepartureTime(), this.getContext().getString(R.string.timeformat)));
		sb.append(". ");
		// Add the planned time if the departure is delayed
		if (delayTime > 60L) {
			sb.append(I18n.get("PlannedTime"));
			sb.append(" ");
			sb.append(DateTimeHelper.getTimeString(this.departure.getPlannedDepartureTime(), this.getContext().getString(R.string.timeformat)));
			sb.append(". ");
		}

		// Repeats the relative-time rules of refreshView with TalkBack-specific patterns. Outside
		// ±60 minutes an empty string is appended, still followed by ". ".
		if (relativeTime != null) {
			String inMins = "";

			if (departureInMins < 0 && departureInMins > -60) {
				inMins = I18n.get("TalkBack.DepartureMinAgo");
				inMins = inMins.replaceAll("<min>", "" + Math.abs(departureInMins));
			} else if (departureInMins == 0) {
				inMins = I18n.get("Now");
			} else if (departureInMins > 0 && departureInMins < 60) {
				inMins = I18n.get("TalkBack.DepartureInMin");
				inMins = inMins.replaceAll("<min>", "" + departureInMins);
			}

			sb.append(inMins);
			sb.append(". ");
		}

		// Line Information
		if (this.lineName != null && this.lineName.getVisibility() == View.VISIBLE) {
			// The cast assumes the TextView holds a String. An INVISIBLE word-wrap placeholder is
			// never reached, because only VISIBLE passes the check above.
			String lineName = (String) this.lineName.getText();

			// Mot 5 looks up TalkBack.Mot_5. A result equal to the key, or an empty one, adds no
			// prefix.
			String motKey = "TalkBack.Mot_" + this.departure.getMot();
			String motName = I18n.get(motKey);
			// Only prefix the mot name if a non-empty translation exists
			if (!motName.equals(motKey) && motName.length() > 0) {
				lineName = motName + " " + lineName;
			}

			sb.append(lineName.trim());
			sb.append("  ");
		}

		// Longer Information
		if (this.towardsLabel != null && this.towardsLabel.getVisibility() == View.VISIBLE) {
			sb.append(this.towardsLabel.getText());
			sb.append(" ");
		}

		// When towards is hidden or is only an INVISIBLE word-wrap placeholder, the departure's
		// raw towards text is spoken instead. This holds even when the direction was suppressed or
		// replaced by a "from" text.
		if (this.towards != null && this.towards.getVisibility() == View.VISIBLE) {
			sb.append(this.towards.getText());
		} else {
			sb.append(this.departure.getTowardsText());
		}
		sb.append(". ");

		if (this.platform != null && this.platform.getVisibility() == View.VISIBLE) {
			sb.append(this.platform.getText());
			sb.append(". ");
		}

		// Setter
		this.setContentDescription(sb.toString());
	}
	
	/**
	 * Undoes two states that refreshView never reverses on its own: the towards label hidden for
	 * an earlier departure, and direction text that a departure without a direction would
	 * otherwise keep showing.
	 */
	private void resetView() {
		if (this.towardsLabel != null) {
			this.towardsLabel.setVisibility(VISIBLE);
		}
		
		if (this.towards != null) {
			this.towards.setText("");
		}
	}
	
	/**
	 * Sets whether child events are shown
	 * @param b
	 */
	public void setChildEventsShown(boolean b) {
		// Stores the flag and redraws the row.
		this.areChildEventsShown = b;
		refreshView();
	}
	
	/**
	 * Fills the departure view with data from the specified departure. 
	 * @param departure The departure to fill the view with
	 */
	public void setDeparture(Departure departure) {
		// (Re-)assign departure
		this.departure = departure;
		
		// Assume we don't show notes in any way
		this.showNoteInline = false;
		
		// Get the users departure view customizer
		this.customizer = AppConfig.getInstance().DepartureView_Customizer;

		// The configured customizer replaces any set through setCustomizer and is bound to this
		// view at once. It may be null, in which case no customizer runs.
		if (this.customizer != null) {
			this.customizer.setDepartureView(this);
		}
		
		// If there is exactly one note we can show that information directly
		ArrayList<Note> notes = Note.getNotes(this.departure.getNotes(), Note.MINIMUM_ALERT_PRIORITY);
		
		// Inline display needs exactly one alert-level note with no links, and the
		// always-show-more-information option off. A single note with a link, or two alert notes,
		// keeps the generic hint text instead.
		if (notes.size() == 1) {
			Note note = notes.get(0);
			
			if (note.getLinks().size() == 0 && !AppConfig.getInstance().Departures_Always_Show_MoreInformation_Option) {
				this.showNoteInline = true;
			}
		}
		
		// Reset
		resetView();
		
		// (Re-)fill
		refreshView();
	}
	
	/**
	 * Sets the TripEvent before the eventObject in the trip. This trip event is the start of the trip.
	 * @param isFirstTripEvent
	 */
	public void setFirstTripEvent(boolean isFirstTripEvent) {
		// Only changes whether refreshView draws the indicator's lead-in.
		this.isFirstTripEvent = isFirstTripEvent;
		refreshView();
	}
	
	/**
	 * Sets the TripEvent behind the eventObject in the trip. This trip event is the end of the trip.
	 * @param isLastTripEvent
	 */
	public void setLastTripEvent(boolean isLastTripEvent) {
		// Only changes whether refreshView draws the indicator's lead-out.
		this.isLastTripEvent = isLastTripEvent;
		refreshView();
	}
	
	/**
	 * Sets the percentage of the progress bar, if used.
	 * @param progress
	 */
	public void setProgressOfTripEvent(int progress) {
		// Passed to the progress indicator on this and every later refresh, without any range
		// check here.
		this.progress = progress;
		refreshView();
	}
	
	/**
	 * Shows the separator under the trip.
	 * @param b
	 */
	public void setShowSeparator(boolean b) {
		// Takes effect right away if a departure is set; otherwise it waits for the first fill.
		this.showSeparator = b;
		this.refreshView();
	}
	
	public DepartureViewCustomizer getCustomizer() {
		return this.customizer;
	}
	
	public void setCustomizer(DepartureViewCustomizer customizer) {
		// Does not refresh and does not bind the view. refreshView binds it before use, and the
		// next setDeparture overwrites it with the configured customizer.
		this.customizer = customizer;
	}
}
