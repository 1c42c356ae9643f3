/*
 * Mobile-billing payment screen. The buy button runs requestPin, a RegisterTask whose
 * PhoneCheckListener activates users billed by the network operator. SelectPaymentUidCallback then
 * saves the number and PIN and calls startPurchase. That either hands over to the mobile payment
 * screen or sends the purchase directly, once the AGB are accepted. The request-PIN flow opens
 * RequestPinFragment with this fragment as callback; its reported phone number and PIN request are
 * held in fields and applied in onResume.
 */
package de.norlalin.htd.android.lib.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import de.norlalin.htd.android.lib.AppController;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.model.NetworkInfo2;
import de.norlalin.htd.android.lib.task.RegisterTask;
import de.norlalin.htd.android.lib.util.AgbEntry;
import de.norlalin.htd.android.lib.util.ConfigManager;
import de.norlalin.htd.android.lib.util.GlobalUtil;
import de.norlalin.htd.android.lib.util.HtdDialog;
import de.norlalin.htd.android.lib.util.PaymentTaskLauncher;
import de.norlalin.htd.android.lib.util.StringUtils2;

public class SelectPaymentFragment extends BaseFragment
        implements RequestPinCallback {

    private NetworkInfo2 networkInfo = null;
    /**
     * Any value other than exactly "0.0" or "0,00", including the "unknown" default, makes
     * onCreateView set isMobilePayment.
     */
    private String serviceFee = "unknown";
    /**
     * Number reported by RequestPinFragment, copied into the phone field on the next onResume and
     * then cleared.
     */
    private String pendingPhone = "";
    private boolean isMobilePayment = false;
    /**
     * Set by onPinSent and never reset here; once true, every onResume disables the request-PIN
     * button and shows the hint.
     */
    private boolean pinRequested = false;

    Button buyButton;
    private Button requestPinButton;
    private TextView pinRequestedHint;
    /**
     * The inputs and checkbox are package-private because the listener and callback classes read
     * them.
     */
    EditText phoneInput;
    EditText pinInput;
    CheckBox savePinCheck;

    /**
     * Stores the number as "uid" before starting the activation process; SelectPaymentUidCallback
     * clears it again on error.
     */
    final void activateUser(String phoneNumber, String pin) {
        TicketDatabaseHelper.getInstance(getActivity()).setConfigItem("uid", phoneNumber);
        PaymentTaskLauncher.startDownload(
                new SelectPaymentUidCallback(this),
                getActivity(),
                "generic.FreischaltenProzess",
                null,
                "nutzerFreischalten",
                pin,
                null,
                true,
                false,
                true,
                false
        );
    }

    final boolean isInputValid() {
        // detekt und pin Nummern-check
        return phoneInput.getText().length() > 10 && pinInput.getText().length() > 3;
    }

    /**
     * pendingPhone is cleared before the request fragment opens, so only a number reported during
     * that visit is applied on resume.
     */
    final void openRegistration() {

        Bundle bundle = new Bundle();
        // pass telephone number to registration
        bundle.putString("mobile_number", phoneInput.getText().length() > 0 ? phoneInput.getText().toString() : "");
        // hand over 'this' to our request pin fragment
        RequestPinFragment requestpinfragment = new RequestPinFragment();
        requestpinfragment.setCallback(this);
        pendingPhone = null;
        requestpinfragment.setArguments(bundle);
        super.showFragment(requestpinfragment);
    }

    /**
     * The number is passed to the task's constructor, so execute gets an empty array; the working
     * dialog is handed to the task with it.
     */
    final void requestPin() {
        Dialog dialog = HtdDialog.createWorkingDialog(getActivity());
        RegisterTask registertask = new RegisterTask(
                new PhoneCheckListener(this),
                phoneInput.getText().toString(),
                dialog
        );
        registertask.execute(new String[0]);
    }

    /**
     * The REG_MOB value saved here pre-fills the phone field in onCreateView on later visits.
     */
    final void savePhoneNumber() {
        SharedPreferences.Editor editor = GlobalUtil.getHtdPreferences(getContext()).edit();
        editor.putString("REG_MOB", phoneInput.getText().toString());
        editor.commit();
    }

    /**
     * Writes only when the checkbox is ticked, so callers need not check it first.
     */
    final void savePin() {
        if (savePinCheck.isChecked()) {
            SharedPreferences.Editor editor = getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE).edit();
            editor.putString("STORED_PIN", pinInput.getText().toString());
            editor.commit();
        }
    }

    final void startPurchase() {
        if (this.hasAgbAccepted()) {
            // The mobile payment path navigates without sending the PIN or network info from here.
            if (isMobilePayment) {
                // continue processing in appropriate fragment
                ((HTDActivity) getActivity()).navigateTo(R.id.htd_frag_mobilepayment_purchase_btn);
            } else {
                // continue processing immediately
                String networkResultString = networkInfo.toXml();

                // Concatenate the xml output for selection and add the accepted AGB id
                PaymentTaskLauncher.startDownload(
                        new SelectPaymentPurchaseCallback(this),
                        getActivity(),
                        "generic.TicketErwerbsProzess",
                        networkResultString + "<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>"
                                + AppController.getSelection().toXml()
                                + "<acceptedAgb>"
                                + AppController.getSelection().getMode()
                                + "</acceptedAgb></fbe>",
                        null,
                        pinInput.getText().toString(),
                        null,
                        true,
                        false,
                        true,
                        false
                );
            }
        } else {

            // Retrieve last (valid) AGB
            AgbEntry agb = ConfigManager.getInstance(getActivity()).getAgb(AppController.getSelection().getMode());
            AgbEntry agbEntry;
            if (agb == null) {
                agbEntry = AgbEntry.create(1, getActiveKvp());
            } else {
                agbEntry = agb;
            }

            // Unlike LoginRegisterFragment, the dialog is not kept in a field, because
            // SelectPaymentConfirmListener reads the checkbox from the dialog it receives.
            HtdDialog.createAgbDialog(getActivity(), agbEntry, new SelectPaymentConfirmListener(this));
        }
    }

    @Override
    protected String getLogTag() {
        return "SelectPayment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle extras = getArguments();
        if (extras != null) {
            if (extras.getSerializable("networkInfo") != null) {
                networkInfo = (NetworkInfo2) extras.getSerializable("networkInfo");
            }
            // Up to HONEYCOMB_MR1 the one-argument getString is used and null is replaced by hand;
            // both branches yield "unknown" when the key is absent.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
                serviceFee = extras.getString("servicefee_mno");
                if (serviceFee == null) {
                    serviceFee = "unknown";
                }
            } else {
                serviceFee = extras.getString("servicefee_mno", "unknown");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setActionBarTitle(getString(R.string.pay_via_mobile));

        View fragment = inflater.inflate(R.layout.htd_frag_mobile_billing, container, false);

        // Example: "0,00" keeps the direct purchase path, while "1,99", "0" or "0.00" switch to
        // mobile payment, since only the two exact strings count as free.
        if (!serviceFee.equals("0.0") && !serviceFee.equals("0,00")) {
            isMobilePayment = true;
        }
        Button rB = (Button) fragment.findViewById(R.id.htd_frag_mobilepayment_reg_btn);
        rB.setOnClickListener(new SelectPaymentRegisterListener(this));

        buyButton = (Button) fragment.findViewById(R.id.htd_frag_mobilepayment_buy_btn);
        // Buy starts disabled, and SelectPaymentInputWatcher is attached to both fields below.
        buyButton.setEnabled(false);
        buyButton.setOnClickListener(new SelectPaymentBuyListener(this));

        phoneInput = (EditText) fragment.findViewById(R.id.htd_frag_mobilepayment_telefonnummer);

        pinRequestedHint = (TextView) fragment.findViewById(R.id.pin_requested_hint);
        // Hidden until onResume finds pinRequested set.
        pinRequestedHint.setVisibility(View.GONE);

        pinInput = (EditText) fragment.findViewById(R.id.htd_frag_mobilepayment_pin);
        savePinCheck = (CheckBox) fragment.findViewById(R.id.htd_frag_mobilepayment_save_pin_check);

        // pre-populate phone-no. if already used for mobile payment
        String last_phone_number_used = GlobalUtil.getHtdPreferences(getActivity()).getString("REG_MOB", "");

        // Prefers the number saved at an earlier successful activation and falls back to
        // getPhoneNumber().
        if (StringUtils2.hasText(last_phone_number_used)) {
            phoneInput.setText(last_phone_number_used);
        } else {
            phoneInput.setText(getPhoneNumber());
        }

        requestPinButton = (Button) fragment.findViewById(R.id.htd_frag_mobilepayment_request_pin_btn);
        requestPinButton.setEnabled(true);
        requestPinButton.setOnClickListener(new RequestPinClickListener(this));

        final SelectPaymentInputWatcher watcher = new SelectPaymentInputWatcher(this);
        phoneInput.addTextChangedListener(watcher);
        pinInput.addTextChangedListener(watcher);

        return fragment;
    }

    @Override
    public void onPhoneNumberSent(String telephone) {
        // Only stored here; onResume applies it to the phone field.
        this.pendingPhone = telephone;
    }

    @Override
    public void onPinSent() {
        this.pinRequested = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing after use keeps a later resume from overwriting what the user typed.
        if (StringUtils2.hasText(this.pendingPhone)) {
            phoneInput.setText(this.pendingPhone);
            this.pendingPhone = null;
        }

        // With a number present, focus moves to the PIN field as the next input.
        if (phoneInput.getText().length() > 0) {
            pinInput.requestFocus();
        }

        if (pinRequested) {
            requestPinButton.setEnabled(false);
            pinRequestedHint.setVisibility(View.VISIBLE);
        }
    }

}
