/*
 * Result screen that requests results for the shared start and time, then lists either journeys
 * or, when the start is ambiguous, candidate stops to choose from. onResume starts a DownloadTask,
 * and onResult reads JourneyRequestHelper's result and candidate lists and sets liveLayout to
 * choose the layout. When any journey lies within an hour of now, a one-shot Timer runs
 * HsmUpdateTask after 30 seconds. That task re-requests without a dialog, which rebuilds the rows
 * and schedules the next timer. The earlier and later buttons page by the first and last journey,
 * the favourite button stores the stop, and onPause cancels the timer.
 */
package de.norlalin.htd.android.lib.hsm;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.LocationRecord;
import de.norlalin.htd.android.lib.dbobj.TicketProduct;
import de.norlalin.htd.android.lib.util.ConfigManager;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.DownloadListener;
import de.norlalin.htd.android.lib.util.DownloadTask;
import de.norlalin.htd.android.lib.util.HtdDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;

public class HsmResultFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, DownloadListener {
    private TextView stopNameText;
    /**
     * Holds journey maps while liveLayout is true and stop-candidate maps, each with its
     * LocationRecord under "pObj", while it is false. onItemClick relies on this pairing.
     */
    private ArrayList resultRows = new ArrayList();
    /**
     * True while journeys are shown. It selects the adapter layout, shows or hides the paging and
     * favourite buttons, and decides whether list taps do anything.
     */
    private boolean liveLayout = false;
    private ListView resultList = null;
    /**
     * At most one timer and task pair is kept, because buildResultRows stops the old pair before
     * scheduling a new one.
     */
    private Timer updateTimer = null;
    private HsmUpdateTask updateTask = null;
    /**
     * Lets the refresh hint toast appear once per view creation; onCreateView resets it.
     */
    private boolean firstHint = true;
    private ImageButton favButton = null;
    private Button earlierButton = null;
    private Button laterButton = null;

    /**
     * Always shows the working dialog. HsmUpdateTask calls requestResultsWithDialog directly with
     * false instead.
     */
    private void requestResults(LocationRecord stop, boolean isArrivalTime, Calendar searchTime) {
        this.requestResultsWithDialog(stop, isArrivalTime, searchTime, true);
    }

    /**
     * The live layout shows line, direction, time, relative time and a live icon, and reveals the
     * paging and favourite buttons. Otherwise config flag 1 picks a one-line or two-line stop
     * layout, and those buttons are hidden.
     */
    private void updateView() {
        stopNameText.setText(JourneyRequestHelper.getStart().getDisplayName());
        SimpleAdapter adapter;

        resultList = (ListView) findView(R.id.lv_hsm_result);

        if (this.liveLayout) {
            adapter = new SimpleAdapter(getActivity(), resultRows, de.norlalin.htd.android.lib.R.layout.item_hsm,
                    new String[]{"icon", "linie", "richtung", "uhrzeit", "relZeit", "live"},
                    new int[]{de.norlalin.htd.android.lib.R.id.imageView1, de.norlalin.htd.android.lib.R.id.linieText, de.norlalin.htd.android.lib.R.id.richtungText,
                            de.norlalin.htd.android.lib.R.id.uhrzeitText, de.norlalin.htd.android.lib.R.id.relZeitText, de.norlalin.htd.android.lib.R.id.imageViewLive});

            this.earlierButton.setVisibility(View.VISIBLE);
            this.laterButton.setVisibility(View.VISIBLE);

            this.favButton.setVisibility(View.VISIBLE);
        } else {
            HsmConfig h = ConfigManager.getInstance(getActivity()).getHstmonEntries()[0];

            if (h.hasFlag1()) {
                adapter = new SimpleAdapter(getActivity(), resultRows, de.norlalin.htd.android.lib.R.layout.htd_1zeile_mit_icon,
                        new String[]{"icon", "pointtext"},
                        new int[]{de.norlalin.htd.android.lib.R.id.imageView1, de.norlalin.htd.android.lib.R.id.text1});
            } else {
                adapter = new SimpleAdapter(getActivity(), resultRows, de.norlalin.htd.android.lib.R.layout.htd_2zeilen_mit_icon,
                        new String[]{"icon", "ort", "point"},
                        new int[]{de.norlalin.htd.android.lib.R.id.imageView1, de.norlalin.htd.android.lib.R.id.text1, de.norlalin.htd.android.lib.R.id.text2});
            }

            this.earlierButton.setVisibility(View.GONE);
            this.laterButton.setVisibility(View.GONE);

            this.favButton.setVisibility(View.GONE);
        }

        resultList.setAdapter(adapter);
    }

    /**
     * Builds one row per journey in the shared result list, adding a relative-time text for
     * departures within an hour. When any such text exists, it schedules the next silent refresh.
     */
    private void buildResultRows() {
        resultRows = new ArrayList();
        boolean hasRelativeTimes = false;

        for (Iterator i = JourneyRequestHelper.getResultList().iterator(); i.hasNext(); ) {
            HashMap map = new HashMap();
            HsmJourney j = (HsmJourney) i.next();

            // Every journey is dereferenced through getVehicle(), so each one needs a vehicle
            // element.
            map.put("icon", j.getVehicle().getIcon());
            map.put("linie", j.getVehicle().getLine());
            map.put("typ", j.getVehicle().getVehicleType());
            map.put("richtung", j.getVehicle().getDirection());

            Calendar cal = j.getDateTime();
            map.put("datum", DateUtil.formatDotDate(cal));
            map.put("uhrzeit", DateUtil.formatTime(cal));
            if (j.isRealtime()) {
                map.put("live", R.drawable.live);
            } else {
                map.put("live", R.drawable.leer_live);
            }
            String relTextStr = "";

            // Seconds and milliseconds are zeroed on both sides so the difference counts whole
            // clock minutes. cal is the journey's own calendar, so it is changed in place.
            Calendar now = Calendar.getInstance();
            now.set(Calendar.MILLISECOND, 0);
            now.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.SECOND, 0);

            // A negative value is in the future and a positive one in the past. For example, now
            // 10:15:40 and a departure at 10:22:10 become 10:15 and 10:22, giving -7, which uses
            // the In prefix and suffix strings around 7.
            long timeDiff = (now.getTimeInMillis() - cal.getTimeInMillis()) / (1000 * 60);
            if (Math.abs(timeDiff) < 60) //Zeit-Differenz weniger als 60 min
            {
                // Zero minutes uses msg_Sofort, and if that resource reads "immediately" it is
                // replaced by "now".
                if (timeDiff == 0) {
                    relTextStr = getString(R.string.msg_Sofort);

                    if (relTextStr.equals("immediately")) {
                        relTextStr = "now";
                    }
                } else {
                    relTextStr = "" +
                            ((timeDiff > 0) ? this.getString(R.string.relZeit_Vor_vorangestellt) : this.getString(R.string.relZeit_In_vorangestellt)) + " " +
                            Math.abs(timeDiff) + " " + this.getString(R.string.relZeit_Minuten) + " " +
                            ((timeDiff > 0) ? this.getString(R.string.relZeit_Vor_nachgestellt) : this.getString(R.string.relZeit_In_nachgestellt));
                }

                // Trimming removes the spaces left when a prefix or suffix string is empty.
                relTextStr = relTextStr.trim();
                // Only differences of at most 59 minutes either way set this, so results that are
                // all further away never start a refresh.
                hasRelativeTimes = true;
            }

            map.put("relZeit", relTextStr);
            resultRows.add(map);
        }

        if (hasRelativeTimes) {
            // Cancels any running timer first, so at most one refresh is pending.
            stopTimer();

            Log.i("HSMResult", "startTimer");
            this.updateTimer = new Timer("HSMUpdateTimer");
            Calendar targetCal = Calendar.getInstance();
            // The task runs once, 30000 ms from now. A new one is scheduled only when its refresh
            // arrives and rebuilds the rows.
            targetCal.setTimeInMillis(targetCal.getTimeInMillis() + 30000);

            this.updateTask = new HsmUpdateTask();
            this.updateTask.setResultScreen(this);

            this.updateTimer.schedule(this.updateTask, targetCal.getTime());

            if (this.firstHint) {
                Toast.makeText(getActivity(), this.getString(R.string.hint_aktualisierung), Toast.LENGTH_SHORT).show();
                this.firstHint = false;
            }
        }
    }

    /**
     * Fills rows from the start candidates for the two stop layouts, saving each candidate to the
     * database as it goes.
     */
    private void buildStopRows() {
        resultRows = new ArrayList();

        this.liveLayout = false;

        for (Iterator itr = JourneyRequestHelper.getStartCandidates().iterator(); itr.hasNext(); ) {
            LocationRecord loc = (LocationRecord) itr.next();
            loc.saveToDb();

            HashMap map = new HashMap();
            map.put("ort", (loc.getOrt() != null) ? loc.getOrt() : "");
            // An empty or null display name shows as "..." in the two-line layout, while the
            // one-line pointtext takes the raw value.
            if (loc.getDisplayName() != null && !"".equals(loc.getDisplayName())) {
                map.put("point", loc.getDisplayName());
            } else {
                map.put("point", "...");
            }
            map.put("pointtext", loc.getDisplayName());
            map.put("typ", loc.getType() + "");
            map.put("icon", loc.getIconRes());
            map.put("pObj", loc);

            resultRows.add(map);
        }
    }

    /**
     * With no timer present it only clears the task reference.
     */
    private void stopTimer() {
        Log.i("HSMResult", "stopTimer");
        if (this.updateTimer != null) {
            this.updateTimer.cancel();
            this.updateTimer = null;
        }

        this.updateTask = null;
    }

    @Override
    protected String getLogTag() {
        return "HSMResult";
    }

    //public for UpdateTask
    public void requestResultsWithDialog(LocationRecord routeStart, boolean isArrivalTime, Calendar searchTime, boolean showDlg) {
        // With showDlg false, used by the timer path, the refresh runs without a working dialog.
        // The request is built from the given start, mode and time plus config flag 1, and the
        // response is handled in onResult.
        Dialog dlg = showDlg ? HtdDialog.createWorkingDialog(getActivity()) : null;

        DownloadTask task = new DownloadTask(this, dlg, "generic.HaltestellenMonitorProzess");
        String request = JourneyRequestHelper.buildRequestQuery("hsm", routeStart, null, isArrivalTime, searchTime, 1,
                ConfigManager.getInstance(getActivity()).getHstmonEntries()[0].hasFlag1(), false);
        task.execute(new String[]{request, "inf", null});
    }


    @Override
    public void onResult(String result) {
        // A non-empty pending message is shown as an error, and the result lists are left unread.
        String lastMsg = JourneyRequestHelper.takePendingMessage();

        if (!lastMsg.equals("")) {
            this.showErrorDialog(lastMsg, getString(R.string.err_keine_Ergebnisse));
        } else {
            // Responses that arrive while the fragment is not visible are dropped, so a late timer
            // refresh leaves the views alone.
            if (this.isVisible()) {
                if (JourneyRequestHelper.getResultList().size() == 0) {
                    this.liveLayout = false;

                    // More than one candidate means the start was ambiguous, so the stop list is
                    // shown. With no journeys and at most one candidate, the no-results dialog
                    // appears.
                    if (JourneyRequestHelper.getStartCandidates().size() > 1) {
                        //nicht eindeutig -> Liste
                        buildStopRows();
                        updateView();
                    } else {
                        this.showErrorDialog(lastMsg, this.getString(R.string.err_keine_Ergebnisse));
                    }
                } else {
                    //eindeutig

                    if (JourneyRequestHelper.getStartCandidates().size() > 0) {
                        // With journeys present, the first candidate replaces the shared start, so
                        // updateView's header shows the resolved stop.
                        LocationRecord newStartLoc = (LocationRecord) JourneyRequestHelper.getStartCandidates().firstElement();
                        JourneyRequestHelper.setStart(newStartLoc);
                    }

                    this.liveLayout = true;

                    buildResultRows();
                    updateView();
                }
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    @Override
    public void onClick(View view) {
        // Earlier sets the search time to the first journey's earlier-trip time, and later uses
        // the last journey's later-trip time. Both need a non-empty result list.
        if (view.getId() == R.id.btn_frueher) {
            JourneyRequestHelper
                    .setDateTime(((HsmJourney) JourneyRequestHelper.getResultList().firstElement()).getLastUpdated());
            this.requestResults(JourneyRequestHelper.getStart(), JourneyRequestHelper.isArrivalMode(), JourneyRequestHelper.getDateTime());
        } else if (view.getId() == R.id.btn_spaeter) {
            JourneyRequestHelper.setDateTime(((HsmJourney) JourneyRequestHelper.getResultList().lastElement()).getLaterTrip());
            this.requestResults(JourneyRequestHelper.getStart(), JourneyRequestHelper.isArrivalMode(), JourneyRequestHelper.getDateTime());
        } else if (view.getId() == R.id.tv_haltestelle) {
            BaseFragment screen = JourneyRequestHelper.getTabFragment(20);
            this.showFragment(screen);
        } else if (view.getId() == R.id.hsm_fav_button) {
            TicketProduct fav = JourneyRequestHelper.buildShortFavoriteEntry();

            if (fav != null) {
                TicketDatabaseHelper dbHelper = TicketDatabaseHelper.getInstance(getActivity());
                // A false result selects the already-stored message; the icon turns yellow only
                // when a new favourite is saved.
                boolean ok = dbHelper.storeFavorit(fav);

                int msgIdx = ok ? R.string.msg_HSMFavoritGespeichert : R.string.msg_HSMFavoritBereitsGespeichert;
                if (ok) {
                    this.favButton.setImageResource(R.drawable.ic_fav_yellow);
                }

                Toast.makeText(getActivity(), getString(msgIdx), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Re-arms the one-time refresh hint for this view.
        this.firstHint = true;

        View view = inflater.inflate(R.layout.screen_hsm_result, container, false);

        this.stopNameText = (TextView) view.findViewById(R.id.tv_haltestelle);
        this.stopNameText.setOnClickListener(this);

        this.earlierButton = (Button) view.findViewById(R.id.btn_frueher);
        this.earlierButton.setOnClickListener(this);

        this.laterButton = (Button) view.findViewById(R.id.btn_spaeter);
        this.laterButton.setOnClickListener(this);

        this.favButton = (ImageButton) view.findViewById(R.id.hsm_fav_button);
        this.favButton.setOnClickListener(this);

        resultList = (ListView) view.findViewById(R.id.lv_hsm_result);
        resultList.setOnItemClickListener(this);

        // The live flag is read only here, when the view is created; in live mode both paging
        // buttons start disabled.
        if (JourneyRequestHelper.isLiveData()) {
            this.earlierButton.setEnabled(false);
            this.laterButton.setEnabled(false);
        } else {
            this.earlierButton.setEnabled(true);
            this.laterButton.setEnabled(true);
        }

        return view;
    }

    /**
     * Taps act only in the stop list. The chosen candidate gets the current request mode as pv,
     * becomes the start and is queried again.
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (!this.liveLayout) {
            HashMap map = (HashMap) resultRows.get(position);
            LocationRecord loc = (LocationRecord) map.get("pObj");

            loc.setPv(JourneyRequestHelper.getRequestModeValue());
            JourneyRequestHelper.setStart(loc);

            this.requestResults(JourneyRequestHelper.getStart(), JourneyRequestHelper.isArrivalMode(), JourneyRequestHelper.getDateTime());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops pending refreshes while the screen is away; the request onResume sends on return
        // restarts the timer if needed.
        this.stopTimer();
    }

    @Override
    public void onResume() {
        super.onResume();

        setActionBarTitle(getString(JourneyRequestHelper.isArrivalMode() ? R.string.title_Ankunft : R.string.title_Abfahrt));

        LocationRecord stop = JourneyRequestHelper.getStart();
        stopNameText.setText(stop.getDisplayName());

        // Each resume sends a fresh request with the working dialog.
        this.requestResults(stop, JourneyRequestHelper.isArrivalMode(), JourneyRequestHelper.getDateTime());

        // highlight the favorite button if this stop is already stored
        TicketProduct fav = JourneyRequestHelper.buildShortFavoriteEntry();
        // Within this fragment the icon is only ever set to yellow, never reset.
        if (fav != null) {
            TicketDatabaseHelper dbHelper = TicketDatabaseHelper.getInstance(getActivity());

            if (dbHelper.favoritExists(fav)) {
                this.favButton.setImageResource(R.drawable.ic_fav_yellow);
            }
        }

    }
}
