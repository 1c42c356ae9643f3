/*
 * Colours the base time label after the superclass has set it. Realtime-monitored events that are
 * not the destination turn red when judged delayed by the same rule and flag as
 * MarkAndColorTripDetailCustomizer, and take that customizer's on-time colour otherwise.
 * Unmonitored events and destinations keep their colour.
 */
package com.ixvatro.common.ui.views.tripevent;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.TripEvent;

public class MarkAndColorTripEventTimeView extends TripEventTimeView
{
    @Override
    protected void setTime(TripEvent tripEvent)
    {
        super.setTime(tripEvent);

        if(tripEvent.getAction() != TripEvent.Action.REACHED_DESTINATION)
        {
            if (tripEvent.isRealtimeMonitored() && ((AppConfig.getInstance().Realtime_MarkEarlyDepsAsDelay && tripEvent.getLocation().getRealTime() != tripEvent.getLocation().getPlannedTime()) || tripEvent.getLocation().getRealTime() > tripEvent.getLocation().getPlannedTime()))
            {
                timeText.setTextColor(0xffff0000);
            }
            else if (tripEvent.isRealtimeMonitored())
            {
                timeText.setTextColor(0xff03a64f);
            }
        }
    }
}
