/*
 * Shows a login screen with a mobile number and a numeric PIN and passes them to
 * PaymentTaskLauncher.startDownload as a nutzerFreischalten request. Both fields feed one
 * TextWatcher that enables the login button only when the inputs are long enough. The button click
 * and Enter in the PIN field take the same path: normalize the number, then call sendRegistration.
 * The number is stored as the "uid" config item before the request goes out. onResult, the
 * DownloadListener callback, then either clears that item and shows the error, or saves the number
 * to preferences and opens the account screen.
 */
package de.norlalin.htd.android.lib.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.MetaDataReader;
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.util.DownloadListener;
import de.norlalin.htd.android.lib.util.GlobalUtil;
import de.norlalin.htd.android.lib.util.NumberUtil;
import de.norlalin.htd.android.lib.util.PaymentTaskLauncher;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;

public class LoginFragment extends BaseFragment implements TextWatcher,
    View.OnClickListener,
    View.OnKeyListener,
    DownloadListener {

  private EditText  mobileField     = null;
  private TextView  pinField        = null;
  private Button    registerButton  = null;
  private Button    loginButton     = null;

  @Override
  public void afterTextChanged(Editable arg0) {

    // Enabling needs at least ten characters of mobile number and four PIN digits: "0170123456"
    // with "1234" enables, while a nine-character number keeps the button off whatever the PIN.
    if(mobileField.getText().length() > 9 && pinField.getText().length() >= 4) {
      loginButton.setEnabled(true);
    }
    else {
      loginButton.setEnabled(false);
    }
  }

  @Override
  public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

  }

  @Override
  public void onClick(View v) {
    Log.d("Login", "onClick()");
    if(v.getId() == registerButton.getId()) {
      Log.d("Login", "btnRegister");
      ((HTDActivity)getActivity()).navigateTo(registerButton.getId());
    }
    else if(v.getId() == loginButton.getId()) {
      Log.d("Login", "btnLogin");
      NumberUtil.normalizeInput(mobileField);
      sendRegistration();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    Log.i("Login", "onCreateView()");

    View v = inflater.inflate(R.layout.screen_login, container, false);

    mobileField = (EditText)v.findViewById(R.id.inputMob);
    // The watcher is added after this setText, so the prefilled number does not pass through
    // afterTextChanged; the button state is first set by the next edit.
    mobileField.setText(getPhoneNumber());
    mobileField.setOnKeyListener(this);
    mobileField.addTextChangedListener(this);

    pinField = (TextView)v.findViewById(R.id.inputPin);
    // Number input plus a password transformation give the PIN a digit keyboard and mask it on
    // screen.
    pinField.setInputType(InputType.TYPE_CLASS_NUMBER);
    pinField.setTransformationMethod(new PasswordTransformationMethod());
    pinField.setOnKeyListener(this);
    pinField.addTextChangedListener(this);

    registerButton = (Button)v.findViewById(R.id.btn_to_reg);
    registerButton.setOnClickListener(this);
    loginButton = (Button)v.findViewById(R.id.btn_login);
    loginButton.setOnClickListener(this);

    return v;
  }

  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    boolean handled = false;
    // Only the release of Enter counts, so one press acts once; the event is then consumed for
    // either field, even when the PIN submit is skipped.
    if((event.getAction() == KeyEvent.ACTION_UP) &&
        (keyCode == KeyEvent.KEYCODE_ENTER)) {
      if(v == mobileField) {
        pinField.requestFocus();
      }
      else if(v == pinField) {
        // Mirrors the button: Enter in the PIN field submits only when afterTextChanged has
        // enabled the login button.
        if(loginButton.isEnabled()) {
          NumberUtil.normalizeInput(mobileField);
          sendRegistration();
        }
      }
      handled = true;
    }
    return handled;
  }

  @Override
  public void onResume() {
    super.onResume();

    // show/hide info about needed external registration
    updateExtRegisterVisibility();

    setActionBarTitle(getString(R.string.menu_Login_Reg));
  }

  @Override
  public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

  }

  private void updateExtRegisterVisibility() {

    // The info view may be absent from the layout; when present it is hidden unless the
    // showExtRegisterInfo flag read by MetaDataReader is true.
    View v = findView(R.id.login_expl_ext);
    if(v != null) {
      MetaDataReader mdr = new MetaDataReader(getActivity());
      v.setVisibility(View.GONE);
      if(mdr.getMetaBoolean("showExtRegisterInfo")) {
        v.setVisibility(View.VISIBLE);
      }
    }
  }

  private void sendRegistration() {
    String mobile = mobileField.getText().toString();
    String pin    = pinField.getText().toString();

    // The number is written as uid before the request starts; onResult resets it to empty on
    // error, so on success it stays as this number.
    TicketDatabaseHelper.getInstance(getActivity()).setConfigItem("uid",
        mobile
        );

    PaymentTaskLauncher.startDownload(
        this,
        getActivity(),
        "generic.FreischaltenProzess",
        null,
        "nutzerFreischalten",
        pin,
        null /*datensatz*/,
        true /*check_numb*/,
        false /*saveInDb*/,
        true /*settelamount*/,
        false/*adminNeeded*/
        );
  }

  @Override
  protected String getLogTag() {
    return "Login";
  }

  public void saveRegMobile(
    Context ctxt,
    String regMobile
    ) {
    SharedPreferences prefs = GlobalUtil.getHtdPreferences(ctxt);
    SharedPreferences.Editor edit = prefs.edit();

    edit.putString("REG_MOB", regMobile);
    // commit() writes synchronously on the calling thread.
    edit.commit();
  }

  @Override
  public void onResult(String result) {

    // A non-empty message from ProcessDataHandler is treated as failure; an empty string means
    // success.
    String errMsg     = ProcessDataHandler.takeErrorMessage();
    if(errMsg.length() != 0) {
      TicketDatabaseHelper.getInstance(getActivity()).setConfigItem("uid",
        ""
        );
      super.showErrorDialog(errMsg, errMsg);
    }
    else {
      saveRegMobile(getActivity(), mobileField.getText().toString());
      String uid = TicketDatabaseHelper.getInstance(getActivity()).getConfigValue("uid");

      // uid was set in sendRegistration; a non-empty value leads to clearing all stored entries
      // through deleteAllBerechtigungen before the account screen opens.
      if(uid.length() > 0) {
        TicketDatabaseHelper.getInstance(getActivity()).deleteAllBerechtigungen();
      }

      ((HTDActivity)getActivity()).navigateTo(R.id.btn_Konto);
    }
    Log.i("Login", "onDataAvailable()");
  }
}
