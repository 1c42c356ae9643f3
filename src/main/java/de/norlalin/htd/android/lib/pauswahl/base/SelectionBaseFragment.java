/*
 * Base for list screens that offer one parameter type of the shared selection and show it through
 * MenuRowAdapter. loadItems keeps the configured items for typeIndex whose bit is set in the
 * ticket's mask, with one fixed exception. onResume restores the ticket from the "currTicket"
 * argument, reloads and binds the list. When the host activity supplied an ExternalConnector, it
 * then lets autoSelect pick an entry. Selecting an entry writes its name into the selection and
 * opens ParamSelector through openNext.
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

import de.norlalin.htd.android.lib.AppController;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.pauswahl.adapter.MenuRowAdapter;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.util.ConfigManager;
import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.GlobalUtil;
import de.norlalin.htd.android.lib.util.TicketProperties;

import java.util.Iterator;
import java.util.List;

/**
 * HTDAndroidLib,  Quasi ein Fragment mit einer Liste an Elementen (Produkte, Tariffe etc).
 *
 */
public abstract class SelectionBaseFragment extends BaseFragment implements AdapterView.OnItemClickListener, ParamScreenBase {

    /**
     * ListView für die Parameterauswahl
     */
    private ListView listView = null;

    /**
     * Liste mit den auszuwählenden Dingen (Kurzstreckentickets etc)
     */
    protected List entries = null;

    /**
     * Index into the ticket's values and the config's item lists, fixed per subclass.
     */
    private int typeIndex = -1;

    /**
     * Read from the activity intent in onCreate. It stays null when the intent lacks that extra,
     * and then autoSelect never runs.
     */
    protected ExternalConnector connector;

    public SelectionBaseFragment(int typeIndex) {
        this.typeIndex = typeIndex;
    }

    /**
     * Lade alle Elemente (Kurzstreckentickets etc)
     */
    public void loadItems(Context context) {
        ConfigManager util = AppController.getUtilHelper(context);

        Ticket2 currTicket = AppController.getSelection();
        // Entries are removed from this clone, not from the list returned by getItems.
        entries = (List) util.getItems(typeIndex).clone();

        long flags = currTicket.values[typeIndex];

        Iterator iter = entries.iterator();
        while (iter.hasNext()) {
            TicketProperties entry = (TicketProperties) iter.next();

            boolean doAdd;

            /* Bit zum rechnen erstellen */
            // Bit bezogen auf Stelle rechnen 0 = 1 1 = 2 2 = 4 n = 2^n
            long item = 1L << entry.getId();

            // Entry 9 is kept only when all five conditions hold together. In every other case the
            // usual bit test decides: id 3 gives mask 8 and stays when flags has that bit.
            if ((Counters.kvpId == 61) && typeIndex == 1 && flags == 0x857 && currTicket.values[2] == 0x0008 && entry.getId() == 0x0009)
                // fest verdrahteter Sonderfall: Eintrag 9 bleibt trotz fehlendem Bit erhalten
                doAdd = true;
            else if ((item & flags) != 0)
                doAdd = true;
            else
                doAdd = false;

            if (!doAdd) {
                iter.remove();
            }
        }
    }


    /**
     * Builds ParamSelector from the given arguments and this screen, then passes it with
     * popCurrent and this class's name to showTrackedFragment.
     */
    protected void openNext(Bundle params, boolean popCurrent) {
        showTrackedFragment(ParamSelector.fromArguments(params, this), popCurrent, getClass().getName());
    }


    /**
     * Clicks pass popCurrent as false; the entry's name, not its id, is stored for this type
     * index.
     */
    public void onEntrySelected(TicketProperties entry, boolean popCurrent) {
        /* 1. Wähle ein Parameter aus
         * 2. Zeige den ParamSelector(!) an
         * und lass ihn dann entscheiden was er tut
         */
        AppController.getSelection().setParam(this.typeIndex, entry.getName());
        openNext(null, popCurrent);
    }

    /**
     * Chooses the entry the host app named in its connector; subclasses know which connector field
     * names it, by default nothing is chosen.
     */
    protected void autoSelect() {
    }

    /**
     * MenuRowAdapter.getView casts each entry to ListItem. listView must already exist, so this
     * only works after onCreateView.
     */
    public void refreshList() {
        MenuRowAdapter myAdapter = new MenuRowAdapter(getActivity(), entries, R.layout.menu_row);
        listView.setAdapter(myAdapter);
    }

    /**
     * Returns the only entry left after filtering, or null before loadItems or when zero or
     * several entries remain.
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

        // Loaded again in onResume; each call rebuilds entries from the config list.
        loadItems(getActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each link of the chain is checked, so a missing activity, intent or extra leaves
        // connector null.
        if ((getActivity() != null) && ((getActivity().getIntent()) != null) && (getActivity().getIntent()).hasExtra("EXTERNAL_CONNECTOR"))
            connector = (ExternalConnector) (getActivity().getIntent().getSerializableExtra("EXTERNAL_CONNECTOR"));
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
        // The position indexes entries directly, because the adapter was built from the same list.
        onEntrySelected((TicketProperties) entries.get(position), false);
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
        // Restoring before loadItems matters, because the filter reads the selection's masks.
        if (ticketStr != null)
            AppController.getSelection().deserialize(ticketStr);

        loadItems(getActivity());

        /* Erstelle den Adapter mit dem entsprechenden Layout */
        refreshList();
        // Runs only when a connector is present and after entries are loaded and bound; the
        // default implementation does nothing.
        if (connector != null)
            autoSelect();

        // The title is chosen from the lowest set bit of values[0] and this type index.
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
