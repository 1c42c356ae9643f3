package de.norlalin.htd.android.lib;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.hsm.HsmData;
import de.norlalin.htd.android.lib.util.CommonUtils;
import de.norlalin.htd.android.lib.util.DataHandler;
import de.norlalin.htd.android.lib.util.DialogHelper;
import de.norlalin.htd.android.lib.util.GenericLoader;
import de.norlalin.htd.android.lib.util.KvpChangeHandler;
import de.norlalin.htd.android.lib.util.LoaderListener;
import de.norlalin.htd.android.lib.util.ReloadListener;

import java.util.Vector;

public class HTDExtAuskActivity extends HTDActivity implements DialogInterface.OnClickListener, ReloadListener, LoaderListener {

	private static String TAG = "HTDExtAuskActivity";

	@Override
	public void onResult(String result) {
		Log.i(TAG, "onDataAvailable(" + result + ")");
		String returnCode = null;
		// The loader for the organisation list reports through DataHandler, every other result
		// through HsmData, so the error source depends on the result name.
		if (result.compareTo("generic.ListOrganisationProzess") == 0) {
			returnCode = DataHandler.getErrorMessage();
		} else {
			returnCode = HsmData.getErrorMessage();
		}
		// An empty error message means success.
		if (returnCode.length() == 0) {
			if (result.compareTo("generic.ListOrganisationProzess") == 0) {
				Vector orgas = DataHandler.getOrganisations();
				if (orgas.size() == 0) {
					// With no organisations, returnCode is still empty here, so the dialog shows
					// no message text.
					DialogHelper.showMessageDialog(this, R.string.title_Fehler, returnCode, R.drawable.ic_fehler, R.string.polish_command_ok, this, false);
				} else {
					DatabaseHelper.getInstance(this).saveOrganisations(orgas);
				}
			} else {
				SharedPreferences settings = HtdContext.getContext().getSharedPreferences("HTD", MODE_PRIVATE);
				int activeKvp  = settings.getInt("ACTIVE_KVP", -1);
				// Data is shown directly only if it belongs to the KVP stored as active; otherwise
				// the KVP is switched first and reload() shows it afterwards.
				if (HsmData.getKvpId() == activeKvp) {
					Log.i(TAG, "data available...");
					HsmData.showData(this, true);
				} 
				else
				{
					KvpChangeHandler cu = new KvpChangeHandler(this, this, this);
					cu.changeKvp(HsmData.getKvpId());
				}
			}
		} else {
			DialogHelper.showMessageDialog(this, R.string.title_Fehler, returnCode, R.drawable.ic_fehler, R.string.polish_command_ok, this, false);
		}
	}

	/**
	 * Called once a KVP change has finished; the logo is refreshed because the active KVP may now
	 * differ.
	 */
	@Override
	public void reload() {
		// Activity erneuern
		this.updateLogo();
		Log.i(TAG, "data available...");
		HsmData.showData(this, true);
	}

	@Override
	public void onClick(DialogInterface dlg, int arg1) {
		dlg.dismiss();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The organisation list is requested on every creation, independent of the intent extras
		// handled in onStart.
		GenericLoader gl = new GenericLoader(this, null, "generic.ListOrganisationProzess");
		gl.execute(new String[] {null, "listOrganisations", null});
	}
	
	@Override
    protected void onStart()
	{
		super.onStart();
		String refExtVbaResult = "";
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.getString("REF_EXT_VBA_RESULT") != null)
				refExtVbaResult = extras.getString("REF_EXT_VBA_RESULT");
			// The info request is only sent with a non-empty reference; an empty or missing one
			// gives an error dialog instead.
			if (refExtVbaResult.length() > 0) {
				Dialog receiverDialog = DialogHelper.createProgressDialog(this);
				GenericLoader gl = new GenericLoader(this, receiverDialog, "generic.AuskunftProzess");
				String requestParameters = ""
					+ CommonUtils.buildParameter("rqp", "ext", null, null)
					+ CommonUtils.buildParameter("ref", refExtVbaResult, null, null);
				gl.execute(new String[] {requestParameters, "inf", null});
			} else {
				DialogHelper.showResourceMessageDialog(this, R.string.title_Fehler, R.string.msg_KeineWerteVonAuskunftApp, R.string.polish_command_ok, this, true);
			}
		}
	}
				
}
