/*
 * Lets the user pick a region from entries stored by TicketDatabaseHelper, open groups of regions,
 * search the server by text or GPS position, and manage entries through a long-press menu.
 * finalizeList groups and sorts the local entries into items, while server search results arrive
 * in onResult and are shown from allRegions. The fetching flag decides which of the two lists a
 * tapped list position refers to. filterActive decides whether finalizeList reloads items from the
 * database or keeps the current rows. Choosing an entry goes through selectRegion, which uses the
 * TarifUpdateManager created in onResume.
 */
package de.norlalin.htd.android.lib;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import de.norlalin.htd.android.lib.config.ThemeManager;
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.hsm.JourneyRequestHelper;
import de.norlalin.htd.android.lib.adapter.GpsLocationAdapter;
import de.norlalin.htd.android.lib.update.TarifUpdateManager;
import de.norlalin.htd.android.lib.update.UpdateListener;
import de.norlalin.htd.android.lib.update.UpdateTrigger;
import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.ConfigManager;
import de.norlalin.htd.android.lib.util.DialogResultCallback;
import de.norlalin.htd.android.lib.util.DownloadListener;
import de.norlalin.htd.android.lib.util.GlobalUtil;
import de.norlalin.htd.android.lib.util.HtdDialog;
import de.norlalin.htd.android.lib.util.PaymentTaskLauncher;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils2;
import de.norlalin.htd.android.lib.util.TicketEntry;
import de.norlalin.htd.android.lib.util.TicketGroup;
import de.norlalin.htd.ipsi.AssortmentFetchTask;
import de.norlalin.htd.ipsi.RegionListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class RegionSelectFragment extends BaseFragment implements View.OnKeyListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, UpdateListener, DialogResultCallback, DownloadListener, TextWatcher, View.OnClickListener
{
	private static final String LISTREQUEST_PRODZEITEN = "generic.ListOrganisationProzess";
	private ListView listView = null;
	/**
	 * Top-level rows of the local list, holding TicketEntry and TicketGroup objects; list
	 * positions index it while fetching is false.
	 */
	private ArrayList items = new ArrayList();
	/**
	 * Results of the last server search; list positions index this vector while fetching is true.
	 */
	private Vector allRegions = new Vector();
	/**
	 * Shows the search results in the list while fetching is true.
	 */
	private RegionListAdapter backupAdapter = null;
	private RegionListAdapter adapter = null;
	/**
	 * Created in onResume, so selectRegion and onDialogResult need the fragment to have been
	 * resumed first.
	 */
	private TarifUpdateManager updater = null;
	private int lastPosition = -1;
	private int count = 0;
	/**
	 * Entry that was long-pressed; onDialogResult reads it and clears it after every choice in the
	 * options dialog.
	 */
	private TicketEntry selectedRegion = null;
	private HtdDialog optionsDialog = null;
	private ImageButton localizeButton = null;
	private ImageButton searchButton = null;
	private EditText searchField = null;
	/**
	 * When true, finalizeList keeps the current items, such as returned search rows, instead of
	 * reloading them from the database. The search and locate actions set it, and choosing an
	 * entry or asking for the full list clears it.
	 */
	private boolean filterActive = false;
	/**
	 * Package-visible because SearchRunnable reads it and resets it; requestList sets it.
	 */
	boolean fetching = false;
	private SharedPreferences prefs;
	/**
	 * The handler is created on the first text change, and pendingSearch holds the last posted
	 * SearchRunnable so that the next change can cancel it.
	 */
	private Handler handler = null;
	private Runnable pendingSearch = null;

	public RegionSelectFragment()
	{
	}

	/**
	 * Makes the given entry the current region. When hasInfo() is true, it stores the entry's
	 * server address if there is one, marks the entry active, rebuilds the list, goes to the home
	 * screen and asks the updater for the version. Otherwise it starts a download for the entry's
	 * id. In both cases it reloads the theme, the footer highlight and the activity, and resets
	 * the journey state.
	 */
	private void selectRegion(TicketEntry ticketentry)
	{
		// onItemLongClick compares entries against this value to find the current region.
		Counters.kvpId = ticketentry.getCount();
		updater.setTrigger(UpdateTrigger.REGION_CHANGED);
		if (ticketentry.hasInfo())
		{
			AppController.setUtilHelper(ConfigManager.getInstance(getActivity()));
			String s = ticketentry.getServerAddress();
			if (s != null && !s.isEmpty())
				AppController.saveServerUrl(s);
			GlobalUtil.setActiveKvp(getActivity(), ticketentry.getCount());
			refreshList("");
			setActionBarTitle(getString(R.string.menu_Regionswechsel));
			((HTDActivity)getActivity()).cleanupBackstack("Regionswahl", false);
			((HTDActivity)getActivity()).navigateTo(R.id.btn_Home);
			// Clearing fetching leaves search mode, so later taps index items again.
			fetching = false;
			updater.requestVersion();
		}
		else
		{
			updater.startDownload(Counters.kvpId);
			fetching = false;
		}
		ThemeManager.loadColorScheme(getActivity());
		((HTDActivity)getActivity()).highlightFooterButton(R.id.btn_Regionen);
		((HTDActivity)getActivity()).reload();
		JourneyRequestHelper.resetState();
	}

	/**
	 * Opens a group's entries in a RegionListFragment, passing the group serialized in the
	 * arguments under keyOrgListEntryContainer.
	 */
	private void openSubFragment(TicketGroup ticketgroup)
	{
		Log.d(getLogTag(), "openSubFragment 4 " + ticketgroup.getGroupName());
		Bundle bundle = new Bundle();
		bundle.putSerializable("keyOrgListEntryContainer", ticketgroup);
		RegionListFragment orglistsubfragment = new RegionListFragment();
		orglistsubfragment.setArguments(bundle);
		showFragment(orglistsubfragment);
	}

	/**
	 * Builds the shown list from items. Each TicketEntry is added to a TicketGroup for every name
	 * in its getItemsList(), and grouped entries other than the active region leave the top level.
	 * A group with one entry puts that entry back, a larger group becomes one row, and the top
	 * level is then sorted. Example with active id 3: A(3, North), B(5, North) and C(7, South) are
	 * given. B and C are removed, North becomes a group row, and C comes back. The result is A, C
	 * and North.
	 */
	private void finalizeList(String s, Vector vector)
	{
		Log.i("Regionswahl", "finalizeList");
		int activeRegionId = prefs.getInt("ACTIVE_KVP", -1);
		// With a filter active, items already holds the search rows, and reloading would overwrite
		// them.
		if (!filterActive)
		{
			items.clear();
			items.addAll(TicketDatabaseHelper.getInstance(getActivity()).getAllTarife(activeRegionId));
		}
		Map tempMap = new HashMap();
		Iterator<Object> arrayListIterator = items.iterator();
		do
		{
			if (!arrayListIterator.hasNext())
				break;
			Object nextEntry = arrayListIterator.next();
			if (nextEntry instanceof TicketEntry)
			{
				TicketEntry ticketEntry = (TicketEntry) nextEntry;
				ticketEntry.setPosition(activeRegionId);
				// grouped entries of other regions are only shown inside their groups
				boolean remove = false;
				// Entries with an empty raw group string belong to no group and stay top-level as
				// they are.
				if (ticketEntry.getItemsRaw().length() > 0)
				{
					Iterator iterator1 = ticketEntry.getItemsList().iterator();
					while (iterator1.hasNext()) 
					{
						String name = (String) iterator1.next();
						if (tempMap.containsKey(name))
						{
							((TicketGroup) tempMap.get(name)).addEntry(ticketEntry);
						}
						else
						{
							TicketGroup entry = new TicketGroup();
							entry.setGroupId(activeRegionId);
							entry.setGroupName(name);
							entry.addEntry(ticketEntry);
							tempMap.put(name, entry);
						}
						// An entry listed under several names joins each of those groups, but it
						// stays top-level only if it is the active region.
						if (ticketEntry.getCount() != activeRegionId)
							remove = true;
					}
				}

				if (remove)
					arrayListIterator.remove();
			}
			else
			{
				Log.e(getLogTag(), "Das sollte hier eigentlich NICHT möglich sein!");
			}

		} while (true);

		Set set = tempMap.keySet();
		Iterator iterator2 = set.iterator();
		do
		{
			if (!iterator2.hasNext())
				break;
			String groupName = (String) iterator2.next();
			TicketGroup ticketgroup = (TicketGroup) tempMap.get(groupName);
			if (ticketgroup.getEntries().size() == 0)
			{
				Log.e(getLogTag(), "Wie ist das möglich?");
				tempMap.remove(groupName);
			}
			else
			{
				// A one-entry group would only add a level, so its entry is shown directly.
				// contains() avoids a duplicate when the entry stayed top-level as the active
				// region or was already added back from another group.
				if (ticketgroup.getEntries().size() == 1)
				{
					TicketEntry listorgentry = (TicketEntry) ticketgroup.getEntries().get(0);
					if (!items.contains(listorgentry))
						items.add(listorgentry);
					tempMap.remove(ticketgroup);
				}
				else
				{
					items.add(ticketgroup);
				}
			}
		} while (true);

		Iterator iterator3 = set.iterator();
		while (iterator3.hasNext())
		{
			String groupName = (String) iterator3.next();
			TicketGroup ticketgroup = (TicketGroup) tempMap.get(groupName);
			// TreeSet sorts each group's entries by their natural ordering, and copying the result
			// back keeps the group's own list object.
			TreeSet sortedEntries = new TreeSet();
			sortedEntries.addAll(ticketgroup.getEntries());
			ticketgroup.getEntries().clear();
			ticketgroup.getEntries().addAll(sortedEntries);
		}

		// If grouping left nothing but one group, its entries replace it so the user does not have
		// to open it.
		if (items.size() == 1 && (items.get(0) instanceof TicketGroup))
		{
			TicketGroup ticketgroup1 = (TicketGroup) items.get(0);
			items.clear();
			items.addAll(ticketgroup1.getEntries());
		}

		// Sorting through a TreeSet requires that all rows can be compared with one another, and
		// rows that compare equal end up as a single row.
		TreeSet treeset = new TreeSet();
		treeset.addAll(items);
		items.clear();
		items.addAll(treeset);
		adapter = new RegionListAdapter(getActivity(), items, R.layout.stop_row);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
	}

	/**
	 * Searches items in order for a TicketEntry with the same getCount() as the given one. It
	 * returns null when none matches, for example when a search result is not stored locally.
	 */
	private Object findRegion(TicketEntry ticketentry)
	{
		int i = ticketentry.getCount();
		Iterator iterator = items.iterator();
		Object obj;
		do
		{
			if (!iterator.hasNext())
				break;
			obj = iterator.next();
			if ((obj instanceof TicketEntry) && ((TicketEntry)obj).getCount() == i)
				return obj;
		} while (true);
		obj = null;

		
		return obj;
	}

	void refreshList(String s)
	{
		finalizeList(s, (Vector) null);
	}

	/**
	 * Starts a server search for s behind a working dialog and enters search mode; while fetching
	 * is true, onResult treats a list answer as search results and taps index allRegions.
	 */
	final void requestList(String s)
	{
		Dialog d = HtdDialog.createWorkingDialog(getActivity());
		new AssortmentFetchTask(this, d, "generic.ListOrganisationProzess", s).execute(new String[] {"", "inf", null});
		fetching = true;
	}

	@Override
	protected String getLogTag()
	{
		return "Regionswahl";
	}

	/**
	 * Handles the choice made in the long-press options dialog, where resultCode is the string
	 * resource id of the chosen option as built in onItemLongClick. Results from any other dialog
	 * are ignored.
	 */
	@Override
	public void onDialogResult(Dialog dialog, int requestId, int resultCode, String resultData)
	{
		if (dialog == optionsDialog)
		{
			if (resultCode == R.string.polish_command_delete)
			{
				// The stored data of the region is deleted, and the list is rebuilt from the
				// database.
				TicketDatabaseHelper.getInstance(getActivity()).deleteTarif(selectedRegion.getCount(), false);
				refreshList("");
			}
			else if (resultCode == R.string.polish_command_select)
			{
				selectRegion(selectedRegion);
			}
			else if (resultCode == R.string.menu_Aktualisieren)
			{
				// The long-pressed region becomes current, and its download starts even when it
				// was not the active one.
				Counters.kvpId = selectedRegion.getCount();
				updater.setTrigger(UpdateTrigger.REGION_CHANGED);
				updater.startDownload(selectedRegion.getCount());
			}
			else if (resultCode == R.string.regliste_aktualisieren)
			{
				//==> Update Button auf dem Options Dialog
				searchField.setText("");
				// With the filter cleared, the finalizeList that follows the download reloads
				// items from the database.
				filterActive = false;
				String key = "listOrganisations";
				PaymentTaskLauncher.startDownload(
						this, getActivity(),LISTREQUEST_PRODZEITEN, null,
						key, null, null, true, false, true, false);
			}

			// The dialog closes and selectedRegion is cleared after any option, including codes
			// that match no branch.
			optionsDialog.dismiss();
			selectedRegion = null;
			return;
		}
	}

	/**
	 * Reacts to the updater: with no error message it goes to the home screen, and otherwise it
	 * shows the error and rebuilds the list unless a search is running.
	 */
	@Override
	public void onUpdateTriggered(UpdateTrigger updatetrigger)
	{
		String s = ProcessDataHandler.takeErrorMessage();
		if (s.length() == 0)
		{
			((HTDActivity)getActivity()).navigateTo(R.id.btn_Home);
		}
		else
		{
			showErrorDialog(s, getActivity().getString(R.string.msg_Timeout));
			if (!fetching)
				refreshList("");
			setActionBarTitle(getString(R.string.menu_Regionswechsel));
			((HTDActivity)getActivity()).highlightFooterButton(R.id.btn_Regionen);
		}
	}

	/**
	 * Receives the answer to the server request named by s. Outside search mode, a list answer is
	 * stored in the database and replaces items; a single region is selected at once, and an empty
	 * answer shows an error. In search mode the pending tickets become allRegions and are shown.
	 * Any other request reloads the activity.
	 */
	@Override
	public void onResult(String s)
	{
		Log.i("Regionswahl", "onDataAvailable(" + s + ")");
		String errorMessage = ProcessDataHandler.takeErrorMessage();
		Object obj = null;
		if (errorMessage.length() == 0)
		{
			if (s.compareTo("generic.ListOrganisationProzess") == 0)
			{
				if (!fetching)
				{
					obj = ProcessDataHandler.getOrganisations();
					if (((Vector)(obj)).size() == 0)
					{
						showErrorDialog(ProcessDataHandler.takeErrorMessage(), getActivity().getString(R.string.err_keine_region));
					}
					else if (((Vector)(obj)).size() == 1)
					{
						// With exactly one region there is nothing to choose from, so it is stored
						// and selected directly.
						TicketDatabaseHelper.getInstance(getActivity()).updateTarife(((Vector) (obj)));
						TicketEntry listorgentry1 = (TicketEntry) ((Vector) (obj)).get(0);
						selectRegion(listorgentry1);
					}
					else
					{
						TicketDatabaseHelper.getInstance(getActivity()).updateTarife(((Vector) (obj)));
					}
					// finalizeList below reloads from the database unless filterActive is set, in
					// which case these server rows stay.
					items.clear();
					items.addAll(((Vector) (obj)));
				}
				else
				{
					obj = ProcessDataHandler.getPendingTickets();
					allRegions.clear();
					// The adapter gets its own list, while allRegions keeps the same order for the
					// position lookups in onItemClick and onItemLongClick.
					List regionList = new ArrayList();
					regionList.addAll(((Vector<?>) (obj)));
					allRegions.addAll(((Vector) (obj)));
					backupAdapter = new RegionListAdapter(getActivity(), regionList, R.layout.regions_row);
					listView.setAdapter(backupAdapter);
					if (((Vector) (obj)).isEmpty())
						HtdDialog.createDialogFromResources(getActivity(), R.string.noRegionFoundTitle, R.string.noRegionFound,
								0, new DismissDialogClickListener(this), true);
				}
			}
			else
			{
				((HTDActivity)getActivity()).reload();
			}
			// In search mode the search results stay on screen instead of being replaced by the
			// grouped local list.
			if (!fetching)
				finalizeList("", (Vector) (obj));
		}
		else
		{
			showErrorDialog(errorMessage, getActivity().getString(R.string.msg_Timeout));
		}
		setActionBarTitle(getString(R.string.menu_Regionswechsel));
		((HTDActivity)getActivity()).highlightFooterButton(R.id.btn_Regionen);
	}

	/**
	 * Delays the search while the user types. Each change cancels the search posted before it and
	 * posts a new one 600 ms later, so only text left alone for 600 ms reaches SearchRunnable.
	 * Typing three letters quickly posts three runnables, but only the last one runs.
	 */
	@Override
	public void afterTextChanged(Editable editable)
	{
		// The text is trimmed, so leading or trailing spaces do not count toward the
		// three-character threshold of SearchRunnable.
		String s = editable.toString().trim();
		if (handler == null)
		{
			handler = new Handler();
		}
		else if (pendingSearch != null)
		{
			handler.removeCallbacks(pendingSearch);
		}
		pendingSearch = new SearchRunnable(this, s);
		handler.postDelayed(pendingSearch, 600L);
	}

	@Override
	public void beforeTextChanged(CharSequence charsequence, int i, int j, int k)
	{
	}

	/**
	 * Builds a query string for the locate and search buttons; s stays null when no request should
	 * be sent, as when GPS is inactive.
	 */
	@Override
	public void onClick(View view)
	{
		String s = null;
		if (view == localizeButton)
		{
			if (((HTDActivity)getActivity()).isGpsActive())
			{
				Location location = ((HTDActivity)getActivity()).getLastLocation();
				// Example: longitude 8.4 and latitude 49.0 give
				// <gps><longitude>8.4</longitude><latitude>49.0</latitude></gps>. Without a last
				// known location, an empty query is sent.
				if (location != null)
					s = new StringBuilder("<gps><longitude>").append(location.getLongitude())
							.append("</longitude><latitude>").append(location.getLatitude()).append("</latitude></gps>")
							.toString();
				else
					s = "";
				searchField.setText("");
				filterActive = true;
			}
			else if (!GpsLocationAdapter.hasPermission(getContext(), "android.permission.ACCESS_FINE_LOCATION"))
			{
				// Two different error texts separate a missing location permission from GPS that
				// is off while the permission is granted.
				showErrorDialog(getString(R.string.err_no_loc_permission), "GPS nicht verfügbar");
			}
			else
			{
				showErrorDialog(getString(R.string.err_no_loc), "GPS nicht verfügbar");
			}
		}
		else if (view == searchButton)
		{
			// An empty field searches for everything, so empty text becomes <search>*</search>.
			if (searchField.getText().toString().length() > 0)
				s = searchField.getText().toString();
			else
				s = "*";
			s = "<search>" + s + "</search>";
			filterActive = true;
		}
		// Both buttons send the same list request, and filterActive makes the later finalizeList
		// keep the rows it returns.
		if (s != null)
		{
			String key = "listOrganisations";
			PaymentTaskLauncher.startDownload(this, getActivity(),LISTREQUEST_PRODZEITEN, s, key, null, null, true, false, true, false);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuinflater)
	{
		menuinflater.inflate(R.menu.main_menu_update, menu);
	}

	/**
	 * Inflates the filter layout and wires the search field, both buttons and the list to this
	 * fragment; listView has to be set here, because onResume, which runs later, calls
	 * finalizeList.
	 */
	@Override
	public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
	{
		super.onCreateView(layoutinflater, viewgroup, bundle);
		View view = layoutinflater.inflate(R.layout.frag_list_filter, viewgroup, false);
		// finalizeList reads ACTIVE_KVP from these preferences.
		prefs = GlobalUtil.getHtdPreferences(getActivity());

		searchField = (EditText) view.findViewById(R.id.frag_list_edittext);
		searchField.setOnKeyListener(this);
		searchField.addTextChangedListener(this);
		localizeButton = (ImageButton) view.findViewById(R.id.btnLocalizeOrt);
		localizeButton.setVisibility(View.VISIBLE);
		localizeButton.setOnClickListener(this);
		searchButton = (ImageButton) view.findViewById(R.id.btn_suche);
		searchButton.setVisibility(View.VISIBLE);
		searchButton.setOnClickListener(this);
		listView = (ListView) view.findViewById(R.id.main_listview);
		return view;
	}

	/**
	 * Acts on a tapped row: an entry is selected, and a group opens in a sub-fragment.
	 */
	@Override
	public void onItemClick(AdapterView adapterview, View view, int i, long l)
	{
		Object obj = null;
		if (!fetching)
		{
			obj = items.get(i);
		}
		else
		{
			// In search mode the position indexes allRegions. items is reloaded from the database
			// with that region as active, and the stored entry with the same id is looked up. A
			// result that is not stored locally yields null, and the tap does nothing.
			int activeRegionId = ((TicketEntry) allRegions.get(i)).getCount();
			items.clear();
			items.addAll(TicketDatabaseHelper.getInstance(getActivity()).getAllTarife(activeRegionId));
			obj = findRegion((TicketEntry) allRegions.get(i));
			lastPosition = i;
		}
		if (obj != null)
			if (obj instanceof TicketEntry)
			{
				selectRegion((TicketEntry) obj);
				searchField.setText("");
				// Choosing a region clears the search, so the next rebuild reads the database
				// again.
				filterActive = false;
			}
			else if (obj instanceof TicketGroup)
			{
				openSubFragment((TicketGroup) obj);
			}
	}

	/**
	 * Shows options for a long-pressed entry, while groups get no menu. With hasInfo() true, the
	 * current region (Counters.kvpId) offers refresh and list update, and any other entry also
	 * offers select and delete. Without it, the entry offers select and list update. Returning
	 * true consumes the press, so no item click follows.
	 */
	@Override
	public boolean onItemLongClick(AdapterView adapterview, View view, int i, long l)
	{
		// While search results are on screen, positions index allRegions instead of items.
		Object obj = fetching ? allRegions.get(i) : items.get(i);
		if (obj instanceof TicketEntry)
		{
			int[] items;
			int[] submenus;
			selectedRegion = (TicketEntry) obj;
			if (selectedRegion.hasInfo())
			{
				if (selectedRegion.getCount() == Counters.kvpId)
				{
					items = new int[] {R.string.menu_Aktualisieren,R.string.regliste_aktualisieren};
					submenus = new int[] {0, 0};
				}
				else
				{
					items = new int[] {R.string.polish_command_select, R.string.menu_Aktualisieren,R.string.polish_command_delete,R.string.regliste_aktualisieren};
					submenus = new int[] {0, 0, 0, 0};
				}
			}
			else
			{
				items = new int[] {R.string.polish_command_select, R.string.regliste_aktualisieren};
				submenus = new int[] {0, 0, 0};
			}
			optionsDialog = HtdDialog.createContextMenuFromIds(getActivity(), items, submenus, "", this);
			optionsDialog.show();
		}
		return true;
	}

	/**
	 * Enter in the search field sends the same <search> request as the search button.
	 */
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent keyevent)
	{
		if (view == searchField)
		{
			StringUtils2.checkInput(searchField.getText().toString());
			// Only ACTION_UP is handled, so each key press is handled once.
			if (keyevent.getAction() == KeyEvent.ACTION_UP)
			{
				if (keyCode == KeyEvent.KEYCODE_ENTER)
				{//KEYCODE_ENTER
					String s;
					if (searchField.getText().toString().length() > 0)
						s = searchField.getText().toString();
					else
						s = "*";
					filterActive = true;
					String key = "listOrganisations";
					PaymentTaskLauncher.startDownload(this, getActivity(), LISTREQUEST_PRODZEITEN,
							new StringBuilder("<search>").append(s).append("</search>").toString(), key, null, null, true,
							false, true, false);
				}
				// every key-up on the search field is consumed
				return true;
			}
		}
		// Key events on other views are left to default handling.
		return false;
	}

	/**
	 * Handles the update-list item only when the base class did not consume it. It clears the
	 * search, removes empty stored entries and downloads the full list again.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem)
	{
		boolean flag = super.onOptionsItemSelected(menuitem);
		if (!flag && menuitem.getItemId() == R.id.menu_item_UpdateList)
		{
			searchField.setText("");
			filterActive = false;
			TicketDatabaseHelper.getInstance(getActivity()).deleteEmptyTarife();
			String s = "listOrganisations";
			PaymentTaskLauncher.startDownload(this, getActivity(), "generic.ListOrganisationProzess", null, s, null, null,
					true, false, true, false);
			return true;
		}
		else
		{
			return flag;
		}
	}

	/**
	 * Creates a fresh updater with this fragment as listener and reloads items from the database
	 * for the active region. When nothing is stored, it also downloads the list. refreshList then
	 * builds the display from the stored entries.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		updater = new TarifUpdateManager(getActivity(), getActivity().getWindowManager().getDefaultDisplay(), null, true,
				false);
		updater.addListener(this);
		int j = GlobalUtil.getHtdPreferences(getActivity()).getInt("ACTIVE_KVP", -1);
		items.clear();
		items.addAll(TicketDatabaseHelper.getInstance(getActivity()).getAllTarife(j));
		if (items.size() == 0)
		{
			String s = "listOrganisations";
			PaymentTaskLauncher.startDownload(this, getActivity(), "generic.ListOrganisationProzess", null, s, null, null,
					true, false, true, false);
		}
		setActionBarTitle(getString(R.string.menu_Regionswechsel));
		refreshList(searchField.getText().toString());
	}

	@Override
	public void onTextChanged(CharSequence charsequence, int i, int j, int k)
	{
	}
}
