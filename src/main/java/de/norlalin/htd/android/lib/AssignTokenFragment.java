/*
 * Screen that reads a token through GSTActivity and shows and stores the assigned value. A button
 * click starts GSTActivity for a result with request code 1 and shows a hint dialog.
 * onActivityResult closes that dialog, takes the PAN extra, stores it under ASSIGNED_TOKEN in the
 * "HTD" preferences and shows it. onCreateView shows the stored token, or a placeholder text when
 * none is stored.
 */
package de.norlalin.htd.android.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.norlalin.htd.android.lib.gst.GSTActivity;
import de.norlalin.htd.android.lib.util.HtdDialog;
/**
 * Fragment for assigning a token
 */
public class AssignTokenFragment extends BaseFragment implements View.OnClickListener {

    // -- user interface elements --
    private TextView tokenLabel = null;
    private Button assignButton = null;
    /**
     * Kept so onActivityResult can close the hint that onClick opened.
     */
    private Dialog progressDialog;

    // -- settings --
    private String assignedToken;

    @Override
    protected String getLogTag() {
        return "AssignToken";
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {

        // Cancels the hint only if it is still showing.
        if ((this.progressDialog != null) && this.progressDialog.isShowing()) {
            this.progressDialog.cancel();
        }
        Log.v(this.getLogTag(), "requestCode: " + requestCode);
        Log.v(this.getLogTag(), "resultCode: " + resultCode);

        // Without data or extras nothing is stored and the label is unchanged; any result with
        // extras is handled, whatever request or result code.
        if (data != null) {
            final Bundle extras = data.getExtras();
            if (extras != null) {
                // -- token assignment successful --
                final String assignedToken = extras.getString("PAN");
                final String assignedTSI = extras.getString("TSI");
                final String txnReceipt = extras.getString("TxnReceipt");

                // Logs only whether a PAN arrived, not its value.
                Log.v(this.getLogTag(), "PAN: " + (assignedToken != null ? "<received>" : "null"));
                Log.v(this.getLogTag(), "TSI: " + assignedTSI);
                Log.v(this.getLogTag(), "TxnReceipt: " + txnReceipt);

                // -- save token --
                final SharedPreferences sp = this.getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE);
                final SharedPreferences.Editor editor = sp.edit();
                // A null PAN makes putString remove the key, so the next onCreateView shows the
                // placeholder text again.
                editor.putString("ASSIGNED_TOKEN", assignedToken);
                editor.commit();

                this.tokenLabel.setText(assignedToken);
            }
        }
    }

    @Override
    public void onClick(final View v) {

        // Request code 1 is the one that onActivityResult receives back.
        final Intent gstIntent = new Intent(this.getActivity(), GSTActivity.class);
        this.startActivityForResult(gstIntent, 1);

        // -- show hint --
        this.progressDialog = HtdDialog.showMessageDialog(this.getActivity(), this.getString(R.string.title_assign_token),
                                                  this.getString(R.string.lbl_read_token_hint), R.drawable.ic_dialog_info,
                                                  0, null, false);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.frag_assign_token, container, false);

        // -- user interface elements --
        this.tokenLabel = (TextView) view.findViewById(R.id.txt_assigned_token);
        this.assignButton = (Button) view.findViewById(R.id.btn_Assign_Token);
        this.assignButton.setOnClickListener(this);

        // -- load token --
        final SharedPreferences sp = this.getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE);
        // The placeholder string doubles as the shown value when no token has been stored yet.
        this.assignedToken = sp.getString("ASSIGNED_TOKEN", this.getString(R.string.lbl_assigned_token_none));

        // --- init content ----
        this.tokenLabel.setText(this.assignedToken);

        this.setActionBarTitle(this.getString(R.string.title_assign_token));

        return view;
    }
}
