package com.ixvatro.MdvCompanion.fragments.dialogFragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.ixvatro.common.i18n.I18n;

/**
 * Lets the user pick which POI categories the augmented-reality view shows. The choice goes to the
 * listener when the dialog is confirmed.
 */
public class PoiDialog extends DialogFragment {
    private static final String KEY_TRANSLATED_LABELS = "translatedLabels";
    private static final String KEY_SELECTED_ITEMS = "selectedItems";

    private String[] translatedLabels = new String[0];
    private boolean[] selectedItems;
    private PoiDialogListener listener;

    public interface PoiDialogListener {
        public void onUpdatePoiFilter(PoiDialog dialog, boolean[] selectedItems);
    }

    public void setTranslatedLabels(String[] translatedLabels) {
        this.translatedLabels = translatedLabels;
    }

    public void setSelectedItems(boolean[] selectedItems) {
        this.selectedItems = selectedItems;
    }

    public void setListener(PoiDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String[] savedLabels = savedInstanceState.getStringArray(KEY_TRANSLATED_LABELS);
            if (savedLabels != null) {
                translatedLabels = savedLabels;
            }
            boolean[] savedSelected = savedInstanceState.getBooleanArray(KEY_SELECTED_ITEMS);
            if (savedSelected != null) {
                selectedItems = savedSelected;
            }
        }
        final boolean[] checked = new boolean[translatedLabels.length];
        if (selectedItems != null) {
            System.arraycopy(selectedItems, 0, checked, 0, Math.min(checked.length, selectedItems.length));
        }
        selectedItems = checked;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMultiChoiceItems(translatedLabels, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                checked[which] = isChecked;
            }
        });
        builder.setPositiveButton(I18n.get("OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onUpdatePoiFilter(PoiDialog.this, checked);
                }
            }
        });
        builder.setNegativeButton(I18n.get("Cancel"), null);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray(KEY_TRANSLATED_LABELS, translatedLabels);
        outState.putBooleanArray(KEY_SELECTED_ITEMS, selectedItems);
    }
}
