/*
 * Shows a tile listing upcoming departures for one departure point and lets the user pick that
 * point in a settings dialog with delayed name suggestions. The chosen point is stored as XML in
 * private shared preferences and restored in init. Heartbeats drive refreshes: at most once per
 * minute the shown list is cleared and DepartureHelper is asked for departures. The helper then
 * calls onNewDeparture for each result, which files it into time-ordered per-point lists. It then
 * calls onDepartureRequestFinished, which rebuilds the rows. OdvSuggestHelper callbacks fill the
 * dialog's list adapter with matches.
 */
package com.ixvatro.efa.ui.tiles;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.ExtendedEditText;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.content.DepartureHelper;
import com.ixvatro.efa.content.OdvSuggestHelper;
import com.ixvatro.efa.profile.FavoriteOdv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.profile.serializer.EFAXmlSerializer;
import com.ixvatro.efa.ui.views.odv.OdvListAdapter;
import com.ixvatro.efa.ui.views.odv.OdvView;

import java.util.ArrayList;
import java.util.HashMap;

public class DeparturesTileView extends TileView implements DepartureHelper.DepartureListener, OdvSuggestHelper.OdvSuggestListener
{
    /**
     * Point that departures are requested for; init always replaces this value, either with the
     * point restored from preferences or with a current-position placeholder.
     */
    private Odv   departurePoint = null;

    /**
     * Private preferences file named after UUID, holding the key "DeparturePoint" as serialized
     * XML.
     */
    private SharedPreferences prefs;

    /**
     * Time of the last issued request, in DateTimeHelper.now units, compared against 60000 in
     * onHeartbeat; zero makes the next heartbeat request at once.
     */
    private long lastUpdate;

    /**
     * Both layouts are found by identifier name in init and receive the same click handler.
     */
    private LinearLayout editModeLayer;
    private LinearLayout content;

    private TextView departureError;

    private DepartureHelper departureHelper;

    /**
     * Prefix of the preferences file name; changing it makes init read a different file, so a
     * previously saved point would no longer be found.
     */
    private final String UUID = "DeparturesTileView_1";

    private AlertDialog settingsDialog;

    // Data structures for speed up suggestion processing
    protected Handler odvSuggestHandler = new Handler();
    /**
     * Created in showSettingsDialog, so afterTextChanged and the suggestion callbacks use the
     * adapter of the most recently opened dialog.
     */
    private OdvListAdapter odvSuggestListAdapter;
    /**
     * Placeholder rows: errorOdv has an empty name and only an icon; pleaseWaitOdv marks a running
     * request and is removed when matches or the finish callback arrive.
     */
    private Odv errorOdv;
    private Odv pleaseWaitOdv;
    private final OdvSuggestHelper odvSuggest = new OdvSuggestHelper(this);
    /**
     * STATE_POINT_HISTORY while the list shows recently used points, STATE_POINT_INPUT while it
     * shows suggestions for typed text.
     */
    protected String         state = STATE_POINT_HISTORY;
    protected static final String  STATE_POINT_HISTORY = "STATE_POINT_HISTORY";
    protected static final String  STATE_POINT_INPUT   = "STATE_POINT_INPUT";

    /**
     * Departures per point, each list kept in ascending time order by onNewDeparture; lookups rely
     * on Odv equality and hashing.
     */
    private final HashMap<Odv,ArrayList<Departure>> segements = new HashMap<Odv,ArrayList<Departure>>();
    /**
     * HashMap keeps no order, so this list records the order in which points first appeared; the
     * rebuild iterates it so points are shown in arrival order.
     */
    private final ArrayList<Odv> orderedDeparturePoints = new ArrayList<Odv>();

    public DeparturesTileView(Context context)
    {
        super(context);
        init();
    }

    public DeparturesTileView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public DeparturesTileView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Each keystroke that leaves text drops any request still queued from earlier input and
     * schedules its own request 500 ms later.
     */
    private void afterTextChanged(final ExtendedEditText textInput)
    {
        // Reads the text when it runs, not when the key was pressed, so only the latest input is
        // sent.
        final Runnable odvSuggestRunnable = new Runnable()
        {
            public void run()
            {
                odvSuggestListAdapter.clear();
                odvSuggestListAdapter.add(pleaseWaitOdv);
                CharSequence constraint = textInput.getText().toString();
                odvSuggest.requestMatches(constraint.toString());
            }
        };
        // Passing null removes every pending callback and message of this handler, which cancels
        // the previous delayed request.
        odvSuggestHandler.removeCallbacksAndMessages(null);
        String fText = textInput.getText().toString();

        // The first non-empty text in history mode switches to suggestion mode and empties the
        // list of recent points once.
        if (state.equals(STATE_POINT_HISTORY) && fText.length() > 0)
        {
            state = STATE_POINT_INPUT;
            odvSuggestListAdapter.clear();
        }

        if (state.equals(STATE_POINT_INPUT) && fText.length() > 0)
        {
            odvSuggestHandler.postDelayed(odvSuggestRunnable, 500); // set timer for delayed request
        }
        else if (fText.length() <= 0)
        {
            // Empty input returns to history mode and refills the list with the recent points.
            state = STATE_POINT_HISTORY;
            odvSuggestListAdapter.clear();
            odvSuggestListAdapter.addAll(ProfileManager.getInstance().getLastOdvs());
            textInput.requestFocus();
        }
    }

    public void closeSoftKeyboard()
    {
        // Any exception while hiding the keyboard is ignored, so closing it is best effort.
        try
        {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
        }
        catch (Exception ex)
        {
        }
    }

    public Odv getDeparturePoint() { return departurePoint; }

    protected void init()
    {
        departurePoint = new Odv();

        prefs = getContext().getSharedPreferences(UUID + "_Preferences", Context.MODE_PRIVATE);
        String point = prefs.getString("DeparturePoint", "");

        // A saved XML string is parsed back into the fresh Odv; with no saved value the point
        // defaults to the device's current position.
        if (point != null && point.length() > 0)
        {
            EFAXmlSerializer serializer = new EFAXmlSerializer();
            XmlElement xml = XmlElement.fromXmlString(point.getBytes());
            serializer.fromXml(xml, departurePoint);
        }
        else
        {
            departurePoint.setType(Odv.TYPE_ODV_CURRENT_POSITION);
            departurePoint.setName(I18n.get("CurrentLocation"));
        }

        pleaseWaitOdv = new FavoriteOdv();
        pleaseWaitOdv.setName(I18n.get("LookingForMatches"));
        pleaseWaitOdv.setIcon(ImageHelper.getBitmap(this.getContext().getApplicationContext(),"please_wait_24"));

        errorOdv = new Odv();
        errorOdv.setName("");
        errorOdv.setIcon(ImageHelper.getBitmap(this.getContext().getApplicationContext(),"error_notify_small"));

        // Shown when a finished request produced no rows; created once and re-added after each
        // rebuild that ends empty.
        departureError = new TextView(getContext());
        departureError.setPadding(5, 5, 5, 5);
        departureError.setText(I18n.get("Error_NoDepartures.Header"));
        departureError.setTextColor(getResources().getColor(R.color.corporate_identity_text_color));

        departureHelper = new DepartureHelper(getContext(), this);

        this.removeAllViews();
        LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = li.inflate(R.layout.tile_view_departures, null);

        this.addView(v);

        // Views are looked up by name; if the identifier is not found the field keeps its previous
        // value.
        int id = getResources().getIdentifier("departure_tile_scroll_content", "id", getContext().getPackageName());
        if (id > 0)
            content = (LinearLayout)v.findViewById(id);

        id = getResources().getIdentifier("tile_edit_mode_layer", "id", getContext().getPackageName());
        if (id > 0)
            editModeLayer = (LinearLayout)v.findViewById(id);

        // Taps on either layer go to onBeingClicked, which opens the settings in edit mode or
        // forwards to the tile's click listener.
        OnClickListener click = new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBeingClicked();
            }
        };

        editModeLayer.setOnClickListener(click);
        content.setOnClickListener(click);

        // Sets the edit layer's visibility to match the initial edit mode.
        refreshView();
    }

    @Override
    public void onClick(View v)
    {
        // Suggestion rows are OdvViews whose clicks are routed here by the adapter; picking one
        // saves it, triggers an immediate request and closes the dialog.
        if (v instanceof OdvView)
        {
            OdvView ov = (OdvView)v;
            setDeparturePoint(ov.getOdv());
            closeSoftKeyboard();
            refreshView();
            if (settingsDialog != null)
                settingsDialog.dismiss();
        }

        // The parent still handles clicks on the tile itself.
        super.onClick(v);
    }

    @Override
    public void onDepartureError(final int errorNumber)
    {
    }

    @Override
    public void onDepartureRequestFinished(final int requestID)
    {
        // The rebuild is posted so all view changes run on the view's UI thread.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                content.removeAllViews();

                if (segements.size() > 0)
                {
                    for (Odv odv : orderedDeparturePoints)
                    {
                        // At most four departures per point are shown; with 7 stored, 4 rows
                        // appear, with 2 stored, 2 rows.
                        int limit = Math.min(segements.get(odv).size(),4);
                        if (limit > 0)
                        {
                            TextView dp = new TextView(getContext());
                            dp.setPadding(5, 5, 5, 5);
                            dp.setSingleLine();
                            dp.setEllipsize(TextUtils.TruncateAt.END);
                            dp.setText(Html.fromHtml("<b>" + odv.getName() + "</b>"));

                            dp.setTextColor(getResources().getColor(R.color.corporate_identity_text_color));
                            content.addView(dp);

                            for (int i = 0; i < limit; i++)
                            {
                                Departure dep = segements.get(odv).get(i);

                                TextView d = new TextView(getContext());
                                d.setPadding(5, 5, 5, 5);
                                d.setSingleLine();
                                d.setEllipsize(TextUtils.TruncateAt.END);

                                d.setTextColor(getResources().getColor(R.color.corporate_identity_text_color));

                                // Remaining time until the realtime departure; a departure at now
                                // + 180000 gives mDate 180000, which getDurationString turns into
                                // text.
                                long mDate = dep.getRealtimeDepartureTime() - DateTimeHelper.now();
                                String depString = DateTimeHelper.getDurationString(mDate, false);
                                d.setText(depString + " " + dep.getLineName()+ " " + dep.getTowardsText());
                                content.addView(d);
                            }
                        }
                    }
                }

                //we have new departures, all old ones have been removed
                if (content.getChildCount() == 0)
                {
                    content.addView(departureError); // add an error message with no results
                }
            }
        });
    }

    @Override
    public void onHeartbeat(long frequency)
    {
        // Requests at most once per 60000 units; with lastUpdate 100000, now 150000 does nothing
        // and now 170001 refreshes.
        long now = DateTimeHelper.now();

        if ( (now - lastUpdate) > 60000 )
        {
            // Clears stored results and shows a loading line, posted to the UI thread.
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    content.removeAllViews();
                    segements.clear();
                    orderedDeparturePoints.clear();

                    TextView dp = new TextView(getContext());
                    dp.setPadding(5, 5, 5, 5);
                    dp.setSingleLine();
                    dp.setEllipsize(TextUtils.TruncateAt.END);
                    dp.setText(I18n.get("LoadingDepartures"));

                    dp.setTextColor(getResources().getColor(R.color.corporate_identity_text_color));
                    content.addView(dp);
                }
            });

            // For the current-position placeholder the globally known current Odv is requested
            // instead of the placeholder itself.
            if (departurePoint.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION))
            {
                Odv current = GlobalDataManager.getInstance().getCurrentOdv();
                if (current.hasValidCoordinates() == false)
                {
                    // Without coordinates lastUpdate becomes now − 55000, so the check passes
                    // again 5001 units later (difference 60001) and the loading line stays
                    // meanwhile.
                    lastUpdate = (DateTimeHelper.now() - 60000 + 5000);
                    return;
                }
                else
                    departureHelper.requestDepartures(current, now, false);
            }
            else
                departureHelper.requestDepartures(departurePoint, now, false);

            // Only updated once a request has actually been issued.
            lastUpdate = now;
        }
    }

    @Override
    public void onNewDeparture(Departure dep)
    {
        // Reuses a known point with the same name and ID; if several match, the last one in the
        // list wins.
        Odv depPoint = null;
        for (int i = 0; i < orderedDeparturePoints.size(); i++)
        {
            Odv coord = orderedDeparturePoints.get(i);
            if (coord.getName().equals(dep.getDeparturePoint().getName()) && coord.getID().equals(dep.getDeparturePoint().getID()))
                depPoint = coord;
        }
        if (depPoint == null)
            depPoint = dep.getDeparturePoint();

        ArrayList<Departure> today = null;

        if (segements.containsKey(depPoint))
            today = segements.get(depPoint);
        else
        {
            // A point seen for the first time gets a new list, registered under the departure's
            // own point and appended to the display order.
            today = new ArrayList<Departure>();
            segements.put(dep.getDeparturePoint(), today);
            orderedDeparturePoints.add(dep.getDeparturePoint());
        }

        // Planned times are used for sorting only when the display type starts with "DelayOnly"
        // and forced realtime sorting is off; a null type keeps realtime.
        boolean useRealtime = true;
        if (AppConfig.getInstance().Departures_DisplayType != null && (AppConfig.getInstance().Departures_DisplayType == null || AppConfig.getInstance().Departures_DisplayType.startsWith("DelayOnly") == true) && AppConfig.getInstance().Departures_ForceSortingAfterRealTime == false)
            useRealtime = false;

        boolean isAdded = false;
        long timeNew = useRealtime ? dep.getRealtimeDepartureTime() : dep.getPlannedDepartureTime();

        // Inserts before the first entry with a strictly later time, so equal times keep arrival
        // order; with times 10, 20, 20, 30 a new 20 lands at index 3.
        for (int i = 0; i < today.size(); i++)
        {
            Departure d = today.get(i);
            long time = useRealtime ? d.getRealtimeDepartureTime() : d.getPlannedDepartureTime();
            if (timeNew < time)
            {
                today.add(i, dep);
                isAdded = true;
                break;
            }
        }

        // Appended when no later entry exists, including into an empty list.
        if (isAdded == false)
            today.add(dep);
    }

    @Override
    public void onOdvSuggestError(String requestID, String errorMessage)
    {
        odvSuggestListAdapter.add(errorOdv);
    }

    @Override
    public void onOdvSuggestFinished()
    {
        // Drops the please-wait row; if nothing remains, the error row signals that no match was
        // found.
        odvSuggestListAdapter.remove(pleaseWaitOdv);
        if (odvSuggestListAdapter.getCount() == 0)
            odvSuggestListAdapter.add(errorOdv);
    }

    @Override
    public void onOdvSuggestNewMatch(String suggestID, final Odv odv)
    {
        // Each match removes both placeholder rows before being added, so only real matches remain
        // once results come in.
        post(new Runnable()
        {
            public void run()
            {
                odvSuggestListAdapter.remove(pleaseWaitOdv);
                odvSuggestListAdapter.remove(errorOdv);
                odvSuggestListAdapter.add(odv);
            }
        });
    }

    @Override
    protected void refreshView()
    {
        if (this.isEditModeEnabled() == true)
            editModeLayer.setVisibility(View.VISIBLE);
        else
            editModeLayer.setVisibility(View.GONE);
    }

    protected void setDeparturePoint(Odv odv)
    {
        // Saved as a "departure" XML element; resetting lastUpdate to zero makes the onHeartbeat
        // call pass the 60000 check and request at once.
        this.departurePoint = odv;

        EFAXmlSerializer serializer = new EFAXmlSerializer();
        XmlElement xml = serializer.toXml(odv, "departure");

        prefs.edit().putString("DeparturePoint", xml.toString()).commit();
        lastUpdate = 0;
        onHeartbeat(0);
    }

    @Override
    protected void showSettingsDialog()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this.getContext());

        LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.tile_view_departures_settings, null);

        dialog.setView(v);
        dialog.setTitle(I18n.get("DeparturePoint"));

        TextView departurePointLabel = (TextView)v.findViewById(R.id.departure_point_label);

        // Shows the currently set point above the input, or hides the label when none is set.
        if (departurePoint != null)
        {
            departurePointLabel.setVisibility(View.VISIBLE);
            departurePointLabel.setText(I18n.get("CurrentlySetValue") + ": " + departurePoint.getFullNameWithoutPlatform());
        }
        else
            departurePointLabel.setVisibility(View.GONE);

        final ExtendedEditText textInput = (ExtendedEditText)v.findViewById(R.id.odv_text_input);
        // Each text change goes through afterTextChanged, which delays the suggestion request.
        textInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                DeparturesTileView.this.afterTextChanged(textInput);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        // Stores a current-position placeholder built the same way as init's default.
        ImageButton currentLocation = (ImageButton)v.findViewById(R.id.current_location_button);
        currentLocation.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Odv current = new Odv();
                current.setName(I18n.get("CurrentLocation"));
                current.setType(Odv.TYPE_ODV_CURRENT_POSITION);
                setDeparturePoint(current);
                closeSoftKeyboard();
                refreshView();
                if (settingsDialog != null)
                    settingsDialog.dismiss();
            }
        });

        ListView odvList = (ListView)v.findViewById(R.id.odv_list);
        odvList.setCacheColorHint(0);
        // Returning false leaves touches unconsumed, so the list keeps its normal scrolling and
        // clicks.
        odvList.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return false;
            }
        });

        // A new adapter per dialog, starting with the recent points; rows report clicks to this
        // tile's onClick.
        odvSuggestListAdapter = new OdvListAdapter(this.getContext().getApplicationContext());
        odvSuggestListAdapter.setViewOnClickListener(this);
        odvSuggestListAdapter.addAll(ProfileManager.getInstance().getLastOdvs());
        odvList.setAdapter(odvSuggestListAdapter);

        dialog.setCancelable(true);
        // Cancel and the Cancel button both clear settingsDialog, so later row clicks skip
        // dismiss.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                settingsDialog = null;
            }
        });

        dialog.setNegativeButton(I18n.get("Cancel"), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                settingsDialog = null;
            }
        });

        settingsDialog = dialog.create();
        settingsDialog.show();
    }
}
