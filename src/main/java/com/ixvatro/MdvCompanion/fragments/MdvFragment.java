/*
 * Base fragment for the app's screens. It sends navigation requests to an AppFragmentController as
 * Command objects, with values attached under the string keys declared here. It also holds shared
 * helpers for dialogs, the soft keyboard, the action bar and location checks. A subclass sets
 * sectionTag to name itself. The controller comes either through the constructor or later through
 * setAppFragmentController. Only one progress dialog is tracked: each new one replaces the
 * previous one, and onDestroy dismisses whatever is left. Information dialogs are built on the UI
 * thread and skipped while one is still showing.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.contacts.ContactManager;
import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.bar.MapBarController;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.content.OdvSuggestHelper;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;

/**
 * The lint check for fragments with non-default constructors is suppressed because of the
 * controller-taking constructor. When the system recreates the fragment it uses the no-argument
 * one, so the controller stays null until it is set again.
 */
@SuppressLint("ValidFragment")
public class MdvFragment extends Fragment {

    /**
     * Command names sent to the controller. The PARAMETER_ constants below are keys for the values
     * attached to those commands.
     */
    public static final String COMMAND_CHANGE_DRAWER_ICON = "CHANGE_DRAWER_ICON";
    public static final String COMMAND_SHOW_LOWER_PAGE = "SHOW_LOWER_PAGE";
    public static final String COMMAND_SHOW_PAGE = "SHOW_PAGE";
    public static final String COMMAND_SHOW_MAP = "COMMAND_SHOW_MAP";
    public static final String COMMAND_HIDE_MAP = "COMMAND_HIDE_MAP";
    public static final String COMMAND_PREPARE_MAP = "COMMAND_PREPARE_MAP";
    public static final String COMMAND_SHOW_DATE_TIME_DIALOG = "COMMAND_SHOW_DATE_TIME_DIALOG";
    public static final String COMMAND_SHOW_USE_ODV_DIALOG = "COMMAND_SHOW_USE_ODV_DIALOG";
    public static final String COMMAND_CLOSE_FRAGMENT = "COMMAND_CLOSE_FRAGMENT";
    public static final String COMMAND_CLOSE_SIDEBAR = "COMMAND_CLOSE_SIDEBAR";
    public static final String PARAMETER_ODV = "PARAMETER_ODV";
    public static final String PARAMETER_MAP_CENTER = "PARAMETER_MAP_CENTER";
    public static final String PARAMETER_ZOOMLEVEL = "PARAMETER_ZOOMLEVEL";
    public static final String PARAMETER_OPEN_TOOLTIP = "PARAMETER_OPEN_TOOLTIP";
    public static final String PARAMETER_PAGE = "PARAMETER_PAGE";
    public static final String PARAMETER_PAGE_TAG = "PARAMETER_PAGE_TAG";
    public static final String PARAMETER_DEPARTURE = "PARAMETER_DEPARTURE";
    public static final String PARAMETER_TRIP = "PARAMETER_TRIP";
    public static final String PARAMETER_CLEAR_STACK = "PARAMETER_CLEAR_STACK";
    public static final String PARAMETER_ADD_TO_BACKSTACK = "PARAMETER_ADD_TO_BACKSTACK";
    public static final String PARAMETER_ADDITIONAL_BOOL = "ADDITIONAL_BOOL";


    /**
     * Null until it is passed in or set. showPage checks for null, but bringMyselfToForeground
     * needs it to be set.
     */
    private AppFragmentController appFragmentController = null;
    /**
     * Stays "NotIdentified" unless a subclass assigns its own tag. This value is what
     * bringMyselfToForeground sends as PARAMETER_PAGE_TAG.
     */
    protected String sectionTag = "NotIdentified";
    protected boolean lowerPage = false;

    /**
     * The single progress dialog currently tracked, or null when none is shown.
     */
    private ProgressDialog progressDialog;

    public MdvFragment() {
        super();
    }

    public MdvFragment(AppFragmentController appFragmentController) {
        super();
        this.appFragmentController = appFragmentController;
    }

    /**
     * Asks the controller to show the page registered under this fragment's own section tag.
     */
    protected void bringMyselfToForeground() {
        Command cmd = new Command(COMMAND_SHOW_PAGE);
        cmd.setParameter(PARAMETER_PAGE_TAG, getSectionTag());
        getAppFragmentController().onCommandTriggered(this, cmd);
    }

    public void closeSoftKeyboard() {
    }


    protected AppFragmentController getAppFragmentController() {
        return this.appFragmentController;
    }

    public String getSectionTag() {
        return sectionTag;
    }

    /**
     * Needs the fragment to be attached, because getActivity() returns null otherwise.
     */
    public View getCoordinatorLayout() {
        return getActivity().findViewById(R.id.coordinator_layout);
    }

    public boolean goToPreviousState() {
        return false;
    }

    public void hideHeader() {
    }

    /**
     * Kept so that showInformationDialog can ignore new requests while this dialog is still on
     * screen.
     */
    protected AlertDialog informationDialog;

    /**
     * Dismissal can fail if the window is already gone. Such errors are only logged, and the
     * finally block clears the field either way so the next show starts fresh.
     */
    protected void hideProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (IllegalArgumentException e) {
            Log.e("KA", "IllegalARgument");
        } catch (Exception e) {
            Log.e("KA", "Exception");
        } finally {
            progressDialog = null;
        }
    }

    /**
     * Hides the progress dialog on the UI thread, for callbacks that arrive off it; nothing is
     * done once the fragment is detached.
     */
    protected void hideProgressDialogOnUiThread() {
        final Activity activity = getActivity();
        // The activity is read once, so a detach after this check cannot leave the posted Runnable
        // without an activity to run on.
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismisses any remaining progress dialog so it does not outlive the fragment.
        hideProgressDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getArguments();

        // Inflating with no parent means the container's layout params are not applied to the XML
        // root.
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.test, null, false);

        return rootView;

    }


    protected void initLayout() {
        // Empties the shared toolbar container so the subclass can fill it. This needs an attached
        // activity whose layout has toolbar_container.
        LinearLayout toolBarContainer = (LinearLayout) getActivity().findViewById(R.id.toolbar_container);
        toolBarContainer.removeAllViews();
    }

    /**
     * Returns true if either the GPS or the network provider is enabled. An exception from
     * isProviderEnabled counts as disabled. When both are off, it shows a dialog offering the
     * location settings and returns false at once, without waiting for the user's choice.
     */
    protected boolean isLocationServiceEnabled() {
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        if (!gps_enabled && !network_enabled) {
            // notify user
            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
            dialog.setMessage(getContext().getResources().getString(R.string.location_service_disabled));
            dialog.setPositiveButton(getContext().getResources().getString(R.string.open_location_settings), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Only opens the system settings screen. Nothing here checks again afterwards,
                    // so the caller must call this method again to get the new state.
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    getContext().startActivity(myIntent);
                }
            });
            dialog.setNegativeButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {

                }
            });
            dialog.show();
            return false;

        }
        return true;

    }

    public void onFragmentChanged() {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        if (getActivity() != null) {
            setHasOptionsMenu(true);
            super.onResume();
        }
    }

    /**
     * A null title leaves the current one unchanged. The host must be an AppCompatActivity with a
     * support action bar.
     */
    protected void setActionBarTitle(String title) {
        if (title != null)
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
    }

    protected void setAppFragmentController(AppFragmentController appFragmentController) {
        this.appFragmentController = appFragmentController;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (menuVisible) {
            // Calling onResume again when the menu becomes visible re-requests the options menu.
            // It also re-runs any subclass onResume logic each time this happens.
            if (getActivity() != null)
                onResume();

        }

    }

    public boolean shouldShowMapBar() {
        return true;
    }

    public void showSoftKeyboard(EditText editText) {
        // Any failure, such as a detached activity, is swallowed, so the keyboard just does not
        // appear.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, 0);
        } catch (Exception e) {
        }
    }

    protected void showDialog(int dialogID) {
        getActivity().showDialog(dialogID);
    }

    /**
     * items holds the labels and commands is a parallel list, so a tap at index i passes
     * commands.get(i). For example, with items ["A","B"] and commands ["a","b"], tapping B
     * delivers "b". A null or empty items list shows nothing and never calls the listener.
     */
    public void showDialogChoice(String title, ArrayList<String> items, final ArrayList<String> commands, final MdvTabActivity.DialogResponseListener listener) {
        if (items != null && items.size() != 0) {
            CharSequence itemList[] = new CharSequence[items.size()];
            for (int i = 0; i < items.size(); i++)
                itemList[i] = items.get(i);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(title);
            builder.setItems(itemList, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // If commands is shorter than items, get throws here. The exception is caught
                    // and printed, and the listener is not notified.
                    try {
                        dialog.dismiss();
                        if (listener != null) listener.onItemSelected(commands.get(item));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // Back-button or outside cancellation is reported through onCancel rather than
            // onItemSelected.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    try {
                        dialog.dismiss();
                        if (listener != null) listener.onCancel();
                    } catch (Exception ex) {
                    }
                }
            });

            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    public void showHeader() {
    }


    protected void showInformationDialog(String infoMessage) {
        showInformationDialog(infoMessage, null);
    }

    /**
     * Builds the dialog on the UI thread, so it can be called from any thread. isAdded is checked
     * again inside the Runnable because the fragment may detach before it runs. A message that
     * arrives while another information dialog is showing is dropped, not queued.
     */
    protected void showInformationDialog(final String infoMessage, final InformationDialogListener listener) {
        final Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAdded() && (informationDialog == null || !informationDialog.isShowing())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(infoMessage)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    if (listener != null) listener.onInformationDialogDismissed();
                                }
                            });
                    informationDialog = builder.create();
                    informationDialog.show();
                }
            }
        });
    }

    /**
     * Like bringMyselfToForeground but for any tag. It does nothing when no controller is set.
     */
    public void showPage(String tag) {
        Command cmd = new Command(COMMAND_SHOW_PAGE);
        cmd.setParameter(PARAMETER_PAGE_TAG, tag);
        if (appFragmentController != null) appFragmentController.onCommandTriggered(this, cmd);
    }


    /**
     * These overloads fall back to the localized "PleaseWait" text and all funnel into the
     * three-argument version.
     */
    protected synchronized void showProgressDialog(DialogInterface.OnCancelListener cancelListener) {
        showProgressDialog(I18n.get("PleaseWait"), cancelListener);
    }

    protected synchronized void showProgressDialog() {
        showProgressDialog(I18n.get("PleaseWait"), null);
    }

    public synchronized void showProgressDialog(String text) {
        showProgressDialog(text, null, null);
    }

    public synchronized void showProgressDialog(String text, DialogInterface.OnCancelListener cancelListener) {
        showProgressDialog(text, cancelListener, null);

    }

    /**
     * Replaces any existing progress dialog. Cancelable is set explicitly only when a cancel
     * listener is given. getActivity() must be non-null when this is called.
     */
    public synchronized void showProgressDialog(String text, DialogInterface.OnCancelListener cancelListener, DialogInterface.OnDismissListener dismissListener) {

        hideProgressDialog();

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(text);

        if (cancelListener != null) {
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(cancelListener);
        }

        if (dismissListener != null) {
            progressDialog.setOnDismissListener(dismissListener);
        }

        progressDialog.show();
    }


    /**
     * When the "UseContacts.Enabled" preference is absent or "true" in any letter case, contact
     * suggestions are enabled. Any other value, such as "false", removes the contact manager.
     */
    protected void useContactCheck(OdvSuggestHelper odvSuggest) {
        String useContactsEnabled = ProfileManager.getInstance().getAppPreference("UseContacts.Enabled");
        if (useContactsEnabled == null || "true".equalsIgnoreCase(useContactsEnabled)) {
            odvSuggest.setContactManager(new ContactManager(getActivity().getApplicationContext()));
        } else {
            odvSuggest.setContactManager(null);
        }
    }


    /**
     * Receives commands from fragments together with the fragment that sent them. It also manages
     * the map bar status listener and the action bar titles.
     */
    public interface AppFragmentController {
        public void onCommandTriggered(MdvFragment fragment, Command cmd);

        public void setMapBarStatusListener(MapBarController.MapBarStatusListener listener);

        public void unsetMapBarStatusListener();

        public void setActionBarTitle(MdvFragment fragment, String title);
    }


    /**
     * Called after the user presses OK on an information dialog.
     */
    public interface InformationDialogListener {
        public void onInformationDialogDismissed();
    }

    public boolean onBackClick() {
        return false;
    }

    public boolean isLowerPage() {
        return lowerPage;
    }

    public void setLowerPage(boolean lowerPage) {
        this.lowerPage = lowerPage;
    }
}
