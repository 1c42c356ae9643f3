/*
 * Requests the price-level route alternatives when the activity is created and lists them by name.
 * Tapping one applies it to the shared selection. The request is built from the first configured
 * item's quantity, the saved active-region preference and the from/to texts already in the
 * selection. The download listener's onResult fills items from JourneyRequestHelper's routes. If
 * the applied route does not settle the ticket, a detail dialog opens, and reload later reapplies
 * the stored route before moving on.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.AppController;
import de.norlalin.htd.android.lib.ausk.Hint;
import de.norlalin.htd.android.lib.hsm.JourneyRequestHelper;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.SelectionOptions;
import de.norlalin.htd.android.lib.util.ConfigManager;
import de.norlalin.htd.android.lib.util.DownloadListener;
import de.norlalin.htd.android.lib.util.DownloadTask;
import de.norlalin.htd.android.lib.util.FavoriteDetailDialog;
import de.norlalin.htd.android.lib.util.GlobalUtil;
import de.norlalin.htd.android.lib.util.HtdDialog;
import de.norlalin.htd.android.lib.util.Reloadable;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.TicketProperties;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Anzeige der Liste der verfuegbaren Routenalternativen.
 *
 *
 */
public class PriceLevelSelectFragment extends BaseFragment implements AdapterView.OnItemClickListener, Reloadable, DownloadListener {

	private ListView listView = null;
	/**
	 * Maps with the keys "title" and "icon", as bound in showList. The list is replaced after each
	 * successful request.
	 */
	protected ArrayList items = new ArrayList();
	private int activeKvp;
	private Hint selectedResult;
	/**
	 * -1 means not yet chosen. buildPriceRequest then takes the route's needsFromTo value and
	 * keeps it for later requests.
	 */
	private int selectedIndex = -1;
	/**
	 * Stays true until a request is built while selection slot 1 is unfilled. From then on,
	 * requests always send position -1.
	 */
	private boolean pendingDefault = true;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		SharedPreferences preferences = getActivity().getSharedPreferences("HTD",Context.MODE_PRIVATE);
		// -1 when the preference was never stored. It is used as the request limit and as the
		// region for the dialog.
		activeKvp = preferences.getInt("ACTIVE_KVP", -1);
		
		SelectionOptions param  = buildPriceRequest();
		startPriceRequest(param);
	}
	
	private void startPriceRequest (SelectionOptions request) {
		Dialog workingDialog = HtdDialog.createWorkingDialog(getActivity());
		DownloadTask downloadTask = new DownloadTask(this, workingDialog, "generic.PreisstufenAuskunftProzess");
		downloadTask.execute(new String[] {JourneyRequestHelper.buildSearchParams(request), "inf", null});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view;

		Log.i("SelectErmitteln", "onCreateView()");
		view = inflater.inflate(R.layout.frag_list, container, false);
		listView = (ListView) view.findViewById(R.id.main_listview);
		listView.setOnItemClickListener(this);

		return view;
	}

	// Uebergabe der Daten an die Listview
	private void showList() {
		// Also runs from onResume, where items may still be empty until onResult fills it.
		SimpleAdapter adapt = new SimpleAdapter(getActivity(), items, R.layout.menu_row_2_lines, new String[] {"title", "icon"}, new int[]{ R.id.txt_title, R.id.img_user });
		listView.setAdapter(adapt);
		// The title comes from the configuration for the lowest set bit of values[0] and parameter
		// 1.
		setActionBarTitle(ConfigManager.getInstance(getActivity()).getParamTitle(GlobalUtil.lowestSetBitIndex(AppController.getSelection().values[0]),1));
	}

	@Override
	public void onResult(String eventCode) {
		if (eventCode.compareTo("generic.PreisstufenAuskunftProzess") == 0) {
			// A non-empty message means the request failed, and the old items stay.
			String message = ProcessDataHandler.takeErrorMessage();
			if (message.length() > 0) {
				showErrorDialog(message, getString(R.string.err_keine_Ergebnisse));
			} else {			
				Log.e("SelectErmitteln", "PSA done!");
	
				items=new ArrayList();
				// Rows keep the order of getRoutes(), so a tapped position indexes straight back
				// into that list in onItemClick.
				for (int i = 0; i < JourneyRequestHelper.getRoutes().size(); i++) {
					HashMap<String,Object> mapOfHint = new HashMap<String,Object>();
					Hint hint=(Hint) JourneyRequestHelper.getRoutes().get(i);
					mapOfHint.put("icon", Integer.valueOf(R.drawable.ic_eintrag));
					mapOfHint.put("title", hint.getName());
					items.add(mapOfHint);				
				}
	
				showList();
			}
		}
	}	

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		Log.e("SelectErmitteln", ((Hint) JourneyRequestHelper.getRoutes().get(position)).getName());
		// Route abspeichern
		Hint route = (Hint) JourneyRequestHelper.getRoutes().get(position);
		// The return value tells whether the route settles the price.
		boolean readyToSell = AppController.getSelection().applyRoute(route.getStopDetails(), route
				.getShortName(), route.getCity(), 2);
		
		if (!readyToSell) { // Route ist noch nicht eindeutig abschließend.
			selectedResult = route;
	        // reload() reads selectedResult, so it is set before the dialog is created.
	        FavoriteDetailDialog fdDialog = new FavoriteDetailDialog(getActivity(), getActivity(), this);
	        fdDialog.changeRegion(activeKvp);
		} else { // Preis steht fest, also auswählen.
	        showFragment(ParamSelector.fromArguments(null, this));
		}
	}
	
	private SelectionOptions buildPriceRequest () {
		TicketProperties preisstufe = ConfigManager.getInstance(getActivity()).getItem(0,0);
		TicketProperties route = ConfigManager.getInstance(getActivity()).getItem(1, GlobalUtil.lowestSetBitIndex(AppController.getSelection().values[1]));
		int pv = preisstufe.quantity;
		
		SelectionOptions request = new SelectionOptions();
		request.setLimit(activeKvp);
		request.setMinValue(pv);
		if (selectedIndex == -1) {
			// Taken from the route only once; later requests reuse the stored mode.
			selectedIndex = route.needsFromTo();
		}
		request.setMode(selectedIndex);
		request.setCount(4);
		request.setStep(4);
		request.setTitle(AppController.getSelection().texts[7]);
		request.setSubtitle(AppController.getSelection().fromHstName);
		request.setPrice(AppController.getSelection().texts[8]);
		request.setCurrency(AppController.getSelection().toHstName);
		request.setMaxValue(2);
		
		if (AppController.getSelection().filled[1] && pendingDefault) {
			// The position is the lowest set bit plus one, so values[1] = 4 (binary 100) gives 2 +
			// 1 = 3.
			request.setPosition(GlobalUtil.lowestSetBitIndex(AppController.getSelection().values[1]) + 1);
		} else {
			pendingDefault = false;
			request.setPosition(-1);
		}
		
		return request;
	}

	@Override
	protected String getLogTag() {
		return "SelectErmitteln";
	}
	
	@Override
	public void reload() {
		// Reapplies the route stored by onItemClick, then opens the next step.
		AppController.getSelection().applyRoute(selectedResult.getStopDetails(), selectedResult.getShortName(), selectedResult.getCity(), 2);		
        showFragment(ParamSelector.fromArguments(null, PriceLevelSelectFragment.this));
	}

	
	@Override
	public void onResume () {
		super.onResume();
		Log.v("SelectErmitteln", "onResume");
		Bundle arguments = getArguments();
		String waitTicket = null;
		if (arguments != null) {
			waitTicket = arguments.getString("currTicket");
		}
		// Restores a ticket passed in the arguments before the list is drawn.
		if (waitTicket != null) {
			AppController.getSelection().deserialize(waitTicket);
		}
		showList();
	}
}
