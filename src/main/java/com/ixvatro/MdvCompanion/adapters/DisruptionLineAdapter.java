/*
 * Supplies DisruptionLineView rows for a RecyclerView from a list of DisruptionLine entries.
 * Entries are appended or inserted with add, looked up by an identifier that DisruptionUtil builds
 * from each entry's Line, and reordered by swapping. The view listener is attached only when a row
 * is created, so it must be set before the RecyclerView creates its views. lastFavoriteIndex is
 * public and is only reset to -1 by clear in this class.
 */
package com.ixvatro.MdvCompanion.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.ui.DisruptionLineView;
import com.ixvatro.common.util.DisruptionUtil;
import com.ixvatro.efa.basic.DisruptionLine;
import com.ixvatro.efa.basic.Line;

import java.util.ArrayList;
import java.util.Collections;

public class DisruptionLineAdapter extends RecyclerView.Adapter<DisruptionLineAdapter.DisruptionLineViewHolder> {


    private ArrayList<DisruptionLine> disruptionLines;

    public int lastFavoriteIndex = -1;
    private DisruptionLineView.DisruptionLineViewListener disruptionLineViewListener;

    public DisruptionLineAdapter()
    {
        disruptionLines = new ArrayList<DisruptionLine>();
    }
    /**
     * Uses the given list itself without copying it.
     */
    public DisruptionLineAdapter(ArrayList<DisruptionLine> lines) {
        disruptionLines = lines;
    }

    /**
     * Each entry goes through add(-1, ...), so every element triggers its own full refresh.
     */
    public void append(ArrayList<DisruptionLine> disruptionLines){
        for (DisruptionLine l : disruptionLines)
            add(l);
    }

    /**
     * Position -1 appends and refreshes every row; any other position inserts with an item
     * animation, and a position outside 0..size makes ArrayList throw IndexOutOfBoundsException.
     */
    public void add(int position, DisruptionLine disrLine) {
        if (position == -1) {
            this.disruptionLines.add(disrLine);
            notifyDataSetChanged();

        } else {
            this.disruptionLines.add(position, disrLine);
            notifyItemInserted(position);
        }
    }

    public void add(DisruptionLine disrLine) {
        this.add(-1, disrLine);
    }

    public void clear() {
        // The removal is reported before clearing because the count comes from the list size,
        // which is 0 afterwards.
        notifyItemRangeRemoved(0, disruptionLines.size());
        disruptionLines.clear();

        lastFavoriteIndex = -1;
    }


    /**
     * Compares the identifier of the argument's Line with that of each entry; returns the first
     * matching index, or -1.
     */
    public int getIndex(DisruptionLine disruptionLine) {
        Line line = disruptionLine.getLine();
        String identifier = DisruptionUtil.createIdentifierForLine(line);

        for (int i = 0; i < this.getItemCount(); ++i) {
            // If the argument has no Line, every entry is skipped and the result is -1.
            if (disruptionLine.getLine() == null)
                continue;
            Line curLine = this.disruptionLines.get(i).getLine();
            String curIdentifier = DisruptionUtil.createIdentifierForLine(curLine);
            if (curIdentifier.equals(identifier))
                return i;
        }
        return -1;
    }

    /**
     * Swaps exactly two entries; lastFavoriteIndex is not adjusted.
     */
    public void updateFavoriteLinePositon(int fromPosition, int toPosition) {
        Collections.swap(disruptionLines, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public DisruptionLineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DisruptionLineView disruptionLineView = new DisruptionLineView(parent.getContext());

        // The dimension resource is converted to pixels and truncated to int, then used as the
        // row's minimum height.
        int hightInPixel = (int) parent.getResources().getDimension(R.dimen.disruption_list_element_height);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        disruptionLineView.setLayoutParams(params);
        disruptionLineView.setMinimumHeight(hightInPixel);

        // The listener is attached only here, so rows created before setDisruptionLineViewListener
        // is called never receive it.
        if (disruptionLineViewListener != null)
            disruptionLineView.setLineViewListener(disruptionLineViewListener);

        DisruptionLineViewHolder netVH = new DisruptionLineViewHolder(disruptionLineView);
        return netVH;
    }


    @Override
    public void onBindViewHolder(DisruptionLineViewHolder lineViewHolder, int pos) {
        // Only the entry is rebound; the listener stays the one set when the view was created.
        lineViewHolder.disrLineView.setDisruptionLine(disruptionLines.get(pos));
    }

    @Override
    public int getItemCount() {
        return disruptionLines.size();
    }


    public static class DisruptionLineViewHolder extends RecyclerView.ViewHolder {
        DisruptionLineView disrLineView;

        public DisruptionLineViewHolder(View itemView) {
            super(itemView);
            disrLineView = (DisruptionLineView) itemView;
        }
    }


    /**
     * Returns the live backing list, so changes to it bypass the adapter's notifications.
     */
    public ArrayList<DisruptionLine> getDisruptionLines() {
        return disruptionLines;
    }

    /**
     * Replaces the backing list and redraws all rows; lastFavoriteIndex keeps its value.
     */
    public void setDisruptionLines(ArrayList<DisruptionLine> disruptionLines) {
        this.disruptionLines = disruptionLines;
        notifyDataSetChanged();
    }

    public DisruptionLineView.DisruptionLineViewListener getDisruptionLineViewListener() {
        return disruptionLineViewListener;
    }

    public void setDisruptionLineViewListener(DisruptionLineView.DisruptionLineViewListener disruptionLineViewListener) {
        this.disruptionLineViewListener = disruptionLineViewListener;
    }
}
