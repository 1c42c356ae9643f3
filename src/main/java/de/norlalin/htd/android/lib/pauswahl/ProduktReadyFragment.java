/*
 * Shows a selected ticket product with its price and drives its purchase. On start it draws the
 * current selection from AppController, may check the stored phone number with RegisterTask, and
 * sends a price inquiry. onResult then either lists the values still to be chosen, where each pick
 * updates the selection and asks again, or fills in price, validity and tariff note and enables
 * the buy and favourite buttons. The buy button chooses between a stored-PIN purchase, the payment
 * selection screen and the login/register screen, using the numberRegistered and billingAllowed
 * flags set by RegisterTask's callbacks. A purchase passes the credentials dialog and, when
 * needed, the terms dialog before sendTicketRequest sends it, and its result also comes back
 * through onResult.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.AppController;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.client.credentials.CredentialsCallback;
import de.norlalin.htd.android.lib.client.credentials.CredentialsController;
import de.norlalin.htd.android.lib.config.ThemeManager;
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.TicketProduct;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.model.NetworkInfo2;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamValues;
import de.norlalin.htd.android.lib.pauswahl.obj.PriceInfo;
import de.norlalin.htd.android.lib.pauswahl.obj.SelectionItem;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.task.RegisterCallback;
import de.norlalin.htd.android.lib.task.RegisterTask;
import de.norlalin.htd.android.lib.ui.LoginRegisterFragment;
import de.norlalin.htd.android.lib.ui.SelectPaymentFragment2;
import de.norlalin.htd.android.lib.util.AgbEntry;
import de.norlalin.htd.android.lib.util.ConfigManager;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.DownloadListener;
import de.norlalin.htd.android.lib.util.GlobalUtil;
import de.norlalin.htd.android.lib.util.HtdDialog;
import de.norlalin.htd.android.lib.util.PaymentTaskLauncher;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils2;
import de.norlalin.htd.ipsi.AssortmentUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class ProduktReadyFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, CredentialsCallback, RegisterCallback, DownloadListener {

    /**
     * Kept across recreation under "tel" by onSaveInstanceState and onCreate; onResult saves it as
     * the registered mobile after a successful "generic.FreischaltenProzess".
     */
    private String phoneNumber;
    /**
     * PIN sent with the purchase request; startPurchase fills it from the stored preference, it is
     * saved under "pin" across recreation, and sendTicketRequest clears it right after sending.
     */
    private String pin;
    /**
     * Result of the latest price inquiry; null until the first "generic.PreisAuskunftProzess"
     * result, which is why the buy button stays disabled until then, since every purchase path
     * reads it.
     */
    private PriceInfo priceInfo;
    private View ticketParams = null;
    private TextView ticketHeader = null;
    private TextView ticketParamsText = null;
    private TextView priceText = null;
    private TextView tariffNoteText = null;
    private TextView validFromText = null;
    private Button buyButton = null;
    private ImageButton favoriteButton = null;
    private HtdDialog agbDialog = null;
    private ScrollView scrollView = null;
    private ListView listView = null;
    private SimpleAdapter menuAdapter = null;
    private ArrayList<HashMap<String, Object>> menuItems = new ArrayList<>();
    /**
     * Set from the price inquiry; non-null means one parameter must still be chosen, which
     * switches the screen to the list view.
     */
    SelectionItem filterInfo = null;
    /**
     * Registration state from RegisterTask: onSuccess sets it true, while onFailure and onError
     * reset both flags to these defaults. While unregistered, billingAllowed places no limit on
     * MNO or credit card payment.
     */
    private boolean numberRegistered = false;
    private boolean billingAllowed = true;
    /**
     * Built in onActivityCreated before the price request; the payment screens and the purchase
     * request both read it.
     */
    private NetworkInfo2 networkInfo = null;
    /**
     * Text of the last RegisterTask error, so that a price inquiry failing with the same text does
     * not open a second dialog.
     */
    private String lastError = "";

    /**
     * Builds the rows and binds "title" to the row text and "icon" to the row image; the action
     * bar title and the hint come from the pending selection item. filterInfo must be set before
     * this runs.
     */
    private void setupListView() {
        buildMenuItems();
        this.menuAdapter = new SimpleAdapter(getActivity(), this.menuItems, R.layout.menu_row, new String[]{"title", "icon"}, new int[]{R.id.txt_title, R.id.img_user});
        this.listView.setAdapter(this.menuAdapter);
        this.listView.setOnItemClickListener(this);
        setActionBarTitle(this.filterInfo.getTitle());
        showInfo(this.filterInfo.getHint(), false);
    }

    private void buildMenuItems() {
        this.menuItems = new ArrayList<>();
        // every '1' in the mask marks a selectable entry at that position
        for (int i = 0; i < this.filterInfo.getFilter().length(); i++) {
            if (this.filterInfo.getFilter().charAt(i) == '1') {
                HashMap<String, Object> hm = new HashMap<>();
                hm.put("icon", Integer.valueOf(R.drawable.ic_eintrag));
                // The mask index is stored as a string because onItemClick needs the mask
                // position, not the row position; with mask "0101" the two rows hold "1" and "3".
                hm.put("filterpos", "" + i);
                hm.put("title", ConfigManager.getInstance(getActivity()).getItem(this.filterInfo.getParam(), i).getTitle());
                this.menuItems.add(hm);
            }
        }
    }

    /**
     * A new controller is made per call; it reports back through onCredentialsReady, which goes on
     * to sendTicketRequest.
     */
    private void showCredentialsDialog() {
        CredentialsController credentialsController = new CredentialsController(getActivity(), getActivity().getSupportFragmentManager(), this);
        credentialsController.start();
    }

    /**
     * Fills one of six fixed user rows, chosen by paramCount 1 to 6, with params[0] plus ":" as
     * title and params[1] as value, and returns the next row number. The count advances even when
     * params is null or its title is empty, so such an entry's row is not made visible and later
     * entries keep their positions.
     */
    private int fillUserParamRow(String[] params, int paramCount) {
        int rowId = 0;
        int titleId = 0;
        int valueId = 0;
        switch (paramCount) {
            case 1:
                rowId = R.id.ll_param_user1;
                titleId = R.id.tv_param_user_1_title;
                valueId = R.id.tv_param_user_1;
                break;
            case 2:
                rowId = R.id.ll_param_user2;
                titleId = R.id.tv_param_user_2_title;
                valueId = R.id.tv_param_user_2;
                break;
            case 3:
                rowId = R.id.ll_param_user3;
                titleId = R.id.tv_param_user_3_title;
                valueId = R.id.tv_param_user_3;
                break;
            case 4:
                rowId = R.id.ll_param_user4;
                titleId = R.id.tv_param_user_4_title;
                valueId = R.id.tv_param_user_4;
                break;
            case 5:
                rowId = R.id.ll_param_user5;
                titleId = R.id.tv_param_user_5_title;
                valueId = R.id.tv_param_user_5;
                break;
            case 6:
                rowId = R.id.ll_param_user6;
                titleId = R.id.tv_param_user_6_title;
                valueId = R.id.tv_param_user_6;
                break;
        }
        // When a title is present, index 1 is read; a split with only one part throws, which lands
        // in showTicketParams' catch and switches to the plain-text display.
        if (!(params == null || params[0].length() == 0)) {
            findView(rowId).setVisibility(View.VISIBLE);

            ((TextView) findView(titleId)).setText(params[0] + ":");
            ((TextView) findView(valueId)).setText(params[1]);
        }
        return paramCount + 1;
    }

    private void handleDialogResult(DialogInterface dialog, int which) {
        // -1 is DialogInterface.BUTTON_POSITIVE. Terms are accepted only when that button is
        // pressed with the checkbox ticked, and then the credentials dialog restarts the chain
        // toward sendTicketRequest; any other button just closes the dialog.
        if (which == -1 && this.agbDialog.getAgbChecked()) {
            acceptAgb();
            showCredentialsDialog();
        }
        dialog.dismiss();
    }

    @Override
    protected String getLogTag() {
        return "ProduktReady";
    }

    /**
     * Labels map a parameter number to {label, value}. Header uses 2, area 5 and 1, start 7 or
     * else 9, destination 8, route 11, comfort 4, travellers 3. Any exception, such as a missing
     * label 1, 2 or 3, switches to the text display in the catch.
     */
    private void showTicketParams(Ticket2 ticket) {
        try {
            HashMap<Integer, String[]> params = ticket.getLabels();
            int i = 0;
            // Logs each of parameters 0 to 11 that exists; the drawing below reads only some of
            // them.
            while (i < 12) {
                if (params.containsKey(i)) {
                    String str = getLogTag();
                    StringBuilder sb = new StringBuilder();
                    sb.append(params.get(i)[0]).append(": ").append(params.get(i)[1]).append(" (param ").append(i).append(")");
                    Log.d(str, sb.toString());
                }
                i++;
            }
            this.ticketHeader.setText(params.get(2)[1]);
            ((TextView) findView(R.id.tv_param_area)).setText((hasParam(params, 5) ? params.get(5)[1].trim() + " " : "") + params.get(1)[1]);
            TextView textStart = (TextView) findView(R.id.tv_param_start);
            // Param 7 wins over 9 for the start row; with neither, the row is hidden.
            if (hasParam(params, 7)) {
                ((TextView) findView(R.id.tv_param_start_title)).setText(params.get(7)[0] + ":");
                textStart.setText(params.get(7)[1]);
            } else if (hasParam(params, 9)) {
                ((TextView) findView(R.id.tv_param_start_title)).setText(params.get(9)[0] + ":");
                textStart.setText(params.get(9)[1]);
            } else {
                findView(R.id.ll_param_start).setVisibility(View.GONE);
            }
            TextView textZiel = (TextView) findView(R.id.tv_param_ziel);
            if (hasParam(params, 8)) {
                ((TextView) findView(R.id.tv_param_ziel_title)).setText(params.get(8)[0] + ":");
                textZiel.setText(params.get(8)[1]);
            } else {
                findView(R.id.ll_param_ziel).setVisibility(View.GONE);
            }
            TextView textRoute = (TextView) findView(R.id.tv_param_route);
            if (hasParam(params, 11)) {
                ((TextView) findView(R.id.tv_param_route_title)).setText(params.get(11)[0] + ":");
                textRoute.setText(params.get(11)[1]);
            } else {
                findView(R.id.ll_param_route).setVisibility(View.GONE);
            }
            if (hasParam(params, 4)) {
                ((TextView) findView(R.id.tv_param_komf)).setText(params.get(4)[1]);
            } else {
                findView(R.id.tv_param_komf).setVisibility(View.GONE);
            }
            // collapse repeated ";" separators until nothing changes
            String multi_user = params.get(3)[1];
            String orig_multi_user = multi_user.replace(";;", ";");
            while (orig_multi_user.compareTo(multi_user) != 0) {
                multi_user = orig_multi_user;
                orig_multi_user = orig_multi_user.replace(";;", ";");
            }
            // Only one leading and one trailing separator are removed, which is enough after the
            // collapse. Example: ";A#1;;;B#2;" collapses to ";A#1;B#2;" and is trimmed to
            // "A#1;B#2".
            if (orig_multi_user.startsWith(";")) {
                orig_multi_user = orig_multi_user.substring(1);
            }
            if (orig_multi_user.endsWith(";")) {
                orig_multi_user = orig_multi_user.substring(0, orig_multi_user.length() - 1);
            }
            // Several entries hide the single row and fill the vertical rows in order; "A#1;B#2"
            // gives row 1 "A:" "1" and row 2 "B:" "2". Empty entries are skipped without using up
            // a row.
            if (orig_multi_user.contains(";")) {
                findView(R.id.ll_param_1_usertyp).setVisibility(View.GONE);
                String[] singleParams = orig_multi_user.split(";");
                int cnt2 = 1;
                for (String str2 : singleParams) {
                    if (str2.length() != 0) {
                        String[] split2 = str2.split("#");
                        cnt2 = fillUserParamRow(split2, cnt2);
                    }
                }
            } else {
                // One entry: "title#value" fills both fields; bare text becomes the title alone,
                // and the text "Anzahl" hides the title as well, leaving both fields hidden.
                findView(R.id.ll_param_multi_user_vert).setVisibility(View.GONE);
                if (orig_multi_user.contains("#")) {
                    String[] userParams = orig_multi_user.split("#");
                    ((TextView) findView(R.id.tv_param_1_user_title)).setText(userParams[0]);
                    ((TextView) findView(R.id.tv_param_1_user)).setText(userParams[1]);
                } else {
                    if (orig_multi_user.compareTo("Anzahl") == 0) {
                        findView(R.id.tv_param_1_user_title).setVisibility(View.GONE);
                    } else {
                        ((TextView) findView(R.id.tv_param_1_user_title)).setText(orig_multi_user);
                    }
                    findView(R.id.tv_param_1_user).setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            // fall back to the plain text description of the selection
            String resultString = ticket.toString();
            // Drops the first line of toString() when a newline exists, then spaces the commas:
            // "a,b, c" becomes "a, b,  c" and then "a, b, c". Without a newline the text is shown
            // unchanged.
            int tp = resultString.indexOf('\n');
            if (tp >= 0) {
                resultString = resultString.substring(tp).trim();
                String spaced = resultString.replaceAll(",", ", ");
                resultString = spaced.replaceAll(",  ", ", ");
            }
            // The plain text replaces every structured row, so rows partly filled before the
            // exception are hidden again.
            this.ticketParamsText.setVisibility(View.VISIBLE);
            this.ticketParamsText.setText(resultString);
            findView(R.id.tv_param_area).setVisibility(View.GONE);
            findView(R.id.ll_param_1_usertyp).setVisibility(View.GONE);
            findView(R.id.ll_param_multi_user_vert).setVisibility(View.GONE);
            findView(R.id.tv_param_komf).setVisibility(View.GONE);
            findView(R.id.ll_param_start).setVisibility(View.GONE);
            findView(R.id.ll_param_ziel).setVisibility(View.GONE);
            findView(R.id.ll_param_route).setVisibility(View.GONE);
        }
    }

    /**
     * True only when the key exists, its entry is non-null and the value at index 1 is non-empty;
     * a label with an empty value counts as absent.
     */
    private boolean hasParam(HashMap<Integer, String[]> params, int calendar) {
        return params.containsKey(calendar) && params.get(calendar) != null && !TextUtils.isEmpty(params.get(calendar)[1]);
    }

    /** A user is registered once the login stored a user id. */
    private boolean isUserRegistered() {
        return StringUtils2.isNotEmpty(TicketDatabaseHelper.getInstance(getActivity()).getConfigValue("uid"));
    }

    /**
     * Only registered users with nothing stored under "agbs" qualify; onActivityCreated then
     * stores the default terms id for them.
     */
    private boolean needsAgbAcceptance() {
        String acceptedAgbs = TicketDatabaseHelper.getInstance(getActivity()).getConfigValue("agbs");
        return isUserRegistered() && acceptedAgbs.length() == 0;
    }

    /**
     * Registered with a stored PIN buys directly: through the credentials dialog when billing is
     * not allowed or no service fee applies, otherwise through the mobile payment purchase
     * destination. Registered without a PIN goes to the login/register screen. Unregistered users
     * get payment selection when MNO or credit card payment is allowed, otherwise the
     * login/register screen.
     */
    private void startPurchase() {
        if (isUserRegistered()) {
            String storedPin = getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE).getString("STORED_PIN", "");
            if (StringUtils2.isNotEmpty(storedPin)) {
                this.pin = storedPin;
                if (!this.billingAllowed || !this.priceInfo.hasServiceFee()) {
                    showCredentialsDialog();
                    return;
                } else {
                    ((HTDActivity) getActivity()).navigateTo(R.id.htd_frag_mobilepayment_purchase_btn);
                    return;
                }
            }
            openFeeScreen();
        } else if (isMnoAllowed() || isCcdAllowed()) {
            openBillingScreen();
        } else {
            openFeeScreen();
        }
    }

    /**
     * Hands the payment options, the registration flag, the service fee under "servicefee_mno" and
     * the currency to SelectPaymentFragment2.
     */
    private void openBillingScreen() {
        Bundle mBundle = new Bundle();
        mBundle.putSerializable("networkInfo", this.networkInfo);
        mBundle.putBoolean("isMnoAllowed", isMnoAllowed());
        mBundle.putBoolean("isCcdAllowed", isCcdAllowed());
        mBundle.putBoolean("isNumberRegistered", this.numberRegistered);
        mBundle.putString("servicefee_mno", this.priceInfo.getServiceFee());
        mBundle.putString("currency", this.priceInfo.getCurrency());
        SelectPaymentFragment2 selectPayment = new SelectPaymentFragment2();
        selectPayment.setArguments(mBundle);
        showFragment(selectPayment);
    }

    /**
     * Opens LoginRegisterFragment with only the network info and the service fee.
     */
    private void openFeeScreen() {
        Bundle mBundle = new Bundle();
        mBundle.putSerializable("networkInfo", this.networkInfo);
        mBundle.putString("servicefee_mno", this.priceInfo.getServiceFee());
        LoginRegisterFragment loginRegister = new LoginRegisterFragment();
        loginRegister.setArguments(mBundle);
        showFragment(loginRegister);
    }

    private boolean isMnoAllowed() {
        // MNO billing needs the MNO feature for this price and a ready SIM; after that, a
        // registered number also needs billingAllowed, while an unregistered one passes. Example:
        // feature on, SIM ready, registered with payment type "BEZ_PREPAID" gives false.
        return !ConfigManager.getInstance(getActivity()).hasMnoFeature(this.priceInfo.getPrice()) || !isSimReady() ? false : this.numberRegistered ? this.billingAllowed : true;
    }

    private boolean isSimReady() {
        boolean ssr = false;
        // State 5 is TelephonyManager.SIM_STATE_READY; every other state, including an absent or
        // locked SIM, counts as not ready.
        switch (((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE)).getSimState()) {
            case 5:
                ssr = true;
                break;
        }
        return ssr;
    }

    private boolean isCcdAllowed() {
        // Credit card payment needs the feature for this price and, for a registered number,
        // billingAllowed; unlike MNO it does not depend on the SIM.
        return ConfigManager.getInstance(getActivity()).hasCcdpFeature(this.priceInfo.getPrice()) && (!this.numberRegistered || this.billingAllowed);
    }

    private void sendTicketRequest() {
        // Without accepted terms the request is not sent. The terms dialog opens instead, and
        // accepting it goes back through the credentials dialog to this method.
        if (hasAgbAccepted()) {
            // The body is the network info XML followed by an fbe element holding the portal, the
            // selection XML and the selection mode as accepted terms. Clearing the PIN afterwards
            // stops it being reused or saved in onSaveInstanceState.
            PaymentTaskLauncher.startDownload(this, getActivity(), "generic.TicketErwerbsProzess", this.networkInfo.toXml() + "<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>" + AppController.getSelection().toXml() + "<acceptedAgb>" + AppController.getSelection().getMode() + "</acceptedAgb></fbe>", null, this.pin, null, true, false, true, false);
            this.pin = "";
            return;
        }
        // Terms are looked up by the selection mode; while this dialog is showing,
        // onClick(DialogInterface, int) sends its buttons to handleDialogResult.
        AgbEntry entry = ConfigManager.getInstance(getActivity()).getAgb(AppController.getSelection().getMode());
        this.agbDialog = HtdDialog.createAgbDialog(getActivity(), entry, this);
    }

    @Override
    public void onResult(String result) {
        // Dispatches on the process name, the same names this class passes to
        // PaymentTaskLauncher.startDownload. The scroll view is shown and the list hidden first,
        // so only a price result that still needs a choice switches back to the list.
        Log.i("ProduktReady", "onDataAvailable(" + result + ")");
        this.scrollView.setVisibility(View.VISIBLE);
        this.listView.setVisibility(View.GONE);
        String errorMsg = ProcessDataHandler.takeErrorMessage();
        if (result.compareTo("generic.PreisAuskunftProzess") == 0) {
            setActionBarTitle(getString(R.string.title_SieMoechten));
            if (errorMsg.length() == 0) {
                this.priceInfo = ProcessDataHandler.getPriceInquiry();
                this.filterInfo = this.priceInfo.getSelection();
                // An empty availability flag counts as available, like "true"; any other value
                // shows the not-available dialog and leaves the buy button disabled.
                if (this.priceInfo.getAvailable().length() == 0 || this.priceInfo.getAvailable().equals("true")) {
                    if (this.filterInfo != null) {
                        this.scrollView.setVisibility(View.GONE);
                        this.listView.setVisibility(View.VISIBLE);
                        setupListView();
                    } else {
                        // Values the server fixed are written into the selection; -1 marks a value
                        // that was not sent and leaves that parameter unchanged.
                        if (this.priceInfo.getValueSet() != null) {
                            Ticket2 ticket = AppController.getSelection();
                            ParamValues priceInquery = this.priceInfo.getValueSet();
                            if (priceInquery.area != -1) {
                                ticket.setValueBit(SelectionItem.parseParamType("area"), priceInquery.area);
                            }
                            if (priceInquery.time != -1) {
                                ticket.setValueBit(SelectionItem.parseParamType("time"), priceInquery.time);
                            }
                            if (priceInquery.user != -1) {
                                ticket.setValueBit(SelectionItem.parseParamType("user"), priceInquery.user);
                            }
                            if (priceInquery.quality != -1) {
                                ticket.setValueBit(SelectionItem.parseParamType("qual"), priceInquery.quality);
                            }
                            if (priceInquery.comfort != -1) {
                                ticket.setValueBit(SelectionItem.parseParamType("comf"), priceInquery.comfort);
                            }
                            AppController.setSelection(ticket);
                            showTicketParams(ticket);
                        }
                        String validFrom = getText(R.string.msg_GueltigAb) + " ";
                        String str;
                        // Validity starts at the formatted server date when one is given,
                        // otherwise the "immediately" text follows the prefix.
                        if (this.priceInfo.getVfdText().length() != 0) {
                            str = validFrom + DateUtil.formatDateTime(DateUtil.parseXmlDate(this.priceInfo.getVfdText()));
                        } else {
                            str = validFrom + getText(R.string.msg_Sofort);
                        }
                        this.validFromText.setText(str);
                        this.priceText.setText(getString(R.string.lbl_Preis) + " " + this.priceInfo.getPrice() + " " + this.priceInfo.getCurrency());
                        this.tariffNoteText.setText(this.priceInfo.getTariffInfo());
                        // The only place the buttons get enabled, once a complete price is known.
                        this.buyButton.setEnabled(true);
                        this.buyButton.setOnClickListener(this);
                        this.favoriteButton.setEnabled(true);
                        this.favoriteButton.setOnClickListener(this);
                    }
                } else {
                    showErrorDialog("", getString(R.string.msg_TicketNotAvailable));
                    this.tariffNoteText.setText("");
                }
            } else {
                // An error matching the last RegisterTask error was already shown by onError, so
                // it is not repeated.
                if (!this.lastError.equals(errorMsg)) {
                    showErrorDialog(errorMsg, getString(R.string.msg_FehlerVerarb));
                }
                this.tariffNoteText.setText("");
            }
        } else if (result.compareTo("generic.TicketErwerbsProzess") == 0) {
            // A successful purchase opens the purchased tickets destination.
            if (StringUtils2.isNotEmpty(errorMsg)) {
                showErrorDialog(errorMsg, getString(R.string.msg_FehlerVerarb));
            } else {
                ((HTDActivity) getActivity()).navigateTo(R.id.btn_GekaufteTickets);
            }
        } else if (result.compareTo("generic.FreischaltenProzess") == 0) {
            // On failure the stored user id is cleared, so isUserRegistered is false afterwards;
            // on success the number is saved and the credentials dialog continues the purchase.
            if (errorMsg.length() != 0) {
                TicketDatabaseHelper.getInstance(getActivity()).setConfigItem("uid", "");
                showErrorDialog(errorMsg, errorMsg);
                return;
            }
            new LoginFragment().saveRegMobile(getActivity(), this.phoneNumber);
            showCredentialsDialog();
        }
    }

    @Override
    public void onCredentialsReady() {
        sendTicketRequest();
    }

    @Override
    public void onSuccess(String paymentType) {
        this.numberRegistered = true;
        // Ends up true only for "BEZ_MNO_BILLING"; the three named types and any other value, null
        // included, give false through the negated last test.
        this.billingAllowed = ("BEZ_PREPAID".equals(paymentType) || "BEZ_CREDITCARD".equals(paymentType) || "BEZ_LEV".equals(paymentType) || !"BEZ_MNO_BILLING".equals(paymentType)) ? false : true;
    }

    @Override
    public void onFailure() {
        this.numberRegistered = false;
        this.billingAllowed = true;
    }

    @Override
    public void onError(String message) {
        // Stored before the dialog opens so onResult can suppress an identical price inquiry
        // error.
        this.lastError = message;
        showErrorDialog(message, message);
        this.numberRegistered = false;
        this.billingAllowed = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Order matters: theme, current selection, default terms, favourite icon, network info,
        // optional number check, then the price inquiry. networkInfo must exist before the price
        // result enables buying.
        super.onActivityCreated(savedInstanceState);
        ThemeManager.applyButtonColor(getActivity(), this.ticketParams);
        ThemeManager.applyTextColor(getActivity(), this.ticketHeader);
        ThemeManager.applyTextColor(getActivity(), this.validFromText);
        ThemeManager.applyTextColor(getActivity(), this.priceText);
        showTicketParams(AppController.getSelection());
        if (needsAgbAcceptance()) {
            TicketDatabaseHelper.getInstance(getActivity()).setConfigItem("agbs", String.valueOf(ConfigManager.getInstance(getActivity()).getDefaultAgb()));
        }
        TicketProduct product = AppController.getSelection().toTicketItem();
        if (TicketDatabaseHelper.getInstance(getActivity()).favoritExists(product)) {
            this.favoriteButton.setImageResource(R.drawable.ic_fav_yellow);
        }
        this.networkInfo = new NetworkInfo2(getActivity(), getResources());
        // A local variable shadowing the phoneNumber field; the number is read only when a user id
        // is stored, and the check runs only when it is non-empty.
        String phoneNumber = "";
        if (isUserRegistered()) {
            phoneNumber = GlobalUtil.getHtdPreferences(getActivity()).getString("REG_MOB", "");
        }
        if (StringUtils2.isNotEmpty(phoneNumber)) {
            // Reports back through onSuccess, onFailure or onError, which set the flags the
            // payment choice reads.
            new RegisterTask(this, phoneNumber, null).execute(new String[0]);
        }
        // Price inquiry without network info or PIN; its result in onResult decides between list
        // and price display.
        PaymentTaskLauncher.startDownload(this, getActivity(), "generic.PreisAuskunftProzess", "<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>" + AppController.getSelection().toXml() + "</fbe>", null, null, null, true, false, true, false);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The base class handles its own dialog and infoDialog first; these are only dismissed
        // here, and other dialogs reach the terms handling only while agbDialog is showing.
        super.onClick(dialog, which);
        if (dialog == this.dialog || dialog == this.infoDialog) {
            dialog.dismiss();
        } else if (this.agbDialog != null && this.agbDialog.isShowing()) {
            handleDialogResult(dialog, which);
        }
    }

    @Override
    public void onClick(View v) {
        Log.d("ProduktReady", "onClick()");
        if (v.getId() == R.id.btn_Kaufen) {
            startPurchase();
        } else if (v.getId() == R.id.btn_als_favorit) {
            int msg;
            TicketProduct ticket = AppController.getSelection().toTicketItem();
            // A false return shows the already-stored message and leaves the icon unchanged.
            if (TicketDatabaseHelper.getInstance(getActivity()).storeFavorit(ticket)) {
                msg = R.string.msg_TicketFavoritGespeichert;
                this.favoriteButton.setImageResource(R.drawable.ic_fav_yellow);
            } else {
                msg = R.string.msg_TicketFavoritBereitsGespeichert;
            }
            Toast.makeText(getActivity(), getActivity().getString(msg), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored only on recreation; a new fragment starts with both null.
        if (savedInstanceState != null) {
            this.phoneNumber = savedInstanceState.getString("tel");
            this.pin = savedInstanceState.getString("pin");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.screen_produkt_ready, container, false);
        this.ticketParams = view.findViewById(R.id.llTicketParams);
        this.ticketHeader = (TextView) view.findViewById(R.id.tvTicketHeader);
        this.ticketParamsText = (TextView) view.findViewById(R.id.tvTicketParams);
        this.scrollView = (ScrollView) view.findViewById(R.id.sv_product_ready_screen);
        this.listView = (ListView) view.findViewById(R.id.select_listview);
        this.buyButton = (Button) view.findViewById(R.id.btn_Kaufen);
        // Both buttons stay disabled until a price result enables them; the favourite button is
        // hidden while an assortment is active.
        this.buyButton.setEnabled(false);
        this.favoriteButton = (ImageButton) view.findViewById(R.id.btn_als_favorit);
        this.favoriteButton.setEnabled(false);

        if(AssortmentUtil.isAssortmentActive(getActivity())){
            this.favoriteButton.setVisibility(View.GONE);
        }

        this.priceText = (TextView) view.findViewById(R.id.preis);
        this.validFromText = (TextView) view.findViewById(R.id.gueltigAb);
        this.tariffNoteText = (TextView) view.findViewById(R.id.tarifhinweis);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // position indexes menuItems, whose "filterpos" gives the mask position to set in the
        // selection; the new price inquiry may ask for the next parameter or show the price.
        Ticket2 ticket = AppController.getSelection();
        ticket.setValueBit(this.filterInfo.getParam(), Integer.parseInt((String) ((HashMap) this.menuItems.get(position)).get("filterpos")));
        AppController.setSelection(ticket);
        PaymentTaskLauncher.startDownload(this, getActivity(), "generic.PreisAuskunftProzess", "<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>" + AppController.getSelection().toXml() + "</fbe>", null, null, null, true, false, true, false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the title on each resume; a pending list choice sets its own title in
        // setupListView.
        setActionBarTitle(getString(R.string.title_SieMoechten));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps number and PIN for a purchase in progress if the fragment is recreated.
        outState.putString("tel", this.phoneNumber);
        outState.putString("pin", this.pin);
    }
}
