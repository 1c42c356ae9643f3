/*
 * Shows the top-level product menu from the configuration's first screen and starts the selection
 * flow for the tapped entry. An entry with several references opens ProductSelectionFragment with
 * those ids. A single reference builds a fresh Ticket2 from the referenced second-screen item and
 * opens the parameter selector. onResume fills the list unless the tariff structure is newer than
 * 5.4 and the stored configuration version differs, in which case favorites may be deleted and
 * changeRegion is called instead.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.content.Context;
import android.content.SharedPreferences;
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
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.Message;
import de.norlalin.htd.android.lib.pauswahl.adapter.MenuRowAdapter;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2Item;
import de.norlalin.htd.android.lib.pauswahl.obj.ScreenItem;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.util.ConfigManager;
import de.norlalin.htd.android.lib.util.FavoriteDetailDialog;
import de.norlalin.htd.android.lib.util.GlobalUtil;
import de.norlalin.htd.android.lib.util.HtdDialog;
import de.norlalin.htd.android.lib.util.Reloadable;

public class ProductSelectionFragment2 extends BaseFragment implements
        AdapterView.OnItemClickListener, Reloadable {
    private ListView listView = null;
    /**
     * Loaded in onActivityCreated, which runs before onResume, so setupList always finds it set.
     */
    private Screen menuData = null;

    /**
     * Each rebuild also calls the favorites info dialog helper, on every resume and reload.
     */
    private void setupList() {
        MenuRowAdapter adapter = new MenuRowAdapter(getActivity(),
                menuData.getItems(), R.layout.menu_row);
        listView.setAdapter(adapter);
        setActionBarTitle(ConfigManager.getInstance(getActivity())
                .getConfigName());
        HtdDialog.showFavoritesInfo(getActivity());
    }

    @Override
    protected String getLogTag() {
        final String TAG = "Screen1Auswahl";
        return TAG;
    }

    @Override
    public void reload() {
        setupList();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        menuData = ConfigManager.getInstance(getActivity())
                .getScreen1();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_list, container, false);
        listView = (ListView) view.findViewById(R.id.main_listview);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position,
                            long id) {
        Log.i("Screen1Auswahl", "position: " + position);
        ScreenItem item = (ScreenItem) listView.getAdapter().getItem(
                position);
        // More than one reference sends the ids to the second screen.
        if (item.getRefEntries().length > 1) {
            Bundle args = new Bundle();
            args.putIntArray("screen2Items", item.getRefEntries());
            ProductSelectionFragment screen2 = new ProductSelectionFragment();
            screen2.setArguments(args);
            showFragment(screen2);
        } else {
            // References are 1-based: a value of 3 reads getScreen2Items().get(2).
            int data = item.getRefEntries()[0];
            Screen2Item screen2Item = (Screen2Item) ConfigManager
                    .getInstance(getActivity()).getScreen2Items()
                    .get(data - 1);
            int[] validParams = screen2Item.getNextParams();
            // A new selection replaces any previous one before categories, mode and filters are
            // set.
            AppController.setSelection(new Ticket2());
            Ticket2 selection = AppController.getSelection();
            selection.setCategories(validParams);
            selection.setMode(screen2Item.getAcceptAgbType());
            // Six filters, indices 0 to 5, are applied, so getFilters() must have at least six
            // entries.
            for (int i = 0; i <= 5; i++) {
                selection.filterParam(i, screen2Item.getFilters()[i]);
            }
            // validParams needs at least one element. If the first parameter is already valid it
            // is dropped; for example, {4,2,7} gives {2,7}, and otherwise the whole array is
            // passed on.
            int[] nextParams = new int[validParams.length - 1];
            if (selection.isValid(validParams[0])) {
                for (int i = 0; i < (validParams.length - 1); i++)
                    nextParams[i] = validParams[i + 1];
            } else
                nextParams = validParams;
            Bundle args = new Bundle();
            args.putIntArray("nextParams", nextParams);
            // The selector gets the selection in serialized form rather than a reference to it.
            args.putString("currTicket", AppController.getSelection()
                    .serialize());
            showFragment(ParamSelector.fromArguments(args, null));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        int[] dsv = GlobalUtil.getTarifStrukturVersion((Context) getActivity());

        // Versions 5.5 and 6.0 pass this check, while 5.4 does not and goes straight to the list.
        if (dsv[0] > 5
                || (dsv[0] == 5 && dsv[1] > 4)) {
            SharedPreferences prefs = getActivity().getSharedPreferences(
                    "HTD", 0);
            String activeTmVersion = prefs.getString("ACTIVE_TM_VERSION", "");
            boolean showDialog = false;
            int activeKVP = prefs.getInt("ACTIVE_KVP", -1);
            ConfigManager configManager = ConfigManager
                    .getInstance(getActivity());
            // On the first run the current configuration version is recorded and the list shown.
            if ("".equals(activeTmVersion)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("ACTIVE_TM_VERSION",
                        configManager.getConfigVersion());
                editor.commit();
                setupList();
            } else if (configManager.getConfigVersion().compareTo(
                    activeTmVersion) != 0) {
                try {
                    // Versions are split into three numbers, so "2.3.1" gives {2,3,1}. Only a drop
                    // in the first or second number deletes the active region's favorites and
                    // posts a message: old 2.3.x with new 2.1.x does, while a change only in the
                    // third number does not.
                    String[] oldTMVerSplit = activeTmVersion.split("\\.");
                    int[] oldTMVerInt = { Integer.parseInt(oldTMVerSplit[0]),
                            Integer.parseInt(oldTMVerSplit[1]),
                            Integer.parseInt(oldTMVerSplit[2]) };
                    String[] newTMVerSplit = configManager.getConfigVersion()
                            .split("\\.");
                    int[] newTMVerInt = { Integer.parseInt(newTMVerSplit[0]),
                            Integer.parseInt(newTMVerSplit[1]),
                            Integer.parseInt(newTMVerSplit[2]) };
                    if (oldTMVerInt[0] > newTMVerInt[0]) {
                        showDialog = true;
                    } else if (oldTMVerInt[0] == newTMVerInt[0]
                            && oldTMVerInt[1] > newTMVerInt[1]) {
                        showDialog = true;
                    }
                    if (showDialog) {
                        TicketDatabaseHelper.getInstance(getActivity())
                                .deleteFavoritsForKvp(activeKVP);
                        Message mitteilung = new Message(
                                getString(R.string.title_Tarifupdate),
                                getString(R.string.msg_del_fav_on_update), false);
                        TicketDatabaseHelper.getInstance(getActivity())
                                .insertMitteilung(mitteilung);
                    }
                } catch (Exception e) {
                }
                // After any version change, with or without favorite deletion, the tariff for the
                // active region is deleted and changeRegion is called instead of setupList.
                TicketDatabaseHelper.getInstance(getActivity()).deleteTarif(
                        activeKVP, false);
                new FavoriteDetailDialog(getActivity(), getActivity(), this)
                        .changeRegion(activeKVP);
            } else {
                setupList();
            }
        } else {
            setupList();
        }
    }
}
