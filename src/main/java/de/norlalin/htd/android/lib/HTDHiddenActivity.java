/*
 * Title-less activity that carries out one function for another caller and returns an
 * ExternalConnector as its result. onCreate registers the context and the manifest meta-data with
 * AppController and ProcessDataHandler. onStart reads the connector's start function and hands
 * control to a synchronisation or external-function handler. An unknown function finishes at once.
 * finishWithConnector puts the connector back as the RESULT_OK extra.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.external.ExternalFunctionHandler;
import de.norlalin.htd.android.lib.external.SynchronisationHandler;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
public class HTDHiddenActivity extends Activity {

	public Bundle getAppMetaData() {
		   Bundle ai = new Bundle();
	        try {
	        	// ApplicationInfo.metaData is null when the manifest declares no meta-data, so
	        	// callers can receive null. Only a lookup failure leaves the empty Bundle created
	        	// above.
	        	ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
	        } catch (PackageManager.NameNotFoundException e) {
	            // if we can't find it in the manifest, just leave blank
	        	e.printStackTrace();
	        }
        return ai;
    }

	
	public void finishWithConnector(ExternalConnector externalConnector) {
		Log.v("HTDHiddenActivity", "finishForResult!");
		Intent intent = new Intent();
		// Stored under the same key onStart reads, so the caller gets the connector back in its
		// original form.
		intent.putExtra("EXTERNAL_CONNECTOR", externalConnector);
		this.setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run before any content view is set, or the window feature can no longer be
		// requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		Log.v("HTDHiddenActivity", "onCreate(...)");
		// Context and meta-data are registered before ProcessDataHandler.init, which runs with this
		// activity as its context.
		AppController.init(this);
		AppController.initFromBundle(this.getAppMetaData());
		ProcessDataHandler.setContext(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);		
	}
	
	@Override
    protected void onStart()
	{
		super.onStart();
		// Paired with onActivityStop in onStop, so the registry tracks this activity only while it
		// is started.
		ConnectivityRegistry.getInstance((Context) this).onActivityStart(this);
		Bundle extras = getIntent().getExtras();
		if (extras.containsKey("EXTERNAL_CONNECTOR")) {
			ExternalConnector externalConnector = (ExternalConnector) extras.getSerializable("EXTERNAL_CONNECTOR");
			// Start function 50 runs SynchronisationHandler and 70 runs ExternalFunctionHandler.
			// Any other value is logged and returned to the caller unchanged.
			switch (externalConnector.getStartFunction()) {
			case 50:
				Log.e("HTDHiddenActivity", "Funktion: FUNKTION_SYNCHRONISATION");
				new SynchronisationHandler(this, externalConnector).start();
				break;
			case 70:
				new ExternalFunctionHandler(this, externalConnector).start();
				break;
			default:
				Log.e("HTDHiddenActivity", "Funktion: " + externalConnector.getStartFunction() + " nicht gefunden!");
				finishWithConnector(externalConnector);
			}
		}
	}
	
	
	@Override
    protected void onStop()
	{
		super.onStop();
		ConnectivityRegistry.getInstance((Context) this).onActivityStop(this);
	}

}
