/*
 * Renders one trip event as a list row: init inflates a layout and looks up each optional child
 * view by resource name, and refreshView fills whichever of them exist from the TripEvent, the
 * configured display type, realtime data, notes, reports, tickets and booking info. Static helpers
 * work on a LinearLayout of these rows. They build rows from a Trip, fill progress indicators from
 * the current time, mark the row nearest the user's position, and insert or remove child-event
 * rows beneath a parent row. setTripEvent must be called before anything is drawn, because
 * refreshView returns at once while the event is null. Setters named setIs*, setShowSeparator,
 * setChildEventsShown and setProgressOfTripEvent redraw the row immediately.
 */
package com.ixvatro.efa.ui.views.trip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.FlowLayout;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Sign;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.ui.views.ProgressIndicatorVertical;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Each widget field may stay null when the inflated layout lacks the matching id, so every
 * rendering step checks its view for null before touching it.
 */
public class TripEventView extends FrameLayout {
	public static final int EVENT_TYPE_CONNECTION_INFO = 5;
	public static final int EVENT_TYPE_ENTER_VEHICLE = 2;
	public static final int EVENT_TYPE_EXIT_VEHICLE = 3;
	public static final int EVENT_TYPE_TURN_INSTRUCTION = 4;
	public static final int EVENT_TYPE_WAIT = 0;
	public static final int EVENT_TYPE_WALK = 1;

	/**
	 * Walks the list in child order and sets the given progress on every TripEventView before the
	 * target, stopping once the target is reached; children of other types are skipped. If the
	 * target is not in the list, every row gets the progress. Each call redraws the affected row.
	 */
	public static void setAllPredecessorsProgressTo(LinearLayout contentList, TripEventView target, int progress) {
		for (int i = 0; i < contentList.getChildCount(); i++) {
			if (contentList.getChildAt(i) instanceof TripEventView) {
				TripEventView tev = (TripEventView)contentList.getChildAt(i);
				if (tev == target) break;
				tev.setProgressOfTripEvent(progress);
			}
		}
	}

	/**
	 * Recomputes progress for all rows from the clock. Each row is first reset to -1 and
	 * not-closest. A row whose time has passed forces all earlier rows to 100 and gets a
	 * percentage of the way to its successor. For example, event at 10:00, successor at 10:20 and
	 * now 10:05 gives 100*5/20 = 25. Rows processed later can set earlier rows to 100 again, so
	 * the last passed row decides the fill. In the same pass the row with valid coordinates
	 * nearest the current position is tracked.
	 */
	public static void updateTripProgress(LinearLayout contentList) {
		int progress;
    	long now = System.currentTimeMillis();
    	Odv current = GlobalDataManager.getInstance().getCurrentOdv();
    	TripEventView closestToUser = null;
		for (int i = 0; i < contentList.getChildCount(); i++) {
			if (contentList.getChildAt(i) instanceof TripEventView) {
				TripEventView tev = (TripEventView)contentList.getChildAt(i);
				tev.setProgressOfTripEvent(-1);
				tev.setClosestToUser(false);
				// A time of zero or less means the event carries no time, so such a row is never
				// treated as passed here.
				if (tev.getTripEvent().getTime() > 0 && now > tev.getTripEvent().getTime()) {
					setAllPredecessorsProgressTo(contentList, tev, 100);
					if (tev.getTripEvent().getSuccessor() != null && tev.getTripEvent().getSuccessor().getTime() > 0) {
						// When the successor's time has already passed too, the row is full. This
						// branch also keeps the division below from ever seeing a zero span, since
						// equal times with now past both always land here.
						if (now > tev.getTripEvent().getSuccessor().getTime()) {
							tev.setProgressOfTripEvent(100);							
						} else {
							long durTotal = tev.getTripEvent().getSuccessor().getTime() - tev.getTripEvent().getTime();
							long durNow = now - tev.getTripEvent().getTime();
							progress = (int)(100 * durNow / durTotal);
							tev.setProgressOfTripEvent(progress);
						}
					} else if (tev.getTripEvent().getParentEvent() != null && tev.getTripEvent().getParentEvent().getSuccessor() != null && tev.getTripEvent().getParentEvent().getSuccessor().getTime() > 0) {
						long durTotal = tev.getTripEvent().getParentEvent().getSuccessor().getTime() - tev.getTripEvent().getTime();
						if (durTotal==0) {
							tev.setProgressOfTripEvent(100);
						} else {
							long durNow = now - tev.getTripEvent().getTime();
							progress = (int)(100 * durNow / durTotal);
							tev.setProgressOfTripEvent(progress);
						}
					} else {
						tev.setProgressOfTripEvent(100);
					}
				} else if (tev.getTripEvent().getSuccessor() == null && tev.getTripEvent().getParentEvent() == null) {
					TripEvent pred = tev.getTripEvent().getPredecessor();
					if (pred.getTime() > 0 && now > pred.getTime()) {
						tev.setProgressOfTripEvent(100);
						setAllPredecessorsProgressTo(contentList, tev, 100);
					} else { // final stop
						Trip trip = (Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
						if (now > trip.getRealtimeArrivalStamp()) {
							tev.setProgressOfTripEvent(100);
							setAllPredecessorsProgressTo(contentList, tev, 100);
						}
					}
				}
				// Only rows where both the current position and the event location have valid
				// coordinates compete. A later row replaces the current candidate only when
				// strictly closer, so on equal distance the earlier row wins.
				if (current.hasValidCoordinates() && tev.getTripEvent().getLocation().hasValidCoordinates()) {
					if (closestToUser == null) {
						closestToUser = tev;
					} else {
						Odv loc = tev.getTripEvent().getLocation();
						int distToCurrentPosition = current.distanceTo(loc);
						if (current.distanceTo(closestToUser.getTripEvent().getLocation()) > distToCurrentPosition) {
							closestToUser = tev;
						}
					}
				}
			}
		}
		// The marker is applied only when enabled in config and the nearest row is within 100 of
		// the position, in the units distanceTo returns. setClosestToUser does not redraw, so
		// refreshView is called explicitly.
		if (AppConfig.getInstance().TripEvents_MarkClosestEvent && closestToUser != null) {
			if (current.distanceTo(closestToUser.getTripEvent().getLocation()) <= 100) {
				closestToUser.setClosestToUser(true);
				closestToUser.refreshView();
			}
		}
	}
		
	/**
	 * One shared animation instance scales rows vertically from zero to full height over 300 ms.
	 * It is started on each child row as that row is inserted.
	 */
	private static ScaleAnimation growAnimation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f);
	static {
		growAnimation.setDuration(300);
	}
		
	/**
	 * Inserts one plain, non-major row per child event directly below the parent row, at ix+j+1,
	 * which keeps the children in their original order. Only the last child shows a separator. The
	 * parent's separator is hidden so the group ends with a single line.
	 */
	public static void showChildTripEvents(LinearLayout contentList, TripEventView tev, OnClickListener clickListener) {
		TripEvent te = tev.getTripEvent();
		if (te.hasChildEvents()) {
			int ix = findTripEventViewIndex(contentList, te);
			for (int j=0; j< te.getChildEvents().size(); j++) {
				TripEventView childView = new TripEventView(contentList.getContext().getApplicationContext(),R.layout.trip_event_plain);
				childView.setIsMajorEvent(false);
				childView.setShowSeparator(j == te.getChildEvents().size()-1);
				childView.setTripEvent(te.getChildEvents().get(j));
				childView.setOnClickListener(clickListener);
				childView.startAnimation(growAnimation);
				contentList.addView(childView,ix+j+1);
			}
			tev.setChildEventsShown(true);
			tev.setShowSeparator(false);
		}		
	}

	/**
	 * Works whether it is given the parent row or one of its child rows. A row without children
	 * but with a parent is swapped for the parent's row before removal.
	 */
	public static void hideChildTripEvent(LinearLayout contentList,TripEventView tev) {
		TripEvent te = tev.getTripEvent();
		if (!te.hasChildEvents()) {
			if (te.getParentEvent() != null) {
				te = te.getParentEvent();
				int viewIx = findTripEventViewIndex(contentList, te);
				tev = (TripEventView)contentList.getChildAt(viewIx);
			}
		}
		if (te.getChildEvents().size() > 0) {
			// Each child row is located again by event equality and removed, last child first. The
			// parent then gets its separator back.
			for (int j=te.getChildEvents().size()-1; j>=0; j--) {
				int ix = findTripEventViewIndex(contentList, te.getChildEvents().get(j));
				TripEventView childView = (TripEventView)contentList.getChildAt(ix);
				contentList.removeView(childView);
			}
			tev.setChildEventsShown(false);			
			tev.setShowSeparator(true);
		}
	}

	/**
	 * Returns the index among all children of the list, not only among TripEventViews, because
	 * that is the index addView and getChildAt use. Matching is by TripEvent equality; -1 means no
	 * row holds the event.
	 */
	private static int findTripEventViewIndex(LinearLayout contentList, TripEvent tripEvent) {
		int childCount = contentList.getChildCount();
		for (int i=0; i<childCount; i++) {
			View child = contentList.getChildAt(i);
			if (child instanceof TripEventView) {
				TripEventView tev = (TripEventView)child;
				if (tev.getTripEvent().equals(tripEvent)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Creates one row per event returned by TripEvent.generateFromTrip(trip, false) and flags the
	 * first and last rows; a single-event trip gets both flags on one row. The rows are returned
	 * unattached, and the caller adds them to a layout.
	 */
	public static ArrayList<TripEventView> generateFromTrip(Context context, Trip trip) {
		ArrayList<TripEventView> events = new ArrayList<TripEventView>();
		for (TripEvent tripEvent : TripEvent.generateFromTrip(trip, false)) {
			TripEventView tev = new TripEventView(context);
			tev.setTripEvent(tripEvent);
			if (events.size()==0) tev.setIsFirstTripEvent(true);
			events.add(tev);
		}
		if (events.size()>0) {
			TripEventView last = events.get(events.size()-1);
			last.setIsLastTripEvent(true);
		}
		return events;
	}

	/**
	 * The icon view keeps its previous state when no bitmap is found for the action. After init
	 * that state is hidden.
	 */
	public static void setActionIconFromAction(Context context,TripEventView tev) {
		TripEvent tripEvent = tev.getTripEvent();
		Bitmap b = getTripActionImage(context, tripEvent);			
		if (b != null) tev.setActionIcon(b);
	}

	/**
	 * Fixed actions map to named bitmaps, and both walking actions share one image. Any other
	 * action falls back to "direction_" plus its action name in lower case, so an action named ABC
	 * looks up "direction_abc".
	 */
	public static Bitmap getTripActionImage(Context context, TripEvent tripEvent) {
		Bitmap b = null;
		if (tripEvent.getAction()==TripEvent.Action.CONNECTION_INFO_97) {
			b = ImageHelper.getBitmap(context, "mot97");
		} else if (tripEvent.getAction()==TripEvent.Action.CONNECTION_INFO_98) {
			b = ImageHelper.getBitmap(context, "mot98");
		} else if (tripEvent.getAction()==TripEvent.Action.WALK || tripEvent.getAction()==TripEvent.Action.WALK_PT) {
			b = ImageHelper.getBitmap(context, "mot100");
		} else if (tripEvent.getAction()==TripEvent.Action.PARK) {
			b = ImageHelper.getBitmap(context, "mot104");
		} else if (tripEvent.getAction()==TripEvent.Action.DRIVING) {
			b = ImageHelper.getBitmap(context, "mot106");
		} else if (tripEvent.getAction()==TripEvent.Action.CYCLING) {
			b = ImageHelper.getBitmap(context, "mot107");
		} else if (tripEvent.getAction()==TripEvent.Action.LEAVE) {
			b = ImageHelper.getBitmap(context, "exit_vehicle");
		} else if (tripEvent.getAction()==TripEvent.Action.ENTER) {
			b = ImageHelper.getBitmap(context, "enter_vehicle");
		} else {
			b =  ImageHelper.getBitmap(context, "direction_" + tripEvent.getActionName().toLowerCase());
		}
		return b;
	}

	/**
	 * Tracks whether this row's child event rows are currently inserted below it in the list.
	 */
	private boolean areChildEventsShown = false;
	private TextView absoluteTime;
	private ImageView actionIcon;
	private TextView actionName;
	private Button bookingButton;
	private Button callForBookingButton;
	private ImageView communityIcon;
	private TextView communityText;
	/**
	 * Taken from config in setTripEvent and invoked at the end of every refresh, so it can adjust
	 * what the built-in rendering produced.
	 */
	private TripEventViewCustomizer customizer;
	private TextView date;
	private TextView delay;
	/**
	 * Chosen in init from the config string. It picks which realtime decorations refreshView
	 * draws.
	 */
	private TripEventDisplayType displayType;
	private TextView distance;
	private TextView lineName;
	private TextView locationName;
	private FlowLayout mainTextFlow;
	private ImageView motIcon;
	private ImageView notesIcon;
	private TextView notesText;
	private TextView priceText;
	private TextView relativeTime;
	private TextView towards;
	private TextView towardsLabel;
	private boolean isClosestToUser = false;
	private boolean isFirstTripEvent = false;
	private boolean isLastTripEvent = false;
	private boolean isMajorEvent = true;
	/**
	 * -1 until updateTripProgress or a setter assigns a value. It is passed straight to the
	 * progress indicator as its fill percentage.
	 */
	private int progress = -1;
	private ProgressIndicatorVertical progressIndicator;
	
	/**
	 * Attribute keys from config. For each key present on the event, an icon is drawn in the
	 * property icon container.
	 */
	private final ArrayList<String> propertiesToShowIconsFor = new ArrayList<String>();
	private LinearLayout propertyIconContainer;
	private LinearLayout realtimeDeparturesGroup;
	private ImageView realtimeDeparturesIcon;
	private TextView realtimeDeparturesLabel;
	private TextView realtimeDeparturesText;
	private ImageView realtimeIcon;
	private TextView realtimeText;
	private ImageView separator;
	/**
	 * Set in setTripEvent when the event has exactly one alert-level note without links. It makes
	 * the notes text show that note's header instead of a generic warning.
	 */
	private boolean showNoteInline;
	/**
	 * Rows without a separator are parents whose children are expanded, and every child except the
	 * last one in a group.
	 */
	private boolean showSeparator = true;
	private TripEvent tripEvent = null;

	/**
	 * Every constructor ends in init, which inflates the layout and resolves the child views; only
	 * the layout id differs.
	 */
	public TripEventView(Context context) {
		super(context);
		init(R.layout.trip_event_view);
	}

	/**
	 * XML-inflated rows can choose their layout through the styleable layoutid attribute. Without
	 * it they use the default row layout.
	 */
	public TripEventView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		int layoutID = getLayoutID(context, attrs);
		init(layoutID);
	}
	
	
	public TripEventView(Context context, int layoutID) {
		super(context);
		init(layoutID);
	}

	public TripEventView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int layoutID = getLayoutID(context, attrs);
		init(layoutID);
	}

	public boolean areChildEventsShown() {
		return areChildEventsShown;
	}
	
	public TextView getAbsoluteTime() {
		return absoluteTime;
	}

	public ImageView getActionIcon() {
		return actionIcon;
	}

	public TextView getActionName() {
		return actionName;
	}

	protected String getActionName(String action, int mot) {
		return getActionName(action, mot, tripEvent);
	}

	/**
	 * Looks up a localized action text in four steps. First the mode-specific key with
	 * ".WithLocation" is tried, which needs a non-empty location name; then the plain
	 * mode-specific key; then the generic key with ".WithLocation"; then the generic key. For
	 * action ENTER and mode 5 the keys are "TripAction.5.ENTER.WithLocation",
	 * "TripAction.5.ENTER", "TripAction.ENTER.WithLocation" and "TripAction.ENTER".
	 */
	protected String getActionName(String action, int mot, TripEvent te) {
		String actionName;
		String key = "TripAction." + mot + "." + action;
		if (I18n.has(key + ".WithLocation") && te.getLocation()!=null && te.getLocation().getName() !=null && te.getLocation().getName().length()>0) {
			actionName = I18n.get(key + ".WithLocation");
		} else if (I18n.has(key)) {
			actionName = I18n.get(key);
		} else {
			key = "TripAction." + action;
			if (I18n.has(key + ".WithLocation") && te.getLocation()!=null && te.getLocation().getName() !=null && te.getLocation().getName().length()>0) {
				actionName = I18n.get(key + ".WithLocation");
			} else if (key.equals("TripAction.CONNECTION_INFO_98") && te!=null && te.getLocation()!=null && te.getLocation().getPlatformString()!=null) {
				actionName = I18n.get(key) + " " + te.getLocation().getPlatformString();
			} else {
				actionName = I18n.get(key);
			}
		}
		// The first letter is lowered because the text continues a sentence. A one-character
		// result is left unchanged.
		if (actionName.length()>1) actionName = actionName.substring(0,1).toLowerCase() + actionName.substring(1);
		return actionName;
	}

	public Button getBookingButton() {
		return bookingButton;
	}

	public Button getCallForBookingButton() {
		return callForBookingButton;
	}

	public ImageView getCommunityIcon() {
		return communityIcon;
	}

	public TextView getCommunityText() {
		return communityText;
	}

	public TripEventViewCustomizer getCustomizer() {
		return customizer;
	}

	public TextView getDate() {
		return date;
	}

	public TextView getDelay() {
		return delay;
	}

	public TripEventDisplayType getDisplayType() {
		return displayType;
	}

	public TextView getDistance() {
		return distance;
	}

	/**
	 * Scans only the attributes actually set and stops at layoutid. The TypedArray is recycled
	 * before returning, as the styled-attribute API requires.
	 */
	protected int getLayoutID(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TripEventView);
		int N = a.getIndexCount();
		int layoutID = R.layout.trip_event_view; //default
		for (int i=0; i<N; ++i) {
		  int attr = a.getIndex(i);
		  if (attr == R.styleable.TripEventView_layoutid) {
			  layoutID = a.getResourceId(attr, R.layout.trip_event_view);
			  break;
		  }
		}
		a.recycle();
		return layoutID;
	}

	public TextView getLineName() {
		return lineName;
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

	public TextView getPriceText() {
		return priceText;
	}

	public int getProgress() {
		return progress;
	}

	public ProgressIndicatorVertical getProgressIndicator() {
		return progressIndicator;
	}

	public ArrayList<String> getPropertiesToShowIconsFor() {
		return propertiesToShowIconsFor;
	}

	public LinearLayout getPropertyIconContainer() {
		return propertyIconContainer;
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

	public TextView getTowards() {
		return towards;
	}

	public TextView getTowardsLabel() {
		return towardsLabel;
	}

	public TripEvent getTripEvent() {
		return tripEvent;
	}

	/**
	 * Maps the configured display-type string onto the enum. A null string means STANDARD, but a
	 * non-null string that matches none of the names leaves the field at its current value, which
	 * is null on a new view.
	 */
	public void init(int layoutID) {
		String displayType = AppConfig.getInstance().TripEvents_DisplayType;
		if (displayType != null) {
			if (displayType.equals("Standard")) {
				this.displayType = TripEventDisplayType.STANDARD;
			} else if (displayType.equals("DelayOnly")) {
				this.displayType = TripEventDisplayType.DELAY_ONLY;
			} else if (displayType.equals("DelayOnlyWithColor")) {
				this.displayType = TripEventDisplayType.DELAY_ONLY_COLORED;
			} else if (displayType.equals("MarkAndColorMonitoredTrips")) {
				this.displayType = TripEventDisplayType.MARK_AND_COLOR_MONITORED_TRIPS;
			} else if (displayType.equals("OnlyMarkMonitoredTrips")) {
				this.displayType = TripEventDisplayType.ONLY_MARK_MONITORED_TRIPS;
			} else if (displayType.equals("MarkMonitoredTripsWithRealAndPlanned")) {
				this.displayType = TripEventDisplayType.MARK_MONITORED_TRIPS_WITH_REAL_AND_PLANNED;
			} else if (displayType.equals("OnlyMarkOnTimeDepartures")) {
				this.displayType = TripEventDisplayType.ONLY_MARK_ONTIME_TRIPS;
			}
		} else {
			this.displayType = TripEventDisplayType.STANDARD;
		}
		// Copies the configured property keys into this row's list, which refreshView iterates
		// when drawing property icons.
		getPropertiesToShowIconsFor().addAll(AppConfig.getInstance().Trips_Customizer.getPropertiesToShowIconsFor());
		// Clears any earlier content so the inflated layout is always the only child of this
		// frame.
		this.removeAllViews();
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(layoutID, null);
		this.addView(v);

		// Ids are resolved by name at runtime, so a layout may omit any of these views. An unknown
		// name yields 0, the field stays null, and refreshView skips that part.
		int resID = getResources().getIdentifier("progress_indicator", "id", getContext().getPackageName());
		if (resID>0) this.progressIndicator = (ProgressIndicatorVertical)findViewById(resID);
		resID = getResources().getIdentifier("event_date", "id", getContext().getPackageName());
		if (resID>0) this.date = (TextView)v.findViewById(resID);
		resID = getResources().getIdentifier("absolute_time", "id", getContext().getPackageName());
		if (resID>0) this.absoluteTime = (TextView)findViewById(resID);
		resID = getResources().getIdentifier("delay", "id", getContext().getPackageName());
		if (resID>0) this.delay = (TextView)findViewById(resID);
		resID = getResources().getIdentifier("relative_time", "id", getContext().getPackageName());
		if (resID>0) this.relativeTime = (TextView)findViewById(resID);
		resID = getResources().getIdentifier("event_group", "id", getContext().getPackageName());
		if (resID>0) mainTextFlow = (FlowLayout)findViewById(resID);
		resID = getResources().getIdentifier("action_icon", "id", getContext().getPackageName());
		if (resID>0) {
			this.actionIcon = (ImageView)findViewById(resID);
			// The action icon starts hidden. It becomes visible only when setActionIcon receives a
			// bitmap or the indoor rendering sets one.
			if (this.actionIcon != null) this.actionIcon.setVisibility(View.GONE);
		}
		resID = getResources().getIdentifier("action_name", "id", getContext().getPackageName());
		if (resID>0) this.actionName = (TextView)findViewById(resID);
		resID = getResources().getIdentifier("location_name", "id", getContext().getPackageName());
		if (resID>0) this.locationName = (TextView)findViewById(resID);
		resID = getResources().getIdentifier("mot_icon", "id", getContext().getPackageName());
		if (resID>0) this.motIcon = (ImageView)findViewById(resID);
		resID = getResources().getIdentifier("line_name", "id", getContext().getPackageName());
		if (resID>0) this.lineName = (TextView)findViewById(resID);
		resID = getResources().getIdentifier("towards_label", "id", getContext().getPackageName());
		if (resID>0) this.towardsLabel = (TextView)findViewById(resID);
		resID = getResources().getIdentifier("towards", "id", getContext().getPackageName());
		if (resID>0) this.towards = (TextView)findViewById(resID);
		resID = getResources().getIdentifier("distance", "id", getContext().getPackageName());
		if (resID>0) this.distance = (TextView)findViewById(resID);
		resID = getResources().getIdentifier("price_text", "id", getContext().getPackageName());
		if (resID>0) this.priceText = (TextView)findViewById(resID);
		resID = getResources().getIdentifier("realtime_icon", "id", getContext().getPackageName());
		if (resID>0) this.realtimeIcon = (ImageView)findViewById(resID);
		resID = getResources().getIdentifier("realtime_notify_text", "id", getContext().getPackageName());
		if (resID>0) this.realtimeText = (TextView)findViewById(resID);
		resID = getResources().getIdentifier("realtime_next_departures", "id", getContext().getPackageName());
		if (resID>0) this.realtimeDeparturesGroup = (LinearLayout)findViewById(resID);
		resID = getResources().getIdentifier("realtime_departures_icon", "id", getContext().getPackageName());
		if (resID>0) this.realtimeDeparturesIcon = (ImageView)findViewById(resID);
		resID = getResources().getIdentifier("realtime_departures_label", "id", getContext().getPackageName());
		if (resID>0) this.realtimeDeparturesLabel = (TextView)findViewById(resID);
		resID = getResources().getIdentifier("realtime_departures_text", "id", getContext().getPackageName());
		if (resID>0) this.realtimeDeparturesText = (TextView)findViewById(resID);
		resID = getResources().getIdentifier("community_icon", "id", getContext().getPackageName());
		if (resID>0) this.communityIcon = (ImageView)findViewById(resID);		
		resID = getResources().getIdentifier("community_notify_text", "id", getContext().getPackageName());
		if (resID>0) this.communityText = (TextView)findViewById(resID);		
		resID = getResources().getIdentifier("notes_icon", "id", getContext().getPackageName());
		if (resID>0) this.notesIcon = (ImageView)findViewById(resID);
		resID = getResources().getIdentifier("notes_notify_text", "id", getContext().getPackageName());
		if (resID>0) this.notesText = (TextView)findViewById(resID);		
		resID = getResources().getIdentifier("event_property_icon_container", "id", getContext().getPackageName());
		if (resID>0) this.propertyIconContainer = (LinearLayout)findViewById(resID);
		resID = getResources().getIdentifier("booking_link", "id", getContext().getPackageName());
		if (resID>0) this.bookingButton = (Button)findViewById(resID);
		resID = getResources().getIdentifier("call_for_booking", "id", getContext().getPackageName());
		if (resID>0) this.callForBookingButton = (Button)findViewById(resID);
		// The separator is looked up through the compiled id, unlike the others, so it is null
		// only when the layout lacks it.
		separator = (ImageView)findViewById(R.id.separator);
	}

	public boolean isAreChildEventsShown() {
		return areChildEventsShown;
	}

	public boolean isClosestToUser() {
		return isClosestToUser;
	}

	public boolean isFirstTripEvent() {
		return isFirstTripEvent;
	}

	public boolean isLastTripEvent() {
		return isLastTripEvent;
	}

	public boolean isMajorEvent() {
		return isMajorEvent;
	}

	public boolean isShowNoteInline() {
		return showNoteInline;
	}

	public boolean isShowSeparator() {
		return showSeparator;
	}

	/**
	 * Motion types 96 and above are skipped, as the inline comment says. A null departure list
	 * hides the whole group. An empty list keeps the group visible with only a no-data label.
	 */
	protected void refreshNextRealtimeDepartures() {
		if (tripEvent.getMot() < 96) { // only show for non-pseudo trip events
			if (tripEvent.getNextRealtimeDepartures() != null) {
				realtimeDeparturesGroup.setVisibility(VISIBLE);
				if (tripEvent.getNextRealtimeDepartures().size() > 0) {
					realtimeDeparturesIcon.setVisibility(VISIBLE);
					realtimeDeparturesText.setVisibility(VISIBLE);
					if (realtimeDeparturesIcon != null) realtimeDeparturesIcon.setImageBitmap(ImageHelper.getBitmap(getContext(), "realtime_departures"));
					String timeFormat = getContext().getString(R.string.timeformat);
					// The label replaces <time> in the localized pattern with the time the
					// departures were requested.
					String s = I18n.get("RealtimeDeparturesPattern");
					String time = DateTimeHelper.getTimeString(tripEvent.getNextRealtimeDeparturesRequestStamp(), true, timeFormat);
					s = s.replaceAll("<time>", time);
					realtimeDeparturesLabel.setText(s);
					s = "";
					// Builds a comma-separated list of departure times. Two departures give
					// something like "10:05, 10:15", with no trailing comma because the separator
					// is added only before the last entry.
					for (int i=0; i<tripEvent.getNextRealtimeDepartures().size(); i++) {
						s += DateTimeHelper.getTimeString(tripEvent.getNextRealtimeDepartures().get(i).longValue(), timeFormat);
						if (i < tripEvent.getNextRealtimeDepartures().size()-1) s += ", ";
					}
					realtimeDeparturesText.setText(s);
					// Tapping the group opens a disclaimer dialog only when the disclaimer text
					// exists in the translations.
					if (I18n.has("NextDeparturesDisclaimerText")) {
						realtimeDeparturesGroup.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								Context context = getContext();
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setTitle(I18n.get("NextDeparturesDisclaimer"));
								builder.setMessage(I18n.get("NextDeparturesDisclaimerText"));
								builder.setNeutralButton(I18n.get("Close"), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}}
								);
								AlertDialog alert = builder.create();
								alert.show();							
							}
						});
					}
				} else {
					realtimeDeparturesIcon.setVisibility(GONE);
					realtimeDeparturesText.setVisibility(GONE);
					realtimeDeparturesLabel.setText(I18n.get("NextDeparturesNoData"));
				}
			} else {
				realtimeDeparturesGroup.setVisibility(GONE);
			}
		} else {
			realtimeDeparturesGroup.setVisibility(GONE);
		}
	}

	/**
	 * Redraws every part of the row from the current event and flags. Nothing happens without an
	 * event. Cloned word-wrap views from the previous pass are removed first, so repeated
	 * refreshes do not stack duplicate text.
	 */
	protected void refreshView() {
		if (tripEvent == null) return;
		if (mainTextFlow != null) mainTextFlow.removeClonedViews();
		// The first row draws no line above its dot, and the last row draws none below it, so the
		// track starts and ends at the outer events.
		if (progressIndicator != null) {
			if (this.isFirstTripEvent) {
				progressIndicator.setDrawLeadIn(false);
			} else {
				progressIndicator.setDrawLeadIn(true);
			}
			if (isLastTripEvent) {
				progressIndicator.setDrawLeadOut(false);
			} else {
				progressIndicator.setDrawLeadOut(true);
			}
			progressIndicator.setMajorEvent(this.isMajorEvent);
			progressIndicator.setNearUser(this.isClosestToUser);
			progressIndicator.setPercentageFilled(this.progress);
		}
		// Events with an INDOOR_TYPE attribute use a separate layout of text and icons and skip
		// everything below.
		if (tripEvent.getAttributes().containsKey("INDOOR_TYPE")) {
			refreshViewForIndoor();
		} else {
			// The realtime time is shown normally. The planned time is used when the event is not
			// monitored or when the display type shows delay as a separate figure, so the delay is
			// not counted twice.
			long time = tripEvent.getTime();
			if (!tripEvent.isRealtimeMonitored() || this.displayType == TripEventDisplayType.DELAY_ONLY || this.displayType == TripEventDisplayType.DELAY_ONLY_COLORED) {
				time = tripEvent.getPlannedTime();
			}
			if (date != null) {
				// The date appears only when the event falls on a different day from the requested
				// date (global "DateTime", or now when unset). For example, a request made in the
				// evening for a trip arriving after midnight shows the date on the later events.
				Long requestedTime = (Long)GlobalDataManager.getInstance().getGlobalValue("DateTime");
				if (requestedTime == null || requestedTime <= 0) {
					requestedTime = System.currentTimeMillis();
				}
				String requestedDate = DateTimeHelper.getDateString(requestedTime.longValue(), getContext().getString(R.string.dateformat), false);
				String eventDate = DateTimeHelper.getDateString(time, getContext().getString(R.string.dateformat), false);
				if (time >= 0 && !requestedDate.equals(eventDate)) {
					date.setVisibility(VISIBLE);
					date.setText(eventDate);
				} else {
					date.setVisibility(GONE);
				}
			}
			if (priceText != null) {
				priceText.setVisibility(GONE);
				if (tripEvent.getTickets().size() > 0) {
					// Only the ticket the ticketing customizer ranks highest is shown, and only
					// when its fare is above zero.
					Ticket ticket = AppConfig.getInstance().Ticketing_Customizer.getMostImportantTicket(tripEvent);
					if (ticket.getFare() > 0.0f) {
						String ticketStr = ticket.getFormattedFare();
						priceText.setVisibility(VISIBLE);
						priceText.setText(ticketStr);
					}
				}
			}
			if (absoluteTime!=null) {
				// Events that carry a distance show no clock time; their row shows distance
				// instead.
				if (time >= 0 && tripEvent.getDistance() == 0) {
					String timeStr = DateTimeHelper.getTimeString(time, true, getContext().getString(R.string.timeformat));
					this.absoluteTime.setVisibility(View.VISIBLE);
					this.absoluteTime.setText(timeStr);
					// In the mark-and-color mode the time turns red when late, or when it deviates
					// at all if early departures count as delays. Otherwise a monitored time turns
					// green.
					if (this.displayType == TripEventDisplayType.MARK_AND_COLOR_MONITORED_TRIPS) {
						if (tripEvent.isRealtimeMonitored() 
								&& ((AppConfig.getInstance().Realtime_MarkEarlyDepsAsDelay && tripEvent.getLocation().getRealTime() != tripEvent.getLocation().getPlannedTime())
										|| tripEvent.getLocation().getRealTime() > tripEvent.getLocation().getPlannedTime())) {
							this.absoluteTime.setTextColor(0xFFFF0000);
						} else if (tripEvent.isRealtimeMonitored()){
							this.absoluteTime.setTextColor(0xFF03A64F);
						}
					}
				} else {
					this.absoluteTime.setVisibility(View.GONE);
				}
			}
			if (relativeTime!=null) {
				// Relative time is shown only for monitored boarding or pass-through events.
				// Integer division truncates toward zero, so 90 seconds ahead gives 1 minute and
				// 30 seconds either side gives 0, which shows "Now". At 60 minutes or more either
				// way the text is empty while the view stays visible.
				if (tripEvent.isRealtimeMonitored() && (tripEvent.getAction()==TripEvent.Action.ENTER_VEHICLE || tripEvent.getAction()==TripEvent.Action.PASS_THROUGH_STOP)) {
					String inMins = "";
					int departureInMins = (int)(tripEvent.getTime() - DateTimeHelper.now()) / (60*1000);
					relativeTime.setVisibility(VISIBLE);
					if (departureInMins < 0 && departureInMins > -60) {
						inMins = I18n.get("DepartureMinAgo");
						inMins = inMins.replaceAll("<min>", "" + Math.abs(departureInMins));
					} else if (departureInMins==0) {
						inMins = I18n.get("Now");							
					} else if (departureInMins > 0 && departureInMins < 60) {
						inMins = I18n.get("DepartureInMin");
						inMins = inMins.replaceAll("<min>", departureInMins + "");
					}
					relativeTime.setText(inMins);
				} else {
					relativeTime.setVisibility(GONE);
				}
			}
			if (actionName!=null) {
				String action;
				// Segments marked as pushing a bike use the mode number 1071 for the text lookup
				// instead of the event's own mode.
				if (tripEvent.getAttributes() != null && tripEvent.getAttributes().containsKey("META_BIKE_TRACK_TYPE") && tripEvent.getAttributes().get("META_BIKE_TRACK_TYPE").equals("WALK_BIKE")) {
					action = getActionName(tripEvent.getActionName(), 1071);
				} else {
					action = getActionName(tripEvent.getActionName(), tripEvent.getMot(), tripEvent);
				}
				if (action != null && action.length() > 0) {
					actionName.setVisibility(VISIBLE);
					actionName.setText(action);
				} else {
					actionName.setVisibility(GONE);
				}
			}
			if (this.delay!=null) {
				// The delay figure appears only for monitored events in the two delay-only display
				// types. It is in whole minutes, truncated: 3 minutes late shows "+3" in red, on
				// time shows "+0" in green, and 2 minutes early shows "-2" in green.
				if (time != -1 && tripEvent.isRealtimeMonitored() && (this.displayType == TripEventDisplayType.DELAY_ONLY ||this.displayType == TripEventDisplayType.DELAY_ONLY_COLORED)) {
					String delayStr;
					int delay = (int)((tripEvent.getTime()-tripEvent.getPlannedTime()) / (60*1000));
					if (delay >= 0) {
						delayStr = "+"+delay;
					} else {
						delayStr = ""+delay;
					}
					if (delay == 0 && !tripEvent.isRealtimeMonitored()) { delayStr = ""; };
					this.delay.setVisibility(View.VISIBLE);
					int i = 0;
					if (delay <=0) {
						i = 0xFF00AA00; // Green
					} else {
						i = 0xFFFF0000; // Red
					}
					this.delay.setTextColor(i);
					this.delay.setText(delayStr);
				} else {
					this.delay.setVisibility(View.GONE);
				}
			}
			if (locationName!=null) {
				// With word wrap enabled, the location name goes into the flow layout and the
				// plain view is hidden. Boarding events and type-98 connection info never show a
				// location name.
				if (AppConfig.getInstance().TripEvents_UseWordWrap && mainTextFlow != null && tripEvent.getLocation()!=null && tripEvent.getLocation().getName()!=null 
						&& tripEvent.getAction() != TripEvent.Action.ENTER_VEHICLE && tripEvent.getAction() != TripEvent.Action.CONNECTION_INFO_98) {
					mainTextFlow.addWordWrapForTextView(tripEvent.getLocation().getFullName(), locationName);
					locationName.setVisibility(View.GONE);				
				} else if (tripEvent.getLocation()!=null && tripEvent.getLocation().getName()!=null && tripEvent.getAction() != TripEvent.Action.ENTER_VEHICLE
						&& tripEvent.getAction() != TripEvent.Action.CONNECTION_INFO_98) {
					locationName.setVisibility(View.VISIBLE);
					locationName.setText(tripEvent.getLocation().getFullName());
				} else {
					locationName.setVisibility(View.GONE);
				}
			}
			{ // flat block just to avoid variable names being used further down as well!;
				// The braces only scope these locals; lineName here shadows the field, which is
				// why the field is written as this.lineName.
				final String lineName = tripEvent.getDisplayLineName();
				if (this.motIcon != null) {
					this.motIcon.setVisibility(View.GONE);
					// The mode icon needs both a non-empty display line name and a bitmap from the
					// line-icon lookup. Otherwise it stays hidden.
					if (lineName != null && lineName.length() > 0) {
						final Bitmap motIcon = ImageHelper.getLineIcon(getContext(), tripEvent.getLineName(), tripEvent.getLineIDFields(0), tripEvent.getMot());
						if (motIcon != null) {
							this.motIcon.setVisibility(VISIBLE);
							this.motIcon.setImageBitmap(motIcon);
						}
					}
				}
				// Cycling events never show a line name.
				if (this.lineName != null && !tripEvent.isCycle()) {
					if (AppConfig.getInstance().TripEvents_UseWordWrap && mainTextFlow != null) {
						mainTextFlow.addWordWrapForTextView(lineName, this.lineName);
						this.lineName.setVisibility(View.GONE);
					} else  {
						if (lineName != null && lineName.length() > 0) {
							this.lineName.setVisibility(View.VISIBLE);
							this.lineName.setText(lineName);
						} else {
							this.lineName.setVisibility(View.GONE);
						}
					}
				}
				boolean suppressDirection = false;
				// The direction is suppressed when the event's mode appears in the configured
				// list.
				if (AppConfig.getInstance().TripEvents_SuppressDirectionForMots != null) {
					for (int mot : AppConfig.getInstance().TripEvents_SuppressDirectionForMots) {
						if (tripEvent.getMot() == mot) {
							suppressDirection = true;
							break;
						}
					}
				}
				if (towardsLabel!=null) {
					if (tripEvent.getTowardsText() != null && tripEvent.getTowardsText().length() > 0 && !suppressDirection) {
						towardsLabel.setVisibility(View.VISIBLE);
						towardsLabel.setText(I18n.get("towards"));
					} else {
						towardsLabel.setVisibility(View.GONE);
					}
				}
				if (towards!=null) {
					if (tripEvent.getTowardsText() != null && tripEvent.getTowardsText().length() > 0 && !suppressDirection) {
						// Direction word wrap follows the departures word-wrap setting, not the
						// trip-events one used above.
						if (AppConfig.getInstance().Departures_UseWordWrap && mainTextFlow != null) {
							mainTextFlow.addWordWrapForTextView(tripEvent.getTowardsText(), towards);
							this.towards.setVisibility(View.GONE);							
						} else {
							towards.setVisibility(View.VISIBLE);
							towards.setText(tripEvent.getTowardsText());
						}
					} else {
						this.towards.setVisibility(View.GONE);
					}
				}
			}
			if (distance != null) {
				// The distance comes from the predecessor event, so a leg's distance appears on
				// the row that ends the leg.
				if (tripEvent.getPredecessor() != null && tripEvent.getPredecessor().getDistance() > 0) {
					this.distance.setVisibility(View.VISIBLE);
					String dist = generateDistanceString(tripEvent.getPredecessor());
					this.distance.setText(dist);
				} else {
					this.distance.setVisibility(View.GONE);
				}
			}
			if (realtimeIcon != null) {
				// The realtime icon branches are tried in order, and only the first match applies.
				// Standard mode shows the icon on any deviation. The mark modes show it on
				// monitored boarding events with an on-time or delayed image. Finally, modes
				// listed in the disclaimer map show the notify icon on deviation.
				if (time != -1 && this.displayType == TripEventDisplayType.STANDARD && tripEvent.getTime()>0 && tripEvent.getPlannedTime() != tripEvent.getTime() && tripEvent.isRealtimeMonitored()) {
					this.realtimeIcon.setVisibility(VISIBLE);
				} else if (this.displayType == TripEventDisplayType.ONLY_MARK_ONTIME_TRIPS && tripEvent.isRealtimeMonitored() 
						&& tripEvent.getPlannedTime() == tripEvent.getTime() && tripEvent.getAction()==TripEvent.Action.ENTER_VEHICLE) {
					// show icon on time
					this.realtimeIcon.setImageBitmap(ImageHelper.getBitmap(getContext(),"realtime_on_time"));
					this.realtimeIcon.setVisibility(VISIBLE);
				} else if (time != -1 && this.displayType == TripEventDisplayType.MARK_AND_COLOR_MONITORED_TRIPS 
						&& tripEvent.getAction()==TripEvent.Action.ENTER_VEHICLE && tripEvent.isRealtimeMonitored()) {
					// always show icon
					this.realtimeIcon.setVisibility(VISIBLE);
					if ((AppConfig.getInstance().Realtime_MarkEarlyDepsAsDelay && tripEvent.getLocation().getRealTime() != tripEvent.getLocation().getPlannedTime())
							|| tripEvent.getLocation().getRealTime() > tripEvent.getLocation().getPlannedTime()) {
						// show icon delayed
						this.realtimeIcon.setImageBitmap(ImageHelper.getBitmap(getContext(),"realtime_delayed"));
					} else {
						// show icon early deps as on time!
						this.realtimeIcon.setImageBitmap(ImageHelper.getBitmap(getContext(),"realtime_on_time"));
					}
				} else if (this.displayType == TripEventDisplayType.ONLY_MARK_MONITORED_TRIPS && tripEvent.isRealtimeMonitored() && tripEvent.getAction()==TripEvent.Action.ENTER_VEHICLE) {
					this.realtimeIcon.setVisibility(View.VISIBLE);
					this.realtimeIcon.setImageResource(R.drawable.realtime_notify);
				} else if (this.displayType == TripEventDisplayType.MARK_MONITORED_TRIPS_WITH_REAL_AND_PLANNED && tripEvent.isRealtimeMonitored() && tripEvent.getAction()==TripEvent.Action.ENTER_VEHICLE) {
					// always show icon
					this.realtimeIcon.setVisibility(VISIBLE);
					if (tripEvent.getLocation().getPlannedTime() != tripEvent.getLocation().getRealTime()) {
						// show icon delayed
						this.realtimeIcon.setImageBitmap(ImageHelper.getBitmap(getContext(),"realtime_delayed"));
					} else {
						// show icon on time
						this.realtimeIcon.setImageBitmap(ImageHelper.getBitmap(getContext(),"realtime_on_time"));
					}
				} else if (AppConfig.getInstance().Realtime_MOTDisclaimer.containsKey(tripEvent.getMot()) && time != -1 && tripEvent.getTime() > 0 && tripEvent.getPlannedTime() != tripEvent.getTime()) {
					realtimeIcon.setVisibility(View.VISIBLE);
					realtimeIcon.setImageResource(R.drawable.realtime_notify);
				} else {
					realtimeIcon.setVisibility(View.GONE);
				}
			}
			// The realtime text follows the same order of cases as the icon above, so icon and
			// text stay consistent for each display type.
			if (this.realtimeText != null) {
				if (time != -1 && this.displayType == TripEventDisplayType.STANDARD && tripEvent.getTime()>0 && tripEvent.getPlannedTime() != tripEvent.getTime() && tripEvent.isRealtimeMonitored()) {
					this.realtimeText.setVisibility(View.VISIBLE);
					String plannedTime = DateTimeHelper.getTimeString(tripEvent.getPlannedTime(), true, getContext().getString(R.string.timeformat));
					String plannedTimeText = I18n.get("PlannedTime");
					plannedTimeText = plannedTimeText + " " + plannedTime;
					this.realtimeText.setText(plannedTimeText);
				} else if (this.displayType == TripEventDisplayType.ONLY_MARK_ONTIME_TRIPS && tripEvent.isRealtimeMonitored() && tripEvent.getPlannedTime() == tripEvent.getTime()
						&& tripEvent.getAction()==TripEvent.Action.ENTER_VEHICLE) {
					// show on time notice
					this.realtimeText.setText(I18n.get("RealtimeNotifyOnTime"));
					this.realtimeText.setVisibility(View.VISIBLE);
				} else if (time != -1 && this.displayType == TripEventDisplayType.MARK_AND_COLOR_MONITORED_TRIPS && tripEvent.getAction()==TripEvent.Action.ENTER_VEHICLE && tripEvent.isRealtimeMonitored()) {
					// always show text
					this.realtimeText.setVisibility(View.VISIBLE);
					if ((AppConfig.getInstance().Realtime_MarkEarlyDepsAsDelay && tripEvent.getLocation().getRealTime() != tripEvent.getLocation().getPlannedTime())
							|| tripEvent.getLocation().getRealTime() > tripEvent.getLocation().getPlannedTime()) {
						// show text delayed
						String s = I18n.get("PlannedTimeNotifyTemplate");
						// The planned time is filled into the template, and the result is rendered
						// as HTML because the template may contain markup.
						s = s.replaceAll("<time>", DateTimeHelper.getTimeString(tripEvent.getLocation().getPlannedTime(), null));
						this.realtimeText.setTextColor(0xFFFF0000); // Red
						this.realtimeText.setText(Html.fromHtml(s));
					} else {
						// show notice on time
						String s = I18n.get("RealtimeNotifyOnTime");
						this.realtimeText.setTextColor(0xFF03A64F);
						this.realtimeText.setText(s);
					}		
				} else if (this.displayType == TripEventDisplayType.ONLY_MARK_MONITORED_TRIPS && tripEvent.isRealtimeMonitored() && tripEvent.getAction()==TripEvent.Action.ENTER_VEHICLE) {
					// always show text
					this.realtimeText.setVisibility(View.VISIBLE);
					this.realtimeText.setText(I18n.get("Realtime.IsMonitored"));
				} else if (this.displayType == TripEventDisplayType.MARK_MONITORED_TRIPS_WITH_REAL_AND_PLANNED && tripEvent.isRealtimeMonitored() && tripEvent.getAction()==TripEvent.Action.ENTER_VEHICLE) {
					// always show text
					this.realtimeText.setVisibility(View.VISIBLE);
					if (tripEvent.getLocation().getPlannedTime() != tripEvent.getLocation().getRealTime()) {
						// show planned time
						String plannedTime = DateTimeHelper.getTimeString(tripEvent.getLocation().getPlannedTime(), true, getContext().getString(R.string.timeformat));
						String plannedTimeText = I18n.get("PlannedTime");
						plannedTimeText = plannedTimeText + " " + plannedTime;
						this.realtimeText.setText(plannedTimeText);
					} else {
						// show on time
						this.realtimeText.setText(I18n.get("Realtime.IsMonitored"));
					}
				} else if (AppConfig.getInstance().Realtime_MOTDisclaimer.containsKey(tripEvent.getMot()) && time != -1 && tripEvent.getTime() > 0 && tripEvent.getPlannedTime() != tripEvent.getTime()) {
					realtimeText.setVisibility(View.VISIBLE);
					String key = AppConfig.getInstance().Realtime_MOTDisclaimer.get(tripEvent.getMot());
					realtimeText.setText(I18n.get(key));
				} else {
					realtimeText.setVisibility(View.GONE);
				}
			}
			if (realtimeDeparturesGroup != null) {
				refreshNextRealtimeDepartures();
			}
			if (communityIcon != null) {
				// The community icon and text appear together whenever the event has at least one
				// report.
				if (tripEvent.getReports() != null && tripEvent.getReports().size() > 0) {
					communityIcon.setVisibility(View.VISIBLE);
				} else {
					communityIcon.setVisibility(View.GONE);
				}		
			}
			if (communityText != null) {
				if (tripEvent.getReports() != null && tripEvent.getReports().size() > 0) {
					communityText.setVisibility(View.VISIBLE);
					// The generic warning is used only when no most-important report is available.
					// Otherwise the report's description is shown, followed on a new line by its
					// first referenced note when there is one.
					String s = I18n.get("CommunityReportsAvailableWarning");
					Report r = tripEvent.getMostImportantReport();
					if (r!=null) {
						s = r.getViewDescription();
						if (r.getReferencedNotes().size() != 0) s = s + "\n" + r.getReferencedNotes().get(0);
					}
					communityText.setText(s);
				} else {
					communityText.setVisibility(View.GONE);
				}		
			}
			if (notesIcon!= null) {
				// Only notes at or above the minimum alert priority count. Lower-priority notes
				// leave the icon hidden.
				if (Note.hasNotes(tripEvent.getNotes(), Note.MINIMUM_ALERT_PRIORITY)) {
					notesIcon.setVisibility(View.VISIBLE);
					Bitmap b = null;
					Note n = Note.getMostImportantNote(tripEvent.getNotes());
					// The icon is looked up in order: first one specific to the top note's
					// priority, then a generic disruption image, then the realtime notify image.
					if (n != null && n.getPriority() != null) b = ImageHelper.getBitmap(getContext(), "network_disruption_"+n.getPriority().toLowerCase());
					if (b == null) {
						b = ImageHelper.getBitmap(getContext(), "network_disruption");
						if (b == null) {
							b = ImageHelper.getBitmap(getContext(), "realtime_notify");
						}
					}
					notesIcon.setImageBitmap(b);
				} else {
					notesIcon.setVisibility(View.GONE);
				}		
			}
			if (notesText != null) {
				if (Note.hasNotes(tripEvent.getNotes(), Note.MINIMUM_ALERT_PRIORITY)) {
					notesText.setVisibility(View.VISIBLE);
					String s = I18n.get("HintsAvailableWarning");
					// Inline mode, set in setTripEvent, shows the header of the first alert note. The
					// header has HTML and CDATA remnants removed and is cut to 100 characters plus
					// "...".
					if (showNoteInline) {
						Note note = Note.getNotes(tripEvent.getNotes(), Note.MINIMUM_ALERT_PRIORITY).get(0);
						s = Html.fromHtml(note.getHeader()).toString().trim();
						s = s.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("<!\\[CDATA\\[","").replaceAll("\\]\\]>","").replaceAll("//","").replaceAll("&szlig;","\u00ef\u00bf\u00bd").replaceAll("<p>","");
						// The cut also applies at exactly 100 characters, so a 130-character
						// header becomes its first 100 characters plus "...", 103 in all.
						if (s.length() >= 100) {
							s = s.substring(0, 100) + "...";
						}
					}
					notesText.setText(s);
				} else {
					notesText.setVisibility(View.GONE);
				}		
			}
			if (this.propertyIconContainer != null) {
				// Icons are rebuilt from scratch on each refresh, so stale icons from an earlier
				// event never remain.
				this.propertyIconContainer.removeAllViews();
				for (final String property : this.propertiesToShowIconsFor) {
					if (this.getTripEvent().getAttributes().containsKey(property)) {
						String s = this.getTripEvent().getAttributes().get(property);
						// The icon name is the key and the value joined by an underscore, in lower
						// case. For key PROP and value A that gives "prop_a"; an empty value
						// leaves a trailing underscore, which is dropped to give "prop". Keys
						// without a matching bitmap add nothing.
						String iconName = property + "_" + s;
						iconName = iconName.toLowerCase();
						if (iconName.endsWith("_")) iconName = iconName.substring(0,iconName.length()-1);
						Bitmap b = ImageHelper.getBitmap(getContext(), iconName);
						if (b != null) {
							LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							param.gravity=Gravity.RIGHT;
							ImageView iv = new ImageView(getContext());
							iv.setLayoutParams(param);
							iv.setPadding(2, 2, 2, 2);
							iv.setImageBitmap(b);
							this.propertyIconContainer.addView(iv);
						}
					}
				}
				this.propertyIconContainer.postInvalidate();
			}
			if (bookingButton != null) {
				// The booking button carries the line icon on its left. Tapping it opens the
				// booking link with a view intent.
				if (tripEvent.getBookingInfo() != null) {
					bookingButton.setVisibility(VISIBLE);
					bookingButton.setText(I18n.get("BookingRequired"));
					final Bitmap motIcon = ImageHelper.getLineIcon(getContext(), tripEvent.getLineName(), tripEvent.getLineIDFields(0), tripEvent.getMot());
					BitmapDrawable bd = new BitmapDrawable(getResources(), motIcon);
				    bookingButton.setCompoundDrawablesWithIntrinsicBounds(bd, null, null, null);
				    bookingButton.requestLayout();
					bookingButton.setOnClickListener(new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tripEvent.getBookingInfo().getBookingLink()));
							getContext().startActivity(myIntent);
						}
					});
				} else {
					bookingButton.setVisibility(GONE);
				}
			}
			if (callForBookingButton != null) {
				callForBookingButton.setVisibility(GONE);
				// The call button starts hidden and appears only when config allows it and a
				// note's text contains a telephone number in one of the two matched shapes. Only
				// the first matching note is used.
				if (AppConfig.getInstance().TripEvents_ShowCallBookingLink && tripEvent.getNotes() != null) {
					for (int i=0; i<tripEvent.getNotes().size(); i++) {
						if (tripEvent.getNotes().get(i).getText().matches(".*Tel. 0.*/.*")|| tripEvent.getNotes().get(i).getText().matches(".*Tel. \\(0.*\\).*")) {
							String note = tripEvent.getNotes().get(i).getHeader();						
							// The number is read from the note's header, starting after "Tel. ".
							// Digits, slashes and spaces are kept, parentheses are skipped, and
							// the first other character ends it. "Tel. (0123) 45 67 info" yields
							// "0123 45 67 ".
							int index = note.indexOf("Tel. ")+5;
							note = tripEvent.getNotes().get(i).getHeader().substring(index);
							String phoneNr = "";
							for(int x=0; x<note.length(); x++){
								if (Character.isDigit(note.charAt(x)) || note.charAt(x)=='/' || note.charAt(x)==' ') {
									phoneNr += note.charAt(x);
								}
								else if (note.charAt(x)=='('||note.charAt(x)==')') {
									// parentheses are skipped
								} else {
									break;
								}
							}
							callForBookingButton.setVisibility(VISIBLE);
							callForBookingButton.setText(I18n.get("BookingRequiredPhone"));
							// When a phone option exists, the online button is relabeled so the
							// two booking routes are told apart.
							bookingButton.setText(I18n.get("BookingRequiredOnline"));
							final String phoneNrButton = phoneNr;
							callForBookingButton.setOnClickListener(new View.OnClickListener() {					
								@Override
								public void onClick(View v) {
									Intent call = new Intent(Intent.ACTION_DIAL);
								    call.setData(Uri.parse("tel:" + phoneNrButton));
								    getContext().startActivity(call);
								}
							});
							break;
						}
					}
				}
			}
			if (separator != null) {
				if (this.showSeparator) {
					separator.setVisibility(VISIBLE);
				} else {
					separator.setVisibility(GONE);
				}
			}
			// The customizer runs last, after all built-in visibilities and texts are set, so its
			// changes are not overwritten.
			if (customizer != null) {
				customizer.setTripEvent(tripEvent);
				customizer.setTripEventView(this);
				customizer.refreshView();
			}
			// Many visibilities may have changed, so a new layout pass is requested.
			requestLayout();
		}
	}

	private String generateDistanceString() {
		return generateDistanceString(tripEvent);
	}
	
	/**
	 * Formats a distance for the localized template. In the feet unit system the value is
	 * multiplied by 3.2808399 and divided by 5280, so 804.67 becomes 0.50 in two-decimal form;
	 * values below 0.01 show as 0.01. Otherwise whole numbers are used, so 1234.6 becomes "1235".
	 */
	private String generateDistanceString(TripEvent event) {
		double d = event.getDistance();
		String dist;
		DecimalFormat df = new DecimalFormat("0");
		if ("ft".equals(AppConfig.getInstance().App_UnitOfLength)) {
			d = d * 3.2808399;
			d = d / 5280;
			if (d < 0.01) d = 0.01;
			df = new DecimalFormat("0.00");
			dist = I18n.get("DistanceTemplateMiles");
			dist = dist.replaceAll("<distance>", df.format(d));
		} else {
			// When the length unit is feet the value is only divided by 5280, per the comment
			// below. A distance of zero or less leaves the placeholder empty.
			if (AppConfig.getInstance().I18n_LengthUnit.equals("ft")) {
				// distance is in miles!
				d = d / 5280;
				if (d < 0.01) d = 0.01;
				df = new DecimalFormat("0.00");
			}
			dist = I18n.get("DistanceTemplate");
			if (d > 0) {
				String distStr = df.format(d);
				dist = dist.replaceAll("<distance>", distStr);
			} else {
				dist = dist.replaceAll("<distance>", "");
			}
		}
		// The duration placeholder is filled from this view's own event, whichever event supplied
		// the distance.
		if (tripEvent.getDuration() > 0) {
			String dur = DateTimeHelper.getDurationString(tripEvent.getDuration(), false);
			dist = dist.replaceAll("<duration>", dur);
		} else {
			dist = dist.replaceAll("<duration>", "");
		}
		// Removing the placeholders can leave dangling separators. A template like "<distance>,
		// <duration>" with no duration becomes "120," after trimming, and one trailing or leading
		// comma is then stripped.
		dist = dist.trim();
		if (dist.endsWith(",")) dist = dist.substring(0, dist.length()-1);
		if (dist.startsWith(",")) dist = dist.substring(1);
		return dist;
	}
	
	/**
	 * Renders indoor navigation steps such as escalators, lifts, stairs and corridors. All
	 * standard time, line, realtime and note fields are hidden first. Then the action text and
	 * icon are built from the indoor type and the floor level of the successor event.
	 */
	private void refreshViewForIndoor() {
		String indoorType = tripEvent.getAttributes().get("INDOOR_TYPE");
		if (absoluteTime!=null) absoluteTime.setVisibility(View.GONE);
		if (relativeTime!=null) relativeTime.setVisibility(View.GONE);
		if (date!=null) date.setVisibility(View.GONE);
		if (delay!=null) delay.setVisibility(View.GONE);
		if (locationName!=null) locationName.setVisibility(View.GONE);
		if (priceText!=null) priceText.setVisibility(View.GONE);
		if (motIcon!=null) motIcon.setVisibility(View.GONE);
		if (lineName != null) lineName.setVisibility(View.GONE);
		if (towardsLabel!=null) towardsLabel.setVisibility(View.GONE);
		if (towards!=null) towards.setVisibility(View.GONE);
		if (distance != null) distance.setVisibility(View.GONE);
		if (realtimeDeparturesGroup != null) realtimeDeparturesGroup.setVisibility(GONE);
		if (realtimeIcon != null) realtimeIcon.setVisibility(View.GONE);
		if (realtimeText != null) realtimeText.setVisibility(View.GONE);
		if (communityIcon != null) communityIcon.setVisibility(View.GONE);		
		if (communityText != null) communityText.setVisibility(View.GONE);		
		if (notesIcon!= null) notesIcon.setVisibility(View.GONE);		
		if (notesText != null) notesText.setVisibility(View.GONE);		
		if (bookingButton != null) bookingButton.setVisibility(GONE);
		if (callForBookingButton != null) callForBookingButton.setVisibility(GONE);
		String location = tripEvent.getLocation().getName();
		// A copy of the location with no name is used for the text lookup, so ".WithLocation"
		// variants are never chosen here.
		TripEvent te = new TripEvent(tripEvent.getLocation().copy(), tripEvent.getAction());
		te.getLocation().setName(null);
		String action;
		if (tripEvent.getAttributes() != null && tripEvent.getAttributes().containsKey("META_BIKE_TRACK_TYPE") && tripEvent.getAttributes().get("META_BIKE_TRACK_TYPE").equals("WALK_BIKE")) {
			action = getActionName(tripEvent.getActionName(), 100, te);
		} else {
			action = getActionName(tripEvent.getActionName(), tripEvent.getMot(), te);
		}
		if (action.length()>0) action = action.substring(0,1).toLowerCase() + action.substring(1);
		if (indoorType.equals("ESCALATOR")) {
			// Escalator, lift and stairs steps need a successor to read the target level from. A
			// lower level means down; an equal or higher level means up. Going from level 0 to -1
			// gives the down text followed by " -1".
			int nextLevel = tripEvent.getSuccessor().getLocation().getLevel();
			if (actionIcon != null) {
				if (nextLevel < tripEvent.getLocation().getLevel()) {
					this.actionIcon.setImageBitmap(ImageHelper.getBitmap(getContext(), "escalator_down"));
				} else {
					this.actionIcon.setImageBitmap(ImageHelper.getBitmap(getContext(),"escalator_up"));
				}
				this.actionIcon.setVisibility(View.VISIBLE);
			}
			if (nextLevel < tripEvent.getLocation().getLevel()) {
				action = I18n.get("TripAction.ESCALATOR_DOWN")+" "+nextLevel;
			} else {
				action = I18n.get("TripAction.ESCALATOR_UP")+" "+nextLevel;
			}
		} else if (indoorType.equals("LIFT") || indoorType.equals("ELEVATOR")) {
			int nextLevel = tripEvent.getSuccessor().getLocation().getLevel();
			if (nextLevel < tripEvent.getLocation().getLevel()) {
				if (actionIcon != null) {
					this.actionIcon.setImageBitmap(ImageHelper.getBitmap(getContext(), "lift_down"));
					this.actionIcon.setVisibility(View.VISIBLE);
				}
				action = I18n.get("TripAction.LIFT_DOWN")+" "+nextLevel;
			} else {
				if (actionIcon != null) {
					this.actionIcon.setImageBitmap(ImageHelper.getBitmap(getContext(),"lift_up"));
					this.actionIcon.setVisibility(View.VISIBLE);
				}
				action = I18n.get("TripAction.LIFT_UP")+" "+nextLevel;
			}
		} else if (indoorType.equals("BUILDING_WAY")) {
			action = I18n.get("TripAction.BUILDING_WAY")+" "+action;
		} else if (indoorType.equals("STAIRS")) {
			int nextLevel = tripEvent.getSuccessor().getLocation().getLevel();
			if (actionIcon != null) {
				if (nextLevel < tripEvent.getLocation().getLevel()) {
					this.actionIcon.setImageBitmap(ImageHelper.getBitmap(getContext(), "stairs_down"));
				} else {
					this.actionIcon.setImageBitmap(ImageHelper.getBitmap(getContext(),"stairs_up"));
				}
				this.actionIcon.setVisibility(View.VISIBLE);
			}
			if (nextLevel < tripEvent.getLocation().getLevel()) {
				action = I18n.get("TripAction.STAIRS_DOWN")+" "+nextLevel;
			} else {
				action = I18n.get("TripAction.STAIRS_UP")+" "+nextLevel;
			}
		} else if (indoorType.equals("TRAFFICLIGHT")) {
			// Traffic lights use the full lookup with the real location, then append the location
			// name and capitalize the first letter.
			action = getActionName(tripEvent.getActionName(), tripEvent.getMot(), tripEvent)+" "+location;
			action = action.substring(0,1).toUpperCase() + action.substring(1);
		} else if (indoorType.equals("PLATFORM_WAY")) {
			action = I18n.get("TripAction.PLATFORM_WAY")+" "+action;
		} else {
			if (action.length()>0) action = action.substring(0,1).toUpperCase() + action.substring(1);
			if (this.actionName!=null) this.actionName.setText(action);
		}
		// The action text always ends up in the flow layout, when there is one; the plain action
		// view is hidden either way.
		if (actionName != null && action!=null) {
			if (mainTextFlow != null) mainTextFlow.addWordWrapForTextView(action, actionName);
			actionName.setVisibility(View.GONE);
		}
		// Unlike the standard path, a missing distance does not hide the view here; it was already
		// hidden at the start of this method.
		if (this.distance != null && tripEvent.getPredecessor() != null && tripEvent.getPredecessor().getDistance()!=0) {
			this.distance.setVisibility(View.VISIBLE);
			String dist = generateDistanceString(tripEvent.getPredecessor());
			this.distance.setText(dist);
		}
		// Only the first sign is shown. A sign with an image URL gets a generic image hint and a
		// 24 dp icon loaded asynchronously; otherwise its text fills the pattern and a built-in
		// sign icon is used.
		if (tripEvent.getSigns().size() > 0) {
			Sign sign = tripEvent.getSigns().get(0);
			if (notesText != null) {
				notesText.setVisibility(View.VISIBLE);
				if (sign.getUrl() != null && sign.getUrl().length() > 0) {
					String s = I18n.get("TurnInstruction.FollowSignImagePattern");
					notesText.setText(s);
				} else {
					String s = I18n.get("TurnInstruction.FollowSignPattern");
					s = s.replaceAll("<sign>", sign.getText());
					notesText.setText(s);
				}
			}
			if (notesIcon != null) {
				if (sign.getUrl() != null && sign.getUrl().length() > 0) {
					int dp = UIHelper.convertDpToPixelAsInt(24, getContext());
					notesIcon.getLayoutParams().height = dp;
					notesIcon.getLayoutParams().width = dp;
					notesIcon.requestLayout();
					UIHelper.loadBitmapAsynchronously(notesIcon, sign.getUrl());
				} else {
					notesIcon.setImageResource(R.drawable.sign);
				}
				notesIcon.setVisibility(View.VISIBLE);
			}
		}
		if (this.propertyIconContainer != null) {
			this.propertyIconContainer.removeAllViews();
			for (final String property : this.propertiesToShowIconsFor) {
				if (this.getTripEvent().getAttributes().containsKey(property)) {
					String s = this.getTripEvent().getAttributes().get(property);
					String iconName = property + "_" + s;
					iconName = iconName.toLowerCase();
					if (iconName.endsWith("_")) iconName = iconName.substring(0,iconName.length()-1);
					Bitmap b = ImageHelper.getBitmap(getContext(), iconName);
					if (b != null) {
						LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						param.gravity=Gravity.RIGHT;
						ImageView iv = new ImageView(getContext());
						iv.setLayoutParams(param);
						iv.setPadding(2, 2, 2, 2);
						iv.setImageBitmap(b);
						this.propertyIconContainer.addView(iv);
					}
				}
			}
			this.propertyIconContainer.postInvalidate();
		}
		if (separator != null) {
			if (this.showSeparator) {
				separator.setVisibility(VISIBLE);
			} else {
				separator.setVisibility(GONE);
			}
		}

		if (customizer != null) {
			customizer.setTripEvent(tripEvent);
			customizer.refreshView();
		}
		requestLayout();
	}

	public void setAbsoluteTime(TextView absoluteTime) {
		this.absoluteTime = absoluteTime;
	}

	/**
	 * Shows the given bitmap and makes the icon visible, which does nothing when the layout has no
	 * action icon view.
	 */
	public void setActionIcon(Bitmap actionIcon) {
		if (this.actionIcon != null) {
			this.actionIcon.setVisibility(View.VISIBLE);
			this.actionIcon.setImageBitmap(actionIcon);
		}
	}

	public void setActionIcon(ImageView actionIcon) {
		this.actionIcon = actionIcon;
	}

	public void setActionName(TextView actionName) {
		this.actionName = actionName;
	}

	/**
	 * Sets the flag without redrawing, unlike setChildEventsShown.
	 */
	public void setAreChildEventsShown(boolean areChildEventsShown) {
		this.areChildEventsShown = areChildEventsShown;
	}

	public void setBookingButton(Button bookingButton) {
		this.bookingButton = bookingButton;
	}

	public void setCallForBookingButton(Button callForBookingButton) {
		this.callForBookingButton = callForBookingButton;
	}

	public void setChildEventsShown(boolean b) {
		this.areChildEventsShown = b;
		refreshView();
	}

	public void setClosestToUser(boolean isClosestToUser) {
		this.isClosestToUser = isClosestToUser;
	}

	public void setCommunityIcon(ImageView communityIcon) {
		this.communityIcon = communityIcon;
	}

	public void setCommunityText(TextView communityText) {
		this.communityText = communityText;
	}

	public void setCustomizer(TripEventViewCustomizer customizer) {
		this.customizer = customizer;
	}

	public void setDate(TextView date) {
		this.date = date;
	}

	public void setDelay(TextView delay) {
		this.delay = delay;
	}

	public void setDisplayType(TripEventDisplayType displayType) {
		this.displayType = displayType;
	}

	public void setDistance(TextView distance) {
		this.distance = distance;
	}

	/**
	 * Plain setter without a redraw; setIsFirstTripEvent sets the same flag and redraws.
	 */
	public void setFirstTripEvent(boolean isFirstTripEvent) {
		this.isFirstTripEvent = isFirstTripEvent;
	}

	public void setIsFirstTripEvent(boolean b) {
		this.isFirstTripEvent = b;
		refreshView();
	}

	public void setIsLastTripEvent(boolean b) {
		this.isLastTripEvent = b;
		refreshView();
	}

	public void setIsMajorEvent(boolean b) {
		this.isMajorEvent = b;
		refreshView();
	}

	/**
	 * Plain setter without a redraw; setIsLastTripEvent sets the same flag and redraws.
	 */
	public void setLastTripEvent(boolean isLastTripEvent) {
		this.isLastTripEvent = isLastTripEvent;
	}

	public void setLineName(TextView lineName) {
		this.lineName = lineName;
	}

	public void setLocationName(TextView locationName) {
		this.locationName = locationName;
	}

	public void setMainTextFlow(FlowLayout mainTextFlow) {
		this.mainTextFlow = mainTextFlow;
	}

	/**
	 * Plain setter without a redraw; setIsMajorEvent sets the same flag and redraws.
	 */
	public void setMajorEvent(boolean isMajorEvent) {
		this.isMajorEvent = isMajorEvent;
	}

	public void setMotIcon(ImageView motIcon) {
		this.motIcon = motIcon;
	}

	public void setNotesIcon(ImageView notesIcon) {
		this.notesIcon = notesIcon;
	}

	public void setNotesText(TextView notesText) {
		this.notesText = notesText;
	}

	public void setPriceText(TextView priceText) {
		this.priceText = priceText;
	}

	/**
	 * Stores the progress without redrawing; setProgressOfTripEvent stores it and redraws.
	 */
	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setProgressIndicator(ProgressIndicatorVertical progressIndicator) {
		this.progressIndicator = progressIndicator;
	}

	public void setProgressOfTripEvent(int i) {
		progress = i;
		refreshView();
	}

	public void setPropertyIconContainer(LinearLayout propertyIconContainer) {
		this.propertyIconContainer = propertyIconContainer;
	}

	public void setRealtimeDeparturesGroup(
			LinearLayout realtimeDeparturesGroup) {
		this.realtimeDeparturesGroup = realtimeDeparturesGroup;
	}

	public void setRealtimeDeparturesIcon(ImageView realtimeDeparturesIcon) {
		this.realtimeDeparturesIcon = realtimeDeparturesIcon;
	}

	public void setRealtimeDeparturesLabel(TextView realtimeDeparturesLabel) {
		this.realtimeDeparturesLabel = realtimeDeparturesLabel;
	}

	public void setRealtimeDeparturesText(TextView realtimeDeparturesText) {
		this.realtimeDeparturesText = realtimeDeparturesText;
	}

	public void setRealtimeIcon(ImageView realtimeIcon) {
		this.realtimeIcon = realtimeIcon;
	}

	public void setRealtimeText(TextView realtimeText) {
		this.realtimeText = realtimeText;
	}

	public void setRelativeTime(TextView relativeTime) {
		this.relativeTime = relativeTime;
	}

	public void setSeparator(ImageView separator) {
		this.separator = separator;
	}

	public void setShowNoteInline(boolean showNoteInline) {
		this.showNoteInline = showNoteInline;
	}

	public void setShowSeparator(boolean b) {
		this.showSeparator = b;
		refreshView();
	}

	public void setTowards(TextView towards) {
		this.towards = towards;
	}

	public void setTowardsLabel(TextView towardsLabel) {
		this.towardsLabel = towardsLabel;
	}

	/**
	 * Binds an event and redraws. Inline note mode is reset and then enabled only for exactly one
	 * alert-level note without links, and only when config does not force the more-information
	 * option. The customizer is taken from config and given this view before the first refresh
	 * uses it.
	 */
	public void setTripEvent(TripEvent tripEvent) {
		this.tripEvent = tripEvent;
		this.showNoteInline = false;
		customizer = AppConfig.getInstance().TripEventView_Customizer;
		if (customizer != null) customizer.setTripEventView(this);
		ArrayList<Note> notes = Note.getNotes(this.tripEvent.getNotes(), Note.MINIMUM_ALERT_PRIORITY);
		if (notes != null && notes.size() == 1) {
			Note note = notes.get(0);
			if (note.getLinks().size() == 0 && !AppConfig.getInstance().TripEvents_Always_Show_MoreInformation_Option) {
				this.showNoteInline = true;
			}
		}
		setActionIconFromAction(this.getContext(), this);
		refreshView();
	}

	/**
	 * Each value matches one config string mapped in init, and STANDARD is used when the config
	 * string is null.
	 */
	public enum TripEventDisplayType {DELAY_ONLY, DELAY_ONLY_COLORED, MARK_AND_COLOR_MONITORED_TRIPS, ONLY_MARK_MONITORED_TRIPS, STANDARD, MARK_MONITORED_TRIPS_WITH_REAL_AND_PLANNED, ONLY_MARK_ONTIME_TRIPS}
}
