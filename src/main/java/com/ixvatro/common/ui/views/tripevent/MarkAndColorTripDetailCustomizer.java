/*
 * Builds an optional status line under a boarding event that is realtime-monitored and has a time.
 * The line is either a red notice quoting the planned time or an on-time message, and any other
 * event gets null. A configuration flag decides whether early departures count as delays.
 */
package com.ixvatro.common.ui.views.tripevent;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.TripEvent;

public class MarkAndColorTripDetailCustomizer extends TripDetailCustomizer
{
    @Override
    protected View customRealtimeView(TripEvent tripEvent, Context context)
    {
        LinearLayout layout = null;
        if (tripEvent.getTime() != -1 && tripEvent.getAction() == TripEvent.Action.ENTER_VEHICLE && tripEvent.isRealtimeMonitored())
        {
            layout = new LinearLayout(context);

            TextView realtimeText = new TextView(context);
            realtimeText.setEllipsize(TextUtils.TruncateAt.END);
            realtimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_secondary));

            // With the flag set, any difference between real and planned time counts; otherwise
            // only a later real time does. Planned 10:00 and real 9:58 is marked as a delay with
            // the flag on and shown as on time with it off.
            boolean isMarkedAsDelay = (AppConfig.getInstance().Realtime_MarkEarlyDepsAsDelay && tripEvent.getLocation().getRealTime() != tripEvent.getLocation().getPlannedTime())
                    || tripEvent.getLocation().getRealTime() > tripEvent.getLocation().getPlannedTime();
            if (isMarkedAsDelay)
            {
                String s = I18n.get("PlannedTimeNotifyTemplate");
                // The template's <time> placeholder takes the formatted planned time, and fromHtml
                // then renders any markup the template holds.
                s = s.replaceAll("<time>", DateTimeHelper.getTimeString(tripEvent.getLocation().getPlannedTime(),null));
                realtimeText.setTextColor(Color.RED);
                realtimeText.setText(Html.fromHtml(s));
            }
            else
            {
                String s = I18n.get("RealtimeNotifyOnTime");
                realtimeText.setTextColor(0xff03a64f);
                realtimeText.setText(s);
            }
            layout.addView(realtimeText);
        }
        return layout;
    }
}
