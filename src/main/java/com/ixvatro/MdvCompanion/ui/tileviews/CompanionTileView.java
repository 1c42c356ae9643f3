/*
 * Abstract base for tiles that replaces its own children with the basic tile layout, exposes that
 * layout's title and content container to subclasses, and sends any tap on the tile to
 * onBeingClicked. Every constructor calls init after the superclass constructor.
 */
package com.ixvatro.MdvCompanion.ui.tileviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.efa.ui.tiles.TileView;

public abstract class CompanionTileView extends TileView
{
    protected TextView titleText;
    protected TextView messageTextView;
    protected LinearLayout containerLayout;

    public CompanionTileView(Context context)
    {
        super(context);
        init();
    }

    public CompanionTileView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public CompanionTileView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    protected void init()
    {
        // The message view gets padding and the tile content text color here but is not placed in
        // the layout by this method.
        messageTextView = new TextView(getContext());
        messageTextView.setPadding(5, 5, 5, 5);
        messageTextView.setTextColor(getResources().getColor(R.color.tile_view_content_text_color));

        // Clearing existing children first keeps the inflated layout as the only child, even if
        // init runs again.
        this.removeAllViews();
        String s = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(s);
        View v = inflater.inflate(R.layout.tile_view_basic, null);
        addView(v);
        containerLayout = (LinearLayout) v.findViewById(R.id.container);
        titleText = (TextView) v.findViewById(R.id.title);

        // The listener covers the whole tile, so subclasses react to taps by implementing
        // onBeingClicked rather than adding listeners.
        setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                CompanionTileView.this.onBeingClicked();
            }
        });

    }
}
