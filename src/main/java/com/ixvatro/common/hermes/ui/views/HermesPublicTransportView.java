/*
 * Builds the expanded header line for a public-transport trip event. The line holds the planned
 * time, the delay in minutes shown in red or green, the action text and the line name. After that
 * comes the direction when entering a vehicle, or the stop when leaving one. An icon name is built
 * from the mode of transport. The header is set up only while the view is expanded and has a
 * header.
 */
package com.ixvatro.common.hermes.ui.views;

import android.content.Context;
import android.text.Html;

import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.TripEvent;

public class HermesPublicTransportView extends HermesBasicView {


    public HermesPublicTransportView(Context context, HermesTripEvent tripEvent) {
        super(context, tripEvent);
    }

    @Override
    protected void init() {
        super.init();
        // Runs one timer update with the current clock right after the base setup, so the view has
        // up-to-date content before the first timer tick.
        timerUpdate(System.currentTimeMillis());
    }

    protected void updateEventHeader() {
        long eventTime = hermesTripEvent.getTripEvent().getTime();
        long plannedTime = hermesTripEvent.getTripEvent().getPlannedTime();
        // The planned time is shown and the delay is added to it, rather than showing the actual
        // time.
        String time = DateTimeHelper.getTimeString(plannedTime, null);
        // The offset keeps its sign, so an early event takes the last branch and gets the green "-"
        // form.
        long offset = (eventTime - plannedTime) / 60000;

        if (offset > 0) {
            time += "<font color=\"#cc0000\">+" + offset + "</font>";
        } else if (offset == 0) {
            time += "<font color=\"#008800\">+" + offset + "</font>";
        } else if (offset <= 0) {
            time += "<font color=\"#008800\">-" + Math.abs(offset) + "</font>";
        }

        String action = time + " " + hermesTripEvent.getActionText();
        action += " " + hermesTripEvent.getTripEvent().getLongLineName();
        if (hermesTripEvent.getTripEvent().getAction().equals(TripEvent.Action.ENTER_VEHICLE)) {
            action += " " + hermesTripEvent.getTripEvent().getTowardsText();
        } else if (hermesTripEvent.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE)) {
            String at = I18n.get("atLocation");
            action += " " + at + " " + hermesTripEvent.getTripEvent().getLocationText();
        }

        // The drawable name is the fixed prefix followed by the mot value, for example
        // "hermes_mot" plus 5 gives "hermes_mot5".
        String iconName = "hermes_mot" + getHermesTripEvent().getTripEvent().getMot();
        if(isExpanded() && eventHeader != null){
            // Html.fromHtml turns the font tags built above into coloured spans.
            eventHeader.configureHeader(Html.fromHtml(action), null, iconName);
        }
    }

    @Override
    public void setExpanded(boolean expanded) {
        super.setExpanded(expanded);
        removeCurrentViews();
    }
}
