/*
 * Lists the disruption messages stored for the active KVP id, read from preferences. On activity
 * creation it starts a download for that id and fills the list from the local database straight
 * away. When the download reports back through onResult, the list is rebuilt from the database.
 * Rows match the items list by position, and each row keeps its Message under "stoer_obj". With no
 * messages, the list shows the base menu items instead and taps are ignored. Tapping a message
 * opens DisruptionWebFragment if the message has a category or description; otherwise an info is
 * shown.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import de.norlalin.htd.android.lib.ausk.Message;
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.DownloadListener;
import de.norlalin.htd.android.lib.util.GlobalUtil;
import de.norlalin.htd.android.lib.util.PaymentTaskLauncher;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils2;

public class DisruptionFragment3 extends BaseFragment implements
        OnItemClickListener, DownloadListener
{
    /**
     * Row maps with "datetime", "text" and "stoer_obj". loadItems replaces the whole list.
     * onItemClick relies on positions here matching the adapter rows.
     */
    ArrayList items = new ArrayList();
    ListView listView = null;

    private void loadItems()
    {
        this.items = new ArrayList();
        // -1 stands for no stored KVP and is passed to the query unchanged.
        int activeKvp = GlobalUtil.getHtdPreferences( this.getActivity() ).getInt(
                "ACTIVE_KVP", -1 );
        // Alle Stoerungen des aktiven KVP in Liste auflisten
        Collection stoerungen = TicketDatabaseHelper.getInstance( getActivity() )
                .getStoerungen(
                        activeKvp );
        Iterator iter = stoerungen.iterator();
        while ( iter.hasNext() )
        {
            // Each element is cast to Message, so getStoerungen must hold only Message objects or
            // a ClassCastException follows.
            Message message = (Message)iter.next();

            String text = DateUtil.formatDateTime( message.getTimestamp() );
            HashMap map = new HashMap();
            map.put( "datetime", text );
            map.put( "text", message.getTitle() );
            map.put( "stoer_obj", message );
            this.items.add( map );
        }

    }

    private void refreshView()
    {
        this.loadItems();
        // Empty case: the fallback uses menuItems and initMenuItems from BaseFragment and shows
        // only their titles. initialized is true only while this fallback is displayed.
        if ( this.items.size() == 0 )
        {

            this.initMenuItems();
            this.initialized = true;

            SimpleAdapter aadapter = new SimpleAdapter( this.getActivity(),
                    this.menuItems,
                    R.layout.menu_row_text_only,
                    new String[]
                    {
                        "title"
                    },
                    new int[]
                    {
                        R.id.txt_title
                    } );
            this.listView.setAdapter( aadapter );
            // The listener is removed because onItemClick indexes items, which is empty in this
            // branch.
            this.listView.setOnItemClickListener( null );

        } else
        {

            SimpleAdapter adapter = new SimpleAdapter(
                    this.getActivity(),
                    this.items, R.layout.stoermeld_listitem, new String[]
                    {
                            "datetime", "text"
                    }, new int[]
                    {
                            R.id.text1,
                            R.id.text_stoermeld
                    } );
            this.initialized = false;
            this.listView.setAdapter( adapter );
            this.listView.setOnItemClickListener( this );
        }

    }

    protected String getLogTag()
    {
        return "StoerungsMeldungen";
    }

    public void onResult( String meta )
    {
        // Fehler-Meldung vorhanden
        String errMsg = ProcessDataHandler.takeErrorMessage();
        // errMsg must not be null because length() is called on it. An error takes precedence, and
        // the list is not refreshed then. The same text is passed as both dialog arguments.
        if ( errMsg.length() != 0 )
        {
            super.showErrorDialog( errMsg, errMsg );
        } else if ( this.getActivity() != null )
        {
            this.refreshView();
        }

    }

    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );

        int activeKvp = GlobalUtil.getHtdPreferences( this.getActivity() ).getInt(
                "ACTIVE_KVP", -1 );

        // A progress display is requested only when no disruptions are cached for this KVP yet.
        // With cached rows, the download runs quietly behind the list that is already shown.
        boolean bWithProgress = TicketDatabaseHelper.getInstance(
                this.getActivity() )
                .getStoerungen(
                        activeKvp )
                .size() == 0;

        // For KVP 7 the body is <downloadStoerungsmeldung kvpId="7"/>. With no active KVP it
        // carries kvpId="-1".
        String postData = "<downloadStoerungsmeldung " + "kvpId=\""
                + activeKvp + "\"/>";
        PaymentTaskLauncher.startDownload( this, getActivity(),
                "generic.DownloadProzess", postData, null, null, null,
                bWithProgress, false, true, false );

        // Shows cached data right away. The list is rebuilt again in onResult once the download
        // finishes.
        this.refreshView();

    }

    public View onCreateView( LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState )
    {
        super.onCreateView( inflater, container, savedInstanceState );
        View layout = inflater.inflate( R.layout.frag_list, container, false );
        // onActivityCreated runs after this, so listView is already set when refreshView first
        // uses it.
        this.listView = ( ListView )layout.findViewById( R.id.main_listview );
        return layout;
    }

    public void onItemClick( AdapterView obj, View arg1, int index, long arg3 )
    {
        HashMap entry = ( HashMap )this.items.get( index );
        Message info = ( Message )entry.get( "stoer_obj" );

        // Either field is enough. DisruptionWebFragment loads the description as a URL if it is
        // non-empty, otherwise the category as HTML.
        if ( StringUtils2.isNotEmpty( info.getCategory() )
                || StringUtils2.isNotEmpty( info.getDescription() ) )
        {
            DisruptionWebFragment frag = new DisruptionWebFragment( info );
            frag.setTitle( this.getResources().getString(
                    R.string.lbl_Stoerungsmeldung ) );
            this.showFragment( frag );
        } else
        {
            this.showInfo( info.getTitle(), false );
        }
    }

    public void onResume()
    {
        super.onResume();
        this.setActionBarTitle( this.getString( R.string.menu_Stoerungen ) );
    }
}
