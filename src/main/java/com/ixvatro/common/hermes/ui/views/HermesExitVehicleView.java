/*
 * Shows the leg of a public-transport trip where the rider stays on board until the exit stop.
 * When expanded, it shows either a scrolling list of the intermediate stops plus the exit stop
 * (TEXT mode) or a map with the route and stop markers (MAP mode). refreshView updates the
 * remaining-time header on each tick, and in MAP mode it calls checkToStartInterpolationMode. That
 * method decides whether a background thread should estimate the vehicle's position from scheduled
 * stop times while GPS is poor, and newCurrentPosition stops that thread once a fix lies near the
 * route. The UI thread and the worker share isInterpolationActive and interpolationThread, which
 * the worker polls once a second.
 */
package com.ixvatro.common.hermes.ui.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.ui.views.trip.TripEventView;
import com.ixvatro.efa.util.MathHelper;
import com.ixvatro.efa.util.TwoReturnValues;

import java.util.Calendar;
import java.util.List;

import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.util.GeoPoint;

public class HermesExitVehicleView extends HermesPublicTransportView {

	/**
	 * When true, the exit stop is counted with the intermediate stops, so three child stops are
	 * shown as "4 stops".
	 */
	boolean displayExitStopInPassingThroughView = true;

	/**
	 * Built by addPassedStopsView, so it stays null until TEXT mode has been expanded; refreshView
	 * checks for that before updating progress.
	 */
	private LinearLayout passedStopsList;

	private ScrollView passedStopsScrollView;
	/**
	 * Cleared by checkToStartInterpolationMode, by newCurrentPosition on a good fix near the
	 * route, or by the worker itself on arrival; the worker loop reads it once per second.
	 */
	protected boolean isInterpolationActive = false;
	/**
	 * Each new worker compares itself with this field, so assigning a newer thread makes any older
	 * loop exit on its next pass even if the flag stays true.
	 */
	private volatile Thread interpolationThread;

	/**
	 * Runs on its own thread, started by checkToStartInterpolationMode, and estimates the vehicle
	 * position from the schedule while no usable GPS fix exists. It runs until
	 * isInterpolationActive becomes false or a newer interpolation thread replaces it.
	 */
	protected Runnable interpolateVehiclePosition = new Runnable() {

		// The marker on the new map; each tick removes and re-creates it, so this reference always
		// points at the marker currently on the map.
		Marker vehicleMarker = null;
		Odv vehicle = null;

		@Override
		public void run() {

			// A fresh Odv is created on every run, so a restarted worker never reuses the previous
			// run's point.
			vehicle = new Odv();
			vehicle.setIcon(ImageHelper.getBitmap(getContext(), "blue_arrow"));
			if(!useNewMap) {
			getMapView().setStructuralLevel(0);
			getMapLevelControls().setLevel(0);
			getPointLayer().addPoint(vehicle, false);
			}
			else{
			getOsmDroidMapView().setStructuralLevel(0);
			vehicleMarker = getOsmDroidMapView().addPoint(vehicle, 4); // adds new marker for vehicle position
			}
			// set a initial viewport
			int initX = (int) hermesTripEvent.getTripEvent().getLocation().getCoordX();
			int initY = (int) hermesTripEvent.getTripEvent().getLocation().getCoordY();
			int initZ = AppConfig.getInstance().Map_DefaultZoomlevelInterchangePublicTransport;
			setMapViewport(initX,initY,initZ);

			// Ends when the flag is cleared or when this thread is no longer the registered
			// worker, whichever comes first.
			while (isInterpolationActive && Thread.currentThread() == interpolationThread) {

				long now = DateTimeHelper.now();

				boolean found = true;
				// Default segment: from the previous trip event to the first child stop, or to the
				// exit stop itself when there are no children.
				HermesTripEvent event1 = getPreviousTripEvent();
				HermesTripEvent event2;

				if(getHermesTripEvent().getChilds().size() > 0)
					event2 = getHermesTripEvent().getChilds().get(0);
				else
					event2 = getHermesTripEvent();

				// A first child with no valid time cannot bound a segment, so the exit stop is
				// used as the segment end instead.
				if (event2.getTripEvent().getTime()<=0) {
					event2 = getHermesTripEvent();
				}

				// check time intervals
				if (event2.getTripEvent().getTime() > 0 && now > event2.getTripEvent().getTime()) {
					// Once the first child's time has passed, this searches the children from
					// index 1 for the first stop still in the future and takes its predecessor as
					// the start. With children at 10:00, 10:03 and 10:06 and now at 10:04, the
					// segment is 10:03 to 10:06.
					found = false;
					for (int i=1; i<getHermesTripEvent().getChilds().size(); i++) {
						HermesTripEvent te = getHermesTripEvent().getChilds().get(i);
						if (te.getTripEvent().getTime() > now) {
							event2 = te;
							event1 = getHermesTripEvent().getChilds().get(i-1);
							found = true;
							break;
						}
					}
				}

				// If every child time has passed, the segment becomes the last child to the exit
				// stop, or starts without a first stop when there are no children. The flag marks
				// this case so the loop can stop on arrival.
				boolean approachingDestination = false;
				// if the has been not found, we probably approach destination or already are at destination
				if (found==false) {
					// we should be approaching our destination now
					event2 = getHermesTripEvent();
					if(getHermesTripEvent().getChilds().size() > 0)
						event1 = getHermesTripEvent().getChilds().get(getHermesTripEvent().getChilds().size() - 1);
					else
						event1 = null;
					found = true;
					approachingDestination = true;
				}

				if (found) {

					// interchange is between two events
					long prevTime = event1 != null ? event1.getTripEvent().getTime() : now-(60*1000);
					// A missing start event is treated as a segment that began one minute ago.
					long thisTime = event2 != null ? event2.getTripEvent().getTime() : now;

					long dur = thisTime - prevTime;
					long durSinceStart = (now-prevTime);

					// The fraction of the segment already travelled. Start 10:03, end 10:06 and
					// now 10:04:30 give 90 s / 180 s = 0.5. It is negative when now is before the
					// start time.
					float percentage = (1.0f*durSinceStart)/dur;

					// get the routepoint closest to the impending stops
					RoutePoint rp1 = event1 != null ? route.getClosestPointTo((float) event1.getTripEvent().getLocation().getCoordX(), (float) event1.getTripEvent().getLocation().getCoordY()) : route.getPoint(0);
					// Both stops are snapped to their nearest route points so the position can
					// follow the route geometry between them. A missing start falls back to the
					// first route point.
					RoutePoint rp2 = event2 != null ? route.getClosestPointTo((float) event2.getTripEvent().getLocation().getCoordX(), (float) event2.getTripEvent().getLocation().getCoordY()) : route.getPoint(route.getNumRoutePoints()-1);

					// accomodate for discrepancies
					if (percentage>1) percentage = 1;

					// get the route points between rp1 and rp2 following the route
					TwoReturnValues<Odv, Float> ret = route.getRoutePointBetween(rp1, rp2, percentage);

					// Because percentage was clamped to 1 above, the arrival branch below is
					// reached only when the route lookup returned null.
					if (percentage >= 0 && ret != null) {
						// Calculate position as reported by the map matching algorithm
						Odv odv = ret.firstValue;
						// The route's facing angle is later negated for the marker rotation.
						float facingAngle = ret.secondValue.floatValue();

						// update position only if it has a value (should always be)
						if (odv!=null && odv.hasValidCoordinates()) {
							vehicle.setCoords(odv.getCoordX(), odv.getCoordY());
						}

						// position map
						if(useNewMap){
						// The zoom passed to setMapViewport is the current osmdroid zoom level
						// minus 3.
						int x = (int) vehicle.getCoordX();
						int y = (int) vehicle.getCoordY();
						int z;
							if(useNewMap)
								z = getOsmDroidMapView().getZoomLevel() -3;
							else
								z = getMapView().getZoomlevel();

							// reset marker
							post(new Runnable() {
								@Override
								public void run() {
									// This runs on the worker thread, so marker changes are posted
									// to the UI thread. The old marker is swapped for a new one
									// carrying the latest rotation and position.
									getOsmDroidMapView().removePoint(vehicleMarker); // remove old vehicle marker
									vehicleMarker  = getOsmDroidMapView().addPoint(vehicle, 4); // add new vehicle marker

									vehicleMarker.setRotation(-facingAngle);
									vehicleMarker.setPosition(new GeoPoint(y, x, true));
								}
							});
							setMapViewport(x, y, z);
						}
						else{
						// The old map only recentres on the vehicle; no marker is moved here.
						getMapView().setViewport((int) vehicle.getCoordX(), (int) vehicle.getCoordY());
						}

					} else if(percentage>=1){
								// interchange is arrived!
								double x = getHermesTripEvent().getTripEvent().getLocation().getCoordX();
								// The arrival branch centres the map on the exit stop.
								double y = getHermesTripEvent().getTripEvent().getLocation().getCoordY();
								int z;
								if(useNewMap)
									z = getOsmDroidMapView().getZoomLevel() -3;
								else
									z = getMapView().getZoomlevel();
								if(useNewMap)
									setMapViewport(x,y,z);
								else
									getMapView().setViewport(x, y, z);
							}
							else{
								// We're before the first event
								double x = getPreviousTripEvent() != null ? getPreviousTripEvent().getTripEvent().getLocation().getCoordX() : getHermesTripEvent().getTripEvent().getLocation().getCoordX();
								// Before the segment starts, the map centres on the previous
								// event's stop, or on the exit stop if there is no previous event.
								double y = getPreviousTripEvent() != null ? getPreviousTripEvent().getTripEvent().getLocation().getCoordY() : getHermesTripEvent().getTripEvent().getLocation().getCoordY();
								int z;
								if(useNewMap)
									z = getOsmDroidMapView().getZoomLevel() -3;
								else
									z = getMapView().getZoomlevel();
								if(useNewMap)
									setMapViewport(x, y, z);
								else
									getMapView().setViewport(x, y, z);
							}

					// If destination was found, exit the loop

					if (approachingDestination && percentage >= 1) {
						// Stops the loop only after the final segment is complete, so the vehicle
						// keeps moving until it reaches the exit stop.
						isInterpolationActive = false;
					}

				}


				// wait 1000 ms
				try { Thread.sleep(1000); } catch (InterruptedException e) {}
			} // end while (main processing loop)
			// The marker cleanup runs on this thread after the loop ends. A replacement worker
			// joins this thread first, so the removal finishes before a new marker is added.
			if(useNewMap && vehicleMarker != null && getOsmDroidMapView()!= null)
			getOsmDroidMapView().removePoint(vehicleMarker);

		} // end run()
	};

	private final List<HermesTripEvent> passingThroughStops;

	protected Route route;

	TextView numberOfStopsView;

	/**
	 * Keeps the event's child list as the intermediate stops. The stop-count label is created only
	 * when at least one child exists, so numberOfStopsView can be null.
	 */
	public HermesExitVehicleView(Context context, HermesTripEvent currentEvent, Route route) {
		super(context, currentEvent);
		passingThroughStops = currentEvent.getChilds();
		this.route = route;


		if (passingThroughStops.size() > 0) {
			numberOfStopsView = new TextView(this.getContext());
			numberOfStopsView.setId(UIHelper.findUnusedId(containerLayout));
			// For example, 3 children with the flag set give 4.
			int numberOfStops = displayExitStopInPassingThroughView ? passingThroughStops.size() + 1 : passingThroughStops.size();
			numberOfStopsView.setText(" " + String.valueOf(numberOfStops) + " " + this.getContext().getString(R.string.stops));
			numberOfStopsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, locationFontSize);
			numberOfStopsView.setTextColor(locationColor);
			numberOfStopsView.setSingleLine(true);
			numberOfStopsView.setEllipsize(TextUtils.TruncateAt.END);
			numberOfStopsView.setGravity(Gravity.CENTER_VERTICAL);
			numberOfStopsView.setPadding(viewPadding, 0, viewPadding, 0);
			containerLayout.addView(numberOfStopsView);
		}

		// Right-aligns the stop-count label in the container.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		if (numberOfStopsView != null) {
			numberOfStopsView.setLayoutParams(params);
		}

		if (numberOfStopsView != null) {
			params.addRule(RelativeLayout.LEFT_OF, numberOfStopsView.getId());
		}


		// Colours the label red only when debugging is enabled, so its bounds are visible.
		if(HERMES_DEBUGGING_ENABLED) {
			if (numberOfStopsView != null) numberOfStopsView.setBackgroundColor(Color.RED);
		}
	}

	/**
	 * Fills the confirmation prompt only while expanded. The exit location is put into the label,
	 * "Yes" asks the controller to advance to the next trip event, and "No" opens the dialog with
	 * further choices.
	 */
	protected void addManualConfirmation() {
		if (isExpanded()) {
			String label = I18n.get("HERMES.ManualConfirmation.Exit.Label");
			label = label.replaceAll("<location>", hermesTripEvent.getTripEvent().getLocationText());
			getManualConfirmationView().setLabel(label);
			getManualConfirmationView().setNoButton(I18n.get("HERMES.ManualConfirmation.No"), new OnClickListener() {
				@Override
				public void onClick(View v) {
					showManualControlMoreDialog();
				}
			});
			getManualConfirmationView().setYesButton(I18n.get("HERMES.ManualConfirmation.Yes"), new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getHermesControllerObserver() != null)
						getHermesControllerObserver().onJumpToNextTripEvent(true);
				}
			});
		}
	}
	/**
	 * Offers three choices whose list order must match the which indexes handled below: 0
	 * recalculates from the vehicle, 1 steps back to the previous event, 2 aborts navigation.
	 */
	protected void showManualControlMoreDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(I18n.get("HERMES.ManualConfirmation.More.Title"));
		CharSequence[] items = { I18n.get("HERMES.ManualConfirmation.More.ForgotToExit"), I18n.get("HERMES.ManualConfirmation.More.GoBack"), I18n.get("HERMES.ManualConfirmation.More.Quit") };
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					if (getHermesControllerObserver() != null)
						getHermesControllerObserver().onRecalculateFromVehicle(getHermesTripEvent().getTripEvent().getPartialTripIndex());
				} else if (which == 1) {
					if (getHermesControllerObserver() != null)
						getHermesControllerObserver().onJumpToPreviousTripEvent(true);
				} else if (which == 2) {
					if (getHermesControllerObserver() != null)
						getHermesControllerObserver().onUserAbortsNavigation(false);
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * Centres on the previous trip event, or on this event when there is no previous one.
	 * On the new map the viewport prefers a valid current GPS position over that stop.
	 */
	private int addMapView() {
		HermesTripEvent prev = getPreviousTripEvent();
		if (prev == null) prev = hermesTripEvent;
		final int x = (int) prev.getTripEvent().getLocation().getCoordX();
		final int y = (int) prev.getTripEvent().getLocation().getCoordY();
		final int z = AppConfig.getInstance().Map_DefaultZoomlevelInterchangePublicTransport;
		if(!useNewMap)
			createMap(new Runnable() {
				@Override
				public void run() {
					getMapView().setMapConfiguration(getMapConfig());
					getMapView().setViewport(x, y, z);
				}
			},0);
		else
		{
			Runnable setDefaultPosition = new Runnable() {
				@Override
				public void run() {
					Odv currentPosition = null;
					if(getPositionOverlay() != null)
						currentPosition = getPositionOverlay().getCurrentPosition();
					if(currentPosition != null && currentPosition.hasValidCoordinates())
						setMapViewport( currentPosition.getCoordX(), currentPosition.getCoordY(), z);
					else
						setMapViewport( x, y, z);
				}
			};
			if(!createOsmdroidMap(setDefaultPosition,0, false)) {
			}

		}

		// Draws the current trip first, then adds a marker for each intermediate stop with its
		// title under it. The stop icon is applied only when the bitmap loads.
		addCurrentTripToMap();

		// add markers for passed stops
		for (HermesTripEvent stop : passingThroughStops) {
			Odv odv = stop.getTripEvent().getLocation();
			odv.addTag("SHOW_TITLE_UNDER");
			Bitmap icon = ImageHelper.getBitmap(getContext(), "stop");
			if (icon != null) {
				odv.setIcon(icon);
			}
			if(!useNewMap) getPointLayer().addPoint(odv, false);
			else getOsmDroidMapView().addPoint(odv, 1);


		}




		// Returns the id of whichever map widget matches the useNewMap setting.
		return !useNewMap ? getMapView().getId() : getOsmDroidMapView().getId() ;
	}
	/**
	 * Builds one progress row per intermediate stop plus a final row for the exit stop, places
	 * them in a vertical list inside a scroll view, adds it to the container and returns the
	 * scroll view's id.
	 */
	private int addPassedStopsView() {

		final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		passedStopsScrollView = new ScrollView(getContext());
		passedStopsScrollView.setLayoutParams(layoutParams);
		passedStopsScrollView.setId(UIHelper.findUnusedId(containerLayout));

		passedStopsList = new LinearLayout(getContext());
		passedStopsList.setLayoutParams(layoutParams);
		passedStopsList.setOrientation(LinearLayout.VERTICAL);

		for (int i = 0; i < hermesTripEvent.getChilds().size(); i++) {
			HermesTripEvent turnEvent = hermesTripEvent.getChilds().get(i);
			HermesTripEventProgressView tev = new HermesTripEventProgressView(this.getContext());
			// Only child 0 is marked first and only the exit row is marked last. With no children,
			// the exit row is the only row and is not marked first.
			tev.setFirstTripEvent(i==0);
			tev.setLastTripEvent(false);
			tev.setTripEvent(turnEvent.getTripEvent());
			passedStopsList.addView(tev);
		}

		// Add final event
		HermesTripEventProgressView tev = new HermesTripEventProgressView(this.getContext());
		tev.setFirstTripEvent(false);
		tev.setLastTripEvent(true);
		tev.setTripEvent(hermesTripEvent.getTripEvent());
		passedStopsList.addView(tev);

		// Show list view
		passedStopsScrollView.addView(passedStopsList);
		containerLayout.addView(passedStopsScrollView);

		// Initially scroll to current position
		if (hermesTripEvent.getChilds().size() > 0) {
			// The initial scroll relies on getCurrentChildEventIndex being a valid index into the
			// children.
			scrollListToTripEvent(hermesTripEvent.getChilds().get(getCurrentChildEventIndex()).getTripEvent());
		}

		return passedStopsScrollView.getId();
	}

	/**
	 * When collapsed, it only stops interpolation. Otherwise a position counts as good when its
	 * coordinates are valid, it is no more than 1e6 from the exit stop by distanceTo, and its
	 * reported accuracy is at most 50. A worker starts only in MAP mode, with no good position,
	 * and when none is already active.
	 */
	protected void checkToStartInterpolationMode() {

		if (isExpanded()==false) {
			if (isInterpolationActive) isInterpolationActive = false;
			return;
		}

		// check if we're in focus and have a quite good GPS position. Based on that we decide if we need to start the interpolation thread or not
		Odv current = GlobalDataManager.getInstance().getCurrentOdv();

		boolean isVeryFarAway = current.distanceTo(hermesTripEvent.getTripEvent().getLocation()) > 1e6 ? true : false;
		boolean isCurrentPositionOk = current.hasValidCoordinates() && isVeryFarAway==false && GlobalDataManager.getInstance().getCurrentOdvAccuracy() <= 50 ? true : false;

		// Should the interpolation thread be started? Only if we do not have a good position
		if (isInterpolationActive==false && this.getViewMode()== HermesViewMode.MAP && isCurrentPositionOk==false) {
			// start interpolation
			isInterpolationActive = true;

			// The new worker joins the previous one before running, so two workers never add or
			// remove vehicle markers at the same time.
			final Thread previous = interpolationThread;
			Thread th = new Thread(new Runnable() {
				@Override
				public void run() {
					// wait until the previous interpolation thread has finished its cleanup
					if (previous != null) {
						try { previous.join(); } catch (InterruptedException e) {}
					}
					interpolateVehiclePosition.run();
				}
			});
			interpolationThread = th;
			th.start();

		} else if (this.getViewMode()!= HermesViewMode.MAP || isCurrentPositionOk==true) {

			// Leaving MAP mode or getting a good position clears the flag, and the worker exits
			// after its current one-second sleep.
			isInterpolationActive = false;

		}


	}

	@Override
	public void currentTripEvent(HermesTripEvent currentEvent) {
		super.currentTripEvent(currentEvent);

		// find which intermediate stop it is
		for (int i = 0; i < hermesTripEvent.getChilds().size(); i++) {
			HermesTripEvent turnEvent = hermesTripEvent.getChilds().get(i);
			if (currentEvent == turnEvent) {
				setCurrentChildEventIndex( i);
				if (numberOfStopsView != null) {
					int numberOfStops = getHermesTripEvent().getChilds().size() + 1 - getCurrentChildEventIndex();
					numberOfStopsView.setText(" " + String.valueOf(numberOfStops) + " " + getContext().getString(R.string.stops));
				}

				if (this.isExpanded()) {
					if(this.getViewMode()== HermesViewMode.TEXT) {
						scrollListToTripEvent(currentEvent.getTripEvent());
					return;
					}
						if(this.getViewMode()== HermesViewMode.MAP) {
					}

				}

			}
		}
	}

	@Override
	public void gpsNoLongerAvailable() {
		super.gpsNoLongerAvailable();
		// Reacts to GPS loss at once instead of waiting for the next refreshView.
		checkToStartInterpolationMode();
	}

	@Override
	public void newCurrentPosition(Odv currentPosition) {

		if (this.isExpanded() && this.getViewMode()== HermesViewMode.MAP) {

			// The angle from closestPointOnRoute is treated as radians and converted to degrees
			// for the position layer.
			TwoReturnValues<RoutePoint, Float> ret = MathHelper.closestPointOnRoute(currentPosition, this.route);

			RoutePoint rp = ret.firstValue;

			float bearing = (float)(ret.secondValue*180/Math.PI);

			// Only show position on map as long as we're near the original route
			if (currentPosition.distanceTo((float)rp.x, (float)rp.y)<200) {

				// Force set position to route
				isInterpolationActive = false;
				// A fix within 200 of its route point stops interpolation, and the shown position
				// is forced onto the route point with the route bearing. Fixes farther away leave
				// the map unchanged.
				if(!useNewMap)
					getPositionLayer().forceSetCurrentPosition(new Odv(rp.x, rp.y), bearing);
				else
					getPositionOverlay().forceSetCurrentPosition(new Odv(rp.x, rp.y), bearing);
				setMapViewport(rp.x, rp.y, AppConfig.getInstance().Map_DefaultZoomlevelInterchangePublicTransport);

			}

		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {


	}

	@Override
	public void refreshView(long now) {

		long prevTimeStamp = now;
		if (getPreviousTripEvent() != null) {
			// Get the time the previous event is finished
			prevTimeStamp = getHermesControllerObserver().getEstimatedPreviousEventFinishTime();

		}

		if (this.isExpanded() && prevTimeStamp<now) {
		}

		// Calculate exiting duration
		String durStr = DateTimeHelper.getDurationString(now, hermesTripEvent.getTripEvent().getTime(), false);
		if (durStr.equals(I18n.get("Now"))) durStr = "<1 " + I18n.get("Duration.Minutes");

		// On every refresh while expanded, the header text is rebuilt, the interpolation decision
		// is re-checked and the manual confirmation is refreshed.
		if (this.isExpanded()) {
			String eventHeaderDetailText = I18n.get("HERMES.DurationNor") + " " + durStr;
			eventHeader.setDetailText(eventHeaderDetailText);
			updateEventHeader();

				checkToStartInterpolationMode();
				addManualConfirmation();
		}

		// Progress rows exist only after TEXT mode has been expanded, hence the null check.
		if (passedStopsList != null) {
			TripEventView.updateTripProgress(passedStopsList);
		}

	}

	/**
	 * Acts only in TEXT mode. The work is posted so that row positions are laid out before
	 * tev.getTop is read for the scroll target.
	 */
	private void scrollListToTripEvent(final TripEvent event) {

		if(this.getViewMode() == HermesViewMode.TEXT) {
			final LinearLayout ll = (LinearLayout) passedStopsScrollView.getChildAt(0);
			post(new Runnable() {
				@Override
				public void run() {

					// Highlight current list item
					for (int i=0; i<ll.getChildCount(); i++) {
						// Rows are matched by reference. Earlier rows are first marked future,
						// then reset to visited when the matching row is reached. The matching row
						// is highlighted and scrolled to, and later rows stay future with no
						// background.
						HermesTripEventProgressView tev = (HermesTripEventProgressView)ll.getChildAt(i);
						if (tev.getTripEvent()==event) {
							int y = tev.getTop();
							// Set all previous events that occur before the current event as visited
							for (int j=i; j>=0; j--) {
								((HermesTripEventProgressView)ll.getChildAt(j)).setInFuture(false);
							}

							passedStopsScrollView.smoothScrollTo(0, y);
							tev.setBackgroundResource(R.drawable.current_turn_instruction_background);
						} else {
							tev.setInFuture(true);
							tev.setBackgroundDrawable(null);
						}


						tev.requestLayout();
					}



				}
			});

		}
			}

	@Override
	public void setExpanded(boolean expanded) {
		// Rebuilds the content for the current view mode on each expand, then refreshes on both
		// expand and collapse.
		super.setExpanded(expanded);
		if(expanded) {
			if(this.getViewMode() == HermesViewMode.TEXT) {
				addPassedStopsView();
			}
			else{
				addMapView();
			}
		additionalInformationHeader.setAdditionalMenuText(I18n.get("HERMES.EXIT_VEHICLE.AdditionalMenuName"));

	}
	refreshView(System.currentTimeMillis());
	}

	// Scrolls the list to the stop whose time matches the current minute
	public void updateHighlighting() {

		// Make copy of current time position and set seconds and ms to 0
		Calendar cal = Calendar.getInstance();
		// Truncates the time to the whole minute, so 10:04:37 becomes 10:04:00. Only stop times
		// exactly equal to that value are matched.
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long now = cal.getTimeInMillis();

		// Highlight the passed stops (passing through)
		for (int i=0; i<getHermesTripEvent().getChilds().size(); i++) {
			List<HermesTripEvent> childs = getHermesTripEvent().getChilds();
			TripEvent curEvent = childs.get(i).getTripEvent();
			long curEventTime = curEvent.getTime();
			// Check for the times that fall into 'now' interval
			if (curEventTime==now) {
				// Each intermediate stop whose scheduled time equals the current minute is
				// scrolled to and highlighted.
				scrollListToTripEvent(curEvent);
			}

		}

		// Highlight the exit stop
		if (getHermesTripEvent().getTripEvent().getTime()==now) {
			// The exit stop is checked last, so if it matches it becomes the final highlight.
			scrollListToTripEvent(getHermesTripEvent().getTripEvent());
		}

	}
}
