/*
 * Splash activity that prepares the app and returns to its caller once two update jobs have
 * finished. onCreate reads the intent extras and the manifest target URL, then shows version and
 * logo. It chooses the active region and records the installed version code. Finally it starts
 * UpdateManager and TarifUpdateManager with this activity as their callback. Each onFinished call
 * advances the progress bar. When the count reaches updateCount, returnToCaller sets result code 1
 * and finishes after the remaining minimum display time. An update error shows one dialog, and
 * closing it also returns.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.norlalin.htd.android.lib.config.MetaDataReader;
import de.norlalin.htd.android.lib.update.TarifUpdateManager;
import de.norlalin.htd.android.lib.update.UpdateCallback;
import de.norlalin.htd.android.lib.update.UpdateManager;
import de.norlalin.htd.android.lib.util.AppVersionInfo;
import de.norlalin.htd.android.lib.util.GlobalUtil;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.HtdDialog;
import de.norlalin.htd.android.lib.util.HttpsRequestSender;
import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.TextUtil;

import java.util.Date;

public class SplashActivity extends Activity implements DialogInterface.OnClickListener, UpdateCallback {
	private TextView versionView;
	
	/**
	 * Number of onFinished calls needed before returning, set in onCreate.
	 */
	private int updateCount = 0;
	/**
	 * onFinished calls received so far; this is also the progress bar value.
	 */
	private int updatedCount = 0;

	private ProgressBar progressBar = null;
	
	private ImageView backgroundView = null;
	private Dialog errorDialog = null;
	private UpdateManager updateManager = null;
	/**
	 * Time in ms taken in onStart; the minimum display time counts from it.
	 */
	private long startTime = 0;
	/**
	 * Minimum display time in ms, read from the intent in seconds.
	 */
	private long minSplashTime = 0;
	/**
	 * Region id used when preferences hold no ACTIVE_KVP; -1 if the intent gives none.
	 */
	private int initialKvp = -1;
	
	/**
	 * Über Intent's Übergabeparameter auslesen
	 * url: URL des Portals
	 */
	private void readIntentExtras(Bundle savedInstanceState) {
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			String portalUrl = extras.getString("url");
			if (portalUrl != null && portalUrl.length() > 0)
			    AppController.initServerUrl(extras.getString("url"));	
			// getInt gives 0 when the extra is missing, so there is no minimum. A value of 3
			// becomes 3000 ms.
			minSplashTime = extras.getInt("minSplashTime");
			minSplashTime = minSplashTime *1000;
			// Checked with containsKey, so a missing extra keeps -1 rather than 0.
			if (extras.containsKey("setInitialKvp")){
				initialKvp = extras.getInt("setInitialKvp");
			}
		}
	}
	
	private void openTargetUrl()
	{
		MetaDataReader ac = new MetaDataReader(this);
		String targetUrl = ac.getMetaString("targetUrl");
		// Runs after readIntentExtras, so a targetUrl in the manifest overrides a "url" extra.
		// "/portals/dataportal" is appended to it.
		if (TextUtil.isNotEmpty(targetUrl)) AppController.initServerUrl(targetUrl.concat("/portals/dataportal"));		
	}
	
	

	private void returnToCaller() {
		Log.i("SplashActivity", "returnToCaller");
		// Returns once minSplashTime has passed since onStart; the rest of that time is posted to
		// the UI thread rather than slept on it.
		long time = new Date().getTime();
		// With startTime 10000, minSplashTime 3000 and now 11200, the delay is 1800 ms. Once the
		// time has passed, the negative delay makes it run without waiting.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				// The caller receives result code 1 and an empty intent.
				SplashActivity.this.setResult(1, intent);
				finish();
			}
		}, startTime + minSplashTime - time);
	}
	
	@Override
	public void onFinished() {
		Log.i("SplashActivity", "onDataUpdateDone");
		updatedCount++;
		progressBar.setProgress(updatedCount);
		Log.i("SplashActivity", "updateCount = " + updateCount);
		Log.i("SplashActivity", "updated = " + updatedCount);
		// Uses <= rather than ==, so any further call after the target also returns.
		if (updateCount <= updatedCount) {
			returnToCaller();
		}
	}
	
	@Override
	public void onMessage(String message) {
		Log.i("SplashActivity", "onDataUpdateFailed");
		// Only the first message gets a dialog. If showing it throws, errorDialog stays null and a
		// later message can try again.
		if (errorDialog == null) {
			try {
				errorDialog = HtdDialog.showMessageDialog(this, getString(R.string.title_Fehler), message, R.drawable.ic_fehler, R.string.polish_command_ok, this, false);
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public void onClick(DialogInterface dlg, int which) {
        // Only the error dialog leads here. Closing it returns to the caller even if updates are
        // still running.
        if (errorDialog != null) {
        	errorDialog.dismiss();
            returnToCaller();
        }
    }

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         // Vorbereiten
         AppController.init(this);
         AppController.init(this);
         readIntentExtras(this.getIntent().getExtras());
         openTargetUrl();
         // Requested before setContentView, as Android requires for window features.
         requestWindowFeature(Window.FEATURE_NO_TITLE);
         
         setContentView(R.layout.splash);
         this.backgroundView = (ImageView) this.findViewById(R.id.imageBackground);
         this.progressBar = (ProgressBar) this.findViewById(R.id.progressLoading);
         this.versionView = (TextView) this.findViewById(R.id.tv_version);
         AppVersionInfo appVersionInfo = new AppVersionInfo(this);
         String versionInfo = appVersionInfo.getVersionText();
         this.versionView.setText(versionInfo);
         // Red version text marks a connection to a server other than the main one.
         if (!HttpsRequestSender.isMainServer()){
        	versionView.setTextColor(Color.RED);
         }
         if (AppController.getIcon() != null){
        	 this.backgroundView.setImageDrawable(AppController.getIcon());
         }

         AppController.init(this);

         ProcessDataHandler.setContext(this);
         
         progressBar.setProgress(0);
         
         this.updateManager = new UpdateManager(this, this);
		 SharedPreferences settings = GlobalUtil.getHtdPreferences(this);

		 int activeKvp = settings.getInt("ACTIVE_KVP", -1);
		 // A stored ACTIVE_KVP of -1 means none was chosen, so the intent's initialKvp is used
		 // instead.
		 Counters.kvpId = (activeKvp==-1)? initialKvp : activeKvp;

         Display display = getWindowManager().getDefaultDisplay();
		 int activeAppVersion = settings.getInt("ACTIVE_APP_VERSION", 0);
		 try {
			int actualVersion = getPackageManager().getPackageInfo(this.getPackageName(),0).versionCode;
			// The stored version only ever rises; an older or equal version code leaves it
			// unchanged.
			if (actualVersion>activeAppVersion){
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("ACTIVE_APP_VERSION", actualVersion);
				editor.commit();
			}
		 } catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		 
         // Number of onFinished callbacks expected from UpdateManager and TarifUpdateManager together;
         // it also sets the progress bar maximum.
         updateCount = 2;
		 updateManager.setShowMessages(false);
		    
		 updateManager.setForceUpdate(false);
         // The update for the region chosen above starts without messages and without forcing.
         updateManager.startUpdate(this, display, Counters.kvpId, 0, false);
         TarifUpdateManager cu = new TarifUpdateManager(this, display, this, false, true);
         cu.requestVersion();
         
		// The maximum equals updateCount, so the bar is full when both callbacks have arrived.
		progressBar.setMax(updateCount);
    }
	
	
    @Override
    protected void onStart()
	{
		super.onStart();
		ConnectivityRegistry.getInstance((Context) this).onActivityStart(this);
		// Set after onCreate has already started the updates, so the minimum time counts from
		// onStart.
		startTime = new Date().getTime();
	}
	
	@Override
    protected void onStop()
	{
		super.onStop();
		ConnectivityRegistry.getInstance((Context) this).onActivityStop(this);
	}
}
