/*
 * Shows the price and parameters of the ticket held in AppController's selection and lets the user
 * buy it or save it as a favorite. onCreateView binds the views with both buttons disabled, and
 * onActivityCreated fills the parameter panel and starts a price inquiry whose outcome returns to
 * onResult under its process name. A price reply either carries a further selection, in which case
 * a filter list replaces the scroll view and onItemClick sets the chosen bit and asks again, or
 * carries the final price, which fills the texts and enables the buttons. Buying passes through
 * runPurchaseProcess, possibly via a terms dialog, and a purchase result navigates to the bought
 * tickets.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.content.DialogInterface;
import android.os.Bundle;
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
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.TicketProduct;
import de.norlalin.htd.android.lib.model.NetworkInfo2;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamValues;
import de.norlalin.htd.android.lib.pauswahl.obj.PriceInfo;
import de.norlalin.htd.android.lib.pauswahl.obj.SelectionItem;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.config.ThemeManager;
import de.norlalin.htd.ipsi.AssortmentUtil;
import de.norlalin.htd.android.lib.util.AgbEntry;
import de.norlalin.htd.android.lib.util.ConfigManager;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.DownloadListener;
import de.norlalin.htd.android.lib.util.HtdDialog;
import de.norlalin.htd.android.lib.util.PaymentTaskLauncher;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p/>
 * Dieser Screen wird angezeigt, nachdem ein e-Ticket ausgewählt wurde.
 *
 */
@SuppressWarnings("rawtypes")
public class ProductReadyFragment extends BaseFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener, DownloadListener {
    private static final String TAG = ProductReadyFragment.class.getSimpleName();
    /**
     * Passed to the purchase download and reset to "" right after it. It survives recreation
     * through the "pin" key written in onSaveInstanceState and read in onCreate.
     */
    private String pin = "";
    private View ticketParamsLayout = null;
    private TextView ticketHeader = null;
    private TextView ticketParams = null;
    private TextView ticketPrice = null;
    private TextView serviceFee = null;
    private TextView totalPrice = null;
    private TextView validFrom = null;
    private TextView tariffNote = null;
    private Button buyButton = null;
    private ImageButton favoriteButton = null;
    /**
     * Set only when runPurchaseProcess has to ask for terms. onClick(DialogInterface) routes to
     * handleDialogButton only while this dialog is showing.
     */
    private HtdDialog agbDialog = null;
    private ScrollView scrollView = null;
    private ListView listView = null;
    /**
     * Liste der gefilterten Menu-Optionen.
     */
    private ArrayList menuItems = new ArrayList<HashMap<String, String>>();
    /**
     * Aktuelle Zusatzinformationen (Filter).
     */
    SelectionItem filters = null;
    /**
     * Built in onActivityCreated; its XML opens the purchase request, so a purchase relies on
     * onActivityCreated having run.
     */
    private NetworkInfo2 ticketModel = null;
    /**
     * Last successful price reply; its selection, if any, becomes the current filters.
     */
    private PriceInfo priceInfo;
    private String phoneNumber;

    /**
     * Befuellt das ULabe-Element spezifizierter Nummer innerhalb des LinarLayout
     * mittels der übergebenen Parameter.
     *
     * @param paramValues -- String-Array mit dem Format <Paramname>#<Paramwert>
     * @param index       -- Index des ULabe-Element
     * @return Data Index für das naechste ULabe-Element
     */
    private int bindUserParam(String[] paramValues, int index) {
        // The index picks one of six fixed slot rows (1 to 6); the ids start at 0 and are only
        // filled for those indices.
        int linearLayoutId = 0;
        int labelId = 0;
        int valueId = 0;
        switch (index) {
            case 1:
                linearLayoutId = R.id.ll_param_user1;
                labelId = R.id.tv_param_user_1_title;
                valueId = R.id.tv_param_user_1;
                break;
            case 2:
                linearLayoutId = R.id.ll_param_user2;
                labelId = R.id.tv_param_user_2_title;
                valueId = R.id.tv_param_user_2;
                break;
            case 3:
                linearLayoutId = R.id.ll_param_user3;
                labelId = R.id.tv_param_user_3_title;
                valueId = R.id.tv_param_user_3;
                break;
            case 4:
                linearLayoutId = R.id.ll_param_user4;
                labelId = R.id.tv_param_user_4_title;
                valueId = R.id.tv_param_user_4;
                break;
            case 5:
                linearLayoutId = R.id.ll_param_user5;
                labelId = R.id.tv_param_user_5_title;
                valueId = R.id.tv_param_user_5;
                break;
            case 6:
                linearLayoutId = R.id.ll_param_user6;
                labelId = R.id.tv_param_user_6_title;
                valueId = R.id.tv_param_user_6;
                break;
            default:
                break;
        }
        // Only a piece with a non-empty name shows its row. For example, {"A", "2"} makes the row
        // visible with label "A:" and value "2". A piece without '#' gives a one-element array, so
        // reading index 1 throws and the caller's catch falls back to the full text.
        if (paramValues != null && paramValues[0].length() != 0) {
            findView(linearLayoutId).setVisibility(View.VISIBLE);
            ((TextView) findView(labelId)).setText(paramValues[0] + ":");
            ((TextView) findView(valueId)).setText(paramValues[1]);
        }
        // The next slot is returned even when the row stayed hidden, so an empty-name piece still
        // uses up a slot.
        return index + 1;
    }

    /**
     * Dialog-Button Handler (Agb/Zahlung).
     *
     * @param dialogface -- Dialog-Interface
     * @param which      -- Zeichen, welcher Button gedrückt wurde
     */
    private void handleDialogButton(DialogInterface dialogface, int which) {
        // Acceptance is recorded and the purchase restarted only for the positive button with the
        // terms checkbox ticked; runPurchaseProcess then finds the terms accepted.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (agbDialog.getAgbChecked()) {
                acceptAgb();
                runPurchaseProcess();
            }
        }
        // The dialog is closed in every case, including a positive press without the checkbox.
        dialogface.dismiss();
    }

    /**
     * Zeigt die Parameter des gewählten Tickets an. Können die Parameter nicht
     * ausgewertet werden, wird der Text des Tickets als Ganzes angezeigt.
     */
    private void showTicketParams(Ticket2 ticket) {
        // All label parsing sits in this try. A missing key, a value of the wrong type or a
        // malformed piece lands in the catch, which shows the ticket's whole text instead.
        try {
            HashMap labels = ticket.getLabels();
            // Keys 0 to 11 are only logged here; the display below reads specific keys.
            for (int req = 0; req < 12; req++) {
                if (labels.containsKey(req)) {
                    Log.d(getLogTag(), ((String[]) labels.get(req))[0] + ": "
                            + ((String[]) labels.get(req))[1] + " (param "
                            + req + ")");
                }
            }
            // Keys 1, 2 and 3 are read without hasParam, so a ticket lacking any of them goes to
            // the fallback in the catch.
            ticketHeader.setText(((String[]) labels.get(2))[1]);
            ((TextView) findView(R.id.tv_param_area))
                    .setText(((hasParam(labels, 5)) ? ((String[]) labels.get(5))[1]
                            .trim() + " " : "") + ((String[]) labels.get(1))[1]);
            TextView valueText = (TextView) findView(R.id.tv_param_start);
            // Key 7 is preferred for the start row, key 9 is the fallback, and with neither the
            // whole row is hidden.
            if (hasParam(labels, 7)) {
                ((TextView) findView(R.id.tv_param_start_title))
                        .setText(((String[]) labels.get(7))[0] + ":");
                valueText.setText(((String[]) labels.get(7))[1]);
            } else {
                if (hasParam(labels, 9)) {
                    ((TextView) findView(R.id.tv_param_start_title))
                            .setText(((String[]) labels.get(9))[0] + ":");
                    valueText.setText(((String[]) labels.get(9))[1]);
                } else {
                    findView(R.id.ll_param_start).setVisibility(View.GONE);
                }
            }
            valueText = (TextView) findView(R.id.tv_param_ziel);
            if (hasParam(labels, 8)) {
                ((TextView) findView(R.id.tv_param_ziel_title)).setText(((String[]) labels
                        .get(8))[0] + ":");
                valueText.setText(((String[]) labels.get(8))[1]);
            } else {
                findView(R.id.ll_param_ziel).setVisibility(View.GONE);
            }
            valueText = (TextView) findView(R.id.tv_param_route);
            if (hasParam(labels, 11)) {
                ((TextView) findView(R.id.tv_param_route_title)).setText(((String[]) labels
                        .get(11))[0] + ":");
                valueText.setText(((String[]) labels.get(11))[1]);
            } else {
                findView(R.id.ll_param_route).setVisibility(View.GONE);
            }
            if (hasParam(labels, 4)) {
                ((TextView) findView(R.id.tv_param_komf))
                        .setText(((String[]) labels.get(4))[1]);
            } else {
                findView(R.id.tv_param_komf).setVisibility(View.GONE);
            }
            // Key 3 holds user pieces separated by ';', each as name#value. The loop repeats the
            // replacement until nothing changes, so "a;;;;b" becomes "a;;b" and then "a;b".
            String textString = ((String[]) labels.get(3))[1];
            String tempStr = textString.replace(";;", ";");
            while (tempStr.compareTo(textString) != 0) {
                textString = tempStr;
                tempStr = textString.replace(";;", ";");
            }
            // One leading and one trailing separator are removed, so ";x#1;y#2;" becomes
            // "x#1;y#2".
            if (textString.startsWith(";")) {
                textString = textString.substring(1);
            }
            if (textString.endsWith(";")) {
                textString = textString.substring(0, textString.length() - 1);
            }
            // A remaining ';' means several pieces, which fill slots 1 to 6 in order. Otherwise
            // the single-user row is used and the multi-user block is hidden.
            if (textString.contains(";")) {
                findView(R.id.ll_param_1_usertyp).setVisibility(View.GONE);
                String[] seperateStrings = textString.split(";");
                int params = 1;
                for (int j = 0; j < seperateStrings.length; j++) {
                    if (seperateStrings[j].length() != 0) {
                        // Empty pieces are skipped without using a slot; bindUserParam returns the
                        // next slot number for each bound piece.
                        params = bindUserParam(seperateStrings[j].split("#"),
                                params);
                    }
                }
            } else {
                findView(R.id.ll_param_multi_user_vert).setVisibility(View.GONE);
                if (textString.contains("#")) {
                    String[] seperateStrings = textString.split("#");
                    ((TextView) findView(R.id.tv_param_1_user_title))
                            .setText(seperateStrings[0]);
                    ((TextView) findView(R.id.tv_param_1_user))
                            .setText(seperateStrings[1]);
                } else {
                    // A single value without '#' has no separate value text. "Anzahl" hides the
                    // title as well, and any other text is shown as the title.
                    if (textString.compareTo("Anzahl") == 0) {
                        findView(R.id.tv_param_1_user_title).setVisibility(View.GONE);
                    } else {
                        ((TextView) findView(R.id.tv_param_1_user_title))
                                .setText(textString);
                    }
                    findView(R.id.tv_param_1_user).setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            // The fallback shows the text after the first newline of the ticket's string form.
            String selectedString = ticket.toString();
            String strings = selectedString.substring(
                    selectedString.indexOf('\n')).trim();
            // Commas are normalised to ", ". For example, "a,b" becomes "a, b", while "a, b" first
            // becomes "a,  b" and the second replacement brings it back to "a, b".
            strings = strings.replaceAll(",", ", ");
            strings = strings.replaceAll(",  ", ", ");
            // The free-text view replaces every structured row, so all of those rows are hidden.
            ticketParams.setVisibility(View.VISIBLE);
            ticketParams.setText(strings);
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
     * Prüft, ob zum Schlüssel ein Parameter mit nicht leerem Wert existiert.
     */
    private boolean hasParam(HashMap labels, int key) {
        // True only if the key exists, maps to a non-null array, and the array's second element is
        // neither null nor empty.
        return labels.containsKey(key)
                && labels.get(key) != null
                && !TextUtils.isEmpty(((String[]) labels.get(key))[1]);
    }

    /**
     * Prüft, ob noch keine AGB in der Datenbank hinterlegt ist.
     *
     * @return true, wenn {@link #hasUserId()} gilt und keine AGB gespeichert
     * wurde
     */
    private boolean needsAgbAcceptance() {
        // length() is called on the stored value, so getConfigValue must return a string, not
        // null, here.
        String acceptedAgb = TicketDatabaseHelper.getInstance(getActivity())
                .getConfigValue("agbs");
        // The result is true only if hasUserId() holds and no "agbs" value has been stored yet;
        // onActivityCreated then stores the default terms index.
        boolean acceptanceWasAlreadyUsed = hasUserId() && acceptedAgb.length() == 0;
        return acceptanceWasAlreadyUsed;
    }

    /**
     * Startet den Kauf.
     */
    private void startPurchase() {
        // Entry point for the buy button; it leads straight into the purchase process.
        runPurchaseProcess();
    }

    /**
     * Startet den Erwerbsprozess. Ist noch keine AGB akzeptiert, wird
     * stattdessen ein AGB-Dialog angezeigt.
     */
    private void runPurchaseProcess() {
        // hasAgbAccepted decides between sending the purchase and showing the terms dialog.
        if (hasAgbAccepted()) {
            // The purchase body is the ticket model XML followed by an <fbe> element. That element
            // holds the portal marker, the selection XML and the selection's mode as acceptedAgb.
            String parameter = ticketModel
                    .toXml()
                    + "<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>"
                    + AppController.getSelection().toXml() + "<acceptedAgb>"
                    + AppController.getSelection().getMode() + "</acceptedAgb>"
                    + "</fbe>";
            // This fragment is the listener, and the process name given here is what onResult
            // compares to recognise the purchase reply.
            PaymentTaskLauncher.startDownload(this, getActivity(),
                    "generic.TicketErwerbsProzess", parameter, null, pin, null,
                    true, false, true, false);
            // The pin is cleared once handed over, so a later purchase does not send it again.
            pin = "";
        } else {
            // The terms shown depend on the selection's mode. The dialog gets this fragment as
            // listener, and a positive press with the box ticked re-enters this method.
            AgbEntry agb = ConfigManager.getInstance(getActivity()).getAgb(
                    AppController.getSelection().getMode());
            agbDialog = HtdDialog.createAgbDialog(getActivity(), agb, this);
        }
    }

    /**
     * Needs filters to be non-null; it is only called from onResult when a price reply carries a
     * selection.
     */
    private void setupFilterList() {
        buildFilterItems();
        // Each row's "title" goes to txt_title and its "icon" to img_user. The "filterpos" value
        // is not displayed; onItemClick reads it back.
        SimpleAdapter list = new SimpleAdapter(getActivity(),
                menuItems, R.layout.menu_row, new String[]{
                "title", "icon"}, new int[]{
                R.id.txt_title, R.id.img_user});
        listView.setAdapter(list);
        listView.setOnItemClickListener(this);
        // The title and hint come from the pending selection.
        setActionBarTitle(filters.getTitle());
        showInfoMessage(filters.getHint());
    }

    /**
     * Befuellt die ListView mit den im Set aktivierten Optionen.
     * <p/>
     * Je gesetztem Bit wird in der <DataSet-Config> der passende Eintrag
     * gesucht. Die Auswahl erfolgt abhängig vom Feld Filter im SelectionItem.
     */
    private void buildFilterItems() {
        // A new list is created on each call, so rows from an earlier selection do not remain.
        menuItems = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < filters.getFilter().length(); i++) {
            // Each '1' in the filter string yields one row for that position. For example, "0110"
            // gives rows for positions 1 and 2, so list position 0 carries filterpos "1".
            if (filters.getFilter().charAt(i) == '1') {
                HashMap map = new HashMap();
                map.put("icon", R.drawable.ic_eintrag);
                // The position is stored as a string and parsed back with Integer.parseInt in
                // onItemClick.
                map.put("filterpos", i + "");
                map.put("title", ConfigManager
                        .getInstance(getActivity())
                        .getItem(filters.getParam(), i).getTitle());
                menuItems.add(map);
            }
        }
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public void onResult(String error) {
        // The parameter holds the name of the finished process, and each branch below compares it
        // to one of the two process names.
        Log.i(TAG, "onDataAvailable(" + error + ")");
        String permissionError;
        // The price view is shown by default; only a reply that carries a selection switches to
        // the filter list.
        scrollView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        // The error text is read once and used by both branches; an empty string means success,
        // and length() is called on it, so it must not be null.
        permissionError = ProcessDataHandler.takeErrorMessage();
        if (error.compareTo("generic.PreisAuskunftProzess") == 0) {
            setActionBarTitle(getString(R.string.title_SieMoechten));
            if (permissionError.length() == 0) {
                priceInfo = ProcessDataHandler.getPriceInquiry();
                filters = priceInfo.getSelection();
                // A selection in the reply means one more choice is needed before a price can be
                // shown.
                if (filters != null) {
                    scrollView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    setupFilterList();
                } else {
                    // Each value in the set is -1 when unset; only set values are written as bits
                    // into the selection before the parameters are redrawn.
                    if (priceInfo.getValueSet() != null) {
                        Ticket2 ticket = AppController.getSelection();
                        ParamValues values = priceInfo.getValueSet();
                        if (values.area != -1) {
                            ticket.setValueBit(
                                    SelectionItem.parseParamType("area"),
                                    values.area);
                        }
                        if (values.time != -1) {
                            ticket.setValueBit(
                                    SelectionItem.parseParamType("time"),
                                    values.time);
                        }
                        if (values.user != -1) {
                            ticket.setValueBit(
                                    SelectionItem.parseParamType("user"),
                                    values.user);
                        }
                        if (values.quality != -1) {
                            ticket.setValueBit(
                                    SelectionItem.parseParamType("qual"),
                                    values.quality);
                        }
                        if (values.comfort != -1) {
                            ticket.setValueBit(
                                    SelectionItem.parseParamType("comf"),
                                    values.comfort);
                        }
                        // The updated selection is stored back so later requests and the favorite
                        // use the new bits.
                        AppController.setSelection(ticket);
                        showTicketParams(ticket);
                    }
                    // An empty valid-from text shows the immediate-validity string; otherwise the
                    // XML date is parsed and formatted.
                    StringBuilder rp = new StringBuilder();
                    rp.append(getText(R.string.msg_GueltigAb)).append(" ");
                    if (priceInfo.getVfdText().length() != 0) {
                        rp.append(DateUtil.formatDateTime(DateUtil.parseXmlDate(priceInfo.getVfdText())));
                    } else {
                        rp.append(getText(R.string.msg_Sofort));
                    }
                    validFrom.setText(rp.toString());
                    ticketPrice.setText(getString(R.string.lbl_ticket_price) + " " + priceInfo.getPrice() + " " + priceInfo.getCurrency());
                    serviceFee.setText(getString(R.string.lbl_service_fee) + " " + priceInfo.getServiceFee() + " " + priceInfo.getCurrency());
                    totalPrice.setText(getString(R.string.lbl_total_price) + " " + priceInfo.getTotalPrice() + " " + priceInfo.getCurrency());
                    tariffNote.setText(priceInfo.getTariffInfo());
                    // The buttons are only enabled here, after a final price, so nothing can be
                    // bought or saved before pricing succeeds.
                    buyButton.setEnabled(true);
                    buyButton.setOnClickListener(this);
                    favoriteButton.setEnabled(true);
                    favoriteButton.setOnClickListener(this);
                }
            } else {
                // On a price error the tariff note is cleared, and the buttons stay as they were,
                // disabled on first load.
                showErrorDialog(permissionError,
                        getString(R.string.msg_FehlerVerarb));
                tariffNote.setText("");
            }
        } else if (error.compareTo("generic.TicketErwerbsProzess") == 0) {
            // An empty error means the purchase succeeded.
            if (StringUtils2.hasContent(permissionError)) {
                showErrorDialog(permissionError,
                        getString(R.string.msg_FehlerVerarb));
            } else {
                // The host activity must be an HTDActivity, or this cast fails.
                HTDActivity activity = (HTDActivity) getActivity();
                activity.navigateTo(R.id.btn_GekaufteTickets);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Theming uses views bound in onCreateView, which runs before this method.
        ThemeManager.applyButtonColor(getActivity(), ticketParamsLayout);
        ThemeManager.applyTextColor(getActivity(), ticketHeader);
        ThemeManager.applyTextColor(getActivity(), validFrom);
        ThemeManager.applyTextColor(getActivity(), ticketPrice);
        ThemeManager.applyTextColor(getActivity(), totalPrice);
        ThemeManager.applyTextColor(getActivity(), serviceFee);
        // The parameters are drawn from the current selection before any price reply arrives.
        showTicketParams(AppController.getSelection());
        // When no terms index is stored yet, the default index from the configuration is saved
        // under "agbs".
        if (needsAgbAcceptance()) {
            int index = ConfigManager.getInstance(getActivity())
                    .getDefaultAgb();
            TicketDatabaseHelper
                    .getInstance(getActivity())
                    .setConfigItem("agbs",
                            String.valueOf(index));
        }
        // An already stored favorite is shown with the yellow star from the start.
        TicketProduct ticket = AppController.getSelection().toTicketItem();
        if (TicketDatabaseHelper.getInstance(getActivity()).favoritExists(
                ticket)) {
            favoriteButton.setImageResource(R.drawable.ic_fav_yellow);
        }
        // ticketModel is created here, so it exists before any purchase can begin.
        ticketModel = new NetworkInfo2(getActivity(), getResources());
        // Unlike the purchase body, the price inquiry has no ticket model XML and no acceptedAgb
        // element.
        String params = "<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>"
                + AppController.getSelection().toXml() + "</fbe>";
        PaymentTaskLauncher.startDownload(this, getActivity(),
                "generic.PreisAuskunftProzess", params, null, null, null, true,
                false, true, false);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.content.DialogInterface.OnClickListener#onClick(android.content
     * .DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
        // The general and info dialogs are simply closed; every other dialog counts as the terms
        // dialog, and only while it is showing.
        if (dialog == this.dialog || dialog == infoDialog) {
            dialog.dismiss();
        } else if (agbDialog != null && agbDialog.isShowing()) {
            handleDialogButton(dialog, which);
        }
    }

    @Override
    public void onClick(View view) {
        Log.d(TAG, "onClick()");
        if (view.getId() == R.id.btn_Kaufen) {
            startPurchase();
        } else if (view.getId() == R.id.btn_als_favorit) {
            // storeFavorit returning false shows the "already saved" message and leaves the star
            // unchanged.
            int message = 0;
            TicketProduct ticket = AppController.getSelection().toTicketItem();
            boolean success = TicketDatabaseHelper
                    .getInstance(getActivity()).storeFavorit(ticket);
            if (success) {
                message = R.string.msg_TicketFavoritGespeichert;
                favoriteButton.setImageResource(R.drawable.ic_fav_yellow);
            } else {
                message = R.string.msg_TicketFavoritBereitsGespeichert;
            }
            Toast.makeText(getActivity(), getActivity().getString(message),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved state always has both keys because onSaveInstanceState writes them.
        if (savedInstanceState != null) {
            phoneNumber = savedInstanceState.getString("tel");
            pin = savedInstanceState.getString("pin");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.screen_produkt_ready_with_fee,
                container, false);
        ticketParamsLayout = view.findViewById(R.id.llTicketParams);
        ticketHeader = (TextView) view.findViewById(R.id.tvTicketHeader);
        ticketParams = (TextView) view.findViewById(R.id.tvTicketParams);
        scrollView = (ScrollView) view
                .findViewById(R.id.sv_product_ready_screen);
        listView = (ListView) view.findViewById(R.id.select_listview);
        buyButton = (Button) view.findViewById(R.id.btn_Kaufen);
        // Both buttons stay disabled until onResult receives a final price.
        buyButton.setEnabled(false);
        favoriteButton = (ImageButton) view.findViewById(R.id.btn_als_favorit);
        favoriteButton.setEnabled(false);
        // With the assortment active the favorite button is hidden entirely.
        if (AssortmentUtil.isAssortmentActive(getActivity())) {
            favoriteButton.setVisibility(View.GONE);
        }
        ticketPrice = (TextView) view.findViewById(R.id.ticket_price);
        serviceFee = (TextView) view.findViewById(R.id.service_fee);
        totalPrice = (TextView) view.findViewById(R.id.total_price);
        validFrom = (TextView) view.findViewById(R.id.gueltigAb);
        tariffNote = (TextView) view.findViewById(R.id.tarifhinweis);
        return view;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position,
                            long id) {
        // The list position is mapped to the filter position through the row map, since rows exist
        // only for enabled positions.
        HashMap choice = (HashMap) menuItems.get(position);
        int value = Integer.parseInt((String) choice.get("filterpos"));
        Ticket2 ticket = AppController.getSelection();
        // The chosen position is set as a bit on the parameter named by the pending selection.
        ticket.setValueBit(filters.getParam(), value);
        AppController.setSelection(ticket);
        String params = "<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>"
                + AppController.getSelection().toXml() + "</fbe>";
        // A new price inquiry is sent, and its reply re-enters onResult and may bring another
        // filter list or the final price.
        PaymentTaskLauncher.startDownload(this, getActivity(),
                "generic.PreisAuskunftProzess", params, null, null, null, true,
                false, true, false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is reset on every resume; a filter list shown later replaces it with the
        // selection's title.
        setActionBarTitle(getString(R.string.title_SieMoechten));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pin and phone number are saved so that onCreate can restore them after recreation.
        outState.putString("tel", phoneNumber);
        outState.putString("pin", pin);
    }
}
