/*
 * Shows NetworkPlan entries as NetworkPlanView rows. The ImageLoader passed to setImageLoader is
 * given to each view when it is created, so it must be set before the RecyclerView creates rows. A
 * swipe reports the plan to the swipe listener. A start-direction swipe also clears the plan's
 * downloaded flag. The plan always stays in the list and all rows are redrawn. Drag moves are
 * accepted but change nothing.
 */
package com.ixvatro.MdvCompanion.adapters;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.volley.toolbox.ImageLoader;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.ui.NetworkPlanView;
import com.ixvatro.common.util.NetworkPlan;

import java.util.ArrayList;

public class NetplanAdapter extends RecyclerView.Adapter<NetplanAdapter.NetworkPlanViewHolder> implements SimpleItemTouchHelperCallback.ItemTouchHelperAdapter {
    private ArrayList<NetworkPlan> networkPlans = new ArrayList<>();
    private MdvRecyclerViewSwipeListener swipeListener;

    private NetworkPlanView.NetworkPlanViewListener networkPlanViewListener;
    private ImageLoader imageLoader;

    /**
     * Uses the given list itself without copying it; the listener is attached to rows on bind.
     */
    public NetplanAdapter(ArrayList<NetworkPlan> networkPlans, NetworkPlanView.NetworkPlanViewListener listener) {
        this.networkPlans = networkPlans;
        this.networkPlanViewListener = listener;
    }

    @Override
    public NetworkPlanViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The image loader is read at creation, so it is null here if setImageLoader has not yet
        // been called.
        NetworkPlanView networkPlanView = new NetworkPlanView(viewGroup.getContext(), this.imageLoader);

        int hightInPixel = (int) viewGroup.getResources().getDimension(R.dimen.netplan_list_item_height);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        networkPlanView.setLayoutParams(params);
        networkPlanView.setMinimumHeight(hightInPixel);

        NetworkPlanViewHolder npvh = new NetworkPlanViewHolder(networkPlanView);
        return npvh;
    }

    @Override
    public void onBindViewHolder(NetworkPlanViewHolder holder, int i) {
        NetworkPlan plan = networkPlans.get(i);
        // Rows are recycled, so the listener and plan are set on every bind.
        holder.networkPlanView.setListener(networkPlanViewListener);
        holder.networkPlanView.setNetworkPlan(plan);
    }

    @Override
    public int getItemCount() {
        return networkPlans.size();
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    /**
     * Drag callbacks are ignored, so the list order never changes here.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {

    }


    @Override
    public void onItemDismiss(int position, int direction) {
        if (swipeListener != null) {
            // Only a start-direction swipe changes the plan; any other direction just redraws.
            if (direction == ItemTouchHelper.START) {
                swipeListener.swipeLeft(networkPlans.get(position));
                // The flag is cleared after the listener has seen the plan; the entry itself is
                // not removed.
                networkPlans.get(position).setDownloaded(false);
            }
            // Rebinds every row so the swiped row is drawn again from the current data.
            notifyDataSetChanged();
        }
    }



    public void setSwipeListener(MdvRecyclerViewSwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    /**
     * Wraps a NetworkPlanView; the drag-state hooks leave the row's appearance unchanged.
     */
    public static class NetworkPlanViewHolder extends RecyclerView.ViewHolder implements SimpleItemTouchHelperCallback.ItemTouchHelperViewHolder {

        public NetworkPlanView networkPlanView;

        public NetworkPlanViewHolder(View itemView) {
            super(itemView);
            this.networkPlanView = (NetworkPlanView) itemView;
        }

        @Override
        public void onItemSelected() {

        }

        @Override
        public void onItemClear() {

        }
    }


}
