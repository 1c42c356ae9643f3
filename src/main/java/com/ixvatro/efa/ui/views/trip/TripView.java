/*
 * Renders one public-transport trip as a list row: inflates a layout, then fills the departure and
 * arrival times, delays, duration, date, leg icons, notices, ticket area and cycling totals from a
 * Trip. The layout is chosen at construction and its child views are looked up by resource name in
 * init, so any of them may be absent and each refresh step only runs for the views that exist.
 * Callers configure the public flags and the description builder first, then call setTrip, which
 * binds the configured customizer and runs refreshView. refreshView ends by building an
 * accessibility description from the texts it has just set.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ui.views.ImageWithNameView;

import java.text.DecimalFormat;
import java.util.Map;

/**
 * Any view id the inflated layout lacks leaves its field null, and refreshView skips that part of
 * the display.
 */
public class TripView extends FrameLayout {

	/**
	 * Shared by every instance because it is static and mutable; a change affects all later
	 * abbreviations.
	 */
	public static int MAX_MOT_DESCRIPTION_LENGTH = 9;
	
	private TextView date;
	private LinearLayout dateGroup;
	private TextView departureTime;
	private TextView departureDelay;
	private TextView arrivalTime;
	private TextView arrivalDelay;
	private ColorStateList departureTimeColors;
	private ColorStateList arrivalTimeColors;
	private TextView duration;
	private ViewGroup lineList;
	private TextView tripDescription;
	private String displayType;

	private LinearLayout additionalInfos;
	
	private ImageView tripInfo;
	private LinearLayout realtimeDeparturesGroup;
	private ImageView realtimeDeparturesIcon;
	
	private ImageView optValueIndicatorIcon;
	private TextView realtimeDeparturesText;
	private LinearLayout ticketInfoFrame;
	private RelativeLayout ticketCompanion4Layout;
	private TextView ticketInfo;
	private LinearLayout itTripLayout;

	/**
	 * Falls back in three steps: a priority-specific "network_disruption_<priority in lower case>"
	 * bitmap, then the generic "network_disruption", then "realtime_notify". It returns null only
	 * when none of these resolves, or when the note or its priority is null and the last two both
	 * fail.
	 */
	public static Bitmap getIconForNote(Context context,Note note)
	{
		Bitmap iconBM = null;
		if (note != null && note.getPriority() != null)
			iconBM = ImageHelper.getBitmap(context,"network_disruption_" + note.getPriority().toLowerCase());
		
		if (iconBM == null)
		{
			iconBM = ImageHelper.getBitmap(context,"network_disruption");
			if (iconBM == null)
				iconBM = ImageHelper.getBitmap(context,"realtime_notify");
		}
		return iconBM;	
	}
	/**
	 * The text colour is applied only if the app defines a "trip_view_mot_text_color" colour
	 * resource. The leg is stored as the view's tag so click handlers can recover it.
	 */
	public ImageWithNameView getImageWithNameView(Context context,PartialTrip pt)
	{
		String lineName = getLineNameAbbreviated(pt);
				
		ImageWithNameView lv = new ImageWithNameView(context);
		int resID = getResources().getIdentifier("trip_view_mot_text_color", "color", getContext().getPackageName());
		if (resID > 0)
			lv.setTextColor(context.getResources().getColor(resID));
		
		lv.setLine(ImageHelper.getLineIcon(context,pt.getLineName(), pt.getLine().getNet(), pt.getMot()),lineName, pt.isRealtimeMonitored());
		lv.setTag(pt);
		return lv;
	}

	/**
	 * Returns "" when the leg has no line name. A cycle leg whose short and long names differ gets
	 * the short name translated through I18n; any other name is cut to the first
	 * MAX_MOT_DESCRIPTION_LENGTH characters. Example with the limit at 9: "ABCDEFGHIJ" (10
	 * characters) becomes "ABCDEFGHI", and "ABC" is returned unchanged.
	 */
	public static String getLineNameAbbreviated(PartialTrip pt)
	{
		String lineName = "";
		if (pt.getLineName() != null)
		{	
			if (pt.isCycleTrip() && !pt.getLineName().equals(pt.getLongLineName()))
				lineName = I18n.get(pt.getLineName());
			else
			if (pt.getLineName().length() < MAX_MOT_DESCRIPTION_LENGTH)
				lineName = pt.getLineName();
			else
				lineName = pt.getLineName().substring(0,MAX_MOT_DESCRIPTION_LENGTH);				
		}
		return lineName;
	}
	/**
	 * Read by onTouchEvent; when false the row never changes its background on touch.
	 */
	private boolean isTouchFeedbackEnabled = true;
	private Trip trip = null;
	
	/**
	 * When it is set and the layout has a description view, refreshView shows that view and lets
	 * the builder fill it via setDescription.
	 */
	private TripViewIndivilualizationBuilder descriptionBuilder = null;
	
	/**
	 * Replaced on every setTrip by the application-wide TripView_Customizer, so a value set here
	 * does not survive the next trip.
	 */
	private TripViewCustomizer customizer = null;
	
	
	public TripView(Context context) {
		super(context);
		init(R.layout.trip_view);
	}
	public TripView(Context context,int tripViewLayoutID) {
		super(context);
		init(tripViewLayoutID);
	}

	/**
	 * A layoutId attribute in XML overrides the default trip_view layout; a result of 0 means no
	 * attribute was found.
	 */
	public TripView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int layoutId = handleCustomlayout(attrs, context);

		if (layoutId == 0)
		{
			init(R.layout.trip_view);
		}
		else
			init (layoutId);
	}

	public TripView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		int layoutId =  handleCustomlayout(attrs, context);

		if (layoutId == 0)
		{
			init(R.layout.trip_view);
		}
		else
			init (layoutId);
	}

	/**
	 * Returns the first layoutId attribute present in the styled attributes, or 0 when the
	 * attribute is not set.
	 */
	private Integer handleCustomlayout(AttributeSet attrs, Context context)
	{
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.TripView);
		Integer layout;
		for (int i = 0; i < attributes.getIndexCount(); ++i) {
			int attr = attributes.getIndex(i);
			if (attr == R.styleable.TripView_layoutId)
			{
				layout = attributes.getResourceId(attr, R.styleable.TripView_layoutId);
				return  layout;
			}
		}
		return 0;
	}

	public LinearLayout getAdditionalInfos() {
		return additionalInfos;
	}

	public TextView getArrivalDelay() {
		return arrivalDelay;
	}

	public TextView getArrivalTime() {
		return arrivalTime;
	}

	public TripViewCustomizer getCustomizer() {
		return customizer;
	}

	public TextView getDate() {
		return date;
	}

	public LinearLayout getDateGroup() {
		return dateGroup;
	}

	public TextView getDepartureDelay() {
		return departureDelay;
	}

	public TextView getDepartureTime() {
		return departureTime;
	}

	public TripViewIndivilualizationBuilder getDescriptionBuilder() {
		return descriptionBuilder;
	}

	public String getDisplayType() {
		return displayType;
	}

	public TextView getDuration() {
		return duration;
	}

	public LinearLayout getItTripLayout() {
		return itTripLayout;
	}

	public ViewGroup getLineList() {
		return lineList;
	}

	public ImageView getOptValueIndicatorIcon() {
		return optValueIndicatorIcon;
	}

	public LinearLayout getRealtimeDeparturesGroup() {
		return realtimeDeparturesGroup;
	}

	public ImageView getRealtimeDeparturesIcon() {
		return realtimeDeparturesIcon;
	}

	public TextView getRealtimeDeparturesText() {
		return realtimeDeparturesText;
	}

	public TextView getTicketInfo() {
		return ticketInfo;
	}

	public LinearLayout getTicketInfoFrame() {
		return ticketInfoFrame;
	}

	public Trip getTrip() {
		return trip;
	}

	public TextView getTripDescription() {
		return tripDescription;
	}

	public ImageView getTripInfo() {
		return tripInfo;
	}

	public View getTicketView() {
		return ticketCompanion4Layout;
	}

	/**
	 * Holds the inflated root view's tag, which must be a String or null. "Companion4" (any case)
	 * switches on the leg dividers in refreshView.
	 */
	private String tripViewType="";
	
	/**
	 * Clears previous children before inflating, so calling it again swaps the whole layout. Each
	 * child is found by looking up its id name at runtime rather than through a compile-time R
	 * field, which lets layouts from other packages omit views freely.
	 */
	public void init(int layoutID)
	{
		displayType = AppConfig.getInstance().Trips_DisplayType;
		removeAllViews();

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService ( Context.LAYOUT_INFLATER_SERVICE );

		// Inflated without a parent, so layout params on the root come from addView below rather
		// than from this FrameLayout.
		View view = inflater.inflate(layoutID, null);
		
		tripViewType = (String) view.getTag();
		
		addView(view);

		int resID = getResources().getIdentifier("trip_view_date", "id", getContext().getPackageName());
		if (resID > 0)
			date = (TextView) view.findViewById(resID);
		
		resID = getResources().getIdentifier("trip_date_group", "id", getContext().getPackageName());
		if (resID > 0)
			dateGroup = (LinearLayout) view.findViewById(resID);
		
		resID = getResources().getIdentifier("trip_view_departure_time", "id", getContext().getPackageName());
		if (resID > 0)
			departureTime = (TextView) view.findViewById(resID);
		// The layout's original colours are saved so the delay logic can restore them after
		// turning a time red.
		if (departureTime != null)
			departureTimeColors = departureTime.getTextColors();
		
		resID = getResources().getIdentifier("trip_view_departure_delay", "id", getContext().getPackageName());
		if (resID > 0)
			departureDelay = (TextView) view.findViewById(resID);
		
		resID = getResources().getIdentifier("trip_view_arrival_time", "id", getContext().getPackageName());
		if (resID > 0)
			arrivalTime = (TextView) view.findViewById(resID);
		if (arrivalTime != null)
			arrivalTimeColors = arrivalTime.getTextColors();

		resID = getResources().getIdentifier("trip_view_arrival_delay", "id", getContext().getPackageName());
		if (resID > 0)
			arrivalDelay = (TextView) view.findViewById(resID);
		
		resID = getResources().getIdentifier("trip_view_duration", "id", getContext().getPackageName());
		if (resID > 0)
			duration = (TextView) view.findViewById(resID);
		
		resID = getResources().getIdentifier("trip_view_lines_group", "id", getContext().getPackageName());
		if (resID > 0)
		{
			lineList = (ViewGroup) view.findViewById(resID);
			// Only a FlowLayout gets the vertical spacing; other ViewGroups keep their own.
			if (lineList instanceof FlowLayout)
				((FlowLayout)lineList).setVerticalSpacing(5);
		}
			
		resID = getResources().getIdentifier("trip_description", "id", getContext().getPackageName());
		if (resID > 0)
			tripDescription = (TextView) view.findViewById(resID);
		
		resID = getResources().getIdentifier("trip_view_info_button", "id", getContext().getPackageName());
		if (resID > 0)
			tripInfo = (ImageView) view.findViewById(resID);
	
		resID = getResources().getIdentifier("realtime_departures_available_group", "id", getContext().getPackageName());
		if (resID > 0)
			realtimeDeparturesGroup = (LinearLayout) findViewById(resID);
		
		resID = getResources().getIdentifier("realtime_departures_icon", "id", getContext().getPackageName());
		if (resID > 0)
			realtimeDeparturesIcon = (ImageView) findViewById(resID);

		resID = getResources().getIdentifier("trip_view_optValue_indicator", "id", getContext().getPackageName());
		if (resID > 0)
			optValueIndicatorIcon = (ImageView) findViewById(resID);

		resID = getResources().getIdentifier("realtime_departures_text", "id", getContext().getPackageName());
	
		if (resID > 0)
			realtimeDeparturesText = (TextView) findViewById(resID);
		
		resID = getResources().getIdentifier("trip_view_additional_infos_group", "id", getContext().getPackageName());
		if (resID > 0)
			additionalInfos = (LinearLayout) view.findViewById(resID);
		
		resID = getResources().getIdentifier("trip_view_ticket_frame", "id", getContext().getPackageName());
		if (resID > 0)
			ticketInfoFrame = (LinearLayout) view.findViewById(resID);
		
		resID = getResources().getIdentifier("trip_view_ticket_main_layout", "id", getContext().getPackageName());
		if (resID > 0)
			ticketCompanion4Layout = (RelativeLayout)view.findViewById(resID);		

		resID = getResources().getIdentifier("trip_view_ticket", "id", getContext().getPackageName());
		if (resID > 0)
			ticketInfo = (TextView) view.findViewById(resID);
		
		resID = getResources().getIdentifier("it_trip_layout", "id", getContext().getPackageName());
		if (resID > 0)
			itTripLayout = (LinearLayout) view.findViewById(resID);
	}

	public boolean isDontShowDepartureArrival() {
		return dontShowDepartureArrival;
	}
	public boolean isHideDate() {
		return hideDate;
	}
	public boolean isShowDateIfTripIsNotToday() {
		return showDateIfTripIsNotToday;
	}
	public boolean isShowOptValueIndicator() {
		return showOptValueIndicator;
	}

	public boolean isTouchFeedbackEnabled() {
		return isTouchFeedbackEnabled;
	}
	/**
	 * DOWN and MOVE events tint the row with a translucent grey (ARGB alpha 0x44); any other
	 * action, such as UP or CANCEL, clears the tint. The event is always passed to the superclass,
	 * so click handling is unchanged.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (isTouchFeedbackEnabled())
		{
			if ( event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
				setBackgroundColor(0x44888888);
			else
				setBackgroundColor(Color.TRANSPARENT);
			
			postInvalidate();		
		}		
		return super.onTouchEvent(event);
	}	
	/**
	 * These four flags are read only inside refreshView, so changing them takes effect on the next
	 * setTrip.
	 */
	public boolean hideDate = false;

	public boolean showDateIfTripIsNotToday = false;

	public boolean dontShowDepartureArrival = false;
	
	public boolean showOptValueIndicator = false;
	
	/**
	 * Only setTrip calls this. With a null trip it skips all filling and only requests layout and
	 * rebuilds the content description.
	 */
	private void refreshView()
	{
		if (trip != null)
		{
			// The date stays hidden when both conditions hold: the trip date equals the reference
			// date (global "DateTime", or now if that is missing or not positive) or hideDate is
			// set, and the trip is today or showDateIfTripIsNotToday is off. Example: with
			// hideDate and showDateIfTripIsNotToday both true and a trip tomorrow, the second
			// condition fails, so the date is shown.
			if (dateGroup != null)
			{
				Long datetimeNow = System.currentTimeMillis();
				String todayDateText =  DateTimeHelper.getDateString(datetimeNow, getContext().getString(R.string.dateformat), false);
				Long defaultDateTime = (Long)GlobalDataManager.getInstance().getGlobalValue("DateTime");
				if (defaultDateTime == null || defaultDateTime <= 0) defaultDateTime = System.currentTimeMillis();

				String referenceDateText =  DateTimeHelper.getDateString(defaultDateTime, getContext().getString(R.string.dateformat), false);
				String tripDateText =  DateTimeHelper.getDateString(trip.getRealtimeDepartureStamp(), getContext().getString(R.string.dateformat), false);
				if (  (referenceDateText.equals(tripDateText) || hideDate) && ( (todayDateText.equals( tripDateText )) || !showDateIfTripIsNotToday ))
					dateGroup.setVisibility(View.GONE); //hide trip date... 
				else
				{
					dateGroup.setVisibility(View.VISIBLE);
					date.setText(tripDateText);	
				}
					
			}
	
			String timeText;
			Bitmap iconBM;

			if (departureTime != null)
			{
				timeText =  DateTimeHelper.getTimeString(trip.getRealtimeDepartureStamp(), getContext().getString(R.string.timeformat));

				// Under a "DelayOnly" display type, the first leg decides: individual transport
				// keeps the realtime stamp and any other leg shows the planned one.
				if (displayType != null  && displayType.startsWith("DelayOnly") )
				{ // the delay is shown separately, so public transport shows planned times
					PartialTrip t = trip.getPartialTrip(0);
					if (t.isIndividualTransport())
						timeText =  DateTimeHelper.getTimeString(trip.getRealtimeDepartureStamp(), getContext().getString(R.string.timeformat));
					else
						timeText =  DateTimeHelper.getTimeString(trip.getPlannedDepartureStamp(), getContext().getString(R.string.timeformat));
						
				}
				
				// The placeholder replaces the time but the delay views below are still filled.
				if (dontShowDepartureArrival)
					departureTime.setText(" --:-- ");
				else
					departureTime.setText(timeText);
			}
			
			if (departureDelay != null)
			{
				int departureDegree =0;

				PartialTrip originPt = trip.getPartialTrip(0);

				// The delay is computed only for "DelayOnly" display types whose first leg is
				// realtime-monitored; otherwise the view is hidden and the time colour reset.
				if (displayType != null && displayType.startsWith("DelayOnly") && originPt.isRealtimeMonitored())
				{
					departureDelay.setVisibility(View.VISIBLE);
					// Milliseconds are divided by 60000 and truncated toward zero. Example:
					// realtime 10:07 against planned 10:05 gives 120000 ms, which becomes 2 and is
					// shown as "+2" in red. A difference of 0 shows "+0" in green, and -1 shows
					// "-1" in green.
					departureDegree =(int) ((trip.getOrigin().getRealTime() - trip.getOrigin().getPlannedTime())/60000);
					if (departureDegree >= 0)
						timeText = "+"+departureDegree;
					else
						timeText = departureDegree+"";
					int departureDelayColor;

					if ( departureDegree <= 0 )
						departureDelayColor = 0xff00AA00; //green
					else
						departureDelayColor = 0xffFF0000; //red

					departureDelay.setTextColor(departureDelayColor);
					departureDelay.setText(timeText);
					
					if (AppConfig.getInstance().TripView_ShowDelayWithFontColorChange)
					{
						// The time is turned to the delay colour when late and set back to the
						// layout's colour otherwise.
						if (departureDegree > 0)
						   departureTime.setTextColor( getResources().getColor(R.color.tripview_delay_color));
						else if (departureTimeColors != null)
						   departureTime.setTextColor(departureTimeColors);
						
					}
					
				}
				else
				{
					departureDelay.setVisibility(View.GONE);
					departureDelay.setText("");
					if (departureTimeColors != null)
						departureTime.setTextColor(departureTimeColors);
				}
			}					
			if (arrivalTime != null)
			{
				timeText =  DateTimeHelper.getTimeString(trip.getRealtimeArrivalStamp(), getContext().getString(R.string.timeformat));
				// Mirrors the departure rule but judges by the last leg, so a trip can show a
				// planned departure and a realtime arrival.
				if (displayType != null  && displayType.startsWith("DelayOnly") )
				{
					PartialTrip t = trip.getPartialTrip(trip.getPartialTripCount() - 1);
					if (t.isIndividualTransport())
						timeText =  DateTimeHelper.getTimeString(trip.getRealtimeArrivalStamp(), getContext().getString(R.string.timeformat));
					else
						timeText =  DateTimeHelper.getTimeString(trip.getPlannedArrivalStamp(), getContext().getString(R.string.timeformat));
				}
				if (dontShowDepartureArrival)
					arrivalTime.setText(" --:-- ");
				else
					arrivalTime.setText(timeText);
			}
			
			if (arrivalDelay != null)
			{
				int arrivalDegree =0;
				// Uses the last leg's monitoring flag and the destination's real and planned
				// times, with the same rounding and colours as the departure delay.
				PartialTrip destPt  = trip.getPartialTrip(trip.getPartialTripCount() - 1);

				if (displayType != null && displayType.startsWith("DelayOnly") && destPt.isRealtimeMonitored())
				{
					
					arrivalDelay.setVisibility(View.VISIBLE);
					arrivalDegree =(int) ((trip.getDestination().getRealTime() - trip.getDestination().getPlannedTime())/60000);
					if (arrivalDegree >= 0)
						timeText = "+"+arrivalDegree;
					else
						timeText = arrivalDegree+"";
					int arrivalDelayColor;
					if ( arrivalDegree <= 0 )
						arrivalDelayColor = 0xff00AA00; //green
					else
						arrivalDelayColor = 0xffFF0000; //red

					arrivalDelay.setTextColor(arrivalDelayColor);
					arrivalDelay.setText(timeText);
					
					if (AppConfig.getInstance().TripView_ShowDelayWithFontColorChange)
					{
						if (arrivalDegree > 0)
						   arrivalTime.setTextColor( getResources().getColor(R.color.tripview_delay_color));
						else if (arrivalTimeColors != null)
						   arrivalTime.setTextColor(arrivalTimeColors);
						
					}
					
				}
				else
				{
					arrivalDelay.setVisibility(View.GONE);
					arrivalDelay.setText("");
					if (arrivalTimeColors != null)
						arrivalTime.setTextColor(arrivalTimeColors);
				}
			}					

			if (this.duration != null)
			{
				// Both branches measure from the realtime departure to the realtime arrival, so
				// the duration includes delays even when the times above show planned values.
				if (AppConfig.getInstance().TripView_ShowDurationWithJustNumbers)
				{
					String s = DateTimeHelper.getDurationStringJustNumbers(trip.getRealtimeDepartureStamp(),trip.getRealtimeArrivalStamp());
					this.duration.setText("" + s);
				}
				else
				{
					String s = DateTimeHelper.getDurationString(trip.getRealtimeDepartureStamp(),trip.getRealtimeArrivalStamp(), false);
					if (AppConfig.getInstance().TripView_ShowDurationParenthesis)
						this.duration.setText("(" + s + ")");
					else
						this.duration.setText(s);
				}
			}
			
			if (lineList != null)
			{				
				int maxMOT;
								
				boolean isSpecialWalK;
				boolean isFirstOrLast;
			
				// Rebuilt from scratch on every refresh so icons from a previous trip never
				// remain.
				lineList.removeAllViews();

				// The right-to-left branch walks legs in reverse and only drops modes 96 to 99. It
				// skips the mode-97 successor rule, the arrival tag, custom icons and dividers
				// that the left-to-right branch applies.
				if (AppConfig.getInstance().Layout_RTL) {
					for (int i = trip.getPartialTripCount() - 1; i >= 0; i--)
					{
						PartialTrip pt = trip.getPartialTrip(i);
						if (pt.getMot() < 96 || pt.getMot() > 99)
							lineList.addView(getImageWithNameView(getContext(), pt));
					}
				} else {
				forlist:for (int i = 0; i < trip.getPartialTripCount(); i++)
				{
					PartialTrip pt = trip.getPartialTrip(i);
					
					// Mode ranges differ by position. Example: a mode-99 leg is skipped anywhere,
					// while a mode-100 leg is kept only as the first or last leg.
					if (i == 0 || i == trip.getPartialTripCount() - 1)
						maxMOT = 98;
					else
					  maxMOT = 100;
					  
					if (pt.getMot() >= 96 && pt.getMot() <= maxMOT)
						continue forlist;
						
					isSpecialWalK = false;
					if (!AppConfig.getInstance().TripOverview_Show_Walks)
					{
						isFirstOrLast = i == 0 || i == trip.getPartialTripCount() - 1;
					  isSpecialWalK = pt.getMot() == 100 || pt.getMot() == 99;
					  if (!isFirstOrLast && isSpecialWalK)
					  	continue forlist;
					}
					// The leg directly after a mode-97 leg is never drawn.
					boolean publicTrip = i > 0 && trip.getPartialTrip(i-1).getMot() == 97;
					if (publicTrip)
						continue forlist;
					
				  // Only the final leg of a multi-leg trip with mode 107 is marked; a Line is
				  // created when missing so the tag can be attached.
				  if (trip.getPartialTripCount() > 1 && pt.getMot() == 107 && i == trip.getPartialTripCount() - 1)
				  	{
				  	if (pt.getLine() !=null)
				  		pt.getLine().setTag("arrival");
				  	else
				  	{
					  Line ln = new Line();
					  ln.setTag("arrival");
				  	  pt.setLine(ln);
				  	}	
				  	}	
									
					// A configured custom icon for the line number takes priority. It is drawn 25
					// dp tall with 10 dp left and 30 dp right padding.
					if (CustomLineIconHelper.hasCustomLineIconInformation(pt.getLine().getNumber()))
					{
						ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								UIHelper.convertDpToPixelAsInt(25, getContext()));
						
						CustomLineIconView view = CustomLineIconHelper.getCustomLineIcon(pt
								.getLine().getNumber(), getContext());
					
						view.setPadding(UIHelper.convertDpToPixelAsInt(10, getContext()), 0, UIHelper.convertDpToPixelAsInt(30, getContext()), 0);
						
						lineList.addView(view, lp);
					}
					else 
					{
						lineList.addView(getImageWithNameView(getContext(), pt));
					}
						
					
					//check whether the layout is a 
					// Companion4
					// if so add a divider except the arrival one.
					if ("Companion4".equalsIgnoreCase(tripViewType))
					{
						// Dividers go after every drawn leg except the last. One is left out when
						// the next leg is mode 97, and none are drawn at all when the app has no
						// "divider_icon_vec" drawable.
						if (i != trip.getPartialTripCount() -1)
						{
						  LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
						  ImageWithNameView lv = new ImageWithNameView(getContext());
						  lv.setPadding(UIHelper.convertDpToPixelAsInt(5, getContext()), 0, 0, 0);
						  int resID = getResources().getIdentifier("divider_icon_vec", "drawable", getContext().getPackageName());
						  if (resID > 0)
							{
							 if (trip.getPartialTrip(i + 1).getMot() != 97 )
							 {								 
							   lv.setLine(resID, "");
							   lineList.addView(lv,lp);
							 } 
							}
						}
						
						
					}
					
					
				}
				}
				
			}
			
			if (realtimeDeparturesGroup != null)
			{
			
				// Shows the translated "NextDeparturesAvailable" hint with the realtime_departures
				// bitmap. This assumes the icon and text views exist whenever the group does.
				if (trip.hasNextRealtimeDepartures())
				{
					String hint = I18n.get("NextDeparturesAvailable");
					realtimeDeparturesGroup.setVisibility(View.VISIBLE);
					
					iconBM = ImageHelper.getBitmap(getContext(),"realtime_departures");
					realtimeDeparturesIcon.setImageBitmap(iconBM);
					realtimeDeparturesText.setText(hint);
					
				}
				else
					realtimeDeparturesGroup.setVisibility(View.GONE);
			}
			
			// required to hide/show just the realtimeDepartures Icon only!
			if (AppConfig.getInstance().TripView_ShowCustomRealtimeIcon)
			{
					if (realtimeDeparturesIcon != null)
					{
						// INVISIBLE rather than GONE keeps the icon's space, so rows stay aligned
						// whether or not the trip is monitored.
						if (trip.isRealTimeMonitored())
							realtimeDeparturesIcon.setVisibility(View.VISIBLE);
						else
							realtimeDeparturesIcon.setVisibility(View.INVISIBLE); 
					}
			}
			
			
			if (optValueIndicatorIcon != null)
			{
				if (showOptValueIndicator)
				{
					optValueIndicatorIcon.setVisibility(View.VISIBLE);
				}
				else
				{
					optValueIndicatorIcon.setVisibility(View.GONE);
				}
			}

			// Additional textLabels Group
			
			if (additionalInfos != null)
			{
				// At most one entry is added: a single warning line, and only when notifications
				// are not hidden and the trip has notes at or above Note.MINIMUM_ALERT_PRIORITY,
				// or has reports.
				additionalInfos.removeAllViews();

				boolean hideAdditionalText = AppConfig.getInstance().TripOverview_HideNotifications;

				if ( ! hideAdditionalText)
				{
					if (trip.hasNotes(Note.MINIMUM_ALERT_PRIORITY) || trip.hasReports())
					{
						Note note = trip.getMostImportantNote();
						
						Bitmap icon = getIconForNote(getContext(), note);
						
						String hintsAvailableText = I18n.get("HintsAvailableWarning");

						// The icon reflects the most important note, falling back through
						// getIconForNote. The content description set below is what
						// createContentDescription later reads back.
						ImageWithNameView iv = new ImageWithNameView(getContext(),14);
						iv.setPadding(0, 0, 0, UIHelper.convertDpToPixelAsInt(5, getContext()));

						int resID = getResources().getIdentifier("trip_view_additional_info_text_color", "color", getContext().getPackageName());
						if (resID > 0)
							iv.setTextColor(getContext().getResources().getColor(resID));

						iv.setLine(icon,hintsAvailableText);
			      
						if (AppConfig.getInstance().Layout_RTL) {
				 			 FrameLayout.LayoutParams params = new 
				 			 FrameLayout.LayoutParams(
				 				 LayoutParams.WRAP_CONTENT
				 				,LayoutParams.WRAP_CONTENT, Gravity.RIGHT);
				 			 iv.setLayoutParams(params);
			      }
						
						iv.setContentDescription(hintsAvailableText);
						additionalInfos.addView(iv);
					}
				}
			}			
			
			// Exactly one ticket renderer runs, chosen in this order: the Companion4 layout, then
			// the ticket frame, then the plain ticket text.
			if (ticketCompanion4Layout != null)
				AppConfig.getInstance().Ticketing_Customizer.refreshTicketInfoCompanion4(ticketCompanion4Layout, trip);
			else
			if (ticketInfoFrame != null)
				AppConfig.getInstance().Ticketing_Customizer.refreshTicketInfo(ticketInfoFrame,trip);				
			else
			if (ticketInfo != null)
				AppConfig.getInstance().Trips_Customizer.refreshTicketInfo(ticketInfo,trip);
				  
			// The view is made visible before the builder runs, so a builder that calls
			// setDescription with an empty string hides it again.
			if (tripDescription != null && descriptionBuilder != null) {
				tripDescription.setVisibility(View.VISIBLE);
				descriptionBuilder.setTripDescription(this);
			}

			
			// Sums distance and time over cycle legs only. A running total of 0 after a leg's
			// stamps are added is replaced by an estimate from distance and mode.
			if (itTripLayout != null) {
				float distance = 0;
				long duration = 0;
				for (PartialTrip partialTrip : trip.getPartialTrips()) {
					if (partialTrip.isCycleTrip()) {
						distance += partialTrip.getITDistance();
						duration += (partialTrip.getArrivalStamp() - partialTrip.getDepartureStamp());
						if (duration == 0)
							duration += Trip.estimateDuration(distance, partialTrip.getMot());
					}
				}
				int resID = getResources().getIdentifier("it_trip_distance", "id", getContext().getPackageName());
				if (resID > 0) {
					// Distance is in metres, shown in km with at most one decimal: 2500 becomes
					// "2.5km" and 2000 becomes "2km".
					DecimalFormat kilometerFormat = new DecimalFormat("#.#");
					TextView itTripDistance = (TextView)itTripLayout.findViewById(resID);
					//in meter please.
					itTripDistance.setText(kilometerFormat.format(  (distance / 1000.0f)) + "km");
				}
				resID = getResources().getIdentifier("it_trip_duration", "id", getContext().getPackageName());
				if (resID > 0) {
					TextView itTripDuration = (TextView)itTripLayout.findViewById(resID);
					itTripDuration.setText(DateTimeHelper.getDurationString(duration, true));
				}
				resID = getResources().getIdentifier("it_trip_label", "id", getContext().getPackageName());
				if (resID > 0) {
					TextView tripLabel = (TextView)itTripLayout.findViewById(resID);
					tripLabel.setText(I18n.get("Mot_107"));
				}
				// The block is hidden only if no cycle leg contributed distance or time, and
				// shown otherwise.
				if (distance == 0 && duration == 0) {
					itTripLayout.setVisibility(View.GONE);
				} else {
					itTripLayout.setVisibility(View.VISIBLE);
				}
			}

			// Runs after all built-in filling, so the customizer can override anything set above.
			if (customizer != null) 
			 customizer.refreshView();
		}
		// The content description is built last because it reads the texts set above.
		this.requestLayout();
		createContentDescription();
	}

	/**
	 * Joins the departure, arrival and duration labels with their current texts, then one sentence
	 * per leg, then the descriptions of the additional-info children. Modes 99 and 100 read as
	 * walking. A mode-97 leg is silent and also skips the leg after it, though its full stop is
	 * still added. Any other leg reads as taking the named line.
	 */
	private void createContentDescription() {

		String description = "";

		StringBuilder sb = new StringBuilder();

		if (departureTime != null) {
			sb.append(getResources().getString(R.string.departure));
			sb.append(" ");
			sb.append(departureTime.getText());
			sb.append(".");
		}

		if (arrivalTime != null) {
			sb.append(getResources().getString(R.string.arrival));
			sb.append(" ");
			sb.append(arrivalTime.getText());
			sb.append(".");
		}

		if (duration != null) {
			sb.append(getResources().getString(R.string.trip_view_description_duration));
			sb.append(" ");
			sb.append(duration.getText());
			sb.append(".");
		}

		if (trip != null) {
		for (int i = 0; i < trip.getPartialTripCount(); i++) {
			PartialTrip pt = trip.getPartialTrip(i);
			if (pt.getMot() == 100 || pt.getMot() == 99) {
				sb.append(getResources().getString(R.string.trip_view_description_walk));
				sb.append(" ");
			} else if (pt.getMot() == 97) {
				i++;
			} else {
				sb.append(getResources().getString(R.string.trip_view_description_take_pt));
				sb.append(" ");
				sb.append(pt.getLineName());
			}
			sb.append(".");
		}
		}

		if (additionalInfos != null) {
				for (int i = 0; i < additionalInfos.getChildCount(); i++) {
					// A child with no content description is appended as the text "null".
					sb.append(additionalInfos.getChildAt(i).getContentDescription());
				}
			}
			
		description = sb.toString();
		setContentDescription(description);
	}

	/**
	 * Renders desc as HTML and shows it; null or empty hides the view. It needs a layout with a
	 * trip_description view.
	 */
	public void setDescription(String desc) {

		if (desc == null || desc.length() == 0) 
			tripDescription.setVisibility(TextView.GONE);
		else {
			tripDescription.setText(Html.fromHtml(desc));
			tripDescription.setVisibility(TextView.VISIBLE);
		}
	}

	public void setDescriptionBuilder(
			TripViewIndivilualizationBuilder descriptionBuilder) {
		this.descriptionBuilder = descriptionBuilder;
	}

	public void setTouchFeedbackEnabled(boolean isTouchFeedbackEnabled) {
		this.isTouchFeedbackEnabled = isTouchFeedbackEnabled;
	}

	/**
	 * The customizer is bound to this view before the refresh so its own refreshView, called at
	 * the end of refreshView, can reach the child views. Call this again to redraw after changing
	 * the display flags.
	 */
	public void setTrip(Trip trip) {
		this.trip = trip;
		this.customizer = AppConfig.getInstance().TripView_Customizer;
		if (customizer != null) {
			customizer.setTripView(this);
		}
		refreshView();
	}

	/**
	 * Lets callers supply the trip description text. setTripDescription receives this TripView and
	 * is expected to fill it, for example through setDescription.
	 */
	public static interface TripViewIndivilualizationBuilder {

		public void setTripDescription(View tripView);

		public Map<String, String> getIndividualizationAttributes();

	}
}
