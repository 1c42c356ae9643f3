/*
 * Shows the connections found for the journey request held in JourneyRequestHelper's shared static
 * state. onResume shows the start and destination, then either starts a download or reuses
 * connections that are already loaded. onResult turns the connections into list rows with
 * buildResults and binds them with setupResultList. The earlier and later controls move the
 * request time to the first connection's earlier time or the last connection's later time, then
 * reload. Tapping a row stores its index and opens the detail fragment. The favorite button saves
 * the current request.
 */
package de.norlalin.htd.android.lib.vba;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.AppController;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.Connection2;
import de.norlalin.htd.android.lib.ausk.RouteSection;
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.LocationRecord;
import de.norlalin.htd.android.lib.dbobj.TicketProduct;
import de.norlalin.htd.android.lib.hsm.JourneyRequestHelper;
import de.norlalin.htd.android.lib.util.ConfigManager;
import de.norlalin.htd.android.lib.util.DialogResultCallback;
import de.norlalin.htd.android.lib.util.DownloadListener;
import de.norlalin.htd.android.lib.util.DownloadTask;
import de.norlalin.htd.android.lib.util.HtdDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class VbaOverviewFragment extends BaseFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener, DialogResultCallback, DownloadListener {

    /**
     * Each row is a map whose keys match the adapter's "from" keys. buildResults replaces this
     * list rather than clearing it, so the adapter must be created again afterwards, which
     * setupResultList does.
     */
    private ArrayList resultItems = new ArrayList();
    private ListView resultList = null;
    private HtdDialog htdDialog = null;

    /**
     * Set in onCreateView and used without a null check by setupResultList, onClick and onResume,
     * so the view must be created before any of them run.
     */
    private ImageButton favoriteButton = null;

    /**
     * Runs after every completed load, so it binds a new adapter over the current resultItems and
     * sets all click listeners again each time.
     */
    private void setupResultList() {

        resultList = (ListView) findView(R.id.lv_vba_result);

        // The key and view-id arrays pair by position. For example, "i0" fills imgFZ1, "i3" fills
        // imgFZ4 and "live" fills imgLive.
        SimpleAdapter adapter = new SimpleAdapter(getActivity(),
                resultItems, R.layout.vbaverbindung_listitem,
                new String[]{"title", "title2", "icon", "i0", "i1",
                        "i2", "i3", "live"},
                new int[]{R.id.text1, R.id.text1a, R.id.imageView1,
                        R.id.imgFZ1, R.id.imgFZ2, R.id.imgFZ3,
                        R.id.imgFZ4, R.id.imgLive});

        resultList.setAdapter(adapter);
        resultList.setOnItemClickListener(this);

        View v = findView(R.id.start_ziel);
        v.setOnClickListener(this);

        v = findView(R.id.btn_frueher);
        v.setOnClickListener(this);

        v = findView(R.id.btn_spaeter);
        v.setOnClickListener(this);

        favoriteButton.setOnClickListener(this);

    }

    private void loadAuskunft() {
        // This fragment is passed to the task as its DownloadListener, together with the working
        // dialog and the process name. onResume later passes the same name back to onResult.
        Dialog wd = HtdDialog.createWorkingDialog(getActivity());

        DownloadTask dt = new DownloadTask(this, wd, "generic.AuskunftProzess");
        // Builds the post commands from the app's current options wrapped in a VBA query. They are
        // the first of the three execute arguments.
        String postCmds = JourneyRequestHelper.buildVbaQuery(JourneyRequestHelper.buildOptionsQuery(getActivity()));
        dt.execute(new String[]{postCmds, "inf", null});
    }

    private void buildResults() {
        // Creating a new list means rows from an earlier load are dropped. Any adapter built
        // before this call still points at the old list.
        resultItems = new ArrayList();

        for (Connection2 c : (Vector<Connection2>) JourneyRequestHelper.getConnections()) {
            Map<String, Object> resultItem = new HashMap<String, Object>();

            String[] parts;

            // The text before the first '|' is the title and the text after it is title2. For
            // example, "A | B" gives "A" and "B". Any part after a second bar is ignored, and a
            // name without a bar has no title2 key.
            parts = c.getName().split("\\|");
            resultItem.put("title", parts[0].trim());

            if (parts.length > 1) {
                resultItem.put("title2", parts[1].trim());
            }

            Vector sections = c.getStops();
            // The set keeps each vehicle icon only once, so a connection that uses the same
            // vehicle type twice shows one icon. A HashSet does not keep the order of the
            // sections.
            Set<Integer> ids = new HashSet();

            for (RouteSection section : (Vector<RouteSection>) sections) {
                // type -2 sections are left out of the vehicle icons
                if (section.getTransport().getVehicleTypeCode() != -2) {
                    ids.add(section.getTransport().getIcon());
                }
            }

            // All four slots are first set to the empty drawable, so slots without an icon show
            // blank. With more than four distinct icons, keys "i4" and up are stored in the row,
            // but no view shows them.
            for (int i = 0; i < 4; i++) {
                resultItem.put("i" + i, R.drawable.sfz_typ_empty);
            }

            int i = 0;
            for (Integer id : ids) {
                resultItem.put("i" + i, id);
                i++;
            }

            resultItem.put("icon", R.drawable.ic_verbindungen);

            // A row gets the live marker when its first or last section has a planned time.
            // firstElement and lastElement throw on an empty Vector, so every connection must have
            // at least one section.
            if (((RouteSection) sections.firstElement()).hasPlannedTime()
                    || ((RouteSection) sections.lastElement()).hasPlannedTime()) {
                resultItem.put("live", R.drawable.live);
            } else {
                resultItem.put("live", R.drawable.leer);
            }

            resultItems.add(resultItem);
        }
    }

    private void showVbaDetail() {
        // The first VBA config entry is always passed, under the key "keyVbaConfig". The selected
        // connection does not go in the Bundle; the detail fragment gets it through the index that
        // onItemClick stored in JourneyRequestHelper.
        VbaConfig vbaEntries[] = ConfigManager.getInstance(
                AppController.getContext())
                .getVbaEntries();
        VbaConfig currentEntry = vbaEntries[0];

        VbaVerbindungFragment fragment = new VbaVerbindungFragment();

        Bundle b = new Bundle();
        b.putSerializable("keyVbaConfig", currentEntry);
        fragment.setArguments(b);

        showFragment(fragment);
    }

    @Override
    protected String getLogTag() {
        return "VBAOverview";
    }

    @Override
    public void onDialogResult(Dialog dialog, int requestCode, int buttonId,
                               String data) {
        // The earlier and later buttons keep this screen and reload. Every other button, including
        // an unmatched one, dismisses the dialog and returns to tab fragment 10.
        boolean setTab = true;

        // This branch changes nothing, so the button only dismisses the dialog and goes back to
        // the input tab.
        if (buttonId == R.string.polish_command_ausk_aendern) {

        } else if (buttonId == R.string.label_earlier) {
            // Earlier uses the first connection and later uses the last one. elementAt throws if
            // the list is empty.
            Calendar dt = ((Connection2) JourneyRequestHelper.getConnections().elementAt(0)).getEarlierTime();

            JourneyRequestHelper.setDateTime(dt);

            setTab = false;

            loadAuskunft();
        } else if (buttonId == R.string.label_later) {
            Calendar dt = ((Connection2) JourneyRequestHelper.getConnections().elementAt(
                    JourneyRequestHelper.getConnections().size() - 1)).getLaterTime();

            JourneyRequestHelper.setDateTime(dt);

            setTab = false;

            loadAuskunft();
        } else if (buttonId == R.string.polish_command_ausk_rueck) {
            // The old start is held in a local variable so it can become the destination after the
            // start is overwritten.
            LocationRecord lrStart = JourneyRequestHelper.getStart();

            JourneyRequestHelper.setStart(JourneyRequestHelper.getDestination());
            JourneyRequestHelper.setDestination(lrStart);
        } else if (buttonId == R.string.polish_command_ausk_weiter) {

            // Continuing the journey: the old destination becomes the new start, and the
            // destination is reset to an empty LocationRecord.
            JourneyRequestHelper.setStart(JourneyRequestHelper.getDestination());
            JourneyRequestHelper.setDestination(new LocationRecord());
        }

        dialog.dismiss();

        if (setTab) {
            showFragment(JourneyRequestHelper.getTabFragment(10));
        }
    }

    @Override
    public void onResult(String type) {
        // With no connections, a pending message from JourneyRequestHelper is shown, titled with
        // the no-results text. Otherwise the rows are rebuilt and bound.
        if (JourneyRequestHelper.getConnections().size() == 0) {
            String message = JourneyRequestHelper.takePendingMessage();

            showErrorDialog(message, getString(R.string.err_keine_Ergebnisse));
        } else {
            buildResults();
            setupResultList();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == favoriteButton.getId()) {
            // When buildFavoriteEntry returns null, a tap does nothing: no message is shown and
            // nothing is stored.
            TicketProduct favorite = JourneyRequestHelper.buildFavoriteEntry();

            if (favorite != null) {
                int textId;

                TicketDatabaseHelper tdbh = TicketDatabaseHelper.getInstance(getActivity());

                // When storeFavorit returns false, the already-saved message is shown and the icon
                // is left as it is.
                if (tdbh.storeFavorit(favorite)) {
                    textId = R.string.msg_VBAFavoritGespeichert;
                    favoriteButton.setImageResource(R.drawable.ic_fav_yellow);
                } else {
                    textId = R.string.msg_VBAFavoritBereitsGespeichert;
                }

                Toast.makeText(getActivity(), getString(textId), Toast.LENGTH_SHORT).show();
            }
        } else if (v.getId() == R.id.start_ziel) {
            showFragment(JourneyRequestHelper.getTabFragment(10));
        } else if (v.getId() == R.id.btn_frueher) {
            // Same time shift as the dialog's earlier branch, but there is no dialog to dismiss
            // and no change of tab.
            Calendar dt = ((Connection2) JourneyRequestHelper.getConnections().elementAt(0)).getEarlierTime();
            JourneyRequestHelper.setDateTime(dt);

            loadAuskunft();
        } else if (v.getId() == R.id.btn_spaeter) {
            Calendar dt = ((Connection2) JourneyRequestHelper.getConnections().elementAt(
                    JourneyRequestHelper.getConnections().size() - 1)).getLaterTime();

            JourneyRequestHelper.setDateTime(dt);

            loadAuskunft();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu_cfg, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View v = inflater.inflate(R.layout.screen_vba_overview,
                container, false);

        // Captured from the newly inflated view because later callbacks use this button directly.
        favoriteButton = (ImageButton) v.findViewById(R.id.btn_als_favorit);

        return v;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position,
                            long id) {

        // Rows are built in connection order, so the list position is the index of the connection
        // in JourneyRequestHelper.
        JourneyRequestHelper.setSelectedIndex(position);

        showVbaDetail();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class handles the item first. The config item is checked only when the base
        // class did not handle it.
        boolean answ = super.onOptionsItemSelected(item);

        if (!answ) {
            int id = item.getItemId();

            if (id == R.id.menu_item_AppConfig) {
                answ = true;

                getHtdActivity().navigateTo(R.string.title_app_cfg);
            }
        }

        return answ;
    }

    @Override
    public void onResume() {
        super.onResume();

        setActionBarTitle(getString(R.string.menu_VBA));

        resultList = (ListView) findView(R.id.lv_vba_result);

        LocationRecord start = JourneyRequestHelper.getStart();
        LocationRecord destination = JourneyRequestHelper.getDestination();

        TextView tv = (TextView) findView(R.id.tv_Start);
        tv.setText(start.getDisplayName());

        tv = (TextView) findView(R.id.tv_Ziel);
        tv.setText(destination.getDisplayName());

        // If no connections are loaded yet, a request is sent. Otherwise the existing ones are
        // shown again by calling onResult directly with the same process name, so returning to
        // this screen does not fetch again.
        if (JourneyRequestHelper.getConnections().size() == 0) {
            loadAuskunft();
        } else {
            onResult("generic.AuskunftProzess");
        }

        // The button is only ever switched to the yellow icon here and never back, so a favorite
        // that already exists is shown as saved on each resume.
        TicketProduct favorite = JourneyRequestHelper.buildFavoriteEntry();

        if (favorite != null) {
            TicketDatabaseHelper tdbh = TicketDatabaseHelper.getInstance(getActivity());

            if (tdbh.favoritExists(favorite)) {
                favoriteButton.setImageResource(R.drawable.ic_fav_yellow);
            }
        }
    }

}
