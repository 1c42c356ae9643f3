/*
 * Shows the service menu as three rows, each with an icon and a title, built from a table of
 * drawable and string resources. On every resume the rows are rebuilt, the adapter is replaced and
 * the hosting activity starts location updates. A tap compares the row title with the
 * night-timetable text; on a match it opens a WebViewFragment with a fixed page. The other rows
 * have no action.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Ansicht der Service-Menueseite
 */
public class ServiceOverviewFragment extends BaseFragment implements
        OnItemClickListener
{

    /**
     * Row maps with "icon" (a drawable id) and "title" (resolved text), in DATA order, so the
     * index in onItemClick matches the row.
     */
    private ArrayList items = new ArrayList();
    private ListView listView = null;

    private void buildItems()
    {
        this.items = new ArrayList();

        // Each pair is {drawable, string resource}. A row added here shows up in the list, but
        // onItemClick needs its own title match to do anything.
        final int[][] DATA = new int[][]
        {
                {
                        R.drawable.icm_doc, R.string.menu_service_nachtfahrplan
                },
                {
                        R.drawable.icm_servicepoint,
                        R.string.menu_service_kundencenter
                },
                {
                        R.drawable.icm_servicepoint,
                        R.string.menu_service_vertriebsstellen
                } };

        for ( int i = 0; i < DATA.length; i++ )
        {
            HashMap entry = new HashMap();
            entry.put( "icon", DATA[i][0] );
            // Stored as resolved text, not as the id. SimpleAdapter binds strings into the
            // TextView, and onItemClick compares by text. The Integer icon is bound to the
            // ImageView as a resource id.
            entry.put( "title", this.getText( DATA[i][1] )
                    .toString() );
            this.items.add( entry );
        }

    }

    private void openWebPage( String sTitle, String url )
    {
        // Each call builds a new fragment, sets the title and URL, and shows it through
        // BaseFragment.showFragment.
        WebViewFragment frag = new WebViewFragment();
        frag.setTitle( sTitle );
        frag.setUrl( url );
        this.showFragment( frag );
    }

    @Override
    protected String getLogTag()
    {
        return "ServiceOverviewFragment";
    }

    @Override
    public void onAttach( Activity activity )
    {
        super.onAttach( activity );
    }

    public View onCreateView( LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState )
    {
        super.onCreateView( inflater, container, savedInstanceState );
        Log.i( "ServiceOverviewFragment", "onCreateView" );
        View layout = inflater.inflate( R.layout.frag_list, container, false );
        this.listView = (ListView)layout.findViewById( R.id.main_listview );
        // The listener is set once here. The adapter is attached later in onResume.
        this.listView.setOnItemClickListener( this );
        return layout;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

    }

    @Override
    public void onItemClick( AdapterView obj, View arg1, int index, long arg3 )
    {
        HashMap entry = (HashMap)this.items.get( index );
        Bundle data;
        data = new Bundle();
        String title = (String)entry.get( "title" );
        // Compared by displayed text, ignoring case. With the current table only the first row
        // matches, so taps on the other two fall through and do nothing.
        if ( title.equalsIgnoreCase( this.getText(
                R.string.menu_service_nachtfahrplan ).toString() ) )
        {
            String nightUrl = "http://www.verkehr.example/nachtverkehr";
            this.openWebPage( this.getString( R.string.menu_service_nachtfahrplan ),
                    nightUrl );
            return;

        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Called on every resume, before the rows are rebuilt.
        this.getHtdActivity().startLocationUpdates();
        Log.i( "ServiceOverviewFragment", "onResume()" );
        this.buildItems();
        SimpleAdapter adapter = new SimpleAdapter( this.getActivity(),
                this.items, R.layout.menu_row, new String[]
                {
                        "title", "icon"
                }, new int[]
                {
                        R.id.txt_title, R.id.img_user
                } );

        this.listView.setAdapter( adapter );

        setActionBarTitle( this
                .getString( R.string.menu_service_title ) );

    }
}
