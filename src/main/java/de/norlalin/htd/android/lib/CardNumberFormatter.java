/*
 * Base class for card-number text watchers that share one EditText and its formatting state.
 * updateFormatter compares the card type implied by the concrete watcher class with the type
 * detected from the text's prefix. On a mismatch it replaces the listener on the input with the
 * other watcher kind, sets that kind's length filter and re-sets the text while keeping the
 * selection. Text containing '*' is never re-typed.
 */
package de.norlalin.htd.android.lib;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

/***
 * card number formatter
 */
public abstract class CardNumberFormatter {

  protected EditText input;
  protected final char SEPARATOR = ' ';
  protected String buffer = "";
  protected boolean spaceAdded = false;
  protected boolean enabled = false;
  protected final int DEFAULT_MAX_LENGTH = 19;
  protected final int AMERICAN_EXPRESS_MAX_LENGTH = 17;
  protected final String AMERICAN_EXPRESS_PREFIX = "34";
  protected final String DEFAULT_PREFIX = "37";

  /**
   * The current type comes from the concrete watcher subclass: CardNumberFormatterWatcher means Amex,
   * anything else OTHERS.
   */
  private CardType getCardType() {

    if (this instanceof CardNumberFormatterWatcher) {
      return CardType.AMERICAN_EXPRESS;
    } else if (this instanceof PinInputWatcher) {
      return CardType.OTHERS;
    }

    return CardType.OTHERS;
  }

  private void reapplySelection() {

    int selectionStart = input.getSelectionStart();
    int selectionEnd = input.getSelectionEnd();

    // Setting the text to itself runs the newly attached watcher and the new length filter over
    // the current contents. The selection is read first because setText resets it, and it is
    // clamped because the filter may have shortened the text.
    input.setText(input.getText());

    int length = input.length();
    input.setSelection(Math.min(selectionStart, length), Math.min(selectionEnd, length));
  }

  protected CardType detectCardType(String currentText) {
    if (currentText.startsWith(AMERICAN_EXPRESS_PREFIX) || currentText.startsWith(DEFAULT_PREFIX)) {
      return CardType.AMERICAN_EXPRESS;
    }

    return CardType.OTHERS;
  }

  protected void insertSeparator(Editable s, int i, final char c) {
    // A separator is inserted only before a digit, and only while the text splits into at most
    // three space-delimited groups. For example, '1234 5678 9012' has three groups and still gets
    // one more separator. The flag tells the watcher that the edit was its own.
    if (Character.isDigit(c) && TextUtils.split(s.toString(), String.valueOf(SEPARATOR)).length <= 3) {

      spaceAdded = true;
      s.insert(i, String.valueOf(SEPARATOR));
    }
  }

  public void setEnabled(boolean isEnabled) {
    this.enabled = isEnabled;
  }

  protected boolean updateFormatter(Editable s, TextWatcher formatter) {

    boolean valid = false;

    final CardType oldCard = getCardType();
    final CardType newCard = detectCardType(s.toString());

    // Masked text with '*' is left as is, and false is returned.
    if (!s.toString().contains("*")) {

      // Returns true only when the active watcher already matches the detected type. After a swap
      // it returns false, and the new watcher takes over.
      if (newCard == oldCard) {
        valid = true;
      } else if (newCard == CardType.OTHERS) {

        // The old listener is removed before the new one is added, so only one formatter is
        // attached at a time.
        input.removeTextChangedListener(formatter);
        input.addTextChangedListener(new PinInputWatcher(input));

        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(DEFAULT_MAX_LENGTH);

        input.setFilters(fArray);

        reapplySelection();


      } else if (newCard == CardType.AMERICAN_EXPRESS) {

        input.removeTextChangedListener(formatter);
        input.addTextChangedListener(new CardNumberFormatterWatcher(input));

        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(AMERICAN_EXPRESS_MAX_LENGTH);

        input.setFilters(fArray);

        reapplySelection();

      }
    }

    return valid;
  }
}
