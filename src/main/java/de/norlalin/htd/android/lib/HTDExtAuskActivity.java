/*
 * Activity that loads the organisation list on creation, then requests journey information for a
 * reference passed in the intent. Both requests run through DownloadTask. Each reports back to
 * onResult under its process name. onResult takes the pending error text from the matching source
 * and shows it, stores the organisations, or shows the journey result. A journey result for a
 * region other than the stored ACTIVE_KVP goes through FavoriteDetailDialog.changeRegion first.
 */
package de.norlalin.htd.android.lib;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.hsm.JourneyRequestHelper;
import de.norlalin.htd.android.lib.util.GlobalUtil;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.HtdDialog;
import de.norlalin.htd.android.lib.util.DownloadTask;
import de.norlalin.htd.android.lib.util.FavoriteDetailDialog;
import de.norlalin.htd.android.lib.util.DownloadListener;
import de.norlalin.htd.android.lib.util.Reloadable;
import java.util.Vector;

public class HTDExtAuskActivity extends HTDActivity implements DialogInterface.OnClickListener, Reloadable, DownloadListener {

	private static String TAG = "HTDExtAuskActivity";

	@Override
	public void onResult(String result) {
		Log.i(TAG, "onDataAvailable(" + result + ")");
		String returnCode = null;
		// The loader for the organisation list reports through ProcessDataHandler, every other result
		// through JourneyRequestHelper, so the error source depends on the result name.
		if (result.compareTo("generic.ListOrganisationProzess") == 0) {
			returnCode = ProcessDataHandler.takeErrorMessage();
		} else {
			returnCode = JourneyRequestHelper.takePendingMessage();
		}
		// An empty return code means success; any other text is shown as the error message.
		if (returnCode.length() == 0) {
			if (result.compareTo("generic.ListOrganisationProzess") == 0) {
				Vector orgas = ProcessDataHandler.getOrganisations();
				if (orgas.size() == 0) {
					HtdDialog.showMessageDialog(this, getString(R.string.title_Fehler), returnCode, R.drawable.ic_fehler, R.string.polish_command_ok, this, false);
				} else {
					// A non-empty organisation list replaces the stored fare data through
					// TicketDatabaseHelper.
					TicketDatabaseHelper.getInstance(this).updateTarife(orgas);
				}
			} else {
				SharedPreferences settings = AppController.getContext().getSharedPreferences("HTD", MODE_PRIVATE);
				// Without a stored value, -1 is used, so a result with any real region id takes
				// the region-change path.
				int activeKvp  = settings.getInt("ACTIVE_KVP", -1);
				if (JourneyRequestHelper.getKvpId() == activeKvp) {
					Log.i(TAG, "data available...");
					// The result is shown directly only when it belongs to the region already
					// active in preferences.
					JourneyRequestHelper.showResult(this, true);
				} 
				else
				{
					FavoriteDetailDialog cu = new FavoriteDetailDialog(this, this, this);
					// The dialog receives this activity in three roles, one of them Reloadable.
					cu.changeRegion(JourneyRequestHelper.getKvpId());
				}
			}
		} else {
			HtdDialog.showMessageDialog(this, getString(R.string.title_Fehler), returnCode, R.drawable.ic_fehler, R.string.polish_command_ok, this, false);
		}
	}

	@Override
	public void reload() {
		// Activity erneuern
		this.updateLogo();
		Log.i(TAG, "data available...");
		// Refreshes the logo first, so a region change shows the new logo with the result.
		JourneyRequestHelper.showResult(this, true);
	}

	@Override
	public void onClick(DialogInterface dlg, int arg1) {
		// Every dialog this activity opens uses this listener, and a button only closes the
		// dialog.
		dlg.dismiss();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No working dialog is passed, so the organisation list loads without a progress
		// indicator.
		DownloadTask gl = new DownloadTask(this, null, "generic.ListOrganisationProzess");
		gl.execute(new String[] {null, "listOrganisations", null});
	}
	
	@Override
    protected void onStart()
	{
		super.onStart();
		// Defaults to empty, so an extras bundle without REF_EXT_VBA_RESULT leads to the error
		// dialog below.
		String refExtVbaResult = "";
		Bundle extras = getIntent().getExtras();
		// With no extras at all, neither a request nor an error dialog is started.
		if (extras != null) {
			if (extras.getString("REF_EXT_VBA_RESULT") != null)
				refExtVbaResult = extras.getString("REF_EXT_VBA_RESULT");
			if (refExtVbaResult.length() > 0) {
				Dialog receiverDialog = HtdDialog.createWorkingDialog(this);
				DownloadTask gl = new DownloadTask(this, receiverDialog, "generic.AuskunftProzess");
				// The request body joins two XML elements: an "rqp" marker with value "ext" and
				// the passed reference as "ref".
				String requestParameters = ""
					+ GlobalUtil.buildXmlElement("rqp", "ext", null, null)
					+ GlobalUtil.buildXmlElement("ref", refExtVbaResult, null, null);
				gl.execute(new String[] {requestParameters, "inf", null});
			} else {
				HtdDialog.createDialogFromResources(this, R.string.title_Fehler, R.string.msg_KeineWerteVonAuskunftApp, R.string.polish_command_ok, this, true);
			}
		}
	}
				
}
