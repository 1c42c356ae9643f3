/*
 * Screen for requesting a new PIN through a security question. Once the activity exists, a
 * registration download is started; its answer supplies the control questions, which onResult
 * copies into the question arrays. Tapping the question field opens a menu built from those
 * arrays. Submitting sends the mobile number, the chosen question key and the answer as XML; on
 * success the user is told the PIN comes by SMS, and any stored PIN is cleared. Views are looked
 * up and wired in onResume, so the handlers rely on it having run.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.norlalin.htd.android.lib.util.DialogResultCallback;
import de.norlalin.htd.android.lib.util.DownloadListener;
import de.norlalin.htd.android.lib.util.GlobalUtil;
import de.norlalin.htd.android.lib.util.HtdDialog;
import de.norlalin.htd.android.lib.util.KvpConfig;
import de.norlalin.htd.android.lib.util.PaymentTaskLauncher;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.RegistrationData;
import de.norlalin.htd.android.lib.util.StringUtils2;

import java.util.Iterator;
import java.util.Map;

public class PinForgotFragment extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener, DialogResultCallback, DownloadListener {

	/**
	 * Mobile number saved at registration; when present it fills the input and locks it.
	 */
	private String registeredMob = "";
	private String pendingText = "";

	private TextView questionView = null;
	private EditText mobInput = null;
	private EditText antwort = null;
	private Button submitButton = null;

	/**
	 * Parallel arrays linked by index: questions holds the keys sent to the server, questionLabels
	 * the texts shown. Both stay empty until the registration answer arrives.
	 */
	private String[] questions = new String[] { };
	private String[] questionLabels = new String[] { };
	private HtdDialog contextMenu = null;
	/**
	 * Key of the chosen question; it stays null until the user picks one, and while null
	 * submission is refused.
	 */
	private String question = null;

	/**
	 * Copies the map's keys and values into the two arrays in iteration order, so both arrays need
	 * at least the map's size.
	 */
	private void fillArrays(Map<String,String> questions, String[] q, String[] ql) {
		Iterator<String> c = questions.keySet().iterator();
		int i=0;
		while (c.hasNext()) {
			q[i] = c.next();
			ql[i] = questions.get(q[i]);
			i++;
		}
	}

	private void startRegistration() {
		RegistrationData reg = new RegistrationData();
		SharedPreferences htdPrefs = GlobalUtil.getHtdPreferences(getActivity());
		// Sends the active KVP number, or 0 if unset, with mode 0; the answer of this process
		// supplies the control questions read in onResult.
		reg.kvpNumber = htdPrefs.getInt("ACTIVE_KVP", 0);
		reg.mode = 0;
		PaymentTaskLauncher.startDownload(this, getActivity(), "web.RegisterProzess", reg.toXml(true), null, null, null, true, true, true, false);
	}

	@Override
	protected String getLogTag() {
		return "PINVergessen";
	}

	@Override
	public void onDialogResult(Dialog dlg, int group, int child, String text) {
		// Only the question menu updates the choice: the group index picks the key from questions,
		// and text is the label shown.
		if (dlg == contextMenu) {
			question = this.questions[group];
			questionView.setText(text);
			antwort.requestFocus();
		}
		dlg.dismiss();
	}

	@Override
	public void onResult(String processType) {
		// An error from the finished process is shown first; the result is only used when there is
		// none.
		String error = ProcessDataHandler.takeErrorMessage();

		Log.i("PINVergessen", "onDataAvailable(" + processType + ") = " + (TextUtils.isEmpty(error)?"OK":error));
		if (StringUtils2.isNotEmpty(error)) {
			super.showErrorDialog(error, error);
		} else {
			if (processType.equals("web.RegisterProzess")) {
				KvpConfig kc = ProcessDataHandler.getRegistrationDetails();
				questions = new String[kc.getControlQuestions().size()];
				questionLabels = new String[kc.getControlQuestions().size()];
				fillArrays(kc.getControlQuestions(), questions, questionLabels);
			} else {
				String message = getString(R.string.info_pin_per_sms);
				SharedPreferences htdPrefs = GlobalUtil.getHtdPreferences(getActivity());
				String storedPin = htdPrefs.getString("STORED_PIN", "");
				if (storedPin.length()>0) {
					SharedPreferences.Editor htdEditor = htdPrefs.edit();
					htdEditor.putString("STORED_PIN", "");
					htdEditor.commit();
					message += " " + getString(R.string.msg_PinSpeichernBeenden);
				}
				showInfoMessage(message);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i("PINVergessen", "onActivityCreated()");
		startRegistration();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("PINVergessen", "onAttach()");
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The question field opens the menu; every other clicked view acts as the submit button.
		if (id == R.id.tvFrage) {
			contextMenu = HtdDialog.createContextMenuFromStrings(getActivity(), this.questionLabels, new int[questionLabels.length], getString(R.string.hint_reg_frage), this);
			contextMenu.show();
		} else {
			if (TextUtils.isEmpty(question)) {
				showErrorDialog(getString(R.string.err_Frage_waehlen), "");
			} else {
				// User input is HTML-escaped before it goes into the XML, and the question key
				// gets a BF_ prefix: key 3 is sent as BF_3.
				String request = "<getNewPIN>"
						+ "<mob>"
						+ TextUtils.htmlEncode(mobInput.getText().toString())
						+ "</mob>"
						;
				request += "<question>BF_" + question + "</question>";
				request += "<answer>" + TextUtils.htmlEncode(antwort.getText().toString()) + "</answer>";
				request += "</getNewPIN>";
				PaymentTaskLauncher.startDownload(this, getActivity(), "web.RetrieveNewPinProzess", request, null, null, null, true, true, true, false);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		Log.i("PINVergessen", "onCreateView");

		return inflater.inflate(R.layout.frag_pin_vergessen, container, false);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		Log.d("PINVergessen", "onFocusChange: " + v.getId() + " / " + hasFocus);
		// Focusing the question field opens the menu just as a tap would.
		if ((v == questionView) && hasFocus) {
			onClick(v);
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Enter or search on key-down moves the form forward: in the answer field it submits, and
		// in the mobile field it opens the question menu.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_SEARCH))) {

			if (v.getId() == antwort.getId()) {
				onClick(submitButton);
				return true;
			} else if (v.getId() == mobInput.getId()) {
				onClick(questionView);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onResume() {

		super.onResume();

		Log.i("PINVergessen", "onResume");

		registeredMob = getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE).getString("REG_MOB", "");

		mobInput = (EditText) findView(R.id.inputMob);
		// A saved number also disables editing, so the request uses the registered number; without
		// one the field stays editable.
		if (registeredMob.length()!=0) {
			mobInput.setText(registeredMob);
		}
		mobInput.setEnabled(registeredMob.length()==0);
		mobInput.setOnKeyListener(this);

		antwort = (EditText) findView(R.id.inputAntwort);
		antwort.setOnKeyListener(this);

		questionView = (TextView) findView(R.id.tvFrage);
		questionView.setOnClickListener(this);
		questionView.setOnFocusChangeListener(this);

		submitButton = (Button) findView(R.id.btn_Submit);
		submitButton.setOnClickListener(this);

		setActionBarTitle(getString(R.string.title_PIN_vergessen));
	}
}
