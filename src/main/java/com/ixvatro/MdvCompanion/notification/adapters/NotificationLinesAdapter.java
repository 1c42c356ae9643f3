/*
 * Fills a RecyclerView with notification line subscriptions. Each row shows a transport-mode icon,
 * the line name with its time window, a tick or cross per weekday, and an on/off switch. The
 * adapter holds the list and a switch-enabled flag, and on each bind it passes the row's
 * subscription, the context, that flag and the outer click listener to the view holder. Switch
 * clicks go unchanged to that listener. A swipe reaches onItemDismiss, which reports the item to
 * the swipe listener and then removes the row.
 */
package com.ixvatro.MdvCompanion.notification.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.adapters.MdvRecyclerViewSwipeListener;
import com.ixvatro.MdvCompanion.adapters.SimpleItemTouchHelperCallback;
import com.ixvatro.MdvCompanion.notification.model.NotificationLineSubscription;
import com.ixvatro.common.util.ImageHelper;

import java.text.DateFormatSymbols;
import java.util.ArrayList;

public class NotificationLinesAdapter extends RecyclerView.Adapter<NotificationLinesAdapter.NotificationLineViewHolder> implements SimpleItemTouchHelperCallback.ItemTouchHelperAdapter {

    /**
     * The given list is kept by reference, not copied, so clear and onItemDismiss change the
     * caller's list. It starts null, so setSubscriptionLines must run before the adapter is asked
     * for items.
     */
    private ArrayList<NotificationLineSubscription> subscriptionLines;
    /**
     * Applied to every row's switch at bind time; starts true.
     */
    private boolean isSwitchEnabled = true;

    private Context context = null;
    /**
     * Short weekday names indexed by the Calendar day constants, 1 for Sunday through 7 for
     * Saturday. It is static so the static view holder can read it, and each constructor reloads
     * it for the default locale.
     */
    static String[] namesOfDays;

    private MdvRecyclerViewSwipeListener swipeListener;

    private final View.OnClickListener clickListener;

    /**
     * Create a new Adapter; the switch clicks of the items
     * are forwarded to the given click listener
     */
    public NotificationLinesAdapter(Context context, View.OnClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;
        namesOfDays = DateFormatSymbols.getInstance().getShortWeekdays();
    }

    /**
     * Update the subsciption lines data list
     */
    public void setSubscriptionLines(ArrayList<NotificationLineSubscription> lines) {
        subscriptionLines = lines;
        notifyDataSetChanged();
    }

    public void clear() {
        subscriptionLines.clear();
        notifyDataSetChanged();
    }

    public void setSwipeListener(MdvRecyclerViewSwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    @Override
    public NotificationLineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_line_item_view, parent, false);
        return new NotificationLineViewHolder(inflatedView);
    }

    @Override
    public void onBindViewHolder(NotificationLineViewHolder holder, int position) {
        holder.bindLine(subscriptionLines.get(position), context, isSwitchEnabled, clickListener);
    }

    @Override
    public int getItemCount() {
        return subscriptionLines.size();
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {

    }

    @Override
    public void onItemDismiss(int position, int direction) {
        if (swipeListener != null) {
            // The item is reported before removal, because after remove the same position points
            // at the next item. With no swipe listener set, neither the list nor the adapter
            // changes.
            swipeListener.swipeLeft(subscriptionLines.get(position));
            subscriptionLines.remove(position);
            notifyItemRemoved(position);
        }

    }

    /**
     * Only rows bound after this call use the new state, because no change is notified here.
     */
    public void setSwitchState(boolean isSwitchEnabled) {
        this.isSwitchEnabled = isSwitchEnabled;
    }




    /*
    *
    * Custom ViewHolder for the list items in the related RecyclerView
    *
    * */
    static class NotificationLineViewHolder extends RecyclerView.ViewHolder implements SimpleItemTouchHelperCallback.ItemTouchHelperViewHolder {

        private TextView lineName;
        private ImageView motIcon;
        private Switch enableDisableSwitch;
        private TextView days;

        NotificationLineViewHolder(View v) {
            super(v);
            this.motIcon = (ImageView) v.findViewById(R.id.notification_line_item_mot);
            this.lineName = (TextView) v.findViewById(R.id.notification_line_item_name);
            this.days = (TextView) v.findViewById(R.id.notification_line_item_days);
            this.enableDisableSwitch = (Switch) v.findViewById(R.id.notification_line_item_switch);
        }

        void bindLine(final NotificationLineSubscription lineSubscription, Context context,
                      boolean isSwitchEnabled, final View.OnClickListener clickListener) {
            this.motIcon.setImageBitmap(ImageHelper.getMotIcon(context, lineSubscription.mot));
            this.lineName.setText(generateTextForLineAndTime(lineSubscription));

            this.enableDisableSwitch.setEnabled(isSwitchEnabled);
            // The tag carries the subscription, so the shared click listener can tell from the
            // clicked view which line it belongs to.
            this.enableDisableSwitch.setTag(lineSubscription);
            this.enableDisableSwitch.setChecked(lineSubscription.isLineEnabled);
            this.enableDisableSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onClick(v);

                }
            });
            this.days.setText(generateTextForDays(lineSubscription.timeFilter.daysOfWeek));
        }

        private String generateTextForLineAndTime(NotificationLineSubscription lineSubscription) {
            String nameAndTime = "";
            nameAndTime += lineSubscription.lineName;
            // A bound of -1 is shown as the whole day, 00:00 for the start and 24:00 for the end,
            // for example "8  (00:00 - 24:00)".
            nameAndTime += "  (" + (lineSubscription.timeFilter.from == -1 ? "00:00" : convertSecondsToHoursMinutes(lineSubscription.timeFilter.from));
            nameAndTime += " - " + (lineSubscription.timeFilter.to == -1 ? "24:00" : convertSecondsToHoursMinutes(lineSubscription.timeFilter.to)) + ")";
            return nameAndTime;
        }

        /**
         * The input is hour*100+minute as the new-rule presenter builds it, not a count of
         * seconds: 1430 gives 14 and 30 and prints as 14:30.
         */
        private String convertSecondsToHoursMinutes(int totalSecs) {
            int hours = totalSecs / 100;
            int minutes = (totalSecs % 100);
            return String.format("%02d:%02d", hours, minutes);
        }

        /**
         * Visits day indexes 2 to 7 and then 1, so the text runs Monday to Saturday and ends with
         * Sunday. Day index i is read from bit i-1. For example, days = 3 sets bits 0 and 1,
         * giving ✓ for Monday, ✕ for Tuesday to Saturday, and ✓ for Sunday. A value of -1 has
         * every bit set, so all seven days show ✓.
         */
        private String generateTextForDays(int days) {
            String daysText = "";
            int index = 2;
            while (index != -1) {
                int bitValue = (days >> (index - 1)) & 1;
                if (bitValue == 1) {
                    daysText += NotificationLinesAdapter.namesOfDays[index] + " ✓ ";
                } else {
                    daysText += NotificationLinesAdapter.namesOfDays[index] + " ✕ ";

                }

                // Index 1 is printed last and ends the loop; 7 wraps to 1 so that Sunday follows
                // Saturday.
                if (index == 1) {
                    index = -1;
                }
                else if (index == 7) {
                    index = 1;
                } else {
                    index++;
                }
            }
            return daysText;
        }

        @Override
        public void onItemSelected() {
        }

        @Override
        public void onItemClear() {
            // set original background color
            itemView.setBackgroundColor(0);
        }
    }
}
