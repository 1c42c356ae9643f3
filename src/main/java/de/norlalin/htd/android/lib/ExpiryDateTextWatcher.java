/*
 * Formats an EditText's input into an MM/YYYY expiry date while the user types. beforeTextChanged
 * stores the length before each edit, and afterTextChanged compares it with the new length to tell
 * a deletion from new input. It then adds a leading zero or the slash, moves the cursor to the end
 * and hides the keyboard once seven characters are present. onTextChanged clears any error mark on
 * the field.
 */
package de.norlalin.htd.android.lib;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class ExpiryDateTextWatcher implements TextWatcher {

	private EditText editText;
	/**
	 * Length before the current edit; a value larger than the length afterwards marks the edit as
	 * a deletion.
	 */
	private int lengthBefore;

	ExpiryDateTextWatcher(EditText editText) {
		this.editText = editText;
	}

	private void hideKeyboard(View v) {
		if (v != null) {
			InputMethodManager imm = (InputMethodManager) v.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	private boolean isValidMonthDigit(char month) {
		// A non-digit counts as 0 and passes, so only the digits 2 to 9 fail, since no month
		// starts with them.
		int m = Character.isDigit(month) ? Integer.parseInt(String
				.valueOf(month)) : 0;
		return (m <= 1);
	}

	private boolean containsDigit(String s) {
		return s.matches(".*\\d.*");
	}

	@Override
	public void afterTextChanged(Editable s) {
		boolean modified = false;
		int length = editText.getText().length();
		if (lengthBefore > length) {
			modified = true;
		}

		// On a deletion the rules still run unless the remaining text starts with a slash; the
		// branches that append a slash also check modified themselves.
		if (!modified || !s.toString().startsWith("/")) {

			if (s.length() == 1 && !containsDigit(String.valueOf(s.charAt(0)))) {
				editText.setText("01" + "/");

			} else if (s.length() == 1 && !isValidMonthDigit(s.charAt(0))) {
				// Example: typing "5" gives "05/".
				editText.setText("0" + String.valueOf(s.charAt(0)) + "/");

			} else if (s.length() == 2
					&& (String.valueOf(s.charAt(s.length() - 1)))
							.equals("/")) {
				editText.setText("0" + s);

			} else if (modified == false
					&& s.length() == 2
					&& !(String.valueOf(s.charAt(s.length() - 1)))
							.equals("/")) {
				editText.setText(editText.getText().toString() + "/");

			} else if (s.length() == 3
					&& !(String.valueOf(s.charAt(s.length() - 1)))
							.equals("/") && modified == false) {
				// Example: "123" typed without a slash becomes "12/3".
				s.insert(2, "/");
				editText.setText(String.valueOf(s));

			} else if (s.length() > 3 && !isValidMonthDigit(s.charAt(0))) {
				editText.setText("0" + s + "");
			}

			if (!modified) {
				editText.setSelection(editText.getText().toString().length());

				// date complete (MM/YYYY)
				if(editText.getText().length()== 7) {
					hideKeyboard(editText);
				}
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		lengthBefore = editText.getText().length();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		editText.setError(null);
	}

}
