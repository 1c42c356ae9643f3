/*
 * A sidebar tile that shows upcoming trips from the current location to a saved home or work
 * address. The address and tile label are read from app preferences; the address is stored as XML
 * and turned into an Odv. refreshData shows a waiting text and asks TripHelper for trips;
 * onNewTrip collects each result, and onTripRequestFinished renders the collected list on the main
 * thread. When no destination is stored, the tile shows a prompt to choose one, and a missing
 * location replaces its content with a notice.
 */
package com.ixvatro.MdvCompanion.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.content.TripHelper;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.profile.serializer.EFAXmlSerializer;
import com.ixvatro.efa.ui.tiles.TileView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class TripTileView extends TileView implements TripHelper.TripListenerListener {

    public static String TYPE_WORK = "Work";
    public static String TYPE_HOME = "Home";

    public static String TRIPS_FOR_TYPE = "TRIPS_FOR_TYPE";
    private Odv destination = null;
    /**
     * Constructors that take attributes keep this default, so only the type-taking constructor can
     * create a work tile; it sets the type before init, which reads it.
     */
    private String type = TYPE_HOME;
    private TextView error;
    private TripHelper tripHelper;

    private LinearLayout containerLayout;
    private TextView titleText;
    /**
     * Filled by onNewTrip and emptied in refreshData's posted runnable; SidebarTilesView hands
     * this same list over when the tile is tapped.
     */
    private final ArrayList<Trip> trips = new ArrayList<Trip>();
    /**
     * Posts to the main looper, so view changes from the trip callbacks run on the main thread
     * whatever thread calls them.
     */
    private Handler handler = new Handler(Looper.getMainLooper());



    public TripTileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TripTileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TripTileView(Context context,String type) {
        super(context);
        this.type = type;
        init();
    }

    /**
     * A type equal to "Work", ignoring case, reads "WorkAddress"; any other type reads
     * "HomeAddress". An empty or missing preference leaves destination null, which refreshData,
     * noCurrentLocation and refreshView all check.
     */
    private void resetAddressAndLabel(){
        String s = ProfileManager.getInstance().getAppPreference(TYPE_WORK.equalsIgnoreCase(type)?"WorkAddress":"HomeAddress","");
        destination = new Odv();
        if (s != null && s.length() > 0) {
            EFAXmlSerializer serializer = new EFAXmlSerializer();
            final XmlElement xml = XmlElement.fromXmlString(s.getBytes(), Xml.Encoding.UTF_8);
            serializer.fromXml(xml, destination);
        }
        else{
            destination = null;
        }

        if(titleText != null){
            if(TYPE_HOME.equalsIgnoreCase(type)){
                String home = getResources().getString(R.string.tile_view_home);
                titleText.setText(ProfileManager.getInstance().getAppPreference("HomeTileLabel",home));
            }
            else {
                String work = getResources().getString(R.string.tile_view_work);
                titleText.setText(ProfileManager.getInstance().getAppPreference("WorkTileLabel",work));
            }
        }
    }

    /**
     * The error TextView is created once and reused each time a request returns no trips.
     * resetAddressAndLabel must run before refreshView, because refreshView decides from the
     * destination whether to show the choose-destination prompt.
     */
    private void init(){
        error = new TextView(getContext());
        error.setPadding(5,5,5,5);
        error.setText(I18n.get("Error_NoTrips.Header"));
        error.setTextColor(getResources().getColor(R.color.tile_view_content_text_color));

        tripHelper = new TripHelper(getContext(),this);
        // The TripHelper reports to this tile through onNewTrip and onTripRequestFinished.
        tripHelper.setDoNotShowTripsBeforeCalcTime(true);

        this.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.tile_view_basic, null);
        this.addView(v);

        containerLayout = (LinearLayout)v.findViewById(R.id.container);
        titleText = (TextView)v.findViewById(R.id.title);

        resetAddressAndLabel();

        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                TripTileView.this.onBeingClicked();
            }
        };
        this.setOnClickListener(clickListener);
        this.refreshView();
    }

    @Override
    public void onBeingClicked() {
        if(this.destination != null) {

        }
        super.onBeingClicked();
    }

    @Override
    public void onNewTrip(Trip trip) {
        this.trips.add(trip);
    }

    @Override
    public void onTripError(int errorCode) {

    }

    /**
     * Rebuilds the container from the collected trips. Exactly one trip shows a footpath distance
     * plus a planned duration, and its arrival field is hidden. Two or more trips show at most
     * three rows, each with the minutes until realtime departure and the realtime arrival time. No
     * trips shows the shared error text.
     */
    @Override
    public void onTripRequestFinished(int errorCode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
               LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
               containerLayout.removeAllViews();
               if(trips.size() == 1){
                   Trip trip = trips.get(0);
                   View v = inflater.inflate(R.layout.tile_view_trip_row_layout, null);
                   // Planned duration clamped at zero, for example departure 08:00 and arrival
                   // 08:25 gives 1,500,000 ms, shown as 25' or (25') unless the just-numbers
                   // format is configured.
                   long duration = trip.getPlannedArrivalStamp()-trip.getPlannedDepartureStamp();
                   if(duration < 0){
                       duration = 0;
                   }

                   TextView departureText = (TextView)v.findViewById(R.id.departure_in_minutes);
                   StringBuilder sb2 = new StringBuilder();
                   sb2.append(I18n.get("Footpath"));
                   sb2.append(": ");
                   sb2.append((int) trip.getITDistance());
                   sb2.append(" m, ");
                   if(AppConfig.getInstance().TripView_ShowDurationWithJustNumbers) {
                       String durationText = DateTimeHelper.getDurationStringJustNumbers(duration);
                       sb2.append(durationText);
                   }
                   else {
                       // toMinutes truncates, so 89 seconds shows as 1'.
                       String durationText = TimeUnit.MILLISECONDS.toMinutes(duration) + "'";
                       if(AppConfig.getInstance().TripView_ShowDurationParenthesis) {
                           sb2.append("(" + durationText + ")");
                       }
                       else{
                           sb2.append(durationText);
                       }
                   }
                   departureText.setText(sb2.toString());
                   departureText.setMaxLines(2);

                   TextView arrivalText = (TextView)v.findViewById(R.id.arrival_time);
                   arrivalText.setVisibility(GONE);

                   containerLayout.addView(v);
               }
               else if(trips.size()>1){
                   // Four trips are requested in refreshData, but only the first three are shown.
                   for (int i = 0; i < trips.size() && i < 3; ++i) {
                       Trip trip = trips.get(i);
                       View v = inflater.inflate(R.layout.tile_view_trip_row_layout, null);
                       // Time left until the realtime departure, clamped at zero so a departure
                       // that has already passed shows 0'.
                       long duration = trip.getRealtimeDepartureStamp()-DateTimeHelper.now();
                       if(duration < 0){
                           duration = 0;
                       }

                       TextView departureText = (TextView)v.findViewById(R.id.departure_in_minutes);
                       departureText.setText(getResources().getString(R.string.trip_tile_in) + " " + TimeUnit.MILLISECONDS.toMinutes(duration) + "'");

                       TextView arrivalText = (TextView)v.findViewById(R.id.arrival_time);
                       arrivalText.setText(getResources().getString(R.string.trip_tile_arrival) + " " +  DateTimeHelper.getTimeString(trip.getRealtimeArrivalStamp(),null));

                       containerLayout.addView(v);
                   }
               }
               else{
                   // This works for the reused error view because removeAllViews above detaches it
                   // from the previous render first.
                   containerLayout.addView(error);
               }
               containerLayout.postInvalidateDelayed(500);
               containerLayout.requestLayout();
            }
        });
    }

    @Override
    public void onSidebarClosed() {

        super.onSidebarClosed();
    }

    @Override
    public void onSidebarOpened() {
        super.onSidebarOpened();
        // the destination may have been chosen in the settings since
        this.resetAddressAndLabel();
        this.refreshData();
    }

    @Override
    public void resetMainData() {
        super.resetMainData();

        this.resetAddressAndLabel();
        this.refreshData();
    }

    /**
     * Without a destination nothing happens. Without a current location with valid coordinates
     * only the waiting text is shown and no request is made, so the tile stays on "PleaseWait"
     * until a later refresh or a no-location call replaces it.
     */
    @Override
    public void refreshData() {
        if(this.destination != null){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    containerLayout.removeAllViews();
                    trips.clear();

                    TextView tv = new TextView(getContext());
                    tv.setPadding(5,5,5,5);
                    tv.setSingleLine();
                    tv.setEllipsize(TextUtils.TruncateAt.END);
                    tv.setText(I18n.get("PleaseWait"));
                    tv.setTextColor(getResources().getColor(R.color.tile_view_content_text_color));
                    containerLayout.addView(tv);
                }
            });

            Odv current = GlobalDataManager.getInstance().getCurrentOdv();
            if(current != null && current.hasValidCoordinates()){
                // Requests up to four trips leaving from now, from the current location to the
                // stored destination; results come back through onNewTrip and
                // onTripRequestFinished.
                tripHelper.requestTrips(current,this.destination,null, DateTimeHelper.now(),false,4);
            }
        }
    }

    @Override
    public void noCurrentLocation() {
        super.noCurrentLocation();
        if(this.destination != null){
            post(new Runnable() {
                @Override
                public void run() {
                    containerLayout.removeAllViews();
                    TextView tv = new TextView(getContext());
                    tv.setPadding(5,5,5,5);
                    tv.setText(R.string.current_location_cannot_be_found_short);
                    tv.setTextColor(getResources().getColor(R.color.tile_view_content_text_color));
                    containerLayout.addView(tv);
                }
            });

        }
    }

    @Override
    protected void showSettingsDialog() {
    }

    /**
     * Only the missing-destination state is drawn here; trip content comes from
     * onTripRequestFinished.
     */
    @Override
    protected void refreshView() {
        if(this.destination == null){
            post(new Runnable() {
                @Override
                public void run() {
                    containerLayout.removeAllViews();
                    TextView tv = new TextView(getContext());
                    tv.setPadding(5,5,5,5);
                    tv.setText(R.string.please_choose_a_destination);
                    tv.setTextColor(getResources().getColor(R.color.tile_view_content_text_color));
                    containerLayout.addView(tv);
                }
            });
        }
    }

    public Odv getDestinationAddress() {
        return destination;
    }

    /**
     * Returns the field itself, not a copy, so a later refreshData clears the same list.
     */
    public ArrayList<Trip> getTrips() {
        return trips;
    }
}
