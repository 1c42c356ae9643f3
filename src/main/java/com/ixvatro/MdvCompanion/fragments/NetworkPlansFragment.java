/*
 * Shows the network plans stored by RemoteNetworkplanManager in a RecyclerView. Tapping a plan
 * that is not on the device downloads it, and tapping a downloaded plan opens it in a
 * PdfViewerFragment once write access to external storage is granted. Swiping a downloaded plan
 * deletes it from the device. onCreate must run before onCreateView, because initLayout uses the
 * loaded list and the image loader. The permission flow runs from onNetworkPlanClicked through
 * getPermission to onRequestPermissionsResult or onActivityResult, which share
 * planToOpenAfterPermissionGranted and permissionRequestDenied.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.ixvatro.MdvCompanion.Companion3SidebarActivity;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.adapters.MdvRecyclerViewSwipeListener;
import com.ixvatro.MdvCompanion.adapters.NetplanAdapter;
import com.ixvatro.MdvCompanion.adapters.SimpleItemTouchHelperCallback;
import android.support.v7.widget.DividerItemDecoration;
import com.ixvatro.MdvCompanion.ui.NetworkPlanView;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.NetworkPlan;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.common.util.config.RemoteNetworkplanManager;
import com.ixvatro.common.util.ui.VolleySingleton;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Fragment listing the network plans; downloaded plans are opened in the PDF viewer.
 */
public class NetworkPlansFragment extends MdvFragment implements NetworkPlanView.NetworkPlanViewListener, MdvRecyclerViewSwipeListener {
	private LinearLayout container;

    private RemoteNetworkplanManager remoteNetworkPlanManager;

    private LayoutInflater inflater;
    private RecyclerView recyclerView;
    private View rootView;

    /**
     * Loaded once in onCreate and given to the adapter as is, so the flags that downloadComplete
     * sets on these objects are what the adapter sees.
     */
    private ArrayList<NetworkPlan> networkPlans;

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    private NetplanAdapter adapter;

    /**
     * sectionTag is what onPause saves as the "LastMajorTab" app preference.
     */
    public NetworkPlansFragment() {

        sectionTag="networkPlans";
    }


    public NetworkPlansFragment(AppFragmentController appFragmentController) {

        super(appFragmentController);
        sectionTag="networkPlans";
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        remoteNetworkPlanManager = new RemoteNetworkplanManager(getActivity());
        // May be null; initLayout shows the empty view in that case but still passes the null list
        // to the adapter.
        networkPlans = remoteNetworkPlanManager.loadStoredNetworkPlans();

        if (networkPlans != null){
        }

        // Getting the ImageLoader ...
        mRequestQueue = VolleySingleton.getInstance(getActivity()).getRequestQueue();
        mImageLoader = VolleySingleton.getInstance(getActivity()).getImageLoader();
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without a controller, openPdfViewerFragment would have nothing to send its command to,
        // so the activity's static controller is used as a fallback.
        if (getAppFragmentController() == null){
            setAppFragmentController(Companion3SidebarActivity.appFragmentController);
        }

    	((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(I18n.get("Sidebar.NetworkPlans"));
    	
    	this.inflater  = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.fragment_network_plans, null);
        
        initLayout();

        return rootView;
    }
    
    @Override
	public void onPause() {
		super.onPause();
        ProfileManager.getInstance().setAppPreference("LastMajorTab",sectionTag);
	}
	
	@Override
	protected void initLayout(){
		
		super.initLayout();

        // The empty view is only ever made visible here, never hidden again.
        if (networkPlans == null || networkPlans.size() == 0){
            rootView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
        }
		
		// show network plans
        adapter = new NetplanAdapter(networkPlans,this);
        adapter.setImageLoader(mImageLoader);
        adapter.setSwipeListener(this);

		recyclerView = (RecyclerView)rootView.findViewById(R.id.networkplan_recylcer_view);


        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        // only downloaded plans can be swiped away
        SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(adapter) {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

                if (viewHolder instanceof NetplanAdapter.NetworkPlanViewHolder){
                    NetworkPlan plan = ((NetplanAdapter.NetworkPlanViewHolder) viewHolder).networkPlanView.getNetworkPlan();

                    if (!plan.isDownloaded()){
                        return 0;
                    }
                }

                return super.getMovementFlags(recyclerView, viewHolder);
            }
        };


        // Only the START direction is enabled for swiping.
        callback.swipeFlags = ItemTouchHelper.START;

        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);

        adapter.notifyDataSetChanged();
	}

    /**
     * The plan's key is the name of the offline file to load from the "pdf" folder in the app's
     * external files directory. The plan's default label is used as both the viewer title and the
     * action bar title.
     */
    public void openPdfViewerFragment(NetworkPlan networkPlan) {

        File baseDir = new File(getActivity().getExternalFilesDir(null), "pdf");

        final PdfViewerFragment pdf = new PdfViewerFragment(getAppFragmentController(), baseDir, null, networkPlan.defaultI18n.label);
        pdf.setOfflineFileToLoad(networkPlan.key);
        pdf.actionBarTitle = networkPlan.defaultI18n.label;

        // Posted to the UI thread so this can be called from permission and activity callbacks as
        // well as from clicks.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The controller is handed the ready-made fragment under PARAMETER_PAGE and shows
                // it as a lower page.
                Command cmd = new Command("SHOW_LOWER_PAGE");
                cmd.setParameter("PARAMETER_PAGE", pdf);
                getAppFragmentController().onCommandTriggered(NetworkPlansFragment.this, cmd);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        StateManager.getInstance().changeToState("Netplan.OverView");

    }

    private boolean isWriteExternalStoragePermissionGranted(){

        int permissionWriteExternalStorage = ContextCompat.checkSelfPermission(getContext(),
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        return (permissionWriteExternalStorage == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Remembers the tapped plan while the dialog, the permission request or the settings screen is
     * open. Both result callbacks read it to open the plan afterwards.
     */
    private NetworkPlan planToOpenAfterPermissionGranted;

    /**
     * Set only after a denial in which the rationale flag came back false. getPermission then
     * opens the app settings instead of asking again.
     */
    private boolean permissionRequestDenied;

    @Override
    public void onNetworkPlanClicked(final NetworkPlanView networkPlanView) {

        final NetworkPlan plan = networkPlanView.getNetworkPlan();

        if (plan.isDownloaded()){

            if (isWriteExternalStoragePermissionGranted()){

               openPdfViewerFragment(plan);

            }else{

                showPermissionRationaleRequest(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case Dialog.BUTTON_POSITIVE:


                                // Only the positive button stores the plan and asks for
                                // permission; cancel leaves all state unchanged.
                                planToOpenAfterPermissionGranted = plan;
                                getPermission();
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                });
            }

        }else{

            // Set to -1 before the first progress callback arrives; both completion and failure
            // set it to 101 afterwards.
            networkPlanView.setDownloadProgress(-1);

            remoteNetworkPlanManager.downloadNetworkPlan(plan, new RemoteNetworkplanManager.RemoteNetworkPlanDownloadProgressListener() {
                @Override
                public void setProgress(int progress) {
                    networkPlanView.setDownloadProgress(progress);
                    networkPlanView.refreshView();

                }

                @Override
                public void downloadComplete() {

                    //update network plan view
                    networkPlanView.setIsDownloaded(true);
                    networkPlanView.setDownloadProgress(101);

                    //update adapter data
                    for (NetworkPlan np: networkPlans){
                        if (np.key.equalsIgnoreCase(plan.key)){
                            np.setDownloaded(true);
                            np.setDownloadType("AUTO");
                        }
                    }


                }

                @Override
                public void downloadFailed() {
                    // On failure the view's downloaded flag is left unchanged, so the plan stays
                    // tappable for another download try.
                    Snackbar snackbar = Snackbar.make(getCoordinatorLayout(), I18n.get("Error_General"), Snackbar.LENGTH_LONG);
                    snackbar.show();

                    networkPlanView.setDownloadProgress(101);
                }


            });

        }
    }

    private void getPermission(){


        // Below Android M, permissions are granted at install time, so this method does nothing
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


            boolean showRationale = false;

            ContextCompat.checkSelfPermission(getContext(),
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // The rationale flag is true after an ordinary denial and false before the first
            // request or after "don't ask again".
            showRationale = shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);


            // shouldShowRequestPermissionRationale also returns false before the first ever
            // request, so settings are only opened after a request has been denied.
            if (showRationale == false && permissionRequestDenied) {   // never ask again selected, or device policy prohibits the app from having that permission, so open the app settings
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                intent.setData(uri);
                // Request code 12345 is matched in onActivityResult when the user comes back from
                // settings.
                startActivityForResult(intent, 12345);

            }else {

                String[] permissionsList = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // Request code 100 is handled in onRequestPermissionsResult.
                requestPermissions(permissionsList, 100);

            }
        }

    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {

        if (reqCode == 12345) {

            // The user may have left settings without granting. In that case the rationale dialog
            // is shown again, and OK calls getPermission, which opens settings again because
            // permissionRequestDenied stays true.
            if (isWriteExternalStoragePermissionGranted()) {

                openPdfViewerFragment(planToOpenAfterPermissionGranted);

            }else{

                showPermissionRationaleRequest(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case Dialog.BUTTON_POSITIVE:
                                getPermission();
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                });

            }

        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode){
            case 100:

                // An empty result array, as happens when the request is interrupted, is passed to
                // the base class.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        openPdfViewerFragment(planToOpenAfterPermissionGranted);

                    } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        // After an ordinary denial the rationale flag is true, so nothing happens
                        // until the user taps the plan again. A false flag means "don't ask
                        // again", so the next step goes straight to settings.
                        if (!shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            permissionRequestDenied = true;
                            getPermission();
                        }
                    }
                } else {

                    super.onRequestPermissionsResult(requestCode,permissions,grantResults);

                }

                break;

            default:

                super.onRequestPermissionsResult(requestCode,permissions,grantResults);

                break;
        }

    }


    /**
     * The same listener serves both buttons; callers tell them apart by the button constant passed
     * to onClick.
     */
    private void showPermissionRationaleRequest(DialogInterface.OnClickListener listener ){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.network_plan_external_storage_permission_rationale_text)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener);


        AlertDialog rationaleDialog = builder.create();
        rationaleDialog.show();
    }


    @Override
    public void swipeLeft(Object object) {

        // Only the plan's files on the device are deleted. The adapter's list and the plan's
        // downloaded flag are not changed here.
        remoteNetworkPlanManager.deleteNetworkPlanFromDevice((NetworkPlan) object);

        Snackbar snackbar = Snackbar.make(getCoordinatorLayout(), R.string.network_plans_removed_hint, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    @Override
    public void swipeRight(Object object) {

        // Does the same as swipeLeft, so either swipe direction deletes the plan and shows the
        // same hint.
        remoteNetworkPlanManager.deleteNetworkPlanFromDevice((NetworkPlan) object);

        Snackbar snackbar = Snackbar.make(getCoordinatorLayout(), R.string.network_plans_removed_hint, Snackbar.LENGTH_LONG);
        snackbar.show();

    }
}
