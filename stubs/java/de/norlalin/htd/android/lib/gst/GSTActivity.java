/*
 * Stand-in for the payment token reader (a card reading device, not available here): it reads no
 * token and returns at once without PAN, TSI or receipt.
 */
package de.norlalin.htd.android.lib.gst;

import android.app.Activity;
import android.os.Bundle;

public class GSTActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
