/*
 * Backs a RecyclerView list of FavoriteConnection rows in which pinned entries sit at indices 0 to
 * favouriteLastIndex and unpinned entries follow. Both addFavorite and add append, so every pinned
 * entry must be added before any unpinned one for the index to mark the boundary. A drag goes
 * through onItemMove, which keeps the entry on its own side of the boundary and then rewrites the
 * matching ProfileManager store from the whole list. A swipe goes through onItemDismiss to the
 * swipe listener. Click, long-click and toggle listeners set beforehand are attached to each
 * ConnectionView on bind.
 */
package com.ixvatro.MdvCompanion.adapters;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;

import com.ixvatro.efa.profile.FavoriteConnection;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.trip.ConnectionView;

import java.util.ArrayList;
import java.util.Collections;

public class ConnectionHistoryFavouriteRVAdapter extends RecyclerView.Adapter<ConnectionHistoryFavouriteRVAdapter.ConnectionViewHolder>
        implements SimpleItemTouchHelperCallback.ItemTouchHelperAdapter {

    /**
     * Index of the last pinned entry, -1 when there is none: raised by addFavorite, lowered when a
     * start-direction swipe removes an entry at or above it, and reset by clear.
     */
    public int favouriteLastIndex = -1;
    ArrayList<FavoriteConnection> connectionList = new ArrayList<>();
    private MdvRecyclerViewSwipeListener swipeListener;
    private View.OnClickListener onClicklistener = null;
    private ConnectionView.ToggleFavoriteListener toggleFavoriteListener = null;
    private View.OnLongClickListener onLongClicklistener;

    public ConnectionHistoryFavouriteRVAdapter() {
    }

    /**
     * Uses the given list itself as the backing store without copying it, so later adds and
     * removes change the caller's list.
     */
    ConnectionHistoryFavouriteRVAdapter(ArrayList<FavoriteConnection> connectionList) {
        this();
        this.connectionList = connectionList;
    }

    public void setSwipeListener(MdvRecyclerViewSwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    public void clear() {
        connectionList.clear();
        favouriteLastIndex = -1;
        notifyDataSetChanged();
    }

    public void addFavorite(FavoriteConnection conn) {
        connectionList.add(conn);
        // Counts pinned entries as they are appended, e.g. three addFavorite calls on an empty
        // adapter give 2.
        this.favouriteLastIndex++;
        notifyItemInserted(connectionList.size() - 1);
    }


    public void add(FavoriteConnection conn) {
        connectionList.add(conn);
        notifyItemInserted(connectionList.size() - 1);
    }

    public void remove(int position) {
        connectionList.remove(position);
        notifyItemRemoved(position);
        // Rebinds the rows from position onward, since each of them has shifted up by one.
        notifyItemRangeChanged(position, connectionList.size());
    }

    @Override
    public ConnectionViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        ConnectionView cv = new ConnectionView(viewGroup.getContext());
        cv.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        ConnectionViewHolder ovh = new ConnectionViewHolder(cv);
        return ovh;
    }

    @Override
    public void onBindViewHolder(ConnectionViewHolder connectionViewHolder, int i) {
        // Views are recycled, so the entry and all listeners are set again on every bind rather
        // than once at creation.
        connectionViewHolder.cv.setConnection(connectionList.get(i));
        connectionViewHolder.cv.setPadding(10, 15, 10, 15);
        connectionViewHolder.cv.setToggleFavoriteListener(toggleFavoriteListener);
        connectionViewHolder.cv.setOnClickListener(onClicklistener);
        connectionViewHolder.cv.setOnLongClickListener(onLongClicklistener);
    }

    /**
     * Linear scan with equalsForEFA; returns the first matching index, or -1 if none matches.
     */
    public int getIndex(FavoriteConnection conn) {
        for (int i = 0; i < getItemCount(); ++i) {
            if (conn.equalsForEFA(connectionList.get(i))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return connectionList.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }


    /**
     * Swaps exactly two entries and leaves favouriteLastIndex unchanged, so callers keep both
     * positions on the same side of the pinned boundary.
     */
    public void updateFavoriteConnectionPositon(int fromPosition, int toPosition) {
        Collections.swap(connectionList, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // The entry is removed first, so toPosition is applied to the list after the removal.
        FavoriteConnection conn = connectionList.remove(fromPosition);

        // An unpinned entry dropped inside the pinned block goes just after it. E.g. with
        // favouriteLastIndex 2, dragging an unpinned entry from 5 to 1 inserts it at 3.
        if (!conn.isPinned() && favouriteLastIndex != -1 && toPosition <= favouriteLastIndex) {
            connectionList.add(favouriteLastIndex + 1, conn);
            notifyItemMoved(fromPosition, favouriteLastIndex + 1);
        } else if (!conn.isPinned()) {
            connectionList.add(toPosition, conn);
            notifyItemMoved(fromPosition, toPosition);
        } else if (conn.isPinned() && toPosition > favouriteLastIndex) {
            connectionList.add(favouriteLastIndex, conn);
            notifyItemMoved(fromPosition, favouriteLastIndex);
        } else if (conn.isPinned()) {
            connectionList.add(toPosition, conn);
            notifyItemMoved(fromPosition, toPosition);
        }

        // Persists the new order: the store for the moved entry's kind is cleared, then every
        // entry of that kind is written again, walking from the end of the list so the first entry
        // is written last.
        if (conn.isPinned()) {
            ProfileManager.getInstance().clearFavoriteOdvs();
            for (int i = connectionList.size() - 1; i >= 0; i--) {
                FavoriteConnection connFav = connectionList.get(i);
                if (connFav.isPinned()) ProfileManager.getInstance().updateFavoriteTrip(connFav.getOrigin(), connFav.getDestination(), connFav.getVias(),connFav.getLabel());
            }
        } else {
            ProfileManager.getInstance().clearOdvHistory();
            for (int i = connectionList.size() - 1; i >= 0; i--) {
                FavoriteConnection connFav = connectionList.get(i);
                if (!connFav.isPinned()) ProfileManager.getInstance().updateLastTrip(connFav.getOrigin(), connFav.getDestination(), connFav.getVias());
            }
        }

    }

    @Override
    public void onItemDismiss(int position, int direction) {
        // Without a swipe listener a swipe leaves the list unchanged.
        if (swipeListener != null) {
            // Only a start-direction swipe removes the entry. E.g. with favouriteLastIndex 2,
            // removing position 1 lowers it to 1. Any other direction only reports the entry to
            // swipeRight and keeps it in the list.
            if (direction == ItemTouchHelper.START) {
                swipeListener.swipeLeft(connectionList.get(position));
                connectionList.remove(position);
                if (position <= favouriteLastIndex) favouriteLastIndex--;
                notifyItemRemoved(position);
            } else {
                swipeListener.swipeRight(connectionList.get(position));
            }
        }
    }


    public void setToggleFavoriteLsitener(ConnectionView.ToggleFavoriteListener toggleFavoriteLsitener) {
        this.toggleFavoriteListener = toggleFavoriteLsitener;
    }

    public void setViewOnClickListener(View.OnClickListener listener)
    {
        this.onClicklistener = listener;
    }

    public void setOnLongClicklistener(View.OnLongClickListener onLongClicklistener) {
        this.onLongClicklistener = onLongClicklistener;
    }


    /**
     * Highlights the row light gray while it is picked up for dragging, and resets its background
     * to color 0 (transparent) when it is released.
     */
    public static class ConnectionViewHolder extends RecyclerView.ViewHolder implements SimpleItemTouchHelperCallback.ItemTouchHelperViewHolder {
        ConnectionView cv;

        ConnectionViewHolder(View itemView) {
            super(itemView);

            this.cv = (ConnectionView) itemView;
        }

        @Override
        public void onItemSelected() {
            this.itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            this.itemView.setBackgroundColor(0);
        }
    }

}
