package com.ixvatro.MdvCompanion.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.ProviderDisruptionModel;
import com.ixvatro.MdvCompanion.R;

/**
 * A row of the disruption provider list: the provider's name and how many of its lines have
 * disruptions. A click goes to the listener with this view, whose model names the provider.
 */
public class ProviderDisruptionView2 extends LinearLayout {

    private final TextView name;
    private final TextView amount;
    private ProviderDisruptionModel model;

    public ProviderDisruptionView2(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        setPadding(padding, 0, padding, 0);
        name = new TextView(context);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        amount = new TextView(context);
        amount.setTextColor(context.getResources().getColor(R.color.corporate_identity_primary_color));
        addView(amount);
    }

    public void setModel(ProviderDisruptionModel model) {
        this.model = model;
        name.setText(model.getProvider());
        amount.setText(String.valueOf(model.getAmountOfConcernedLines()));
    }

    public ProviderDisruptionModel getModel() {
        return model;
    }

    public void setListener(View.OnClickListener listener) {
        setOnClickListener(listener);
    }
}
