/*
 * Abstract hook: each subclass decides how a dialog for a given Odv is built and shown from the
 * calling Activity.
 */
package com.ixvatro.MdvCompanion;

import android.app.Activity;

import com.ixvatro.efa.basic.Odv;

public abstract class LinesFragmentOdvDialogCustomizer {

    /**
     * Override for customization.
     */

    public abstract void createOdvDialog(Activity sourceActivity, Odv odv);

}
