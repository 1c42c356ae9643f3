/*
 * Renders a trip event's clock time and, for realtime-monitored events that are not the
 * destination, a signed minute offset coloured by lateness. initViews adds a second, smaller
 * centred label that shares the inherited layout params. setTime then fills the main label and
 * appends it to the inherited layout, and may append the offset label after it, so initViews must
 * have run first.
 */
package com.ixvatro.common.ui.views.tripevent;

import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.TripEvent;

public class DelayOnlyWithColorTimeView extends TripEventTimeView
{
    @Override
    protected void initViews()
    {
        super.initViews();

        // initialize secondTimeText
        this.secondTimeText = new TextView(context);
        this.secondTimeText.setGravity(Gravity.CENTER_HORIZONTAL);
        this.secondTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_secondary));
        this.secondTimeText.setLayoutParams(params);
    }

    @Override
    protected void setTime(TripEvent tripEvent)
    {
        String timeStr;
        // Since && binds tighter than ||, this shows the current time for IT events or for a
        // destination reached on foot. Every other event prefers the planned time, where -1 means
        // there is none.
        if (tripEvent.isITEvent() || tripEvent.getAction() == TripEvent.Action.REACHED_DESTINATION && tripEvent.getPredecessor().getAction() == TripEvent.Action.WALK)
        {
            timeStr = DateTimeHelper.getTimeString(tripEvent.getTime(),true,context.getString(R.string.timeformat));
        }
        else
        {
            if (tripEvent.getPlannedTime() != -1)
            {
                timeStr = DateTimeHelper.getTimeString(tripEvent.getPlannedTime(),true,context.getString(R.string.timeformat));
            }
            else
            {
                timeStr = DateTimeHelper.getTimeString(tripEvent.getTime(),true,context.getString(R.string.timeformat));
            }
        }
        timeText.setText(timeStr);
        layout.addView(timeText);

        //realtime
        long realtime = tripEvent.getTime();
        if (realtime != -1 && tripEvent.getPlannedTime() != -1 && tripEvent.isRealtimeMonitored() && tripEvent.getAction() != TripEvent.Action.REACHED_DESTINATION)
        {
            // Integer division truncates toward zero: 180000 ms late gives +3, 90000 ms early
            // gives -1, and 30000 ms early gives 0, which is shown as +0 and coloured as on time.
            int diffMinutes = (int)((tripEvent.getTime() - tripEvent.getPlannedTime()) / 60000L);
            String diffString = (diffMinutes >= 0) ? "+" + diffMinutes : "" + diffMinutes;
            if (diffMinutes == 0 && !tripEvent.isRealtimeMonitored()) diffString = "";
            // Zero or negative offsets take the first colour and positive ones the second, which
            // has the same value as Color.RED.
            int textColor = (diffMinutes <= 0) ? 0xff00aa00 : 0xffff0000;
            secondTimeText.setTextColor(textColor);
            secondTimeText.setText(diffString);
            layout.addView(secondTimeText);
        }
    }
}
