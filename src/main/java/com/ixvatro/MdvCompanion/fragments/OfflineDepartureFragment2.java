/*
 * Shows departures for a chosen stop, calculated from locally stored offline data, and switches
 * between a route panel of favourite and recent stops and a departure list. onCreate starts
 * loading the offline data on a background thread. Choosing a point calls setDeparturePoint, which
 * stores it in the global "Origin" value. switchToDepartureDisplayMode then builds a fresh adapter
 * and calls determineRequestType, which starts an OfflineDepartureCalculation whose
 * onCalculationFinished fills the list on the UI thread or shows a hint. A second path through
 * DepartureHelper and CoordRequest drains a queue of nearby stops one request at a time, and
 * GlobalDataManager keys carry origin, date/time and results between fragments.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.Companion4Activity;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.adapters.SegmentedDeparturesRVAdapter;
import com.ixvatro.MdvCompanion.ui.MdvBottomSheetBehaviour;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.content.DepartureHelper;
import com.ixvatro.efa.http.coord.CoordRequest;
import com.ixvatro.efa.profile.FavoriteOdv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.departure.DepartureView;
import com.ixvatro.efa.ui.views.odv.OdvView;
import com.ixvatro.offline.calculation.OfflineDepartureCalculation;
import com.ixvatro.offline.data.DataManager;
import com.ixvatro.offline.data.FirstDepartures;
import com.ixvatro.offline.kernel.KernelCalculationListener;

import java.util.ArrayList;

public class OfflineDepartureFragment2 extends AbstractRouteFragment implements MdvBottomSheetBehaviour.BottomSheetCallback, MainLoop.HeartbeatListener, KernelCalculationListener {

	private ImageView refreshButton;
	/**
	 * Queue of nearby stops: filled by the coord request's live listener, emptied from the front
	 * by requestNextDeparturePoint and cleared at the start of every determineRequestType.
	 */
	private final ArrayList<Odv> departureStops = new ArrayList<Odv>();
	private CoordRequest coordRequest;
	private DepartureHelper departureHelper;
	private LinearLayout departureHintView;
	private RecyclerView departuresRecyclerView;
	/**
	 * Null until the first switch into departure display mode, which replaces it with a new
	 * instance each time; determineRequestType relies on that switch having run first.
	 */
	protected SegmentedDeparturesRVAdapter departuresRVAdapter;
	private LinearLayout toolbarCustomView;
	private LinearLayout placesContainer;
    /**
     * The point departures are shown for; setDeparturePoint keeps it in step with
     * departurePointInput and the global "Origin" value.
     */
    private Odv departurePoint;
    private TextView departurePointInput;
    /**
     * Written only by rememberPositionWhenRequestingDepartures and its location callback; (-1, -1)
     * marks an unknown position.
     */
    private Odv positionWhenRequestingDepartures = new Odv();

	public OfflineDepartureFragment2(MdvFragment.AppFragmentController appFragmentController) {
		super(appFragmentController);
		// Both constructors set sectionTag so this tab identifies itself by TAB_TAG.
		sectionTag = TAB_TAG;
	}

	public OfflineDepartureFragment2() {
		sectionTag = TAB_TAG;
	}

	public static final String TAB_TAG = "offline_departures_2";

	private boolean isTabShown = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        defaultStatus = STATUS_NO_BOTTOM_SHEET;
        bottomSheetStatus = defaultStatus;

        // departureListener is a field initializer, so it is already assigned when onCreate passes
        // it here.
        departureHelper = new DepartureHelper(getActivity(), departureListener);
        
        setHasOptionsMenu(true);

		// Starting the load here lets the data be read in the background before the first
		// calculation is requested.
		loadOfflineData();
	}

	@Override
	public void onFragmentChanged() {
		super.onFragmentChanged();
		clearBottomSheet();
        // Re-enables the anchor that initLayout turned off.
        bottomSheetBehavior.setAnchorEnabled(true);
		recyclerView.setVisibility(View.GONE);
	}

    @Override
	protected void setOriginToCurrentPosition() {
        // Delegates with a 60000 ms timeout and the please-wait flag set.
        setOriginToCurrentPosition(60000, true);
    }

	protected void setOriginToCurrentPosition(long timeout, boolean showPleaseWait) {
		Odv current = GlobalDataManager.getInstance().getCurrentOdv();
		
		// A coordinate of -1 is the marker for an unknown position, the same value written at the
		// end of rememberPositionWhenRequestingDepartures.
		boolean isValidPositionAvailable = (current != null && current.getCoordX() != -1 && current.getCoordY() != -1);
		
		// With a valid fix departures are requested at once; without one, the point is stored and
		// the departure view opened without a request, but only if location services are on,
		// otherwise nothing changes.
		if (isValidPositionAvailable) {
			GlobalDataManager.getInstance().removeGlobalValue("Origin");
			setDeparturePoint(current);
			switchToDepartureDisplayMode();
		} else {
			if (GlobalDataManager.getInstance().isLocationServiceEnabled()) {
				GlobalDataManager.getInstance().removeGlobalValue("Origin");
				setDeparturePoint(current);
                switchToDepartureDisplayMode(false);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v instanceof OdvView) {
			Odv odv = ((OdvView) v).getOdv();
			// A tapped stop is adopted only while the input field is empty; otherwise the tap is
			// ignored.
			if (this.departurePointInput.getText() == null || this.departurePointInput.getText().toString().isEmpty()) {
				setDeparturePoint(odv);
				switchToDepartureDisplayMode();
			}
		} else if (v instanceof DepartureView) {
			showDepartureDetails(((DepartureView) v).getDeparture());
		}
	}

    @Override
    protected void useOdvAsDeparturePoint(Odv odv) {
        super.useOdvAsDeparturePoint(odv);
        if (this.departurePointInput.getText() == null || this.departurePointInput.getText().toString().isEmpty()) {
            setDeparturePoint(odv);
            switchToDepartureDisplayMode();
        }
    }

    @Override
    protected void useOdvAsDestinationPoint(Odv odv) {
        super.useOdvAsDestinationPoint(odv);

        // The point is handed to the trip overview through the global "Destination" value before
        // that fragment is shown by its tag.
        GlobalDataManager.getInstance().saveGlobalValue("Destination", odv);
        ((Companion4Activity) this.getActivity()).showFragment("trip_overview_2", false);
    }

    @Override
    protected void useOdvAsStartPoint(Odv odv) {
        super.useOdvAsStartPoint(odv);

        // Same hand-over as for the destination, but through the global "Origin" value.
        GlobalDataManager.getInstance().saveGlobalValue("Origin", odv);
        ((Companion4Activity) this.getActivity()).showFragment("trip_overview_2", false);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_offline_departure_2, container, false);
        // Inflated without attaching; initLayout adds it to the activity's toolbar container.
        toolbarCustomView = (LinearLayout) inflater.inflate(R.layout.toolbar_departures, container, false);

        this.initLayout();

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
        // Heartbeats are received only while resumed; onPause removes the listener again.
        MainLoop.getInstance().addListener(this);
		// Picks up an origin set elsewhere, for example by the suggestion page, while this
		// fragment was paused.
		checkChanges();
		ProfileManager.getInstance().setAppPreference("LastMajorTab", TAB_TAG);
	}

    @Override
    public void onPause() {
        super.onPause();
        MainLoop.getInstance().removeListener(this);
    }

	@Override
	public boolean onBackClick() {
		boolean ret = true;

		// In departure mode Back returns to the route panel and reports the event as handled.
		if (showingDepartures) {
			GlobalDataManager.getInstance().removeGlobalValue("Origin");
			switchToRoutePanelMode();
		} else {
			ret = super.onBackClick();
		}

		return ret;
	}

    private void initDepartureLayouts() {

    }

    @Override
	protected void initLayout() {
		super.initLayout();

        // Anchoring stays off until onFragmentChanged turns it on.
        bottomSheetBehavior.setAnchorEnabled(false);

        initPlacesTab();
        initDepartureLayouts();
        recyclerView.setVisibility(View.VISIBLE);

		((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(I18n.get("Sidebar.OfflineDepartures"));

		toolbarContainer = (LinearLayout) getActivity().findViewById(R.id.toolbar_container);
        toolbarContainer.addView(toolbarCustomView);

        placesContainer = (LinearLayout) rootView.findViewById(R.id.places_layout_container);

		dateTimeTextView = (TextView) toolbarCustomView.findViewById(R.id.date_time_text);
		// A date/time change ends in dateTimeChanged, which refreshes the departures.
		dateTimeTextView.setOnClickListener(v -> showDateTimeDialog(true));

		departurePointInput = (TextView) toolbarCustomView.findViewById(R.id.fromTextField);
		departurePointInput.setOnClickListener(v -> showOdvSuggestFragment(OfflineOdvSuggestFragment.OdvSuggestType.ORIGIN));

		refreshButton = (ImageView) toolbarCustomView.findViewById(R.id.date_time_bar_refresh_button);
		refreshButton.setOnClickListener(v -> refreshDepartures());

		departuresRecyclerView = (RecyclerView) rootView.findViewById(R.id.departures_recycler_view);
        departureHintView = (LinearLayout) rootView.findViewById(R.id.departures_hint_view);
	}
	
	protected void loadOfflineData() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					long begin = System.currentTimeMillis();
					String dir = AppConfig.getInstance().Offline_Datadir;
					// Locking on the DataManager singleton and checking isReadyForUse inside the
					// lock keeps two threads from loading the same data twice.
					synchronized (DataManager.getInstance()) {
						if (! DataManager.getInstance().isReadyForUse()) {
							DataManager.getInstance().loadData(getActivity(), dir);
							long dur1 = System.currentTimeMillis() - begin;
			                Log.i("OfflineJP", "Data successfully loaded in " + dur1 + "ms.");
						}
					}
				} catch (Exception e) {
					
					// Load failures are only printed; the fragment gets no notice of them.
					e.printStackTrace();
				}
			}
		});
		t.start();


	}

    protected void showOdvSuggestFragment(OfflineOdvSuggestFragment.OdvSuggestType type) {
        // The suggestion page is opened as a lower page through a command to the fragment
        // controller, not by a direct fragment transaction.
        OfflineOdvSuggestFragment odvSuggestFragment = new OfflineOdvSuggestFragment(getAppFragmentController(), type);
        Command cmd        = new Command("SHOW_LOWER_PAGE");
        cmd.setParameter("PARAMETER_PAGE", odvSuggestFragment);
        getAppFragmentController().onCommandTriggered(this, cmd);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// While departures are shown any option item leaves departure mode and returns false, so
		// the item is reported as not consumed.
		if (showingDepartures) {
			clearDepartures();
			return false;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPointClicked(Odv odv) {
		// Only when the sheet is hidden does the point sheet need to be opened explicitly after
		// the base handling.
		if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
			super.onPointClicked(odv);
			showPointSheet(odvForBottomSheet);
		} else {
			super.onPointClicked(odv);
		}
	}

	@Override
	public void onStateChanged(@NonNull View bottomSheet, int newState) {
		if (isAdded()) {
			if (newState == BottomSheetBehavior.STATE_HIDDEN) {
				// When the sheet hides, running sheet departure loads are aborted and its views
				// cleared; if the status is still STATUS_ODV, the point sheet is reopened for
				// odvForBottomSheet.
				preLollipopBottomSheetHack(false);

				bottomsheetDepartureHelper.abort();
				bottomSheetHeaderLayout.removeAllViewsInLayout();
				bottomSheetContentLayout.removeAllViewsInLayout();

				if (bottomSheetStatus == STATUS_ODV) {
					showPointSheet(odvForBottomSheet);
				}
			} else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
				preLollipopBottomSheetHack(true);

				// Toggling the header from GONE back to VISIBLE and requesting a layout forces the
				// header to be measured again.
				bottomSheetHeaderLayout.setVisibility(View.GONE);
				bottomSheetHeaderLayout.setVisibility(View.VISIBLE);
				rootView.requestLayout();
			}
		}
	}

	@Override
	protected void dateTimeChanged() {
		super.dateTimeChanged();
		refreshDepartures();
	}

	private void refreshDepartures() {
		// A refresh re-runs the whole request, but only while departures are being shown.
		if (showingDepartures) {
			switchToDepartureDisplayMode();
		}
	}

    protected void rememberPositionWhenRequestingDepartures() {
        Odv current = GlobalDataManager.getInstance().getCurrentOdv();

        // Without a valid fix, location listeners are started and the first valid position from
        // them is stored.
        if (current.hasValidCoordinates()) {
            positionWhenRequestingDepartures.setCoords(current.getCoordX(), current.getCoordY());
        } else {
            GlobalDataManager.getInstance().startLocationListeners(new GlobalDataManager.CurrentOdvListener() {
                @Override
                public void onNewCurrentOdv(Odv current) {
                    if (current.hasValidCoordinates()) {
                        positionWhenRequestingDepartures.setCoords(current.getCoordX(), current.getCoordY());
                    }
                }

                @Override
                public void onUpdatesStopped(GlobalDataManager.CurrentOdvListener.LocationErrors error) {
                    positionWhenRequestingDepartures.setCoords(-1, -1);
                }
            }, 3000);
        }
    }

    // Collects stops near the given point, then requests departures for them one after another.
    protected void determineNearbyStops(Odv odv) {
        // The coord request is limited to objects of type STOP and at most five results; results
        // arrive through the live listener set below.
        coordRequest = new CoordRequest(odv, 1000, new IHttpListener() {

            @Override
            public void onAborted(HttpRequest request) {
                handleDepartureRequestError(request.getReturnCode());
            }

            @Override
            public void onContentUpdate(HttpRequest request) {

            }

            @Override
            public void onResponseReceived(HttpRequest request) {
                // By the time the response arrives the live listener has queued the stops; the
                // chain starts with ten departures per stop, and an empty queue leads to the
                // no-departures dialog (error code 0).
                if (departureStops.size() > 0) {
                    requestNextDeparturePoint(10, false);
                } else {
                    handleDepartureRequestError(0);
                }
            }
        }, getActivity().getApplicationContext());
        coordRequest.addFilter("STOP");
        coordRequest.setMaxObjectNum(5);

        coordRequest.setLiveListener(new LiveUpdateListener() {
            @Override
            public void onContentUpdate(Object source, Object newContent) {
                if (newContent instanceof Odv) {
                    Odv odv = (Odv) newContent;
                    // Only stop types are queued; other object types found near the point are
                    // dropped.
                    if (odv.getType().equals(Odv.TYPE_ODV_ANY_STOP) || odv.getType().equals(Odv.TYPE_ODV_STOP)) {
                        departureStops.add((Odv) newContent);
                    }
                }
            }
        });
        coordRequest.start();
    }

    private void determineRequestType() {
		// Every request starts from an empty queue, an empty list and no stored "Departures"
		// value.
		departureStops.clear();

		GlobalDataManager.getInstance().removeGlobalValue("Departures");
		departuresRVAdapter.clear();

        Odv odv;
        // The chosen point is used only if it is a stop, a contact, has valid coordinates or has a
        // stateless ID; otherwise, including when it is null, the current position is used.
        if ((departurePoint == null) || !(departurePoint.getType().equals(Odv.TYPE_ODV_STOP) || departurePoint.getType().equals(Odv.TYPE_ODV_CONTACT) || departurePoint.hasValidCoordinates() || departurePoint.getStatelessID() != null)) {
            odv = GlobalDataManager.getInstance().getCurrentOdv();
        } else {
            odv = departurePoint;
        }

        lastDepartureUpdate = System.currentTimeMillis();

        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        // Settings are looked up per configuration under the active key.
        boolean disablePOIs = AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_DisablePOIs;

        // When the active configuration disables POIs for departure requests and the point is a
        // POI, nothing is calculated and the no-departures error is shown.
        if (!disablePOIs || !(odv.getType().equals(Odv.TYPE_ODV_POI) || odv.getType().equals(Odv.TYPE_ODV_ANY_POI))) {
            rememberPositionWhenRequestingDepartures();

            departuresRVAdapter.setSingleStop(true);

            // -1 stands for no chosen time and is replaced by the global "DateTime" value when one
            // is set.
            long departureTime = -1;

            Long dt = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
            if (dt != null) {
                departureTime = dt;
            }

            boolean isArrival = false;
            if (!AppConfig.getInstance().Departures_SuppressDepArrChoice) {
                String depOrArr = (String) GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
                if ((depOrArr != null) && (depOrArr.equals("arr"))) {
                    isArrival = true;
                } else {
                    isArrival = false;
                }
            }

			        try {
			            // The calculation reports back to this fragment through
			            // onCalculationFinished; an IllegalArgumentException from creating,
			            // configuring or starting it shows the stops-only hint instead.
			            OfflineDepartureCalculation calc = new OfflineDepartureCalculation(odv, this);
			            calc.setDepartureTime(departureTime);
			            calc.start();
			        } catch (IllegalArgumentException e) {
			            showHint(I18n.get("Error_OfflineOnlyWorksForStops"));
			        }
            } else {
                // The progress dialog shown by switchToDepartureDisplayMode is hidden before the
                // error dialog appears.
                hideProgressDialog();
                handleDepartureRequestError(0);
            }
	}
	
	/**
	 * Callbacks of the online path through DepartureHelper.
	 */
	private DepartureHelper.DepartureListener departureListener = new DepartureHelper.DepartureListener() {
		
		public void onNewDeparture(final Departure dep) {
			if (getActivity() != null) {
				// The progress dialog goes away with the first departure; the departure is then
				// added on the UI thread, and dropped if the user has left departure mode
				// meanwhile.
				hideProgressDialog();
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (showingDepartures) {
							handleNewDeparture(dep);
						}
					}
				});
			}
		}
		
		public void onDepartureRequestFinished(int errorCode) {
			// Finishing is posted to the UI thread because it touches the adapter and the views.
			if (getActivity() != null)
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					handleDepartureRequestFinished();
				}
			});
		}
		
		public void onDepartureError(int errorCode) {
			// An error only produces a dialog while nothing is listed yet, so an error for a later
			// stop keeps departures already shown.
			if (departuresRecyclerView.getChildCount() == 0) {
				handleDepartureRequestError(errorCode);
			}
		}
	};

    private void handleDepartureRequestFinished() {
        if (departuresRVAdapter != null) {
            departuresRVAdapter.notifyDataSetChanged();
        }

        // The collected departures are stored globally after each stop; the next queued stop is
        // then requested, and only when the queue is empty and nothing is listed is the
        // no-departures dialog shown.
        ArrayList<Departure> deps = departuresRVAdapter.getAllDepartures();
        GlobalDataManager.getInstance().saveGlobalValue("Departures", deps);

        if (departureStops.size() > 0) {
            requestNextDeparturePoint(10, false);
        } else {
            if (departuresRecyclerView.getChildCount() == 0) {
                handleDepartureRequestError(0);
            }
        }
    }

    private void handleNewDeparture(Departure dep) {
        if (getActivity() != null) {
            // The origin is read from the global value and set on the adapter before every added
            // departure.
            Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
            departuresRVAdapter.setOrigin(origin);
            departuresRVAdapter.addToSimpleList(dep);
        }
    }

    protected void requestNextDeparturePoint(int numberOfDepartures, boolean allowAssignedStops) {
        if (departureStops.size() > 0) {
            // Takes and removes the head of the queue; with an empty queue nothing is requested.
            // allowAssignedStops true selects the request without proximity footpaths, false the
            // one without assigned stops.
            Odv odv = departureStops.get(0);
            departureStops.remove(0);

            long departureTime = -1;

            Long dt = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
            if (dt != null) {
                departureTime = dt;
            }
            boolean isArrival = false;
            if (!AppConfig.getInstance().Departures_SuppressDepArrChoice) {
                String depOrArr = (String) GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
                if ((depOrArr != null) && (depOrArr.equals("arr"))) {
                    isArrival = true;
                } else {
                    isArrival = false;
                }
            }

            if (allowAssignedStops) {
                departureHelper.requestDeparturesWithoutProxFootwalk(odv, departureTime, isArrival, numberOfDepartures);
            } else {
                departureHelper.requestDeparturesWithoutAssignedStops(odv, departureTime, isArrival, numberOfDepartures);
            }
        }
    }

    @Override
    protected void errorDialogRefreshButtonClicked() {
        super.errorDialogRefreshButtonClicked();
        refreshDepartures();
    }

    @Override
    protected void errorDialogNewButtonClicked() {
        super.errorDialogNewButtonClicked();
        onBackClick();
    }

    @Override
    protected void handleDepartureRequestError(int errorCode) {
        // May be reached from request callbacks after the fragment is detached, so nothing is
        // shown unless it is still added.
        if (isAdded()) {
            // For code 0 at most one retry is offered, checked in the order MOTs, mobility
            // options, short walk; with both MOTs excluded and a short walk set, only the all-MOTs
            // retry appears.
            if (errorCode == 0) {
                ArrayList<String> actionLabels = new ArrayList<>();
                ArrayList<Runnable> actions = new ArrayList<>();

                String description = I18n.get("Error_NoDepartures.Description");

                if (departureHelper.areMOTsExcluded()) {
                    actionLabels.add(I18n.get("RetryWithAllMOTs"));
                    actions.add(reRequestDeparturesWithAllMOTs);
                    description = I18n.get("Error_NoDepartures.MOTsRestrictedDescription");
                } else if (departureHelper.areMobilityOptionsEnabled()) {
                    actionLabels.add(I18n.get("RetryWithoutMobilityRestrictions"));
                    actions.add(reRequestDeparturesWithoutMobilityRestrictions);
                    description = I18n.get("Error_NoDepartures.MobilityRestrictionsDescription");
                } else if (departureHelper.isShortWalkDurationSet()) {
                    actionLabels.add(I18n.get("RetryWithLongerWalk"));
                    actions.add(reRequestDeparturesWithLongerWalks);
                    description = I18n.get("Error_NoDepartures.ShortWalkDurationDescription");
                }

                generateErrorDialog(I18n.get("Error_NoDepartures.Header"), description, actionLabels, actions);
            } else if (errorCode == -2) {
                ArrayList<String> actionLabels = new ArrayList<>();
                ArrayList<Runnable> actions = new ArrayList<>();

                generateErrorDialog(I18n.get("Error_NoConnectionToServer.Header"),
                        I18n.get("Error_NoConnectionToServer.Description"), actionLabels, actions);
            } else if ((errorCode == -3) || ((errorCode >= 400) && (errorCode < 500))) {
                ArrayList<String> actionLabels = new ArrayList<>();
                ArrayList<Runnable> actions = new ArrayList<>();

                generateErrorDialog(I18n.get("Error_Http4xx.Header"), I18n.get("Error_Http4xx.Description"),
                        actionLabels, actions);
            } else if (errorCode >= 500) {
                ArrayList<String> actionLabels = new ArrayList<>();
                ArrayList<Runnable> actions = new ArrayList<>();

                actionLabels.add(I18n.get("Retry"));
                actions.add(reRequestDepartures);
                generateErrorDialog(I18n.get("Error_Http5xx.Header"), I18n.get("Error_Http5xx.Description"),
                        actionLabels, actions);
            }
        }
    }

	private void clearDepartures() {
		GlobalDataManager.getInstance().removeGlobalValue("Origin");

		switchToRoutePanelMode();
	}

	private void showDepartures() {

		if (getActivity() != null) {
			switchToDepartureDisplayMode();
		}
	}

	private boolean showingDepartures;

	/**
	 * Retry action for server errors.
	 */
	private final Runnable reRequestDepartures = new Runnable() {
		@Override
		public void run() {
			switchToDepartureDisplayMode();
            determineRequestType();
		}
	};

    /**
     * The three retries re-run the last request held by departureHelper with one restriction
     * lifted; only this one re-opens the departure view, without starting a request of its own.
     */
    private final Runnable reRequestDeparturesWithAllMOTs = new Runnable() {
		@Override
		public void run() {
            showProgressDialog();
            switchToDepartureDisplayMode(false);
            departureHelper.requestDeparturesWithAllMOTs();
		}
	};

    private final Runnable reRequestDeparturesWithLongerWalks = new Runnable() {
		@Override
		public void run() {
            showProgressDialog();
            departureHelper.requestDeparturesWithLongerWalks();
		}
	};

    private final Runnable reRequestDeparturesWithoutMobilityRestrictions = new Runnable() {
		@Override
		public void run() {
            showProgressDialog();
            departureHelper.requestDeparturesWithoutMobilityOptions();
		}
	};

	private void showDepartureDetails(Departure departure) {
		changeAppBarScrollability(false);

		// The details page reads the departure from the global "Departure" value and is told its
		// kind through the "Type" argument.
		GlobalDataManager.getInstance().saveGlobalValue("Departure", departure);

		DetailsFragment tripDetailsFragment = new DetailsFragment(getAppFragmentController());

		Bundle args = new Bundle();
		args.putString("Type", "TYPE_DEPARTURE_DETAILS");
		tripDetailsFragment.setArguments(args);

		Command cmd        = new Command("SHOW_LOWER_PAGE");
		cmd.setParameter("PARAMETER_PAGE", tripDetailsFragment);
		getAppFragmentController().onCommandTriggered(this, cmd);
	}

	/**
	 * Called on resume to sync with a global "Origin" value that may have changed elsewhere.
	 */
	private void checkChanges() {
		if (GlobalDataManager.getInstance().hasGlobalValue("Origin")) {
			Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
			// Compared before setDeparturePoint overwrites the field.
			boolean hasDeparturePointChanged = !origin.equalsForEFA(departurePoint);
			setDeparturePoint(origin);
			
			
			// Either branch ends in switchToDepartureDisplayMode with a new request;
			// showDepartures merely skips it when there is no activity.
			if (showingDepartures && ! hasDeparturePointChanged) {
				if (showingDepartures) {
					showDepartures();
				}
			} else {
				switchToDepartureDisplayMode();
			}
		} else {
			// With no origin stored, departure mode is left and the point cleared.
			if (showingDepartures) {
				setDeparturePoint(null);
				switchToRoutePanelMode();
			}
		}
		
		setDateTimeText(true);
	}

    private void resetInput() {
    	// Also clears the chosen time and arrival choice, so returning to the route panel starts
    	// with a fresh date/time.
    	setDeparturePoint(null);

		GlobalDataManager.getInstance().removeGlobalValue("Origin");
        GlobalDataManager.getInstance().removeGlobalValue("DateTime");
        GlobalDataManager.getInstance().removeGlobalValue("DepartureOrArrivalTime");

        setDateTimeText(true);
    }
    
    protected void setDeparturePoint(Odv odv) {
		departurePoint = odv;
		setTextField(odv, departurePointInput);
		// The global "Origin" value follows the field, including null.
		GlobalDataManager.getInstance().saveGlobalValue("Origin", odv);

        // The current position is not recorded in the history of recent points, and neither is
        // null.
        if (odv != null && !Odv.TYPE_ODV_CURRENT_POSITION.equals(odv.getType())) {
            ProfileManager.getInstance(getActivity()).updateLastOdv(departurePoint);
        }
	}

    @Override
    protected void reloadOdvList(ArrayList<FavoriteOdv> pinnedOdvs, ArrayList<Odv> lastOdvs) {
        // The list is rebuilt from scratch, and favouriteLastIndex is reset to -1 for the refill.
        odvHistoryFavouriteRVAdapter.clear();
        odvHistoryFavouriteRVAdapter.favouriteLastIndex = -1;

        for (FavoriteOdv odv : pinnedOdvs) {
            // Pinned favourites are added as copies marked pinned, and only if they are stops.
            FavoriteOdv fav = new FavoriteOdv(odv);
            fav.setPinned(true);

            if (odv.getType().equals(Odv.TYPE_ODV_STOP)) {
                odvHistoryFavouriteRVAdapter.addFavorite(fav);
            }
        }
        for (Odv odv : lastOdvs) {
            // Recent points are added only if they are stops and not already favourites, so no
            // stop appears twice.
            if (!ProfileManager.getInstance().isFavoriteOdv(odv) && odv.getType().equals(Odv.TYPE_ODV_STOP)) {
                odvHistoryFavouriteRVAdapter.add(new FavoriteOdv(odv));
            }
        }

        // The empty-list text and the list are shown alternately, depending on whether any entry
        // remains.
        if (odvHistoryFavouriteRVAdapter.getItemCount() > 0) {
            emptyOdvListTextView.setVisibility(View.GONE);
            placesRecyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyOdvListTextView.setVisibility(View.VISIBLE);
            placesRecyclerView.setVisibility(View.GONE);
        }
    }

    private void switchToDepartureDisplayMode() {
        switchToDepartureDisplayMode(true);
    }

    /**
     * Callers pass false when they only need the view switched, as with a position without fix or
     * the all-MOTs retry, which starts its own request.
     */
    private void switchToDepartureDisplayMode(boolean shouldRequestDepartures) {
        departureHintView.setVisibility(View.GONE);

		showingDepartures = true;

        closeSoftKeyboard();

        departuresRecyclerView.setVisibility(View.VISIBLE);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        departuresRecyclerView.setLayoutManager(llm);

        // A new adapter per switch drops departures from the previous point.
        departuresRVAdapter = new SegmentedDeparturesRVAdapter();
        departuresRVAdapter.setOnClickListener(OfflineDepartureFragment2.this);
        departuresRecyclerView.setAdapter(departuresRVAdapter);

        placesContainer.setVisibility(View.GONE);
        changeAppBarScrollability(true);
        ((Companion4Activity) this.getActivity()).sidebarToggle.setDrawerIndicatorEnabled(false);
        getActivity().invalidateOptionsMenu();

		// Records the details state under this key with StateManager.
		StateManagerKey = "OfflineDeparture.Details";
		StateManager.getInstance().changeToState(StateManagerKey);

		((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.toolbar_overview);

		if (shouldRequestDepartures) {
			// The progress dialog is hidden again by onCalculationFinished, showHint or the error
			// paths.
			showProgressDialog();
			determineRequestType();
		}
    }

	private void switchToRoutePanelMode() {
		// Undoes departure display mode: places list back, app bar expanded, drawer indicator on
		// and the departure list detached.
		showingDepartures = false;

		closeSoftKeyboard();

        departureHintView.setVisibility(View.GONE);

		reloadOdvList();
        placesContainer.setVisibility(View.VISIBLE);
		changeAppBarScrollability(false);
		appbar = ((AppBarLayout) getActivity().findViewById(R.id.appbar));
        ((AppBarLayout) getActivity().findViewById(R.id.appbar)).setExpanded(true, true);
        ((Companion4Activity) this.getActivity()).sidebarToggle.setDrawerIndicatorEnabled(true);
        departuresRecyclerView.setVisibility(View.GONE);
        departuresRecyclerView.setAdapter(null);

		StateManagerKey = "OfflineDeparture.Overview";
		StateManager.getInstance().changeToState(StateManagerKey);

		((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(I18n.get("Sidebar.OfflineDepartures"));

		// Runs last, so the stored origin and time are cleared only after the panel is shown.
		resetInput();
		getActivity().invalidateOptionsMenu();
	}

	private long lastDepartureUpdate;

	protected void updateDepartureProgress() {
		// Progress updates are skipped in accessibility mode.
		if (departuresRVAdapter != null && !((Companion4Activity)getActivity()).isAccesibilityModeOn()) {
			departuresRVAdapter.updateDepartureProgress();
		}
	}

    private long lastRedraw;

	@Override
	public void onHeartbeat(long sinceLastHeartbeat) {
        updateDepartureProgress();

        // lastRedraw starts at 0 and is updated only when the formatted time string changes or
        // negative-time removal is configured.
        String oldTime = DateTimeHelper.getTimeString(lastRedraw, getActivity().getString(R.string.timeformat));
        String newTime = DateTimeHelper.getTimeString(DateTimeHelper.now(), getActivity().getString(R.string.timeformat));

        boolean removeDeparturesWithNegativeTimes = AppConfig.getInstance().Departures_RemoveDeparturesWithNegativeTimes;

        if (removeDeparturesWithNegativeTimes || !oldTime.equals(newTime)) {
            lastRedraw = DateTimeHelper.now();
        }
	}

	@Override
	public void onResultUpdated(int calculationID, ArrayList result) {
	}

    @Override
    public void onCalculationFinished(int calculationID, ArrayList result) {
        // Only a non-empty result reaches the list; null or empty shows the no-departures hint.
        if (result != null) {
            if (result.size() != 0) {

                // Returns before hideProgressDialog when the fragment has no activity, so the
                // dialog is left as it is in that case.
                if (getActivity() == null) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < result.size(); i++) {
                            // Each offline FirstDepartures.Departure is wrapped in the app's
                            // Departure type before it goes to the adapter.
                            FirstDepartures.Departure dep = (FirstDepartures.Departure) result.get(i);
                            com.ixvatro.efa.basic.Departure departure = new com.ixvatro.efa.basic.Departure(dep);
                            if (getActivity() == null) {
                                return;
                            }
                            // Departures arriving after the user left departure mode are
                            // discarded.
                            if (showingDepartures) {
                                handleNewDeparture(departure);
                            }
                        }

                        if (getActivity() != null && departuresRVAdapter != null) {
                            departuresRVAdapter.notifyDataSetChanged();
                        }
                    }
                });
            } else {
                showHint(I18n.get("Error_NoDepartures.Header"));
            }


        } else {
            showHint(I18n.get("Error_NoDepartures.Header"));
        }

        hideProgressDialog();
    }

    /**
     * Wraps the message in the error_hint layout; the text is set only if that layout contains the
     * error_text view.
     */
    private void showHint(String s) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.error_hint, null);

        TextView errorText = (TextView) v.findViewById(R.id.error_text);
        if (errorText != null) {
            errorText.setText(s);
        }

        showHint(v);
    }

    protected void showHint(final View view) {
        // A null view is ignored; otherwise the progress dialog is hidden and, on the UI thread,
        // the list gives way to the hint container, which is emptied first so only one hint shows.
        if (view != null) {
            hideProgressDialog();

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    departuresRecyclerView.setVisibility(View.GONE);
                    departureHintView.setVisibility(View.VISIBLE);
                    departureHintView.removeAllViews();
                    departureHintView.addView(view);
                    rootView.postInvalidate();
                }
            });
        }
    }

	/**
	 * Intermediate results are ignored; only onCalculationFinished fills the list.
	 */
	@Override
	public void onIterationResult(int calculationID, ArrayList result) {
	}
}
