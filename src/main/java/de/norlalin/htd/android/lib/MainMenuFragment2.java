/*
 * Builds the information menu and routes taps to the matching screen. Which rows appear depends on
 * a function bit mask, manifest meta flags, the assortment setting and whether line-plan documents
 * exist for the active KVP. On activity creation, if no documents are stored, a download starts
 * with this fragment as listener, and the list is filled immediately from cached data. onResult
 * then refills the list or shows the error. Each row is a map whose 'title' is both the displayed
 * text and the key used to pick the target fragment.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import de.norlalin.htd.android.lib.config.MetaDataReader;
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.hsm.HsmParamsFragment;
import de.norlalin.htd.android.lib.hsm.JourneyRequestHelper;
import de.norlalin.htd.android.lib.psa.PsaParamsFragment;
import de.norlalin.htd.android.lib.util.ConfigManager;
import de.norlalin.htd.android.lib.util.DownloadListener;
import de.norlalin.htd.android.lib.util.PaymentTaskLauncher;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.ipsi.AssortmentUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Lists the information menu items that are enabled.
 */
public class MainMenuFragment2 extends BaseFragment implements AdapterView.OnItemClickListener,
    DownloadListener {

  /**
   * Assigned in onCreateView, so populateList must not run before the view exists.
   */
  private ListView listView;
  /**
   * Holds one map per visible row, with 'icon' and 'title' keys. onItemClick indexes it by click
   * position, so it must stay the list the current adapter was built on.
   */
  private ArrayList menuItems3 = new ArrayList();

  private void populateList() {

    // Loads first because loadMenuItems replaces menuItems3 with a new list. An adapter built
    // before that would keep the old list and go out of step with onItemClick.
    loadMenuItems();

    SimpleAdapter adapter = new SimpleAdapter(getActivity(), menuItems3, R.layout.menu_row_text_only,
        new String[] { "title" }, new int[] { R.id.txt_title });

    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);

  }

  private void loadMenuItems() {
    MetaDataReader mdr = new MetaDataReader(getActivity());
    boolean assortmentActive = AssortmentUtil.isAssortmentActive(getActivity());

    menuItems3 = new ArrayList();

    // Each entry holds a drawable id and a string id, in display order.
    Vector<int[]> menuItems2 = new Vector<>();
    int ticketFunctionFlag = ConfigManager.getInstance(getActivity()).getFunctions();
    SharedPreferences sharedPref = getActivity().getSharedPreferences("HTD",
        Context.MODE_PRIVATE);
    // Is -1 when no active KVP is stored. The value is passed unchanged to getDocuments.
    int kvpId = sharedPref.getInt("ACTIVE_KVP", -1);
    TicketDatabaseHelper tdb = TicketDatabaseHelper.getInstance(getActivity());
    Vector documents = tdb.getDocuments(kvpId);

    // A function is offered when its bit is set in the mask and its dontShow meta flag is false.
    // For example, mask 5 (bits 1 and 4) offers VBA, plus HSM when the assortment is inactive.
    if ((ticketFunctionFlag & 1) == 1 && !mdr.getMetaBoolean("dontShowVBA")) {
      menuItems2.add(new int[]{ R.drawable.ic_verbindungen, R.string.menu_VBA });
    }

    if ((ticketFunctionFlag & 2) == 2 && !mdr.getMetaBoolean("dontShowPSA")) {
      menuItems2.add(new int[]{ R.drawable.ic_preisauskunft, R.string.menu_PSA });
    }

    if ((ticketFunctionFlag & 4) == 4 && !mdr.getMetaBoolean("dontShowHSM") && !assortmentActive) {
      menuItems2.add(new int[]{ R.drawable.ic_haltestelle, R.string.menu_HSM });
    }

    if ((ticketFunctionFlag & 8) == 8 && !mdr.getMetaBoolean("dontShowStM") && !assortmentActive) {
      menuItems2.add(new int[]{ R.drawable.ic_warnung, R.string.menu_Stoerungen });
    }

    // Line plans do not depend on the mask, only on stored documents. The row therefore appears
    // only once at least one document exists.
    if (!mdr.getMetaBoolean("dontShowLNP") && !assortmentActive && documents.size() > 0) {
      menuItems2.add(new int[] {R.drawable.ic_plan, R.string.menu_Linienplaene});
    }

    for (int i = 0; i < menuItems2.size(); i++) {
      HashMap<String, Object> item = new HashMap<String, Object>();
      item.put("icon", menuItems2.get(i)[0]);
      // The title is stored as resolved text so onItemClick can compare it with the same resource
      // strings.
      item.put("title", getText(menuItems2.get(i)[1]).toString());
      menuItems3.add(item);
    }

  }

  @Override
  protected String getLogTag() {
    return "AuskunftMain";
  }

  @Override
  public void onResult(String s) {
    String error = ProcessDataHandler.takeErrorMessage();
    // A non-empty message means the download failed. It is passed as both dialog arguments, and
    // the list is left unchanged. Otherwise the list is rebuilt so the line-plan row can appear.
    if (error.length() != 0) {
      super.showErrorDialog(error, error);
    } else {
      // refresh the list. Download request was finished.
      populateList();
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    SharedPreferences sharedPref = getActivity().getSharedPreferences("HTD",
        Context.MODE_PRIVATE);
    int kvpId = sharedPref.getInt("ACTIVE_KVP", -1);

    TicketDatabaseHelper tdb = TicketDatabaseHelper.getInstance(getActivity());
    Vector documents = tdb.getDocuments(kvpId);
    // Repeats the document query from loadMenuItems to decide whether to download. For kvpId 3 the
    // request body becomes <downloadFileList kvpId="3" fileType="*"/>.
    if (documents.size() == 0) {
      // no documents yet, download them
      PaymentTaskLauncher.startDownload(
          this,
          getActivity(),
          "generic.DownloadProzess",
          "<downloadFileList kvpId=\"" + kvpId + "\" fileType=\"*\"/>",
          null,
          null,
          null,
          true,
          false,
          true,
          false
      );
    }
    // populate list with the cached data
    populateList();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The title is set on attach, before any view exists.
    setActionBarTitle(getString(R.string.menu_Auskunft));

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View ret = inflater.inflate(R.layout.frag_list, container, false);
    listView = (ListView) ret.findViewById(R.id.main_listview);
    return ret;

  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  @Override
  public void onItemClick(AdapterView parent, View view, int position, long id) {
    // The position maps directly into menuItems3 because the adapter shows that same list in the
    // same order.
    String selectedItem = (String) ((HashMap) menuItems3.get(position)).get("title");
    BaseFragment newFragment = null;
    // The title is compared with the same resource strings used to build the rows, checked in this
    // order. Each match clears selectedItem.
    if (selectedItem.compareTo(getText(R.string.menu_VBA).toString()) == 0) {
      newFragment = JourneyRequestHelper.getTabFragment(10);
      selectedItem = "";
    } else if (selectedItem.compareTo(getText(R.string.menu_PSA).toString()) == 0) {
      newFragment = new PsaParamsFragment();
      selectedItem = "";
    } else if (selectedItem.compareTo(getText(R.string.menu_HSM).toString()) == 0) {
      newFragment = new HsmParamsFragment();
      selectedItem = "";
    } else if (selectedItem.compareTo(getText(R.string.menu_Stoerungen).toString()) == 0) {
      newFragment = new DisruptionFragment3();
      selectedItem = "";
    } else if (selectedItem.compareTo(getText(R.string.menu_Linienplaene).toString()) == 0) {
      newFragment = new LinePlanFragment();
      selectedItem = "";
    }
    // Only a title that matched none of the branches reaches the toast, because selectedItem is
    // cleared on every match.
    if (newFragment != null) {
      showFragment(newFragment);
    } else {
      // unknown item: show its title
      Toast.makeText(getActivity(), selectedItem, Toast.LENGTH_SHORT).show();
    }
  }
}
