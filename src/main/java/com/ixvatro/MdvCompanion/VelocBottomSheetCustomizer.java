package com.ixvatro.MdvCompanion;

import android.view.ViewGroup;

import com.ixvatro.efa.basic.Odv;

public abstract class VelocBottomSheetCustomizer {

    /**
     * By default returns odv.additionalName + " " + odv.name, or name if additional name already contained in name
     * Can be overridden in derived classes
     */
    public String getVelocDisplayText(Odv velocOrOdv) {
        String velocTitle = "";
        // getName() must be non-null, since contains() is called on it; an additional name already
        // inside the name is not repeated, e.g. "Central" in "Central Station" gives just "Central
        // Station".
        if (velocOrOdv.getAdditionalName() != null && !velocOrOdv.getName().contains(velocOrOdv.getAdditionalName())) {
            StringBuilder combinedLineNameBuilder = new StringBuilder(velocOrOdv.getAdditionalName());
            combinedLineNameBuilder.append(" ");
            combinedLineNameBuilder.append(velocOrOdv.getName());
            velocTitle = combinedLineNameBuilder.toString();
        } else {
            velocTitle = velocOrOdv.getName();
        }

        return velocTitle;
    }

    /**
     * Override for customization.
     */

    public abstract void customizeHeader(ViewGroup header, Odv velocOrOdv);
}
