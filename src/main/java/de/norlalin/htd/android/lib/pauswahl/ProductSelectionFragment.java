/*
 * Shows the product menu list of a ticket-purchase flow and moves on to the next parameter screen
 * when an entry is picked. Each load rebuilds displayItems from the ConfigManager: an optional
 * topseller entry first, then the screen-2 items, filtered by a serialized ticket or an index
 * array from the fragment arguments. Picking the topseller entry takes the last location, sends a
 * GIS query through a DownloadTask and, in onResult, keeps the topsellers whose area and quality
 * bitmasks match a returned area. onResume compares the stored tariff version with the config
 * version, then either refreshes the list or deletes the tariff and starts a region change.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.norlalin.htd.android.lib.AppController;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.MetaDataReader;
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.LocationRecord;
import de.norlalin.htd.android.lib.dbobj.Message;
import de.norlalin.htd.android.lib.hsm.JourneyRequestHelper;
import de.norlalin.htd.android.lib.pauswahl.adapter.MenuRowAdapter;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2Entry;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2Item;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.util.ConfigManager;
import de.norlalin.htd.android.lib.util.DownloadListener;
import de.norlalin.htd.android.lib.util.DownloadTask;
import de.norlalin.htd.android.lib.util.FavoriteDetailDialog;
import de.norlalin.htd.android.lib.util.GisObject;
import de.norlalin.htd.android.lib.util.GlobalUtil;
import de.norlalin.htd.android.lib.util.HtdDialog;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.Reloadable;
import de.norlalin.htd.android.lib.util.StringUtils2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class ProductSelectionFragment extends BaseFragment implements
        AdapterView.OnItemClickListener, Reloadable, DownloadListener {
    /**
     * Assigned in onCreateView; updateAdapter uses it, so the list can only be filled after the
     * view exists.
     */
    private ListView listView = null;
    /**
     * Row positions of the list match indexes here one to one, which lets onItemClick look items
     * up directly by position.
     */
    private List displayItems = new Vector();
    /**
     * Filled by loadItems from the config and iterated in onResult, so a load must have happened
     * before a topseller download returns.
     */
    private List topsellerProducts = null;
    /**
     * Read from the manifest meta-data in onCreate; while false, loadItems never adds the
     * topseller entry.
     */
    private boolean showTopseller = false;

    /**
     * True if the topseller entry is shown as first list item
     */
    private boolean hasTopsellerEntry = false;

    /**
     * load topseller data for the given location
     *
     * @param l
     *            {@link android.location.Location}
     */
    private void loadTopsellers(Location l) {
        Log.i("ProduktAuswahl", "call loadTopsellerWithLocation: " + l);
        Dialog progressDialog = HtdDialog.createWorkingDialog(getActivity());
        // The result type given here is the string onResult compares against to run the topseller
        // filtering.
        DownloadTask downloadTask = new DownloadTask(this, progressDialog,
                "generic.GisServiceProcess");
        String query = buildTopsellerQuery(l);
        downloadTask.execute(new String[] { query, null, null });
    }

    /**
     * Shows the configured message for an item only when it is non-empty; the dialog tag is "msg"
     * plus the index, e.g. index 7 gives "msg7".
     */
    private void showResultMessage(ConfigManager util, int index) {
        String message = util.getMessage(index);
        if (StringUtils2.isNotEmpty(message)) {
            showInfoDialogWithCallback(message, "msg" + index);
        }
    }

    /**
     * Fills a fixed XML template by replacing each placeholder: KVP from the stored ACTIVE_KVP
     * preference (-1 when unset), PV from the journey request mode, lat and lon as Java double
     * strings, e.g. 52.52 and 13.405; the location must not be null.
     */
    private String buildTopsellerQuery(Location location) {
        String result = "<gisQueryTopSeller kvpId=\"$KVP$\" pv=\"$PV$\" "
                + "ver=\"3.0.1\" " + "lat=\"$LATITUDE$\" " + "lon=\"$LONGITUDE$\">"
                + "</gisQueryTopSeller>";

        result = result.replace("$KVP$", String.valueOf(GlobalUtil
                .getHtdPreferences(getActivity()).getInt("ACTIVE_KVP", -1)));
        result = result
                .replace("$PV$", String.valueOf(JourneyRequestHelper.getRequestModeValue()));
        result = result.replace("$LATITUDE$",
                String.valueOf(location.getLatitude()));
        result = result.replace("$LONGITUDE$",
                String.valueOf(location.getLongitude()));
        return result;
    }

    /**
     * Loads adapter items
     */
    private void updateAdapter() {
        // loadItems replaces displayItems with a new list, so a new adapter has to be built on it
        // rather than notifying the old one.
        loadItems();
        MenuRowAdapter adapter = new MenuRowAdapter(getActivity(),
                displayItems, R.layout.menu_row);
        listView.setAdapter(adapter);
        HtdDialog.showFavoritesInfo(getActivity());
    }

    /**
     * Loads topseller data with actual gps data
     */
    private void loadTopsellersWithGps() {
        // The cast requires the host activity to be an HTDActivity.
        if (((HTDActivity) getActivity()).isGpsActive()) {
            Location location = ((HTDActivity) getActivity()).getLastLocation();
            // Without a last known location an error is shown and no query is sent.
            if (location == null) {
                showErrorDialog(getString(R.string.err_no_gps),
                        "GPS Daten nicht verfügbar.");
            } else {
                // The record is built here only to be logged.
                LocationRecord locationRecord = new LocationRecord(location,
                        JourneyRequestHelper.getRequestModeValue());
                Log.i("ProduktAuswahl", locationRecord.toString());
                loadTopsellers(location);
            }
        } else {
            
        	// With GPS off the user is asked to open the location settings instead of querying.
        	showGpsDisabledDialog();
        }
    }
    
    private void showGpsDisabledDialog() {
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        // Not cancelable, so the back key does not close it and the user must pick one of the two
        // buttons.
        builder.setMessage("GPS ist deaktiviert. Für die Bestimmung Ihres Standortes wird GPS benötigt. Wollen Sie es aktivieren?")
                .setCancelable(false)
                 .setPositiveButton("Einstellungen", new LocationSettingsListener(this));

        builder.setNegativeButton("Abbrechen", new CancelDialogListener(this));

        final AlertDialog mainAlert = builder.create();
        mainAlert.show();
    }

    @Override
    protected String getLogTag() {
        return "ProduktAuswahl";
    }

    @Override
    public void onResult(String resultType) {
        Log.i("ProduktAuswahl", "onDataAvailable(" + resultType + ")");
        // Any error message is shown first, but the result type is still handled below regardless
        // of it.
        String errorMessage = ProcessDataHandler.takeErrorMessage();
        if (StringUtils2.isNotEmpty(errorMessage)) {
            showErrorDialog(errorMessage, getActivity().getString(R.string.msg_Timeout));
        }
        // Only the GIS result is processed; any other result type stops after the error check.
        if (resultType.equals("generic.GisServiceProcess")) {

            // Each topseller is checked against each returned area, so the work grows with
            // topsellers times areas.
            List areas = ProcessDataHandler.getAreas();
            List products = new ArrayList();
            Iterator productsIterator = topsellerProducts.iterator();
            while (productsIterator.hasNext()) {
                Screen2Entry topseller = (Screen2Entry) productsIterator.next();

                Iterator areasIterator = areas.iterator();
                while (areasIterator.hasNext()) {
                    GisObject area = (GisObject) areasIterator.next();

                    Log.i("ProduktAuswahl", topseller.toString());
                    Log.i("ProduktAuswahl", area.toString());
                    // Area and quality numbers are 1-based bit positions: area 1 gives 1 and area
                    // 3 gives 1 << 2 = 4.
                    int shiftedArea = 1 << (int) (area.getArea() - 1);
                    int shiftedQual = 1 << (int) (area.getQual() - 1);
                    Log.i("ProduktAuswahl", "(Shifted) Area: "
                            + shiftedArea + " / Qual: " + shiftedQual);

                    // Filter slot 1 holds the area bitmask and slot 5 the quality bitmask. A match
                    // needs the area's and the quality's bit set.
                    if ((topseller.getFilters()[1] & shiftedArea) != 0
                            && (topseller.getFilters()[5] & shiftedQual) != 0) {
                        // A topseller matching several areas is added only once, detected by
                        // comparing codes with the products already collected.
                        boolean contains = false;
                        Iterator productIterator = products.iterator();
                        while (productIterator.hasNext()) {
                            Screen2Entry product = (Screen2Entry) productIterator
                                    .next();

                            if (topseller.getCode() == product.getCode()) {
                                contains = true;
                                break;
                            }
                        }

                        if (products.size() == 0 || contains == false) {
                            products.add(topseller);
                        }
                    }
                }
            }

            // Matches open the topseller selection in the order the topsellers came from the
            // config; with none an info message is shown.
            if (products.size() > 0) {
                showFragment(new TopsellerSelectFragment(products));
            } else {
                showInfo("Es sind leider keine Topseller an deinem Standort verfügbar.", false);
            }
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reload() {
        // Called through Reloadable to rebuild the list and its adapter from the current config.
        updateAdapter();
    }

    /**
     * Load all menu items
     */
    protected void loadItems() {
        String previousTicket = null;
        ConfigManager m = AppController.getUtilHelper(getActivity());
        displayItems = new Vector();
        // Reset on every load, so a config without topsellers also removes the special handling of
        // row 0 in onItemClick.
        hasTopsellerEntry = false;
        topsellerProducts = m.getTopSellers();
        if (topsellerProducts != null && topsellerProducts.size() > 0
                && showTopseller) {
            // A synthetic entry with id -1 that must stay at index 0, since onItemClick treats
            // position 0 as the topseller row while the flag is set.
            Screen2Item item = new Screen2Item(-1, getString(R.string.lbl_Topseller), null, null, 0, 0);
            item.setIcon("ic_eintrag");
            displayItems.add(item);
            // This flag is cleared at the start of each load, so it is true only while the entry
            // is shown.
            hasTopsellerEntry = true;
        }
        int[] screen2Items = null;
        // The arguments may carry either a serialized ticket under currTicket or 1-based item
        // indexes under screen2Items; the ticket takes precedence.
        Bundle b = getArguments();
        if (b != null) {
            screen2Items = b.getIntArray("screen2Items");
            previousTicket = b.getString("currTicket");
        }
        List items = m.getScreen2Items();
        Screen2Item item;
        // Filter by previous ticket selection
        if (previousTicket != null) {
            // Holds the filter slot 2 values already added, so for each distinct slot 2 value only
            // the first matching item is shown.
            Set set = new HashSet();
            Ticket2 t = new Ticket2();
            Iterator itemIter = items.iterator();
            while (itemIter.hasNext()) {
                item = (Screen2Item) itemIter.next();
                t.deserialize(previousTicket);
                boolean add = true;
                // The loop runs only for i = 2, so only filter slot 2 decides: with ticket value
                // 0b0110, an item filter 0b0100 gives 4 and passes, while 0b1000 gives 0 and is
                // dropped.
                for (int i = 2; i < 3; ++i) {
                    long result = t.values[i] & item.getFilters()[i];
                    if (!(result > 0) || set.contains(item.getFilters()[2])) {
                        add = false;
                    }
                }

                if (add == true) {
                    displayItems.add(item);
                    set.add(item.getFilters()[2]);
                }
            }
        } // Or no ticket selection
        else if (screen2Items == null) {
            // Without arguments all configured items are shown in config order.
            displayItems.addAll(items);
        } // Or selection passed in the arguments
        else {
            for (int i = 0; i < screen2Items.length; ++i) {
                // Indexes are 1-based: screen2Items {3, 1} shows items.get(2) then items.get(0); 0
                // or a value above the list size throws.
                item = (Screen2Item) items.get(screen2Items[i] - 1);
                displayItems.add(item);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        MetaDataReader mdr = new MetaDataReader(getActivity());
        showTopseller = mdr.getMetaBoolean("showTopseller");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.frag_list, container, false);
        listView = (ListView) root.findViewById(R.id.main_listview);
        // The fragment itself receives row clicks.
        listView.setOnItemClickListener(this);
        return root;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position,
            long id) {
        Log.i("ProduktAuswahl", "position: " + position);
        // Position 0 means the topseller row only while the entry was added; otherwise positions
        // map straight into displayItems.
        if (hasTopsellerEntry && position == 0) {
            loadTopsellersWithGps();
        } else {
            Screen2Item nextItem = (Screen2Item) displayItems.get(position);
            int[] nextParams = nextItem.getNextParams();
            Bundle inBundle = getArguments();
            String previousTicket = null;
            if (inBundle != null) {
                previousTicket = inBundle.getString("currTicket");
            }
            Bundle arguments = new Bundle();
            // With a previous ticket the shared selection is rebuilt from it and its slot 2
            // narrowed by the item's filter, e.g. 0b0110 & 0b0100 = 0b0100; the ticket's own
            // categories become the next parameters, not the item's.
            if (previousTicket != null) {
                AppController.getSelection().deserialize(previousTicket);
                AppController.getSelection().values[2] = AppController.getSelection().values[2]
                        & nextItem.getFilters()[2];
                arguments.putIntArray("nextParams",
                        AppController.getSelection().getCategories());
                arguments.putString("currTicket", AppController
                        .getSelection().serialize());
            } else {
                // Without a previous ticket a new Ticket2 becomes the shared selection, taking
                // categories, mode and all six filter slots 0 to 5 from the clicked item.
                AppController.setSelection(new Ticket2());
                Ticket2 selection = AppController.getSelection();
                selection.setCategories(nextParams);
                selection.setMode(nextItem.getAcceptAgbType());
                for (int i = 0; i <= 5; ++i) {
                    selection.filterParam(i, nextItem.getFilters()[i]);
                }

                // If the first next parameter is already valid for the selection it is skipped,
                // e.g. {4, 7, 9} becomes {7, 9}; otherwise the array passes unchanged. An empty
                // nextParams makes this size negative and throws.
                int[] nParams = new int[nextParams.length - 1];
                if (selection.isValid(nextParams[0])) {
                    for (int i = 0; i < nParams.length; ++i) {
                        nParams[i] = nextParams[i + 1];
                    }
                } else {
                    nParams = nextParams;
                }
                arguments.putIntArray("nextParams", nParams);
                arguments.putString("currTicket", AppController
                        .getSelection().serialize());
            }

            // Both branches pass nextParams and the serialized selection to the parameter screen;
            // the item's message is shown after navigating.
            showFragment(ParamSelector.fromArguments(arguments, null));
            showResultMessage(AppController.getUtilHelper(getActivity()),
                    nextItem.getMessageId());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarTitle(getString(R.string.menu_TicketErwerb));
        // Index 0 and 1 of the version are compared: up to 5.4 (e.g. 4.9 or 5.3) the list is just
        // refreshed, while 5.5 or 6.0 go through the config version check.
        int[] tsVersion = GlobalUtil
                .getTarifStrukturVersion((Context) getActivity());
        if (tsVersion[0] <= 5 && !(tsVersion[0] == 5 && tsVersion[1] > 4)) {
            updateAdapter();
        } else {
            SharedPreferences pref = getActivity().getSharedPreferences("HTD",
                    0);
            String lastTMVersion = pref.getString("ACTIVE_TM_VERSION", "");
            int kvpId = pref.getInt("ACTIVE_KVP", -1);
            ConfigManager util = ConfigManager
                    .getInstance(getActivity());
            // On first run no version is stored yet, so the current config version is saved and
            // the list is shown.
            if (lastTMVersion.equals("")) {
                SharedPreferences.Editor ed = pref.edit();
                ed.putString("ACTIVE_TM_VERSION", util.getConfigVersion());
                ed.commit();
                updateAdapter();
            } else {
                // Any difference in the version strings leads to the tariff reset below.
                if (util.getConfigVersion().compareTo(lastTMVersion) != 0) {
                    try {
                        // Both versions must have three dot-separated integers; fewer parts or
                        // non-numbers throw, are caught, and skip only the favourite deletion.
                        String[] oldVNr = lastTMVersion.split("\\.");
                        int oldSectionA = Integer.parseInt(oldVNr[0]);
                        int oldSectionB = Integer.parseInt(oldVNr[1]);
                        int oldSectionC = Integer.parseInt(oldVNr[2]);
                        String[] nVNr = util.getConfigVersion().split("\\.");
                        int newSectionA = Integer.parseInt(nVNr[0]);
                        int newSectionB = Integer.parseInt(nVNr[1]);
                        int newSectionC = Integer.parseInt(nVNr[2]);

                        // Favourites are deleted only on a downgrade in the first or second part,
                        // e.g. 3.2.0 to 3.1.5 deletes and 3.1.0 to 3.2.0 keeps them; the third
                        // part is ignored.
                        boolean forceDeleteFavs = false;
                        if (oldSectionA > newSectionA) {
                            forceDeleteFavs = true;
                        } else if (newSectionA == oldSectionA
                                && oldSectionB > newSectionB) {
                            forceDeleteFavs = true;
                        } else {
                            forceDeleteFavs = false;
                        }
                        if (forceDeleteFavs) {
                            TicketDatabaseHelper.getInstance(getActivity()).deleteFavoritsForKvp(kvpId);
                            TicketDatabaseHelper.getInstance(getActivity())
                                    .insertMitteilung(
                                            new Message(
                                                    getString(R.string.title_Tarifupdate),
                                                    getString(R.string.msg_del_fav_on_update),
                                                    false));
                        }
                    } catch (Exception ex) {
                        // don't delete favs...
                    }
                    // Whenever the versions differ, the tariff for the active KVP is deleted and a
                    // region change is started instead of refreshing the list here.
                    TicketDatabaseHelper.getInstance(getActivity()).deleteTarif(kvpId, false);
                    new FavoriteDetailDialog(getActivity(),
                            getActivity(), this).changeRegion(kvpId);
                } else {
                    // Same config version as stored, so the list is simply refreshed.
                    updateAdapter();
                }
            }
        }
    }
}
