/*
 * Edits a signed-in user's stored personal and payment data through a staged exchange with the
 * server. onActivityCreated requests registration options in mode 0. The first onResult builds the
 * spinner code and label arrays through loadOptions, switches to mode 14 and, if a PIN is stored,
 * requests the user record. The next onResult fills the form and binds listeners. Save validates
 * by payment type, copies the widgets back into personalData, sets mode 15 and uploads, and the
 * final onResult confirms and pops the back stack. registrationData.mode is the shared state that
 * tells onResult which reply it is handling.
 */
package de.norlalin.htd.android.lib;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.KvpRecord;
import de.norlalin.htd.android.lib.util.ChangePersonalData;
import de.norlalin.htd.android.lib.util.DateSelectedCallback;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.DownloadListener;
import de.norlalin.htd.android.lib.util.EmailValidator;
import de.norlalin.htd.android.lib.util.GlobalUtil;
import de.norlalin.htd.android.lib.util.HtdDialog;
import de.norlalin.htd.android.lib.util.KvpConfig;
import de.norlalin.htd.android.lib.util.MapSorter;
import de.norlalin.htd.android.lib.util.PaymentTaskLauncher;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.RegistrationData;
import de.norlalin.htd.android.lib.util.StringUtils2;
import de.norlalin.htd.android.lib.util.TicketEntry;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * One instance serves as the text, click, focus, spinner and download listener for its own
 * widgets. onResult is the DownloadListener callback for every request the fragment starts, so it
 * must tell the replies apart by registrationData.mode.
 */
public class ChangePersonalDataFragment extends BaseFragment implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener, AdapterView.OnItemSelectedListener, DownloadListener {
	/**
	 * Read from preferences in onActivityCreated and sent with both user-data requests; while it
	 * is empty, no user-data request is started after the options arrive.
	 */
	private String storedPin = "";
	private ChangePersonalData personalData=null;
	/**
	 * Carries the stage counter mode (0, 14 or 15 in this class), kvpNumber for the tariff lookup,
	 * and the SEPA consent and expiry date recorded during validation.
	 */
	private RegistrationData registrationData=new RegistrationData();
	static final Pattern digitsPattern=Pattern.compile("([0-9]{0,4})|([0-9]{4}-)+|([0-9]{4}-[0-9]{0,4})+");
	private static final int amexDrawable = R.drawable.amex;
	private KvpConfig formOptions =null;
	/**
	 * Each codes array runs parallel to its labels array and to the spinner positions, so index i
	 * means the same option in all three; the arrays stay empty until loadOptions runs.
	 */
	private String paymentProcedureCodes[]=new String[]{};
	private String paymentProcedureLabels[]=new String[]{};
	private String countryCodes[]=new String[]{};
	private String countryLabels[]=new String[]{};
	private String controlMediumCodes[]=new String[]{};
	private String controlMediumLabels[]=new String[]{};
	/**
	 * Index-aligned with salutationLabelIds; this spinner has no placeholder entry, so its
	 * selected position indexes salutationCodes directly.
	 */
	private String salutationCodes[] = new String[]{"BF_ANREDE_HERR","BF_ANREDE_FRAU","BF_ANREDE_DR"};
	private int salutationLabelIds[] = new int[]{R.string.lbl_reg_anrede_herr,R.string.lbl_reg_anrede_frau,R.string.lbl_reg_anrede_dr};
    /**
     * expiryCalendar follows the card expiry shown in the form, and birthCalendar is the preset
     * handed to the birth-date picker.
     */
    Calendar expiryCalendar = Calendar.getInstance();
    Calendar birthCalendar = Calendar.getInstance();

	// Form widgets
	private Spinner salutationSpinner=null;
	private Spinner countrySpinner=null;
	private Spinner paymentSpinner=null;
	private Spinner controlMediumSpinner=null;
	private ImageView amexButton=null;
	private ImageView masterButton=null;
	private ImageView visaButton=null;
	private CheckBox directDebitCheckBox=null;
	private CheckBox signatureCheckBox=null;
	private CheckBox emailInfoCheckBox=null;
	private Button saveButton=null;
	private Button cancelButton=null;
	private EditText nameField=null;
	private EditText firstNameField=null;
	EditText birthDateField=null;
	private EditText streetField=null;
	private EditText houseNumberField=null;
	private EditText zipCodeField=null;
	private EditText cityField=null;
	private EditText emailField=null;
	private EditText cardOwnerField=null;
	private CreditCardEditText cardNumberField=null;
	EditText expiryDateField=null;
	private EditText cvcField=null;
	private EditText ibanOwnerField=null;
	private EditText ibanField=null;
	private EditText bicField=null;
	private EditText controlMediumNumberField=null;
	private TextView emailError=null;
	private TextView cardError=null;
	private TextView directPaymentAutomaticError=null;
	private TextView directPaymentSignatureError=null;
	private TextView mediumError=null;
    private TextView directPaymentError=null;

	private ScrollView scrollContainer=null;

	/**
	 * Called from onResult only after personalData has been loaded, so the handlers that read or
	 * write personalData do not run before it is set.
	 */
	private void bindListeners(){
		// Spinners
		countrySpinner.setOnItemSelectedListener(this);
		paymentSpinner.setOnItemSelectedListener(this);
		controlMediumSpinner.setOnItemSelectedListener(this);

		// Buttons
		amexButton.setOnClickListener(this);
		masterButton.setOnClickListener(this);
		visaButton.setOnClickListener(this);
		directDebitCheckBox.setOnClickListener(this);
		signatureCheckBox.setOnClickListener(this);
		emailInfoCheckBox.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// Text
		birthDateField.setOnFocusChangeListener(this);
		birthDateField.setOnClickListener(this);
	}

	private void populateForm()
	{
		// Set spinner
		setupSpinner(salutationSpinner, personalData.getSalutation(), salutationCodes, salutationLabelIds);
		setupLabeledSpinner(controlMediumSpinner, personalData.getCmType(), controlMediumCodes, controlMediumLabels, true);
		setupLabeledSpinner(countrySpinner, personalData.getCountry(), countryCodes, countryLabels, true);
		setupLabeledSpinner(paymentSpinner, personalData.getPaymentType(), paymentProcedureCodes, paymentProcedureLabels, true);

		if (personalData != null)
		{
			updateCardLogo();
			fillFields();
			restoreCheckBoxes();
		}

	}
	
	/**
	 * Every array is sized one larger than its option count so that index 0 can hold the "-"
	 * placeholder; for example, three billing types give arrays of length 4, with the real codes
	 * at positions 1 to 3.
	 */
	private void loadOptions()
	{
		paymentProcedureCodes=new String[formOptions.getBillingTypes().size()+1];
		int paymentProcedureLabelIds[]=new int[formOptions.getBillingTypes().size()+1];
		paymentProcedureLabels=new String[formOptions.getBillingTypes().size()+1];
		controlMediumCodes=new String[formOptions.getKmTypes().size()+1];
		controlMediumLabels=new String[formOptions.getKmTypes().size()+1];
		// Both calls add a placeholder, but only the country list labels it with the country
		// caption (empty_is_country true); control media use the generic empty-item label.
		fillOptions(formOptions.getKmTypes(), controlMediumCodes, controlMediumLabels, true, false);
		countryCodes=new String[formOptions.getCountries().size()+1];
		countryLabels=new String[formOptions.getCountries().size()+1];
		fillOptions(formOptions.getCountries(), countryCodes, countryLabels, true, true);
		paymentProcedureCodes[0]="-";
		paymentProcedureLabelIds[0] = R.string.spinner_initial_emptyitem;
		paymentProcedureLabels[0]=getString(paymentProcedureLabelIds[0]);
		int i=1;
		// Billing types keep their server order, unlike countries and control media, which
		// fillOptions sorts by label; each code is mapped to its string resource through the
		// switch.
		for(String code: (Vector<String>) formOptions.getBillingTypes())
		{
			paymentProcedureCodes[i]=code;
			switch (paymentProcedureCodes[i])
            {
                case "BEZ_LEV":
                    paymentProcedureLabelIds[i] = R.string.lbl_bez_lev;
                    break;
                case "BEZ_CREDITCARD":
                    paymentProcedureLabelIds[i] = R.string.lbl_bez_kk;
                    break;
                case "BEZ_PREPAID":
                    paymentProcedureLabelIds[i] = R.string.lbl_bez_prepaid;
                    break;
            }
			paymentProcedureLabels[i]=getString(paymentProcedureLabelIds[i]);
			i++;
		}
	}

    /**
     * Loads the SEPA consent text and replaces the $KVP$ placeholder with the name of the tariff
     * record found for registrationData.kvpNumber; if no record is found, the placeholder text
     * stays as it is.
     */
    private String getSepaAcceptText()
    {
        String ret = getResources().getString(R.string.lbl_accept_SEPA);
        KvpRecord kvp = TicketDatabaseHelper.getInstance(getActivity()).getTarif(registrationData.kvpNumber);
        if (kvp != null)
            ret = ret.replace("$KVP$", kvp.getName());
        return ret;
    }

	/**
	 * Flags are stored as "true"/"false" strings, and Boolean.parseBoolean turns anything else,
	 * including null, into false. The email-info box is inverted because the data keeps a noEmail
	 * flag.
	 */
	private void restoreCheckBoxes()
	{
		directDebitCheckBox.setChecked(Boolean.parseBoolean(personalData.getSepaMandat()));
		signatureCheckBox.setChecked(Boolean.parseBoolean(personalData.getSepaMandat()));
		emailInfoCheckBox.setChecked(!Boolean.parseBoolean(personalData.getNoEmail()));
	}

	/**
	 * Copies personalData into the widgets. Name, first name and birth date are locked once they
	 * hold a value, and only the fields of the active payment type are filled.
	 */
	private void fillFields()
	{
		//Fill data from UserData to fields
		nameField.setText(personalData.getName());
		firstNameField.setText(personalData.getFirstName());
		// A non-empty surname locks both the surname and the salutation spinner.
		if(nameField.getText().length()>0)
		{
			nameField.setEnabled(false);
			salutationSpinner.setEnabled(false);
		}
		if(firstNameField.getText().length()>0)
			firstNameField.setEnabled(false);

        if (personalData.getBirthDate() != null)
        {
			Calendar birthcal = Calendar.getInstance();
            birthcal.setTime(personalData.getBirthDate());
            birthDateField.setText(DateUtil.formatDotDate(birthcal));
            birthDateField.setEnabled(false);
        }
        // expiryCalendar starts at the current time while the expiry field is empty, and otherwise
        // takes the stored expiry date.
        if (!StringUtils2.isNotEmpty(expiryDateField.getText().toString()))
        {
            Calendar cal = Calendar.getInstance();
            expiryCalendar.setTime(cal.getTime());
        }
        else
            expiryCalendar.setTime(personalData.getExpireDate());
		streetField.setText(personalData.getStreet());
		houseNumberField.setText(personalData.getHouseNr());
		zipCodeField.setText(personalData.getPostalCode());
		cityField.setText(personalData.getCity());
		// For direct debit or credit card, the data of the other payment type is cleared in
		// personalData and in the widgets; any other type clears both.
		if(personalData.getPaymentType().equals("BEZ_LEV"))
		{
			clearCreditCardData();
			ibanOwnerField.setText(personalData.getAccountOwner());
			ibanField.setText(personalData.getIban());
			bicField.setText(personalData.getBic());
		}
		else if(personalData.getPaymentType().equals("BEZ_CREDITCARD"))
		{
			clearDirectDebitData();
			cardOwnerField.setText(personalData.getCcOwner());
			cardNumberField.setCopyPastedText(personalData.getCcNumber());
			expiryDateField.setText(DateUtil.formatShortExpiry(personalData.getExpireDate()));
            if (!StringUtils2.isNotEmpty(expiryDateField.getText().toString()))
            {
                Calendar cal = Calendar.getInstance();
                expiryCalendar.setTime(cal.getTime());
            }
            else
                expiryCalendar.setTime(personalData.getExpireDate());
			// A CVC of "-1" is shown as the mask "****". copyFormToData maps an unchanged mask
			// back to "-1", so an untouched masked field keeps its value through a save.
			if(personalData.getCvc().equals("-1"))
				cvcField.setText("****");
			else
				cvcField.setText(personalData.getCvc());
		}
		else
		{
			clearCreditCardData();
			clearDirectDebitData();
		}
		emailField.setText(personalData.getEmail());
		controlMediumNumberField.setText(personalData.getCmNumber());
	}

	/**
	 * Resets the issuer to CARDTYPE_AMEX, the same default that updateCardLogo falls back to for
	 * an unknown issuer, and moves expiryCalendar back to now.
	 */
	private void clearCreditCardData()
	{
		personalData.setCcOwner("");
		personalData.setCcNumber("");
		personalData.setExpireDate(null);
        expiryCalendar.setTime(Calendar.getInstance().getTime());
		personalData.setCvc("");
		personalData.setCcIssuer("CARDTYPE_AMEX");
		cardOwnerField.setText("");
		cardNumberField.setText("");
		expiryDateField.setText("");
		cvcField.setText("");
	}
	
	/**
	 * Also sets noEmail to "true" and unticks all three checkboxes, so leaving direct debit drops
	 * the email-info choice as well.
	 */
	private void clearDirectDebitData()
	{
		personalData.setAccountOwner("");
		personalData.setIban("");
		personalData.setBic("");
		personalData.setSepaMandat("false");
		personalData.setPaymentWithoutSignature("false");
		personalData.setNoEmail("true");
		ibanOwnerField.setText("");
		ibanField.setText("");
		bicField.setText("");
		directDebitCheckBox.setChecked(false);
		signatureCheckBox.setChecked(false);
		emailInfoCheckBox.setChecked(false);
	}
	
	/**
	 * Linear scan that returns the last matching index, or -1 when the value is absent; for
	 * example, "AT" in {"-","DE","AT"} gives 2.
	 */
	private int indexOf(String[] items, String value)
	{
		int index=-1;
		for(int i=0; i < items.length; i++)
			if (items[i].equals(value))
				index = i;	
		return index;
	}

	/**
	 * requestChildFocus on the parent passes the request up the view tree, so an enclosing
	 * ScrollView can scroll the view into sight.
	 */
	private void focusView(View v)
	{
		v.requestFocus();
		v.getParent().requestChildFocus(v,v);
	}

	/**
	 * Keeps at most one error label visible: all are hidden first, then one is chosen by the
	 * field's id. A null field or an unmatched id leaves all of them hidden. Both SEPA checkboxes
	 * report through directPaymentAutomaticError.
	 */
	private void showError(View field, String error)
	{
		// Disable all case
		emailError.setVisibility(View.GONE);
		cardError.setVisibility(View.GONE);
		directPaymentAutomaticError.setVisibility(View.GONE);
		directPaymentSignatureError.setVisibility(View.GONE);
		mediumError.setVisibility(View.GONE);
		directPaymentError.setVisibility(View.GONE);

		// Enable case
		int id = -1;
        if (field != null)
            id = field.getId();
		if (id == R.id.edit_email)
		{
			emailError.setVisibility(View.VISIBLE);
			emailError.setText(error);
			focusView(emailError);
		}
		else if (id == R.id.edit_card_number || id == R.id.edit_card_owner || id == R.id.edit_expiry_date || id == R.id.edit_cvc)
		{
			cardError.setVisibility(View.VISIBLE);
			cardError.setText(error);
			focusView(cardError);
		}
		else if (id == R.id.checkbox_allow_automatic_direct_payment || id == R.id.checkbox_allow_direct_payment_without_signature)
		{
			directPaymentAutomaticError.setVisibility(View.VISIBLE);
			directPaymentAutomaticError.setText(error);
			focusView(directPaymentAutomaticError);
		}
		else if (id == R.id.edit_control_medium_number)
		{
			mediumError.setVisibility(View.VISIBLE);
			mediumError.setText(error);
			focusView(mediumError);
		}
		else if (id == R.id.edit_bic || id == R.id.edit_iban || id == R.id.edit_owner)
		{
			directPaymentError.setVisibility(View.VISIBLE);
			directPaymentError.setText(error);
			focusView(directPaymentError);
		}
		// After the label has been focused so that it is in view, FocusRequestTask moves focus
		// back to the offending field one second later.
		if (field != null)
			field.postDelayed(new FocusRequestTask(this, field), 1000);
	}
	
	// Show DatePicker Dialog
	private void showDatePicker(View view, Calendar presetDate)
	{
        boolean[] fields = new boolean[] {
                true,
                true,
                false
        };
        // The expiry field gets EndOfMonthDateListener and every other view gets
        // DateSelectListener, so each picked date goes back through its own callback.
        DateSelectedCallback listener = view == expiryDateField ? new EndOfMonthDateListener(this) : new DateSelectListener(this);
		HtdDialog.createDatePickDialog(getActivity(),
                getString(R.string.lbl_GueltigBis),
                null,
                fields,
                null,
                presetDate,
                null,
                false,
                listener
                ).show();
	}

    /**
     * Resolves the labels from resource ids. A selection is made only when personalData exists and
     * the code is found; otherwise an error is logged and the first item stays selected.
     */
    private void setupSpinner(Spinner spinner, String selected, String[] codes, int[] labelIds)
    {
        String[] displayedElements = new String[labelIds.length];
        for (int i=0;i<labelIds.length;i++)
            displayedElements[i] = getString(labelIds[i]);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, displayedElements);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        if (personalData != null)
        {
            int selectionIndex = indexOf(codes, selected);
            if (selectionIndex >= 0)
                spinner.setSelection(selectionIndex);
            else
                Log.e("ChangePersonalData", "Init spinner for " + selected);
        }
    }

	/**
	 * Like setupSpinner, but the labels come ready-made, and emptyCanaryExists tells
	 * HiddenFirstItemAdapter whether entry 0 is the placeholder.
	 */
	private void setupLabeledSpinner(Spinner spinner, String selected, String[] codes, String[] labels, boolean emptyCanaryExists)
	{
		ArrayAdapter<String> adapter = new HiddenFirstItemAdapter(this,
				getActivity(), android.R.layout.simple_spinner_item, labels, emptyCanaryExists);
		adapter.setDropDownViewResource(R.layout.simple_spinner_item);
		spinner.setAdapter(adapter);
		if (personalData != null)
		{
			int selectionIndex = indexOf(codes, selected);
			if (selectionIndex >= 0)
				spinner.setSelection(selectionIndex);
			else
				Log.e("ChangePersonalData", "Init spinner for " + selected);
		}
	}

	/**
	 * Sorts the map by value in ascending order, so labels appear alphabetically while each code
	 * keeps its own label at the same index. When addEmpty is true, the caller must size both
	 * arrays to options.size()+1.
	 */
	private void fillOptions(Map <String, String> options, String[] list, String[] labels, boolean addEmpty, boolean empty_is_country)
	{
		Map<String, String> sorted = MapSorter.sortByValue(options, MapSorter.defaultAscending);
		int i = 0;
		if (addEmpty)
		{
			list[i] = "-";
			labels[i] = getString(empty_is_country ? R.string.lbl_adr_Land : R.string.spinner_initial_emptyitem);
			i = 1;
		}
		for (String key: sorted.keySet())
		{
			list[i] = key;
			labels[i++] = sorted.get(key);
		}
	}

    /**
     * Fails on zero-length text only; whitespace counts as content.
     */
    private boolean requireNotEmpty(EditText field, int errorMessageId)
    {
        boolean b = field.getText().toString().length() != 0;
        if (!b)
            showError(field, getString(errorMessageId));
        return b;
    }

	/**
	 * Spaces are removed before counting, so a formatted number counts only its digits; for
	 * example, "3782 822463 10005" has 15 digits and passes a 15–16 range.
	 */
	private boolean validateLength(EditText field, int min, int max, int errorMessageId)
	{
		String unpadded = field.getText().toString().replace(" ", "");
		boolean b = unpadded.length() >= min && unpadded.length() <= max;
		if (!b)
			showError(field, getString(errorMessageId));
		return b;
	}

	/**
	 * Unlike validateLength, this counts the raw text including spaces and needs an exact match
	 * with one listed length, such as 22 for the IBAN or 8 or 11 for the BIC.
	 */
	private boolean validateLengthOneOf(EditText field, int values[], int errorMessageId)
	{
		boolean b=false;
		for (int value: values)
		{
			if (field.getText().length() == value)
				b = true;
		}
		if (!b)
			showError(field, getString(errorMessageId));
		return b;
	}

	/**
	 * Spinner positions are used as indices into the code arrays, so the arrays must stay parallel
	 * to their adapters. Afterwards the data of the payment types not chosen is cleared.
	 */
	private void copyFormToData()
	{
		if (personalData==null)
		{
			Log.w("ChangePersonalData", "ChangePersonalDataObject should be initialisated before saving data.");
			personalData = ProcessDataHandler.getUserData();
		}
		// Salutation has no placeholder, so its position maps straight onto salutationCodes.
		personalData.setSalutation(salutationCodes[salutationSpinner.getSelectedItemPosition()]);
		personalData.setName(nameField.getText().toString());
		personalData.setFirstName(firstNameField.getText().toString());
		personalData.setBirthDate(DateUtil.parseDotDate(birthDateField.getText().toString()));
		personalData.setStreet(streetField.getText().toString());
		personalData.setHouseNr(houseNumberField.getText().toString());
		personalData.setPostalCode(zipCodeField.getText().toString());
		personalData.setCity(cityField.getText().toString());
		personalData.setCountry(countryCodes[countrySpinner.getSelectedItemPosition()]);
		personalData.setEmail(emailField.getText().toString());
		personalData.setPaymentType(paymentProcedureCodes[paymentSpinner.getSelectedItemPosition()]);
        personalData.setCmTypeValue(controlMediumCodes[controlMediumSpinner.getSelectedItemPosition()]);
        personalData.setCmNumberValue(controlMediumNumberField.getText().toString());
		if(personalData.getPaymentType().equals("BEZ_LEV"))
		{
			clearCreditCardData();
			personalData.setAccountOwner(ibanOwnerField.getText().toString());
			personalData.setIban(ibanField.getText().toString());
			personalData.setBic(bicField.getText().toString());
			personalData.setSepaMandat(Boolean.toString(directDebitCheckBox.isChecked()));
			personalData.setPaymentWithoutSignature(Boolean.toString(signatureCheckBox.isChecked()));
			personalData.setNoEmail(Boolean.toString(!emailInfoCheckBox.isChecked()));
		}
		else if(personalData.getPaymentType().equals("BEZ_CREDITCARD"))
		{
			clearDirectDebitData();
			personalData.setCcOwner(cardOwnerField.getText().toString());
			// The number is stored without the spaces that the card-number formatting inserts.
			personalData.setCcNumber(cardNumberField.getText().toString().replace(" ", ""));
            personalData.setExpireDate(DateUtil.parseExpiryDate(expiryDateField.getText().toString()));
            if(cvcField.getText().toString().equals("****"))
                personalData.setCvc("-1");
            else
                personalData.setCvc(cvcField.getText().toString());
		}
		else
		{
			clearDirectDebitData();
			clearCreditCardData();
		}
	}

	/**
	 * Shows the error on the signature checkbox when it is unticked and returns the checkbox
	 * state.
	 */
	private boolean validateSepaSignature()
	{
		if (!signatureCheckBox.isChecked())
		{
			showError(signatureCheckBox, getString(R.string.err_reg_SEPA_sig));
		}
		return signatureCheckBox.isChecked();
	}

	private boolean validateDirectDebit()
	{
		// SEPA has to be nonempty
		if (!directDebitCheckBox.isChecked())
		{
			showError(directDebitCheckBox, getString(R.string.err_reg_sepa));
		}
		// The consent is recorded on registrationData whether or not the box is ticked.
		this.registrationData.sepaConsent = directDebitCheckBox.isChecked();
		return directDebitCheckBox.isChecked();
	}

	/**
	 * The selected "-" placeholder fails without showing any error. Otherwise the code prefix
	 * picks the length range of the space-free number: exactly 10 for KM_DPA or KM_REISEPASS,
	 * 15–16 for KM_KREDITKARTE, 4–16 for anything else.
	 */
	private boolean validateControlMedium()
	{
		String controlMedium = controlMediumCodes[controlMediumSpinner.getSelectedItemPosition()];
		// The double negation is true exactly when the selected code equals "-".
		if (! ("-".compareTo(controlMedium) != 0))
		    return false;
		if (controlMedium.startsWith("KM_DPA") || controlMedium.startsWith("KM_REISEPASS"))
			return validateLength(controlMediumNumberField, 10, 10, R.string.lbl_info_DPA);
		if (controlMedium.startsWith("KM_KREDITKARTE"))
			return validateLength(controlMediumNumberField, 15, 16, R.string.lbl_info_KKNr);
		return validateLength(controlMediumNumberField, 4, 16, R.string.lbl_info_KKNr);
	}

	/**
	 * Empty text shows the empty-field message, and only non-empty text reaches EmailValidator, so
	 * each case shows its own message.
	 */
	private boolean validateEmail()
	{
		boolean valid = false;
		if (requireNotEmpty(emailField, R.string.err_feld_leer))
		{
			valid = new EmailValidator().isValid(emailField.getText().toString());
			if (! valid)
				showError(emailField, getString(R.string.err_email_invalid));
		}

		return valid;
	}

	/**
	 * Length picks the pattern: "08/27" (5 characters) parses as MM/yy and "08/2027" (7
	 * characters) as MM/yyyy; any other length is rejected at once.
	 */
	private boolean validateExpiryDate()
	{
		String rawDate = expiryDateField.getText().toString();
		boolean valid;
        if (!requireNotEmpty(expiryDateField, R.string.err_feld_leer))
		{
            valid = false;
		}
		else
		{
			String format = null;
			if (rawDate.length() == 5)
				format = "MM/yy";
			else if (rawDate.length() == 7)
				format = "MM/yyyy";
			else
			{
				// Bad Format
				showError(expiryDateField, getString(R.string.invalid_data));
				return false;
			}
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
            Calendar targetDate = Calendar.getInstance();
			try
			{
				// The parsed date is stored on registrationData before the remaining-validity
				// check, so it is kept even when that check fails.
				targetDate.setTime(dateFormat.parse(rawDate));
				registrationData.billing.expireDate = targetDate.getTime();
				// Milliseconds from now until the parsed date, which SimpleDateFormat places at
				// the start of that month; a date in the past gives a negative value.
				long timeDiff = (targetDate.getTimeInMillis() - (Calendar.getInstance()).getTimeInMillis());
				// minimum remaining validity of the card in milliseconds
				long minRemainingValidity = 7100308341L;
				if (timeDiff < minRemainingValidity)
				{
					showError(expiryDateField, getString(R.string.err_reg_kk_datum));
					valid = false;
				}
				else
				{
					valid = true;
				}
			} catch (ParseException e)
			{

                showError(expiryDateField, getString(R.string.invalid_data));
				valid = false;
			}
		}
		return valid;
	}

	/**
	 * The && chain stops at the first failing check, so only that field's error is shown.
	 */
	private boolean validateCreditCard()
	{
		return requireNotEmpty(cardOwnerField, R.string.err_feld_leer)
			&& validateLength(cardNumberField, 15, 16, R.string.lbl_info_KKNr)
			&& validateExpiryDate()
			&& validateLength(cvcField, 3, 4, R.string.err_invalid_cvc);
	}

	/**
	 * Owner, IBAN and BIC are checked in order, and the first failure ends the check.
	 */
	private boolean validateLevFields()
	{
		return requireNotEmpty(ibanOwnerField, R.string.err_feld_leer)
				&& validateLengthOneOf(ibanField, new int[]{22}, R.string.err_lev_IBAN)
				&& validateLengthOneOf(bicField, new int[]{8, 11}, R.string.err_lev_BIC);
	}

	@Override
	protected String getLogTag()
    {
        return "ChangePersonalData";
    }

	@Override
	public void onResult(String returnType)
	{
		// An empty error message means the request succeeded. onResult dispatches on
		// registrationData.mode, which is set before each request is started.
		String errMsg = ProcessDataHandler.takeErrorMessage();
		Log.i("ChangePersonalData", "onDataAvailable(" + returnType + ") = " + (TextUtils.isEmpty(errMsg) ? "OK" : errMsg));

		if (registrationData.mode == 0)
		{
			// initial part - providing registration details
			if (TextUtils.isEmpty(errMsg))
			{
				formOptions = ProcessDataHandler.getRegistrationDetails();
				// If no options arrive, the arrays stay empty, yet the mode still moves on to 14.
				if (formOptions != null)
				{
					loadOptions();
				}
				// we have form options now. Let's get user data
				registrationData.mode = 14;
				// Without a stored PIN no user-data request is sent, so the form stays unfilled
				// and the listeners stay unbound.
				if (!storedPin.equals(""))
					PaymentTaskLauncher.startDownload(this, getActivity(), "generic.ChangeUserDataProcess",
							"", "getUserData", storedPin, null, true, false, true, false);
			}
			else
			{
				showErrorDialog(errMsg, getString(R.string.title_Fehler));
			}
		}
		else if (registrationData.mode == 14)
		{
			// Data of user to change is here.
			if (TextUtils.isEmpty(errMsg))
			{
				/*
				Taking user data part
				 */
				personalData = ProcessDataHandler.getUserData();
				// A successful reply that carries no user data is reported with the init-data
				// error title.
				if (personalData == null)
				{
					showErrorDialog(errMsg, getString(R.string.err_download_init_data));
					return;
				}
				populateForm();
				bindListeners();
			}
			else
			{
				showErrorDialog(errMsg, getString(R.string.title_Fehler));
			}
		}
		else if (registrationData.mode == 15)
		{
			/*
			Taking save result part
			 */
			if (TextUtils.isEmpty(errMsg))
			{
				// Takes the data as returned after saving, then leaves the screen.
				personalData = ProcessDataHandler.getUserData();
				showTitledDialog(getString(R.string.title_Daten_aendern), getString(R.string.lbl_data_was_changed), null);
				// return to previous fragment
				getFragmentManager().popBackStackImmediate();
			}
			else
			{
				showErrorDialog(errMsg, getString(R.string.title_Fehler));
			}

		}

	}


	@Override
	public void afterTextChanged(Editable s) 
	{
		// Runs a full validation on each edit, so error labels update as the user types.
		validateForm();
	}

	/**
	 * Greys all three logos, then lights the one for the current issuer and attaches its watcher:
	 * Amex uses CardNumberFormatterWatcher, Mastercard and Visa use PinInputWatcher. An unknown
	 * issuer falls back to Amex and is written back to personalData.
	 */
	protected void updateCardLogo()
	{
		amexButton.setImageResource(R.drawable.amex_dis);
		masterButton.setImageResource(R.drawable.mastercard_dis);
		visaButton.setImageResource(R.drawable.visa_dis);

		if(personalData.getCcIssuer().equals("CARDTYPE_AMEX"))
		{
			amexButton.setImageResource(R.drawable.amex);
			cardNumberField.addTextChangedListener(new CardNumberFormatterWatcher(cardNumberField));
		}
		else if(personalData.getCcIssuer().equals("CARDTYPE_MASTER"))
		{
			masterButton.setImageResource(R.drawable.mastercard);
			cardNumberField.addTextChangedListener(new PinInputWatcher(cardNumberField));
		}
		else if(personalData.getCcIssuer().equals("CARDTYPE_VISA"))
		{
			visaButton.setImageResource(R.drawable.visa);
			cardNumberField.addTextChangedListener(new PinInputWatcher(cardNumberField));
		}
		else
		{
			amexButton.setImageResource(amexDrawable);
			personalData.setCcIssuer("CARDTYPE_AMEX");
			cardNumberField.addTextChangedListener(new CardNumberFormatterWatcher(cardNumberField));
		}
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) 
	{
	}

	/**
	 * Fails until formOptions has loaded and the email is valid, then applies the checks of the
	 * payment type in personalData, which onItemSelected keeps in step with the spinner.
	 */
	protected boolean validateForm()
	{
		// Return "true" if form is filled properly, otherwise "false"
		if (formOptions == null || !validateEmail())
			return false;
		if (this.personalData.getPaymentType().equals("BEZ_LEV"))
			return validateLevFields() && validateDirectDebit() && validateSepaSignature() && validateControlMedium();
		if (this.personalData.getPaymentType().equals("BEZ_CREDITCARD"))
			return validateCreditCard() && validateControlMedium();
		return validateControlMedium();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		// A missing or non-numeric "pkvp" value makes Integer.parseInt throw
		// NumberFormatException, which shows an error dialog and starts no request.
		SharedPreferences sharedPreferences = GlobalUtil.getHtdPreferences(getActivity());
		try
        {
            registrationData.kvpNumber = Integer.parseInt(TicketDatabaseHelper.getInstance(getActivity()).getConfigValue("pkvp"));
			// Mode 0 is set before the request so that its reply is handled as the options stage.
			registrationData.mode = 0; // first part it providing registration details
			registrationData.reserved = sharedPreferences.getInt("ANZ_BONI_PRUEF",0);
            storedPin = sharedPreferences.getString("STORED_PIN","");
			PaymentTaskLauncher.startDownload(this, getActivity(), "web.RegisterProzess",
					registrationData.toXml(true), null, null, null, true, true, true, false);

        }
        catch(NumberFormatException e)
		{
            showErrorDialog(getString(R.string.err_download_init_data), "");
        }
	}

	@Override
	public void onClick(View v) 
	{
        // Mode 15 is set only after validation and copying succeed, so the upload's reply is
        // handled as the save result.
        if(v == saveButton)
        {
			if (validateForm())
			{
				// all OK? So let submit
				copyFormToData();
				registrationData.mode = 15;
				PaymentTaskLauncher.startDownload(this, getActivity(), "generic.ChangeUserDataProcess",
						personalData.toXml(true), "setUserData", storedPin, null, true, false, true, false);
			}
        }
		else if(v == cancelButton)
		{
            getActivity().getSupportFragmentManager().popBackStack();
		}
		else if(v == amexButton)
		{
			// Each card-type button records the issuer on personalData, attaches that issuer's
			// number watcher and refreshes the logos.
			personalData.setCcIssuer("CARDTYPE_AMEX");
			cardNumberField.addTextChangedListener(new CardNumberFormatterWatcher(cardNumberField));
			updateCardLogo();
		}
		else if(v == masterButton)
		{
            personalData.setCcIssuer("CARDTYPE_MASTER");
            cardNumberField.addTextChangedListener(new PinInputWatcher(cardNumberField));
			updateCardLogo();
		}
		else if(v == visaButton)
		{
			cardNumberField.addTextChangedListener(new PinInputWatcher(cardNumberField));
			personalData.setCcIssuer("CARDTYPE_VISA");
			updateCardLogo();
		}
		else if(v == birthDateField)
		{
			showDatePicker(v, birthCalendar);
		}
		else
		{
			// Any other clicked view, such as the three checkboxes, only logs a warning and
			// refreshes the card logos.
			Log.w("ChangePersonalData", "onClick() without control match");
			updateCardLogo();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		// Looks up every widget and attaches the expiry-date watcher, which does not depend on
		// loaded data. All error labels start hidden until showError reveals one.
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView;
		rootView = inflater.inflate(R.layout.frag_change_personal_data,
				container, false);
		
		salutationSpinner = (Spinner)rootView.findViewById(R.id.spinner_anrede);
		countrySpinner = (Spinner)rootView.findViewById(R.id.spinner_country);
		paymentSpinner= (Spinner)rootView.findViewById(R.id.spinner_payment_procedure);
		controlMediumSpinner = (Spinner)rootView.findViewById(R.id.spinner_control_medium);
		amexButton = (ImageView)rootView.findViewById(R.id.btn_amex);
		masterButton = (ImageView)rootView.findViewById(R.id.btn_master);
		visaButton = (ImageView)rootView.findViewById(R.id.btn_visa);
		directDebitCheckBox = (CheckBox)rootView.findViewById(R.id.checkbox_allow_automatic_direct_payment);
		signatureCheckBox = (CheckBox)rootView.findViewById(R.id.checkbox_allow_direct_payment_without_signature);
		emailInfoCheckBox = (CheckBox)rootView.findViewById(R.id.checkbox_enable_email_info);
		saveButton = (Button)rootView.findViewById(R.id.button_save);
		cancelButton = (Button)rootView.findViewById(R.id.button_cancel);
		nameField = (EditText)rootView.findViewById(R.id.edit_name);
		firstNameField = (EditText)rootView.findViewById(R.id.edit_vorname);
		birthDateField=(EditText)rootView.findViewById(R.id.edit_birth_date);
		streetField = (EditText)rootView.findViewById(R.id.edit_street);
		houseNumberField = (EditText)rootView.findViewById(R.id.edit_number);
		zipCodeField = (EditText)rootView.findViewById(R.id.edit_zipcode);
		cityField = (EditText)rootView.findViewById(R.id.edit_city);
		emailField = (EditText)rootView.findViewById(R.id.edit_email);
		cardOwnerField = (EditText)rootView.findViewById(R.id.edit_card_owner);
		cardNumberField = (CreditCardEditText)rootView.findViewById(R.id.edit_card_number);
		expiryDateField = (EditText)rootView.findViewById(R.id.edit_expiry_date);
		cvcField = (EditText) rootView.findViewById(R.id.edit_cvc);
		ibanOwnerField = (EditText)rootView.findViewById(R.id.edit_owner);
		ibanField = (EditText)rootView.findViewById(R.id.edit_iban);
		bicField = (EditText)rootView.findViewById(R.id.edit_bic);
		controlMediumNumberField = (EditText)rootView.findViewById(R.id.edit_control_medium_number);
		expiryDateField.addTextChangedListener(new ExpiryDateTextWatcher(expiryDateField));

		cardError = (TextView)rootView.findViewById(R.id.card_error);
		emailError = (TextView)rootView.findViewById(R.id.email_error);
		mediumError = (TextView)rootView.findViewById(R.id.medium_error);
		directPaymentAutomaticError = (TextView)rootView.findViewById(R.id.check_direct_payment_automatic_error);
		directPaymentSignatureError = (TextView)rootView.findViewById(R.id.check_direct_payment_signature_error);
		directPaymentError = (TextView)rootView.findViewById(R.id.direct_payment_error);

        scrollContainer = (ScrollView)rootView.findViewById(R.id.scroll_container);

		emailError.setVisibility(View.GONE);
		cardError.setVisibility(View.GONE);
		directPaymentAutomaticError.setVisibility(View.GONE);
		directPaymentSignatureError.setVisibility(View.GONE);
		mediumError.setVisibility(View.GONE);
		directPaymentError.setVisibility(View.GONE);

		return rootView;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) 
	{
		// Gaining focus opens the birth-date picker, just as a click does in onClick.
		if (v == birthDateField)
		{
			if (hasFocus)
			{
				showDatePicker(v, birthCalendar);
			}
		}
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) 
	{

        // The control-medium and country spinners are matched by id and the payment spinner by
        // reference; position indexes the parallel code arrays that loadOptions built.
        if(parent.getId() == controlMediumSpinner.getId())
		{
            personalData.setCmTypeValue(controlMediumCodes[position]);
        }
		else if(parent.getId() == countrySpinner.getId())
		{
            personalData.setCountry(countryCodes[position]);
		}
		else if(parent == paymentSpinner)
		{
			// All three payment sections are hidden first and the one for the new code is shown,
			// so the "-" placeholder leaves all hidden. Prepaid also opens an information dialog.
			LinearLayout linearLayoutCC = (LinearLayout)findView(R.id.linear_layout_creditcard_option);
			linearLayoutCC.setVisibility(View.GONE);
			LinearLayout linearLayoutPPP = (LinearLayout)findView(R.id.linear_layout_prepaid_option);
			linearLayoutPPP.setVisibility(View.GONE);
			LinearLayout linearLayoutDD = (LinearLayout)findView(R.id.linear_layout_directDebitProcedure_option);
			linearLayoutDD.setVisibility(View.GONE);
			personalData.setPaymentType(paymentProcedureCodes[position]);
			
			switch(paymentProcedureCodes[position])
			{
                case "BEZ_LEV":
                    linearLayoutDD.setVisibility(View.VISIBLE);
                    break;
                case "BEZ_CREDITCARD":
                    linearLayoutCC.setVisibility(View.VISIBLE);
                    updateCardLogo();
                    break;
                case "BEZ_PREPAID":
                    linearLayoutPPP.setVisibility(View.VISIBLE);
                    showTitledDialog(getString(R.string.lbl_bez_prepaid), getString(R.string.lbl_Prepaid), null);
                    break;
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) 
	{
	}
	
	@Override
    public void onResume() 
	{
		super.onResume();
        setActionBarTitle(getString(R.string.title_Daten_aendern));
        // The SEPA text is refreshed on each resume, using the kvpNumber that onActivityCreated
        // stores before the first resume.
        directDebitCheckBox.setText(getSepaAcceptText());
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) 
	{
	}

}
