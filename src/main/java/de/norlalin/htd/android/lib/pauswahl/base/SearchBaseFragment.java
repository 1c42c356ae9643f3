/*
 * Base for list screens that offer one parameter type of the shared selection. loadItems takes the
 * configured items for typeIndex, keeps those whose bit is set in the current ticket's mask for
 * that type, and builds text rows for them. onResume first restores the ticket from the
 * "currTicket" argument, then reloads and binds the rows, so the filter sees the restored state. A
 * click writes the chosen name into the selection and hands control to ParamSelector.
 */
package de.norlalin.htd.android.lib.pauswahl.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.AppController;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.util.ConfigManager;
import de.norlalin.htd.android.lib.util.GlobalUtil;
import de.norlalin.htd.android.lib.util.TicketProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * HTDAndroidLib, Quasi ein Fragment mit einer Liste an Elementen (Produkte, Tariffe etc).
 *
 */
public abstract class SearchBaseFragment extends BaseFragment implements AdapterView.OnItemClickListener, ParamScreenBase {

    /**
     * ListView für die Parameterauswahl
     */
    private ListView listView = null;

    /**
     * Liste mit den auszuwählenden Dingen (Kurzstreckentickets etc)
     */
    private List entries = null;

    /* List of HashMaps, one for each row */
    protected ArrayList rows = new ArrayList();

    /**
     * Index into the ticket's values array and into the config's item lists; it is set once
     * through the subclass constructor.
     */
    private int typeIndex = -1;

    public SearchBaseFragment(int typeIndex) {
        this.typeIndex = typeIndex;
    }

    /**
     * Lade alle Elemente (Kurzstreckentickets etc)
     */
    public void loadItems(Context context) {
        rows = new ArrayList();

        ConfigManager util = AppController.getUtilHelper(context);

        Ticket2 currTicket = AppController.getSelection();
        // Entries are removed from this clone, not from the list returned by getItems.
        entries = (List) util.getItems(typeIndex).clone();

        long flags = currTicket.values[typeIndex];

        Iterator iter = entries.iterator();
        while (iter.hasNext()) {
            TicketProperties entry = (TicketProperties) iter.next();

            /* Bit zum rechnen erstellen */
            // Bit bezogen auf Stelle rechnen 0 = 1 1 = 2 2 = 4 n = 2^n
            long item = 1L << entry.getId();

            // An entry stays when the bit for its id is set in the mask. For example, id 3 gives
            // 8, so with flags 0b1010 it stays, while id 2 (4) is removed. Java masks the shift to
            // six bits, so id 64 tests the same bit as id 0.
            if ((item & flags) != 0) {
                Map item2 = new HashMap();
                item2.put("icon", new Integer(R.drawable.ic_eintrag));
                item2.put("title", entry.getName());
                // rows and entries stay aligned by position, and onItemClick relies on that to map
                // a clicked row back to its entry.
                rows.add(item2);
            } else {
                iter.remove();
            }
        }
    }

    /**
     * Returns the only entry left after filtering, or null before loadItems has run or when zero
     * or several entries remain.
     */
    public TicketProperties getSingleEntry() {
        if ((entries != null) && entries.size() == 1)
            return (TicketProperties) entries.get(0);
        return null;
    }

    public int getTypeIndex() {
        return typeIndex;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String TAG = "SelectFragmentBase";
        Log.i(TAG, "onActivityCreated()");

        // Items are loaded here and again in onResume, and each call rebuilds rows and entries
        // from scratch.
        loadItems(getActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.frag_list, container, false);

        listView = (ListView) v.findViewById(R.id.main_listview);
        listView.setOnItemClickListener(this);

        return v;
    }
//     Inhalte werden in onResume() gefüllt.

    @Override
    public void onDestroy() {
        super.onDestroy();
        String TAG = "SelectFragmentBase";
        Log.i(TAG, "onDestroy()");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        String TAG = "SelectFragmentBase";
        Log.i(TAG, "onDestroyView()");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        String TAG = "SelectFragmentBase";
        Log.i(TAG, "onDetach()");
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        /* 1. Wähle ein Parameter aus
         * 2. Zeige den ParamSelector(!) an
         * und lass ihn dann entscheiden was er tut
         */
        TicketProperties entry = (TicketProperties) entries.get(position);
        // The entry's name, not its id, becomes the parameter value for this type index.
        AppController.getSelection().setParam(this.typeIndex, entry.getName());

        showFragment(ParamSelector.fromArguments(null, this));
    }

    @Override
    public void onPause() {
        super.onPause();
        String TAG = "SelectFragmentBase";
        Log.i(TAG, "onPause()");
    }

    @Override
    public void onResume() {
        super.onResume();  // Always call the superclass method first
        String TAG = "SelectFragmentBase";

        Log.v(TAG, "onResume");

        /* check for arguments and process them */
        Bundle params = this.getArguments();
        String ticketStr = null;
        if (params != null)
            ticketStr = params.getString("currTicket");
        // Restoring before loadItems matters, because the filter reads the selection's mask for
        // typeIndex.
        if (ticketStr != null)
            AppController.getSelection().deserialize(ticketStr);

        loadItems(getActivity());

        /* Erstelle den Adapter mit dem entsprechenden Layout */
        SimpleAdapter myAdapter = new SimpleAdapter(getActivity(), rows,
                R.layout.menu_row_text_only,
                new String[]{"title"},
                new int[]{R.id.txt_title});
        /* Adapter an das View setzen */
        listView.setAdapter(myAdapter);

        // The title depends on the lowest set bit of values[0] and on this screen's type index.
        setActionBarTitle(ConfigManager.getInstance(getActivity()).getParamTitle(GlobalUtil.lowestSetBitIndex(AppController.getSelection().values[0]), typeIndex));
    }

    @Override
    public void onStart() {
        super.onStart();
        String TAG = "SelectFragmentBase";
        Log.i(TAG, "onStart()");
    }

    @Override
    public void onStop() {
        super.onStop();
        String TAG = "SelectFragmentBase";
        Log.i(TAG, "onStop()");
    }
}
