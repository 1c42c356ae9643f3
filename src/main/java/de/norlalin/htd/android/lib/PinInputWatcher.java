/*
 * Text watcher that keeps a PIN field as digits in groups of four separated by single spaces,
 * using state inherited from CardNumberFormatter (buffer, enabled, spaceAdded). afterTextChanged
 * lets updateFormatter decide whether to act, repairs deletions, then re-inserts spaces and strips
 * other characters. It stores the result in buffer for the next comparison.
 */
package de.norlalin.htd.android.lib;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

public class PinInputWatcher extends CardNumberFormatter implements TextWatcher {

    public PinInputWatcher(EditText view) {
        this.input = view;

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!this.updateFormatter(s, this))
            return;

        // Text shorter than the buffer means a deletion. A trailing space at a multiple-of-five
        // length is removed, and a group grown past four characters loses the character at offset
        // 3 within it; for group 1 that is index 8.
        if (!enabled && (buffer.length() > s.length()) && (!spaceAdded)) {
        	if (s.length()>0) {
        		if ((s.length() % 5 == 0) && (' ' == s.charAt(s.length()-1))) {
        			spaceAdded = true;
        			s.delete(s.length()-1, s.length());
        		}
        	}
        	
    		String[] words = TextUtils.split(s.toString(), String.valueOf(' '));
    		
    		for (int i=0; i<words.length; i++) {
    			if (words[i].length()>4) {
    				int removereq = i*5+3;
        			spaceAdded = true;
        			s.delete(removereq, removereq+1);
    			}
    		}
        } else {
            spaceAdded = false;
        }
        
        for (int i=0; i<s.length(); i++) {
        	char si = s.charAt(i);
        	// Every fifth position (index 4, 9, 14) must hold a space: a digit there gets a space
        	// inserted before it while there are at most four groups, and elsewhere any non-digit
        	// is deleted.
        	if ( ((i+1) % 5 ) == 0 && (Character.isDigit(si) || si == ' ')) {
        		if (Character.isDigit(si)) {
        			String[] cb = TextUtils.split(s.toString(), String.valueOf(' ')); 
        			if (cb.length<=4) {
        				spaceAdded = true;
        				s.insert(i, String.valueOf(' '));
        			}
        		}
        	} else {
        		if (!Character.isDigit(si)) {
        			spaceAdded = true;
        			s.delete(i, i+1);
        		}
        	}
        }

        buffer = s.toString();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Clears the field's error as soon as the user edits it.
        input.setError(null);
    }
}
