/*
 * Restricts a card-number field to digits, with separators at indexes 4 and 11, as the text is
 * typed. Each afterTextChanged call first asks the inherited updateFormatter whether to act. It
 * then undoes a separator that a deletion left behind, re-inserts separators and removes any other
 * non-digit. The buffer field keeps the last formatted text, so the next call can tell a deletion
 * by comparing lengths. The spaceAdded flag marks edits made by the watcher itself.
 */
package de.norlalin.htd.android.lib;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

public class CardNumberFormatterWatcher extends CardNumberFormatter implements TextWatcher {

    public CardNumberFormatterWatcher(EditText editText) {
        this.input = editText;
    }

    @Override
    public void afterTextChanged(Editable s) {

        // Nothing is reformatted unless the inherited updateFormatter accepts this Editable and
        // watcher.
        if (updateFormatter(s, this)) {

            // check if a part of the string was deleted without changing the cursor position
            // and remove a space if it is added again
            if (!enabled && buffer.length() > s.length() && !this.spaceAdded) {

                // A length of 5 or 12 with a trailing space means the user deleted the digit right
                // after a separator, as in "1234 5" becoming "1234 ". The dangling space is
                // removed and spaceAdded is set, because Android calls afterTextChanged again for
                // edits made here.
                if ((s.length() == 5 || s.length() == 12) && ' ' == s.charAt(s.length() - 1)) {
                    this.spaceAdded = true;
                    s.delete(s.length() - 1, s.length());
                }

                String string = s.toString();
                String[] parts = TextUtils.split(string, String.valueOf(' '));

                // Part 0 holds at most 4 digits and part 1 at most 6. A longer group means a
                // separator was deleted, so one character is removed at index 3 or 10 to pull the
                // group back into shape.
                for (int i = 0; i < parts.length; i++) {
                    String part = parts[i];
                    if (i == 0 && part.length() > 4) {
                        this.spaceAdded = true;
                        s.delete(3, 4);
                    } else if (i == 1 && part.length() > 6) {
                        this.spaceAdded = true;
                        s.delete(10, 11);
                    }
                }
            } else {
                // Any call that is not a deletion clears the flag, so the next user deletion is
                // checked again.
                this.spaceAdded = false;
            }

            // check if the input isn't a number
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // check for separators
                if (i == 4 && (Character.isDigit(c) || c == SEPARATOR)) {
                    // Indexes 4 and 11 are separator slots: "1234 567890 12" has spaces there. A
                    // digit or separator found at either index goes to the inherited
                    // insertSeparator.
                    insertSeparator(s, i, c);
                } else if (i == 11 && (Character.isDigit(c) || c == SEPARATOR)) {
                    insertSeparator(s, i, c);
                    // remove illegal characters
                } else if (!Character.isDigit(c)) {
                    this.spaceAdded = true;
                    // Any other non-digit is removed in place, and spaceAdded marks this as the
                    // watcher's own edit.
                    s.delete(i, i + 1);
                }
            }

            // The formatted text is kept so the next call can spot a shortened string.
            buffer = s.toString();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any change to the text clears an error shown on the field.
        this.input.setError(null);
    }
}
