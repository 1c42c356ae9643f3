/*
 * Shows the "board this vehicle" step of a guided trip. setExpanded(true) builds one of two
 * bodies: in text mode, a scrollable list filled from a departure request for the event's stop;
 * otherwise, a map with the current trip and a vehicle layer. It then adds Yes/No confirmation
 * buttons and registers for MainLoop heartbeats, and setExpanded(false) unregisters. Departures
 * arrive through onContentUpdate, are deduplicated against the departures list and appended to the
 * list on the UI thread. In text mode each timerUpdate clears and requests them again. The No
 * button opens a four-choice dialog whose entries map to controller observer callbacks.
 */
package com.ixvatro.common.hermes.ui.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.layer.VehicleLocationLayer;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.http.departure.DepartureRequest;
import com.ixvatro.efa.ui.views.departure.DepartureView;
import com.ixvatro.efa.ui.views.trip.TripEventView;

import java.util.ArrayList;
import java.util.List;

public class HermesEnterVehicleView extends HermesPublicTransportView implements  MainLoop.HeartbeatListener, IHttpListener,LiveUpdateListener {

	private ScrollView stopScrollView;
	private LinearLayout stopSequenceList;
	/**
	 * Holds one entry per row currently in stopSequenceList. requestUpcomingStopsList clears both
	 * together, so the duplicate check in onContentUpdate always matches what is shown.
	 */
	private final ArrayList<Departure> departures = new ArrayList<Departure>();
	protected Route route;
	private final List<HermesTripEvent> passingThroughStops;

	/**
	 * create an hermes-instruction-view for the given enter-vehicle event
	 * 
	 * @param context
	 * @param event  the logical event
	 * @param r  the route
	 */
	public HermesEnterVehicleView(Context context,HermesTripEvent event, Route r) {
		super(context, event);

		route = r;
		passingThroughStops = event.getChilds();
	}


	protected void addManualConfirmation(){
		if (isExpanded()){
			String label = I18n.get("HERMES.ManualConfirmation.Enter.Label");
			// The label text carries a "<line>" placeholder, which is replaced by the event's long
			// line name.
			label = label.replaceAll("<line>", hermesTripEvent.getTripEvent().getLongLineName());
			getManualConfirmationView().setLabel(label);
			getManualConfirmationView().setNoButton(null, null);
			getManualConfirmationView().setNoButton(I18n.get("HERMES.ManualConfirmation.No"), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
				    showManualControlMoreDialog();
				}
			});
			getManualConfirmationView().setYesButton(I18n.get("HERMES.ManualConfirmation.Yes"), new View.OnClickListener() {				
				@Override
				public void onClick(View view) {
					if (getHermesControllerObserver() != null)
						getHermesControllerObserver().onJumpToNextTripEvent(true);
				}
			});
		}
	}
	protected void showManualControlMoreDialog(){
				    
	    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
	    builder.setTitle(I18n.get("HERMES.ManualConfirmation.More.Title"));
	    // Item order fixes the indices used in onClick. 0 (missed vehicle) recalculates from the
	    // current position. 1 (different line) reports a wrong line at this event's location. 2
	    // (go back) returns to the previous event. 3 (quit) aborts navigation with false.
	    final CharSequence[] items = {	
                                      I18n.get("HERMES.ManualConfirmation.More.MissedVehicle"), 
                                      I18n.get("HERMES.ManualConfirmation.More.DifferentLine"), 
                                      I18n.get("HERMES.ManualConfirmation.More.GoBack"), 
                                      I18n.get("HERMES.ManualConfirmation.More.Quit"),};
	    builder.setItems(items, 	    		
	    		new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0){
						if (getHermesControllerObserver() != null)
							getHermesControllerObserver().onRecalculateFromCurrentPosition();
					}
					else if (which == 1){
						if (getHermesControllerObserver() != null)
							getHermesControllerObserver().onUserEnteredWrongLine(getHermesTripEvent().getTripEvent().getLocation());


						
					} else if (which == 2){
						if (getHermesControllerObserver() != null)
							getHermesControllerObserver().onJumpToPreviousTripEvent(true);
					}
					else if (which == 3){
						if (getHermesControllerObserver() != null)
							getHermesControllerObserver().onUserAbortsNavigation(false);
					}	
				}
			});

	    AlertDialog alertDialog = builder.create();
	    alertDialog.show();	
	}
	/**
	 * Picks one of two map back ends by useNewMap. Each gets a Runnable that centres on the event
	 * location at the configured interchange zoom; the osmdroid path casts the coordinates to int,
	 * dropping any fraction. Returns the id of whichever map view was created.
	 */
	private int addMapView(){
		if (!useNewMap)
			createMap(new Runnable() {		
				@Override
				public void run() {
					getMapView().setMapConfiguration(getMapConfig());
					getMapView().setViewport(hermesTripEvent.getTripEvent().getLocation(),AppConfig.getInstance().Map_DefaultZoomlevelInterchangePublicTransport);
				}
			},0);
		else	{
			Runnable setDefaultPosition = new Runnable() {		
				@Override
				public void run() {

					setMapViewport((int)hermesTripEvent.getTripEvent().getLocation().getCoordX(), (int) hermesTripEvent.getTripEvent().getLocation().getCoordY(),
							AppConfig.getInstance().Map_DefaultZoomlevelInterchangePublicTransport);
				}
			};
			createOsmdroidMap(setDefaultPosition,0,false);
		}
		
		addCurrentTripToMap();
		
		// The Line is built from the event's line id and name so the vehicle layer is tied to the
		// line to be boarded.
		Line line = new Line();
		line.setFromEfaID(hermesTripEvent.getTripEvent().getLineID());
		line.setName(hermesTripEvent.getTripEvent().getLineName());
				
		VehicleLocationLayer veloc = new VehicleLocationLayer(getContext(),getMapConfig(), R.style.TooltipView, false, line, null, null);
		veloc.setMyMapView(getMapView());

		// The vehicle layer is created in both branches but added as a layer only to the legacy
		// map.
		if (!useNewMap)
			getMapView().addLayer(veloc);

		return !useNewMap ? getMapView().getId(): getOsmDroidMapView().getId();
	}
	
	private int addStopSequenceView(){
		//container for all events
		RelativeLayout.LayoutParams scrollViewParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		// The id comes from findUnusedId on the container so it cannot clash with its other
		// children. Adding at index 0 places the scroll view first in the container's child order.
		stopScrollView = new ScrollView(getContext());
		stopScrollView.setLayoutParams(scrollViewParams);
		stopScrollView.setId(UIHelper.findUnusedId(containerLayout));

		RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		
		stopSequenceList = new LinearLayout(getContext());

		stopSequenceList.setLayoutParams(listParams);
		stopSequenceList.setOrientation(LinearLayout.VERTICAL);
		
		stopScrollView.addView(stopSequenceList);
		
		containerLayout.addView(stopScrollView,0);
		
		// This guard avoids calling get() on an empty child list. Otherwise the list scrolls to
		// the child at the current child index.
		if (hermesTripEvent.getChilds().size() > 0){
			scrollListToTripEvent(hermesTripEvent.getChilds().get(getCurrentChildEventIndex()).getTripEvent());
		}

    	return stopScrollView.getId();
	}
	
	@Override
	public void currentTripEvent(HermesTripEvent current) {
		super.currentTripEvent(current);
		
		// Children are matched by identity (==), not equals. A match always records the index.
		// Only when expanded in text mode does it also scroll and return at once; otherwise the
		// loop goes on, so a later identical child would overwrite the index.
		for (int i = 0; i < hermesTripEvent.getChilds().size(); i++){
			HermesTripEvent turnEvent = hermesTripEvent.getChilds().get(i);
			if (current == turnEvent){
				setCurrentChildEventIndex(i);
				
				if (isExpanded() && getViewMode() == HermesViewMode.TEXT){
					scrollListToTripEvent(current.getTripEvent());
					return;
				}
			}
		}
	}

	@Override
	public void newCurrentPosition(Odv currentPosition) {
	}
	
	@Override
	public void onAborted(HttpRequest request) {
		hidePleaseWait();			
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
			//nothing
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
		//nothing to do		
	}

	@Override
	public void onContentUpdate(Object source, Object newContent) {
		// Content of any other type is ignored. The wait indicator is hidden as soon as any
		// Departure arrives.
		if (newContent instanceof Departure) {
			hidePleaseWait();
			Departure dep = (Departure)newContent;
			
			// Live updates can deliver a departure that is already listed. An equals match returns
			// early, so each departure gets at most one row.
			for (Departure d: departures)
				if (d.equals(dep))
					return;
			
			departures.add(dep);
			
			final DepartureView dv = new DepartureView(getContext());
			dv.setDeparture(dep);
			
			//highlight the current departure
			TripEvent te = hermesTripEvent.getTripEvent();
			// A row is highlighted only when the planned departure time equals the event's planned
			// time under == and the line names are equal. For example, a departure planned for the
			// same instant on the same line is highlighted, while the same line one run later is
			// not.
			if (dep.getPlannedDepartureTime() == te.getPlannedTime() &&
				dep.getLineName().equals(te.getLineName())){	
				dv.setBackgroundResource(R.drawable.current_turn_instruction_background);
			}

		
			// The row insertion is posted, so it runs on the view's UI thread whatever thread
			// delivered the update.
			post (new Runnable(){

				@Override
				public void run() {
					stopSequenceList.addView(dv);
					stopSequenceList.invalidate();				
				}				
				});
		} 
	}

	@Override
	public void onHeartbeat(long sinceLastHeartbeat) {
		//nothing to do

	}

	
	@Override
	public void onResponseReceived(HttpRequest request) {
		hidePleaseWait();	
	}

	
	@Override
	public void refreshView(long timestamp) {
		
		long prevTimeStamp = timestamp;
		// When collapsed with a previous event, the start point becomes the observer's estimate of
		// when that event ends. getHermesControllerObserver is not null-checked here.
		if (!isExpanded()){ 
			if (getPreviousTripEvent() != null){
				prevTimeStamp = getHermesControllerObserver().getEstimatedPreviousEventFinishTime();
			}
		}
		// A non-positive estimate is treated as "no estimate", so the duration falls back to the
		// given timestamp.
		if (prevTimeStamp <= 0)
			prevTimeStamp = timestamp;


		if (isExpanded()){
			String detailText;
			String durStr = DateTimeHelper.getDurationString(prevTimeStamp, hermesTripEvent.getTripEvent().getTime(), false);
			// When the duration string equals the localised "Now", the detail shows "<1" plus the
			// localised minutes word. Otherwise it shows the "HERMES.DurationNor" text followed by
			// the duration.
			if (durStr.equals(I18n.get("Now")))
				detailText = "<1" + " " + I18n.get("Duration.Minutes");
			else
				detailText = I18n.get("HERMES.DurationNor") + " " + durStr;
			eventHeader.setDetailText(detailText);
			updateEventHeader();
		} 

	}


	protected void requestUpcomingStopsList(){
		showPleaseWait(null);
		
		// Both the cache and the rows are cleared before the request, so a new round of responses
		// rebuilds the list without duplicates.
		departures.clear();
		stopSequenceList.removeAllViews();

		Odv dep = hermesTripEvent.getTripEvent().getLocation(); 
		// This view acts as both the HTTP listener and the live listener. The wait indicator is
		// hidden on a response, on abort, or on the first Departure content.
		DepartureRequest departureRequest = new DepartureRequest(dep, this);
		departureRequest.setLiveListener(this);
		// Asks for at most 10 departures at the event's location, with platform accuracy enabled.
		departureRequest.getAdditionalParameters().put("limit", "10");
		departureRequest.setUsePlatformAccuracy(true);
        departureRequest.start();
		
	}

	private void scrollListToTripEvent(TripEvent event){
		
		// Only TripEventView rows are considered; rows of any other type are skipped.
		LinearLayout ll = (LinearLayout)stopScrollView.getChildAt(0);
		for (int i = 0; i < ll.getChildCount(); i++){
			View row = ll.getChildAt(i);
			if (!(row instanceof TripEventView))
				continue;
			final TripEventView tev = (TripEventView) row;
			final TripEvent search = event;
			// Each check is posted so it runs after pending layout, when getTop gives the row's
			// laid-out position. The matched row (by identity) is scrolled to and highlighted, and
			// every other row loses its background.
			stopScrollView.post(new Runnable() {
				
				@Override
				public void run() {
					if (tev.getTripEvent() == search){
						int y = tev.getTop();					
						stopScrollView.smoothScrollTo(0, y);
						tev.setBackgroundResource(R.drawable.current_turn_instruction_background);
					}
					else
						tev.setBackgroundDrawable(null);
				}
			});

			tev.requestLayout();
		}

	}

	@Override
	public void setExpanded(boolean timeUpdate) {
		super.setExpanded(timeUpdate);

		// The current views are removed first, so repeated expand calls rebuild the body instead
		// of adding a second map or list.
		removeCurrentViews();
		
		if (timeUpdate){
			if (getViewMode() == HermesViewMode.TEXT){
				addStopSequenceView();
				requestUpcomingStopsList();	
			}
			else
			{
				addMapView();
			}
			
			additionalInformationHeader.setAdditionalMenuText(I18n.get("HERMES.ENTER_VEHICLE.AdditionalMenuName"));

			addManualConfirmation();
			
			// Heartbeat registration lasts only while expanded; the else branch removes it again.
			MainLoop.getInstance().addListener(this);
		}
		else
		MainLoop.getInstance().removeListener(this);
		
		// refreshView runs on both branches, so the duration text is current right after the state
		// change.
		refreshView(System.currentTimeMillis());
		
		setVisibility(VISIBLE);
		
	}

	@Override
	public void timerUpdate(long timestamp) {
		super.timerUpdate(timestamp);
		// The request is posted to the UI thread. stopSequenceList is null until
		// addStopSequenceView has run once, and that null check prevents requestUpcomingStopsList
		// from touching a missing list.
		post(new Runnable() {			
			@Override
			public void run() {
				if (getViewMode() == HermesViewMode.TEXT && stopSequenceList != null)
					requestUpcomingStopsList();				
			}
		});
	}

	@Override
	protected void updateEventHeader(){
		super.updateEventHeader();
	}



}
