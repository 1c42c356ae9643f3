/*
 * Shows a list of entries handed in through the constructor. A click builds a fresh selection from
 * the clicked entry's categories and filters and passes it, serialized, to ParamSelector.
 * buildRows turns the entries into title/icon rows and showList binds them. onResume decides
 * whether the list is shown at all. Above tariff structure 5.4 it compares the stored config
 * version with the current one. On a change it may delete favourites and post a message, and it
 * deletes the tariff instead of showing the list.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.AppController;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.Message;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2Entry;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.util.ConfigManager;
import de.norlalin.htd.android.lib.util.GlobalUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TopsellerSelectFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * ListView für die Parameterauswahl
     */
    private ListView listView = null;

    /**
     * Liste mit den auszuwählenden Dingen (Kurzstreckentickets etc)
     */
    private List entries = new ArrayList();

    /* List of HashMaps, one for each row */
    private ArrayList rows = new ArrayList();

    /**
     * Copies the given entries into this fragment's own list, so later changes to the caller's
     * list do not shift rows or click positions.
     */
    public TopsellerSelectFragment(List _entries) {
        entries.addAll(_entries);
    }

    /**
     * Leaves the entry list empty, so no rows are shown.
     */
    public TopsellerSelectFragment() {
    }

    /**
     * Binds to listView, so it must run after onCreateView. rows and entries share positions, and
     * onItemClick relies on that.
     */
    private void showList() {
        buildRows();

        SimpleAdapter myAdapter = new SimpleAdapter(getActivity(), rows,
                R.layout.menu_row,
                new String[]{"title", "icon"},
                new int[]{R.id.txt_title, R.id.img_user});
        /* Adapter an das View setzen */
        listView.setAdapter(myAdapter);

        /* Setze den Titel */
        setActionBarTitle(ConfigManager.getInstance(getActivity()).getConfigName());
    }

    @Override
    protected String getLogTag() {
        return "TopsellerAuswahl";
    }

    /**
     * Baue die Liste mit den neuen Inhalten
     */
    protected void buildRows() {
        // A new list on each call, so repeated calls from onResume do not add duplicate rows.
        rows = new ArrayList();

        Iterator iter = entries.iterator();

        while (iter.hasNext()) {
            Screen2Entry entry = (Screen2Entry) iter.next();

            Map item = new HashMap();
            item.put("icon", new Integer(R.drawable.ic_eintrag));
            item.put("title", entry.getMessage());
            rows.add(item);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.frag_list, container, false);

        listView = (ListView) v.findViewById(R.id.main_listview);

        /* Rückmeldung wenn man auf ein Element geklickt hat */
        listView.setOnItemClickListener(this);

        return v;
    }

    public void onItemClick(AdapterView parent, View v, int position, long id) {
        Screen2Entry entry = (Screen2Entry) entries.get(position);
        int[] nextParam = entry.getNextParams();

        // nicht verbinden(=null) oder updaten, sondern komplett erstellen, damit die Bits gesetzt werden können
        AppController.setSelection(new Ticket2());
        Ticket2 currTicket = AppController.getSelection();

        currTicket.setCategories(nextParam);

        // Filters for indices 0 to 5 are applied, so getFilters() must hold at least six elements.
        for (int i = 0; i <= 5; i++) {
            currTicket.filterParam(i, entry.getFilters()[i]);
        }

        //Nun wird die Änderung vorgenommen.
        int[] newNextParams = new int[nextParam.length - 1];

        // If the first pending parameter is already valid on the new ticket, it is dropped: {4, 2,
        // 7} becomes {2, 7}. Otherwise the full array is passed on. An empty array already throws
        // NegativeArraySizeException at the allocation above.
        if (currTicket.isValid(nextParam[0])) {
            for (int i = 0; i < (nextParam.length - 1); i++)
                newNextParams[i] = nextParam[i + 1];
        } else
            newNextParams = nextParam;

        Bundle rParams = new Bundle();

        rParams.putIntArray("nextParams", newNextParams);
        // Stored under the same "currTicket" key that the selection fragments deserialize in
        // onResume.
        rParams.putString("currTicket", AppController.getSelection().serialize());

        showFragment(ParamSelector.fromArguments(rParams, null));
    }

    @Override
    public void onResume() {
        super.onResume();  // Always call the superclass method first

        boolean tarifupdate = false;

        int[] version = GlobalUtil.getTarifStrukturVersion((Context) getActivity());



        // Only structure versions above 5.4 take part in the config check, such as 5.5 or 6.0; 5.4
        // and below go straight to showList.
        if (version[0] > 5 || (version[0] == 5 && version[1] > 4)) {
            SharedPreferences prefs = GlobalUtil.getHtdPreferences(getActivity());
            String lastVersion = prefs.getString("ACTIVE_TM_VERSION", "");
            int kvpId = prefs.getInt("ACTIVE_KVP", -1);
            ConfigManager config = ConfigManager.getInstance(getActivity());

            // With no stored version, the current config version is recorded and the list is
            // shown.
            if (TextUtils.isEmpty(lastVersion)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("ACTIVE_TM_VERSION", config.getConfigVersion());
                editor.commit();
                showList();
            } else if (!config.getConfigVersion().equals(lastVersion)) {
                try {
                    // Both versions need at least three dot-separated numeric parts; otherwise the
                    // exception is swallowed and only the tariff deletion below runs.
                    String[] last = lastVersion.split("\\.");
                    int[] lastSplit = new int[3];
                    lastSplit[0] = Integer.parseInt(last[0]);
                    lastSplit[1] = Integer.parseInt(last[1]);
                    lastSplit[2] = Integer.parseInt(last[2]);

                    String[] current = config.getConfigVersion().split("\\.");
                    int[] currentSplit = new int[3];
                    currentSplit[0] = Integer.parseInt(current[0]);
                    currentSplit[1] = Integer.parseInt(current[1]);
                    currentSplit[2] = Integer.parseInt(current[2]);

                    // tarifupdate is true when the stored major part is higher than the current
                    // one, or when the major parts match and the stored minor part is higher. For
                    // example, stored 3.2.0 against current 3.1.5 gives true, while stored 3.1.9
                    // against current 3.2.0 gives false. The third part is parsed but never
                    // compared.
                    if (lastSplit[0] > currentSplit[0]) {
                        tarifupdate = true;
                    } else if (currentSplit[0] == lastSplit[0]) {
                        if (lastSplit[1] > currentSplit[1])
                            tarifupdate = true;
                        else
                            tarifupdate = false;

                    } else
                        tarifupdate = false;

                    if (tarifupdate) {
                        TicketDatabaseHelper.getInstance(getActivity()).deleteFavoritsForKvp(kvpId);
                        TicketDatabaseHelper.getInstance(getActivity()).insertMitteilung(new Message(getString(R.string.title_Tarifupdate), getString(R.string.msg_del_fav_on_update), false));
                    }
                } catch (Exception e) {
                }

                // Every version change ends here without calling showList, and the stored version
                // is not updated in this branch.
                TicketDatabaseHelper.getInstance(getActivity()).deleteTarif(kvpId, false);
            } else {
                showList();
            }
        } else {
            showList();
        }
    }
}
