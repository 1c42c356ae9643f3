/*
 * Shows a chosen network plan in a WebView. Plans are configured as "name;filename" entries in
 * AppConfig.Map_NetworkPlans. onCreateView places the WebView in the map frame, and
 * initNetworkPlan builds the name-to-file map and loads the first valid entry. The current plan
 * name is saved as the "MapState" global value on pause and switched back to on resume. The
 * options menu offers a chooser when more than one plan or map type is available.
 * switchToNetworkPlan is the single path that records the current plan, changes the StateManager
 * state and loads the file.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixvatro.MdvCompanion.Companion3SidebarActivity;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.map.tiles.MapType;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class NetworkPlanFragment extends MdvFragment {
    public static final String TAB_TAG = "networkplan";
    public static final String STATE_NETWORK_PLAN = "MapFragment.NetworkPlan";
    public static final String STATE_MAP_SATELLITE = "MapFragment.Map.Satellite";
    public static final String STATE_MAP_MAP = "MapFragment.Map.Normal";
    /**
     * Menu item id 0. onPrepareOptionsMenu removes ids 0 through 100 before adding items, so this
     * id falls inside that sweep.
     */
    private static final int MENU_MAP_TYPE = 0;
    /**
     * Maps plan names to the filename given to WebView.loadUrl. It is filled by initNetworkPlan.
     */
    private HashMap<String, String> networkNameToFilename;
    /**
     * Name of the plan shown last. onPause saves it as the global "MapState" value.
     */
    private String lastNetworkPlanName;
    private WebView webView;
    private LinearLayout rootView;
    private RelativeLayout mapFrame;
    protected Timer controlFadeTimer;
    private String state;
    private List<MapType> availableMapTypes;



    public NetworkPlanFragment() {
        super();
        sectionTag = TAB_TAG;
    }

    public NetworkPlanFragment(AppFragmentController appFragmentController) {
        super(appFragmentController);
        sectionTag = TAB_TAG;
    }

    /**
     * Each station is an array [id, name, [x1, y1, x2, y2]], and its point goes at the integer
     * centre of those bounds. Points are hidden and tagged with the map name "NETWORK". A
     * malformed station ends the loop at that entry, and points added before it stay in the layer.
     */
    protected void addNetworkToPointLayer(JSONObject networkPlan, PointLayer pointLayer) {

        try {
            JSONArray stations = networkPlan.getJSONArray("stations");
            for (int i = 0; i < stations.length(); i++) {
                JSONArray station = stations.getJSONArray(i);
                Odv coord = new Odv();
                coord.setType(Odv.TYPE_ODV_ANY_STOP);
                coord.setID(station.getString(0));
                coord.setName(station.getString(1));
                JSONArray bounds = station.getJSONArray(2);
                int x1 = bounds.getInt(0);
                int y1 = bounds.getInt(1);
                int x2 = bounds.getInt(2);
                int y2 = bounds.getInt(3);
                // For example, bounds [10, 20, 30, 50] give x = 10 + 20/2 = 20 and y = 20 + 30/2 =
                // 35.
                int x = x1 + (x2 - x1) / 2;
                int y = y1 + (y2 - y1) / 2;
                coord.setCoords(x, y);
                coord.setMapName("NETWORK");
                coord.setVisible(false);
                pointLayer.addPoint(coord);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Entries that do not split into exactly two columns on ';' are skipped. The first valid entry
     * becomes the default. A duplicate name overwrites the filename but keeps its default
     * position. If no entry is valid, switchToNetworkPlan receives null.
     */
    protected void initNetworkPlan() {

        lastNetworkPlanName = null;
        networkNameToFilename = new HashMap<>();
        String[] networkPlans = AppConfig.getInstance().Map_NetworkPlans;
        if (networkPlans != null) {
            for (String networkPlan : networkPlans) {
                String[] cols = networkPlan.split(";");
                if (cols.length == 2) {
                    networkNameToFilename.put(cols[0], cols[1]);
                    if (lastNetworkPlanName == null) lastNetworkPlanName = cols[0];
                }
            }
        } else {
            if (AppConfig.getInstance().NetworkPlans.size() > 0) {
                DateTimeHelper.now();
            }

        }

        switchToNetworkPlan(lastNetworkPlanName);


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to the sidebar activity's static controller, for instances created through
        // the no-argument constructor.
        if (getAppFragmentController() == null)
            setAppFragmentController(Companion3SidebarActivity.appFragmentController);

        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_map, null);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setPadding(0, 0, 0, 0);
        mapFrame = (RelativeLayout) rootView.findViewById(R.id.map_frame);
        webView=new WebView(getActivity().getApplicationContext());
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mapFrame.addView(webView);


        // Must run after the WebView exists, because switchToNetworkPlan loads the file into it.
        initNetworkPlan();

        return rootView;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_MAP_TYPE) {
            showMapOptionsDialog();
            return true;
        } else {
            return false;
        }

    }

    @Override
    public void onPause() {
        GlobalDataManager.getInstance().saveGlobalValue("MapState", lastNetworkPlanName);

        // Records this tab as the last major tab in the app preferences.
        ProfileManager.getInstance().setAppPreference("LastMajorTab", TAB_TAG);
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Clears ids 0 through 100 so items from earlier menu passes do not pile up.
        for (int i = 100; i >= 0; i--)
            menu.removeItem(i);
        // networkNameToFilename is filled only from Map_NetworkPlans, so if it is non-empty that
        // array is non-null. For example, two configured entries with at least one valid make the
        // icon appear.
        if ((networkNameToFilename.size() > 0 && AppConfig.getInstance().Map_NetworkPlans.length > 1) ||
                (availableMapTypes != null &&
                        availableMapTypes.size() > 1))
            menu.add(Menu.FIRST, MENU_MAP_TYPE, 1, "").setIcon(R.drawable.map_options).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }


    @Override
    public void onResume() {
        // This also runs from setMenuVisibility(true), so the saved plan is reloaded each time the
        // tab becomes visible. On first creation it follows the load done in onCreateView.
        super.onResume();


        // Restore map plan state
        String networkPlan = (String) GlobalDataManager.getInstance().getGlobalValue("MapState");
        if (networkPlan != null)
            switchToNetworkPlan(networkPlan);
    }

    protected void showMapOptionsDialog() {
        String title = I18n.get("ChooseWhichMap");
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> commands = new ArrayList<String>();

        // Labels and commands are both the name column, so the chosen command is the plan name
        // passed to switchToNetworkPlan.
        String[] networkPlans = AppConfig.getInstance().Map_NetworkPlans;
        if (networkPlans != null) {
            for (String networkPlan : networkPlans) {
                String[] cols = networkPlan.split(";");
                items.add(cols[0]);
                commands.add(cols[0]);
            }
        }

        showDialogChoice(title, items, commands, new MdvTabActivity.DialogResponseListener() {
            @Override
            public void onItemSelected(String chosenCommand) {

                switchToNetworkPlan(chosenCommand);

            }

            @Override
            public void onCancel() {

            }
        });

    }


    /**
     * The name and state are recorded on the calling thread, while the WebView calls are posted to
     * the UI thread. This needs an attached activity. A name that is not in the map gives a null
     * filename.
     */
    protected void switchToNetworkPlan(final String networkPlanName) {
        lastNetworkPlanName = networkPlanName;
        state = STATE_NETWORK_PLAN;
        StateManager.getInstance().changeToState(state);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String filename = networkNameToFilename.get(networkPlanName);
                // Wide viewport together with overview mode makes the page first fit the screen
                // width, and the built-in controls allow zooming in.
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.loadUrl(filename);
                // The action bar title shows the plan name only when the NetworkPlans_ShowTitle
                // setting is on.
                if (AppConfig.getInstance().NetworkPlans_ShowTitle)
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(lastNetworkPlanName);
            }
        });


    }

}
