/*
 * Puts a confirmation layout inside a frame: a label and two buttons, found by their resource
 * names. The view starts hidden. A caller fills in the label and sets up each button with its text
 * and listener. A null text hides that button. hide() sets the view to GONE, and nothing in this
 * class shows it again, so the caller has to set the visibility back.
 */
package com.ixvatro.common.hermes.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixvatro.common.R;

public class HermesManualConfirmationView extends FrameLayout {

    private TextView label;
    private Button noButton;
    private Button yesButton;

    public HermesManualConfirmationView(Context context) {
        super(context);
        init(R.layout.hermes_manual_confirmation_view);
    }

    public HermesManualConfirmationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(R.layout.hermes_manual_confirmation_view);
    }

    public HermesManualConfirmationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(R.layout.hermes_manual_confirmation_view);
    }

    private void init(int layoutID) {
        // Clears the frame first, so it holds only the one layout inflated here.
        removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with no parent, so the layout_ attributes on its root are ignored
        // and addView gives it the frame's default layout params.
        View view = inflater.inflate(layoutID, null);
        addView(view);

        // getIdentifier returns 0 when the app package has no id with this name. The field then
        // stays null, and the setter that uses it must not be called.
        int resID = getResources().getIdentifier("hermes_manual_confirmation_label", "id", getContext().getPackageName());
        if (resID > 0) {
            label = view.findViewById(resID);
        }

        resID = getResources().getIdentifier("hermes_manual_confirmation_button_no", "id", getContext().getPackageName());
        if (resID > 0) {
            noButton = view.findViewById(resID);
            // No sits to the left and Yes to the right, both centred vertically.
            noButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }

        resID = getResources().getIdentifier("hermes_manual_confirmation_button_yes", "id", getContext().getPackageName());
        if (resID > 0) {
            yesButton = view.findViewById(resID);
            yesButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        }

        hide();
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void setLabel(String label) {
        this.label.setText(label);
    }

    /**
     * A null text only hides the button and keeps its old listener. A non-null text shows the
     * button and replaces both its text and its listener.
     */
    public void setNoButton(String cancelText, OnClickListener clickListener) {
        if (cancelText != null) {
            noButton.setVisibility(View.VISIBLE);
            noButton.setText(cancelText);
            noButton.setOnClickListener(clickListener);
        } else {
            noButton.setVisibility(View.GONE);
        }

    }

    public void setYesButton(String yesText, OnClickListener clickListener) {
        if (yesText != null) {
            yesButton.setVisibility(View.VISIBLE);
            yesButton.setText(yesText);
            yesButton.setOnClickListener(clickListener);
        } else {
            yesButton.setVisibility(View.GONE);
        }

    }
}
