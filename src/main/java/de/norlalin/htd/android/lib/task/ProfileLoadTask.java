/*
 * Loads a registration profile in the background. It sends network info plus the registration data
 * as one web.RegisterProzess request and lets ProcessDataHandler process the reply. Then, on the
 * UI thread, it closes the dialog and reports either the parsed registration or the error message.
 */
package de.norlalin.htd.android.lib.task;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import de.norlalin.htd.android.lib.model.NetworkInfo2;
import de.norlalin.htd.android.lib.util.HttpsRequestSender;
import de.norlalin.htd.android.lib.util.MserviceRequest;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.RegistrationData;
import de.norlalin.htd.android.lib.util.ResponseParser;

import org.w3c.dom.Element;

public class ProfileLoadTask extends AsyncTask<Void, Void, ResponseParser> {
  private LoadCallback2 callback = null;
  private RegistrationData registration = null;
  private MserviceRequest request = null;
  private Dialog dialog = null;
  private String errorMessage = null;
  private Context context=null;

  public ProfileLoadTask(Context context, LoadCallback2 callback, RegistrationData registration, Dialog dialog){
    this.callback = callback;
    this.registration = registration;
    this.dialog = dialog;
    this.context = context;
  }

  /**
   * The request body is the device network info XML followed by the registration XML. The error
   * message is read right after handling and kept in a field, so handleResult can choose between
   * the two callbacks.
   */
  protected ResponseParser loadProfile(Void... vars) {

	  NetworkInfo2 netInfo = new NetworkInfo2(context, context.getResources());
	  String networkInfo = netInfo.toXml();

    request = new MserviceRequest("web.RegisterProzess", networkInfo + registration.toXml(true), null, null, null, true);
    Element p = HttpsRequestSender.sendRequest(request);
    ProcessDataHandler.handleResponse(p, request);
    errorMessage = ProcessDataHandler.takeErrorMessage();
    return ProcessDataHandler.getRegistration();
  }

  protected void handleResult(final ResponseParser response) {
    // The dialog is dismissed before the callback runs.
    if (dialog != null)
      if (dialog.isShowing())
        dialog.dismiss();

    // A null or empty error message counts as success, and onLoaded then receives whatever
    // getRegistration returned.
    if (callback != null) {
      if (TextUtils.isEmpty(errorMessage))
        callback.onLoaded(response);
      else
        callback.onError(errorMessage);
    }
  }

  @Override
  protected ResponseParser doInBackground(Void... vars) {
    return loadProfile(vars);
  }

  protected void onPostExecute(final ResponseParser result) {
    handleResult(result);
  }
}
