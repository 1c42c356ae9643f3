/*
 * Runs an in-trip guidance screen for a trip that was chosen earlier and stored in
 * GlobalDataManager. onCreateView builds a HermesController over the layout's container, hands it
 * the settings, the TTS engine and the trip, then registers the minute-tick receiver, checks GPS
 * and the server time offset, and binds HERMESService. While resumed, the fragment listens to
 * MainLoop heartbeats, which refresh the overview dialog and any expanded exit-vehicle views.
 * Recalculation requests go through TripHelper and DepartureHelper, and both lead either to a new
 * initWithTrip or to replanTrip. Turning off calls controller.onDestroy(false), then shutDown,
 * which unbinds the service and sends a close command.
 */
package com.ixvatro.MdvCompanion.hermes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.MdvCompanion.CompanionAppConfig;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.fragments.MdvFragment;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.hermes.HERMESService;
import com.ixvatro.common.hermes.HermesSettings;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.hermes.ui.HermesSoundSettingsDialog;
import com.ixvatro.common.hermes.ui.views.HermesBasicView;
import com.ixvatro.common.hermes.ui.views.HermesExitVehicleView;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.speech.textToSpeech.TextToSpeechEngine;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.content.DepartureHelper;
import com.ixvatro.efa.content.TripHelper;
import com.ixvatro.efa.gis.GISObjectManager;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.trip.TripEventView;

import java.util.ArrayList;

public class HermesFragment extends MdvFragment implements MainLoop.HeartbeatListener
{
	/**
	 * Both menu ids are added in group 0, which onPrepareOptionsMenu removes and re-adds every
	 * time the menu is prepared.
	 */
	private static final int MENU_ITEM_CONTROL_CENTER = 0;
	private static final int MENU_ITEM_UPLOAD_LOG = 3;

	private static final String LOG_TAG = "HermesActivity"; 

	/**
	 * Ids passed to showDialog; DIALOG_TURN_OFF is instead shown through the activity in
	 * goToPreviousState.
	 */
	public static final int DIALOG_GPS_SETTINGS = 1;
	public static final int DIALOG_DATE_SETTINGS = 2;
	public static final int DIALOG_TURN_OFF = 3;
	public static final int DIALOG_TTS_MISSING_LANGUAGE = 4;
	public static final int DIALOG_PAST_TRIP = 5;
	public static final int DIALOG_CONTROL_CENTER = 6;

	/**
	 * Set to true by checkTTSReturnCode whatever result code the TTS check returned.
	 */
	public static final String KEY_PREFS_TTS_CHECKED = "HermesActivity.KeyPrefsTTSChecked";

	/**
	 * Request codes passed to startActivityForResult: TTS from checkTTSAvailable, GPS and DATE
	 * from the two settings dialogs.
	 */
	public static final int REQUEST_CODE_TTS = 12;
	public static final int REQUEST_CODE_GPS = 13;
	public static final int REQUEST_CODE_DATE = 14;

	/**
	 * Inflated in initLayout into the activity's toolbar container and filled by
	 * updateDestinationInfo.
	 */
	private LinearLayout toolbarCustomView;
	private LinearLayout arrivalTimeView;
	private String arrivalLabel;
	private String durationTimeLabel;
	private MenuItem arrivalActionBarItem;
	private LinearLayout destinationView;
	private MenuItem destinationActionBarItem;
	private String destinationLabel;
	private RelativeLayout rootView; // todo: rename root view


	/**
	 * Together with correctTime, this decides whether the status button may be hidden; both must
	 * be true.
	 */
	public boolean gpsEnabled = false;

	/**
	 * True when the stored server time difference is under three minutes, or when
	 * localTimeMatchesServerTime reports a match.
	 */
	boolean correctTime = false;

	/**
	 * Created in onCreateView; the receivers, dialogs and heartbeat all dereference it, so none of
	 * them may run before the view is created.
	 */
	HermesController controller;
	TextToSpeechEngine ttsEngine;

	HermesSettings hermesSettings;

	/**
	 * Null until onServiceConnected delivers the binder and again after a disconnect; MyTask uses
	 * it from a background thread.
	 */
	protected HERMESService hermesService;
	/**
	 * Guards doUnbindHermesService so unbindService is only called after a bind.
	 */
	private boolean serviceIsRunning;
	private LinearLayout overviewContent;
	/**
	 * Non-null once showOverview has run; onHeartbeat uses it as the sign that overviewContent
	 * holds views to refresh.
	 */
	private AlertDialog overviewDialog;

	private final GISObjectManager gisManager = GISObjectManager.getInstance();

	private final ServiceConnection hermesConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service)
		{
			// The binder is cast to HERMESService.LocalBinder, so this connection is only meant
			// for the in-process service bound in doBindHermesService.
			hermesService = ((HERMESService.LocalBinder) service).getService();
			hermesService.setMainActivityClass(getActivity().getClass(), null);
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			hermesService = null;
		}
	};

	/**
	 * Registered only when the date settings dialog is created; a time or time-zone change made by
	 * the user is passed to the controller.
	 */
	public final BroadcastReceiver changedTimeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// update the local, current time according
			// to the new time set by the user
			final String action = intent.getAction();
			if (Intent.ACTION_TIME_CHANGED.equals(action)
					|| Intent.ACTION_TIMEZONE_CHANGED.equals(action))
			{
				controller.updatedTime();
			}
		}
	};

	/**
	 * Both intent filters are static and shared by every instance, and they are filled once in the
	 * static blocks below.
	 */
	static IntentFilter timeIntentFilter = new IntentFilter();

	static
	{
		timeIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
		timeIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
	}

	/**
	 * Registered in onCreateView for the system's ACTION_TIME_TICK, sent once a minute, and logs
	 * how long controller.minuteChanged took.
	 */
	private final BroadcastReceiver minuteChangeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			Log.d(LOG_TAG,
					">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>   minute change receiver fired...");
			// elapsedRealtime is used for the timing because it does not jump when the wall clock
			// is changed.
			final long begin = SystemClock.elapsedRealtime();
			final String action = intent.getAction();
			if (Intent.ACTION_TIME_TICK.equals(action))
			{
				controller.minuteChanged();
			}
			Log.d(LOG_TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> BENCHMARK   done: "
					+ (SystemClock.elapsedRealtime() - begin) + " [ms]");
		}

	};

	static IntentFilter minuteIntentFilter;

	static
	{
		minuteIntentFilter = new IntentFilter();
		minuteIntentFilter.addAction(Intent.ACTION_TIME_TICK);
	}

	private AlertDialog.Builder initSetDateDialog(final AlertDialog.Builder builder)
	{

		return builder;
	}

	/**
	 * Reads the GPS provider state once; if it is off, shows the GPS dialog, whose ignore button
	 * leaves gpsEnabled false and shows the status button.
	 */
	private void checkIfGPSIsEnabled()
	{
		final LocationManager locM = (LocationManager) getActivity().getApplicationContext()
				.getSystemService(Context.LOCATION_SERVICE);
		gpsEnabled = locM.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!gpsEnabled)
		{
			showDialog(DIALOG_GPS_SETTINGS);
		}
	}

	private void checkServerTimeDifference()
	{
		// The stored value is cast and unboxed, so a "ServerTimeDifference" entry must have been
		// saved as a Long before the fragment is created.
		final long serverTimeDifference = (Long) GlobalDataManager.getInstance().getGlobalValue(
				"ServerTimeDifference");

		// The threshold is 3 * 60 * 1000 = 180000 ms. For example, an offset of -200000 ms gives
		// abs 200000, which is not below the threshold, so the date dialog is shown; an offset of
		// 90000 ms passes.
		correctTime = Math.abs(serverTimeDifference) < 3 * 60 * 1000;

		if (!correctTime)
		{
			showDialog(DIALOG_DATE_SETTINGS);
		}

	}

	/**
	 * Launches the platform's TTS data check; its result code is meant to be handed to
	 * checkTTSReturnCode.
	 */
	public void checkTTSAvailable()
	{
		// check the TTS data on the first run
		final Intent checkIntent = new Intent();
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);

		startActivityForResult(checkIntent, REQUEST_CODE_TTS);
	}

	/**
	 * On PASS, creates a new engine in the client language, or in "en" if the string resource
	 * lookup throws (and then also shows the missing-language dialog). On MISSING_DATA, starts the
	 * installer. Any other code creates nothing.
	 */
	public void checkTTSReturnCode(final int resultCode)
	{
		if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
		{
			// create the TTS instance
			String lang = "en";
			try
			{
				lang = getResources().getString(R.string.client_language);
			} catch (final RuntimeException e)
			{
				showDialog(DIALOG_TTS_MISSING_LANGUAGE);
			}

			ttsEngine = new TextToSpeechEngine(getActivity().getApplicationContext(), lang,
					hermesSettings.mapLocale);
			controller.setTTSEngine(ttsEngine);

		} else if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA)
		{
			// missing data, install it
			final Intent installIntent = new Intent();
			installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
			startActivity(installIntent);
		}

		// commit writes synchronously, and the flag is set on every path, including when the data
		// was missing.
		ProfileManager.getInstance().getAppPreferences().edit()
				.putBoolean(KEY_PREFS_TTS_CHECKED, true).commit();
	}

	/**
	 * Lists the given departures plus one extra "different trip" entry. With 2 departures the
	 * items are indices 0 and 1 for lines and index 2 for the extra entry, which the click handler
	 * tells apart by comparing which with departures.size().
	 */
	public Dialog createChooseEnteredLineDialog(final ArrayList<Departure> departures)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(I18n.get("HERMES.ManualConfirmation.More.WhichLineDidYouTake"));

		final CharSequence[] items = new CharSequence[departures.size() + 1];
		for (int i = 0; i < departures.size(); i++)
		{
			final Departure dep = departures.get(i);
			items[i] = DateTimeHelper.getTimeString(dep.getRealtimeDepartureTime(), null) + " "
					+ dep.getLineName() + " " + dep.getTowardsText();
		}
		items[departures.size()] = I18n.get("HERMES.ManualConfirmation.More.DifferentTrip");

		builder.setItems(items, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				if (which < departures.size())
				{
					final Departure dep = departures.get(which);
					final Odv origin = new Odv();
					// The chosen departure becomes the recalculation origin via its line id and
					// trip code; recalculateTrip treats an origin of type TYPE_ODV_TRIP specially.
					origin.setAsTrip(dep.getLineID(), dep.getTripCode());
					recalculateTrip(origin, false);
				} else
				{
					// unknown trip
					final Odv destination = (Odv) GlobalDataManager.getInstance()
							.getGlobalValue("Destination");
					// No line matched, so the user goes back to planning with no origin and the
					// stored destination.
					replanTrip(null, destination);
				}
			}
		});

		return builder.create();
	}

	public Dialog createControlCenterDialog()
	{
		// The dialog is built with the controller's current view mode, so the controller must
		// exist.
		return HermesControlCenterDialogFactory.create(getActivity(), getAppFragmentController(),
				controller.getViewMode(), hermesSettings);
	}

	/**
	 * The receiver is registered when the dialog is built, so that a change the user makes in the
	 * date settings reaches controller.updatedTime. The ignore button and onDestroy unregister it
	 * and swallow the IllegalArgumentException raised when it is not registered.
	 */
	public Dialog createDateSettingsDialog()
	{
		getActivity().registerReceiver(changedTimeReceiver, timeIntentFilter);

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.warning);
		builder.setMessage(R.string.hermes_time_difference);
		builder.setPositiveButton(R.string.goto_settings, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				dialog.dismiss();
				startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), REQUEST_CODE_DATE);
			}
		});

		builder.setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				try
				{
					if (getActivity() != null)
					{
						getActivity().unregisterReceiver(changedTimeReceiver);
					}
				} catch (final IllegalArgumentException e)
				{
					// receiver was already unregistered
					Log.e(LOG_TAG, e.getLocalizedMessage());
				}

				// Ignoring keeps the time marked wrong and shows the status button so the user can
				// reopen this dialog later.
				correctTime = false;
				dialog.dismiss();
				showStatusButton();
			}
		});

		return builder.create();
	}

	public Dialog createGPSSettingsDialog()
	{
		// for built-in GPS services
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.hint);
		builder.setMessage(R.string.gps_disabled);
		builder.setPositiveButton(R.string.goto_settings, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int id)
			{
				dialog.dismiss();
				startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
						REQUEST_CODE_GPS);
			}
		});

		builder.setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int id)
			{
				dialog.dismiss();
				// Ignoring keeps GPS marked off; the status button's click handler will show this
				// dialog again.
				gpsEnabled = false;
				showStatusButton();
			}
		});

		return builder.create();
	}

	/**
	 * Not cancelable, so the user must choose to plan another trip, which ends the controller with
	 * onDestroy(true).
	 */
	public Dialog createPastTripDialog()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.information);
		builder.setMessage(R.string.hermes_past_trip);
		builder.setPositiveButton(R.string.hermes_plan_another_trip, new OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				dialog.dismiss();
				controller.onDestroy(true);
			}
		});
		builder.setCancelable(false);
		return builder.create();
	}

	public Dialog createTTSMissingLanguage()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.hint);
		builder.setMessage(R.string.tts_language_not_available);
		builder.setPositiveButton(android.R.string.ok, new OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				dialog.dismiss();
			}
		});
		return builder.create();
	}

	/**
	 * Not cancelable; "yes" runs the full turn-off path through turnOffButtonPressed, and "no"
	 * only dismisses.
	 */
	public Dialog createTurnOffDialog()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.hint);
		builder.setMessage(R.string.hermes_turn_off);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.yes, new OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				dialog.dismiss();
				turnOffButtonPressed();
			}
		});
		builder.setNegativeButton(R.string.no, new OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				dialog.dismiss();
			}
		});
		return builder.create();
	}

	public void doBindHermesService()
	{
		final Intent i = new Intent(getActivity().getApplicationContext(), HERMESService.class);
		// BIND_AUTO_CREATE creates the service if needed. The connection callback arrives later,
		// so hermesService may still be null right after this method returns.
		getActivity().bindService(i, hermesConnection, Context.BIND_AUTO_CREATE);
		// Set as soon as bindService is called, not when the connection completes, so an unbind is
		// attempted even if onServiceConnected has not fired.
		serviceIsRunning = true;
	}

	public void doUnbindHermesService()
	{
		if (serviceIsRunning)
		{
			getActivity().unbindService(hermesConnection);
			serviceIsRunning = false;
		}
	}

	/**
	 * The four navigation methods forward user steps between major events and their child events
	 * to the controller.
	 */
	protected void goToNextMajorEvent()
	{
		controller.newCurrentMajorByUser();
	}

	protected void goToNextMinorEvent()
	{
		controller.newCurrentChildByUser();
	}

	protected void goToPreviousMajorEvent()
	{
		controller.previousCurrentMajorByUser();
	}

	protected void goToPreviousMinorEvent()
	{
		controller.previousCurrentChildByUser();
	}

	@Override
	public boolean goToPreviousState()
	{
		// Back navigation is consumed and replaced by the turn-off confirmation.
		getActivity().showDialog(DIALOG_TURN_OFF);
		return true;
	}

	public void hideStatusButton()
	{
		// Hides the button only when both the time and GPS are correct, and then anchors the
		// current position label left of the control center button instead of the status button.
		if (correctTime && gpsEnabled)
		{
			final ImageButton statusButton = (ImageButton) rootView.findViewById(R.id.hermes_status_button);
			if (statusButton != null)
			{
				statusButton.setVisibility(View.GONE);
			}
			final ImageButton controlCenterButon = (ImageButton) rootView.findViewById(R.id.control_center_button);
			final TextView currentPositionLabel = (TextView) rootView.findViewById(R.id.current_position_label);
			if(controlCenterButon != null && currentPositionLabel != null){
				final LayoutParams params = (LayoutParams) currentPositionLabel.getLayoutParams();
				params.addRule(RelativeLayout.LEFT_OF, controlCenterButon.getId());
			}
		}
	}

	// show or hide the status button depending on whether the local time
	// matches the server time
	public void localTimeMatchesServerTime(final boolean correct)
	{
		// The flag is stored before posting, and the button change runs via runOnUiThread because
		// view changes must happen on the UI thread.
		correctTime = correct;

		getActivity().runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				if (correctTime)
				{
					hideStatusButton();
				} else
				{
					showStatusButton();
				}

			}

		});
	}

	
	public static final String TAB_TAG = "hermes";

	public HermesFragment() {
		super();
		// Both constructors set sectionTag to TAB_TAG.
		sectionTag = TAB_TAG;
	}

	public HermesFragment(AppFragmentController appFragmentController) {
		super(appFragmentController);
		sectionTag = TAB_TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Chooses the audio stream that the hardware volume keys adjust while this activity is
		// shown: the notification stream before FROYO, music from then on.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			getActivity().setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
		} else {
			getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}
		
		getActivity().getWindow().setFormat(PixelFormat.RGBA_8888);
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

		// rootView must exist before initLayout, which uses it as the parent for the toolbar
		// view's layout params.
		rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_hermes, null);
		// the bar's control center button opens the same dialog as the menu item
		rootView.findViewById(R.id.control_center_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				showDialog(DIALOG_CONTROL_CENTER);
			}
		});
		
		initLayout();
		
		Log.d(LOG_TAG, "onCreate");

		// Settings are created before the controller so setHermesSettings can pass them in; the
		// controller must exist before initWithTrip uses it.
		hermesSettings = new HermesSettings();

		controller = new HermesController(this, (ViewGroup) rootView.findViewById(R.id.container));
		controller.setHermesSettings(hermesSettings);

		// Takes the engine stored globally; checkTTSReturnCode may later replace it with a newly
		// created one.
		ttsEngine = (TextToSpeechEngine) GlobalDataManager.getInstance().getGlobalValue("TTSEngine");
		controller.setTTSEngine(ttsEngine);

		// Retrieve the selected trip using the GlobalDataManager
		final Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");

		// Create the GUI
		initWithTrip(trip);
		
		// listen to minute change
		getActivity().registerReceiver(minuteChangeReceiver, minuteIntentFilter);

		// Both checks may show a dialog and set the flags that decide whether the status button is
		// shown.
		checkIfGPSIsEnabled();
		checkServerTimeDifference();
		
		doBindHermesService();

		controller.showWelcomeDialog();

		// todo refactoring: move to Application
		final String analyticsUA = AppConfig.getInstance().GoogleAnalytics_UA;
		// Analytics is started only when a non-empty tracking id is configured; onDestroy stops
		// it.
		if (analyticsUA != null && analyticsUA.length() > 0)
		{
			StateManager.getInstance().startGoogleAnalytics(analyticsUA, getActivity().getApplication());
		}

		return rootView;
	}

	@Override
	protected void initLayout() {
		super.initLayout();
		
		((AppCompatActivity) this.getActivity()).getSupportActionBar().setTitle(R.string.toolbar_navigation);
		LayoutInflater li = LayoutInflater.from(this.getContext());
		// The container and main toolbar belong to the activity layout, so they are looked up
		// through getActivity() rather than rootView.
		LinearLayout toolbarContainer = (LinearLayout) this.getActivity().findViewById(R.id.toolbar_container);
		toolbarCustomView = (LinearLayout) li.inflate(R.layout.toolbar_hermes_fragment, rootView, false);
		toolbarContainer.addView(toolbarCustomView);
		// The departures and trip result pages let the toolbar scroll away; here it stays, or the
		// content is laid out below it at the window's full height and the bottom sheet falls off.
		View toolbar = this.getActivity().findViewById(R.id.main_toolbar);
		AppBarLayout.LayoutParams toolbarParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
		toolbarParams.setScrollFlags(0);
		toolbar.setLayoutParams(toolbarParams);
	}

	private void initWithTrip(final Trip trip)
	{
		// Works on copy() of the trip's origin and destination, while the globally selected origin
		// and destination are only read for logging.
		final Odv origin = trip.getOrigin().copy();
		final Odv destination = trip.getDestination().copy();
		final Odv selectedOrigin = (Odv) GlobalDataManager.getInstance()
				.getGlobalValue("Origin");
		final Odv selectedDestination = (Odv) GlobalDataManager.getInstance()
				.getGlobalValue("Destination");

		// Logging is wrapped because the global origin or destination may be missing, and a
		// failure while building the message must not stop setup.
		try
		{
			Log.d(LOG_TAG, "trips's origin: " + origin.toString() + " selectedOrigin: "
					+ selectedOrigin.toString());
			Log.d(LOG_TAG, "trip's destin: " + destination.toString() + " selectedDest: "
					+ selectedDestination.toString());
		} catch (final Exception e)
		{
			e.printStackTrace();
		}

		final String depOrArr = (String) GlobalDataManager.getInstance().getGlobalValue(
				"DepartureOrArrivalTime");
		final boolean isArrival;
		// Only the exact value "arr" selects arrival mode; null or any other value means
		// departure.
		if (depOrArr != null && depOrArr.equals("arr"))
		{
			isArrival = true;
		} else
		{
			isArrival = false;
		}
		final long dateTime;
		if (isArrival)
		{
			// The reference time is one minute before the real-time stamp; for example, an arrival
			// stamp of 12:30:00 gives 12:29:00.
			dateTime = trip.getRealtimeArrivalStamp() - 60 * 1000;
		} else
		{
			dateTime = trip.getRealtimeDepartureStamp() - 60 * 1000;
		}

		// When called on the UI thread, as from onCreateView or recalculateTrip's runnable,
		// runOnUiThread runs this at once, so the controller's views exist before
		// requestGISDataForTheTrip iterates them.
		getActivity().runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				controller.initViewsWithTrip(trip, origin, destination, isArrival, dateTime);
			}

		});

		if (CompanionAppConfig.getInstance().Map_Indoor_Enabled)
		{
			requestGISDataForTheTrip();
		}

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// changedTimeReceiver is only registered if the date dialog was built, so unregistering
		// may throw; the catch absorbs that for both receivers.
		try
		{
			getActivity().unregisterReceiver(changedTimeReceiver);
		} catch (final IllegalArgumentException e)
		{
			// utilizing try catch because receiver's isRegistered() method not
			// available
			// receiver was already unregistered!
		}

		try
		{
			getActivity().unregisterReceiver(minuteChangeReceiver);
		} catch (final IllegalArgumentException e)
		{
			// utilizing try catch because receiver's isRegistered() method not
			// available
			// receiver was already unregistered!
		}

		StateManager.getInstance().stopGoogleAnalytics();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The control center choice falls through to super, the upload choice is consumed, and any
		// other id, such as the home button, goes back.
		if (item.getItemId() == MENU_ITEM_CONTROL_CENTER) {
			showDialog(DIALOG_CONTROL_CENTER);
		}
		else if (MENU_ITEM_UPLOAD_LOG == item.getItemId()){
			uploadLogButtonPressed();
			return true;

		}
		else {
			getActivity().onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Removing group 0 first keeps repeated preparation from adding duplicate items.
		// Show-as-action 2 is SHOW_AS_ACTION_ALWAYS, and 0 (NEVER) puts the upload item in the
		// overflow.
		menu.removeGroup(0);

		MenuItem controlCenterItem = menu.add(0, MENU_ITEM_CONTROL_CENTER, 3, R.string.settings);
		controlCenterItem.setIcon(R.drawable.control_center);
		controlCenterItem.setShowAsAction(2);

		if (AppConfig.getInstance().HERMES_LogFileIsEnabled) {
			final MenuItem uploadLogItem = menu.add(0, MENU_ITEM_UPLOAD_LOG, 4, R.string.upload_log);
			uploadLogItem.setShowAsAction(0);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Heartbeats are received only between onResume and onPause.
		MainLoop.getInstance().addListener(this);
	}

	@Override
	public void onPause()
	{
		MainLoop.getInstance().removeListener(this);

		super.onPause();
	}

	public void onTurnedOffAutomatically()
	{
		// Only the service binding is released here; unlike shutDown, no views are detached and no
		// close command is sent.
		doUnbindHermesService();
	}

	public void requestGISDataForTheTrip()
	{
		// Each event view's location is set as the GIS manager's active area with the same fixed
		// arguments.
		for (final HermesBasicView bv : controller.getViews())
		{

			gisManager.setActiveArea(bv.getHermesTripEvent().getTripEvent().getLocation(), 130.0,
					130.0, 17, null);
		}
	}

	public void replanTrip(final Odv origin, final Odv destination)
	{
		// Origin, destination and a DateTime one minute in the past (now − 60000 ms) are stored
		// globally before back navigation leaves this fragment.
		GlobalDataManager.getInstance().saveGlobalValue("Origin", origin);
		GlobalDataManager.getInstance().saveGlobalValue("Destination", destination);
		GlobalDataManager.getInstance().saveGlobalValue("DateTime",
				new Long(System.currentTimeMillis() - 60000));

		getActivity().onBackPressed();
	}

	public void setAutoRotateStatus(final String status)
	{
		// Only the current view is updated, and nothing happens when there is none.
		final HermesBasicView view = controller.getCurrentHermesView();
		if (view != null)
		{
			view.setAutoRotateStatus(status);
		}
	}

	public void setAutoRotateEnabled(final boolean b)
	{
		final HermesBasicView view = controller.getCurrentHermesView();
		view.setAutoRotateEnabled(b);
	}

	@Override
	public boolean shouldShowMapBar()
	{
		// The map bar is always suppressed on this screen.
		return false;
	}

	public void showStatusButton()
	{
		final ImageButton statusButton = (ImageButton) rootView.findViewById(R.id.hermes_status_button);
		if (statusButton != null)
		{
			statusButton.setVisibility(View.VISIBLE);
			statusButton.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(final View v)
				{
					if (!correctTime)
					{
						showDialog(DIALOG_DATE_SETTINGS);
					}

					if (!gpsEnabled)
					{
						showDialog(DIALOG_GPS_SETTINGS);
					}

					if (correctTime && gpsEnabled)
					{
						hideStatusButton();
					}

				}
			});
		}
		// The label is anchored left of the status button so the two do not overlap while the
		// button is visible.
		final TextView currentPositionLabel = (TextView) rootView.findViewById(R.id.current_position_label);
		if(currentPositionLabel != null){
			final LayoutParams params = (LayoutParams) currentPositionLabel.getLayoutParams();
			params.addRule(RelativeLayout.LEFT_OF, statusButton.getId());
		}
	}

	@Override
	public boolean onBackClick() {
		// Unlike goToPreviousState, this builds and shows the dialog directly instead of going
		// through showDialog.
		final Dialog dialog = createTurnOffDialog();
		dialog.show();
		return true;
	}

	protected void shutDown()
	{
		final HermesBasicView currentHermesView = controller.getCurrentHermesView();
		if (currentHermesView != null)
		{
			// The shared map view is detached and the current view collapsed before the fragment
			// is closed by the command below.
			HermesBasicView.detachMapViewFromHermes();
			currentHermesView.setExpanded(false);
		}

		doUnbindHermesService();
		Command cmd = new Command("COMMAND_CLOSE_FRAGMENT");
		getAppFragmentController().onCommandTriggered(this, cmd);
	}

	protected void soundSettingsButtonPressed()
	{
		final HermesSoundSettingsDialog dlg = new HermesSoundSettingsDialog(getActivity(),
				hermesSettings);

		dlg.show();
	}

	public void turnOffButtonPressed()
	{
		// The controller's progress is sent as the event label before the controller is torn down,
		// because onDestroy may reset it.
		final int progress = controller.getProgress();
		StateManager.getInstance().trackEvent("Hermes", "TurnedOff", String.valueOf(progress), 1);
		controller.onDestroy(false);
		shutDown();
	}

	public void updateDestinationInfo(final String destinationString,
			final String arrivalTime, final String durationTime)
	{
		// May be called after the fragment is detached, when its views are no longer usable.
		if(!this.isAdded())
		{
			return;
		}
		
		// The toolbar view is shown only when both the destination and the arrival time are
		// non-empty; the texts are set either way. For example, "12:30" and "25 min" display as
		// "12:30 (25 min)".
		if (!destinationString.isEmpty() && !arrivalTime.isEmpty())
		{
			toolbarCustomView.setVisibility(View.VISIBLE);
		}
		else
		{
			toolbarCustomView.setVisibility(View.INVISIBLE);
		}

		final TextView destinationName = (TextView) toolbarCustomView.findViewById(R.id.destination_label);
		if(destinationName != null){
			destinationName.setText(destinationString);
		}
		final TextView destinationArrivalTime = (TextView) toolbarCustomView.findViewById(R.id.destination_arrival_time);
		if(destinationArrivalTime != null){
			destinationArrivalTime.setText(arrivalTime + " (" + durationTime + ")");
		}
	}

	public void updateSoundSettings()
	{
		// Passes the engine held by the fragment to the controller again, for example after the
		// sound settings changed.
		if (controller != null)
		{
			controller.setTTSEngine(ttsEngine);
		}
	}

	protected void uploadLogButtonPressed()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.information);
		builder.setMessage(R.string.upload_log_hint);
		builder.setPositiveButton(R.string.upload_log, new OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// The upload runs off the UI thread in MyTask only after the user confirms.
				AsyncTask<Void, Void, Void> uploadLog = new MyTask();
				uploadLog.execute();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public void showOverview(Trip trip)
	{
		if (overviewDialog != null)
		{
			// A previous overview is dismissed first, ignoring any error, so only one overview is
			// open.
			try
			{
				overviewDialog.dismiss();
			} catch (Exception e)
			{
			}
		}

		ScrollView scroll = new ScrollView(getActivity());
		RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		scroll.setLayoutParams(params);

		// overviewContent is replaced on each call, and the click listener and heartbeat refresh
		// always act on the newest overview.
		overviewContent = new LinearLayout(getActivity());
		overviewContent.setOrientation(LinearLayout.VERTICAL);
		overviewContent.setLayoutParams(params);
		overviewContent.setPadding(5, 0, 5, 0);

		ArrayList<TripEventView> events = TripEventView.generateFromTrip(getActivity(), trip);
		for (int i = 0; i < events.size(); i++)
		{
			TripEventView tev = events.get(i);
			// Every event view shares one listener, which toggles that event's child rows inside
			// overviewContent.
			tev.setOnClickListener(overviewTripEventListener);
			overviewContent.addView(tev);
		}

		scroll.addView(overviewContent);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.hermes_control_center_overview);
		builder.setView(scroll);
		builder.setPositiveButton(R.string.close, new OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				dialog.dismiss();
			}
		});
		overviewDialog = builder.create();
		overviewDialog.show();
	}

	private View.OnClickListener overviewTripEventListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			TripEventView tev = (TripEventView) v;
			// Only events with children react: the first click inserts their child views, and the
			// next click removes them.
			if (tev.getTripEvent().hasChildEvents())
			{
				if (tev.getTripEvent().hasChildEvents() && !tev.areChildEventsShown())
				{
					TripEventView.showChildTripEvents(overviewContent, tev,
							overviewTripEventListener);
				} else if (tev.getTripEvent().hasChildEvents() && tev.areChildEventsShown()
						|| (!tev.getTripEvent().hasChildEvents() && tev.getTripEvent()
								.getParentEvent() != null))
				{
					TripEventView.hideChildTripEvent(overviewContent, tev);
				}
			}
		}
	};

	@Override
	public void onHeartbeat(long sinceLastHeartbeat)
	{
		// While an overview exists, its trip progress is refreshed on every heartbeat.
		if (overviewDialog != null)
		{
			TripEventView.updateTripProgress(overviewContent);
		}
		
		// The view list is re-read on each pass, and only expanded exit-vehicle views get their
		// highlighting updated.
		for (int i = 0; i < controller.getViews().size(); i++)
		{
			HermesBasicView view = controller.getViews().get(i);
			if (view instanceof HermesExitVehicleView && view.isExpanded())
			{
				HermesExitVehicleView exitVehicleView = (HermesExitVehicleView) view;
				exitVehicleView.updateHighlighting();
			}
		}
	}

	public void recalculateTrip(final Odv origin, final boolean silent){
		// A destination must already be stored; otherwise the method returns without a request or
		// a progress dialog.
		final Odv dest = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
		
		if (dest == null){
			// nothing to do
			return;
		}
			
		// show a progress dialog unless running silently
		if (!silent){
			showProgressDialog(I18n.get("HERMES.Recalculation.PleaseWait"));
		}
		
		// request best trip
		final TripHelper th = new TripHelper(getContext(), new TripHelper.TripListenerListener() {
			// Belongs to this one request's listener, so only the first trip delivered is used and
			// later ones are ignored.
			private boolean foundTrip = false;
			
			@Override
			public void onTripRequestFinished(int errorCode){
				// hide progress dialog
				hideProgressDialog();
				
				// Without a trip, the error dialog's OK sends the user back to planning with the
				// stored destination.
				if (!foundTrip){
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run(){
							AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
							builder.setMessage(I18n.get("HERMES.Recalculation.Error"));
							builder.setPositiveButton(I18n.get("Ok"), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) { 
									replanTrip(null, dest);
								}
							});
							builder.create().show();
						}
					});
				}
			}
			
			@Override
			public void onNewTrip(final Trip trip){
				if (!foundTrip){
					foundTrip = true;
					
					// tell the GUI to restart with the new trip
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run(){
							// reset the GUI with the new trip
							initWithTrip(trip);
			
							// For a trip-type origin (the user is on board), the first
							// exit-vehicle event becomes current; otherwise the controller picks
							// with null.
							if (origin.getType().equals(Odv.TYPE_ODV_TRIP)){
								// todo: make sure that the stop is before this event!!!
								HermesTripEvent he = controller.getTripEventStorage().findFirstWithAction(TripEvent.Action.EXIT_VEHICLE);
								controller.newCurrent(he);
							}
							else{
								controller.newCurrent(null);	
							}
							
							// toast
							Toast.makeText(getActivity(), I18n.get("HERMES.Recalculation.Success"), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			
			@Override
			public void onTripError(int errorCode){
			}
		});
		// Asks for trips from the given origin to the stored destination, starting now.
		th.requestTrips(origin, dest, null, DateTimeHelper.now(), false, 1);
	
	}

	/**
	 * Collects the departures from departurePoint, shows a progress dialog until the request ends,
	 * then offers them for choice or falls back to replanning.
	 */
	public void showPotentialLinesWronglyEntered(final Odv departurePoint)  {
		showProgressDialog();
		
		final DepartureHelper dh = new DepartureHelper(getActivity(), new DepartureHelper.DepartureListener() {
			private ArrayList<Departure> departures = new ArrayList<Departure>();
			
			@Override		
			public void onDepartureRequestFinished(int errorCode){
				hideProgressDialog();
				// The request may end after the fragment is detached, in which case nothing is
				// shown.
				if (getActivity() == null) return;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// With at least one departure, the user picks a line; with none, the error
						// dialog leads to replanTrip.
						if (departures.size() > 0){
							Dialog d = createChooseEnteredLineDialog(departures);
							d.show();
						}
						else{
							// no departures found ==> let the user replan the trip
							final Odv dest = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run(){
									AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
									builder.setMessage(I18n.get("HERMES.Recalculation.Error"));
									builder.setPositiveButton(I18n.get("Ok"), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) { 
											replanTrip(null, dest);
										}
									});
									builder.create().show();
								}
							});
						}
					}
				});
				
			}
			
			@Override
			public void onDepartureError(int errorCode){
				
			}
			
			@Override
			public void onNewDeparture(Departure dep){
				departures.add(dep);
			}
		});
		// The window starts 10 * 60 * 1000 = 600000 ms before now, so departures that have already
		// left are also listed.
		dh.requestDepartures(departurePoint, DateTimeHelper.now()-10*60*1000, true, 10);
	}
	
	
	/**
	 * Asynchronous task to upload log file and device configuration to server
	 */
	class MyTask extends AsyncTask<Void, Void, Void>
	{

		/**
		 * Created in onPreExecute on the UI thread and dismissed in onPostExecute.
		 */
		private ProgressDialog dlgProgress;

		@Override
		protected void onPreExecute()
		{

			this.dlgProgress = new ProgressDialog(getActivity());
			dlgProgress.setTitle(R.string.hint);
			dlgProgress.setCancelable(true);
			dlgProgress.setMessage("Uploading...");

			dlgProgress.show();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Runs on a background thread and relies on hermesService having been set by the
			// service connection.
			hermesService.uploadLogFileAndConfiguration();
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (dlgProgress.isShowing())
			{
				dlgProgress.dismiss();
			}
			dlgProgress = null;
		}

	}



}
