/*
 * Builds a status row, an icon followed by text, for boarding and alighting events that are
 * realtime-monitored and have a time. Whenever real and planned times differ, early or late, the
 * row shows the delayed icon and the planned time. When they match it shows the on-time icon and a
 * monitored message, and other events get null.
 */
package com.ixvatro.common.ui.views.tripevent;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.TripEvent;

public class MarkMonitoredTripsWithRealAndPlannedTripDetailCustomizer extends TripDetailCustomizer
{
    @Override
    protected View customRealtimeView(TripEvent tripEvent, Context context)
    {
        LinearLayout layout = null;
        if (tripEvent.getTime() != -1 && (tripEvent.getAction() == TripEvent.Action.ENTER_VEHICLE || tripEvent.getAction() == TripEvent.Action.EXIT_VEHICLE) &&  tripEvent.isRealtimeMonitored())
        {
            layout = new LinearLayout(context);
            layout.setGravity(Gravity.CENTER_VERTICAL);

            ImageView realtimeIcon = new ImageView(context);
            // The same inequality is tested again below for the text, so the icon and the text
            // agree; changing one test without the other would mix them.
            if(tripEvent.getLocation().getPlannedTime()!= tripEvent.getLocation().getRealTime())
            {
                realtimeIcon.setImageBitmap(ImageHelper.getBitmap(context, "realtime_delayed"));
            }
            else
            {
                realtimeIcon.setImageBitmap(ImageHelper.getBitmap(context, "realtime_on_time"));
            }

            // Right padding of 2 dp, converted to pixels for this device, spaces the icon from the
            // text.
            realtimeIcon.setPadding(0,0, UIHelper.convertDpToPixelAsInt(2,context),0);
            layout.addView(realtimeIcon);

            TextView realtimeText = new TextView(context);
            realtimeText.setEllipsize(TextUtils.TruncateAt.END);
            realtimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_secondary));

            if(tripEvent.getLocation().getPlannedTime()!= tripEvent.getLocation().getRealTime())
            {
                // The text reads as the localized PlannedTime label, a space, then the planned
                // time in the app's time format.
                String timeStr = DateTimeHelper.getTimeString(tripEvent.getLocation().getPlannedTime(),true,context.getString(R.string.timeformat));
                String s = I18n.get("PlannedTime");
                s=s+" "+timeStr;
                realtimeText.setText(s);
            }
            else
            {
                String s = I18n.get("Realtime.IsMonitored");
                realtimeText.setText(s);
            }
            layout.addView(realtimeText);
        }
        return layout;
    }
}
