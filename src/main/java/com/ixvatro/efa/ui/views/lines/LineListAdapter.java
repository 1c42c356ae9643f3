/*
 * ArrayAdapter of Line that renders lines_result_item rows and caches their child views in a
 * ViewHolder stored as the row's tag. Each bind sets the line icon, when the layout has one, and a
 * title built from number, description or destination, and validity. It also installs click and
 * long-click handlers that report the line to an optional LineListAdapterListener.
 */
package com.ixvatro.efa.ui.views.lines;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Line;

import java.util.List;

public class LineListAdapter extends ArrayAdapter<Line> {
    /**
     * Callback for taps and long presses on a row; it receives the Line bound to that row.
     */
    public interface LineListAdapterListener {
	void onLineClicked(Line line);

	void onLineLongPressed(Line line);
    }

    private LineListAdapterListener lineListener;

    /**
     * Static, so it is shared by all instances and replaced by each new adapter's constructor.
     */
    private static LayoutInflater inflater = null;

    public LineListAdapter(Context context) {
	super(context, 0);
	inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Null lines are ignored.
     */
    public void addUnfiltered(Line line) {
    	if(line != null)
    		super.add(line);
    }

    @Override
    public boolean areAllItemsEnabled() {
	return false;
    }

    @Override
    public int getCount() {
    	return super.getCount();
    }

    public LineListAdapterListener getLineListener() {
	return lineListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	View vi = convertView;
	ViewHolder holder;

	if (convertView == null) {
	    vi = inflater.inflate(R.layout.lines_result_item, parent, false);
	    holder = new ViewHolder();
        // The icon id is looked up by name. When it is absent (0), holder.icon stays null and rows
        // show text only.
        int resID = getContext().getResources().getIdentifier("line_icon", "id", getContext().getPackageName());
        if (resID > 0) {
		    holder.icon = (ImageView) vi.findViewById(resID);
        }
	    holder.title = (TextView) vi.findViewById(R.id.line_text);
	    vi.setTag(holder);
	} else {
	    holder = (ViewHolder) vi.getTag();
	}

	final Line line = getItem(position);
        if (holder.icon != null) {
		holder.icon.setImageBitmap(ImageHelper.getLineIcon(getContext(), line));
        }

	if (line.getDescription() != null) {
	    // Builds "number - description", adding " - validity" unless validity is "". For example,
	    // number 12, description Central and empty validity give "12 - Central".
	    holder.title.setText(line.getNumber() + " - " + line.getDescription() + ("".equals(line.getValidity()) ? "" : " - " + line.getValidity()));
	} else {
	    // Falls back to the destination when the line has no description.
	    holder.title.setText(line.getNumber() + " - " + line.getDestination() + ("".equals(line.getValidity()) ? "" : " - " + line.getValidity()));
	}
	// Handlers are replaced on every bind, so a recycled row reports its current line.
	addListener(vi, line);
	return vi;
    }

    protected void addListener(View v, final Line line) {
	v.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View view) {
		if (lineListener != null) {
		    lineListener.onLineClicked(line);
		}
	    }

	});

	v.setOnLongClickListener(new View.OnLongClickListener() {

	    @Override
	    public boolean onLongClick(View view) {
		if (lineListener != null) {
		    lineListener.onLineLongPressed(line);
		    // Returning true consumes the long press. Without a listener it returns false and
		    // leaves the event unhandled.
		    return true;
		}
		return false;
	    }

	});
    }

    @Override
    public int getViewTypeCount() {
	return 2;
    }

    /**
     * Inserts at positions 0, 1, ... without removing existing items, so given lines come first in
     * order. For example, existing [X] plus [A, B] gives [A, B, X].
     */
    public void setLineList(List<Line> lines) {
	int i=0;
	for(Line line : lines) {
    	insert(line, i);
    	i++;
    }
 	notifyDataSetChanged();
    }

    public void setLineListener(LineListAdapterListener lineListener) {
	this.lineListener = lineListener;
    }

    /**
     * Caches the row's child views so they are looked up only when the row is first inflated.
     */
    static class ViewHolder {
	ImageView icon;
	TextView title;
    }
}
