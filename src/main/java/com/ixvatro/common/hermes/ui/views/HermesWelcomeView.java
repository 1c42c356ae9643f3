/*
 * Shows a trip card with a welcome text and a Welcome header. When the globally held current
 * location has valid coordinates, a second line below the text shows that location's full name.
 * The content is built once in init, and timerUpdate does nothing, so the card stays the same
 * after it is created.
 */
package com.ixvatro.common.hermes.ui.views;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Odv;

public class HermesWelcomeView extends HermesBasicView {
    private TextView welcomeView;

    public HermesWelcomeView(Context context, HermesTripEvent tripEvent) {
        super(context, tripEvent);
    }

    @Override
    protected void init() {
        super.init();
        // This view's own params are RelativeLayout params: full width, height wrapping its
        // content.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);
        welcomeView = new TextView(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        welcomeView.setLayoutParams(params);
        // An id unused in the container lets the position line be anchored BELOW this text. It has
        // to be set before showCurrentPostiionInfo runs.
        welcomeView.setId(UIHelper.findUnusedId(containerLayout));
        welcomeView.setText(R.string.hermes_welcome);
        welcomeView.setTextColor(textColor);
        welcomeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, normalFontSize);
        containerLayout.addView(welcomeView);
        // Read only once, here. Later changes to the current location don't update the card.
        Odv current = GlobalDataManager.getInstance().getCurrentOdv();
        if( current != null && current.hasValidCoordinates() ){
            showCurrentPostiionInfo(current);
        }
        setHeader(getContext().getString(R.string.welcome));
    }

    protected void showCurrentPostiionInfo(Odv current){
        TextView yourPosition = new TextView(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Placed under the welcome text using the id set in init, so it needs welcomeView to exist
        // already.
        params.addRule(RelativeLayout.BELOW,welcomeView.getId());
        yourPosition.setLayoutParams(params);
        // The translated label is joined straight to the full name. Any space between them has to
        // come from the label itself.
        yourPosition.setText(I18n.get("HERMES.YourPositionLabel") + current.getFullName());
        yourPosition.setTextColor(textColor);
        yourPosition.setTextSize(TypedValue.COMPLEX_UNIT_SP, normalFontSize);
        containerLayout.addView(yourPosition);
    }

    /**
     * Left empty on purpose, so timer ticks don't change the welcome card.
     */
    @Override
    public void timerUpdate(long timestamp) {

    }
}
