/*
 * Shows a fixed list of help entries and opens the chosen one as a web page in a WebViewFragment.
 * onCreateView finds the active KVP id from preferences, falling back to the database config value
 * "pkvp". It loads per-KVP contact links from an asset properties file and derives baseUrl and
 * agbBaseUrl from that KVP's registration URL. onResume rebuilds the rows and adapter. onItemClick
 * matches the tapped title against the localized strings and builds the URL from those fields.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.KvpRecord;
import de.norlalin.htd.android.lib.util.Counters;

public class HelpFragment extends BaseFragment implements AdapterView.OnItemClickListener
{
	/**
	 * Rows are HashMaps holding "icon" (drawable id) and "title" (localized text); they are
	 * rebuilt on every onResume.
	 */
	private ArrayList menuItems2 = new ArrayList();
	private ListView listView = null;
	private String baseUrl = "";
	private String agbBaseUrl = "";
	/**
	 * Keyed by KVP id as a string, valued by contact URL; stays empty if the asset cannot be read.
	 */
	private Properties supportLinks = new Properties();

	@SuppressWarnings("unchecked")
	private void buildMenuItems()
	{
		menuItems2 = new ArrayList();
		// Each pair is {icon drawable, title string}; the array order is the display order.
		int icons[][] = { { R.drawable.ic_hilfe, R.string.menu_FAQ }, { R.drawable.ic_phone, R.string.menu_Kontakt }, { R.drawable.ic_paragraph, R.string.menu_AGB }, { R.drawable.ic_doc, R.string.menu_DS }, { R.drawable.ic_doc, R.string.menu_Impressum } };

		for (int icon[] : icons)
		{
			HashMap hMap = new HashMap();
			hMap.put("icon", icon[0]);
			hMap.put("title", getText(icon[1]).toString());
			menuItems2.add(hMap);
		}

	}

	@Override
	protected String getLogTag()
	{
		return "Hilfe";
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		setActionBarTitle(getString(R.string.menu_Hilfe));

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		Log.i("Hilfe", "onCreateView - used to read data from DB");

		View view = inflater.inflate(R.layout.frag_list, container, false);
		// The last two arguments ensure LayoutParams are inflated
		// properly.
		listView = (ListView) view.findViewById(R.id.main_listview);
		listView.setOnItemClickListener(this);

		// 0 means no active KVP was stored; the config value "pkvp" is then used, and parseInt
		// throws NumberFormatException if that value is not a number.
		int activeKVP = 0;
		try
		{
			SharedPreferences pref = getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE);
			activeKVP = pref.getInt("ACTIVE_KVP", 0);
		}
		catch (NumberFormatException nfe)
		{
		}

		if (activeKVP == 0)
			activeKVP = Integer.parseInt(TicketDatabaseHelper.getInstance(getActivity()).getConfigValue("pkvp"));

		// Properties aus Konfigurationsdocument laden
		try
		{
			AssetManager am = getActivity().getAssets();
			InputStream is = am.open("support_links.properties");
			// A read failure is only printed; supportLinks then stays empty and the contact entry
			// falls back to the region page.
			supportLinks.load(is);
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}

		KvpRecord kvp = TicketDatabaseHelper.getInstance(getActivity()).getTarif(activeKVP);
		if (kvp != null && kvp.getRegUrl() != null)
		{
			String site = kvp.getRegUrl();
			// Keeps everything up to and including "/x/" and appends the KVP id, e.g.
			// ".../x/register.flow" with id 42 becomes ".../x/42", while agbBaseUrl becomes
			// ".../x/".
			baseUrl = site.substring(0, site.indexOf("/x/") + 3) + activeKVP;
			agbBaseUrl = site.replace("register.flow", "");
		}
		else
		{
			// onItemClick compares baseUrl against this exact string to tell that no
			// region-specific pages are available.
			baseUrl = "https://mobile-fares.example/";
			agbBaseUrl = "https://mobile-fares.example/";
		}

		return view;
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
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		// Rows are identified by their displayed title, so the comparisons below depend on the
		// same localized strings used in buildMenuItems.
		String title = (String) ((HashMap) menuItems2.get(position)).get("title");
		String url = "";
		String lang = Locale.getDefault().getLanguage();
		// E.g. baseUrl ".../x/42" and language "de" give ".../x/42/de/".
		String link = baseUrl + "/" + lang + "/";
		boolean isFaq = false;

		if (title.compareTo(getText(R.string.menu_FAQ).toString()) == 0)
		{
			isFaq = true;
			url = "https://mobile-fares.example/faq/";
		}
		else if (title.compareTo(getText(R.string.menu_Kontakt).toString()) == 0)
		{
			// A per-KVP link from the properties wins; the lookup key is Counters.kvpId, not the
			// preference value read in onCreateView.
			if ((url = (String) supportLinks.get("" + Counters.kvpId)) == null)
			{
				url = link + "kontakt.html";
			}
		}
		else if (title.compareTo(getText(R.string.menu_Impressum).toString()) == 0)
		{
			url = "https://mobile-fares.example/impressum/";
		}
		else if (title.compareTo(getText(R.string.menu_DS).toString()) == 0)
		{
			// One specific KVP id gets a fixed privacy page; others use the region page unless
			// baseUrl is the fallback.
			if (Counters.kvpId == 6013)
			{
				url = "https://transit-operator.example/datenschutz";
			}
			else
			{
				if (baseUrl.equals("https://mobile-fares.example/"))
				{
					url = "https://mobile-fares.example/";
				}
				else
				{
					url = link + "datenschutz.html";
				}
			}
		}
		else if (title.compareTo(getText(R.string.menu_AGB).toString()) == 0)
		{
			if (baseUrl.equals("https://mobile-fares.example/"))
			{
				url = "https://mobile-fares.example/";
			}
			else
			{
				url = agbBaseUrl + "agb.html";
			}
		}

		// url stays empty if the title matched none of the entries.
		Log.i("Hilfe", "Öffne URL " + url);
		WebViewFragment fragment = new WebViewFragment();
		fragment.setTitle(title);
		fragment.setUrl(url);
		// Only the FAQ page is opened with host notification enabled.
		fragment.setHostNotify(isFaq);

		showFragment(fragment);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onResume()
	{
		super.onResume();
		Log.i("Hilfe", "onResume()");
		// listView was assigned in onCreateView, which runs before onResume, so the new adapter
		// can be attached here.
		buildMenuItems();
		SimpleAdapter adapter = new SimpleAdapter(getActivity(), menuItems2, R.layout.menu_row_text_only, new String[] { "title" }, new int[] { R.id.txt_title });
		listView.setAdapter(adapter);
	}
}
