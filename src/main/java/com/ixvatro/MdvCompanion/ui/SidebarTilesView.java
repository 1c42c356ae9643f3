/*
 * A sidebar panel that holds a home trip tile, a work trip tile and, when AppConfig enables
 * disruption tiles, a messages tile, and that can be collapsed or expanded. Taps on the tiles
 * become page commands for the fragment controller, or a settings callback when a trip tile has no
 * destination. The collapsed or expanded state is saved as an app preference, so it survives
 * restarts. Location updates drive a one-shot flag: when the sidebar opens without a usable
 * current location, the first new location makes every tile reload.
 */
package com.ixvatro.MdvCompanion.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixvatro.MdvCompanion.CompanionAppConfig;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.fragments.MdvFragment;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.tiles.TileView;

import java.util.ArrayList;

public class SidebarTilesView extends SidebarView implements View.OnClickListener,GlobalDataManager.CurrentOdvListener {

    /**
     * Preference key holding "true" or "false" for whether the tile area is expanded; it is
     * written on each toggle and read once in init.
     */
    public static String ARE_SIDEBAR_TILES_VISIBLE = "ARE_SIDEBAR_TILES_VISIBLE";
    private MdvFragment.AppFragmentController appFragmentController = null;

    private FrameLayout tile1;
    private FrameLayout tile2;
    private FrameLayout tile3;
    private ImageView editIcon;
    private boolean isEditModeEnabled = false;
    private View yourSettingsButton;

    /**
     * Holds the tiles in insertion order (home, work, then messages if enabled); every broadcast
     * to the tiles iterates this list, so a tile missing from it gets no lifecycle, refresh or
     * location calls.
     */
    private final ArrayList<TileView> tileViews = new ArrayList<TileView>();

    private PullHandlerView pullHandlerView;
    private LinearLayout mainContentLayout;

    /**
     * Mirrors the saved preference and the pull handler's toggling; when false, the open and
     * new-location paths skip the tiles, but refresh, no-location and close calls still reach
     * them.
     */
    private boolean isMainContentVisible = true;
    private SidebarTileViewListener tileViewListener;
    private ImageView refreshButton;

    /**
     * One-shot flag: set when tiles need a reload once a location arrives, and cleared by the
     * first onNewCurrentOdv, by onUpdatesStopped or on close.
     */
    private boolean updateWithNewlocation;

    public SidebarTilesView(Context context) {
        super(context);
        init(R.layout.sidebar_tiles_view_2);
    }

    public MdvFragment.AppFragmentController getAppFragmentController() {
        return appFragmentController;
    }

    public SidebarTilesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(R.layout.sidebar_tiles_view_2);
    }

    public SidebarTilesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(R.layout.sidebar_tiles_view_2);
    }

    /**
     * Removes existing children first so the inflated layout is the only child, then wires the
     * settings button, the pull handler, the tiles and the reload button in that order.
     */
    private void init(int layoutID) {
        this.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(layoutID, null);
        this.addView(v);

        yourSettingsButton = v.findViewById(R.id.your_settings_button);
        yourSettingsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tileViewListener != null) {
                    tileViewListener.tileViewSettingsClicked();
                }
            }
        });

        // Only a case-insensitive "true" counts as expanded, so any other stored value collapses
        // the tiles; the default comes from CompanionAppConfig when the preference is absent.
        isMainContentVisible = "true".equalsIgnoreCase(ProfileManager.getInstance().getAppPreference(ARE_SIDEBAR_TILES_VISIBLE,Boolean.toString(CompanionAppConfig.getInstance().Sidebar_TilesViewOpened_OnFirstStart)));

        this.mainContentLayout = (LinearLayout)v.findViewById(R.id.sidebar_content_main_layout);
        this.pullHandlerView = (PullHandlerView)v.findViewById(R.id.pull_down_layout);
        // Toggling calls onSidebarClosed or onSidebarOpened, so collapsing also stops location
        // listening and expanding restarts it. The content description is set to the action the
        // next tap will perform.
        this.pullHandlerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainContentLayout.getVisibility() == View.VISIBLE) {
                    isMainContentVisible = false;
                    mainContentLayout.setVisibility(View.GONE);
                    SidebarTilesView.this.onSidebarClosed();
                    ProfileManager.getInstance().setAppPreference(ARE_SIDEBAR_TILES_VISIBLE, "false");
                    pullHandlerView.setContentDescription(SidebarTilesView.this.getResources().getString(R.string.bring_me_home_pull_handler_view_open));
                }
                else {
                    isMainContentVisible = true;
                    mainContentLayout.setVisibility(View.VISIBLE);
                    SidebarTilesView.this.onSidebarOpened();
                    ProfileManager.getInstance().setAppPreference(ARE_SIDEBAR_TILES_VISIBLE, "true");
                    pullHandlerView.setContentDescription(SidebarTilesView.this.getResources().getString(R.string.bring_me_home_pull_handler_view_close));
                }
            }
        });
        // The initial state only sets visibility and description; it does not call
        // onSidebarOpened, so location listening is not started here.
        if(isMainContentVisible) {
            mainContentLayout.setVisibility(View.VISIBLE);
            pullHandlerView.setContentDescription(getResources().getString(R.string.bring_me_home_pull_handler_view_close));
        }
        else {
            mainContentLayout.setVisibility(View.GONE);
            pullHandlerView.setContentDescription(getResources().getString(R.string.bring_me_home_pull_handler_view_open));
        }

        tile1 = (FrameLayout)v.findViewById(R.id.tile1_frame);
        tile2 = (FrameLayout)v.findViewById(R.id.tile2_frame);
        tile3 = (FrameLayout)v.findViewById(R.id.tile3_frame);

        // Each tile gets this view as its click listener, which routes taps to onClick below.
        TripTileView homeTtv = new TripTileView(getContext(),TripTileView.TYPE_HOME);
        homeTtv.setListeners(this,null);
        tile1.addView(homeTtv);
        tileViews.add(homeTtv);

        TripTileView workTtv = new TripTileView(getContext(),TripTileView.TYPE_WORK);
        workTtv.setListeners(this,null);
        tile2.addView(workTtv);
        tileViews.add(workTtv);

        if(AppConfig.getInstance().Sidebar_UseDisruptionTiles) {
            MessagesTileView messagesTtv = new MessagesTileView(getContext());
            messagesTtv.setListeners(this, null);
            tile3.addView(messagesTtv);
            tileViews.add(messagesTtv);
        }
        else{
            // Hiding the frame and leaving the messages tile out of tileViews keeps it out of
            // every later broadcast.
            tile3.setVisibility(View.GONE);
        }
        refreshButton = (ImageView)v.findViewById(R.id.sidebar_reload_button);
        // Every tile reloads at once. If a valid location already exists, the flag also queues a
        // second reload for the next location update. When location services are off or inactive,
        // the flag is cleared and the tiles show the no-location message.
        refreshButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                for(TileView tv : tileViews){
                    tv.refreshData();
                }
                Odv current = GlobalDataManager.getInstance().getCurrentOdv();
                if(current != null && current.hasValidCoordinates()){
                    updateWithNewlocation = true;
                }
                if(!GlobalDataManager.getInstance().isLocationServiceEnabled() || !GlobalDataManager.getInstance().isLocationServiceActive()){
                    updateWithNewlocation = false;
                    for(TileView tv: tileViews){
                        tv.noCurrentLocation();
                    }
                }

            }
        });
    }

    public boolean isEditModeEnabled() {
        return isEditModeEnabled;
    }

    /**
     * A trip tile opens the trip overview only when both its destination and a current location
     * with valid coordinates exist. Origin, destination and that tile's trip list are handed over
     * as global values before the command is sent. A tile with no destination opens settings
     * instead. Nothing happens without a fragment controller, or when a destination exists but the
     * location does not.
     */
    @Override
    public void onClick(View v) {
        if(v instanceof TripTileView){
            TripTileView ttv = (TripTileView)v;
            if(this.appFragmentController != null){
                if(ttv.getDestinationAddress() != null) {
                    Odv current = GlobalDataManager.getInstance().getCurrentOdv();
                    if(current != null && current.hasValidCoordinates()) {
                        GlobalDataManager.getInstance().saveGlobalValue("Origin", current);
                        GlobalDataManager.getInstance().saveGlobalValue("Destination", ttv.getDestinationAddress());
                        GlobalDataManager.getInstance().saveGlobalValue("Trips", ttv.getTrips());
                        Command cmd = new Command("SHOW_PAGE");
                        cmd.setParameter("PARAMETER_PAGE_TAG", "trip_overview_2");
                        appFragmentController.onCommandTriggered(null, cmd);
                    }
                }
                else{
                    if(this.tileViewListener != null){
                        this.tileViewListener.tileViewSettingsClicked();
                    }
                }
            }
        }

        if(v instanceof MessagesTileView){
            if(this.appFragmentController != null){
                Command cmd = new Command("SHOW_PAGE");
                cmd.setParameter("PARAMETER_PAGE_TAG", "disruptions");
                appFragmentController.onCommandTriggered(null, cmd);
            }
        }
    }

    /**
     * Pairs with onSidebarOpened: it drops edit mode on every tile and unregisters the location
     * listener that onSidebarOpened registered.
     */
    public void onSidebarClosed() {
        isEditModeEnabled = false;
        for(TileView tv : tileViews){
            tv.setEditModeEnabled(false);
            tv.onSidebarClosed();
        }
        updateWithNewlocation = false;
        GlobalDataManager.getInstance().removeLocationListener(this);
    }

    /**
     * Asks each tile to reload its address and data, but only while the tile area is expanded.
     */
    public void resetMainDataInViews(){
        if(isMainContentVisible) {
            for (TileView tv : tileViews) {
                tv.resetMainData();
            }
        }
    }

    /**
     * The flag is raised when there is no usable location yet, so the first location delivered to
     * onNewCurrentOdv reruns the tiles' onSidebarOpened. Only the enabled state is checked here,
     * not whether the service is active.
     */
    public void onSidebarOpened() {
        if(isMainContentVisible) {
            for (TileView tv : tileViews) {
                tv.onSidebarOpened();
            }
        }

        Odv current = GlobalDataManager.getInstance().getCurrentOdv();
        if(current == null || !current.hasValidCoordinates()){
            updateWithNewlocation = true;
        }

        if(!GlobalDataManager.getInstance().isLocationServiceEnabled()){
                for(TileView tv: tileViews){
                    tv.noCurrentLocation();
                }
        }

        GlobalDataManager.getInstance().startLocationListeners(this,Long.MAX_VALUE);
    }

    public void setAppFragmentController(MdvFragment.AppFragmentController appFragmentController) {
        this.appFragmentController = appFragmentController;
    }

    /**
     * editIcon is never assigned in init, so the icon is only updated when it is present.
     */
    public void setEditModeEnabled(boolean isEditModeEnabled) {
        this.isEditModeEnabled = isEditModeEnabled;

        if (editIcon != null) {
            if(this.isEditModeEnabled) {
                editIcon.setImageResource(R.drawable.check_box_on);
            }
            else {
                editIcon.setImageResource(R.drawable.edit);
            }
        }

        for (TileView tv : tileViews) {
            tv.setEditModeEnabled(isEditModeEnabled);
        }
    }

    public void setSidebarTileViewListener(SidebarTileViewListener tileViewListener) {
        this.tileViewListener = tileViewListener;
    }

    /**
     * The flag is cleared before the tiles are notified, so only the first location after opening
     * or refreshing triggers a reload; later updates only log.
     */
    @Override
    public void onNewCurrentOdv(Odv current) {
        if(updateWithNewlocation){
            updateWithNewlocation = false;
            if(isMainContentVisible) {
                for (TileView tv : tileViews) {
                    tv.onSidebarOpened();
                }
            }
        }
        Log.d("KA", "onnewcurrentOdv: ");
    }

    /**
     * Any stop of location updates cancels a pending reload, and every tile shows the no-location
     * message.
     */
    @Override
    public void onUpdatesStopped(LocationErrors error) {
        updateWithNewlocation = false;
        for(TileView tv: tileViews){
            tv.noCurrentLocation();
        }
        Log.d("KA", "onUpdatesStopped: ");
    }

    public static interface SidebarTileViewListener
    {
        public void tileViewSettingsClicked();
    }
}
