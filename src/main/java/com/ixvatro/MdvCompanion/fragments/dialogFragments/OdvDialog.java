/*
 * Shows a list dialog titled with a place's name and passes the chosen item to an
 * OdvDialogListener. The place comes from marker, or, when there is no marker, from the
 * "SelectedOdv" global value. It is saved back under that key on creation and read again on each
 * click, so the dialog still works after the fragment is recreated without a marker.
 */
package com.ixvatro.MdvCompanion.fragments.dialogFragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.beyondar.android.world.BeyondarObject;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;

public class OdvDialog extends DialogFragment {
    public BeyondarObject marker;
    /**
     * While this is null, taps on any item only dismiss the dialog and reach no callback.
     */
    private OdvDialogListener listener;

    public OdvDialog() {
    }

    /**
     * Android recreates fragments through the no-argument constructor, so marker is null after
     * recreation and the stored place is used instead.
     */
    public OdvDialog(BeyondarObject marker) {
            this.marker = marker;
    }

    /* Receives the clicks on the dialog's items.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface OdvDialogListener {
        public void onSetAsDepartureClicked(Odv odv, OdvDialog dialog);
        public void onSetAsOriginClicked(Odv odv, OdvDialog dialog);
        public void onSetAsDestinationClicked(Odv odv, OdvDialog dialog);
        public void onHowDoIGetHereClicked(Odv odv, OdvDialog dialog);
        public void onCloseClicked(OdvDialog dialog);
    }

    public OdvDialogListener getListener() {
        return listener;
    }

    public void setListener(OdvDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The click handler maps positions 0 to 4 to callbacks in this exact order, so reordering
        // these items changes which callback runs.
        final CharSequence[] items = {
            I18n.get("UseAsDeparturePoint"), 
            I18n.get("UseAsOrigin"), 
            I18n.get("UseAsDestination"), 
            I18n.get("ShowWalkToStops"),
            I18n.get("Close")
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // marker must be set with an Odv before the dialog is first created; when the fragment is
        // recreated without a marker, the previously stored odv is used.
        Odv selectedOdv = marker != null ? marker.getOdv()
                : (Odv) GlobalDataManager.getInstance().getGlobalValue("SelectedOdv");
        builder.setTitle(selectedOdv.getName());

        GlobalDataManager.getInstance().saveGlobalValue("SelectedOdv", selectedOdv);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                Odv odv = (Odv) GlobalDataManager.getInstance().getGlobalValue("SelectedOdv");

                if (listener != null) {
                    if (item == 0) {
                        listener.onSetAsDepartureClicked(odv, OdvDialog.this);
                    } else if (item == 1) {
                        listener.onSetAsOriginClicked(odv, OdvDialog.this);
                    } else if (item == 2) {
                        listener.onSetAsDestinationClicked(odv, OdvDialog.this);
                    } else if (item ==3) {
                        // With Departures_HowDoIGetThere_UseCoords set, the place's type is
                        // switched to coordinate before the callback, on the object read from the
                        // store.
                        boolean useCoords = AppConfig.getInstance().Departures_HowDoIGetThere_UseCoords;
                        if (useCoords)
                            odv.setType(Odv.TYPE_ODV_COORD);
                        listener.onHowDoIGetHereClicked(odv, OdvDialog.this);
                    } else if (item ==4) {
                        listener.onCloseClicked(OdvDialog.this);
                    }
                }
            }
        });
        return builder.create();
    }
}
