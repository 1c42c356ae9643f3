/*
 * Base of tiles: a FrameLayout that receives heartbeats and clicks and routes a tap on the tile by
 * edit mode. In edit mode a tap goes to the edit listener or, if none is set, to the subclass's
 * settings dialog; otherwise it goes to the plain click listener. Changing edit mode calls the
 * subclass's refreshView so it can show or hide its edit visuals.
 */
package com.ixvatro.efa.ui.tiles;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.ixvatro.common.util.MainLoop;

public abstract class TileView extends FrameLayout implements MainLoop.HeartbeatListener, View.OnClickListener
{
    private boolean isEditModeEnabled;

    public interface TileViewEditDialogListener
    {
        public void onTileClickedInEditMode(TileView tile);
    }

    private TileViewEditDialogListener editListener = null;
    private View.OnClickListener clickListener = null;

    public TileView(Context context)
    {
        super(context);
    }

    public TileView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public TileView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public TileViewEditDialogListener getListener() { return editListener; }

    public boolean isEditModeEnabled() { return isEditModeEnabled; }

    /**
     * Outside edit mode with no click listener set, a tap does nothing.
     */
    public void onBeingClicked()
    {
        if (isEditModeEnabled == true)
        {
            if (editListener != null)
                editListener.onTileClickedInEditMode(this);
            else
                showSettingsDialog();
        }
        else if ( clickListener != null )
        {
               clickListener.onClick(this);
        }
    }

    @Override
    public void onClick(View v)
    {
        // Only clicks whose source is the tile itself are routed; clicks from other views are
        // ignored here.
        if (v == this)
            onBeingClicked();
    }

    @Override
    public void onHeartbeat(long heartbeatNumber)
    {
    }

    public void onSidebarOpened() { }

    public void onSidebarClosed() { }

    public void refreshData() { }

    public void resetMainData() { }

    public void noCurrentLocation() {}

    protected abstract void refreshView();

    protected abstract void showSettingsDialog();

    /**
     * Calls refreshView on every call, even when the value is unchanged.
     */
    public void setEditModeEnabled(boolean isEnabled)
    {
        isEditModeEnabled = isEnabled;
        refreshView();
    }

    /**
     * Either listener may be null, which changes routing in onBeingClicked as described there.
     */
    public void setListeners(View.OnClickListener clickListener, TileViewEditDialogListener editModeListener)
    {
        this.clickListener = clickListener;
        this.editListener = editModeListener;
    }
}
