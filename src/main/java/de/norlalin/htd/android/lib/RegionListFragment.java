/*
 * Lists the regions (TicketEntry objects) of one organisation group, passed in the arguments under
 * "keyOrgListEntryContainer", and lets the user make one of them active. A tap selects the region
 * at once. A long press opens a command dialog, and the chosen command comes back through
 * onDialogResult. A TarifUpdateManager, rebuilt in onResume, runs version checks and downloads and
 * reports back through onUpdateTriggered. Organisation-list downloads report back through
 * onResult. The static Counters.kvpId holds the region id the update manager works on.
 */
package de.norlalin.htd.android.lib;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Vector;

import de.norlalin.htd.android.lib.config.ThemeManager;
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.hsm.JourneyRequestHelper;
import de.norlalin.htd.android.lib.update.TarifUpdateManager;
import de.norlalin.htd.android.lib.update.UpdateListener;
import de.norlalin.htd.android.lib.update.UpdateTrigger;
import de.norlalin.htd.android.lib.util.ConfigManager;
import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.DialogResultCallback;
import de.norlalin.htd.android.lib.util.DownloadListener;
import de.norlalin.htd.android.lib.util.GlobalUtil;
import de.norlalin.htd.android.lib.util.HtdDialog;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.TicketEntry;
import de.norlalin.htd.android.lib.util.TicketGroup;

/**
 * Auswahl der Region aus vorhandenen Daten
 */
public class RegionListFragment extends BaseFragment implements
        OnItemClickListener, OnItemLongClickListener, UpdateListener,
        DialogResultCallback, DownloadListener
{

    private ListView listView = null;
    /**
     * Entries shown in the list. onStart fills it from the argument group, and onResult replaces
     * it with a downloaded organisation list. Positions match adapter rows.
     */
    private ArrayList items = new ArrayList();
    /**
     * Entry from the last long press. It is cleared once the dialog result has been handled.
     */
    private TicketEntry selectedRegion = null;
    /**
     * Compared in onDialogResult so that results from any other dialog are ignored.
     */
    private HtdDialog actionDialog = null;
    /**
     * Group name, used as the action bar title.
     */
    private String orgKey = "";

    /**
     * Created in onResume. selectRegion and the dialog commands call it, so they depend on
     * onResume having run.
     */
    private TarifUpdateManager updateManager = null;

    /**
     * Makes the region the current one. Counters.kvpId is set first because the update
     * trigger and the download both work on that id. With tariff info, the stored JSON is loaded
     * and only a version check is requested. Without it, a full download starts. Theme, drawer,
     * footer and journey state are reset in both cases.
     */
    private void selectRegion( TicketEntry region )
    {
        Counters.kvpId = region.getCount();
        this.updateManager.setTrigger( UpdateTrigger.REGION_CHANGED );
        if ( region.hasInfo() )
        {
            AppController.setUtilHelper( ConfigManager.getInstance(this
                    .getActivity() ) );
            AppController.getUtilHelper( this.getActivity() ).loadFromJson(
                    region.getInfo() );
            GlobalUtil.setActiveKvp( this.getActivity(), region.getCount() );
            this.refreshList();
            this.setActionBarTitle( this.orgKey );
            this.setActivityStatus( "RegionswahlSub", false );
            this.updateManager.requestVersion();

        } else
        {
            // Ohne Tarifinfo wird umgehend ein Daten-Download gestartet
            this.updateManager.startDownload( Counters.kvpId );
        }
        ThemeManager
                .loadColorScheme( RegionListFragment.this.getActivity() );
        ( (HTDActivity)this.getActivity() ).reloadDrawer();
        ( (HTDActivity)this.getActivity() ).highlightFooterButton( R.id.btn_Kaufen );

        JourneyRequestHelper.resetState();
    }

    private void refreshList()
    {
        Log.i( "RegionswahlSub", "finalizeList" );
        // A new adapter is built over the same items list on each call. The clear and addAll in
        // onResult therefore show up once this runs.
        RegionListAdapter adapter = new RegionListAdapter( getActivity(), items,
                R.layout.menu_row );
        RegionListFragment.this.listView.setAdapter( adapter );
        RegionListFragment.this.listView.setOnItemClickListener( this );
        RegionListFragment.this.listView.setOnItemLongClickListener( this );
    }

    @Override
    protected String getLogTag()
    {
        return "RegionswahlSub";
    }

    @Override
    public void onDialogResult( Dialog dlg, int result, int cmdId, String argument )
    {
        // Only the long-press dialog is handled. After any command, including an id matched by no
        // branch, the dialog is dismissed and the selection cleared.
        if ( dlg == this.actionDialog )
        {
            if ( cmdId == R.string.polish_command_delete )
            {
                // Removes the stored tariff for the selected region, then opens
                // RegionSelectFragment.
                TicketDatabaseHelper.getInstance( getActivity() ).deleteTarif(
                        this.selectedRegion.getCount(), false );
                this.refreshList();
                showFragment( new RegionSelectFragment() );
            } else if ( cmdId == R.string.polish_command_select )
            {
                this.selectRegion( this.selectedRegion );
            } else if ( cmdId == R.string.menu_Aktualisieren )
            {
                // Like selectRegion, but it never loads the stored info and always downloads.
                // Completion arrives in onUpdateTriggered.
                Counters.kvpId = this.selectedRegion.getCount();
                this.updateManager.setTrigger( UpdateTrigger.REGION_CHANGED );
                this.updateManager.startDownload( this.selectedRegion.getCount() );
            } else if ( cmdId == R.string.regliste_aktualisieren )
            {
                showFragment( new RegionSelectFragment() );

            }
            this.actionDialog.dismiss();
            this.selectedRegion = null;
        }
    }

    @Override
    public void onUpdateTriggered( UpdateTrigger tgr )
    {
        // Consumes any pending error. On success the activity goes to the home screen; otherwise
        // the error is shown with the timeout text. The trigger argument is not examined.
        String error = ProcessDataHandler.takeErrorMessage();
        if ( error.length() == 0 )
        {
            ( (HTDActivity)this.getActivity() ).navigateTo( R.id.btn_Home );
        } else
        {
            showErrorDialog( error, this.getActivity().getString( R.string.msg_Timeout ) );
        }
    }

    @Override
    public void onResult( String meta )
    {
        Log.i( "RegionswahlSub", "onDataAvailable(" + meta + ")" );
        String error = ProcessDataHandler.takeErrorMessage();
        if ( error.length() == 0 )
        {
            // meta names the process that finished. Only "generic.ListOrganisationProzess" carries
            // an organisation list; any other result just reloads the drawer before the list is
            // redrawn.
            if ( meta.compareTo( "generic.ListOrganisationProzess" ) == 0 )
            {
                // Angeforderte Organisationsliste angekommen
                Vector orgs = ProcessDataHandler.getOrganisations();
                // Three cases by count. Zero shows err_keine_region. One is stored and selected at
                // once. More are stored so the user can choose. In every case items becomes the
                // returned list. With exactly one entry, selectRegion's own refreshList still
                // draws the old items, and the list is redrawn with the new one just below.
                if ( orgs.size() == 0 )
                {
                    // The first argument is a second takeErrorMessage call, made after the first
                    // one already returned an empty message.
                    this.showErrorDialog(
                            ProcessDataHandler.takeErrorMessage(), this
                                    .getActivity().getString(
                                            R.string.err_keine_region ) );
                } else if ( orgs.size() == 1 )
                {
                    // Bei nur einem KVP wird dieser sofort ausgewaehlt
                    TicketDatabaseHelper.getInstance( getActivity() )
                            .updateTarife(
                                    orgs );
                    this.selectRegion( (TicketEntry)orgs.elementAt( 0 ) );
                } else
                {
                    TicketDatabaseHelper.getInstance( getActivity() )
                            .updateTarife(
                                    orgs );
                }
                this.items.clear();
                this.items.addAll( orgs );

            } else
            {

                ( (HTDActivity)this.getActivity() ).reloadDrawer();

            }
            this.refreshList();

        } else
        {
            this.showErrorDialog( error, this.getActivity().getString(
                    R.string.msg_Timeout ) );
        }
        // Runs after success and after error alike.
        this.setActionBarTitle( this.orgKey );
        ( (HTDActivity)this.getActivity() ).highlightFooterButton( R.id.btn_Regionen );

    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
    {
        // alle Menueintraege ohne Berechtigungspruefung
        inflater.inflate( R.menu.main_menu_update, menu );

    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState )
    {
        super.onCreateView( inflater, container, savedInstanceState );
        View layout = inflater.inflate( R.layout.frag_list_filter, container, false );
        this.listView = (ListView)layout.findViewById( R.id.main_listview );
        return layout;
    }

    @Override
    public void onItemClick( AdapterView arg0, View view, int index, long arg3 )
    {
        TicketEntry entry = (TicketEntry)this.items.get( index );
        this.selectRegion( entry );
    }

    @Override
    public boolean onItemLongClick( AdapterView parent, View view, int index,
            long id )
    {
        Object obj = this.items.get( index );
        // A long press on a row that is not a TicketEntry opens nothing, but the event is still
        // consumed because true is returned.
        if ( obj instanceof TicketEntry )
        {
            this.selectedRegion = (TicketEntry)obj;
            int iDlgCmd[];
            int iDlgFlg[];
            // Commands depend on the row. If the row has info and is the current region: update
            // and refresh list. If it has info but is not current: select, update, delete and
            // refresh list. With no info: select and refresh list. So the current region can be
            // neither deleted nor re-selected from here.
            if ( this.selectedRegion.hasInfo() )
            {

                // kvpId holds the id last set by selectRegion or an update command.
                if ( this.selectedRegion.getCount() == Counters.kvpId )
                {
                    iDlgCmd = new int[]
                    {
                            R.string.menu_Aktualisieren,
                            R.string.regliste_aktualisieren
                    };
                    iDlgFlg = new int[]
                    {
                            0, 0
                    };

                } else
                {
                    iDlgCmd = new int[]
                    {
                            R.string.polish_command_select,
                            R.string.menu_Aktualisieren,
                            R.string.polish_command_delete,
                            R.string.regliste_aktualisieren
                    };
                    iDlgFlg = new int[]
                    {
                            0, 0, 0, 0
                    };
                }
            } else
            {
                iDlgCmd = new int[]
                {
                        R.string.polish_command_select, R.string.regliste_aktualisieren
                };
                iDlgFlg = new int[]
                {
                        0, 0, 0
                };
            }
            // This fragment is the callback, so the chosen command arrives in onDialogResult,
            // which checks it against this dialog.
            this.actionDialog = HtdDialog.createContextMenuFromIds(
                    this.getActivity(), iDlgCmd, iDlgFlg, "", this );
            this.actionDialog.show();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // The base class handles the item first. Only if it does not consume it does
        // menu_item_UpdateList open RegionSelectFragment.
        boolean bConsumed = super.onOptionsItemSelected( item );

        if ( !bConsumed )
        {
            if ( item.getItemId() == R.id.menu_item_UpdateList )
            {
                bConsumed = true;
                showFragment( new RegionSelectFragment() );
            }
        }
        return bConsumed;

    }

    @Override
    public void onResume()
    {
        super.onResume();
        this.setActionBarTitle( this.orgKey );
        this.refreshList();
        // A fresh manager with this fragment as listener is built on every resume, after the list
        // has been drawn. The constructor flags are passed on unchanged.
        this.updateManager = new TarifUpdateManager( this.getActivity(),
                this.getActivity().getWindowManager().getDefaultDisplay(),
                null, true, false );
        this.updateManager.addListener( this );

    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Hides locate_tablelayout in the frag_list_filter layout.
        View view = this.findView( R.id.locate_tablelayout );
        view.setVisibility( View.GONE );
        Bundle bundle = this.getArguments();
        // Arguments must contain the group; a missing bundle or key throws here. onStart runs
        // before onResume, so items is filled before refreshList runs there.
        TicketGroup group = (TicketGroup)bundle
                .getSerializable( "keyOrgListEntryContainer" );
        this.orgKey = group.getGroupName();
        this.items.clear();
        this.items.addAll( group.getEntries() );

    }

}
