/*
 * A dashboard tile that shows upcoming trips from the device's current location to a stored home
 * address, plus a settings dialog for choosing that address. init loads the home address from XML
 * kept in private shared preferences, builds placeholder rows and the TripHelper, and inflates the
 * layout. Each heartbeat checks nextUpdate; when it is due, the heartbeat shows a wait message and
 * asks TripHelper for trips. onNewTrip collects the trips, and onTripRequestFinished renders them
 * on the UI thread. In the settings dialog, typing moves between a history list and delayed
 * suggestion lookups. Tapping a suggested OdvView stores it as home and starts a new trip query
 * right away.
 */
package com.ixvatro.efa.ui.tiles;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.ExtendedEditText;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.content.OdvSuggestHelper;
import com.ixvatro.efa.content.TripHelper;
import com.ixvatro.efa.profile.FavoriteOdv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.profile.serializer.EFAXmlSerializer;
import com.ixvatro.efa.ui.views.odv.OdvListAdapter;
import com.ixvatro.efa.ui.views.odv.OdvView;

import java.util.ArrayList;

public class BringMeHomeTileView extends TileView implements TripHelper.TripListenerListener,OdvSuggestHelper.OdvSuggestListener {
	private SharedPreferences prefs;
	private Odv home = null;
	/**
	 * Prefix of the preferences file name, giving "BringMeHomeTileView_1_Preferences".
	 */
	private final String UUID = "BringMeHomeTileView_1";
	private final ArrayList<Trip> trips;
	private TextView error;
	/**
	 * Time, in DateTimeHelper.now() units, before which a heartbeat does nothing. It starts at 0,
	 * so the first heartbeat with a home address set queries at once.
	 */
	private long nextUpdate;
	private LinearLayout content;
	private AlertDialog settingsDialog;
	private TripHelper tripHelper;
	private LinearLayout editModeLayer;
	private OdvListAdapter odvSuggestListAdapter;
	protected Handler odvSuggestHandler = new Handler();
	private final OdvSuggestHelper odvSuggest = new OdvSuggestHelper(this);
	protected static final String STATE_POINT_HISTORY = "STATE_POINT_HISTORY";
	protected static final String STATE_POINT_INPUT = "STATE_POINT_INPUT";
	/**
	 * STATE_POINT_HISTORY shows recently used places while the input is empty. STATE_POINT_INPUT
	 * shows suggestion results while text is present.
	 */
	protected String state = STATE_POINT_HISTORY;
	/**
	 * These placeholder rows are shared instances, so adapter.remove can find and drop them by
	 * identity.
	 */
	private Odv pleaseWaitOdv;
	private Odv errorOdv;
	public BringMeHomeTileView(Context context) {
		super(context);		
		this.trips = new ArrayList<Trip>();
		init();
	}

	public BringMeHomeTileView(Context context, AttributeSet attrs) {
		super(context, attrs);		
		this.trips = new ArrayList<Trip>();
		init();
	}

	public BringMeHomeTileView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
		this.trips = new ArrayList<Trip>();
		init();
	}
	
	@TargetApi(11)
	private void afterTextChanged(final ExtendedEditText textInput) {
		
		Runnable odvSuggestRunnable = new Runnable() {
			@Override
			public void run() {						
				odvSuggestListAdapter.clear();
				odvSuggestListAdapter.add(pleaseWaitOdv);
				String searchText = textInput.getText().toString();
				odvSuggest.requestMatches(searchText);
			}
		};
		
		// Drops any lookup still queued from earlier input.
		odvSuggestHandler.removeCallbacksAndMessages(null);
		
		String text = textInput.getText().toString();
		
		// state input is only allowed if the state history is current
		if (state.equals(STATE_POINT_HISTORY) && text.length()>0) {
			state = STATE_POINT_INPUT;	
			
			odvSuggestListAdapter.clear();
		}
		
		if (state.equals(STATE_POINT_INPUT) && text.length()>0) {							
			odvSuggestHandler.postDelayed(odvSuggestRunnable,500);
		}		
		else if (text.length()<=0) {
			// Clearing the input returns to the history list and drops any pending lookup, which
			// was removed above.
			state = STATE_POINT_HISTORY;			
						
			odvSuggestListAdapter.clear();
			odvSuggestListAdapter.addAll(ProfileManager.getInstance().getLastOdvs());
			textInput.requestFocus(); 							
		}	
	}
	
	public void closeSoftKeyboard() {
		// Hiding the keyboard is best effort, and any exception is ignored.
		try {
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
		      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
		}
		catch(Exception e) {}
	}

	public Odv getHomeAddress() {
		return home;
	}

	public ArrayList<Trip> getTrips() {
		return trips;
	}

	protected void init() {
		// Starts as an empty Odv that the stored XML fills in. With no stored data it becomes
		// null, which means no home address is set.
		home = new Odv();
		
		prefs = getContext().getSharedPreferences(UUID+"_Preferences", Context.MODE_PRIVATE);
		String data = prefs.getString("HomeAddress","");
		if (data!=null && data.length()>0) {
			EFAXmlSerializer serializer = new EFAXmlSerializer();
			XmlElement xml = XmlElement.fromXmlString(data.getBytes());
			serializer.fromXml(xml,home);
		}
		else {
			home = null;
		}
		
		pleaseWaitOdv = new FavoriteOdv();
		pleaseWaitOdv.setName(I18n.get("LookingForMatches"));
		pleaseWaitOdv.setIcon(ImageHelper.getBitmap(getContext().getApplicationContext(),"please_wait_24"));
		errorOdv = new Odv();
		errorOdv.setName("");
		errorOdv.setIcon(ImageHelper.getBitmap(getContext().getApplicationContext(),"error_notify_small"));
		
		error = new TextView(getContext());
		error.setPadding(5, 5, 5, 5);
		error.setText(I18n.get("Error_NoTrips.Header"));

		error.setTextColor(getResources().getColor(
				R.color.corporate_identity_text_color));

		tripHelper = new TripHelper(getContext(),this);
		tripHelper.setDoNotShowTripsBeforeCalcTime(true);
		
		removeAllViews();
		
		
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout must contain both ids looked up below. The click listeners are set on content
		// and editModeLayer without a null check.
		View v = inflater.inflate(R.layout.tile_view_bring_me_home, null);
		addView(v);

		int resID = getResources().getIdentifier(
				"bring_me_home_tile_scroll_content", "id",
				getContext().getPackageName());
		if (resID > 0) {
			content = (LinearLayout) v.findViewById(resID);
		}

		resID = getResources().getIdentifier("tile_edit_mode_layer", "id",
				getContext().getPackageName());
		if (resID > 0) {
			editModeLayer = (LinearLayout) v.findViewById(resID);
		}
		
		OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBeingClicked();
			}
		};
		
		editModeLayer.setOnClickListener(clickListener);
		content.setOnClickListener(clickListener);

		refreshView();
		
	}

	@Override
	public void onClick(View v) {
		// Suggestion rows are OdvViews because the adapter's row click listener is this tile, so a
		// tap on a row picks the home address.
		if (v instanceof OdvView) {
			OdvView ov = (OdvView)v;
			setHomeAddress(ov.getOdv());
			closeSoftKeyboard();		
			refreshView();
			
			if (settingsDialog!=null) { 
				settingsDialog.dismiss();				
			}
		}
		
		super.onClick(v);
	}

	@Override
	public void onHeartbeat(long sinceLastHeartbeat) {
		long now = DateTimeHelper.now();
		
		// For example, at now = 100000 with nextUpdate = 0, trips are requested and nextUpdate
		// becomes 160000. Without a valid current position the next try is 5000 later instead.
		if (home!=null && (now>nextUpdate)) {
			// post runs the clearing on the UI thread. It also empties trips, so the next
			// request's results start from an empty list.
			post(new Runnable() {
				@Override
				public void run() {
					content.removeAllViews();
					BringMeHomeTileView.this.trips.clear();					
					
					TextView tv = new TextView(getContext());
					tv.setPadding(5, 5, 5, 5);
					tv.setSingleLine();
					tv.setEllipsize(TextUtils.TruncateAt.END);
					tv.setText(I18n.get("PleaseWait"));
					tv.setTextColor(getResources().getColor(R.color.corporate_identity_text_color));
							
					content.addView(tv);
				}
			});
			
			Odv current = GlobalDataManager.getInstance().getCurrentOdv();
			if (current!=null && current.hasValidCoordinates()) {
				// The current position is the origin, home is the destination, and the departure
				// time is now.
				tripHelper.requestTrips(current, home, null,DateTimeHelper.now(), false, 4);
				nextUpdate = 60000L + now; // reload after one minute
			}
			else {
				nextUpdate = DateTimeHelper.now() + 5000; //try again in five seconds	
			}
		}
	}

	@Override
	public void onNewTrip(Trip trip) {
		// Trips only collect here. They are shown when onTripRequestFinished runs.
		trips.add(trip);
	}

	@Override
	public void onTripError(int error) {
		content.addView(this.error);
	}

	@Override
	public void onTripRequestFinished(int error) {	
		post(new Runnable() {
			@Override
			public void run() {				
				content.removeAllViews();
				
				TextView tv = new TextView(getContext());
				tv.setPadding(5, 5, 5, 5);
				
				
				
				tv.setText(Html.fromHtml("<b>"+I18n.get("BringMeHomeTile.Label")+"</b>"));
				tv.setTextColor(getResources().getColor(R.color.corporate_identity_text_color));
						
				content.addView(tv);
				
				if (trips.size()>0) {
					for (int i=0;i<trips.size();i++) {
						Trip trip = trips.get(i);
						
						tv = new TextView(getContext());
						tv.setPadding(5, 5, 5, 5);
						tv.setSingleLine();
						tv.setEllipsize(TextUtils.TruncateAt.END);
						
						tv.setTextColor(getResources().getColor(R.color.corporate_identity_text_color));
						
						// Real-time arrival minus real-time departure. For example, stamps 30
						// minutes apart give a 30-minute duration string.
						long duration = trip.getRealtimeArrivalStamp() - trip.getRealtimeDepartureStamp();
						
						tv.setText(I18n.get("Departure")+ " " 
								+ DateTimeHelper.getTimeString(trip.getRealtimeDepartureStamp(), null) + 
								" ("+DateTimeHelper.getDurationString(duration, false)+")");
						
						
						content.addView(tv);
					}
				}
				else {
					// The shared error view can be added again because content.removeAllViews()
					// above detached it.
					content.addView(BringMeHomeTileView.this.error);
				}
			}
		});
		
	}

	@Override
	protected void refreshView() {
		
		if (isEditModeEnabled()) {			
			editModeLayer.setVisibility(VISIBLE);
		}
		else {
			editModeLayer.setVisibility(GONE);
		}
		
		// With an address set, nothing is drawn here; the next heartbeat fills content.
		if (home==null) {
			post(new Runnable() {
				@Override
				public void run() {
					content.removeAllViews();
					TextView tv = new TextView(getContext());
					tv.setPadding(5, 5, 5, 5);
					tv.setText(I18n.get("BringMeHomeTile.NoHomeAddressSet"));
					tv.setTextColor(getResources().getColor(
							R.color.corporate_identity_text_color));
					content.addView(tv);
				}
			});
		}
		
	}

	protected void setHomeAddress(Odv odv) {
		// The address is stored as an XML element named "home" under the HomeAddress key, the same
		// key init reads. commit writes it synchronously.
		this.home = odv;
		
		EFAXmlSerializer serializer = new EFAXmlSerializer();
		XmlElement xml = serializer.toXml(odv, "home");
		prefs.edit().putString("HomeAddress",xml.toString()).commit();
		
		// Zero keeps now > nextUpdate true, so this onHeartbeat call queries for the new address
		// right away.
		nextUpdate = 0;
		onHeartbeat(0);
	}

	@Override
	protected void showSettingsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.tile_view_bring_me_home_settings, null);
		builder.setView(v);
				
		builder.setTitle(I18n.get("BringMeHomeTile.Label"));
	
		TextView homeLabel = (TextView)v.findViewById(R.id.home_address_label);
		
		// Shows the current home address, if any, above the input field.
		if (home!=null) {
			homeLabel.setVisibility(VISIBLE);
			homeLabel.setText(I18n.get("CurrentlySetValue")+": " + home.getFullNameWithoutPlatform());
		}
		else {
			homeLabel.setVisibility(GONE);
		}
		
		final ExtendedEditText textInput = (ExtendedEditText)v.findViewById(R.id.odv_text_input);		

		textInput.addTextChangedListener(new TextWatcher() {					
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Nothing to do here			
			}
			
			@Override public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Nothing to do here
			}
			
			@Override
			public void afterTextChanged(Editable s) {					
				BringMeHomeTileView.this.afterTextChanged(textInput);
			}
		});
		
		
		ListView odvList = (ListView)v.findViewById(R.id.odv_list);
		odvList.setCacheColorHint(0);
		
		odvList.setOnTouchListener(new OnTouchListener() {			
			// Returning false leaves scrolling and row clicks to the ListView's normal handling.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// true: event becomes consumed
				// false: event is not consumed
				return false;
			}
		});
		
		// Each dialog gets a new adapter seeded with recently used places, which matches the
		// history state.
		odvSuggestListAdapter = new OdvListAdapter(getContext().getApplicationContext());
		
		// Row clicks reach onClick, which stores the chosen place and dismisses settingsDialog.
		odvSuggestListAdapter.setViewOnClickListener(this);
		odvSuggestListAdapter.addAll(ProfileManager.getInstance().getLastOdvs());
		
		odvList.setAdapter(odvSuggestListAdapter);
		
		builder.setCancelable(true); 
		// Both cancel paths clear settingsDialog, so a later row click does not dismiss a closed
		// dialog.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				settingsDialog = null;
			}
		});
		
		builder.setNegativeButton(I18n.get("Cancel"), new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				settingsDialog = null;								
			}
		});
		
		settingsDialog = builder.create();
		settingsDialog.show();

	}

	@Override
	public void onOdvSuggestError(String searchString, String errorText) {
		odvSuggestListAdapter.add(errorOdv);									
	}

	@Override
	public void onOdvSuggestFinished() {
		// The wait row is removed. If no match arrived, the error row is shown as a no-result
		// marker.
		odvSuggestListAdapter.remove(pleaseWaitOdv);
		if (odvSuggestListAdapter.getCount()==0) {
			odvSuggestListAdapter.add(errorOdv);				
		}				
	}

	@Override
	public void onOdvSuggestNewMatch(String searchString, final Odv odv) {				
		// Each match is added on the UI thread and first removes both placeholder rows, so results
		// replace the wait or error row.
		post(new Runnable() {
			@Override
			public void run() {
				odvSuggestListAdapter.remove(pleaseWaitOdv);
				odvSuggestListAdapter.remove(errorOdv);
				odvSuggestListAdapter.add(odv);
			}
		});		
	}
}
