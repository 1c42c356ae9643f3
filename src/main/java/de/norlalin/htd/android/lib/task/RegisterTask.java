/*
 * Registers a mobile number in the background by sending a mode 11 registration request. Then, on
 * the UI thread, it dismisses the dialog and calls one of three callbacks. ProcessDataHandler's
 * error message and the registration's own error field together decide which callback runs.
 */
package de.norlalin.htd.android.lib.task;

import android.app.Dialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import de.norlalin.htd.android.lib.util.HttpsRequestSender;
import de.norlalin.htd.android.lib.util.MserviceRequest;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.RegistrationData;
import de.norlalin.htd.android.lib.util.ResponseParser;

import org.w3c.dom.Element;

public class RegisterTask extends AsyncTask<String, Void, Boolean> {
  private RegisterCallback callback = null;
  private String mobile = null;
  private MserviceRequest request = null;
  private Dialog dialog = null;
  private ResponseParser response = null;
  private String errorMessage = null;

  public RegisterTask(RegisterCallback callback, String mobile, Dialog dialog){
    this.callback = callback;
    this.mobile = mobile;
    this.dialog = dialog;
  }

  /**
   * Returns false only when there is no handler error message but the parsed registration carries
   * an error. True covers both success and the handler-error case, which handleResult tells apart
   * using errorMessage.
   */
  protected Boolean register(String... strings) {
	 RegistrationData rd = new RegistrationData();
	 rd.mode = 11;
	 rd.mobile = mobile;
	 request = new MserviceRequest("web.RegisterProzess", rd.toXml(true), null, null, null, true);
	 Element p = HttpsRequestSender.sendRequest(request);
     ProcessDataHandler.handleResponse(p, request);
     errorMessage = ProcessDataHandler.takeErrorMessage();
     if (TextUtils.isEmpty(errorMessage)){
       response = ProcessDataHandler.getRegistration();
       if (!TextUtils.isEmpty(response.getError()))
         return false;  
     }
     return true;  
  }

  protected void handleResult(final Boolean result) {
    super.onPostExecute(result);
    Log.i(getClass().getName(), "onPostExecute...");

    if (dialog != null)
      if (dialog.isShowing())
        dialog.dismiss();

    // errorMessage must be checked first, because result is true both on success and when the
    // handler reported an error. response is set only when errorMessage was empty, so
    // getBillingType is reached only in that case.
    if (callback != null) {
      if (TextUtils.isEmpty(errorMessage)){
        if (result)
          callback.onSuccess(response.getBillingType());
        else
          callback.onFailure();
      }
      else
        callback.onError(errorMessage);
    }
  }

  @Override
  protected Boolean doInBackground(String... strings) {
    return register(strings);
  }

  protected void onPostExecute(final Boolean result) {
    handleResult(result);
  }
}
