/*
 * Runs a collapsible map with a bar that opens a map overlay at half or full screen height, and
 * icons that close it, enlarge it or recenter it on the current position. The controller tracks
 * its own mapStatus (CLOSED, HALF or FULL) next to the status shown by the overlay's bar. Opening
 * from CLOSED pushes the overlay onto the OverlayController, resumes drawing and starts the
 * osmdroid map. Closing hides the overlay and pauses both. Location updates start a
 * StopFinderRequest, and a single match is posted to the UI handler to label the bar and overlay.
 * The global values "SelectedTrip", "Origin", "MapCenter" and "MapZoomlevel" decide where the
 * viewport goes, and events reach an optional MapBarStatusListener.
 */
package com.ixvatro.common.map.bar;

import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.ixvatro.common.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.commands.OverlayActionListener;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.MapOverlay;
import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.bar.MapBarView.MapStatus;
import com.ixvatro.common.ui.controllers.OverlayController;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.point.StopFinderRequest;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

public class MapBarController implements View.OnTouchListener, OverlayActionListener, OverlayController.OverlayControllerListener,
		GlobalDataManager.CurrentOdvListener, IHttpListener, MainLoop.HeartbeatListener, MapSurfaceView.MapActionListener {

	/**
	 * Bound to the looper of the constructing thread, so the controller must be built on the UI
	 * thread for posted view updates to run there.
	 */
	private final Handler UI = new Handler();

	/**
	 * Position for which the last stop lookup was started. It is stored as a copy, so later
	 * changes to the caller's object do not move the distance baseline.
	 */
	private Odv currentOdv;

	private final MapBarView mapBarView;

	private MapBarStatusListener listener = null;

	private final MapOverlay mapOverlay;

	private final OverlayController overlayController;

	/**
	 * Compared against CLOSED by every open method to decide whether the overlay must still be
	 * pushed and the map started, so it must stay in step with what the overlay controller shows.
	 */
	private MapStatus mapStatus;

	/**
	 * While true, touches on the bar do not open the map.
	 */
	public boolean disableMapBarButtons = false;

	private WindowManager windowManager;

	/**
	 * Registers itself with the overlay controller and the map overlay, and attaches the min, max
	 * and GPS handlers to the icons of the overlay's own bar, not to mapBarView.
	 */
	public MapBarController(WindowManager windowManager, final MapBarView mapBarView, final OverlayController overlayController, final MapOverlay mapOverlay) {
		this.windowManager = windowManager;
		this.mapBarView = mapBarView;
		this.mapBarView.setStatus(MapStatus.CLOSED);
		this.overlayController = overlayController;
		this.overlayController.setListener(this);
		this.overlayController.setAnimations(R.anim.up_in_animation, R.anim.down_out_animation);
		mapStatus = MapStatus.CLOSED;
		this.mapOverlay = mapOverlay;
		this.mapOverlay.setOverlayListener(this);
		this.mapOverlay.setMapActionListener(this);
		this.mapOverlay.getMapBar().getMinIcon().setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				// Only ACTION_DOWN is consumed. Every other action returns false, so the rest of
				// the gesture passes on to other listeners.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					closeMap();
					return true;
				} else {
					return false;
				}
			}
		});
		this.mapOverlay.getMapBar().getMaxIcon().setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					openMapFully();
					return true;
				} else {
					return false;
				}
			}
		});

		this.mapOverlay.getMapBar().getGpsStatusIcon().setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mapOverlay.setViewportToCurrentPosition();
					return true;
				} else {
					return false;
				}
			}
		});
		this.mapBarView.setOnTouchListener(this);

	}

	/**
	 * Calling this while already closed still hides and pauses again. The bar is shown again in
	 * onOverlayHidden, not here.
	 */
	public void closeMap() {
		this.overlayController.hide(true);
		this.mapOverlay.getMapView().pauseDrawing();
		this.mapOverlay.getOsmDroidMapView().pauseMap();
		this.mapStatus = MapStatus.CLOSED;
	}

	/**
	 * Hides only the max icon of mapBarView and leaves the min icon as it is.
	 */
	public void disableMapBarButtons() {
		this.disableMapBarButtons = true;
		this.mapBarView.getMaxIcon().setVisibility(View.GONE);
	}

	public void enableMapBarButtons() {
		this.disableMapBarButtons = false;
		this.mapBarView.getMaxIcon().setVisibility(View.VISIBLE);
	}

	@Override
	protected void finalize() throws Throwable {
		GlobalDataManager.getInstance().removeLocationListener(this);
		super.finalize();
	}

	public MapBarStatusListener getListener() {
		return this.listener;
	}

	public MapStatus getMapStatus() {
		return this.mapStatus;
	}

	@Override
	public void onAborted(final HttpRequest request) {

	}

	@Override
	public void onAvailableLevelsUpdated(final View v, final ArrayList<Integer> levels) {
		this.mapOverlay.onAvailableLevelsUpdated(v, levels);
	}

	@Override
	public boolean onContextMenuShown(final MapSurfaceView v, final Odv clickedOdv, final double x, final double y) {
		if (this.listener != null) {
			this.listener.triggerMapOdvDialog(clickedOdv);
		}
		// Returns false whether or not a listener is set.
		return false;
	}

	@Override
	public void onCloseOverlay(final OverlayView source) {
		closeMap();
	}

	@Override
	public void onCommandTriggered(final OverlayView source, final Command cmd) {
		// Only tooltip clicks are handled; other commands are ignored. The parameter is cast to
		// Odv.
		if (cmd.getCommand().equals("COMMAND_TOOLTIP_CLICKED")) {
			if (this.listener != null) {
				final Odv odv = (Odv) cmd.getParameter("PARAMETER_TOOLTIP_ODV");
				this.listener.onTooltipClicked(this, odv);
			}
		}

	}

	@Override
	public void onContentUpdate(final HttpRequest request) {

	}

	@Override
	public void onHeartbeat(final long sinceLastHeartbeat) {
		// Refreshes the placeholder text on each heartbeat while there is no valid position.
		updateCurrentLocationInfo();
	}

	/**
	 * Handles updates of currently associated station
	 */
	@Override
	public void onNewCurrentOdv(final Odv currentOdv) {
		// A lookup starts only for valid coordinates, and only on the first position or when the
		// position has moved more than 10 by distanceTo. For example, a point 4 away starts
		// nothing, while a point 15 away replaces currentOdv and starts a new request.
		if (currentOdv.hasValidCoordinates()) {
			if (this.currentOdv == null || this.currentOdv.distanceTo(currentOdv.getCoordX(), currentOdv.getCoordY()) > 10) {
				this.currentOdv = currentOdv.copy();
				// Passes this as the listener, so the result arrives in onResponseReceived.
				final StopFinderRequest sf = new StopFinderRequest(currentOdv.getCoordX(), currentOdv.getCoordY(), currentOdv.getLevel(), currentOdv
						.getMapName(), true, this);
				sf.start();
			}
		}

	}

	@Override
	public void onOverlayHidden(final OverlayController controller) {
		this.mapBarView.setVisibility(View.VISIBLE);
		if (this.listener != null) {
			this.listener.onMapMinimized(MapBarController.this);
		}
	}

	@Override
	public void onOverlayShowing(final OverlayController controller) {
		// Showing the overlay goes through the same path as a location update, so a stop lookup
		// runs if the position has moved.
		onNewCurrentOdv(GlobalDataManager.getInstance().getCurrentOdv());
	}

	@Override
	public void onOverlayStateChanged(final OverlayView source) {

	}

	@Override
	public void onResponseReceived(final HttpRequest request) {
		// Handle update of associated station
		if (request instanceof StopFinderRequest) {
			final StopFinderRequest sf = (StopFinderRequest) request;
			// Only a unique match is used; zero or several matches leave the label unchanged.
			if (sf.getPossibleMatches().size() == 1) {
				final Odv match = sf.getPossibleMatches().get(0);
				this.UI.post(new Runnable() {
					@Override
					public void run() {
						// Skips names made only of commas and spaces. For example, ", " becomes ""
						// with length 0 and is ignored.
						if (match.getFullName().replace(",", "").trim().length() > 0) {
							MapBarController.this.mapBarView.setText(match.getFullName());
							MapBarController.this.mapOverlay.onNewCurrentOdv(match);
						}
					}
				});
			}
		}

	}

	@Override
	public boolean onTouch(final View view, final MotionEvent event) {
		// Three cases are handled. With no trip but an origin, the map centres on the origin and
		// does not follow the location. With neither, it follows the current position. With a
		// trip, the no-argument variant runs, which fits the route when the map has just been
		// opened.
		if (view == this.mapBarView) {
			if (event.getAction() == MotionEvent.ACTION_DOWN && !this.disableMapBarButtons) {
				if (!GlobalDataManager.getInstance().hasGlobalValue("SelectedTrip") && GlobalDataManager.getInstance().hasGlobalValue("Origin")) {
					this.mapOverlay.moveToCurrentLocation = false;
					openMapHalfway(((Odv) GlobalDataManager.getInstance().getGlobalValue("Origin")), AppConfig.getInstance().Map_DefaultZoomlevelInterchange);

				} else if (!GlobalDataManager.getInstance().hasGlobalValue("SelectedTrip") && !GlobalDataManager.getInstance().hasGlobalValue("Origin")) {
					this.mapOverlay.moveToCurrentLocation = true;
					openMapHalfway(GlobalDataManager.getInstance().getCurrentOdv(), AppConfig.getInstance().Map_DefaultZoomlevelInterchange);

				} else {
					this.mapOverlay.moveToCurrentLocation = false;
					openMapHalfway();
				}
				return true;
			} else
				return false;
		}
		return false;
	}

	@Override
	public void onUpdatesStopped(final GlobalDataManager.CurrentOdvListener.LocationErrors error) {
		// Shows the unknown-position text whatever the error is, posted so that the view update
		// runs on the handler's thread.
		this.UI.post(new Runnable() {
			@Override
			public void run() {
				MapBarController.this.mapBarView.setText(I18n.get("GPS.UnknownPosition"));
				MapBarController.this.mapOverlay.onNewCurrentOdv(I18n.get("GPS.UnknownPosition"));
			}
		});
	}

	@Override
	public void onZoomlevelChanged(final MapSurfaceView v, final int newZoomlevel) {
		this.mapOverlay.onZoomlevelChanged(v, newZoomlevel);
	}

	/**
	 * Stretches the overlay to fill its parent and marks it FULL. Only from CLOSED does it push
	 * the overlay, start the map and restore "MapCenter" and "MapZoomlevel". When it was already
	 * open with a selected trip, it only redraws the layers on a later pass of the UI loop. From
	 * HALF without a trip, only the layout and status change.
	 */
	public void openMapFully() {
		final MapStatus currentMapStatus = this.mapStatus;
		this.windowManager.getDefaultDisplay();
		this.mapOverlay.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		this.mapOverlay.getMapBar().setStatus(MapStatus.FULL);

		this.mapStatus = MapStatus.FULL;
		if (currentMapStatus == MapStatus.CLOSED) {
			this.mapBarView.setVisibility(View.GONE);
			this.mapStatus = MapStatus.FULL;
			this.overlayController.pushView(this.mapOverlay, true);
			this.mapOverlay.getMapView().resumeDrawing();
			this.mapOverlay.getOsmDroidMapView().startMap(new GeoPoint(AppConfig.getInstance().Map_InitY, AppConfig.getInstance().Map_InitX, true));
			if (GlobalDataManager.getInstance().hasGlobalValue("SelectedTrip")) {
				this.mapOverlay.getOsmDroidMapView().setTrip();
			} else if (GlobalDataManager.getInstance().hasGlobalValue("Origin")) {
				this.mapOverlay.getOsmDroidMapView().zoomToPoint();
			}

			final Integer zoomlevel = (Integer) GlobalDataManager.getInstance().getGlobalValue("MapZoomlevel");
			final Odv odv = (Odv) GlobalDataManager.getInstance().getGlobalValue("MapCenter");
			// The saved centre is used only when it exists and the zoom is at least 0. Otherwise
			// the configured start viewport is used.
			if (odv != null && zoomlevel >= 0) {
				this.mapOverlay.setViewport(odv.getCoordX(), odv.getCoordY(), zoomlevel);
			} else {
				this.mapOverlay.setViewport(AppConfig.getInstance().Map_InitX, AppConfig.getInstance().Map_InitY, AppConfig.getInstance().Map_InitZoomlevel);
			}

			if (this.listener != null) {
				// onMapMaximized is fired on any open from CLOSED, whether the map opens half or
				// full.
				this.listener.onMapMaximized(MapBarController.this);
			}
		}  else if (GlobalDataManager.getInstance().hasGlobalValue("SelectedTrip")) {
			this.UI.post(new Runnable() {
				@Override
				public void run() {
					MapBarController.this.mapOverlay.getMapView().invalidate();
					MapBarController.this.mapOverlay.getMapView().updateAllLayers();
				}
			});

		}
	}

	/**
	 * Sizes the overlay to half the display height; for example, a 1280 px display gives 640. The
	 * viewport is set only when opening from CLOSED. It fits the selected trip into the display
	 * width by the half height, or else uses the origin at interchange zoom, or else the
	 * configured start. Coming from FULL, it only shrinks.
	 */
	public void openMapHalfway() {
		final MapStatus currentMapStatus = this.mapStatus;
		final Display display = this.windowManager.getDefaultDisplay();
		final int height = display.getHeight() / 2;
		this.mapOverlay.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, height));
		this.mapOverlay.getMapBar().setStatus(MapStatus.HALF);

		this.mapStatus = MapStatus.HALF;

		if (currentMapStatus == MapStatus.CLOSED) {
			this.mapBarView.setVisibility(View.GONE);

			this.overlayController.pushView(this.mapOverlay, true);
			this.mapOverlay.getMapView().resumeDrawing();
			this.mapOverlay.getOsmDroidMapView().startMap(new GeoPoint(AppConfig.getInstance().Map_InitY, AppConfig.getInstance().Map_InitX, true));
			if (GlobalDataManager.getInstance().hasGlobalValue("SelectedTrip")) {
				this.mapOverlay.getOsmDroidMapView().setTrip();
			} else if (GlobalDataManager.getInstance().hasGlobalValue("Origin")) {
				this.mapOverlay.getOsmDroidMapView().zoomToPoint();
			}
			if (GlobalDataManager.getInstance().hasGlobalValue("SelectedTrip")) {
				final Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
				this.mapOverlay.zoomToRoute(trip, display.getWidth(), height);
			} else if (GlobalDataManager.getInstance().hasGlobalValue("Origin")) {
				final Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
				this.mapOverlay.setViewport(origin.getCoordX(), origin.getCoordY(), AppConfig.getInstance().Map_DefaultZoomlevelInterchange);
			} else {
				this.mapOverlay.setViewport(AppConfig.getInstance().Map_InitX, AppConfig.getInstance().Map_InitY, AppConfig.getInstance().Map_InitZoomlevel);
			}
			if (this.listener != null) {
				this.listener.onMapMaximized(MapBarController.this);
			}
		}
	}

	/**
	 * Unlike the no-argument variant, this sets the viewport on every call, even when the map is
	 * already open.
	 */
	public void openMapHalfway(final Odv odv, final int zoomlevel) {
		final MapStatus currentMapStatus = this.mapStatus;
		final Display display = this.windowManager.getDefaultDisplay();
		final int height = display.getHeight() / 2;
		this.mapOverlay.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, height));
		this.mapOverlay.getMapBar().setStatus(MapStatus.HALF);

		this.mapStatus = MapStatus.HALF;

		if (currentMapStatus == MapStatus.CLOSED) {
			this.mapBarView.setVisibility(View.GONE);

			this.overlayController.pushView(this.mapOverlay, true);
			this.mapOverlay.getMapView().resumeDrawing();
			this.mapOverlay.getOsmDroidMapView().startMap(new GeoPoint(AppConfig.getInstance().Map_InitY, AppConfig.getInstance().Map_InitX, true));
			if (GlobalDataManager.getInstance().hasGlobalValue("SelectedTrip")) {
				this.mapOverlay.getOsmDroidMapView().setTrip();
			} else if (GlobalDataManager.getInstance().hasGlobalValue("Origin")) {
				this.mapOverlay.getOsmDroidMapView().zoomToPoint();
			}
			if (this.listener != null) {
				this.listener.onMapMaximized(MapBarController.this);
			}
		}
		// Falls back to the configured start unless odv is non-null, has valid coordinates, lies
		// within the map view, and the zoom is at least 0.
		if (odv != null && odv.hasValidCoordinates() && zoomlevel >= 0 && this.mapOverlay.getMapView().isValidCoordinate(odv)) {
			this.mapOverlay.setViewport(odv.getCoordX(), odv.getCoordY(), zoomlevel);
		} else {
			this.mapOverlay.setViewport(AppConfig.getInstance().Map_InitX, AppConfig.getInstance().Map_InitY, AppConfig.getInstance().Map_InitZoomlevel);
		}
	}

	public void openTooltip(final Odv odv) {
		this.mapOverlay.openTooltip(odv);
	}

	public void removeAllFromMap() {
		this.mapOverlay.removeAllFromMap();
	}

	public void resume() {
		// Notifies the overlay only while it is showing.
		if (this.overlayController.isShowing()) {
			this.mapOverlay.onComingToFront();
		}
	}

	public void setDeparture(final Departure departure) {
		this.mapOverlay.setDeparture(departure);
	}

	public void setListener(final MapBarStatusListener listener) {
		this.listener = listener;
	}

	public void setTrip(final Trip trip) {
		this.mapOverlay.setTrip(trip);
	}

	public void setViewport(final double x, final double y, final int zoomlevel) {
		this.mapOverlay.setViewport(x, y, zoomlevel);
	}

	public void setVisible(final boolean visible) {
		if (visible) {
			this.mapBarView.setVisibility(View.VISIBLE);
		} else {
			// Closes the map before hiding the bar, so the overlay is never left open with no bar
			// to restore it.
			closeMap();
			this.mapBarView.setVisibility(View.GONE);
		}
	}

	/**
	 * Acts only when there is no valid position, and chooses "searching" or "unknown" by whether
	 * the location service is active. Valid positions are labelled through the stop lookup
	 * instead. It runs on the caller's thread without posting.
	 */
	public void updateCurrentLocationInfo() {
		if (!GlobalDataManager.getInstance().getCurrentOdv().hasValidCoordinates()) {
			if (GlobalDataManager.getInstance().isLocationServiceActive()) {
				this.mapBarView.setText(I18n.get("GPS.SearchingPosition"));
				this.mapOverlay.onNewCurrentOdv(I18n.get("GPS.SearchingPosition"));
			} else {
				this.mapBarView.setText(I18n.get("GPS.UnknownPosition"));
				this.mapOverlay.onNewCurrentOdv(I18n.get("GPS.UnknownPosition"));
			}
		}
	}

	/**
	 * Receives the controller's map events. onMapMinimized comes from onOverlayHidden,
	 * onMapMaximized from opening out of CLOSED, and the other two from tooltip clicks and map
	 * context menus.
	 */
	public static interface MapBarStatusListener {
		public void onMapMinimized(MapBarController mapBarController);

		public void onMapMaximized(MapBarController mapBarController);

		public void onTooltipClicked(MapBarController mapBarController, Odv odv);

		public void triggerMapOdvDialog(Odv odv);

	}

}
