/*
 * Screen where the user enters a phone number, accepts the terms and, when a ticket price link
 * exists, the tariff conditions, and then requests a PIN. The button is kept enabled only while
 * isFormValid holds; the text watcher and the shared TermsCheckListener re-check it on every
 * change. RequestPinClickListener2 sends the request, and onResult maps the returned PIN status
 * either to an error dialog or to leaving the screen, reporting to the optional RequestPinCallback
 * on the way.
 */
package de.norlalin.htd.android.lib.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.DownloadListener;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.HtdDialog;
import de.norlalin.htd.android.lib.util.StringUtils2;

import java.util.Locale;

public class RequestPinFragment extends BaseFragment implements DownloadListener {

    /**
     * Optional prefill for the number field, read from the "mobile_number" argument in onCreate.
     */
    private String mobileNumber;

    /**
     * Package-private so that RequestPinClickListener2 can read the entered number.
     */
    EditText phoneNumberField;
    private CheckBox acceptTermsBox;
    private CheckBox acceptTariffBox;

    /**
     * May stay null; every use is guarded, so the screen also works without a callback.
     */
    private RequestPinCallback callback;

    /**
     * Its visibility decides whether the tariff box is required, so it must be set before
     * isFormValid is first called.
     */
    private LinearLayout vrrCheckContainer;

    /**
     * Package-private so that TermsCheckListener can toggle it.
     */
    Button requestPinButton;

    final boolean isFormValid(){
        // If we show ticket conditions, we need both checked: ticket conditions and privacy policy
        if (vrrCheckContainer.getVisibility() == View.VISIBLE) {
            // Visible container: both boxes must be checked and the number must be non-empty.
            // Otherwise the tariff box is ignored.
            return (acceptTermsBox.isChecked() && acceptTariffBox.isChecked()) && !TextUtils.isEmpty(phoneNumberField.getText());
        } else {
            return acceptTermsBox.isChecked() && !TextUtils.isEmpty(phoneNumberField.getText());
        }
    }

    @Override
    protected String getLogTag() {
        return "SelectPayment";
    }

    public void setCallback(RequestPinCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(String result) {
        // Only the PIN request process is handled; any other result name is ignored.
        if (result.equals("web.RequestPINProcess")) {
            if (callback != null) {
                // Reported for every answer to this process, before its status is examined, so the
                // callback sees the number even when an error follows.
                callback.onPhoneNumberSent(phoneNumberField.getText().toString());
            }
            boolean closeView = false;
            int stringId = -1;
            // Exactly one of two outcomes: PIN_SENT closes the screen, and each listed error picks
            // a message. An unlisted status leaves stringId at -1 and closeView false, so nothing
            // visible happens.
            switch(ProcessDataHandler.getPin()) {
                case "PIN_SENT":
                    if (callback != null) {
                        callback.onPinSent();
                    }
                    closeView = true;
                    break;

                case "INVALID_MOBILE_NUMBER":
                    stringId = R.string.pin_code_invalid_number;
                    break;

                case "UNSUPPORTED_MNO_BILLING_ORGANIZATION":
                    stringId = R.string.pin_code_wrong_tariff;
                    break;

                case "USER_REGISTERED_NON_MNO":
                    stringId = R.string.mno_user_has_different_method;
                    break;
                case "SYSTEM_ERROR":
                    stringId = R.string.htapi_err_technical;
                    break;
                // SMS_NOT_SEND and SMS_LIMIT show the same message.
                case "SMS_NOT_SEND":
                    stringId = R.string.sms_limit_error;
                    break;
                case "SMS_LIMIT":
                    stringId = R.string.sms_limit_error;
                    break;
            }

            // The error dialog has a single OK button whose listener only dismisses it; the screen
            // stays open so the user can retry.
            if (stringId != -1) {
                HtdDialog.createDialogFromResource(getActivity(),
                        R.string.title_Fehler,
                        getString(stringId),
                        R.drawable.ic_fehler,
                        R.string.polish_command_ok,
                        new DismissDialogListener(this),
                        false);
            }

            // Back navigation is skipped when the fragment is no longer attached to an activity.
            if (closeView) {
                // Go back
                if (getActivity() != null)
                    getActivity().onBackPressed();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // Without arguments or without the key, mobileNumber stays null and the field starts
        // empty.
        if (args != null) {
            if (args.containsKey("mobile_number")) {
                mobileNumber = args.getString("mobile_number");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setActionBarTitle(getString(R.string.request_pin));
        View view = inflater.inflate(R.layout.htd_frag_request_pin, container, false);

        this.phoneNumberField = (EditText) view.findViewById(R.id.htd_frag_request_pin_telefonnummer);
        // The prefill is set before the watcher is added; at this point requestPinButton is still
        // null, so a watcher firing here would fail.
        if (mobileNumber != null)
            this.phoneNumberField.setText(mobileNumber);

        // Each edit re-evaluates the form, e.g. clearing the field disables the button again.
        phoneNumberField.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                requestPinButton.setEnabled(isFormValid());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* not needed */ }

            public void onTextChanged(CharSequence s, int start, int before, int count) { /* not needed */ }
        });

        this.acceptTermsBox = (CheckBox) view.findViewById(R.id.htd_frag_request_pin_accept_terms);
        this.acceptTariffBox = (CheckBox) view.findViewById(R.id.htd_frag_request_pin_accept_tariff);

        vrrCheckContainer = (LinearLayout) view.findViewById(R.id.vrr_check_container);

        // One listener instance serves both boxes, as it ignores which box changed and re-checks
        // the whole form.
        CompoundButton.OnCheckedChangeListener listener = new TermsCheckListener(this);
        acceptTermsBox.setOnCheckedChangeListener(listener);
        // Make sure we update the button enabled/disabled when the checkboxes are changed
        acceptTariffBox.setOnCheckedChangeListener(listener);

        this.requestPinButton = (Button) view.findViewById(R.id.htd_frag_request_pin_btn);
        // Starts disabled even with a prefilled number; it is first re-evaluated when the text or
        // a box changes.
        requestPinButton.setEnabled(false);

        requestPinButton.setOnClickListener(new RequestPinClickListener2(this));

        String target = getAgbUrl();

        // Apparently this string contains markup code. The only way to properly render this
        // is to parse it through Html::fromHtml.
        Spanned result;

        // Check if device language is English
        boolean englishLocale = Locale.getDefault().getDisplayLanguage().equals(Locale.ENGLISH.getDisplayLanguage());
        // Both sides of the comparison are display names in the default locale, so it is true only
        // for an English device. English puts the link after the text, other languages put it
        // first, e.g. "<a href='…'>title</a> text".
        if (englishLocale)
            result = Html.fromHtml(getString(R.string.mno_agb_ds_akzeptieren) + " <a href='"+ target + "'>" + getString(R.string.mno_agb_ds_akzeptieren_lnk_title) + "</a>");
        else
            result = Html.fromHtml("<a href='"+ target + "'>" + getString(R.string.mno_agb_ds_akzeptieren_lnk_title) + "</a> " + getString(R.string.mno_agb_ds_akzeptieren));

        TextView termsText = (TextView) view.findViewById(R.id.htd_frag_request_pin_terms_text);

        TextView tariffText = (TextView) view.findViewById(R.id.htd_frag_request_pin_tariff_text);

        termsText.setText(result);
        // Without LinkMovementMethod the anchor would render but not respond to taps.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());

        // If we have a proper link, show vrr checkbox. Hide it if not
        String vrrTarget = getTicketPriceText();

        // A blank or missing price link hides the whole tariff row, which also drops the tariff
        // box from isFormValid.
        if (StringUtils2.isNotBlank(vrrTarget)) {
            Spanned result2;
            vrrCheckContainer.setVisibility(View.VISIBLE);
            if (englishLocale) {
                result2 = Html.fromHtml(getString(R.string.mno_vrr_bestimmungen_akzeptieren) + " <a href='" + vrrTarget + "'>" + getString(R.string.mno_vrr_bestimmungen_akzeptieren_lnk_title) + "</a>");
            } else {
                result2 = Html.fromHtml("<a href='" + vrrTarget + "'>" + getString(R.string.mno_vrr_bestimmungen_akzeptieren_lnk_title) + "</a> " + getString(R.string.mno_vrr_bestimmungen_akzeptieren));
            }

            tariffText.setText(result2);
            tariffText.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            vrrCheckContainer.setVisibility(View.GONE);
        }
        return view;
    }
}
