/*
 * Wraps a Spinner inflated from custom_spinner inside a RelativeLayout, forwards clicks to it and
 * reports selections to a SpinnerListener as the item's string. Items are supplied as strings
 * through setEntries, which fills an ArrayAdapter whose closed-state view recolors its text. Every
 * constructor calls init, so the inner spinner and spinnerAdapter exist before any setter runs.
 */
package com.ixvatro.MdvCompanion.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;

import java.util.ArrayList;

public class CustomSpinner extends RelativeLayout {

    /**
     * Found in the inflated layout by init. setSpinner only swaps this reference; the view in the
     * hierarchy and its selection listener stay on the original spinner.
     */
    private Spinner spinner;
    /**
     * Changed only through setArrowImage; init does not assign it.
     */
    private ImageView arrowImage;
    /**
     * Null until setAdapter is called, so getAdapter does not return the ArrayAdapter installed by
     * init.
     */
    private SpinnerAdapter adapter;
    private SpinnerListener listener;
    /**
     * The initial list handed to spinnerAdapter, which starts out empty.
     */
    private ArrayList<String> entries = new ArrayList<String>();

    private ArrayAdapter<String> spinnerAdapter;

    /**
     * Creates the view in code and runs init like the other constructors.
     */
    public CustomSpinner(final Context context) {
        super(context);
        init();
    }

    public CustomSpinner(final Context context, final AttributeSet atts) {
        super(context, atts);
        init();
    }

    public CustomSpinner(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SpinnerListener getListener() {
        return listener;
    }

    public void setListener(final SpinnerListener listener) {
        this.listener = listener;
    }

    private void init() {
        // Inflated without a parent and then attached with addView.
        final View root = LayoutInflater.from(getContext()).inflate(R.layout.custom_spinner, null);
        addView(root);
        spinner = (Spinner) root.findViewById(R.id.provider_spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Selections made before setListener is called are not reported.
                if (listener != null) {
                    final String selectedItemString = spinner.getSelectedItem().toString();
                    listener.onItemSelected(selectedItemString, view, position);
                }

            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                if (listener != null) {
                    // An empty selection is reported as an empty string with a null view and
                    // position 0.
                    listener.onItemSelected("", null, 0);
                }
            }
        });
        spinnerAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, entries) {
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                // Only the closed-state view is recolored; the dropdown rows use
                // custom_spinner_dropdown_item.
                final View v = super.getView(position, convertView, parent);
                if(v instanceof TextView) {
                    ((TextView) v).setTextColor(getResources().getColorStateList(R.color.toolbar_icon_color));
                }
                return v;
            }
        };
        spinnerAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
    }

    @Override
    public boolean performClick() {
        // Forwarding the click opens the inner spinner's dropdown when the wrapper itself is
        // clicked.
        return spinner.performClick();
    }

    public Spinner getSpinner() {
        return spinner;
    }

    public void setSpinner(final Spinner spinner) {
        this.spinner = spinner;
    }

    public ImageView getArrowImage() {
        return arrowImage;
    }

    public void setArrowImage(final ImageView arrowImage) {
        this.arrowImage = arrowImage;
    }

    public SpinnerAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(final SpinnerAdapter adapter) {
        // Replaces the ArrayAdapter on the spinner; setEntries still writes only to
        // spinnerAdapter.
        this.adapter = adapter;
        if (spinner != null) {
            spinner.setAdapter(adapter);
        }
    }

    public interface SpinnerListener {
        public void onItemSelected(String selectedItem, View view, int position);
    }

    /**
     * Clears and refills spinnerAdapter with the new strings, so the shown items are replaced
     * rather than appended.
     */
    public void setEntries(final ArrayList<String> entries) {
        this.entries = entries;
        spinnerAdapter.clear();
        spinnerAdapter.addAll(entries);
    }

}
