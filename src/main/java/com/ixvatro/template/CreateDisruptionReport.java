/*
 * Lets the user file a community disruption report for a nearby stop and line. When the screen
 * resumes, it waits for a current position, asks the departure helper for nearby departures, and
 * builds a stop list and a per-stop line map from the departures it receives. Once the request
 * finishes it preselects a stop and line, either from the global values "SelectedOdv" and
 * "SelectedLine" or from the first stop found. The user can change the stop, line, disruption type
 * and, with the FREETEXT permit, a note. Submitting posts a JSON message and closes the screen
 * once a response, failure or abort arrives.
 */
package com.ixvatro.template;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.social.SocialUtils;
import com.ixvatro.common.social.SocialUtils.Permit;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.content.DepartureHelper;
import com.ixvatro.efa.http.departure.DepartureRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.CreateReportResponse;
import com.ixvatro.efa.social.disruptions.data.Reference;
import com.ixvatro.efa.social.disruptions.messages.CreateReportMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateDisruptionReport extends Activity implements IHttpListener, LiveUpdateListener, DepartureHelper.DepartureListener {

	/**
	 * Maps each localized disruption label to its server code. The type button only holds display
	 * text, so submit turns that text back into the code through this map.
	 */
	private final HashMap<String, String> disruptionTypeToText = new HashMap<String, String>();
	private ActionBarController actionBar;
	private Button locationButton;
	private Button lineButton;
	private Button disruptionTypeButton;
	private Button submitButton;
	private Button cancelButton;
	private ProgressDialog progressDialog;
	/**
	 * Set to false whenever a lookup starts and to true only when location updates stop with valid
	 * coordinates. While it is false, cancelling the progress dialog closes the whole screen.
	 */
	private boolean readyForSubmitting;

	private DepartureHelper departureHelper;
	private EditText noteTextField;

	private static final String STATE_CREATE_REPORT = "Disruptions.CreateReport";

	private Line selectedLine = null;
	private Odv selectedLocation = null;
	/**
	 * Stops in the order first seen, unique by name without platform. Index 0 is the default
	 * choice after a departure request.
	 */
	private final ArrayList<Odv> stops = new ArrayList<Odv>();
	/**
	 * Keyed by stop name without platform, so all platforms of one stop share one list of unique
	 * name/destination lines.
	 */
	private final HashMap<String, ArrayList<Line>> stopToLines = new HashMap<String, ArrayList<Line>>();

	/**
	 * Blocks a second submit while a POST is in flight. It is set just before the request and
	 * cleared in both its abort and response callbacks.
	 */
	protected boolean isRequestRunning;

	/*
	 * Query the servers for current position and station and lines around it
	 */
	protected void getPossibleEntriesInSurroundings() {
		// Reset first so that cancelling the new progress dialog closes the screen until a valid
		// position has been confirmed.
		readyForSubmitting = false; 
		progressDialog = ProgressDialog.show(CreateDisruptionReport.this, "", I18n.get("PleaseWait"), true, true, new OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				if(!readyForSubmitting)
					finish();					
			}				
		});
		GlobalDataManager.getInstance().startLocationListeners(new GlobalDataManager.CurrentOdvListener() {

			@Override
			public void onNewCurrentOdv(Odv current) {

				// Clears the lists before new departures arrive, so a retry does not mix stops and
				// lines from an earlier position.
				stopToLines.clear();
				stops.clear();

				// Departures are requested from 3 * 60000 = 180000 before now(), so trips that
				// have only just left can still be reported.
				departureHelper.requestDepartures(current, DateTimeHelper.now() - (3 * 60000), false, 60);
				// Unregisters after the first position, so only one departure request is started
				// per lookup.
				GlobalDataManager.getInstance().removeLocationListener(this);
			}

			@Override
			public void onUpdatesStopped(LocationErrors error) {
				try {
					// The dismiss is wrapped so a dialog that is no longer attached cannot break
					// the callback.
					progressDialog.dismiss();
				} catch(Exception e) {}
				// With no valid coordinates the user is offered retry, settings or cancel.
				// Otherwise the screen is marked ready and cancelling no longer finishes it.
				if(GlobalDataManager.getInstance().getCurrentOdv().hasValidCoordinates())
					readyForSubmitting = true;
				else
					handleMissingGPS();
			}

		}, 30000);
	}

	protected void handleMissingData() {
		// Always runs on the UI thread because it is reached from HTTP and departure callbacks.
		// The dialog cannot be dismissed by back, so the user must choose between Ok (restart the
		// lookup) and Cancel (close).
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(CreateDisruptionReport.this);
					builder.setMessage(I18n.get("Error_CommunityDisruptions.DataNotAvailable"));
					builder.setCancelable(false);
					builder.setPositiveButton(I18n.get("Ok"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							getPossibleEntriesInSurroundings();            		
						}
					});
					builder.setNegativeButton(I18n.get("Cancel"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();            		
						}
					});
					AlertDialog alert = builder.show();
				} catch(Exception e) {
					finish();
				}
			}
		});			
	}
	
	private void handleMissingGPS() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(CreateDisruptionReport.this);
					builder.setMessage(I18n.get("Error_CommunityDisruptions.GPSNotAvailable"));
					builder.setCancelable(false);
					builder.setPositiveButton(I18n.get("Retry"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							getPossibleEntriesInSurroundings();            		
						}
					});
					builder.setNeutralButton(I18n.get("Settings"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
		        			// Opens the system location settings without finishing. The onResume
		        			// that runs on return starts a new lookup.
		        			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		        			startActivity(intent);
						}
					});
					builder.setNegativeButton(I18n.get("Cancel"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();            		
						}
					});
					AlertDialog alert = builder.show();
				} catch(Exception e) {
					finish();
				}
			}
		});			
	}

	protected boolean isDataMissingOrInValid(Odv selectedLocation,Line selectedLine) {
		// Checks the activity's current selection fields. A report needs a stop with a name, an ID
		// and valid coordinates, and a line with a name, a destination and a MOT type from 0 to 96
		// inclusive, so a type of 97 or -1 fails.
		return this.selectedLocation == null
				|| this.selectedLine == null
				|| this.selectedLocation.getNameWithoutPlatform() == null
				|| this.selectedLocation.getNameWithoutPlatform().length() == 0
				|| this.selectedLocation.getID() == null
				|| this.selectedLocation.getID().length() == 0
				|| this.selectedLocation.hasValidCoordinates() == false
				|| this.selectedLine.getName() == null
				|| this.selectedLine.getName().length() == 0 
				|| this.selectedLine.getMotType() < 0 
				|| this.selectedLine.getMotType() > 96
				|| this.selectedLine.getDestination() == null 
				|| this.selectedLine.getDestination().length() == 0;		
	}

	@Override
	public void onAborted(HttpRequest request) {
		try {
			// Reached from departure errors with a null request. It hides the progress dialog and
			// offers a retry through the missing-data dialog.
			progressDialog.dismiss();
		} catch(Exception e) {}
		handleMissingData();

	}
	

	@Override
	public void onContentUpdate(HttpRequest request) {

	}
	
	@Override
	public void onContentUpdate(Object source, Object newContent) {
		// Builds the same stop and line collections as onNewDeparture. It copies only name, MOT
		// type and destination, not branch, net, id, direction, extension or project.
		if(newContent instanceof Departure)
		{
			Departure dep = (Departure)newContent;
			boolean containsStop = false;
			for (Odv stop : stops){
				if(stop.getNameWithoutPlatform().equals(dep.getDeparturePoint().getNameWithoutPlatform())){
					containsStop = true;
					break;
				}
			}
			if(!containsStop)
				stops.add(dep.getDeparturePoint());				

			ArrayList<Line> lines = stopToLines.get(dep.getDeparturePoint().getNameWithoutPlatform());

			if(lines == null){
				lines = new ArrayList<Line>();
				stopToLines.put(dep.getDeparturePoint().getNameWithoutPlatform(), lines);
			}				
			boolean containsLine = false;
			for(Line line : lines){
				if(line.getName().equals(dep.getLineName()) && line.getDestination().equals(dep.getTowardsText())){
					containsLine = true;
					break;
				}				
			}
			if(containsLine || dep.getLineName() == null || dep.getTowardsText() == null)
				return;
			Line line = new Line();
			line.setName(dep.getLineName());
			line.setMotType(dep.getMot());
			line.setDestination(dep.getTowardsText());
			lines.add(line);						
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//Removes the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_disruption_report);
		// Only these four codes can be mapped back from a label. The localized strings serve as
		// keys, so two equal labels would overwrite each other.
		disruptionTypeToText.put(I18n.get("CommunityDisruptions.EARLY"), "EARLY");
		disruptionTypeToText.put(I18n.get("CommunityDisruptions.SLIGHTLY_DELAYED"), "SLIGHTLY_DELAYED");
		disruptionTypeToText.put(I18n.get("CommunityDisruptions.HEAVILY_DELAYED"), "HEAVILY_DELAYED");
		disruptionTypeToText.put(I18n.get("CommunityDisruptions.CANCELED"), "CANCELED");

		departureHelper = new DepartureHelper(this,this);
		
		//If there is a specific departure url for this request, configure this helper
		if (AppConfig.getInstance().MobileCommunity_Departures_BaseUrl != null) {
			// When a community-specific departures URL is configured, the helper gets a fresh
			// config carrying only that base URL.
			AppConfig.EfaConfig e = AppConfig.getInstance().new EfaConfig();
			e.DepartureRequest_BaseUrl = AppConfig.getInstance().MobileCommunity_Departures_BaseUrl;
			departureHelper.setEfaConfig(e);
		}

		locationButton = (Button) findViewById(R.id.create_disruption_location_button);
		lineButton = (Button) findViewById(R.id.create_disruption_line_button);
		disruptionTypeButton = (Button) findViewById(R.id.create_disruption_disruption_type_button);
		noteTextField = (EditText) findViewById(R.id.create_disruption_note_textfield);
		// The note field is shown only with the FREETEXT permit. Submit checks the same permit
		// again before reading it.
		if(SocialUtils.isAllowedTo(Permit.FREETEXT, ProfileManager.getInstance().getMobileCommunityPermits())){
			noteTextField.setVisibility(View.VISIBLE);
		}else{
			noteTextField.setVisibility(View.GONE);
		}
		submitButton = (Button) findViewById(R.id.create_disruption_submit_button);
		submitButton.setText(I18n.get("Ok"));
		submitButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(isRequestRunning)
					return;
				String disruptionTypeText = disruptionTypeButton.getText().toString();
				// Translates the button's current label back to a code. The label starts as the
				// SLIGHTLY_DELAYED text set in onResume.
				final String disruptionType = disruptionTypeToText.get(disruptionTypeText);

				if (isDataMissingOrInValid(selectedLocation, selectedLine)) {
					handleMissingData();
				} else {
					try {
						JSONObject data = new JSONObject();
						data.put("Name", selectedLocation.getNameWithoutPlatform());
						data.put("ID", selectedLocation.getID());
						// The coordinates are joined as X:Y followed by "::". For example, X 100
						// and Y 200 give "100:200::".
						data.put("Coords", selectedLocation.getCoordX() + ":" + selectedLocation.getCoordY() + "::");

						// Each inner JSON text has its quotes escaped before being wrapped in a
						// Reference. For example, {"Name":"A"} becomes {\"Name\":\"A\"}.
						Reference stop = new Reference("Stop", data.toString().replace("\"", "\\\""));
						JSONObject lineData = new JSONObject();
						lineData.put("Name", selectedLine.getName());
						lineData.put("MOT", selectedLine.getMotType());
						lineData.put("ID",selectedLine.getEfaLineID());
						lineData.put("Towards", selectedLine.getDestination());

						Reference line = new Reference("Line", lineData.toString().replace("\"", "\\\""));

						Reference note;
						String noteString = null;
						if(SocialUtils.isAllowedTo(Permit.FREETEXT, ProfileManager.getInstance().getMobileCommunityPermits()))
							noteString = noteTextField.getText().toString();
						note = null;
						// The note reference is created only when the permit allows the note and
						// the text is not empty.
						if(noteString != null && noteString.length() > 0)
						{
							JSONObject noteData = new JSONObject();
							noteData.put("Note",noteString);
							note = new Reference("Note", noteData.toString().replace("\"", "\\\""));
						}

						final String userId = ProfileManager.getInstance().getMobileCommunityID();
						final String url = AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl + "/createReport/";

						// References are sent in the order stop, line and then the optional note.
						List<Reference> refList = new ArrayList<Reference>();
						refList.add(stop);
						refList.add(line);
						if(note != null)
							refList.add(note);

						JSONObject json = CreateReportMessage.createJson(disruptionType, refList, userId, true);
						// Set only after the message has been built, so a JSONException while
						// building leaves the guard cleared and the screen open.
						isRequestRunning = true;
						HttpPostRequest.request(url, json.toString().getBytes(), null, new IHttpListener() {

							@Override
							public void onContentUpdate(HttpRequest request) {}

							@Override
							public void onAborted(HttpRequest request) {
								isRequestRunning = false;
								runOnUiThread(new Runnable() {
									public void run() {
										// Any abort of the POST shows a long failure toast and
										// closes the screen.
										Toast.makeText(CreateDisruptionReport.this,I18n.get("CommunityDisruptions.ReportCreatedFailed"),Toast.LENGTH_LONG).show();
										finish();

									}
								});									
							}

							@Override
							public void onResponseReceived(HttpRequest request) {
								isRequestRunning = false;

								try {									
									CreateReportResponse response = CreateReportMessage.parseResponse(request.getInputStream());
									if(response.getErrorCode() == 14) ProfileManager.getInstance().removeMobileCommunityID(); //error: invalid user id -> remove id
									// Code 0 means success. The notes are refreshed, and a short
									// toast is shown before closing. Every other code, and any
									// IOException while parsing, goes to onFailedCreateReport.
									if(response.getErrorCode() == 0)
									{ //success

										GlobalDataManager.getInstance().refreshNotes();
										runOnUiThread(new Runnable() {
											public void run() {

												Toast.makeText(CreateDisruptionReport.this,I18n.get("CommunityDisruptions.ReportCreated"),Toast.LENGTH_SHORT).show();
												finish();

											}
										});								
									}else
										onFailedCreateReport();									
								} catch (IOException e) {
									e.printStackTrace();
									onFailedCreateReport();
									
								}

							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		cancelButton = (Button) findViewById(R.id.create_disruption_cancel_button);
		cancelButton.setText(I18n.get("Cancel"));
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Needed for action bar handling
		View contentRoot = findViewById(R.id.line_disruption_list_root);
		// The controller is stored through setActionBar, using the root view and the action bar
		// ids of the layout.
		setActionBar(new ActionBarController(contentRoot, R.id.action_bar_icon, R.id.action_bar_title_text, R.id.action_bar_action_container));
		
		String analyticsUA = AppConfig.getInstance().GoogleAnalytics_UA;
		// Analytics starts only with a non-empty tracking id, and onDestroy stops it.
		if(analyticsUA != null && analyticsUA.length() > 0) 
			StateManager.getInstance().startGoogleAnalytics(analyticsUA,getApplication());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		StateManager.getInstance().stopGoogleAnalytics();

		// Selections handed over through global values are used only once; closing the screen
		// clears them so a later visit starts from location data (the caller still has them
		// while it resumes, and a trip to the location settings keeps them).
		GlobalDataManager.getInstance().removeGlobalValue("SelectedLine");
		GlobalDataManager.getInstance().removeGlobalValue("SelectedOdv");
	}

	protected void onFailedCreateReport() {
		runOnUiThread(new Runnable() {
			public void run() {
				// The toast and finish go through the UI thread because this is called from the
				// HTTP response callback.
				Toast.makeText(CreateDisruptionReport.this,I18n.get("CommunityDisruptions.ReportCreatedFailed"),Toast.LENGTH_LONG).show();
				finish();
			}
		});						
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResponseReceived(final HttpRequest request) {
		// Only departure requests are handled. The selection logic matches
		// onDepartureRequestFinished, using the request's return code as the error code.
		if (request instanceof DepartureRequest) {
			runOnUiThread(new Runnable() {
				public void run() {
					Line line = (Line) GlobalDataManager.getInstance().getGlobalValue("SelectedLine");
					Odv location = (Odv) GlobalDataManager.getInstance().getGlobalValue("SelectedOdv");

					if (line != null && location != null) {
						setSelectedLine(line);
						setSelectedLocation(location);
					} else if (stops.size() > 0) {
						setSelectedLocation(stops.get(0));
						ArrayList<Line> lines = stopToLines.get(stops
								.get(0).getNameWithoutPlatform());
						if (lines.size() > 0) {
							setSelectedLine(lines.get(0));
						}
					} else 
						handleMissingData();
					
				}
			});
			// Dismissed here as well as in the posted runnable, before the selection has run. A
			// nonzero return code also opens the missing-data dialog.
			progressDialog.dismiss();
			
			if(request.getReturnCode() != 0){
				handleMissingData();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including the return from location settings. That is why the
		// listeners are set again and a new lookup starts at the end.
		StateManager.getInstance().changeToState(STATE_CREATE_REPORT);

		Line line = (Line) GlobalDataManager.getInstance().getGlobalValue("SelectedLine");
		Odv location = (Odv) GlobalDataManager.getInstance().getGlobalValue("SelectedOdv");

		// Global values are applied right away so the buttons show them while the lookup runs. A
		// finished departure request applies them again only when both are set.
		if (line != null) {
			setSelectedLine(line);
		}

		lineButton.setClickable(true);
		lineButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Does nothing until a stop is selected and that stop has at least one line. Items
				// use the same "name destination" form as the button label.
				if (selectedLocation != null) {

					final ArrayList<Line> lines = stopToLines.get(selectedLocation.getNameWithoutPlatform());						

					if (lines != null && lines.size() > 0) {
						CharSequence[] items = new CharSequence[lines.size()];
						for (int i = 0; i < lines.size(); i++) {
							items[i] = lines.get(i).getName() + " " + lines.get(i).getDestination();
						}

						AlertDialog.Builder builder = new AlertDialog.Builder(CreateDisruptionReport.this);
						builder.setTitle(I18n.get("Disruptions.What?"));
						builder.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The index from the dialog matches the lines list because the
								// items were built from it in order.
								setSelectedLine(lines.get(which));
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}						
				}
			}
		});

		if (location != null) {
			setSelectedLocation(location);
		}

		locationButton.setClickable(true);
		locationButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Picking a stop also selects that stop's first line, so the line never refers to
				// an earlier stop.
				if (stops != null && stops.size() > 0) {
					final CharSequence[] items = new CharSequence[stops.size()];
					for (int i = 0; i < stops.size(); i++) {
						items[i] = stops.get(i).getNameWithoutPlatform();
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(CreateDisruptionReport.this);
					builder.setTitle(I18n.get("Disruptions.Where?"));
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							setSelectedLocation(stops.get(which));
							// The item text is the stop name without platform, which is the same
							// key stopToLines uses.
							ArrayList<Line> lines = stopToLines.get(items[which]);
							if (lines.size() > 0)
								setSelectedLine(lines.get(0)); // TODO: Find a better solution for selecting a line
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}					
			}
		});

		// Resets the type to slightly delayed on each resume, so a choice made before leaving the
		// screen is not kept.
		disruptionTypeButton.setText(I18n.get("CommunityDisruptions.SLIGHTLY_DELAYED"));
		disruptionTypeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The allowed codes come from config, separated by ';'. For example,
				// "EARLY;CANCELED" gives two items labelled by "CommunityDisruptions.EARLY" and
				// "CommunityDisruptions.CANCELED".
				String[] allowedValue = AppConfig.getInstance().MobileCommunity_Disruptions_AllowedValues.split(";");
				final CharSequence[] items = new CharSequence[allowedValue.length];
				for(int i = 0; i < items.length;i++)
				{
					items[i] = I18n.get("CommunityDisruptions." + allowedValue[i]);
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(CreateDisruptionReport.this);
				builder.setTitle(I18n.get("Disruptions.WhatsWrong?"));
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only the label is stored. Submit recovers the code through
						// disruptionTypeToText.
						disruptionTypeButton.setText(items[which]);
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});					

		//Show Location/Line selection once the current line/odv has been set by the server
		getPossibleEntriesInSurroundings();
	}

	/**
	 * Stores the supplied reference to the {@link ActionBarController} that
	 * displays the action bar for this activity and allows access to the action
	 * bar elements.
	 * 
	 * @param actionBar the {@link ActionBarController} that is connected to the
	 *            action bar of this activity.
	 */
	public void setActionBar(ActionBarController actionBar) {
		this.actionBar = actionBar;
	}

	/**
	 * Select a line and set the button description.
	 * 
	 * @param line to be selected.
	 */
	protected void setSelectedLine(Line line) {
		selectedLine = line;
		// The label uses the same "name destination" text as the line picker items.
		lineButton.setText(line.getName() + " " + line.getDestination());
	}

	/**
	 * Select a station/location and set button description
	 * 
	 * @param odv station/location to be selected.
	 */
	protected void setSelectedLocation(Odv odv) {
		selectedLocation = odv;
		// The platform part is left out so the label matches the stop names in the location
		// picker.
		locationButton.setText(odv.getNameWithoutPlatform());
	}

	@Override
	public void onDepartureError(int errorCode) 
	{
		// the departure helper reports aborts and timeouts only here
		onAborted(null);
	}

	@Override
	public void onDepartureRequestFinished(int errorCode) 
	{
		runOnUiThread(new Runnable() {
			public void run() {
				Line line = (Line) GlobalDataManager.getInstance().getGlobalValue("SelectedLine");
				Odv location = (Odv) GlobalDataManager.getInstance().getGlobalValue("SelectedOdv");

				// Both global values must be present to override the found data. Otherwise the
				// first stop and its first line are chosen, and if no stops were found the
				// missing-data dialog appears.
				if (line != null && location != null) {
					setSelectedLine(line);
					setSelectedLocation(location);
				} else if (stops.size() > 0) {
					setSelectedLocation(stops.get(0));
					ArrayList<Line> lines = stopToLines.get(stops
							.get(0).getNameWithoutPlatform());
					if (lines.size() > 0) {
						setSelectedLine(lines.get(0));
					}
				} else 
					handleMissingData();
				
			}
		});
		// A nonzero error code opens the missing-data dialog even when a selection was made from
		// the data received.
		progressDialog.dismiss();
		
		if(errorCode != 0){
			handleMissingData();
		}
	}

	@Override
	public void onNewDeparture(Departure dep) 
	{
		
			boolean containsStop = false;
			for (Odv stop : stops){
				if(stop.getNameWithoutPlatform().equals(dep.getDeparturePoint().getNameWithoutPlatform())){
					containsStop = true;
					break;
				}
			}
			if(!containsStop)
				stops.add(dep.getDeparturePoint());				

			ArrayList<Line> lines = stopToLines.get(dep.getDeparturePoint().getNameWithoutPlatform());

			if(lines == null){
				lines = new ArrayList<Line>();
				stopToLines.put(dep.getDeparturePoint().getNameWithoutPlatform(), lines);
			}				
			boolean containsLine = false;
			for(Line line : lines){
				if(line.getName().equals(dep.getLineName()) && line.getDestination().equals(dep.getTowardsText())){
					containsLine = true;
					break;
				}				
			}
			// The stop is recorded even when the departure has no line name or towards text, but
			// no line is added for it. That can leave a stop with an empty line list.
			if(containsLine || dep.getLineName() == null || dep.getTowardsText() == null)
				return;
			Line line = new Line();
			line.setName(dep.getLineName());
			line.setMotType(dep.getMot());
			line.setDestination(dep.getTowardsText());
			// Copies the extra line details from the departure's line so the submitted line can
			// carry its line ID, unlike lines built in onContentUpdate.
			line.setBranch(dep.getLine().getBranch());
			line.setNet(dep.getLine().getNet());
			line.setId(dep.getLine().getId());
			line.setDirection(dep.getLine().getDirection());
			line.setExtension(dep.getLine().getExtension());
			line.setProject(dep.getLine().getProject());
			lines.add(line);	
	}
	

}
