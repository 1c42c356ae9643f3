package de.norlalin.htd.android.lib;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText that remembers the CardNumberFormatter attached through addTextChangedListener, so
 * pasted text can bypass its separator handling; a newly attached one replaces it.
 */
public class CreditCardEditText extends EditText {

    private CardNumberFormatter textWatcher;

    public CreditCardEditText(Context context) {
        super(context);
    }

    public CreditCardEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public CreditCardEditText(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    @Override
    public void addTextChangedListener(TextWatcher textWatcher) {
        // A new CardNumberFormatter replaces the one added before, so two never format together.
        if (textWatcher instanceof CardNumberFormatter){super.removeTextChangedListener((TextWatcher) this.textWatcher);}
        super.addTextChangedListener(textWatcher);
        // Only a CardNumberFormatter is remembered; other watchers are registered normally but not
        // tracked.
        if (textWatcher instanceof CardNumberFormatter){this.setTextWatcher((CardNumberFormatter)textWatcher);}
    }

    /**
     * Requires a CardNumberFormatter to have been added first, otherwise textWatcher is null here.
     */
    public void setCopyPastedText(CharSequence text) {
        // The formatter is enabled only while this text is set and is left disabled afterwards,
        // whatever its state was before.
        this.textWatcher.setEnabled(true);
        this.setText(text);
        this.textWatcher.setEnabled(false);
    }

    public void setTextWatcher(CardNumberFormatter textWatcher) {
        this.textWatcher = textWatcher;
    }
}
