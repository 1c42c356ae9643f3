/*
 * Screen for entering phone number and PIN before buying a ticket. A click on login-and-purchase
 * starts a CredentialsController, which calls onCredentialsReady. From there a valid service fee
 * hands over to the mobile payment purchase screen; otherwise activateUser runs first and
 * LoginUidCallback then calls startPurchase. startPurchase sends the purchase only once the AGB
 * are accepted. Otherwise it opens the AGB dialog, whose ConfirmDialogListener calls startPurchase
 * again after acceptance.
 */
package de.norlalin.htd.android.lib.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import de.norlalin.htd.android.lib.AppController;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.client.credentials.CredentialsCallback;
import de.norlalin.htd.android.lib.client.credentials.CredentialsController;
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.model.NetworkInfo2;
import de.norlalin.htd.android.lib.pauswahl.obj.PriceInfo;
import de.norlalin.htd.android.lib.util.AgbEntry;
import de.norlalin.htd.android.lib.util.ConfigManager;
import de.norlalin.htd.android.lib.util.GlobalUtil;
import de.norlalin.htd.android.lib.util.HtdDialog;
import de.norlalin.htd.android.lib.util.PaymentTaskLauncher;
import de.norlalin.htd.android.lib.util.StringUtils2;

public class LoginRegisterFragment extends BaseFragment
        implements CredentialsCallback {

    /**
     * Set in onCreateView only when arguments exist, either from the "networkInfo" argument or
     * newly built; startPurchase serializes it into the request.
     */
    private NetworkInfo2 networkInfo = null;
    /**
     * Package-private because LoginUidCallback reads it to save the registered mobile number after
     * activation.
     */
    String phoneNumber = "";
    /**
     * Holds the PIN from onCredentialsReady until the purchase request is sent, and is cleared
     * right after.
     */
    private String pin = "";
    /**
     * Taken from the "servicefee_mno" argument; PriceInfo.isPriceValid on it decides which path
     * onCredentialsReady takes.
     */
    private String serviceFee = "";

    Button loginPurchaseButton;
    private Button registerButton;
    private EditText phoneInput;
    private EditText pinInput;
    private CheckBox savePinCheck;

    /**
     * Holds the AGB dialog built in startPurchase, so ConfirmDialogListener can read its checkbox.
     */
    HtdDialog credentialsPrompt;

    /**
     * Stores the number as the "uid" config item before starting "generic.FreischaltenProzess"
     * with action "nutzerFreischalten"; LoginUidCallback resets the uid to empty if the process
     * reports an error.
     */
    private void activateUser(String phone, String pinValue) {
        TicketDatabaseHelper.getInstance(getActivity()).setConfigItem("uid", phone);
        PaymentTaskLauncher.startDownload(new LoginUidCallback(this), getActivity(), "generic.FreischaltenProzess", null, "nutzerFreischalten", pinValue, null, true, false, true, false);
    }

    @Override
    protected String getLogTag() {
        return "LoginRegister";
    }

    /**
     * Example: an 11-character number and a 4-digit PIN pass, while a 10-character number or a
     * 3-digit PIN fail.
     */
    final boolean isInputValid() {
        // detekt und pin Nummern-check
        return phoneInput.getText().length() > 10 && pinInput.getText().length() > 3;
    }

    @Override
    public void onCredentialsReady() {
        // Reads both fields at callback time, after the credentials flow, not when the button was
        // clicked.
        phoneNumber = phoneInput.getText().toString();
        pin = pinInput.getText().toString();
        // The PIN is written under STORED_PIN only when the checkbox is ticked; commit writes
        // synchronously.
        if (savePinCheck.isChecked()) {
            SharedPreferences.Editor editor = getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE).edit();
            editor.putString("STORED_PIN", pin);
            editor.commit();
        }
        // Valid fee: the mobile payment screen continues the purchase. Otherwise the user is
        // activated first, and the purchase follows from LoginUidCallback.
        if (PriceInfo.isPriceValid(serviceFee)) {
            // continue processing after successful authentication
            ((HTDActivity) getActivity()).navigateTo(R.id.htd_frag_mobilepayment_purchase_btn);
        } else {
            activateUser(phoneNumber, pin);
        }
    }

    /**
     * Called from LoginUidCallback and from ConfirmDialogListener. Without accepted AGB it only
     * opens the dialog, so the purchase is sent on the second call.
     */
    final void startPurchase() {
        if (hasAgbAccepted()) {
            final String networkResultString = networkInfo.toXml();
            // The body is the network XML followed by an fbe element. It holds the portal marker,
            // the selection XML and acceptedAgb carrying the selection's mode.
            PaymentTaskLauncher.startDownload(new LoginPurchaseCallback(this), getActivity(), "generic.TicketErwerbsProzess", networkResultString + "<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>" + AppController.getSelection().toXml() + "<acceptedAgb>" + AppController.getSelection().getMode() + "</acceptedAgb></fbe>", null, pin, null, true, false, true, false );
            // After this, another call without fresh credentials would send an empty PIN.
            pin = "";
        } else {

            // Retrieve last (valid) AGB
            AgbEntry agb = ConfigManager.getInstance(getActivity()).getAgb(AppController.getSelection().getMode());
            // If no AGB is stored for the selection's mode, an entry is created with 1 and the
            // active kvp.
            if (agb == null) {
                agb = AgbEntry.create(1, getActiveKvp());
            }

            credentialsPrompt = HtdDialog.createAgbDialog(
                    getActivity(), agb, new ConfirmDialogListener(this)
            );
        }
    }

    final void openCredentialsPrompt() {
        FragmentActivity fragmentactivity = getActivity();
        CredentialsController credentialscontroller = new CredentialsController(
                getActivity(),
                fragmentactivity.getSupportFragmentManager(),
                this
        );
        credentialscontroller.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final Bundle extras = getArguments();

        if (extras != null) {

            // The phone number comes from "telefonNummer" and falls back to getPhoneNumber() when
            // blank.
            serviceFee = extras.getString("servicefee_mno");
            if (extras.getSerializable("networkInfo") != null) {
                networkInfo = (NetworkInfo2) extras.getSerializable("networkInfo");
            } else {
                // create networkkabfrage
                networkInfo = new NetworkInfo2(getActivity(),getResources());
            }
            phoneNumber = extras.getString("telefonNummer");
            if (StringUtils2.isBlank(phoneNumber)) {
                phoneNumber = getPhoneNumber();
            }
        }

        View fragment = inflater.inflate(R.layout.htd_frag_loginregisterkaufen, container, false);

        phoneInput = (EditText) fragment.findViewById(R.id.htd_frag_loginregister_telefonnummer);
        // A user who already has a uid sees the REG_MOB number saved at an earlier activation, not
        // the argument number.
        String phoneNumberUsed = hasUserId() ? GlobalUtil.getHtdPreferences(getActivity()).getString("REG_MOB", "") : phoneNumber;
        phoneInput.setText(phoneNumberUsed);

        pinInput = (EditText) fragment.findViewById(R.id.htd_frag_loginregister_pin);
        savePinCheck = (CheckBox) fragment.findViewById(R.id.htd_frag_loginregister_savepin);
        // A stored PIN is not filled into the field; only the "****" hint and the ticked checkbox
        // show that one exists.
        if (hasStoredPin()) {
            pinInput.setHint("****");
            savePinCheck.setChecked(true);
        }

        this.registerButton = (Button) fragment.findViewById(R.id.htd_frag_loginregister_register_btn);
        registerButton.setOnClickListener(new RegisterClickListener(this));

        this.loginPurchaseButton = (Button) fragment.findViewById(R.id.htd_frag_loginregister_loginpurchase_btn);
        // The button starts disabled; LoginInputWatcher is attached to both fields and receives
        // their edits.
        loginPurchaseButton.setEnabled(false);
        loginPurchaseButton.setOnClickListener(new LoginPurchaseClickListener(this));

        final LoginInputWatcher watcher = new LoginInputWatcher(this);
        phoneInput.addTextChangedListener(watcher);
        pinInput.addTextChangedListener(watcher);

        return fragment;
    }



}
