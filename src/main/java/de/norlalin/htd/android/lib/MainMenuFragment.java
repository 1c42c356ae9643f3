/*
 * Shows the main menu as an embedded list and routes taps through DrawerItemClickListener without
 * a drawer. onCreateView inflates the list. onActivityCreated, which runs after it, fills the list
 * from MenuBuilder.getMainMenu and gives the listener that same list, so click positions line up
 * with the rows.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;

import de.norlalin.htd.android.lib.util.MenuBuilder;

public class MainMenuFragment extends BaseFragment
{
	private ListView listView;

	@Override
	protected String getLogTag()
	{
		return "MainMenu";
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Filling the list needs both the activity and the view created in onCreateView.
		if (getActivity() != null && listView != null)
		{
			ArrayList listData = MenuBuilder.getMainMenu(getHtdActivity());
			SimpleAdapter adapter = new SimpleAdapter(getActivity(), listData, R.layout.menu_row, new String[] { "title", "icon" }, new int[] { R.id.txt_title, R.id.img_user });
			listView.setAdapter(adapter);
			// Null drawer arguments make the listener skip its drawer-closing step.
			listView.setOnItemClickListener(new DrawerItemClickListener(getHtdActivity(), listData, null, null));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.frag_list, container, false);
		// The last two arguments ensure LayoutParams are inflated
		// properly.
		listView = (ListView) view.findViewById(R.id.main_listview);

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		setActivityStatus("MainMenu",false);
		setActionBarTitle(getString(R.string.title_HT));
	}
}
