/*
 * Turns messages from a HermesControl trip assistant into screen updates: a stack of one view per
 * visible trip event in a scroll container, plus current-position and destination labels, warnings
 * and reschedule dialogs. initViewsWithTrip must run first, after setHermesSettings and ideally
 * setTTSEngine; it builds the views, the position name resolver, the control and, for public
 * transport, a realtime notifier. Messages arrive in onSomethingHappened, which dispatches to
 * private handlers that mostly post their work onto the UI thread. newCurrent walks
 * expandedViewIndex from the start view toward the destination view with an animation and drops
 * the views left behind. onDestroy releases control, resolver and notifier and can ask the
 * activity to plan a new trip.
 */
package com.ixvatro.common.hermes.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HermesControl;
import com.ixvatro.common.hermes.HermesListener;
import com.ixvatro.common.hermes.HermesSettings;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.hermes.TripEventStorage;
import com.ixvatro.common.hermes.ui.views.HermesBasicView;
import com.ixvatro.common.hermes.ui.views.HermesDestinationView;
import com.ixvatro.common.hermes.ui.views.HermesExitVehicleView;
import com.ixvatro.common.hermes.ui.views.HermesPublicTransportView;
import com.ixvatro.common.hermes.ui.views.HermesWalkITView;
import com.ixvatro.common.hermes.ui.views.HermesWelcomeView;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.speech.textToSpeech.TextToSpeechEngine;
import com.ixvatro.common.ui.views.StickyTextView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.http.addInfo.AddInfoRequest;
import com.ixvatro.efa.http.request.wrappers.CurrentPositionNameResolver;
import com.ixvatro.efa.http.request.wrappers.ICurrentPositionNameResolverListener;
import com.ixvatro.efa.http.request.wrappers.PseudoRealtimeNotifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Steuert die Ansichten und Events aus der Logik heraus
 */
@Deprecated
public class HermesController implements HermesListener {

	/**
	 * Log tag used by every Log call in this class.
	 */
	private final static String CLAZZ = "HermesActivityController";

	/**
	 * Referenz auf die Aktivität welche den Controller benutzt
	 */
	HermesActivity hermesActivity;

	/**
	 * View in der alle Sub-Views liegen
	 */
	LinearLayout root;

	/**
	 * Alle den Reisabschnitt darstellenden Views
	 */
	List<HermesBasicView> views;

	/**
	 * Trip event welches das Reiseziel darstellt
	 */
	HermesTripEvent destinationTripEvent;

	/**
	 * Index des momentan ausgeklappten Views (wird alle in einer Liste gespeichert)
	 */
	int expandedViewIndex;

	/**
	 * Steuerungsklasse für den Reiseassistenten
	 */
	HermesControl hermesControl;

	/**
	 * Wenn true, werden alle Views nach dem aktiven zum löschen markiert
	 */
	boolean removeMarkedViews;

	/**
	 * Klasse, welche festellt, welches Objekt sich an der momentanen position befindet
	 * (Bahngste, Haltestelle, Strasse, ..)
	 */
	CurrentPositionNameResolver positionNameResolver;

	/**
	 * Hält Echtzeitdaten im Speicher >> sorgt dadurch dafür immer aktuelle daten in Hermes zu haben
	 */
	PseudoRealtimeNotifier realtimeNotifier;

	/**
	 * Position des nutzers
	 */
	private Odv currentOdv;

	/**
	 * Set by hermesNewCurrent from the current event's action; while true, position updates and
	 * the no-GPS text are ignored, so the label keeps the stop names set by vehicle events.
	 */
	private boolean insideVehicle;

	/**
	 * Engine der tts funktion
	 */
	private TextToSpeechEngine ttsEngine;

	/**
	 * einstellungen des nutzers für Hermes
	 */
	private HermesSettings hermesSettings;

	/**
	 * Erledigte tripEvents >> wichte für ladebalken
	 */
	float tripEventsDone = 0;

	/**
	 * tripEvents zahl >> wichte für ladebalken
	 */
	float tripEventsTotal = 0;

	/**
	 * Klappt den nächsten View aus, solange noch der Willkommens-View ausgeklappt ist
	 */
	Runnable welcomeMessageScrollerRunnable = new Runnable() {

		@Override
		public void run() {
			// Exact class comparison, so a subclass of HermesWelcomeView would not count as the
			// welcome view here.
			HermesBasicView expandedView = views.get(expandedViewIndex);
			if (HermesWelcomeView.class.equals(expandedView.getClass())) {
				hermesActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// A null event makes newCurrent step exactly one view further along the
						// trip.
						newCurrent(null);
					}
				});
			}
		}
	};

	/**
	 * Gibt zurück wie viel prozent der als erledigt markierten tripEvents existieren zur Anzahl der HermesTrips >>
	 * Zeigt Fortschritt in %
	 * 
	 * @return %done
	 */
	public int getProgress() {
		// Rounds the done/total ratio up to the next multiple of 5 after clamping to 0..100; for
		// example, 7 done of 18 total gives 38.88, truncated to 38, then ceil(7.6) * 5 = 40.
		int result;
		// Before initViewsWithTrip sets the total, the progress is reported as 0 instead of
		// dividing by zero.
		if (tripEventsTotal == 0) {
			result = 0;
		} else {
			result = (int) ((tripEventsDone / tripEventsTotal) * 100);
			if (result < 0) {
				result = 0;
			}
			if (result > 100) {
				result = 100;
			}
			result = (int) (Math.ceil(result / 5.0) * 5.0);
		}
		return result;
	}

	public HermesController(HermesActivity hermesActiviy, LinearLayout root) {
		super();
		this.hermesActivity = hermesActiviy;
		this.root = root;
		// Wrapped in a synchronized list because views is read from UI-thread runnables as well as
		// from listener callbacks that may run on other threads.
		views = Collections.synchronizedList(new ArrayList<HermesBasicView>());
		// Reset here, but initViewsWithTrip later points it at the last list entry, which is the
		// start view.
		this.expandedViewIndex = 0;
		// With this set, newCurrent removes views that belong to passed trip events once its
		// animation ends.
		this.removeMarkedViews = true;
	}

	/**
	 * Sucht den View, der das übergebene TripEvent darstellt in den gespeicherten Views ...
	 * 
	 * @param event
	 * @return view, null wenn keine gefunden
	 */
	private HermesBasicView findViewWithTripEvent(HermesTripEvent event) {
		// Linear search by identifier, ignoring case; the first match wins, so duplicate
		// identifiers always resolve to the earliest view in the list.
		for (HermesBasicView view : views) {
			if (view.getHermesTripEvent().getIdentifier().equalsIgnoreCase(event.getIdentifier())) {
				return view;
			}
		}
		Log.d(CLAZZ, "WARNING: No view found for "+event);
		
		return null;

	}

	/**
	 * Sub-events that have a parent are handed to the parent's view; for stops passed in a vehicle
	 * and for exits, the position label also shows the approached location ahead of time.
	 */
	private void hermesApproachingTripEvent(final HermesTripEvent tripEvent) {
		hermesActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (tripEvent.getParent() != null) {
					HermesBasicView view = findViewWithTripEvent(tripEvent.getParent());
					view.approachingTripEvent(tripEvent);
				}
			}
		});

		if ((tripEvent.getTripEvent().getAction().equals(TripEvent.Action.PASS_THROUGH_STOP))
				|| (tripEvent.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE))) {
			final StickyTextView currentPositionLabel = ((StickyTextView) root.findViewById(R.id.current_position_label));
			currentPositionLabel.post(new Runnable() {

				@Override
				public void run() {
					// The second argument is true here and for the "CUR:" text, but false for
					// resolver and power-save texts; it is passed through to StickyTextView
					// unchanged.
					currentPositionLabel.setText(tripEvent.getTripEvent().getLocationText(), true);

				}
			});
		}
	}

	private void hermesCurrentPositionUpdate(final Odv odv) {
		hermesActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Position names are only resolved outside vehicles; insideVehicle also stops the
				// resolver so it does not overwrite stop names.
				if (!insideVehicle) {
					currentOdv = odv.copy();
					positionNameResolver.resolveName(currentOdv);
				}
			}
		});
	}

	private void hermesDestinationReached() {
		hermesActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				TextView destinationLabel = (TextView) root.findViewById(R.id.destination_label);
				destinationLabel.setText(hermesActivity.getString(R.string.destination_reached) + " "
						+ destinationTripEvent.getTripEvent().getLocationText());
			}
		});
		// Null checks are needed because the notifier only exists for public transport trips and
		// onDestroy may already have cleared both.
		if (positionNameResolver != null) {
			positionNameResolver.stop();
		}

		if (realtimeNotifier != null) {
			realtimeNotifier.stopChecking();
		}

	}

	private void hermesDistancesToCurrentLocationCalculated(final Odv currentOdv) {
		// Each view gets the new position through its own post, so the update runs on the UI
		// thread later in the view's queue.
		for (HermesBasicView view : views) {
			if (view instanceof HermesBasicView) {
				view.post(new Runnable() {

					@Override
					public void run() {
						view.newCurrentPosition(currentOdv);
					}
				});
			}
		}
	}

	private void hermesNewCurrent(final HermesTripEvent tripEvent) {

		hermesActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Top-level events move the expanded view through newCurrent; sub-events only
				// update the view of their parent.
				if (tripEvent.getParent() != null) {
					HermesBasicView view = findViewWithTripEvent(tripEvent.getParent());
					view.currentTripEvent(tripEvent);
				} else {
					newCurrent(tripEvent);
				}
			}
		});
		// Only ENTER_VEHICLE and PASS_THROUGH_STOP count as being in a vehicle; every other
		// action, walking included, switches back to outside.
		if ((tripEvent.getTripEvent().getAction().equals(TripEvent.Action.ENTER_VEHICLE))
				|| (tripEvent.getTripEvent().getAction().equals(TripEvent.Action.PASS_THROUGH_STOP))) {
			insideVehicle();
		} else {
			outsideVehicle();
		}
		if (tripEvent.getTripEvent().getAction().equals(TripEvent.Action.PASS_THROUGH_STOP)
				|| tripEvent.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE)) {
			// If the approaching handler already put this location on the label, the method
			// returns here, which also skips the tripEventsDone increment below.
			if (tripEvent.isApproached()) {
				return;
			} else {
				final StickyTextView currentPositionLabel = ((StickyTextView) root
						.findViewById(R.id.current_position_label));
				currentPositionLabel.post(new Runnable() {

					@Override
					public void run() {
						currentPositionLabel.setText("CUR: " + tripEvent.getTripEvent().getLocationText(), true);

					}
				});
			}
		}
		tripEventsDone++;
	}

	private void hermesNoGPS() {
		// Inside a vehicle the label shows stop names, so a missing GPS fix is not shown there.
		if (!insideVehicle) {
			TextView textView = (TextView) root.findViewById(R.id.current_position_label);
			textView.post(new Runnable() {
				@Override
				public void run() {
						textView.setText(R.string.no_gps);
				}
			});
		}
	}
	
	private void hermesOffTrack(final HermesTripEvent tripEvent) {
		if (tripEvent != null) {
			HermesBasicView view = findViewWithTripEvent(tripEvent);
			// Sub-events usually have no view of their own, so the warning falls back to the
			// parent's view; with neither found, nothing is shown.
			if ((view == null) && (tripEvent.getParent() != null)) {
				view = findViewWithTripEvent(tripEvent.getParent());
			}
			if (view != null) {
				final HermesBasicView hermesView = view;
				hermesView.post(new Runnable() {

					@Override
					public void run() {
						hermesView.showWarning(MessageHeaders.STATUS_OFF_TRACK);
					}
				});
			}
		}

	}

	private void hermesOnTrackAgain(final HermesTripEvent tripEvent) {
		if (tripEvent != null) {
			HermesBasicView view = findViewWithTripEvent(tripEvent);
			if ((view == null) && (tripEvent.getParent() != null)) {
				view = findViewWithTripEvent(tripEvent.getParent());
			}
			if (view != null) {
				final HermesBasicView hermesView = view;
				hermesView.post(new Runnable() {

					@Override
					public void run() {
						hermesView.hideWarning(MessageHeaders.STATUS_OFF_TRACK);
					}
				});
			}
		}
	}

	private void hermesOriginOfTripTooFar() {
		hermesActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showRescheduleTripDialog(hermesActivity.getString(R.string.warning),
						hermesActivity.getString(R.string.hermes_origin_too_far), true);
			}
		});
	}

	private void hermesPastTrip() {
		// Tears down control, resolver and notifier without replanning before the activity is told
		// and dialog 5 is shown.
		onDestroy(false);
		hermesActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				hermesActivity.onTurnedOffAutomatically();
				hermesActivity.showDialog(5);

			}
		});
	}

	

	private void hermesPowerSaveMode(final boolean active) {
		final StickyTextView currentPositionLabel = ((StickyTextView) root.findViewById(R.id.current_position_label));
		currentPositionLabel.post(new Runnable() {

			@Override
			public void run() {
				if (active) {
					// Uses the non-sticky setText variant, unlike the stop names set in vehicle
					// events.
					currentPositionLabel.setText(R.string.hermes_powersave_mode_on, false);
				} else {
					currentPositionLabel.setText(R.string.hermes_powersave_mode_off, false);

				}
			}
		});
	}

	private void hermesRealtimeUpdate() {
		hermesActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// A realtime change is handled like a clock tick: every view and the destination
				// info recompute their times.
				minuteChanged();
			}
		});
	}

	private void hermesSpeedUp(HermesTripEvent tripEvent) {
		HermesBasicView view = findViewWithTripEvent(tripEvent);
		// Same lookup as for off-track warnings: the event's own view, else its parent's.
		if ((view == null) && (tripEvent.getParent() != null)) {
			view = findViewWithTripEvent(tripEvent.getParent());
		}
		if (view != null) {
			final HermesBasicView hermesView = view;
			hermesView.post(new Runnable() {

				@Override
				public void run() {
					hermesView.showWarning(MessageHeaders.STATUS_DELAYED, false);
				}
			});
		}
	}

	private void hermesStatusHasMissedVehicle(final HermesTripEvent tripEvent) {
		String msg = hermesActivity.getString(R.string.hermes_has_missed_vehicle);

		// The string resource carries a $LINE placeholder that is replaced by the long line name
		// of the missed event.
		msg = msg.replace("$LINE", tripEvent.getTripEvent().getLongLineName());
		showRescheduleTripDialog(hermesActivity.getString(R.string.warning), msg, true);
	}

	private void hermesStatusNotReachable(HermesTripEvent tripEvent) {
		String message = hermesActivity.getString(R.string.hermes_next_connection_unreachable);
		// A dialog is only shown when an event is given; STATUS_DELAYED messages reach this method
		// with null.
		if (tripEvent == null) {
			message.replace("$LINE", "");
		} else {
			message = message.replace("$LINE", tripEvent.getTripEvent().getLongLineName());
			showRescheduleTripDialog(hermesActivity.getString(R.string.warning), message, true);
		}
	}

	private void hermesTripNotFeasibleAnymore() {
		showRescheduleTripDialog(hermesActivity.getString(R.string.warning),
				hermesActivity.getString(R.string.hermes_unfeasible_trip), true);
	}

	/**
	 * Paired with out() by onSomethingHappened to bracket each handler call in the debug log.
	 */
	private void in(String method) {
		Log.d(CLAZZ, "DEBUGGING in: " + method + " >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
	}

	/**
	 * Initialisiert die Activity mit einem Trip. insbesondere werden die HermesTripEvents und dynamischen Views für die
	 * Anzeige erzeugt und im GUI angemeldet, sowie Handler und Listener für die Steuerung initialisiert
	 * 
	 * @param trip
	 *            Trip, der den gesamten Reiseablauf enthält
	 */
	public void initViewsWithTrip(Trip trip, Odv origin, Odv destination, boolean isArrival,
			Long dateTime) {

		// The container is asked to keep views at 111dp by default; its expanded height is what
		// newCurrent later animates views to.
		TwoViewsWhereBottomViewHasMinDoubleHeightLayout scrollviewContainer = (TwoViewsWhereBottomViewHasMinDoubleHeightLayout) root
				.findViewById(R.id.scrollview_content);
		scrollviewContainer.setPreferredViewHeight(UIHelper.convertDpToPixelAsInt(111.0F,
				hermesActivity.getApplicationContext()));
		scrollviewContainer.setBackgroundResource(R.drawable.hermes_activity_background);
		if (HermesBasicView.HERMES_DEBUGGING_ENABLED) {
			scrollviewContainer.setBackgroundColor(Color.GREEN);
		}
		// Each trip event is wrapped in a HermesTripEvent, and TripEventStorage is used for the
		// action searches below.
		List<TripEvent> tripEvents = TripEvent.generateFromTrip(trip, true, false);
		List<HermesTripEvent> hermesTripEvents = HermesTripEvent.generateFromTripEvents(tripEvents);
		TripEventStorage tripEventStorage = new TripEventStorage(hermesTripEvents);

		// wir iterieren umgekehrt über die liste, damit wir nur neue Views oben hinzufügen (es wird zuletzt in der liste
		// das erste element ganz oben angeordnet)
		for (int i = hermesTripEvents.size() - 1; i >= 0; i--) {
			HermesTripEvent hermesTripEvent = hermesTripEvents.get(i);

			// nur sichtbare Events erhalten einen View
			if (hermesTripEvent.isVisible()) {
				HermesBasicView view = null;
				// The view type is chosen by the event's action; any action not listed falls
				// through to the public transport view.
				if (hermesTripEvent.getTripEvent().getAction().equals(TripEvent.Action.REACHED_DESTINATION)) {
					view = new HermesDestinationView(hermesActivity.getApplicationContext(), hermesTripEvent);
				} else if (hermesTripEvent.getTripEvent().getAction().equals(TripEvent.Action.STARTING_AT)) {
					view = new HermesWelcomeView(hermesActivity.getApplicationContext(), hermesTripEvent);
				} else if (hermesTripEvent.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE)) {
					// The exit view gets the route of the partial trip the exit event belongs to.
					int partialTripIndex = hermesTripEvent.getTripEvent().getPartialTripIndex();
					Route route = trip.getPartialTrip(partialTripIndex).getRoute();
					view = new HermesExitVehicleView(hermesActivity.getApplicationContext(), hermesTripEvent, route);
				} else if (TripEvent.Action.WALK_ARRIVE.equals(hermesTripEvent.getTripEvent().getAction())) {
					HermesWalkITView walkView = new HermesWalkITView(hermesActivity.getApplicationContext(),
							hermesTripEvent);
					// The walk view shows the next ENTER_VEHICLE event after this walk together
					// with the route of the walk's own partial trip.
					HermesTripEvent enterVehicle = tripEventStorage.findNextWithAction(TripEvent.Action.ENTER_VEHICLE,
							hermesTripEvent);
					int partialTripIndex = hermesTripEvent.getTripEvent().getPartialTripIndex();
					Route route = trip.getPartialTrip(partialTripIndex).getRoute();
					walkView.setDisplayedPartialTrip(enterVehicle, route);
					view = walkView;
				} else {
					view = new HermesPublicTransportView(hermesActivity.getApplicationContext(), hermesTripEvent);
				}

				views.add(view);
				scrollviewContainer.addView(view);

				// zwischenabstand vergrößern
				if (i == 0) {
					view.setExpanded(true);
				} else {
					LayoutParams params = (LayoutParams) view.getLayoutParams();
					params.setMargins(0, params.topMargin, 0, UIHelper.convertDpToPixelAsInt(30.0F,
							hermesActivity.getApplicationContext()));
					view.setLayoutParams(params);
				}
			}
		}

		// letzter view wird als aktuell angesehen
		expandedViewIndex = views.size() - 1;

		// gibt die Überschrift "aktuelle Position" an
		TextView currentPosition = (TextView) root.findViewById(R.id.current_position_label);
		currentPosition.setText(trip.getOrigin().getName());

		// der tripevent vor dem DESTINATION tripevent wird geholt
		int index = hermesTripEvents.indexOf(tripEventStorage.findFirstWithAction(TripEvent.Action.REACHED_DESTINATION)) - 1;
		destinationTripEvent = hermesTripEvents.get(index);

		updateDestinationInfo();

		// Dieser Block ist ein Hack, der das Scrollen der Scrollview erzwingt
		final ScrollView scroller = (ScrollView) root.findViewById(R.id.scrollView1);
		// Delayed by one second so the scroll to the bottom, where the start view sits, happens
		// after layout.
		scroller.postDelayed(new Runnable() {

			@Override
			public void run() {
				scroller.fullScroll(ScrollView.FOCUS_DOWN);
			}
		}, 1000);

		// wir holen uns den namen des ortes an der position
		positionNameResolver = new CurrentPositionNameResolver(1800000,
				new ICurrentPositionNameResolverListener() {

					@Override
					public void onAborted(HttpRequest request) {
					}

					// Resolved names are posted to the position label on the UI thread, since the
					// callback thread is not fixed here.
					@Override
					public void onResult(final Odv odv) {
						StickyTextView currentPositionLabel = ((StickyTextView) root
								.findViewById(R.id.current_position_label));
						currentPositionLabel.post(new Runnable() {

							@Override
							public void run() {
								currentPositionLabel.setText(odv.getName(), false);
							}
						});
					}

				});
		boolean debuggingModeEnabled = AppConfig.getInstance().HERMES_LogFileIsEnabled;

		hermesControl = new HermesControl(hermesActivity.getApplicationContext(),
				GlobalDataManager.getInstance(), MainLoop.getInstance());

		// Registered before turnOn, so messages sent once the control starts running reach this
		// controller.
		hermesControl.addListener(this);

		// Uses the settings and TTS engine stored earlier; if setHermesSettings was not called,
		// null settings are passed.
		hermesControl.turnOn(hermesSettings, hermesActivity.getApplicationContext(), ttsEngine, trip, hermesTripEvents,
				debuggingModeEnabled);

		// wir holen uns echtzeitdaten nur, wenn es nötig ist
		if (!trip.isIndividualTransportTrip()) {
			realtimeNotifier = new PseudoRealtimeNotifier(hermesActivity.getApplicationContext(), origin,
					destination, dateTime, isArrival, trip, hermesControl);
			realtimeNotifier.startChecking(30, true);
		}

		// Example: 20 generated events give a total of 18 for getProgress.
		tripEventsTotal = hermesTripEvents.size() - 2;
	}

	private void insideVehicle() {
		insideVehicle = true;
		// Requires initViewsWithTrip to have created the resolver; it is resumed indirectly when
		// the next position update arrives outside a vehicle.
		positionNameResolver.stop();
	}

	/**
	 * Aktualisiert alle Views und die Zielinformationen mit der aktuellen Uhrzeit
	 */
	public void minuteChanged() {

		// elapsedRealtime is monotonic, so the benchmark is not affected by changes to the wall
		// clock.
		long begin = SystemClock.elapsedRealtime();

		// alle views erhalten die aktuelle uhrzeit um sich zu updaten
		for (HermesBasicView view : views) {
			// All views receive the same wall-clock time so they stay consistent with each other
			// in one pass.
			view.timerUpdate(System.currentTimeMillis());
		}

		updateDestinationInfo();

		Log.d(CLAZZ, "BENCHMARK minuteChanged took: " + (SystemClock.elapsedRealtime() - begin));
	}

	/**
	 * Synchronized because it is called from several UI runnables and from newCurrentByUser, and
	 * it reads and moves expandedViewIndex.
	 */
	public synchronized void newCurrent(HermesTripEvent tripEvent) {

		if (tripEvent != null) {
			Log.d(CLAZZ, "new current: " + tripEvent.toString());
		} else {
			Log.d(CLAZZ, "new current: null");
		}

		int animDuration = 200;
		if (HermesBasicView.HERMES_DEBUGGING_ENABLED) {
			animDuration = 1000;
		}

		// nach dem ziel muss es nicht mehr ausgeklappt werden
		HermesBasicView expandedView = views.get(expandedViewIndex);
		// Once the destination view is expanded, there is no later view, so the index is left
		// unchanged.
		if (!(expandedView instanceof HermesDestinationView)) {

			// der View vor dem aktuell ausgefahrenem View wird nun ausgefahren
			if (tripEvent != null) {
				// Expands the view after the one showing the event. Example: views [dest, C, B,
				// start], index 3, event B at index 2 gives index 1 (C). If no view matches, the
				// index stays the same and nothing happens below.
				for (int i = 0; i < views.size(); i++) {
					HermesBasicView hbv = views.get(i);
					if (hbv.getHermesTripEvent().getIdentifier().equalsIgnoreCase(tripEvent.getIdentifier())) {
						expandedViewIndex = i - 1;
						break;
					}
				}
			} else {
				// A null event advances exactly one step, e.g. from 3 to 2.
				expandedViewIndex--;
			}
			final HermesBasicView view = views.get(expandedViewIndex);

			// wenn sich der ausgeklappte view nicht ändert, ist nichts zu tun
			if (view.equals(expandedView)) {
				Log.d(CLAZZ, "views are equal, nothing to do");
			} else {

				TwoViewsWhereBottomViewHasMinDoubleHeightLayout parent = (TwoViewsWhereBottomViewHasMinDoubleHeightLayout) view
						.getParent();
				int expandedHeight = parent.getExpandedHeight();

				// Grows the view from its present size to the container's expanded height while
				// keeping its width.
				ResizeAnimation anim = new ResizeAnimation(view, view.getWidth(), view.getHeight(), view.getWidth(),
						expandedHeight);
				anim.setDuration(animDuration);

				// Scrolls the view up 10px about every 30ms during the animation; started in
				// onAnimationStart and stopped through the flag in onAnimationEnd.
				class MyThread extends Thread {

					boolean isInterupted = false;
					ScrollView scroller = (ScrollView) root.findViewById(R.id.scrollView1);

					public void run() {
						while (!isInterupted) {
							try {
								Thread.sleep(30);

								scroller.post(new Runnable() {

									@Override
									public void run() {
										scroller.scrollBy(0, -10);
									}
								});
							} catch (InterruptedException e) {

							}
						}
					}

					public void setInterupted(boolean isInterupted) {
						this.isInterupted = isInterupted;
					}
				}

				final MyThread thread = new MyThread();

				AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
				alphaAnimation.setDuration(animDuration);
				alphaAnimation.setFillAfter(true);

				// wenn die animation vorbei ist, müssen alle nachfolgenden
				// views gelöscht werden
				AnimationListener myListener = new AnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) {

						thread.setInterupted(true);
						final ScrollView scroller = (ScrollView) root.findViewById(R.id.scrollView1);

						if (removeMarkedViews) {
							// Removal is posted, so it runs after the rest of onAnimationEnd; the
							// scroll offset below only reads indices lower than expandedViewIndex,
							// which this removal does not touch.
							scroller.post(new Runnable() {
								
								@Override
								public void run() {
									LinearLayout scrollViewContent = (LinearLayout) root.findViewById(R.id.scrollview_content);
									List<HermesBasicView> viewsToRemove = new ArrayList<HermesBasicView>();
									// Views with a higher index belong to earlier events that have
									// been passed, and they sit below the new view in the layout.
									for (int i = expandedViewIndex + 1; i < views.size(); i++) {
										Log.d(CLAZZ, "removing view: " + String.valueOf(views.get(i)));
										scrollViewContent.removeView(views.get(i));
										viewsToRemove.add(views.get(i));
									}
									views.removeAll(viewsToRemove);
									scrollViewContent.removeView(expandedView);

									LayoutParams params = (LayoutParams) view.getLayoutParams();
									// Drops the 30dp gap from initViewsWithTrip now that this is
									// the lowest remaining view.
									params.bottomMargin = 0;
									view.setLayoutParams(params);

									scroller.requestLayout();

								}
							});

						}

						view.setExpanded(true);
						view.getLayoutParams().height = parent.getExpandedHeight();

						// Scrollposition aus den Höhen der vorangehenden Views berechnen
						int y = 0;
						// Sums height plus bottom margin of views 0 to expandedViewIndex - 2; with
						// index 3 that adds views 0 and 1 to get the target scroll position.
						for (int i = 0; i < expandedViewIndex - 1; i++) {
							HermesBasicView v = views.get(i);
							y += v.getHeight();
							LayoutParams params = (LayoutParams) v.getLayoutParams();
							y += params.bottomMargin;
						}
						
						final int dy = y;
						scroller.post(new Runnable() {
							
							@Override
							public void run() {
								scroller.smoothScrollTo(0, dy);
								
							}
						});
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationStart(Animation animation) {
						thread.start();
					}
				};

				anim.setAnimationListener(myListener);

				view.startAnimation(anim);
			}
		}
	}

	/**
	 * Ermöglicht manuelles Setzen des views
	 */
	public void newCurrentByUser() {
		// Tells the control that the view expanded at present is done, then moves the screen one
		// view ahead in the same way as an automatic step.
		HermesBasicView expanded = views.get(expandedViewIndex);
		hermesControl.setNewCurrent(expanded.getHermesTripEvent());
		newCurrent(null);
	}

	/**
	 * Diese Methode wird, wenn die Activity zerstört wird aufgerufen
	 * 
	 * @param notifyActivity
	 *            indiziert, ob die Activity eine neue Reiseplanung starten soll
	 */
	public void onDestroy(boolean notifyActivity) {
		// Each part is nulled after being stopped, so repeated calls (a past trip followed by a
		// dialog button) do nothing twice.
		if (hermesControl != null) {
			hermesControl.removeListener(this);
			hermesControl.turnOff(hermesActivity.getApplicationContext());
			hermesControl = null;
		}

		if (positionNameResolver != null) {
			positionNameResolver.stop();
			positionNameResolver = null;
		}

		if (realtimeNotifier != null) {
			realtimeNotifier.stopChecking();
			realtimeNotifier = null;
		}

		if (notifyActivity) {
			// Replans from the last position resolved outside a vehicle to the destination event's
			// location; currentOdv is null if no position update was handled outside a vehicle.
			hermesActivity.replanTrip(currentOdv, destinationTripEvent.getTripEvent().getLocation());
		}
	}

	@Override
	public void onSomethingHappened(MessageHeaders msg, Object... data) {

		// Any exception from a handler is logged here and not passed back to the caller; message
		// types not listed are ignored.
		try {
			Log.d(CLAZZ, "#onSomethingHappened: >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> msg " + msg);
			if (MessageHeaders.NO_CURRENT_POSITION.equals(msg)) {
				in("hermesNoGPS");
				hermesNoGPS();
				out("hermesNoGPS");
			} else if (MessageHeaders.CURRENT_CALCULATED.equals(msg)) {
				in("hermesNewCurrent");
				HermesTripEvent current = (HermesTripEvent) data[0];
				hermesNewCurrent(current);
				out("hermesNewCurrent");
			} else if (MessageHeaders.APPROACHING_TRIP_EVENT_DISTANCE.equals(msg)
					|| MessageHeaders.APPROACHING_TRIP_EVENT_TIME.equals(msg)) {
				in("hermesApproachingTripEvent");
				HermesTripEvent tripEvent = (HermesTripEvent) data[0];
				hermesApproachingTripEvent(tripEvent);
				out("hermesApproachingTripEvent");
			} else if (MessageHeaders.DISTANCES_OF_TRIPEVENTS_TO_CURRENT_LOCATION_CALCULATED.equals(msg)) {
				in("hermesDistnacesToCurrentLocationCalculated");
				// This message carries the position in data[1]; the other payload messages read
				// data[0].
				Odv currentOdv = (Odv) data[1];
				hermesDistancesToCurrentLocationCalculated(currentOdv);
				out("hermesDistnacesToCurrentLocationCalculated");
			} else if (MessageHeaders.SPEED_UP.equals(msg)) {
				in("hermesSpeedUp");
				HermesTripEvent tripEvent = (HermesTripEvent) data[0];
				hermesSpeedUp(tripEvent);
				out("hermesSpeedUp");
			} else if (MessageHeaders.STATUS_OFF_TRACK.equals(msg)) {
				in("hermesOffTrack");
				HermesTripEvent tripEvent = null;
				// Off-track messages may arrive without data or with null; the handler then does
				// nothing.
				if ((data.length > 0) && (data[0] != null)) {
					tripEvent = (HermesTripEvent) data[0];
				}
				hermesOffTrack(tripEvent);
				out("hermesOffTrack");
			} else if (MessageHeaders.STATUS_ON_TRACK_AGAIN.equals(msg)) {
				in("hermesOnTrackAgain");
				HermesTripEvent tripEvent = null;
				if ((data.length > 0) && (data[0] != null)) {
					tripEvent = (HermesTripEvent) data[0];
				}
				hermesOnTrackAgain(tripEvent);
				out("hermesOnTrackAgain");
			} else if (MessageHeaders.DESTINATION_REACHED.equals(msg)) {
				in("hermesDestinationReached");
				hermesDestinationReached();
				out("hermesDestinationReached");
			} else if (MessageHeaders.CURRENT_POSITION_UPDATE.equals(msg)) {
				in("hermesCurrentPositionUpdate");
				Odv odv = (Odv) data[0];
				hermesCurrentPositionUpdate(odv);
				out("hermesCurrentPositionUpdate");
			} else if (MessageHeaders.STATUS_NOT_REACHABLE.equals(msg)) {
				in("hermesStatusNotReachable");
				HermesTripEvent tripEvent = (HermesTripEvent) data[0];
				hermesStatusNotReachable(tripEvent);
				out("hermesStatusNotReachable");
			} else if (MessageHeaders.STATUS_HAS_MISSED_VEHICLE.equals(msg)) {
				in("hermesStatusHasMissedVehicle");
				HermesTripEvent tripEvent = (HermesTripEvent) data[0];
				hermesStatusHasMissedVehicle(tripEvent);
				out("hermesStatusHasMissedVehicle");
			} else if (MessageHeaders.STATUS_DELAYED.equals(msg)) {
				// Delays are reported with the not-reachable handler and no event, which shows no
				// dialog.
				in("hermesStatusNotReachable");
				hermesStatusNotReachable(null);
				out("hermesStatusNotReachable");
			} else if (MessageHeaders.TRIP_NOT_FEASIBLE_ANYMORE.equals(msg)) {
				in("hermesTripNotFeasibleAnymore");
				hermesTripNotFeasibleAnymore();
				out("hermesTripNotFeasibleAnymore");
			} else if (MessageHeaders.REALTIME_UPDATE.equals(msg)) {
				in("hermesRealtimeUpdate");
				hermesRealtimeUpdate();
				out("hermesRealtimeUpdate");
			} else if (MessageHeaders.POWER_SAVE_MODE_ON.equals(msg)) {
				in("hermesPowerSaveMode");
				hermesPowerSaveMode(true);
				out("hermesPowerSaveMode");
			} else if (MessageHeaders.POWER_SAVE_MODE_OFF.equals(msg)) {
				in("hermesPowerSaveMode");
				hermesPowerSaveMode(false);
				out("hermesPowerSaveMode");
			} else if (MessageHeaders.PAST_TRIP.equals(msg)) {
				in("hermesPastTrip");
				hermesPastTrip();
				out("hermesPastTrip");
			} else if (MessageHeaders.ORIGIN_OF_TRIP_TOO_FAR_AWAY.equals(msg)) {
				in("originTooFar");
				hermesOriginOfTripTooFar();
				out("originTooFar");
			}

		} catch (Exception e) {
			// Some exceptions have no message, so the class name is logged instead.
			if (e.getLocalizedMessage() != null) {
				Log.e(CLAZZ, e.getLocalizedMessage());
			} else {
				Log.e(CLAZZ, e.getClass().toString());
			}
		}

		Log.d(CLAZZ, "#onSomethingHappened: <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
	}

	private void out(String method) {
		Log.d(CLAZZ, "DEBUGGING out: " + method + " <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
	}

	private void outsideVehicle() {
		insideVehicle = false;
	}

	
	/**
	 * setzt die einstellungen des nutzers
	 * @param settings
	 */
	public void setHermesSettings(HermesSettings settings) {
		hermesSettings = settings;
	}

	/**
	 * initialisert die engine der text-to-speech funktion
	 * @param engine
	 */
	public void setTTSEngine(TextToSpeechEngine engine) {
		// If the control is already running, its sound system is set up again with the new engine;
		// otherwise the engine is kept for turnOn.
		ttsEngine = engine;
		if (hermesControl != null) {
			hermesControl.initSoundSystem(hermesSettings, hermesActivity.getApplicationContext(), ttsEngine);
		}
	}

	
	/**
	 * Bemerkt dem nutzer dass ein frischer plan erstellt werden kann
	 * 
	 * @param title
	 *            titel
	 * @param message
	 *            inhalt
	 * @param showIgnoreButton
	 *            soll ein Button zum Ignorieren angezeigt werden
	 */
	private void showRescheduleTripDialog(final String title, final String message, final boolean showIgnoreButton) {


		hermesActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(hermesActivity);
				builder.setTitle(title);
				builder.setMessage(message);
				// Choosing to plan another trip tears everything down and asks the activity to
				// replan from the current position.
				builder.setPositiveButton(R.string.hermes_plan_another_trip, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						onDestroy(true);
					}
				});
				// Without the ignore button, the plan-another-trip button is the only button
				// shown.
				if (showIgnoreButton) {
					builder.setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				}
				
				builder.create().show();
			}
		});
	}

	/**
	 * aktualisiert die anzeige der zielinformationen
	 */
	protected void updateDestinationInfo() {

		// Requires destinationTripEvent, so this only works after initViewsWithTrip; the arrival
		// time comes from the same event.
		TextView destinationLabel = (TextView) root.findViewById(R.id.destination_label);
		destinationLabel.setText(I18n.get("HERMES.Destination") + " " + destinationTripEvent.getTripEvent().getLocationText());

		TextView arrivalTimeLabel = (TextView) root.findViewById(R.id.destination_arrival_time);
		arrivalTimeLabel.setText(I18n.get("HERMES.Arrival") + DateTimeHelper.getTimeString(destinationTripEvent.getTripEvent().getTime(), null));

		DateTimeHelper.getDurationStringLong(System.currentTimeMillis(), destinationTripEvent.getTripEvent()
				.getTime(), false);

	}

	/**
	 * überprüft das system, um zu schauen ober die Serverzeit mit der lokalen Zeit unter einer bestimmten abweichung
	 */
	public void updatedTime() {
		AddInfoRequest request = new AddInfoRequest(new IHttpListener() {

			@Override
			public void onAborted(HttpRequest request) {
			}

			@Override
			public void onContentUpdate(HttpRequest request) {
			}

			@Override
			public void onResponseReceived(HttpRequest request) {

				// Uses the difference stored under ServerTimeDifference once the request has
				// answered; for example, 120000 ms is under the 180000 ms limit, so the activity
				// is told the times match.
				long diff = (Long) GlobalDataManager.getInstance().getGlobalValue("ServerTimeDifference");
				boolean show = diff < 1000 * 60 * 3; // 3 minuten
				hermesActivity.localTimeMatchesServerTime(show);

			}
		});
		request.start();
	}
}
