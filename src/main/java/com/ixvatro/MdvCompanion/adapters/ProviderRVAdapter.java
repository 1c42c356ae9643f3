/*
 * Feeds a RecyclerView with one ProviderDisruptionView2 row for each ProviderDisruptionModel in an
 * internal list. onCreateViewHolder builds each row at full width, with a minimum height taken
 * from a dimension resource, and passes it the click listener given to the constructor.
 * onBindViewHolder then pushes the model at that position into the row. Callers change the list
 * only through add and clear, which also notify the adapter so the list redraws.
 */
package com.ixvatro.MdvCompanion.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixvatro.MdvCompanion.ProviderDisruptionModel;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.ui.ProviderDisruptionView2;

import java.util.ArrayList;

public class ProviderRVAdapter extends RecyclerView.Adapter<ProviderRVAdapter.ProviderViewHolder> {

    private ArrayList<ProviderDisruptionModel> providerDisruptionModells = new ArrayList<>();
    private View.OnClickListener listener;
    public static class ProviderViewHolder extends RecyclerView.ViewHolder {
        ProviderDisruptionView2 providerDisrView;
        public ProviderViewHolder(View itemView) {
            super(itemView);
            providerDisrView = (ProviderDisruptionView2)itemView;
        }
    }

    public ProviderRVAdapter(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ProviderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ProviderDisruptionView2 v = new ProviderDisruptionView2(parent.getContext());
        // getDimension returns a float pixel value, and the cast drops the fraction.
        int hightInPixel = (int) parent.getResources().getDimension(R.dimen.disruption_provider_list_element_height);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        v.setLayoutParams(llp);
        v.setMinimumHeight(hightInPixel);
        // With a null listener the row keeps whatever listener the view sets by default.
        if(listener != null)
            v.setListener(listener);
        ProviderViewHolder pvh = new ProviderViewHolder(v);
        return pvh;
    }

    @Override
    public void onBindViewHolder(ProviderViewHolder holder, int position) {
        holder.providerDisrView.setModel(providerDisruptionModells.get(position));
    }

    @Override
    public int getItemCount() {
        return providerDisruptionModells.size();
    }

    public void add(ProviderDisruptionModel modell) {
        providerDisruptionModells.add(modell);
        notifyDataSetChanged();
    }

    public void clear() {
        int count = providerDisruptionModells.size();
        providerDisruptionModells.clear();
        // The size is read before clearing because it is 0 afterwards; an empty list notifies a
        // range of zero rows.
        notifyItemRangeRemoved(0, count);
    }
}
