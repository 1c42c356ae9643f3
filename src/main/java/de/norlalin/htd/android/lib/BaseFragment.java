/*
 * Base class for the app's fragments. It logs each lifecycle step under the subclass's getLogTag
 * value and shows error, info and version dialogs through HtdDialog. The last dialog of each kind
 * is kept in dialog or infoDialog so that onPause can dismiss it. Navigation, header changes and
 * back stack cleanup go to the host activity, which is cast to HTDActivity, so those helpers need
 * the fragment to be attached to such an activity. It also reads shared state: the active KVP, the
 * PIN and the detected phone number from the "HTD" preferences, and the terms flags, user id and
 * tariff data from TicketDatabaseHelper.
 */
package de.norlalin.htd.android.lib;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.norlalin.htd.android.lib.adapter.GpsLocationAdapter;
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.model.NetworkInfo2;
import de.norlalin.htd.android.lib.util.AppVersionInfo;
import de.norlalin.htd.android.lib.util.ConfigManager;
import de.norlalin.htd.android.lib.util.GlobalUtil;
import de.norlalin.htd.android.lib.util.HtdDialog;
import de.norlalin.htd.android.lib.util.HttpsRequestSender;
import de.norlalin.htd.android.lib.util.NumberUtil;
import de.norlalin.htd.android.lib.util.StringUtils2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The fragment passes itself as the button listener of the dialogs it shows. Because onClick here
 * is empty, subclasses override it if they need to react to a button.
 */
public abstract class BaseFragment extends Fragment implements DialogInterface.OnClickListener {

    protected boolean initialized = false;

    /**
     * Raw list of maps keyed "icon" and "title", filled by initMenuItems, for subclasses to bind
     * to a SimpleAdapter.
     */
    protected ArrayList menuItems = null;

    /**
     * Each new dialog overwrites these references, so onPause dismisses only the latest error
     * dialog and the latest info dialog.
     */
    public Dialog dialog = null;
    public Dialog infoDialog = null;

    protected Locale locale = Locale.getDefault();

    /**
     * Static, so the flag is shared by every fragment for the life of the process. Once it is true
     * and a number is stored, getPhoneNumber stops asking the TelephonyManager.
     */
    private static boolean phoneNumberChecked = false;


    protected abstract String getLogTag();

    /**
     * The title comes from a string resource. No preference id is passed, so whether the dialog
     * appears depends only on showAlways.
     */
    protected void showInfoDialog(int idTitle, String messageText, boolean showAlways) {
        infoDialog = HtdDialog.showMessageDialogOnce(getActivity(),
                getString(idTitle),
                messageText,
                R.drawable.ic_dialog_info,
                R.string.polish_command_ok,
                this,
                showAlways,
                null);
    }

    public void showFragment(Fragment frag) {
        ((HTDActivity) getActivity()).switchFragment(frag);
    }

    /**
     * A true remove adds tag to the activity's back stack tags and a false one removes it, and
     * this happens before the switch.
     */
    protected void showTrackedFragment(Fragment frag, boolean remove, String tag) {
        if (remove)
            ((HTDActivity) getActivity()).getBackStackTags().add(tag);
        else
            ((HTDActivity) getActivity()).getBackStackTags().remove(tag);

        ((HTDActivity) getActivity()).switchFragment(frag);

    }

    /**
     * An empty errorMsg is replaced by errorType as the message text, and a null errorMsg throws
     * at length(). When the fragment is detached, no dialog is built and the dialog field keeps
     * its old value.
     */
    public void showErrorDialog(String errorMsg, String errorType) {
        if (errorMsg.length() == 0)
            errorMsg = errorType;

        if (getActivity() != null) {
            dialog =
                    HtdDialog.createDialogFromResource(
                            getActivity(),
                            R.string.title_Fehler,
                            errorMsg,
                            R.drawable.ic_fehler,
                            R.string.polish_command_ok,
                            this,
                            false);
        }
    }

    public void showInfo(String infoMsg, boolean showAlways) {
        this.infoDialog = HtdDialog.showMessageDialogOnce(getActivity(),
                "Information",
                infoMsg,
                R.drawable.ic_info,
                R.string.polish_command_ok,
                this,
                showAlways,
                null);
    }

    /**
     * Builds the list only once, as a single placeholder row with icon 0 and the "no entries"
     * text. Later calls keep the existing list unchanged.
     */
    protected void initMenuItems() {
        if (menuItems == null) {
            menuItems = new ArrayList<HashMap<String, Object>>();

            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("icon", 0);
            item.put("title", getString(R.string.msg_NoEntries));

            menuItems.add(item);
        }
    }

    /**
     * Searches the activity's whole view tree, not just this fragment's view.
     */
    protected View findView(int id) {
        return getActivity().findViewById(id);
    }

    /**
     * preferenceId is both the key that DontShowAgainListener writes and the id handed to
     * HtdDialog, so a stored choice can keep the dialog from showing again.
     */
    protected void showInfoDialogWithCallback(String message, String preferenceId) {
        infoDialog = HtdDialog.showMessageDialogOnce(
                getActivity(),
                "Information",
                message,
                R.drawable.ic_dialog_info,
                R.string.polish_command_ok,
                new de.norlalin.htd.android.lib.DontShowAgainListener(this, preferenceId), true,
                preferenceId);
    }

    protected void showTitledDialog(String title, String infoMsg, String dialogId) {
        infoDialog = HtdDialog.showMessageDialogOnce(getActivity(), title, infoMsg, R.drawable.ic_dialog_info,
                R.string.polish_command_ok, this, true, dialogId);
    }

    protected void setActivityStatus(String logTag, boolean isUserAction) {
        ((HTDActivity) getActivity()).cleanupBackstack(logTag, isUserAction);
    }

    /**
     * Sets the header text first and then lets the activity refresh its logo.
     */
    protected void setActionBarTitle(final String title) {
        final HTDActivity a = (HTDActivity) getActivity();
        a.setHeaderTitle(title);
        a.updateLogo();
    }

    /**
     * Does nothing while the fragment is detached.
     */
    protected void showInfoMessage(String text) {
        if (getActivity() != null) {
            infoDialog = HtdDialog.showMessageDialogOnce(getActivity(), "Information", text, R.drawable.ic_dialog_info,
                    R.string.polish_command_ok, this, true, null);
        }
    }

    protected HTDActivity getHtdActivity() {

        return ((HTDActivity) getActivity());
    }

    /**
     * Builds three lines: app version, structure version and config version. The app line gets a
     * suffix when requests do not go to the main server.
     */
    protected void showVersionInfo() {
        final StringBuilder infoText = new StringBuilder();
        final String appAddition = HttpsRequestSender.isMainServer() ? "" : " (Testversion)";

        AppVersionInfo appVersionInfo = new AppVersionInfo(getActivity());

        infoText.append(getString(R.string.lbl_VerInfo_App) + ": " + appVersionInfo.getAppVersion() + appAddition + "\n")
                .append(getString(R.string.lbl_VerInfo_Struk) + ": " + appVersionInfo.getStructureVersion() + "\n")
                .append(getString(R.string.lbl_VerInfo_TM) + ": " + ConfigManager.getInstance(getActivity()).getConfigVersion());

        showTitledDialog(getString(R.string.lbl_VerInfo), infoText.toString(), null);
    }

    /**
     * Returns null until a subclass assigns values.
     */
    public int[] getValues() {
        return values;
    }

    public void onBackPressed2() {
        Log.d(this.getLogTag(), "onBackPressed");
    }

    /**
     * Gibt das aktuelle KVP
     * zurück.
     *
     * @return kvp
     */
    protected final int getActiveKvp() {
        // Returns 0 when ACTIVE_KVP has never been written.
        return GlobalUtil.getHtdPreferences(getActivity()).getInt("ACTIVE_KVP",
                0);
    }

    /**
     * The number comes from NetworkInfo2 when its status check passes. Otherwise it comes from the
     * "HTD" preferences, refreshed from the SIM line number when the permission allows. Returns ""
     * when nothing has been detected.
     */
    protected String getPhoneNumber() {

        String mobileNumber;
        NetworkInfo2 mdm = new NetworkInfo2(getActivity(), getResources());

        // In this case the getFormattedMsisdn value is used, and the permission check and
        // preference caching are skipped.
        if (mdm.isHeStatus()) {
            mobileNumber = mdm.getFormattedMsisdn();
        } else {

            SharedPreferences preferences = getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE);
            String oldMobileNumber = preferences.getString("DETECTED_MOBILE_NUMBER", "");

            if (GpsLocationAdapter.hasPermission(
                    getHtdActivity(),
                    Manifest.permission.READ_PHONE_STATE)) {

                // The number is read from the SIM on the first call in the process, or whenever
                // the stored number is empty. Otherwise the cached value stands.
                if (!phoneNumberChecked || TextUtils.isEmpty(oldMobileNumber)) {

                    TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                    String newMobileNumber = telephonyManager.getLine1Number();

                    // A null or empty line number is stored as "", and anything else is normalized
                    // first.
                    newMobileNumber = StringUtils2.isNullOrEmpty(newMobileNumber) ? "" : NumberUtil.normalizePhoneNumber(newMobileNumber);

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("DETECTED_MOBILE_NUMBER", newMobileNumber);
                    // commit writes synchronously, so the read further down already sees the new
                    // value.
                    editor.commit();

                    phoneNumberChecked = true;
                }
            } else {
                // Request code 2. The answer arrives later at the activity, so this call still
                // returns whatever is stored, possibly "".
                ActivityCompat.requestPermissions(
                        getHtdActivity(),
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        2);
            }

            mobileNumber = preferences.getString("DETECTED_MOBILE_NUMBER", "");
        }

        return mobileNumber;
    }

    /**
     * The "agbs" config value is a decimal bit set of accepted ticket modes. For example, flags 5
     * with mode 4 gives 5 & 4 = 4, which is accepted, while mode 2 gives 0, which is not. An empty
     * value counts as 0, and text that is not a number throws NumberFormatException.
     */
    protected boolean hasAgbAccepted() {

        String flagsText = TicketDatabaseHelper
                .getInstance(getActivity())
                .getConfigValue("agbs");

        int flags = Integer
                .parseInt(TextUtils.isEmpty(flagsText) ? "0" : flagsText);

        Log.i(getLogTag(), "flags: " + flags);
        Log.i(getLogTag(), "ticket agb typ: " + AppController
                .getSelection()
                .getMode());

        return (flags & AppController
                .getSelection()
                .getMode()) > 0;

    }

    /**
     * Sets the current mode's bits in the stored flags. For example, flags 1 with mode 4 is saved
     * as "5", and repeating the call leaves the value unchanged.
     */
    public void acceptAgb() {
        String flags = TicketDatabaseHelper.getInstance(getActivity()).getConfigValue("agbs");

        int flagsNumber = Integer.parseInt(TextUtils.isEmpty(flags) ? "0" : flags);

        Log.i(getLogTag(), "flags: " + flagsNumber);
        Log.i(getLogTag(), "ticket agb typ: " + AppController.getSelection().getMode());

        flagsNumber |= AppController.getSelection().getMode();

        TicketDatabaseHelper.getInstance(getActivity()).setConfigItem("agbs", String.valueOf(flagsNumber));

    }

    /**
     * True only for a non-empty "uid" value.
     */
    protected boolean hasUserId() {

        String uid = TicketDatabaseHelper.getInstance(getActivity()).getConfigValue("uid");

        return uid.length() > 0;
    }

    protected String getTicketPriceText() {

        // For a value of 8 the index is log2(8) = 3, picking item 3 from config list 0.
        long ticketPriceuT = AppController.getSelection().getValue(0);

        // The tariff terms link of the selected ticket type (its one bit gives the index).
        return ConfigManager
                .getInstance(getActivity())
                .getItem(
                        0,
                        GlobalUtil.log2(ticketPriceuT)).getRoute();
    }

    /**
     * Takes the tariff's registration URL, removes every "register.flow", and appends "agb.html".
     * For example, "a/b/register.flow" becomes "a/b/agb.html".
     */
    protected String getAgbUrl() {

        int kvp = 0;

        // parseInt throws NumberFormatException for a null or non-numeric "pkvp", which leaves kvp
        // at 0.
        try {
            kvp = Integer.parseInt(TicketDatabaseHelper
                    .getInstance(getActivity())
                    .getConfigValue("pkvp"));
        } catch (NumberFormatException nfe) {
        }

        // A kvp of 0 means no usable "pkvp", so the ACTIVE_KVP preference is used instead.
        if (kvp == 0) {
            kvp = getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE).getInt("ACTIVE_KVP", 0);
        }

        return TicketDatabaseHelper
                .getInstance(getActivity())
                .getTarif(kvp)
                .getRegUrl()
                .replace("register.flow", "") + "agb.html";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(this.getLogTag(), "onActivityCreated()");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(this.getLogTag(), "onAttach()");
    }

    /**
     * Empty, so the OK buttons of dialogs that use this listener trigger nothing extra here.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(this.getTag(), "onCreate");
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(this.getTag(), "onCreateOptionsMenu");
        inflater.inflate(R.menu.main_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(this.getLogTag(), "onCreateView()");

        // Reports a screen view under the log tag each time the view is created.
        ConnectivityRegistry.getInstance((Context) getActivity()).sendScreenView(this.getLogTag(), this.getContext());

        // The base Fragment returns null here, so subclasses inflate their own view and call this
        // for its logging and reporting.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(this.getLogTag(), "onDestroy()");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(this.getLogTag(), "onDestroyView()");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(this.getLogTag(), "onDetach()");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(this.getTag(), "onOptionsItemSelected");

        boolean retval = true;
        // Handles exit, which finishes the activity, and version info. Every other item falls
        // through to the superclass.
        if (item.getItemId() == R.id.menu_item_AppBeenden) {
            getActivity().finish();
        } else if (item.getItemId() == R.id.menu_item_VerInfo) {
            showVersionInfo();
        } else {
            // not handled here
            retval = false;
        }

        if (!retval)
            retval = super.onOptionsItemSelected(item);

        return retval;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(this.getTag(), "onPause");

        // Closes open dialogs so none stays on screen for a fragment that is pausing.
        if (dialog != null)
            dialog.dismiss();
        if (infoDialog != null)
            infoDialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(this.getLogTag(), "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(this.getLogTag(), "onStart()");

    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(this.getLogTag(), "onStop()");
    }

    protected boolean hasStoredPin() {
        return StringUtils2.isNotEmpty(this.getStoredPin());
    }

    protected String getStoredPin() {
        return getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE).getString("STORED_PIN", "");
    }

    protected boolean isNetworkConnected() {

        final ConnectivityManager cm = (ConnectivityManager) getHtdActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        final NetworkInfo netInfo = cm.getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when no network is active, which counts as not
        // connected.
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Starts activities through the host activity, so the fragment must be attached.
     */
    @Override
    public void startActivity(Intent intent) {
        ((HTDActivity) getActivity()).startActivity(intent);
    }

    protected int[] values = null;
}
