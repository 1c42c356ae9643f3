/*
 * Builds and submits a community disruption report for a nearby stop and line. When the fragment
 * resumes, it waits for a current location and requests departures from there. Each departure that
 * comes back fills a list of stops and a per-stop list of lines, and when the request finishes a
 * default stop and line are chosen. The user can change the stop, line and disruption type through
 * dialogs, then submit. Submitting validates the selection, posts a JSON message and leaves the
 * screen on success or failure. Selections can be preset by another screen through the global
 * values "SelectedLine" and "SelectedOdv", which onPause clears.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.social.SocialUtils;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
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

/**
 * Serves as its own HTTP, live-update and departure listener, so the departure callbacks below all
 * write into the same stops and stopToLines collections.
 */
public class CreateDisruptionReportFragment extends MdvFragment implements IHttpListener, LiveUpdateListener, DepartureHelper.DepartureListener {

	private final static String STATE_CREATE_REPORT = "Disruptions.CreateReport";

	private Button lineButton;
	private Button locationButton;
	private Button disruptionTypeButton;
	private EditText noteTextField;
	private Button submitButton;
	private Button cancelButton;

	/**
	 * Maps each localized disruption label to its type code, so the type button's current text can
	 * be turned back into a code on submit.
	 */
	private final HashMap<String, String> disruptionTypeToText = new HashMap<>();

	private Line selectedLine = null;
	private Odv selectedLocation = null;

	/**
	 * Stops found near the user, at most one per name without platform; the first Odv seen for a
	 * name is the one kept.
	 */
	private final ArrayList<Odv> stops = new ArrayList<>();
	/**
	 * Lines per stop, keyed by the stop's name without platform; each list holds at most one Line
	 * per name and destination pair.
	 */
	private final HashMap<String, ArrayList<Line>> stopToLines = new HashMap<>();

	private DepartureHelper departureHelper;

	private View rootView;
	private ActionBarController actionBar;
	private ProgressDialog progressDialog;
	/**
	 * Set to true only when location updates stop with valid coordinates; while it is false,
	 * cancelling the progress dialog leaves the screen.
	 */
	private boolean readyForSubmitting;
	/**
	 * Guards the submit button against a second post while one is in flight; it is set just before
	 * posting and cleared in both response callbacks.
	 */
	protected boolean isRequestRunning;

	public CreateDisruptionReportFragment() {
		super();
		// The section tag is set in both constructors, so either way of creating the fragment gets
		// the same tag.
		sectionTag = "createDisruptionReportFragment";
	}

	public CreateDisruptionReportFragment(AppFragmentController appFragmentController) {
		super(appFragmentController);
		sectionTag = "createDisruptionReportFragment";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView must be assigned before initLayout runs, because initLayout looks up every view
		// through it.
		rootView = inflater.inflate(R.layout.fragment_create_disruption_report, null, false);
		initLayout();

		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Any menu item acts as Back, and false is returned regardless.
		getActivity().onBackPressed();
		return false;
	}

	@Override
	protected void initLayout() {
		super.initLayout();
		// Keys are translated labels, so the lookup on submit only works when the button shows
		// exactly one of these four texts; any other label yields a null type code, which is
		// passed on as is.
		disruptionTypeToText.put(I18n.get("CommunityDisruptions.EARLY"), "EARLY");
		disruptionTypeToText.put(I18n.get("CommunityDisruptions.SLIGHTLY_DELAYED"), "SLIGHTLY_DELAYED");
		disruptionTypeToText.put(I18n.get("CommunityDisruptions.HEAVILY_DELAYED"), "HEAVILY_DELAYED");
		disruptionTypeToText.put(I18n.get("CommunityDisruptions.CANCELED"), "CANCELED");

		departureHelper = new DepartureHelper(getContext(), this);
		// A dedicated departures URL, when configured, replaces the default request URL for this
		// helper only.
		if (AppConfig.getInstance().MobileCommunity_Departures_BaseUrl != null) {
			AppConfig.EfaConfig e = AppConfig.getInstance().new EfaConfig();
			e.DepartureRequest_BaseUrl = AppConfig.getInstance().MobileCommunity_Departures_BaseUrl;
			departureHelper.setEfaConfig(e);
		}

		locationButton = (Button) rootView.findViewById(R.id.create_disruption_location_button);
		lineButton = (Button) rootView.findViewById(R.id.create_disruption_line_button);

		disruptionTypeButton = (Button) rootView.findViewById(R.id.create_disruption_disruption_type_button);
		noteTextField = (EditText) rootView.findViewById(R.id.create_disruption_note_textfield);
		// The note field is shown only to users holding the free-text permit; submit checks the
		// same permit again before reading it.
		if (SocialUtils.isAllowedTo(SocialUtils.Permit.FREETEXT, ProfileManager.getInstance().getMobileCommunityPermits())) {
			noteTextField.setVisibility(View.VISIBLE);
		} else {
			noteTextField.setVisibility(View.GONE);
		}

		submitButton = (Button) rootView.findViewById(R.id.create_disruption_submit_button);
		submitButton.setText(I18n.get("Ok"));
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isRequestRunning == false) {
					String typeText = disruptionTypeButton.getText().toString();
					String typeCode = disruptionTypeToText.get(typeText);

					// Nothing is posted unless both a stop and a line are chosen and pass every
					// field check; otherwise the retry/cancel dialog appears.
					if (isDataMissingOrInValid(selectedLocation, selectedLine)) {
						handleMissingData();
					} else {
						try {
							showProgressDialog();

							JSONObject stopData = new JSONObject();
							stopData.put("Name", selectedLocation.getNameWithoutPlatform());
							stopData.put("ID", selectedLocation.getID());
							// Coordinates become "x:y::", for example x 100 and y 200 give
							// "100:200::".
							stopData.put("Coords", selectedLocation.getCoordX() + ":" + selectedLocation.getCoordY() + ":" + ":");
							// Every double quote in the serialized object is prefixed with a
							// backslash, so {"ID":"5"} becomes {\"ID\":\"5\"} inside the
							// reference.
							Reference stop = new Reference("Stop", stopData.toString().replace("\"", "\\\""));

							JSONObject lineData = new JSONObject();
							lineData.put("Name", selectedLine.getName());
							lineData.put("MOT", selectedLine.getMotType());
							lineData.put("ID", selectedLine.getEfaLineID());
							lineData.put("Towards", selectedLine.getDestination());
							Reference line = new Reference("Line", lineData.toString().replace("\"", "\\\""));

							// The note stays null without the free-text permit, and an empty note
							// adds no reference, so the list then holds only the stop and the
							// line.
							String noteString = null;
							if (SocialUtils.isAllowedTo(com.ixvatro.common.social.SocialUtils.Permit.FREETEXT, ProfileManager.getInstance().getMobileCommunityPermits())) {
								noteString = noteTextField.getText().toString();
							}
							Reference note = null;
							if (noteString != null && noteString.length() > 0) {
								JSONObject noteData = new JSONObject();
								noteData.put("Note", noteString);
								note = new Reference("Note", noteData.toString().replace("\"", "\\\""));
							}

							String userId = ProfileManager.getInstance().getMobileCommunityID();
							String url = AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl + "/createReport/";

							List<Reference> refList = new ArrayList<>();
							refList.add(stop);
							refList.add(line);
							if (note != null) {
								refList.add(note);
							}
							JSONObject json = CreateReportMessage.createJson(typeCode, refList, userId, true);

							isRequestRunning = true;
							// The response callbacks may arrive off the UI thread, so all view
							// work is posted to the activity. The isAdded checks skip it if the
							// fragment has been detached meanwhile.
							HttpPostRequest.request(url, json.toString().getBytes(), null, new IHttpListener() {
								@Override
								public void onResponseReceived(HttpRequest request) {
									isRequestRunning = false;
									try {
										CreateReportResponse response = CreateReportMessage.parseResponse(request.getInputStream());
										// Error code 14 clears the stored community ID. Because 14
										// is not 0, the same response also falls through to the
										// failure message.
										if (response.getErrorCode() == 14) {
											ProfileManager.getInstance().removeMobileCommunityID();
										}
										if (response.getErrorCode() == 0) {
											// On success the notes are refreshed, a short
											// confirmation is shown and the screen closes.
											GlobalDataManager.getInstance().refreshNotes();
											getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													if (isAdded()) {
														hideProgressDialog();
														Toast.makeText(getContext(), I18n.get("CommunityDisruptions.ReportCreated"), Toast.LENGTH_SHORT).show();
														finish();
													}
												}
											});
										} else {
											onFailedCreateReport();
										}

									} catch (IOException e) {
										e.printStackTrace();
										onFailedCreateReport();
									}
								}

								@Override
								public void onContentUpdate(HttpRequest request) {
								}

								@Override
								public void onAborted(HttpRequest request) {
									// An aborted post also closes the screen, with the long
									// failure toast.
									isRequestRunning = false;
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (isAdded()) {
												hideProgressDialog();
												Toast.makeText(getContext(), I18n.get("CommunityDisruptions.ReportCreatedFailed"), Toast.LENGTH_LONG).show();
												finish();
											}
										}
									});
								}
							});

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});

		cancelButton = (Button) rootView.findViewById(R.id.create_disruption_cancel_button);
		cancelButton.setText(I18n.get("Cancel"));
		// Cancel leaves without posting anything.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Reports a failed post on the UI thread: it dismisses the progress dialog, shows the failure
	 * toast and closes the screen.
	 */
	protected void onFailedCreateReport() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					hideProgressDialog();
					Toast.makeText(getContext(), I18n.get("CommunityDisruptions.ReportCreatedFailed"), Toast.LENGTH_LONG).show();
					finish();
				}
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clearing the presets here means a stop and line passed in by another screen apply only
		// until the fragment is paused.
		GlobalDataManager.getInstance().removeGlobalValue("SelectedLine");
		GlobalDataManager.getInstance().removeGlobalValue("SelectedOdv");
	}

	/**
	 * Exceptions from dismissing the dialog are swallowed so that the missing-data dialog is still
	 * shown.
	 */
	@Override
	public void onAborted(HttpRequest request) {
		try {
			progressDialog.dismiss();
		} catch (Exception e) {
		}
		handleMissingData();
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		// Only departure requests are handled here; other requests are ignored.
		if (request instanceof DepartureRequest) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isAdded()) {
						// If both presets exist they win. Otherwise the first collected stop and
						// its first line become the defaults, and an empty stop list brings up the
						// missing-data dialog.
						Line line = (Line) GlobalDataManager.getInstance().getGlobalValue("SelectedLine");
						Odv location = (Odv) GlobalDataManager.getInstance().getGlobalValue("SelectedOdv");

						if (line != null && location != null) {
							setSelectedLine(line);
							setSelectedLocation(location);
						} else {
							if (stops.size() > 0) {
								setSelectedLocation(stops.get(0));
								ArrayList<Line> lines = stopToLines.get(stops.get(0).getNameWithoutPlatform());
								if (lines.size() > 0) {
									setSelectedLine(lines.get(0));
								}
							} else {
								handleMissingData();
							}
						}
					}
				}
			});
			progressDialog.dismiss();

			// A non-zero return code shows the missing-data dialog even after defaults have been
			// set.
			if (request.getReturnCode() != 0) {
				handleMissingData();
			}
		}
	}

	@Override
	public void onContentUpdate(Object source, Object newContent) {
		// Records a departure's stop and line the same way as onNewDeparture, but the Line it
		// creates carries only name, MOT type and destination.
		if (newContent instanceof Departure) {
			Departure dep = (Departure) newContent;
			boolean containsStop = false;
			for (Odv stop : stops) {
				if (stop.getNameWithoutPlatform().equals(dep.getDeparturePoint().getNameWithoutPlatform())) {
					containsStop = true;
					break;
				}
			}
			if (containsStop == false) {
				stops.add(dep.getDeparturePoint());
			}

			ArrayList<Line> lines = stopToLines.get(dep.getDeparturePoint().getNameWithoutPlatform());
			if (lines == null) {
				lines = new ArrayList<>();
				stopToLines.put(dep.getDeparturePoint().getNameWithoutPlatform(), lines);
			}
			boolean containsLine = false;
			for (Line line : lines) {
				if (line.getName().equals(dep.getLineName()) && line.getDestination().equals(dep.getTowardsText())) {
					containsLine = true;
					break;
				}
			}
			if (!containsLine) {
				// Departures with no line name or destination text add no line, though their stop
				// is still recorded.
				if (dep.getLineName() != null && dep.getTowardsText() != null) {
					final Line line = new Line();
					line.setName(dep.getLineName());
					line.setMotType(dep.getMot());
					line.setDestination(dep.getTowardsText());
					lines.add(line);
				}
			}
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onResume() {
		super.onResume();

		// Presets are read here and applied before the button handlers are attached; the default
		// selection after the departure request may replace them.
		Line line = (Line) GlobalDataManager.getInstance().getGlobalValue("SelectedLine");
		Odv location = (Odv) GlobalDataManager.getInstance().getGlobalValue("SelectedOdv");
		if (line != null) {
			setSelectedLine(line);
		}

		lineButton.setClickable(true);
		lineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The line picker offers only the lines of the selected stop, each shown as "name
				// destination". It does nothing before a stop is chosen or when that stop has no
				// lines.
				if (selectedLocation != null) {
					final ArrayList<Line> lines = stopToLines.get(selectedLocation.getNameWithoutPlatform());
					if (lines != null && lines.size() > 0) {
						final CharSequence[] items = new CharSequence[lines.size()];
						for (int i = 0; i < lines.size(); i++) {
							items[i] = lines.get(i).getName() + " " + lines.get(i).getDestination();
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						builder.setTitle(I18n.get("Disruptions.What?"));
						builder.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								setSelectedLine(lines.get(which));
							}
						});
						builder.create().show();
					}
				}
			}
		});

		if (location != null) {
			setSelectedLocation(location);
		}

		locationButton.setClickable(true);
		locationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Choosing a stop also selects that stop's first line. The lookup uses the
				// displayed name, which is the same name-without-platform key used by stopToLines.
				if (stops != null && stops.size() > 0) {
					final CharSequence[] items = new CharSequence[stops.size()];
					for (int i = 0; i < stops.size(); i++) {
						items[i] = stops.get(i).getNameWithoutPlatform();
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(I18n.get("Disruptions.Where?"));
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							setSelectedLocation(stops.get(which));
							ArrayList<Line> lines = stopToLines.get(items[which]);
							if (lines != null && lines.size() > 0) {
								setSelectedLine(lines.get(0));
							}
						}
					});
					builder.create().show();
				}
			}
		});

		// Every resume resets the type to the slightly-delayed label, which is one of the keys in
		// disruptionTypeToText.
		disruptionTypeButton.setText(I18n.get("CommunityDisruptions.SLIGHTLY_DELAYED"));
		disruptionTypeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The offered types come from a semicolon-separated config value, each translated
				// with the "CommunityDisruptions." prefix; "EARLY;CANCELED" gives two items.
				final String[] allowedValue = AppConfig.getInstance().MobileCommunity_Disruptions_AllowedValues.split(";");
				final CharSequence[] items = new CharSequence[allowedValue.length];
				for (int i = 0; i < items.length; i++) {
					items[i] = I18n.get("CommunityDisruptions." + allowedValue[i]);
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(I18n.get("Disruptions.WhatsWrong?"));
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The chosen label is stored only as button text; submit maps it back to a
						// code.
						disruptionTypeButton.setText(items[which]);
					}
				});
				builder.create().show();
			}
		});

		// A new location and departure search starts on every resume, after the handlers are in
		// place.
		getPossibleEntriesInSurroundings();
	}

	protected void getPossibleEntriesInSurroundings() {
		readyForSubmitting = false;
		// The dialog can be cancelled by the user. Cancelling leaves the screen unless location
		// updates have already stopped with valid coordinates.
		progressDialog = ProgressDialog.show(getContext(), "", I18n.get("PleaseWait"), true, true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (readyForSubmitting == false) {
					finish();
				}
			}
		});

		GlobalDataManager.getInstance().startLocationListeners(new GlobalDataManager.CurrentOdvListener() {
			@Override
			public void onNewCurrentOdv(Odv current) {
				// Earlier results are discarded before the new departure request, so stops and
				// lines always belong to the latest location.
				stopToLines.clear();
				stops.clear();

				// departures starting three minutes in the past
				departureHelper.requestDepartures(current, DateTimeHelper.now() - 180000L, false, 60);
				// The listener removes itself after the first location, so only one departure
				// request is made per search.
				GlobalDataManager.getInstance().removeLocationListener(this);
			}

			@Override
			public void onUpdatesStopped(GlobalDataManager.CurrentOdvListener.LocationErrors reason) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}

				// When updates stop, readiness depends on whether the current Odv has valid
				// coordinates; without them, the GPS dialog offers retry, settings or cancel.
				if (GlobalDataManager.getInstance().getCurrentOdv().hasValidCoordinates()) {
					readyForSubmitting = true;
				} else {
					handleMissingGPS();
				}
			}
		}, 30000L);
	}

	/**
	 * Leaving the screen is done through the activity's Back handling.
	 */
	private void finish() {
		getActivity().onBackPressed();
	}

	/**
	 * Shows a non-cancelable dialog on the UI thread. OK restarts the location and departure
	 * search, and Cancel leaves; if building the dialog throws, the screen is left as well.
	 */
	protected void handleMissingData() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					try {
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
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
						builder.show();
					} catch (Exception e) {
						finish();
					}
				}
			}
		});
	}

	/**
	 * Works like handleMissingData, plus a Settings button that opens the system location settings
	 * without closing this screen.
	 */
	private void handleMissingGPS() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					try {
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						builder.setMessage(I18n.get("Error_CommunityDisruptions.GPSNotAvailable"));
						builder.setCancelable(false);
						builder.setPositiveButton(I18n.get("Retry"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								getPossibleEntriesInSurroundings();
							}
						});
						builder.setNeutralButton(I18n.get("Settings"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(intent);
							}
						});
						builder.setNegativeButton(I18n.get("Cancel"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						});
						builder.show();
					} catch (Exception e) {
						finish();
					}
				}
			}
		});
	}

	/**
	 * True when either value is null, or when the stop lacks a name, an ID or valid coordinates.
	 * It is also true when the line lacks a name or destination, or has a MOT type outside 0 to 96
	 * inclusive; -1 and 97 both fail.
	 */
	protected boolean isDataMissingOrInValid(Odv selectedLocation, Line selectedLine) {
		return (selectedLocation == null || selectedLine == null) ||		// no valid stop selected
				(selectedLocation.getNameWithoutPlatform() == null || selectedLocation.getNameWithoutPlatform().length() == 0) ||
				selectedLocation.getID() == null || selectedLocation.getID().length() == 0 ||
				selectedLocation.hasValidCoordinates() == false ||
				(selectedLine.getName() == null || selectedLine.getName().length() == 0) ||
				selectedLine.getMotType() < 0 || selectedLine.getMotType() > 96 ||
				(selectedLine.getDestination() == null || selectedLine.getDestination().length() == 0)
				;
	}

	public void setActionBar(ActionBarController actionBar) {
		this.actionBar = actionBar;
	}

	/**
	 * The line button shows "name destination", the same format as the line picker items.
	 */
	protected void setSelectedLine(Line line) {
		this.selectedLine = line;
		lineButton.setText(line.getName() + " " + line.getDestination());
	}

	protected void setSelectedLocation(Odv selectedLocation) {
		this.selectedLocation = selectedLocation;
		locationButton.setText(selectedLocation.getNameWithoutPlatform());
	}

	@Override
	public void onDepartureRequestFinished(int returnCode) {
		Activity activity = getActivity();
		// A detached fragment has no activity, so the default selection is skipped in that case.
		if (activity != null) activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					Line line = (Line) GlobalDataManager.getInstance().getGlobalValue("SelectedLine");
					Odv location = (Odv) GlobalDataManager.getInstance().getGlobalValue("SelectedOdv");

					if (line != null && location != null) {
						setSelectedLine(line);
						setSelectedLocation(location);
					} else {
						if (stops.size() > 0) {
							setSelectedLocation(stops.get(0));
							ArrayList<Line> lines = stopToLines.get(stops.get(0).getNameWithoutPlatform());
							if (lines.size() > 0) {
								setSelectedLine(lines.get(0));
							}
						} else {
							handleMissingData();
						}
					}
				}
			}
		});
		progressDialog.dismiss();

		if (returnCode != 0) {
			handleMissingData();
		}
	}

	@Override
	public void onNewDeparture(Departure dep) {
		boolean containsStop = false;
		for (Odv stop : stops) {
			if (stop.getNameWithoutPlatform().equals(dep.getDeparturePoint().getNameWithoutPlatform())) {
				containsStop = true;
				break;
			}
		}
		if (containsStop == false) {
			stops.add(dep.getDeparturePoint());
		}

		// Creates the line list for a stop the first time its name is seen, so later lookups by
		// that name never miss a recorded stop.
		ArrayList<Line> lines = stopToLines.get(dep.getDeparturePoint().getNameWithoutPlatform());
		if (lines == null) {
			lines = new ArrayList<>();
			stopToLines.put(dep.getDeparturePoint().getNameWithoutPlatform(), lines);
		}
		boolean containsLine = false;
		for (Line line : lines) {
			if (line.getName().equals(dep.getLineName()) && line.getDestination().equals(dep.getTowardsText())) {
				containsLine = true;
				break;
			}
		}
		if (!containsLine) {
			if (dep.getLineName() != null && dep.getTowardsText() != null) {
				final Line line = new Line();
				line.setName(dep.getLineName());
				line.setMotType(dep.getMot());
				line.setDestination(dep.getTowardsText());
				// Besides name, MOT type and destination, the new Line takes its remaining
				// identifying fields from the departure's own line.
				line.setBranch(dep.getLine().getBranch());
				line.setNet(dep.getLine().getNet());
				line.setId(dep.getLine().getId());
				line.setDirection(dep.getLine().getDirection());
				line.setExtension(dep.getLine().getExtension());
				line.setProject(dep.getLine().getProject());
				lines.add(line);
			}
		}
	}

	@Override
	public void onDepartureError(int depResponseCode) {
	}
}
