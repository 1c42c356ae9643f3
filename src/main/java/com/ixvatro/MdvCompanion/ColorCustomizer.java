package com.ixvatro.MdvCompanion;

import android.content.Context;
import android.graphics.Color;

public class ColorCustomizer {

    /**
     * Returns the corporate identity primary color with each channel darkened by 20 (not below 0).
     */
    public int getChangedSettingsColor(Context c) {
        int mdvCorporateIdentityColor = c.getResources().getColor(R.color.corporate_identity_primary_color);
        // Each channel is clamped at 0, e.g. a red of 15 gives 0, not -5; alpha is dropped and the
        // result is opaque.
        int red   = Math.max(Color.red(mdvCorporateIdentityColor)   - 20, 0);
        int green = Math.max(Color.green(mdvCorporateIdentityColor) - 20, 0);
        int blue  = Math.max(Color.blue(mdvCorporateIdentityColor)  - 20, 0);
        return Color.rgb(red, green, blue);
    }
}
