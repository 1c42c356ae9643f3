/*
 * Lists the favorites stored by TicketDatabaseHelper and acts on them. A tap dispatches on the
 * favorite's type. Types 2 and 4 restore a search or a stop into JourneyRequestHelper and switch
 * to tab 14 or 22. Type 1 sets pendingAction and asks FavoriteDetailDialog to change region, and
 * the work finishes in the next reload call. That call deserializes the favorite into
 * AppController's selection and either opens ParamSelector or deletes a favorite whose data no
 * longer matches. A long press opens a type-specific context menu whose choice returns through
 * onDialogResult. selectedItem carries the chosen favorite across these calls.
 */
package de.norlalin.htd.android.lib;

import android.Manifest;
import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.adapter.GpsLocationAdapter;
import de.norlalin.htd.android.lib.config.ThemeManager;
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.LocationRecord;
import de.norlalin.htd.android.lib.dbobj.TicketProduct;
import de.norlalin.htd.android.lib.hsm.JourneyRequestHelper;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.util.DialogResultCallback;
import de.norlalin.htd.android.lib.util.FavoriteDetailDialog;
import de.norlalin.htd.android.lib.util.HtdDialog;
import de.norlalin.htd.android.lib.util.Reloadable;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;

public class FavoritesFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, DialogResultCallback, Reloadable {

	private ListView listView = null;
	private List favorites = null;
	/**
	 * One context menu per favorite type. onDialogResult compares the sender against these fields
	 * to know which menu answered.
	 */
	private HtdDialog ticketDialog = null;
	private HtdDialog connectionDialog = null;
	private HtdDialog stopDialog = null;
	private TicketProduct selectedItem = null;
	/**
	 * 0 means nothing is pending, and 1 means a ticket favorite should be opened on the next
	 * reload. reload always resets it to 0.
	 */
	private int pendingAction = 0;

	/**
	 * Changes the region to the favorite's KVP id.
	 */
	private void openFavorite(TicketProduct selItem) {
		(new FavoriteDetailDialog(getActivity(), getActivity(), this)).changeRegion(selItem.getIdKvp());
	}

	private void refreshList() {

		favorites = (List) TicketDatabaseHelper.getInstance(getActivity()).getFavoriten();

		// With no favorites, a placeholder row is shown and the click listeners are removed, so
		// tapping it never indexes into the empty list.
		if (favorites.size() == 0) {
			initMenuItems();

			SimpleAdapter adapter = new SimpleAdapter(getActivity(), menuItems, R.layout.menu_row_text_only,
					new String[] {
							"title" }, new int[] { R.id.txt_title });

			listView.setAdapter(adapter);

			listView.setFocusable(false);
			listView.setOnItemClickListener(null);
			listView.setOnItemLongClickListener(null);
		} else {

			// The adapter gets the same list, so click positions map directly to favorites
			// indexes.
			FavoritesAdapter favAdapter = new FavoritesAdapter(
					getActivity(),
					favorites,
					R.layout.favoriten_listitem);

			listView.setAdapter(favAdapter);
			listView.setOnItemClickListener(this);
			listView.setOnItemLongClickListener(this);

		}

	}

	@Override
	protected String getLogTag() {
		return "Favoriten";
	}

	@Override
	public void onDialogResult(final Dialog sender, final int index, final int result, final String resultText) {
		// Delete and move are checked before the sender, because every menu type can contain them.
		// Each one rebuilds the list and clears selectedItem.
		if (result == R.string.polish_command_delete) {
			TicketDatabaseHelper.getInstance(getActivity()).removeFavorit(selectedItem);
			refreshList();
			selectedItem = null;
		} else if (result == R.string.lbl_nach_oben) {
			TicketDatabaseHelper.getInstance(getActivity()).insertFavoritSorted(selectedItem);
			refreshList();
			selectedItem = null;
		} else if (result == R.string.lbl_nach_unten) {
			TicketDatabaseHelper.getInstance(getActivity()).insertFavoritAfter(selectedItem);
			refreshList();
			selectedItem = null;
		} else if (sender == ticketDialog) {
			if (result == R.string.polish_command_select) {
				pendingAction = 1;
				openFavorite(selectedItem);
			}
		} else if (sender == connectionDialog) {
			openFavorite(selectedItem);
			JourneyRequestHelper.restoreSearchFromFavorite(selectedItem);
			if (result == R.string.sel_gespeichertes_erg) {
				// the stored connections are kept
			} else if (result == R.string.sel_aktueller_ort) {
				JourneyRequestHelper.restoreSearchFromFavorite(selectedItem);
				if (((HTDActivity) getActivity()).isGpsActive()) {
					Location location = ((HTDActivity) getActivity()).getLastLocation();
					if (location == null) {
						showErrorDialog(getString(R.string.err_no_gps), "GPS nicht verfügbar");
					} else {
						// Uses the start's pv value, or the destination's when the start's is 0.
						int pv = JourneyRequestHelper.getStart().getPv();
						if (pv == 0) {
							pv = JourneyRequestHelper.getDestination().getPv();
						}
						LocationRecord lc = new LocationRecord(location, pv);
						// The start is replaced by the GPS position when its name equals the
						// current-location text. Otherwise the destination is replaced.
						if (JourneyRequestHelper.getStart().getName().compareTo(getActivity().getString(R.string.aktueller_Ort)) == 0) {
							JourneyRequestHelper.setStart(lc);
						} else {
							JourneyRequestHelper.setDestination(lc);
						}
						// Sets the time to now and drops stored connections, so the tab searches
						// again from the new position.
						JourneyRequestHelper.setDateTime(Calendar.getInstance());
						JourneyRequestHelper.clearConnections();
					}
				} else {
					// Tells a missing location permission apart from location being unavailable,
					// and shows a different message for each.
					if (GpsLocationAdapter.hasPermission(getHtdActivity(),
							Manifest.permission.ACCESS_FINE_LOCATION) == false) {

						showErrorDialog(getString(R.string.err_no_loc_permission),
								"GPS nicht verfügbar");

					} else {
						showErrorDialog(getString(R.string.err_no_loc), "GPS nicht verfügbar");
					}
				}

			} else {
				if (result == R.string.sel_aktualisieren) {
					// nothing special to be done
				} else if (result == R.string.sel_aktuelle_zeit) {
					JourneyRequestHelper.setDateTime(Calendar.getInstance());
				}

				JourneyRequestHelper.clearConnections();
			}

			super.showFragment(JourneyRequestHelper.getTabFragment(14));
			selectedItem = null;

		} else if (sender == stopDialog) {
			openFavorite(selectedItem);
			JourneyRequestHelper.restoreStationFromFavorite(selectedItem);
			super.showFragment(JourneyRequestHelper.getTabFragment(22));
			selectedItem = null;
		}

		// Runs for every result, whichever branch was taken.
		sender.dismiss();
	}

	@Override
	public void reload() {
		Log.e("Favoriten", "onHtdRegionChanged");
		((HTDActivity) getActivity()).highlightFooterButton(R.id.btn_Favoriten);
		setActionBarTitle(getString(R.string.menu_Favoriten));
		ThemeManager.loadColorScheme(getActivity());
		((HTDActivity) getActivity()).reloadDrawer();

		JourneyRequestHelper.resetState();
		switch (pendingAction) {
			case 1: {
				// check if the tariff version of the favorite still matches
				if (AppController.getSelection().deserialize(selectedItem.getXmlData()) == 0) {
					// Passes the selection's categories and its serialized form to ParamSelector
					// so it can continue choosing parameters.
					Bundle bundle = new Bundle();
					bundle.putIntArray("nextParams", AppController.getSelection().getCategories());
					bundle.putString("currTicket", AppController.getSelection().serialize());

					super.showFragment(ParamSelector.fromArguments(bundle, null));

				} else {
					// Otherwise a hint dialog is shown and the favorite is deleted from the
					// database.
					HtdDialog.createDialogFromResources(
							getActivity(),
							R.string.title_Hinweis,
							R.string.err_favorit_alte_tarifversion,
							R.string.polish_command_ok, new FavoritesDismissListener(this), false);
					TicketDatabaseHelper.getInstance(
							getActivity())
							.removeFavorit(this.selectedItem);

				}
			}
				break;
		}

		// Cleared so that a later reload does not repeat the action.
		pendingAction = 0;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Called for the logging and screen-view report in BaseFragment, and its return value is
		// ignored.
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.frag_list, container, false);

		listView = (ListView) view.findViewById(R.id.main_listview);

		return view;

	}

	@Override
	public void onItemClick(AdapterView v, View view, int pos, long id) {

		selectedItem = (TicketProduct) favorites.get(pos);

		BaseFragment frag = null;

		// Type 1 keeps selectedItem because reload still needs it. Types 2 and 4 use it right away
		// and clear it.
		switch (selectedItem.getType()) {
			case 1:
				pendingAction = 1;
				openFavorite(selectedItem);
				break;
			case 2:
				frag = null;
				openFavorite(selectedItem);
				JourneyRequestHelper.restoreSearchFromFavorite(selectedItem);
				frag = JourneyRequestHelper.getTabFragment(14);
				selectedItem = null;
				break;
			case 4:
				frag = null;
				openFavorite(selectedItem);
				JourneyRequestHelper.restoreStationFromFavorite(selectedItem);
				// A stop favorite opens with the current time and live data switched on.
				JourneyRequestHelper.setDateTime(Calendar.getInstance());
				JourneyRequestHelper.setLiveData(true);
				frag = JourneyRequestHelper.getTabFragment(22);
				selectedItem = null;

				break;
			default:
				frag = null;
				selectedItem = null;
				break;
		}

		if (frag != null) {

			super.showFragment(frag);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView adapter, View v, int position, long id) {

		selectedItem = (TicketProduct) favorites.get(position);
		// Parallel lists of menu labels and values. Every value is 0.
		Vector labels = new Vector();
		Vector values = new Vector();

		switch (selectedItem.getType()) {
			case 1:
				labels.add(R.string.polish_command_select);
				values.add(0);
				break;
			case 2:

				labels.add(R.string.sel_gespeichertes_erg);
				labels.add(R.string.sel_aktuelle_zeit);
				values.add(0);
				values.add(0);

				// Restored here only to learn whether an endpoint is the current location, which
				// adds the "current location" choice. This changes JourneyRequestHelper state
				// before the user picks.
				JourneyRequestHelper.restoreSearchFromFavorite(selectedItem);
				if (JourneyRequestHelper.getStart().isCurrentLocation() ||
						JourneyRequestHelper.getDestination().isCurrentLocation()) {
					labels.add(R.string.sel_aktueller_ort);
					values.add(0);
				}
				break;

			case 4:
				labels.add(R.string.polish_command_select);
				values.add(0);
				break;
		}

		// "Up" is offered unless the item is first, and "down" unless it is last. With 3 items,
		// position 0 gets only down, position 1 gets both, and position 2 gets only up. A single
		// favorite gets neither.
		if (position != 0 && favorites.size() > 1) {
			labels.add(R.string.lbl_nach_oben);
			values.add(0);
		}

		if (position != favorites.size() - 1) {
			labels.add(R.string.lbl_nach_unten);
			values.add(0);
		}

		labels.add(R.string.polish_command_delete);
		values.add(0);

		// The dialog is stored per type so its result can be matched in onDialogResult. Any other
		// type shows no menu.
		switch (selectedItem.getType()) {
			case 1:
				ticketDialog = HtdDialog.createContextMenuFromVectors(
						getActivity(), labels, values, "", this);
				ticketDialog.show();
				break;
			case 2:
				connectionDialog = HtdDialog.createContextMenuFromVectors(
						getActivity(), labels, values, "", this);
				connectionDialog.show();
				break;
			case 4:
				stopDialog = HtdDialog.createContextMenuFromVectors(
						getActivity(), labels, values, "", this);
				stopDialog.show();
				break;
		}

		// Returning true consumes the long press, so no short click follows it.
		return true;
	}

	@Override
	public void onResume() {

		super.onResume();

		// Rebuilt on every resume so database changes made elsewhere appear.
		refreshList();

		setActionBarTitle(getString(R.string.menu_Favoriten));
	}

}
