package com.ixvatro.MdvCompanion.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Generic RecyclerView [RV] ViewHolder class.
 * Adds the abstract {@link #setDataOnView(int)} method.
 */

public abstract class GenericRVViewHolder extends RecyclerView.ViewHolder {

    public GenericRVViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Fills the holder's views for the item at position pos in the adapter's data.
     */
    abstract public void setDataOnView(int pos);

}
