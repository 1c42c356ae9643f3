/*
 * Lets the user search transit lines by typing a filter, shows the matching lines or a history of
 * recent lines, and on selecting one fetches and lists its stops. The field `state` moves between
 * search, stop sequence and error hint, and each switch method hides every view through
 * resetLayout before showing its own. Typing starts an ROPRequest whose response fills the
 * adapter; a clicked line is stored as the global "SelectedLine", a LineStopsRequest is started,
 * and its response builds one StopSequenceView per stop. "SelectedLine" is shared with onResume
 * and onCreateView, which reopen the stop sequence while it is set, so switchToSearch removes it.
 * View changes go through runOnUiThread so they run on the UI thread whichever thread calls them.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.Companion3SidebarActivity;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.ui.StopSequenceView;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.http.linestop.LineStopsRequest;
import com.ixvatro.efa.http.rop.ROPRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.lines.LineListAdapter;
import com.ixvatro.efa.ui.views.trip.TripEventView;

import java.util.ArrayList;

@Deprecated
public class LinesFragment extends MdvFragment implements IHttpListener, LineListAdapter.LineListAdapterListener, View.OnClickListener {
	/**
	 * These state values are only compared with each other through equals, so they need only to
	 * differ from each other.
	 */
	private final String STATE_SEARCH = "LinesFragemnt.Search";
	private final String STATE_LINE_SEARCH_ERROR = "LinesFragment.LineSearchError";
	private final String STATE_STOP_SEQUENCE = "LinesFragemnt.StopSequence";

	/**
	 * Stays null until a switch method or showHint runs; the filter's touch listener and
	 * goToPreviousState call state.equals, so they rely on onResume having set it first.
	 */
	private String state = null;
	private static final int MENU_REFRESH = 0;
	public static final String TAB_TAG = "lines";
	/**
	 * True when onResume opened the stop sequence from a stored selected line; back then goes to
	 * the parent's handling instead of returning to the search list.
	 */
	private boolean didDirectlyOpenDetails;

	private ImageView hintIcon;
	private TextView hintView;
	private LineListAdapter lineAdapter;
	private ListView lineList;
	private LinearLayout lineContent;
	protected String filterText = "";
	private ImageView selectedLineMot;
	private TextView selectedLineNumber;
	private TextWatcher textWatcher;
	private LinearLayout rootView;

	protected ProgressDialog progressDialog;

	private ROPRequest lineRequest;

	private EditText lineFilter;
	private TextView lineFilterLabel;

	/**
	 * Stops now on screen, kept so onCreateView can rebuild the stop sequence after the view is
	 * recreated.
	 */
	private final ArrayList<Odv> shownStops = new ArrayList<>();


	public LinesFragment() {
		super();
		sectionTag = TAB_TAG;
	}

	public LinesFragment(MdvFragment.AppFragmentController appFragmentController) {
		super(appFragmentController);
		sectionTag = TAB_TAG;
	}

	public void closeSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
	}

	protected void createLayout(LayoutInflater inflater) {
		this.rootView = (LinearLayout) inflater.inflate(R.layout.fragment_lines, null);
		this.rootView.setOrientation(LinearLayout.VERTICAL);
		this.rootView.setPadding(5, 5, 5, 5);

		lineFilterLabel = this.rootView.findViewById(R.id.line_filter_label);
		lineFilterLabel.setText(I18n.get("DisruptionFilterLabel"));

		lineFilter = this.rootView.findViewById(R.id.line_filter);
		lineFilter.setHint(I18n.get("LineFilterHint"));
		// Touching the filter while a stop sequence or error hint is shown returns to the search
		// list; returning false lets the EditText still handle the touch itself.
		lineFilter.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!state.equals(STATE_SEARCH))
					switchToSearch();

				return false;
			}
		});

		// A non-empty filter starts a new line search on every edit; an emptied filter clears the
		// results and shows the history. The watcher is attached only between onResume and onPause
		// and is detached by setFilterText, so text set by code starts no request.
		this.textWatcher = new TextWatcher() {
			public void afterTextChanged(Editable s) {
				filterText = lineFilter.getText().toString();
				if (filterText.length() > 0)
					requestLines();
				else {
					lineAdapter.clear();
					showHistory();
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		};

		selectedLineMot = this.rootView.findViewById(R.id.selected_line_mot_icon);
		selectedLineNumber = this.rootView.findViewById(R.id.selected_line_number);
		hintIcon = this.rootView.findViewById(R.id.hint_icon);
		hintIcon.setImageResource(R.drawable.error_notify);
		hintView = this.rootView.findViewById(R.id.hint_view);

		lineAdapter = new LineListAdapter(getActivity());
		lineAdapter.setLineListener(this);
		lineContent = rootView.findViewById(R.id.line_content);

		lineList = rootView.findViewById(R.id.list_view);
		lineList.setCacheColorHint(0);
		lineList.setAdapter(lineAdapter);
		// The divider is looked up by name at run time; when no such drawable exists the id is 0
		// and the list keeps its default divider.
		int resID = getResources().getIdentifier("disruptions_list_divider", "drawable",
				getActivity().getPackageName());
		if (resID > 0) {
			lineList.setDivider(getResources().getDrawable(resID));
			lineList.setDividerHeight(3);
		}
		// Dragging the list hides the keyboard; returning false keeps normal scrolling.
		lineList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE)
					closeSoftKeyboard();
				return false;
			}
		});
	}

	/**
	 * Back from a stop sequence reached through the search list returns to search with the
	 * keyboard open and consumes the event; every other case goes to the parent.
	 */
	@Override
	public boolean goToPreviousState() {
		boolean res;
		if (state.equals(STATE_STOP_SEQUENCE) && !didDirectlyOpenDetails) {
			switchToSearch();
			openSoftKeyboard();
			res = true;
		} else
			res = super.goToPreviousState();
		return res;
	}

	/**
	 * The null check covers a call made before any dialog was created, such as an abort with no
	 * stop request running.
	 */
	protected void hideProgressDialog() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		});
	}

	/**
	 * The activity check drops callbacks that arrive after the fragment has been detached.
	 */
	public void onAborted(HttpRequest request) {
		if (getActivity() == null)
			return;
		showHint(I18n.get("Error_NoLines.Aborted"));
	}

	/**
	 * Only stop rows react: the stop's location is sent to the controller as PARAMETER_ODV of a
	 * COMMAND_SHOW_USE_ODV_DIALOG command.
	 */
	public void onClick(View view) {
		if (view instanceof TripEventView) {
			TripEventView tev = (TripEventView) view;
			Odv odv = tev.getTripEvent().getLocation();
			Command cmd = new Command("COMMAND_SHOW_USE_ODV_DIALOG");
			cmd.setParameter("PARAMETER_ODV", odv);
			getAppFragmentController().onCommandTriggered(this, cmd);
		}
	}

	public void onContentUpdate(HttpRequest request) {
		// NOP
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// When no controller was passed in, the activity's static controller is used.
		if (getAppFragmentController() == null)
			setAppFragmentController(Companion3SidebarActivity.appFragmentController);
		createLayout(inflater);
		setFilterText(filterText);

		Line line = (Line) GlobalDataManager.getInstance().getGlobalValue("SelectedLine");

		// The copy is needed because showStopSequence clears shownStops before adding its
		// argument; passing shownStops itself would leave it empty.
		ArrayList<Odv> stops = new ArrayList<>();
		stops.addAll(shownStops);


		if (line != null && stops != null && stops.size() > 0)
			showStopSequence(stops);

		return rootView;
	}

	/**
	 * The line is stored before switchToLineSequence because that method reads "SelectedLine" and
	 * falls back to search when it is missing.
	 */
	public void onLineClicked(final Line line) {
		GlobalDataManager.getInstance().saveGlobalValue("SelectedLine", line);
		ProfileManager.getInstance().updateLastLine(line);

		closeSoftKeyboard();
		switchToLineSequence();
		requestStopSequence(line);
	}

	/**
	 * The menu has one entry; choosing it removes the line from the profile's history and redraws
	 * the history list.
	 */
	public void onLineLongPressed(final Line line) {
		ArrayList<String> itemLabels = new ArrayList<>();
		ArrayList<String> commands = new ArrayList<>();
		String title = line.getNumber() + " " + line.getDestination();
		itemLabels.add(I18n.get("Delete"));
		commands.add("Delete");
		showDialogChoice(title, itemLabels, commands, new MdvTabActivity.DialogResponseListener() {
			public void onCancel() {
			}

			public void onItemSelected(String chosenCommand) {
				if (chosenCommand.equals("Delete")) {
					ProfileManager.getInstance().removeLastLine(line);
					showHistory();
				}
			}
		});

	}

	@Override
	public void onPause() {
		// The watcher is removed before the text is cleared so clearing it does not run
		// showHistory or start a search.
		lineFilter.removeTextChangedListener(textWatcher);
		lineFilter.setText("");
		ProfileManager.getInstance().setAppPreference("LastMajorTab", TAB_TAG);
		super.onPause();
	}

	/**
	 * Search results are matched against lineRequest, so only the newest search is shown and
	 * slower answers to older filters are dropped. An empty result shows a snackbar (duration 0 is
	 * Snackbar.LENGTH_LONG) and leaves the current view unchanged.
	 */
	public void onResponseReceived(HttpRequest request) {
		if (getActivity() == null)
			return;
		if (request instanceof ROPRequest) {
			final ROPRequest rop = (ROPRequest) request;
			final ArrayList<Line> lines = rop.getLines();

			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if (rop != lineRequest)
						return;
					if (lines.size() == 0) {
						final Snackbar errorSnack = Snackbar.make(rootView, I18n.get("Error_NoLines.NoResult"), 0);
						errorSnack.getView().setBackgroundColor(getResources().getColor(R.color.error_background_color));
						errorSnack.setActionTextColor(getResources().getColor(R.color.white));
						errorSnack.show();
					}
					else {
						switchToSearch();
						showLines(lines);
					}
				}
			});


		} else {
			// Only the first returned line is used; no line, no sequence or no stops ends in the
			// error hint.
			if (request instanceof LineStopsRequest) {
				LineStopsRequest lineStopsRequest = (LineStopsRequest) request;
				if (lineStopsRequest.getLines().size() == 0
						|| lineStopsRequest.getLines().get(0).getLineStopSequence() == null
						|| lineStopsRequest.getLines().get(0).getLineStopSequence().getStops().size() == 0)
					showHint(I18n.get("Error_NoLines.NoStops"));
				else {
					Line line = lineStopsRequest.getLines().get(0);
					ArrayList<Odv> stops = new ArrayList<>();
					for (Odv odv : line.getLineStopSequence().getStops()) {
						// The First and Last tags are added to the objects returned by copy(), not
						// to the request's own stops.
						stops.add(odv.copy());
					}

					// With a single stop both tags land on the same object, and because
					// showStopSequence checks Last after First that stop is drawn as an end stop.
					stops.get(0).addTag("First");
					stops.get(stops.size() - 1).addTag("Last");
					showStopSequence(stops);
				}
			}
		}

	}

	/**
	 * A line still stored globally reopens its stop sequence straight away; otherwise search is
	 * shown only on the first resume, while state is still null. The watcher is attached last so
	 * none of this setup triggers it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		didDirectlyOpenDetails = false;
		Line line = null;
		if (GlobalDataManager.getInstance().hasGlobalValue("SelectedLine"))
			line = (Line) GlobalDataManager.getInstance().getGlobalValue("SelectedLine");
		if (line != null) {
			didDirectlyOpenDetails = true;
			switchToLineSequence();
			requestStopSequence(line);
		} else if (state == null)
			switchToSearch();
		lineFilter.addTextChangedListener(textWatcher);
	}

	protected void openSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(lineFilter, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Each call replaces lineRequest, which makes the responses of earlier searches be ignored.
	 */
	protected void requestLines() {
		ROPRequest rop = new ROPRequest(filterText, this);
		lineRequest = rop;
		rop.start();
	}

	/**
	 * The progress dialog is dismissed later by switchToLineSequence, reached through
	 * showStopSequence, or by showHint on an empty result.
	 */
	private void requestStopSequence(final Line line) {
		showProgressDialog();
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				lineContent.removeAllViews();
				shownStops.clear();
			}
		});
		new LineStopsRequest(line, false, this).start();
	}

	private void resetLayout() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				hintIcon.setVisibility(View.GONE);
				hintView.setVisibility(View.GONE);
				lineList.setVisibility(View.GONE);
				lineContent.setVisibility(View.GONE);
				selectedLineMot.setVisibility(View.GONE);
				selectedLineNumber.setVisibility(View.GONE);
			}
		});

	}

	/**
	 * A null text leaves the field unchanged; detaching the watcher keeps the restored text from
	 * starting a search.
	 */
	protected void setFilterText(String text) {
		if (text != null) {
			lineFilter.removeTextChangedListener(textWatcher);
			lineFilter.setText(text);
			lineFilter.addTextChangedListener(textWatcher);
		}
	}

	protected void showHint(final String text) {
		hideProgressDialog();
		// In the error state the next touch on the filter returns to search.
		state = STATE_LINE_SEARCH_ERROR;

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				resetLayout();
				hintIcon.setVisibility(View.VISIBLE);
				hintView.setVisibility(View.VISIBLE);
				hintView.setText(text);
			}
		});

	}

	protected void showHistory() {
		selectedLineNumber.setVisibility(View.VISIBLE);
		selectedLineNumber.setText(I18n.get("History"));

		ArrayList<Line> lines = ProfileManager.getInstance().getLastLines();
		showLines(lines);
	}

	protected void showLines(ArrayList<Line> lines) {
		lineAdapter.clear();
		for (Line line : lines)
			lineAdapter.add(line);
	}

	/**
	 * Each call creates a new dialog and overwrites the previous reference, so hideProgressDialog
	 * dismisses only the latest one.
	 */
	protected void showProgressDialog() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage(I18n.get("PleaseWait"));
				progressDialog.show();
			}
		});
	}

	/**
	 * shownStops is updated even when no line is selected, in which case the runnable returns
	 * without drawing any rows.
	 */
	protected void showStopSequence(final ArrayList<Odv> stops) {
		switchToLineSequence();
		shownStops.clear();
		shownStops.addAll(stops);

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				lineContent.removeAllViews();
				Line selectedLine = (Line) GlobalDataManager.getInstance().getGlobalValue("SelectedLine");
				if (selectedLine == null)
					return;
				Odv last = null;
				for (Odv odv : stops) {
					// skip a stop that repeats the previous one
					if (last != null && odv.getID().equals(last.getID()))
						continue;
					last = odv;
					TripEvent te = new TripEvent();
					te.setAction(TripEvent.Action.PASS_THROUGH_STOP);
					te.setLocation(odv);
					te.setPlannedTime(odv.getPlannedTime());
					te.setTime(odv.getRealTime());

					StopSequenceView childView = new StopSequenceView(getContext());
					childView.setOnClickListener(LinesFragment.this);

					ArrayList<Integer> servingMots = new ArrayList<>();
					ArrayList<Line> lines = odv.getServingLines();
					ArrayList<Integer> mots = new ArrayList<>();
					// Serving lines with the selected line's number are skipped, and each mot type
					// counts once; it is mapped through getCombinedMot, so two mot types with the
					// same combined value add a single entry to servingMots.
					for(Line curLine : lines) {
						if(!mots.contains(curLine.getMotType()) && !selectedLine.getNumber().equalsIgnoreCase(curLine.getNumber())) {
							mots.add(curLine.getMotType());
							int combinedMot = AppConfig.getInstance().getCombinedMot(curLine.getMotType());
							if(!servingMots.contains(combinedMot))
								servingMots.add(combinedMot);
						}
					}
					childView.setServingMots(servingMots);


					if (odv.getTags().contains("First"))
						te.setAction(TripEvent.Action.PASS_THROUGH_STOP_START);
					if (odv.getTags().contains("Last"))
						te.setAction(TripEvent.Action.PASS_THROUGH_STOP_END);

					childView.setTripEvent(te);
					lineContent.addView(childView);
				}
				lineContent.requestLayout();
			}

			protected void addMots(TripEvent te, TripEventView childView, ArrayList<Integer> mots, int mot) {
				mots.add(mot);
				String motStr = "mot" + mot;
				te.getAttributes().put(motStr, "");
				childView.getPropertiesToShowIconsFor().add(motStr);
				for (ArrayList<Integer> motGroup : AppConfig.getInstance().CombineMots) {
					if (motGroup.contains(mot)) {
						for (int m : motGroup)
							mots.add(m);
					}
				}
			}
		});
	}

	/**
	 * Falls back to search when no line is selected.
	 */
	private void switchToLineSequence() {
		resetLayout();
		hideProgressDialog();
		state = STATE_STOP_SEQUENCE;
		final Line line = (Line) GlobalDataManager.getInstance().getGlobalValue("SelectedLine");
		if (line != null)
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					lineContent.setVisibility(View.VISIBLE);
					selectedLineMot.setVisibility(View.VISIBLE);
					selectedLineNumber.setVisibility(View.VISIBLE);
					selectedLineMot.setImageBitmap(ImageHelper.getLineIcon(getActivity(), line.getNumber(), line.getNet(), line.getMotType()));
					selectedLineNumber.setText(line.getNumber() + " " + line.getDestination());
				}
			});
		else
			switchToSearch();
	}

	/**
	 * Removing "SelectedLine" keeps onResume and onCreateView from reopening the stop sequence;
	 * with an empty filter the history is shown in the list.
	 */
	private void switchToSearch() {
		resetLayout();
		state = STATE_SEARCH;
		GlobalDataManager.getInstance().removeGlobalValue("SelectedLine");
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				lineList.setVisibility(View.VISIBLE);
				lineFilter.requestFocus();
				if (filterText.length() == 0)
					showHistory();
			}
		});
	}
}
