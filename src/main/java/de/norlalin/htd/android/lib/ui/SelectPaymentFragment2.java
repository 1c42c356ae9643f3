/*
 * First payment-method screen, offering MNO billing, card payment and login/registration. onCreate
 * reads network info, per-method flags, registration state, MNO service fee and currency from the
 * arguments. onCreateView hides the disallowed methods, formats the fee hint and wires one click
 * listener per button. The MNO path runs through showNextStep, reached either from its button or
 * from a positive EnrichmentListener result.
 */
package de.norlalin.htd.android.lib.ui;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.model.NetworkInfo2;
import de.norlalin.htd.android.lib.task.EnrichmentListener;
import de.norlalin.htd.android.lib.task.HeaderEnrichmentTask;

public class SelectPaymentFragment2 extends BaseFragment implements EnrichmentListener {

    private Button mnoButton;

    HeaderEnrichmentTask pendingTask = null;
    /**
     * Package-private so that LoginRegisterClickListener can forward it; stays null when the
     * "networkInfo" argument is absent.
     */
    NetworkInfo2 networkInfo = null;

    /**
     * Both flags default to true, so a method is hidden only when its argument is explicitly
     * false.
     */
    private boolean isMnoAllowed = true;
    private boolean isCcdAllowed = true;

    private boolean isNumberRegistered = false;

    private Button ccdButton;

    private Button loginRegisterButton;

    /**
     * The "unknown" marker means no fee is known, and the fee hint is then left as the layout
     * defines it.
     */
    private String servicefeeMno = "unknown";
    private String currency = "EUR";


    /**
     * Forwards network info, registration state, fee and currency unchanged to a new
     * SelectPaymentFragment and shows it.
     */
    final void showNextStep() {
        Bundle args = new Bundle();
        args.putSerializable("networkInfo", networkInfo);
        args.putBoolean("isNumberRegistered", isNumberRegistered);
        args.putString("servicefee_mno", servicefeeMno);
        args.putString("currency", currency);
        SelectPaymentFragment nextFragment = new SelectPaymentFragment();
        nextFragment.setArguments(args);
        showFragment(nextFragment);
    }

    @Override
    protected String getLogTag() {
        return "SelectPayment";
    }

    /**
     * False shows a long toast and keeps the user on this screen.
     */
    @Override
    public void onResult(boolean isAvailable) {
        if (isAvailable) {
            showNextStep();
        } else {
            Toast.makeText(getContext(), getString(R.string.msg_mno_not_available), Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // Without arguments, all fields keep their declared defaults.
        if(args != null) {

            if (args.getSerializable("networkInfo") != null) {
                this.networkInfo = (NetworkInfo2) args.getSerializable("networkInfo");
            }

            this.isMnoAllowed = args.getBoolean("isMnoAllowed", true);
            this.isCcdAllowed = args.getBoolean("isCcdAllowed", true);

            this.isNumberRegistered = args.getBoolean("isNumberRegistered", false);

            // Both branches give the same result: a missing or null fee becomes "unknown" and a
            // missing or null currency becomes "EUR".
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
                // on old API levels the defaults are applied by hand
                servicefeeMno = args.getString("servicefee_mno");
                currency = args.getString("currency");
                if (servicefeeMno == null)
                    servicefeeMno = "unknown";
                if (currency == null)
                    currency = "EUR";
            } else {
                servicefeeMno = args.getString("servicefee_mno", "unknown");
                currency = args.getString("currency", "EUR");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setActionBarTitle(getString(R.string.frag_title_bez_waehlen));
        View view = inflater.inflate(R.layout.htd_frag_selectpayment, container, false);

        if (!isMnoAllowed) {
            View mnoLayout = view.findViewById(R.id.htd_frag_selectpayment_mno_layout);
            mnoLayout.setVisibility(View.GONE);
        } else {
            // Only reached when MNO is allowed and a fee string was supplied.
            if (servicefeeMno.compareTo("unknown") != 0) {
                double servicefee = -1;
                TextView mnoServiceFeeText = (TextView) view.findViewById(R.id.htd_frag_selectpayment_mno_fee_text);
                try {
                    Log.i(getLogTag(), "serviceFee: " + servicefeeMno);
                    // A comma decimal separator is turned into a point first, e.g. "0,99" parses
                    // as 0.99; an unparsable string leaves servicefee at -1.
                    servicefee = Double.parseDouble(servicefeeMno.replace(",", "."));
                } catch (NumberFormatException e) {
                    Log.e(getLogTag(), "cant parse serviceFee from String to Double: ", e);
                }
                // The hint shows the original string plus the currency, e.g. "0,99 EUR", not the
                // parsed number.
                if (servicefee >= 0.009) {
                    mnoServiceFeeText.setText(String.format(getString(R.string.mno_servicefee_hint_determined), servicefeeMno + " " + currency));
                } else if(Math.abs(servicefee) < 0.01) {
                    mnoServiceFeeText.setVisibility(View.GONE);
                }
            }
        }

        // Hides the card row when the "isCcdAllowed" argument is false.
        if (!isCcdAllowed) {
            View ccdLayout = view.findViewById(R.id.htd_frag_selectpayment_ccd_layout);
            ccdLayout.setVisibility(View.GONE);
        }

        // Listeners are wired whether or not the rows above were hidden.
        mnoButton = (Button)view.findViewById(R.id.htd_frag_selectpayment_mno_btn);
        mnoButton.setOnClickListener(new MnoClickListener(this));

        loginRegisterButton = (Button)view.findViewById(R.id.htd_frag_selectpayment_loginregister_btn);
        loginRegisterButton.setOnClickListener(new LoginRegisterClickListener(this));

        ccdButton = (Button)view.findViewById(R.id.htd_frag_selectpayment_ccd_btn);
        ccdButton.setOnClickListener(new CcdClickListener(this));

        return view;
    }
}
