/*
 * Contract for scaling a TextView's text to a current width and height.
 */
package de.norlalin.htd.android.lib.util;

import android.widget.TextView;

public interface TextScaler {
    public void scaleText(TextView textView, float aktuelleBreite, float aktuelleHoehe);
}
