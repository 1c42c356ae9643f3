/*
 * Shows a list of Line objects in a RecyclerView, one inflated row per line with its number, a
 * description or destination, and an optional icon. The adapter owns the list: setLineList swaps
 * in a copy and clear empties it, each then telling the view to redraw everything. On bind, the
 * holder fetches its line back through the adapter by position and routes a row click to the
 * listener given at construction.
 */
package com.ixvatro.MdvCompanion.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.fragments.LinesFragment2;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Line;

import java.util.ArrayList;
import java.util.List;

public class SimpleLineRVAdapter extends RecyclerView.Adapter<SimpleLineRVAdapter.SimpleLineViewHolder> {
    /**
     * Gets the Line of a clicked row; it is set once here and handed to each holder on every bind.
     */
    private LinesFragment2.OnSimpleLineListItemClickListener listener = null;

    ArrayList<Line> lineList = new ArrayList<>();

    public SimpleLineRVAdapter(LinesFragment2.OnSimpleLineListItemClickListener listener) {
        this.listener = listener;
    }

    public void clear() {
        lineList.clear();
        this.notifyDataSetChanged();
    }

    public void setLineList(List<Line> lines) {
        // The copy means later changes to the caller's list do not show until this is called
        // again; a null argument throws.
        lineList = new ArrayList<>(lines);
        this.notifyDataSetChanged();
    }

    @Override
    public SimpleLineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lines_result_item, parent, false);
        // The holder keeps the parent's context to look up the optional icon id and to draw line
        // icons.
        return new SimpleLineViewHolder(view, parent.getContext());
    }

    @Override
    public void onBindViewHolder(SimpleLineViewHolder holder, int position) {
        holder.setDataOnView(position, listener);

    }

    @Override
    public int getItemCount() {
        return lineList.size();
    }

    /**
     * Has no range check, so an index outside the list throws IndexOutOfBoundsException.
     */
    public Line getLineItem(int position) { return  lineList.get(position); }

    public class SimpleLineViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView title;
        TextView description;
        Context context;

        public SimpleLineViewHolder(View itemView, Context context) {
            super(itemView);
            this.context = context;

            /* The icon view is optional: it is looked up by name and may stay null,
               in which case setting data on it is skipped.
            */
            int resID = context.getResources().getIdentifier("line_icon", "id", context.getPackageName());
            // getIdentifier returns 0 when no such id exists, so icon then stays null.
            if (resID > 0) {
                icon = (ImageView) itemView.findViewById(resID);
            }
            title = (TextView) itemView.findViewById(R.id.line_name);
            description = (TextView) itemView.findViewById(R.id.line_description);

        }

        public void setDataOnView(int position, final LinesFragment2.OnSimpleLineListItemClickListener listener){
            // The position indexes the adapter's current list and must be below getItemCount.
            final Line line = getLineItem(position);

            if (icon != null) {
                icon.setImageBitmap(ImageHelper.getLineIcon(context, line));
            }
            title.setText(line.getNumber());
            // Rows without a description show the destination instead.
            if (line.getDescription() != null){
                description.setText(line.getDescription());
            } else {
                description.setText(line.getDestination());
            }

            // Each bind sets a new click listener, replacing the one left from the row's earlier
            // line, so a recycled row reports the line it now shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(line);
                }
            });

        }
    }

}
