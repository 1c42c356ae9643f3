/*
 * Runs a direct credit card ticket purchase from one form: it validates the owner, card number,
 * expiry, CVC, mobile number, optional email and terms consent, and optionally stores email, phone
 * and card number in shared preferences. Submitting starts a "generic.DirektPaymentProcess"
 * download, and onResult dispatches each finished process by its manager name. Response codes 0 or
 * 1, or code 3 from a 3DS reply handled by ThreeDsAuthTask, lead to payWithoutAuthentication,
 * which creates a user profile. Its onLoaded callback then starts the unlock process and the
 * ticket purchase. The fields creditCardData, paymentResult and userId carry state between these
 * steps, so they must run in this order.
 */
package de.norlalin.htd.android.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.fragment.util.CreditCardValidator;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.pauswahl.obj.PriceInfo;
import de.norlalin.htd.android.lib.s3d.AuthorizationListener;
import de.norlalin.htd.android.lib.task.LoadCallback2;
import de.norlalin.htd.android.lib.task.ProfileLoadTask;
import de.norlalin.htd.android.lib.util.ChangePersonalData;
import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.DateSelectedCallback;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.DirectPaymentResponse;
import de.norlalin.htd.android.lib.util.DownloadListener;
import de.norlalin.htd.android.lib.util.EmailValidator;
import de.norlalin.htd.android.lib.util.HtdDialog;
import de.norlalin.htd.android.lib.util.NumberUtil;
import de.norlalin.htd.android.lib.util.PaymentTaskLauncher;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.RegistrationData;
import de.norlalin.htd.android.lib.util.ResponseParser;
import de.norlalin.htd.android.lib.util.StringUtils2;
import de.norlalin.htd.ipsi.AssortmentUtil;

/**
 * Serves as its own listener for the submit button, the date picker, profile creation, process
 * downloads and 3DS authorization callbacks.
 */
public class DirectPaymentCardFragment extends BaseFragment implements View.OnClickListener, AuthorizationListener,
        LoadCallback2, DateSelectedCallback, DownloadListener, View.OnFocusChangeListener {
    /**
     * Filled by fillCardData only after the form validates. payWithoutAuthentication reads it
     * later, so it holds the values from the last successful submit.
     */
    private ChangePersonalData creditCardData = new ChangePersonalData();
    /**
     * Package-private so ThreeDsAuthTask can set it. Set either in onResult or by that task before
     * profile creation, and dereferenced in onLoaded, so it must be set before onLoaded runs.
     */
    DirectPaymentResponse paymentResult;
    /**
     * Starts at the current time and is passed to the picker as its preselection. After each pick
     * it is replaced, so the picker reopens at the last chosen value.
     */
    private Calendar expiryCalendar = Calendar.getInstance();
    private EditText ownerEdit = null;
    private CreditCardEditText cardNumberEdit = null;
    private EditText expiryEdit = null;
    private EditText cvcEdit = null;
    private EditText mobileEdit = null;
    private EditText emailEdit = null;
    private CheckBox saveOnDeviceCheck = null;
    private CheckBox termsCheck = null;
    private TextView phoneErrorView = null;
    private TextView cardErrorView = null;
    private TextView emailErrorView = null;
    private TextView termsErrorView = null;
    /**
     * Stays empty until onLoaded stores the normalized mobile number. onResult later uses it to
     * save the registered mobile.
     */
    private String userId = "";

    /**
     * Focuses the given view in the form.
     */
    private void focusView(View view) {
        view.requestFocus();
        // Also notifies the direct parent of the newly focused child so it can react, for example
        // by scrolling. getParent() is null for a detached view.
        view.getParent().requestChildFocus(view, view);
    }

    /**
     * Hides all the error views.
     */
    private void hideErrors() {
        phoneErrorView.setVisibility(View.GONE);
        cardErrorView.setVisibility(View.GONE);
        emailErrorView.setVisibility(View.GONE);
        termsErrorView.setVisibility(View.GONE);
    }

    /**
     * Focuses a view after a short delay.
     */
    private void focusViewDelayed(View view) {
        if (view != null) {
            // FocusRunnable checks isAdded(), so a fragment removed within the 500 ms delay does
            // not move the focus. A null view is ignored.
            view.postDelayed(new FocusRunnable(this, view), 500);
        }
    }

    /**
     * Reads entered values.
     */
    private void fillCardData() {
        // The number is stored without spaces, because the field shows it in spaced groups. For
        // example, "1234 5678" becomes "12345678". The expiry text is kept exactly as
        // validateExpiry accepted it.
        creditCardData.setPaymentType("BEZ_CREDITCARD");
        creditCardData.setCcOwner(ownerEdit.getText().toString());
        creditCardData.setCcNumber(cardNumberEdit.getText().toString().replace(" ", ""));
        creditCardData.setExpireDateText(expiryEdit.getText().toString());
        creditCardData.setCvc(cvcEdit.getText().toString());
        creditCardData.setCmTypeValue("KM_KREDITKARTE");
        creditCardData.setCmNumberValue(cardNumberEdit.getText().toString().replace(" ", ""));
    }

    /**
     * Sends the 3ds authorization result to the given url.
     */
    private void submitThreeDsResult(String md, String paRes, String acsUrl) {
        Log.e("DirektKaufKKDaten", "### validate");
        // Only the two 3DS values from the authorization callback are sent, form-encoded as
        // MD=...&PaRes=....
        List<NameValuePair> params = new LinkedList<>();
        // add auth params
        params.add(new BasicNameValuePair("MD", md));
        params.add(new BasicNameValuePair("PaRes", paRes));
        // write to stream
        ByteArrayOutputStream outstream = new ByteArrayOutputStream();
        try {
            // If writing throws, the exception is only printed, and the body sent is whatever was
            // written to the stream.
            new UrlEncodedFormEntity(params, "UTF-8").writeTo(outstream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        String body = outstream.toString();
        // start the request task on the UI thread
        Log.e("DirektKaufKKDaten", "### call V3dsTask do request...: " + acsUrl);
        // ThreeDsRequestRunnable creates and executes a ThreeDsAuthTask on the UI thread. The task
        // posts the body to acsUrl and handles the reply. getActivity() must be non-null here.
        getActivity().runOnUiThread(new ThreeDsRequestRunnable(this, acsUrl, body));
    }

    /**
     * Validates all form fields.
     */
    private boolean validateForm() {
        // Because the checks form an else-if chain, only the first failing check shows an error.
        // The result becomes true only when every check passes.
        boolean ok = false;
        // reset and hide all error views
        hideErrors();
        // cleanup phone number
        String cleanMobile = NumberUtil.normalizePhoneNumber(mobileEdit.getText().toString());
        // Writes the normalized number back into the field, so the user sees the value that will
        // be sent and stored.
        mobileEdit.setText(cleanMobile);
        // check if phone number is correct
        if (cleanMobile.length() < 11 || cleanMobile.length() > 15 || !cleanMobile.startsWith("0")) {
            phoneErrorView.setVisibility(View.VISIBLE);
            phoneErrorView.setText(R.string.err_reg_mob);
            // focus
            focusView(phoneErrorView);
            focusViewDelayed(mobileEdit);
        }
        // check if a name for the creditcard is given
        else if (StringUtils2.isEmpty(ownerEdit.getText().toString())) {
            cardErrorView.setVisibility(View.VISIBLE);
            cardErrorView.setText(R.string.err_feld_leer);
            // focus
            focusViewDelayed(ownerEdit);
        }
        // check if credit card number is correct
        else if (!CreditCardValidator.isValidNumber(
                cardNumberEdit.getText().toString().replace(" ", ""))) {
            cardErrorView.setVisibility(View.VISIBLE);
            cardErrorView.setText(R.string.lbl_info_KKNr);
            // focus
            focusViewDelayed(cardNumberEdit);
        }
        // check expiring date, the error is shown by validateExpiry
        else if (!validateExpiry()) {
            focusViewDelayed(expiryEdit);
        }
        // check if cvv is entered
        else if (StringUtils2.isEmpty(cvcEdit.getText().toString())) {
            cardErrorView.setVisibility(View.VISIBLE);
            cardErrorView.setText(R.string.err_feld_leer);
            // focus
            focusViewDelayed(cvcEdit);
        }
        // check the email if one is entered
        else if (StringUtils2.isNotEmpty(emailEdit.getText().toString())
                && !new EmailValidator().isValid(emailEdit.getText().toString())) {
            emailErrorView.setVisibility(View.VISIBLE);
            emailErrorView.setText(R.string.pay_quitt_per_email);
            // focus
            focusViewDelayed(emailEdit);
        }
        // must approve AGB
        else if (!termsCheck.isChecked()) {
            termsErrorView.setVisibility(View.VISIBLE);
            termsErrorView.setText(R.string.err_reg_agb);
        } else {
            ok = true;
        }
        return ok;
    }

    /**
     * Checks if card expiry date is not earlier than now.
     *
     * @return true if expiry date is ok, false otherwise.
     */
    private boolean validateExpiry() {
        // check if date is empty or malformed
        String date = expiryEdit.getText().toString();
        // Short-circuiting makes the substring safe, because a length of 5 or 7 is ensured before
        // index 2 is read. That index must hold '/'.
        if (StringUtils2.isEmpty(date) || (date.length() != 5 && date.length() != 7)
                || !date.substring(2, 3).equals("/")) {
            cardErrorView.setVisibility(View.VISIBLE);
            cardErrorView.setText(R.string.invalid_data);
            return false;
        }
        // pick the format by length
        String format = "";
        if (date.length() == 5) {
            format = "MM/yy";
        } else if (date.length() == 7) {
            format = "MM/yyyy";
        }
        // parse the date
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(dateFormat.parse(date));
            long diff = calendar.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
            // check if card is still valid (future date)
            if (diff < 0) {
                cardErrorView.setVisibility(View.VISIBLE);
                cardErrorView.setText(R.string.err_reg_kk_datum);
                return false;
            }
        } catch (ParseException e) {
            cardErrorView.setVisibility(View.VISIBLE);
            cardErrorView.setText(R.string.invalid_data);
            return false;
        }
        return true;
    }

    /**
     * Package-private so ThreeDsAuthTask can call it after a code 3 reply. Requires fillCardData
     * to have run, since billing and card fields come from creditCardData. ProfileLoadTask reports
     * to onLoaded.
     */
    final void payWithoutAuthentication() {
        Toast.makeText(getActivity(), "Karte ohne 3DS", Toast.LENGTH_SHORT).show();
        // configure user profile creation
        RegistrationData data = new RegistrationData();
        // The mode value 10 and Counters.kvpId are passed to profile creation as they are.
        data.mode = 10;
        data.mobile = NumberUtil.normalizePhoneNumber(mobileEdit.getText().toString());
        data.kvpNumber = Counters.kvpId;
        data.infoConsent = true;
        data.billing.type = "BEZ_CREDITCARDDIREKT";
        data.billing.ccOwner = creditCardData.getCcOwner();
        data.billing.ccNumber = creditCardData.getCcNumber();
        data.billing.expireDate = creditCardData.getExpireDate();
        data.billing.cvc = creditCardData.getCvc();
        data.email = emailEdit.getText().toString();
        data.kmNumber = creditCardData.getCcNumber();
        data.kmType = "KM_KREDITKARTE";
        data.validUntil = creditCardData.getExpireDate();
        // The working dialog is handed to the task together with the registration data.
        Dialog dialog = HtdDialog.createWorkingDialog(getActivity());
        // create profile
        new ProfileLoadTask(getActivity(), this, data, dialog).execute();
    }

    private void showExpiryPicker() {
        boolean[] fields = new boolean[]{true, true, false};
        // This fragment is the DateSelectedCallback, so a chosen date arrives in onDateSelected.
        // expiryCalendar supplies the preselected value.
        Dialog dialog = HtdDialog.createDatePickDialog(getActivity(),
                getString(R.string.lbl_GueltigBis), null, fields, null,
                expiryCalendar, null, false, this);
        dialog.show();
    }

    @Override
    protected String getLogTag() {
        return "DirektKaufKKDaten";
    }

    @Override
    public void onProgress(int newProgress) {
        // Only logs. The page-loading progress is not shown in the form.
        Log.e("DirektKaufKKDaten", "onAuthorizationWebPageLoadingProgressChanged");
    }

    @Override
    public void onError(int code, String description, String failingUrl) {
        // Only logs a page-loading error. The overload onError(String) instead shows a dialog.
        Log.e("DirektKaufKKDaten", "onAuthorizationWebPageLoadingError");
    }

    @Override
    public void onDateSelected(Dialog dlg, Calendar sel) {
        // The text is set programmatically, so the expiry text watcher sees it as well. The
        // calendar is kept for the next picker.
        expiryEdit.setText(DateUtil.formatMonthYear(sel));
        expiryCalendar = sel;
        dlg.dismiss();
    }

    /**
     * Runs after profile creation succeeds. It takes the registration process reference as the TAN
     * input and stores the normalized mobile as "uid" in the database config. It starts the unlock
     * process and then, without waiting for it, the ticket purchase.
     */
    @Override
    public void onLoaded(ResponseParser resp) {
        Log.i("DirektKaufKKDaten", "user registered");
        String tanInput = ProcessDataHandler.getRegistration().getProcRef();
        userId = NumberUtil.normalizePhoneNumber(mobileEdit.getText().toString());
        TicketDatabaseHelper db = TicketDatabaseHelper.getInstance(getActivity());
        db.setConfigItem("uid", userId);
        PaymentTaskLauncher.startDownload(this, getActivity(), "generic.FreischaltenProzess", null,
                "nutzerFreischalten", tanInput, null, true, false, true, false);
        // Buy ticket via credit card
        String ccRef = resp.getProcRef();
        String payRef = paymentResult.getPaymentRef();
        String assortmentXml = AssortmentUtil.buildAssortmentIdXml(getActivity());
        // The purchase XML is wrapped in <fbe> and holds the assortment ids, the payment reference
        // from paymentResult, the profile response reference as ccRef, the output portal element
        // and the current selection.
        String purchaseXml = "<fbe>" + assortmentXml + "<payRef>" + payRef + "</payRef><ccRef>" + ccRef
                + "</ccRef><ausgabePortal><handyTicketPortal /></ausgabePortal>" + AppController.getSelection().toXml() + "</fbe>";
        PaymentTaskLauncher.startDownload(this, getActivity(), "generic.TicketErwerbsProzess",
                purchaseXml, null, tanInput, userId, true, false, true, false);
    }

    @Override
    public void onResult(String managerName) {
        // The error is read once and then routed by manager name. A non-empty error for any
        // process except the unlock process shows a dialog and ends handling.
        String error = ProcessDataHandler.takeErrorMessage();
        if (StringUtils2.isNotEmpty(error) && managerName.compareTo("generic.FreischaltenProzess") != 0) {
            showErrorDialog(error, getString(R.string.msg_FehlerVerarb));
        } else if (managerName.compareTo("generic.DirektPaymentProcess") == 0) {
            paymentResult = ProcessDataHandler.getDirectPayment();
            // Codes 0 and 1 go straight to profile creation. Any other code shows a toast and
            // stops. The 3DS path checks for code 3 separately in ThreeDsAuthTask.
            switch (paymentResult.getResponseCode()) {
                case 0:
                case 1:
                    payWithoutAuthentication();
                    break;
                default:
                    Toast.makeText(getActivity(), getString(R.string.err_kk_validation_failed), Toast.LENGTH_SHORT).show();
                    break;
            }
        } else if (managerName.compareTo("generic.FreischaltenProzess") == 0) {
            // If the unlock fails, the "uid" stored in onLoaded is cleared again. If it succeeds,
            // userId is saved as the registered mobile.
            if (error.length() != 0) {
                TicketDatabaseHelper db = TicketDatabaseHelper.getInstance(getActivity());
                db.setConfigItem("uid", "");
                showErrorDialog(error, error);
            } else {
                new LoginFragment().saveRegMobile(getActivity(), userId);
            }
        } else if (managerName.compareTo("generic.TicketErwerbsProzess") == 0) {
            Log.i("DirektKaufKKDaten", "ticketerwerbsprocess wurde durchgeführt");
            if (StringUtils2.isNotEmpty(error)) {
                showErrorDialog(error, getString(R.string.msg_FehlerVerarb));
            } else {
                // purchase done, show the purchased tickets
                ((HTDActivity) getActivity()).navigateTo(R.id.btn_GekaufteTickets);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // eval creditcard data if validation succeeds
        if (validateForm()) {
            fillCardData();
            // save credentials if selected, otherwise delete them
            SharedPreferences preferences = getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = preferences.edit();
            if (saveOnDeviceCheck.isChecked()) {
                ed.putString("DIRPAY_EMAIL_ADRESS", emailEdit.getText().toString());
                ed.putString("DIRPAY_PHONE", NumberUtil.normalizePhoneNumber(mobileEdit.getText().toString()));
                ed.putString("DIRPAY_CREDITCARD_NUMBER", cardNumberEdit.getText().toString().replace(" ", ""));
            } else {
                ed.remove("DIRPAY_EMAIL_ADRESS");
                ed.remove("DIRPAY_PHONE");
                ed.remove("DIRPAY_CREDITCARD_NUMBER");
            }
            ed.commit();
            // Uses the price from an earlier price inquiry. getPriceDigits() fills the amount
            // element.
            PriceInfo priceInfo = ProcessDataHandler.getPriceInquiry();
            // creditcard authentication request
            String xmlafter = "<aliasname>" + NumberUtil.normalizePhoneNumber(mobileEdit.getText().toString()) + "</aliasname>" +
                    "<userData>" + creditCardData.toXml(true) + "</userData><amount>" + priceInfo.getPriceDigits() + "</amount>";
            // creditcard API call
            PaymentTaskLauncher.startDownload(this,
                    getActivity(),
                    "generic.DirektPaymentProcess",
                    xmlafter,
                    "direktPayment",
                    null,
                    "",
                    true,
                    true,
                    true,
                    false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The value returned by super.onCreateView is not used. This method inflates its own
        // layout.
        super.onCreateView(inflater, container, savedInstanceState);
        // inflate UI
        View ui = inflater.inflate(R.layout.frag_cc_direkt, container, false);
        ownerEdit = (EditText) ui.findViewById(R.id.edit_card_owner);
        cardNumberEdit = (CreditCardEditText) ui.findViewById(R.id.edit_card_number);
        // Text watchers format the card number and expiry as the user types.
        cardNumberEdit.addTextChangedListener(new CardNumberFormatterWatcher(cardNumberEdit));
        expiryEdit = (EditText) ui.findViewById(R.id.edit_expiry_date);
        expiryEdit.addTextChangedListener(new ExpiryDateTextWatcher(expiryEdit));
        cvcEdit = (EditText) ui.findViewById(R.id.edit_cvc);
        mobileEdit = (EditText) ui.findViewById(R.id.inputMob);
        emailEdit = (EditText) ui.findViewById(R.id.inputEMail);
        saveOnDeviceCheck = (CheckBox) ui.findViewById(R.id.chk_SaveOnDevice);
        termsCheck = (CheckBox) ui.findViewById(R.id.chkAGBDS);
        // get button and bind click callback to enable form verification and workflow
        Button proceedButton = (Button) ui.findViewById(R.id.btn_Submit);
        proceedButton.setOnClickListener(this);
        // error views start hidden
        phoneErrorView = (TextView) ui.findViewById(R.id.phone_error);
        cardErrorView = (TextView) ui.findViewById(R.id.card_error);
        emailErrorView = (TextView) ui.findViewById(R.id.email_error);
        termsErrorView = (TextView) ui.findViewById(R.id.terms_error);
        // Errors are hidden until validateForm shows the one that applies.
        hideErrors();
        // bind open agb button
        ImageButton agb = (ImageButton) ui.findViewById(R.id.btn_open_agb);
        agb.setOnClickListener(new OpenTermsClickListener(this));
        // fill in already entered credentials
        SharedPreferences preferences = getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE);
        // Missing keys default to empty strings, which keeps the length sum below well defined.
        String cardNumber = preferences.getString("DIRPAY_CREDITCARD_NUMBER", "");
        String email = preferences.getString("DIRPAY_EMAIL_ADRESS", "");
        String phone = preferences.getString("DIRPAY_PHONE", "");
        emailEdit.setText(email);
        cardNumberEdit.setCopyPastedText(cardNumber);
        // When no phone was stored, the mobile field is prefilled from getPhoneNumber().
        if (phone.isEmpty()) {
            mobileEdit.setText(getPhoneNumber());
        }
        // check the save creditcard checkbox if some of the fields are not empty
        saveOnDeviceCheck.setChecked((cardNumber.length() + email.length() + phone.length()) > 0);

        return ui;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // show datepicker if input has focus
        if (view == expiryEdit && hasFocus) {
            showExpiryPicker();
        }
    }

    @Override
    public void onAuthorizationResult(String md, String paRes, String acsUrl) {
        Log.e("DirektKaufKKDaten", "onAuthorizationCompleted");
        Log.e("DirektKaufKKDaten", acsUrl);
        // validate
        submitThreeDsResult(md, paRes, acsUrl);
    }

    @Override
    public void onError(String reason) {
        // The reason is passed as both dialog arguments.
        showErrorDialog(reason, reason);
    }
}
