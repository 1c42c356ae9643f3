/*
 * A collapsible cell that guides the user through one walking leg of a trip, whose child events
 * are the turn instructions. When expanded it shows either a map, using the older map view or the
 * osmdroid view depending on useNewMap, or a scrolling list of those instructions, plus a warning
 * overlay. The current child index drives which instruction is highlighted, where the map is
 * centred and how much route distance is left. That distance is divided by estimatedWalkSpeed to
 * build the header's duration and arrival time. setDisplayedPartialTrip and setEstimatedWalkSpeed
 * must run before the view is refreshed or expanded, because route and speed are read there
 * without checks.
 */
package com.ixvatro.common.hermes.ui.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HermesListener;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.LocationHelper;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.ui.views.trip.TripEventView;
import com.ixvatro.efa.util.MathHelper;
import com.ixvatro.efa.util.coords.transformation.Coordinate;
import com.ixvatro.efa.util.coords.transformation.CoordinateTransformer;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays information for walking navigation in a single cell
 */

public class HermesWalkITView extends HermesBasicView {
	
    /**
     * Converts map coordinates of the configured map into WGS84 decimal degrees, so that bearing()
     * can hand them to android.location.Location; shared by all instances.
     */
    static CoordinateTransformer coordinateTransformerToWGS84 = new CoordinateTransformer(AppConfig.getInstance().Map_Name, "WGS84[DD.ddddd]");
	
	private Route route;
	/**
	 * After setDisplayedPartialTrip this holds the same list object as hermesTripEvent's children,
	 * not a copy.
	 */
	private List<HermesTripEvent> turnInstructions = new ArrayList<HermesTripEvent>();
	private ScrollView turnInstructionsList;
	private HermesTripEvent nextEvent;
	private final double initialDistanceOfProgressView = -1;
	/**
	 * Route length divided by this value is treated as milliseconds (refreshHeader divides it by
	 * 60000 to get minutes), so the speed is route units per millisecond.
	 */
	private float estimatedWalkSpeed;
	
	private TextView warningView;
	/**
	 * Last warning passed to showWarning, with its arguments in warningData; BLANK means none, and
	 * setExpanded replays it on the freshly built warningView.
	 */
	private HermesListener.MessageHeaders warningType = HermesListener.MessageHeaders.BLANK;
	private Object[] warningData = new Object[]{};

	private LinearLayout separator;

	protected final String eventHeaderImageName;
	
	public HermesWalkITView(Context context, HermesTripEvent hermesTripEvent) {
		super(context, hermesTripEvent);
		// Image name handed to eventHeader.configureHeader in refreshHeader.
		eventHeaderImageName = "hermes_mot100";
	}
	
	@Override
	protected void init() {
		super.init();
	}

	protected void addManualConfirmation() {
		// Does nothing while collapsed or before the base class has created the confirmation view.
		if (isExpanded() && manualConfirmationView!=null) {
			String text = I18n.get("HERMES.ManualConfirmation.Walk.Label");
			
			// Depends on nextEvent, set by setDisplayedPartialTrip, being non-null.
			text = text.replaceAll("<location>", nextEvent.getTripEvent().getLocationText());
			getManualConfirmationView().setLabel(text);
			
			// "No" opens a second dialog with more options instead of acting directly.
			getManualConfirmationView().setNoButton(I18n.get("HERMES.ManualConfirmation.No"), new OnClickListener() {
				@Override
				public void onClick(View v) {
					showManualControlMoreDialog();
				}
			});
			
			getManualConfirmationView().setYesButton(I18n.get("HERMES.ManualConfirmation.Yes"), new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getHermesControllerObserver() != null) {
						// to next event
						getHermesControllerObserver().onJumpToNextTripEvent(true);
					}
				}
			});
			
		}
	}
	
	protected void showManualControlMoreDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(I18n.get("HERMES.ManualConfirmation.More.Title"));
		CharSequence[] items = {I18n.get("HERMES.ManualConfirmation.More.GotLost"), I18n.get("HERMES.ManualConfirmation.More.GoBack"), I18n.get("HERMES.ManualConfirmation.More.Quit")};
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Item indices follow the order of the items array: 0 recalculates, 1 goes back
				// one event, 2 aborts.
				if (item==0) {
					if (getHermesControllerObserver() != null) {
						// recalculate
						getHermesControllerObserver().onRecalculateFromCurrentPosition();
					}
				} else if (item==1) {
					if (getHermesControllerObserver() != null) {
						// to previous event
						getHermesControllerObserver().onJumpToPreviousTripEvent(true);
					}
				} else if (item==2) {
					if (getHermesControllerObserver() != null) {
						// abort
						getHermesControllerObserver().onUserAbortsNavigation(false);
					}
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}	
	
	protected int addMapView() {
		// Both branches centre on the same event: the current child when children exist and an
		// index has been chosen, otherwise the leg event itself.
		if (!useNewMap) {
			Runnable setDefaultPosition = new Runnable() {
				@Override
				public void run() {
					getMapView().setMapConfiguration(getMapConfig());
					
					HermesTripEvent centerOnEvent = hermesTripEvent;
					if (hermesTripEvent.getChilds().size() > 0 && getCurrentChildEventIndex() >= 0) {
						centerOnEvent = hermesTripEvent.getChilds().get(getCurrentChildEventIndex());
					}
					
					int level = centerOnEvent.getTripEvent().getLocation().getLevel();
					int x = (int) centerOnEvent.getTripEvent().getLocation().getCoordX();
					int y = (int) centerOnEvent.getTripEvent().getLocation().getCoordY();
					// Level 0 gets the interchange zoom; any other structural level gets the
					// indoor zoom.
					int zoomlevel = level==0 ? AppConfig.getInstance().Map_DefaultZoomlevelInterchange : AppConfig.getInstance().Map_DefaultZoomlevelInterchangeIndoor;
					getMapView().setViewport(x, y, zoomlevel);
					
					getMapView().setStructuralLevel(level);
					getMapLevelControls().setLevel(level);
				}
			};
			createMap(setDefaultPosition, 0);
			
		} else {
			Runnable setDefaultPosition = new Runnable() {
				@Override
				public void run() {
					HermesTripEvent centerOnEvent = hermesTripEvent;
					if (hermesTripEvent.getChilds().size() > 0 && getCurrentChildEventIndex() >= 0) {
						centerOnEvent = hermesTripEvent.getChilds().get(getCurrentChildEventIndex());
					}
					
					int level = centerOnEvent.getTripEvent().getLocation().getLevel();
					int x = (int) centerOnEvent.getTripEvent().getLocation().getCoordX();
					int y = (int) centerOnEvent.getTripEvent().getLocation().getCoordY();
					int zoomlevel = level==0 ? AppConfig.getInstance().Map_DefaultZoomlevelInterchange : AppConfig.getInstance().Map_DefaultZoomlevelInterchangeIndoor;

					setMapViewport(x, y, zoomlevel);
					
					getOsmDroidMapView().setStructuralLevel(level);
				}
			};
			
			// If the osmdroid map could not be set up, the positioning runnable is run right away
			// so the view is still configured.
			boolean loadedMap = createOsmdroidMap(setDefaultPosition, 0, true);
			if (!loadedMap) {
				// setup of the map is not successful
				setDefaultPosition.run();
			}
		}
		
		addCurrentTripToMap();
		
		invalidate();
		
		// The returned id lets setExpanded align the warning overlay to whichever map view was
		// created.
		return useNewMap==false ? getMapView().getId() : getOsmDroidMapView().getId(); 
	}
	
	/**
	 * Builds one progress row per child inside a vertical LinearLayout wrapped in a ScrollView;
	 * scrollListToTripEvent relies on that layout being child 0 of the ScrollView.
	 */
	protected int addTurnInstructionView() {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		turnInstructionsList = new ScrollView(getContext());
		turnInstructionsList.setLayoutParams(layoutParams);
		turnInstructionsList.setId(UIHelper.findUnusedId(containerLayout));
		
		
		LinearLayout turnInstructions = new LinearLayout(getContext());
		turnInstructions.setLayoutParams(layoutParams);
		turnInstructions.setOrientation(LinearLayout.VERTICAL);
		
		for (int i=0; i < hermesTripEvent.getChilds().size() ;i++) {
			HermesTripEvent turnEvent = hermesTripEvent.getChilds().get(i);
			TripEventView tev = new HermesTripEventProgressView(getContext());
			
			tev.setFirstTripEvent(i==0 ? true : false);
			tev.setLastTripEvent(i==hermesTripEvent.getChilds().size()-1 ? true : false);
			
			tev.getPropertiesToShowIconsFor().add("navigation_step");
			
			// The attribute is cleared first so that a stale arrow from an earlier index does not
			// survive; then only the rows directly before and after the current child get an "up"
			// or "down" marker.
			turnEvent.getTripEvent().getAttributes().remove("navigation_step");
			
			if (i==getCurrentChildEventIndex()-1) {
				turnEvent.getTripEvent().getAttributes().put("navigation_step", "up");
			} else if (i==getCurrentChildEventIndex()+1) {
				turnEvent.getTripEvent().getAttributes().put("navigation_step", "down");
			} 
			
			tev.setTripEvent(turnEvent.getTripEvent());
			
			final int index = i; 
			// Only the two neighbour rows react to taps, moving one step back or forward; taps on
			// any other row are ignored.
			tev.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (index == getCurrentChildEventIndex()-1) {
						// to previous event
						getHermesControllerObserver().onJumpToPreviousTripEvent(false);
					} else if (index == getCurrentChildEventIndex()+1) {
						// to next event
						getHermesControllerObserver().onJumpToNextTripEvent(false);
					}
				}
			});
			
			turnInstructions.addView(tev);
		}
		
		turnInstructionsList.addView(turnInstructions);
		containerLayout.addView(turnInstructionsList);
		
		if (hermesTripEvent.getChilds().size() > 0) {
			// Scrolls to the first child, not the current one; callers that need the current row
			// call scrollListToTripEvent again afterwards.
			scrollListToTripEvent(hermesTripEvent.getChilds().get(0).getTripEvent());
		}
		
		return turnInstructionsList.getId();
	}
	
	@Override
	protected void addCurrentTripToMap() {
		super.addCurrentTripToMap();
		addWalkIconsToMap();
	}

	/**
	 * Needs route to be set and to hold at least one point, because point 0 is always read.
	 */
	protected void addWalkIconsToMap() {
		
		if (!useNewMap) {
			Odv startMapCoordinate = new Odv(route.getPoint(0).x, route.getPoint(0).y);
			startMapCoordinate.setIcon(ImageHelper.getBitmap(getContext(), "walk_start"));
			getPointLayer().addPoint(startMapCoordinate);
			
			int childCount = hermesTripEvent.getChilds().size();
			
			// The end flag is drawn only when the last child is not an ENTER action. With no
			// children, only the start flag is drawn.
			if (childCount > 0 && hermesTripEvent.getChilds().get(childCount-1).getTripEvent().getAction() != TripEvent.Action.ENTER) {
				Odv endMapCoordinate = new Odv(route.getPoint(route.getNumRoutePoints()-1).x, route.getPoint(route.getNumRoutePoints()-1).y);
				endMapCoordinate.setIcon(ImageHelper.getBitmap(getContext(), "walk_end"));
				getPointLayer().addPoint(endMapCoordinate);
			}
		} else {
			Odv startMapCoordinate = new Odv(route.getPoint(0).x, route.getPoint(0).y);
			startMapCoordinate.setIcon(ImageHelper.getBitmap(getContext(), "walk_start"));
			// On the osmdroid map the icons go on layer 2, anchored at bottom centre so the flag's
			// foot sits on the point.
			getOsmDroidMapView().addPoint(startMapCoordinate, 2).setAnchor(0.5f, 1f);
			
			int childCount = hermesTripEvent.getChilds().size();
			
			if (childCount > 0 && hermesTripEvent.getChilds().get(childCount-1).getTripEvent().getAction() != TripEvent.Action.ENTER) {
				Odv endMapCoordinate = new Odv(route.getPoint(route.getNumRoutePoints()-1).x, route.getPoint(route.getNumRoutePoints()-1).y);
				endMapCoordinate.setIcon(ImageHelper.getBitmap(getContext(), "walk_end"));
				getOsmDroidMapView().addPoint(endMapCoordinate, 2).setAnchor(0.5f, 1f);
			}
		}		
	}
	
	@Override
	public void approachingTripEvent(HermesTripEvent tripEvent) {
		super.approachingTripEvent(tripEvent);
		if (turnInstructions != null) {
			// Matches by identifier rather than by reference and changes only the first match's
			// icon; the view is invalidated only if the bitmap could be loaded.
			for (HermesTripEvent hermesTripEvent : turnInstructions) {
				if (tripEvent.getIdentifier().equals(hermesTripEvent.getIdentifier())) {
					Odv location = hermesTripEvent.getTripEvent().getLocation();
					Bitmap newIcon = ImageHelper.getBitmap(getContext(), "turn_instruction_selected");
					if (newIcon != null) {
						location.setIcon(newIcon);
						postInvalidate();
					}
					break;
				}
			}
		}
	}
	
	@Override
	public void currentTripEvent(HermesTripEvent current) {
		super.currentTripEvent(current);
		
		int count = hermesTripEvent.getChilds().size();
		for (int i=0; i < count; i++) {
			HermesTripEvent turnEvent = hermesTripEvent.getChilds().get(i);
			// Compares by reference, so only an event object taken from this leg's own child list
			// changes the current index.
			if (current == turnEvent) {
				setCurrentChildEventIndex(i);
				if (isExpanded()) {
					updateViewToChildEvent(i);
				}
			}
		}
		
		if (hermesTripEvent.getChilds().size() > 0) {
			Odv currentTripEventLocation = hermesTripEvent.getChilds().get(getCurrentChildEventIndex()).getTripEvent().getLocation();
			
			double remainingDist = getEstimatedRemainingDistance(currentTripEventLocation);
			String shortDist = LocationHelper.distance2String(remainingDist);
		}
		// Always refreshes the header, even when the event is not one of this leg's children.
		refreshView(DateTimeHelper.now());
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Pauses drawing of the older map view when this view is garbage-collected.
		if (getMapView() != null) {
			getMapView().pauseDrawing();
		}
		super.finalize();
	}
	
	/**
	 * Callers pass map y as "lat" and map x as "lng". The transformer takes (x, y) as (lng, lat),
	 * and Location.bearingTo returns degrees east of true north in the range -180 to 180.
	 */
	protected double bearing(double startLat, double startLng, double endLat, double endLng) {
		Coordinate start = coordinateTransformerToWGS84.transformCoordinate(new Coordinate(startLng, startLat));
		Coordinate end = coordinateTransformerToWGS84.transformCoordinate(new Coordinate(endLng, endLat));
		
        Location startLocation = new Location("");
        startLocation.setLatitude(start.getY());
        startLocation.setLongitude(start.getX());

        Location endLocation = new Location("");
        endLocation.setLatitude(end.getY());
        endLocation.setLongitude(end.getX());

        return startLocation.bearingTo(endLocation);
	}
	
	@Override
	protected double calculateAndRotateMapBasedOnRoute() {
		super.calculateAndRotateMapBasedOnRoute();
		// Reads the child at the current index, so it needs a non-empty child list and a valid
		// index.
		return calculateAndRotateMapBasedOnRoute(hermesTripEvent.getChilds().get(getCurrentChildEventIndex()));
	}
	
	@Override
	protected double calculateAndRotateMapBasedOnRoute(HermesTripEvent event) {
		super.calculateAndRotateMapBasedOnRoute(event);
		Odv mapCoordinate = event.getTripEvent().getLocation();
		for (int i=0; i < route.getNumRoutePoints(); i++) {
			RoutePoint rp1 = route.getPoint(i);
			// Uses the first route point lying within 0.1 map units of the event that is not the
			// last point. The heading of the segment to the next point is returned negated, so
			// rotating the map by it puts the walking direction up: a bearing of 90 gives -90.
			// Returns 0 when no point matches.
			if (mapCoordinate.distanceTo((float) rp1.x, (float) rp1.y) < 0.1f && i < route.getNumRoutePoints()-1) {
				if (i < route.getNumRoutePoints()-1) {
					// calculate direction using next route point
					RoutePoint rp2 = route.getPoint(i+1);
					
					// get bearing
					double bearing = bearing(rp1.y, rp1.x, rp2.y, rp2.x);
					return -1 * bearing;
				} else {
					// calculate direction using previous route point
					RoutePoint rp0 = route.getPoint(i - 1);
					double bearing = bearing(rp0.y, rp0.x, rp1.y, rp1.x);
					return -1 * bearing;
				}
			}
		}
		return 0;
	}
	
	/**
	 * Draws on a 120x120 transparent bitmap centred at (60,60). A 30 px tail runs along the
	 * incoming segment, a 30 px line runs along the outgoing one, and a 7 px arrowhead sits at the
	 * tip. For an outgoing direction of (1,0) the tip is (90,60) and the head passes through
	 * (90,53), (90,67) and (97,60).
	 */
	protected Bitmap generateIconForTurnInstruction(HermesTripEvent event) {
		// create bitmap
		Bitmap b = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		
		// create canvas
		Canvas c = new Canvas(b);
		c.drawColor(Color.TRANSPARENT);
		// create line
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(12);
		p.setShadowLayer(20, 0, 0, Color.BLACK);
		
		// iterate route until coordinate is reached, then draw line from
		// coordinate to next route point
		Odv mapCoordinate = event.getTripEvent().getLocation();
		for (int i=0; i < route.getNumRoutePoints(); i++) {
			RoutePoint rp1 = route.getPoint(i);
			// The loop does not stop at a match, so every route point at the event location adds
			// its own arrow to the same bitmap.
			if (mapCoordinate.distanceTo((float) rp1.x, (float) rp1.y) < 0.1f) {
				if (i < route.getNumRoutePoints()-1) {
					Path path = new Path();
					// At the first route point there is no incoming segment, so the path starts at
					// the centre.
					if (i > 0) {
						// draw line from previous to current
						RoutePoint rp0 = route.getPoint(i - 1);
						double dx = rp1.x - rp0.x;
						double dy = rp1.y - rp0.y;
						double len = Math.hypot(dx, dy); // length of vector
						dx /= len;
						dy /= len;
						path.moveTo((float)(60 - (30 * dx)), (float)(60 - (30 * dy)));
						path.lineTo(60, 60);
					} else {
						path.moveTo(60, 60);
					}
					
					// draw line
					float dx, dy;
					if (i < route.getNumRoutePoints()-1) {
						// draw line from current to next
						RoutePoint rp2 = route.getPoint(i+1);
						dx = (float)(rp2.x - rp1.x);
						dy = (float)(rp2.y - rp1.y);
					} else {
						RoutePoint rp0 = route.getPoint(i - 1);
						dx = (float)(rp1.x - rp0.x);
						dy = (float)(rp1.y - rp0.y);
					}
					
					// normalize
					float len = (float) Math.hypot(dx, dy);
					dx /= len;
					dy /= len;
					
					// draw arrow
					float x = 60 + (dx * 30);
					float y = 60 + (dy * 30);
					path.lineTo(x, y);
					path.lineTo(x + (dy * 7), y - (dx * 7));
					path.lineTo(x - (dy * 7), y + (dx * 7));
					path.lineTo(x + (dx * 7), y + (dy * 7));
					path.lineTo(x + (dy * 7), y - (dx * 7));
					path.lineTo(x, y);
					
					// Switches this view's own layer type, using the stroke paint that carries the
					// shadow.
					setLayerType(View.LAYER_TYPE_HARDWARE, p);
					c.drawPath(path, p);
					
				}
			}
		}
		return b;
	}
	
	protected double getDegreesAfterTurnInstruction(Route r, Odv mapCoordinate) {
		double retval = 0;
		for (int i=0; i < r.getNumRoutePoints(); i++) {
			RoutePoint rp1 = r.getPoint(i);
			if (mapCoordinate.distanceTo((float) rp1.x, (float) rp1.y) < 0.1f) {
				if (i < r.getNumRoutePoints()-1) {

					RoutePoint rp2;
					// At the first point the outgoing segment is measured. At later points the
					// segment ending at the matched point, the incoming one, is measured against
					// the vector (0,-1), and the result is converted from radians to degrees.
					if (i == 0) {
						rp2 = r.getPoint(i + 1);
					} else {
						rp1 = r.getPoint(i-1);
						rp2 = r.getPoint(i);
					}

					double ux = rp2.x - rp1.x;
					double uy = rp2.y - rp1.y;
					
					double angle = MathHelper.getAngleBetweenVectors(ux, uy, 0, -1);
					retval = (180*angle)/Math.PI;
				}
				// Only the first matching point counts; a match on the last route point leaves 0.
				break;
			}
		}
		return retval;
	}

	@Override
	public long getEstimatedFinishedTime() {
		// Expanded with children: arrival is computed from the distance left at the current child.
		// Otherwise the leg's scheduled gap after the previous event is added to the observer's
		// estimate of when that event ends, provided that estimate is positive.
		if (isExpanded() && hermesTripEvent.getChilds().size() > 0) {
			Odv currentTripEventLocation = hermesTripEvent.getChilds().get(getCurrentChildEventIndex()).getTripEvent().getLocation();
			if (currentTripEventLocation != null) {
				return getEstimatedTargetTime(currentTripEventLocation);
			}
		} else if (nextEvent != null && getPreviousTripEvent() != null) {
			long dur = hermesTripEvent.getTripEvent().getTime() - getPreviousTripEvent().getTripEvent().getPlannedTime();
			long previousFinishTime = getHermesControllerObserver().getEstimatedPreviousEventFinishTime();
			if (previousFinishTime > 0) {
				return previousFinishTime+dur;
			}
		}
		return super.getEstimatedFinishedTime();
	}
	
	/**
	 * Sums segment lengths, restarting from zero at each segment that touches the closest point
	 * and skipping the segment that ends at it. For points A,B,C,D with B closest the result is
	 * BC+CD; with D closest it is 0. The closest point is matched by reference, so if none matches
	 * the whole route length is returned.
	 */
	protected float getEstimatedRemainingDistance(Odv currentTripEventLocation) {
		// -- cut old route
		RoutePoint closest = route.getClosestPointTo((float)currentTripEventLocation.getCoordX(), (float)currentTripEventLocation.getCoordY());
		float length = 0;
		for (int i=0; i < route.getNumRoutePoints() - 1; i++) {
			RoutePoint rp1 = route.getPoint(i);
			RoutePoint rp2 = route.getPoint(i+1);
			if (rp1 == closest || rp2 == closest) {
				length = 0;
			}
			if (rp2 != closest) {
				length += rp1.distanceTo(rp2.x, rp2.y);
			}
		}
		return length;
	}
	
	protected long getEstimatedTargetTime(Odv currentTripEventLocation) {
		float length = getEstimatedRemainingDistance(currentTripEventLocation);
		// Integer truncation of length divided by speed gives the remaining milliseconds.
		long remainingDur = (long) (length / estimatedWalkSpeed);
		long time = DateTimeHelper.now() + remainingDur;
		return time;
	}

	/**
	 * Rotates about the bitmap's centre into a bitmap of the same size, so corners are clipped for
	 * angles that are not multiples of 90.
	 */
	protected Bitmap getRotated(Bitmap b, float degrees) {
		Bitmap targetBitmap = Bitmap.createBitmap( b.getWidth(), b.getHeight(), b.getConfig());

		Canvas canvas = new Canvas(targetBitmap);

		Matrix matrix = new Matrix();
		matrix.setRotate(degrees, b.getWidth() / 2, b.getHeight() / 2);

		canvas.drawBitmap(b, matrix, new Paint());

		return targetBitmap;
	}
	
	@Override
	public void hideWarning(HermesListener.MessageHeaders msg, Object... objects) {
		super.hideWarning(msg, objects);
		// A hide request for a different warning type leaves the shown warning untouched.
		if (warningType == msg) {
			if (warningView != null) {
				warningView.setVisibility(View.GONE);
			}
			warningType = HermesListener.MessageHeaders.BLANK;
		}
	}

	@Override
	public void newCurrentPosition(Odv currentPosition) {
		// update control that shows current position
		if (isExpanded() && getViewMode() == HermesViewMode.MAP) {
			if (currentPosition.hasValidCoordinates()) {
				if (useNewMap) {
					setMapViewport(currentPosition.getCoordX(), currentPosition.getCoordY(), AppConfig.getInstance().Map_DefaultZoomlevelInterchange);
				} else {
					getMapView().setViewport(currentPosition.getCoordX(), currentPosition.getCoordY(), AppConfig.getInstance().Map_DefaultZoomlevelInterchange);
				}
			}
		}
	}
	
	@Override
	public void refreshView(long timestamp) {
		// By default the duration covers the full route starting at the given timestamp.
		long dur = (long) (route.getRouteLength() / estimatedWalkSpeed);
		long start = timestamp;
		long end = start+dur;
		// When expanded, only the end moves, to the arrival estimated from the current child.
		// Otherwise a known planned time of the previous event (not -1) becomes the start.
		if (isExpanded() && hermesTripEvent.getChilds().size() > 0) {
			Odv currentTripEventLocation = hermesTripEvent.getChilds().get(getCurrentChildEventIndex()).getTripEvent().getLocation();
			end = getEstimatedTargetTime(currentTripEventLocation);
		} else if (getPreviousTripEvent() != null) {
			HermesTripEvent prev = getPreviousTripEvent();
			if (prev.getTripEvent().getPlannedTime() != -1) {
				start = prev.getTripEvent().getPlannedTime();
				end = start+dur;
			}
		}
		
		String durStr = DateTimeHelper.getDurationString(start, end, false);
		// A duration string equal to the localized "Now" is shown as "<1" minutes instead.
		if (durStr.equals(I18n.get("Now"))) {
			durStr = "<1 " + I18n.get("Duration.Minutes");
		}
		setHeader(I18n.get("TripAction.WALK")+": "+durStr);
		
		refreshHeader(nextEvent);
		
		addManualConfirmation();
	}

	/**
	 * select TripEvent for scrolling the list
	 * 
	 * @param event the trip event to scroll to and highlight
	 */
	private void scrollListToTripEvent(final TripEvent event) {
		if (turnInstructionsList != null) {
			LinearLayout ll = (LinearLayout) turnInstructionsList.getChildAt(0);
			for (int i=0; i < ll.getChildCount(); i++) {
				final TripEventView tev = (TripEventView) ll.getChildAt(i);
				final int index = i; 
				// Posted so each row is laid out before getTop() is read for scrolling. The
				// highlight is chosen by comparing the event by reference.
				turnInstructionsList.post(new Runnable() {
					@Override
					public void run() {
						if (tev.getTripEvent() == event) {
							int y = tev.getTop();
							turnInstructionsList.smoothScrollTo(0, y);
							tev.setBackgroundResource(R.drawable.current_turn_instruction_background);
						} else {
							tev.setBackgroundDrawable(null);
						}
						
						tev.getTripEvent().getAttributes().remove("navigation_step");
						
						// Recomputed at run time, because the current index may have changed since
						// addTurnInstructionView set these markers.
						if (index==getCurrentChildEventIndex()-1) {
							tev.getTripEvent().getAttributes().put("navigation_step", "up");
						} else if (index==getCurrentChildEventIndex()+1) {
							tev.getTripEvent().getAttributes().put("navigation_step", "down");
						}
						
						
						// Passing the same event again makes the row rebind and pick up the
						// changed attribute.
						tev.setTripEvent(tev.getTripEvent());
					}
				});
				
				tev.requestLayout();
			}
			
			
		}
	}
	
	public void setDisplayedPartialTrip(HermesTripEvent nextEvent, Route route) {
		// The child list always comes from this cell's leg event, not from nextEvent; nextEvent is
		// only used for header and confirmation text.
		if (hermesTripEvent.getChilds() == null) {
			turnInstructions.clear();
		} else {
			turnInstructions = hermesTripEvent.getChilds(); 
		}
		this.nextEvent = nextEvent;
		this.route = route;
	}

	public void setEstimatedWalkSpeed(float estimatedWalkSpeed) {
		this.estimatedWalkSpeed = estimatedWalkSpeed;
	}
	
	@Override
	public void setExpanded(boolean expanded) {
		super.setExpanded(expanded);
		
		// Views are rebuilt from scratch on every toggle, so state that must survive, such as the
		// warning, lives in fields.
		removeCurrentViews();
		setDisplayedPartialTrip(nextEvent != null ? nextEvent : hermesTripEvent, route);
		
		if (expanded) {
			
			// Stays -1 if the view mode is neither MAP nor TEXT, and the overlay rules then point
			// at that id.
			int mainViewID = -1;
			
			if (getViewMode() == HermesViewMode.MAP) {
				mainViewID = addMapView();
			} else if (getViewMode() == HermesViewMode.TEXT) {
				mainViewID = addTurnInstructionView();
				
				scrollListToTripEvent(hermesTripEvent.getTripEvent());
			}

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The overlay is anchored to the bottom edge and both sides of the main view.
			params.addRule(RelativeLayout.ALIGN_BOTTOM, mainViewID);
			params.addRule(RelativeLayout.ALIGN_LEFT, mainViewID);
			params.addRule(RelativeLayout.ALIGN_RIGHT, mainViewID);
			
			warningView = new TextView(getContext());
			warningView.setLayoutParams(params);
			int padding = viewPadding/2;
			warningView.setPadding(padding, padding, padding, padding);
			warningView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			warningView.setTextColor(Color.WHITE);
			// ARGB value: semi-transparent dark background behind white text.
			int color = 0xCC1A1A1A;
			warningView.setBackgroundColor(color);
			warningView.setGravity(Gravity.CENTER);
			
			warningView.setVisibility(View.GONE);
			
			// Replays a warning received while collapsed or before this TextView existed.
			if (HermesListener.MessageHeaders.BLANK != warningType) {
				showWarning(warningType, warningData);
			}
			
			additionalInformationHeader.setAdditionalMenuText(I18n.get("HERMES.WALK_ARRIVE.AdditionalMenuName"));
			
			if (hermesTripEvent.getChilds().size() > 0) {
				// Re-applies the current child so the list highlight or map position matches the
				// index kept across the rebuild.
				currentTripEvent(hermesTripEvent.getChilds().get(getCurrentChildEventIndex()));
			}
		}
		
		refreshView(System.currentTimeMillis());
		
		requestLayout();
	}
	
	@Override
	public void showWarning(HermesListener.MessageHeaders msg, Object... data) {
		super.showWarning(msg, data);
		
		// Stored even when no overlay exists, so setExpanded can show it later; messages other
		// than these two are stored but not displayed here.
		warningType = msg;
		warningData = data;
		if (warningView != null) {
			if (HermesListener.MessageHeaders.STATUS_OFF_TRACK == warningType) {
				warningView.setVisibility(View.VISIBLE);
				warningView.setText(R.string.hermes_off_track);
			} else if (HermesListener.MessageHeaders.STATUS_DELAYED == warningType) {
				// For STATUS_DELAYED, data[0] must be a Boolean. A critical delay leaves the
				// overlay as it was.
				boolean critical = (Boolean)data[0];
				if (!critical) {
					warningView.setVisibility(View.VISIBLE);
					warningView.setText(R.string.hermes_speed_up);
				}
			}
		}
	}
	
	protected void refreshHeader(final HermesTripEvent tripEvent) {
		// Posted to run on the UI thread after the current layout pass; needs route, speed, the
		// observer and a non-null tripEvent.
		post(new Runnable() {
			@Override
			public void run() {
				long prevTime = getHermesControllerObserver().getEstimatedPreviousEventFinishTime();
				long dur = (long) (route.getRouteLength() / estimatedWalkSpeed);
				long time;
				// -1 from the observer means no estimate exists for the previous event, so the
				// current time is used as the base.
				if (prevTime != -1) {
					time = prevTime + dur;
				} else {
					time = DateTimeHelper.now() + dur;
				}
				if (isExpanded() && hermesTripEvent.getChilds().size() > 0) {
					Odv currentTripEventLocation = hermesTripEvent.getChilds().get(getCurrentChildEventIndex()).getTripEvent().getLocation();
					time = getEstimatedTargetTime(currentTripEventLocation);
				}
				
				String durStr = DateTimeHelper.getDurationString(0, time, false);
				
				String dirStr = I18n.get("TripAction.GOTO")+" "+ tripEvent.getTripEvent().getLocation().getFullName();
				
				//handle duration
				int min = (int)((dur / 60000) % 60);

				int lenght = Math.round(route.getRouteLength());
				
				String destinationTimeText = I18n.get("HERMES.DurationNor") + " ";
				
				// Below one minute only the rounded length is shown, without a duration.
				if (min > 0) {
					destinationTimeText += min+I18n.get("Duration.Minutes")+" (ca. "+ lenght +"m)";
				} else {
					destinationTimeText +=lenght+"m";					
				}

				// set header
				if (isExpanded() && eventHeader!=null) {
					eventHeader.configureHeader(dirStr, destinationTimeText, eventHeaderImageName);
				}
				
			}
		});
	}

	/**
	 * Walks the route once, assigning the current level to each point until a point matches the
	 * next child's location. From there the level switches to that child's level, and the search
	 * for the following child resumes at that same point. With children on levels 0 and 1 at
	 * points 2 and 5, points 0-2 get 0 and points 3-5 get 1.
	 */
	private void updateRouteLevelsUsingTurnInstructions(Route route) {
		int level = route.getPoint(0).level;
		int ix = 0;
		for (HermesTripEvent ti : hermesTripEvent.getChilds()) {
			for (int i=ix; i < route.getNumRoutePoints(); i++) {
				RoutePoint rp = route.getPoint(i);
				if (ti.getTripEvent().getLocation().distanceTo((float) rp.x, (float) rp.y) < 0.1f) {
					level = ti.getTripEvent().getLocation().getLevel();
					rp.level = (short)level;
					ix = i;
					break;
				} else {
					rp.level = (short)level;
				}
			}
			
		}

	}
	
	protected void updateViewToChildEvent(int index) {
		// Indices outside the child list are ignored.
		if (index >= 0 && index < hermesTripEvent.getChilds().size()) {
			HermesTripEvent event = hermesTripEvent.getChilds().get(index);
			if (getViewMode() == HermesViewMode.TEXT) {
				scrollListToTripEvent(event.getTripEvent());
			} else if (getViewMode() == HermesViewMode.MAP) {

				int level = event.getTripEvent().getLocation().getLevel();
				
				if (!useNewMap) {
					getMapLevelControls().setLevel(level, getOsmDroidMapView());
					
					getMapView().setZoomlevel(getMapConfig().getMaxZoomlevel());
					getMapView().scrollSmoothlyTo(event.getTripEvent().getLocation().getCoordX(), event.getTripEvent().getLocation().getCoordY());
					getMapView().setStructuralLevel(level);
					getMapLevelControls().setLevel(level);
				} else {
					getOsmDroidMapView().setStructuralLevel(level);
					
					getMapLevelControls().setLevel(level, getOsmDroidMapView());
					int zoomlevel = level==0 ? AppConfig.getInstance().Map_DefaultZoomlevelInterchange : AppConfig.getInstance().Map_DefaultZoomlevelInterchangeIndoor;
					setMapViewport(event.getTripEvent().getLocation().getCoordX(), event.getTripEvent().getLocation().getCoordY(), zoomlevel);
				}
				
				// The previous arrow is enabled for any index above 0, and the next arrow for
				// every index except the last.
				updateNextPrevArrows(nextPrevEventView, index > 0, index  >= hermesTripEvent.getChilds().size()-1 ? false : true);
				
				if (!useNewMap) {
					// All markers are cleared and the trip is redrawn, so only this child's
					// instruction icon is added on top.
					getPointLayer().removeAll();
				} else {
					getOsmDroidMapView().removeAllPoints();
				}
				addCurrentTripToMap();
				Odv ti = event.getTripEvent().getLocation().copy();
				boolean ignoreMapRotation = false;
				
				Bitmap rotatedIcon;
				
				if (event.getTripEvent().getAction().equals(TripEvent.Action.LEFT) || 
						event.getTripEvent().getAction().equals(TripEvent.Action.SLIGHT_LEFT) ||  
						event.getTripEvent().getAction().equals(TripEvent.Action.SHARP_LEFT) ||  
						event.getTripEvent().getAction().equals(TripEvent.Action.RIGHT) ||  
						event.getTripEvent().getAction().equals(TripEvent.Action.SLIGHT_RIGHT) ||  
						event.getTripEvent().getAction().equals(TripEvent.Action.SHARP_RIGHT) ||  
						event.getTripEvent().getAction().equals(TripEvent.Action.STRAIGHT) ) {
					
					// the generated arrow already follows the route direction
					rotatedIcon = generateIconForTurnInstruction(event);
					// The arrow is drawn in map coordinates along the route, so it is marked to
					// ignore map rotation; action images are not.
					ignoreMapRotation = true;
				} else {
					rotatedIcon = TripEventView.getTripActionImage(getContext(), event.getTripEvent());
				}
				
				ti.setIcon(rotatedIcon);
				
				// The map is turned to the walking direction only when auto-rotation is set to the
				// walk mode.
				if (ROTATION_STATUS_WALK.equalsIgnoreCase(autoRotateStatus)) {
					osmDroidMapView.setMapOrientation((float) calculateAndRotateMapBasedOnRoute(event));
				}
				
				if (!useNewMap) {
					getPointLayer().addPoint(ti, false);
				} else {
					// Instruction icons go on layer 3, above the start and end flags on layer 2.
					getOsmDroidMapView().addPoint(ti, 3, ignoreMapRotation);
				}
			}
			
			
			
		}
		
	}

}
