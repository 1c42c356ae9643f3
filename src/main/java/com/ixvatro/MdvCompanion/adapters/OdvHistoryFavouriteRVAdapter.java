/*
 * Backs a RecyclerView list of FavoriteOdv rows in which pinned entries occupy indices 0 to
 * favouriteLastIndex and unpinned ones follow. Both addFavorite and add append, so all pinned
 * entries must be added before any unpinned entry. Dragging goes through onItemMove, which keeps
 * an entry on its side of the boundary and then rewrites either the stored favourites or the
 * stored history in ProfileManager from the whole list. Swipes in the start or end direction
 * remove the entry and hand it to the swipe listener, keeping favouriteLastIndex in step.
 */
package com.ixvatro.MdvCompanion.adapters;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.efa.profile.FavoriteOdv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.odv.OdvView;

import java.util.ArrayList;

public class OdvHistoryFavouriteRVAdapter extends RecyclerView.Adapter<OdvHistoryFavouriteRVAdapter.OdvViewHolder>
 implements SimpleItemTouchHelperCallback.ItemTouchHelperAdapter {

    /**
     * Index of the last pinned entry, -1 when none: raised by addFavorite, lowered when a swipe
     * removes an entry at or above it, reset by clear.
     */
    public int favouriteLastIndex= -1;
    ArrayList<FavoriteOdv> odvList = new ArrayList<>();
    private MdvRecyclerViewSwipeListener swipeListener;
    private View.OnClickListener onClicklistener = null;
    private OdvView.ToggleFavoriteListener toggleFavoriteListener= null;
    private View.OnLongClickListener onLongClicklistener;

    public OdvHistoryFavouriteRVAdapter() { }

    /**
     * Uses the given list itself as the backing store without copying it.
     */
    OdvHistoryFavouriteRVAdapter(ArrayList<FavoriteOdv> odvList) {
        this();
        this.odvList = odvList;
    }


    public void setSwipeListener(MdvRecyclerViewSwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }


    public void clear() {
        odvList.clear();
        favouriteLastIndex = -1;
        notifyDataSetChanged();
    }


    public void addFavorite(FavoriteOdv odv) {

        odvList.add(odv);
        // Counts pinned entries as they are appended, e.g. two addFavorite calls on an empty
        // adapter give 1.
        this.favouriteLastIndex++;
        notifyItemInserted(odvList.size() - 1);
    }


    public void add(FavoriteOdv odv) {

        odvList.add(odv);
        notifyItemInserted(odvList.size() - 1);
    }


    /**
     * Linear scan with equalsForEFA; returns the first matching index, or -1.
     */
    public int getIndex(FavoriteOdv odv) {
        for (int i = 0; i < this.getItemCount(); ++i) {
            if (odv.equalsForEFA(this.odvList.get(i)))
                return i;
        }
        return -1;
    }


    public void remove(int position) {
        odvList.remove(position);
        notifyItemRemoved(position);
        // Rebinds the rows from position onward, since they shifted up by one.
        notifyItemRangeChanged(position, odvList.size());
    }

    @Override
    public OdvViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Each row inflates the favorite_odv_view layout and fills the parent's width.
        OdvView ov = new OdvView(viewGroup.getContext(), R.layout.favorite_odv_view);
        ov.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        OdvViewHolder ovh = new OdvViewHolder(ov);
        return ovh;
    }

    @Override
    public void onBindViewHolder(OdvViewHolder odvViewHolder, int i) {
        // Rows are recycled, so the entry and all listeners are set again on each bind.
        odvViewHolder.ov.setOdv(odvList.get(i));
        odvViewHolder.ov.setOnClickListener(onClicklistener);
        odvViewHolder.ov.setOnLongClickListener(this.onLongClicklistener);
        odvViewHolder.ov.setToggleFavoriteListener(toggleFavoriteListener);
        odvViewHolder.ov.setPadding(0,10,10,10);
    }

    @Override
    public int getItemCount() {
        return odvList.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }


    /**
     * A true move, not a swap: e.g. [A,B,C] moved from 0 to 2 becomes [B,C,A]. favouriteLastIndex
     * is not adjusted, so both positions must lie on the same side.
     */
    public void updateFavoriteOdvPosition(int fromPosition,int toPosition){
        FavoriteOdv odv = odvList.remove(fromPosition);
        odvList.add(toPosition,odv);
        notifyItemMoved(fromPosition,toPosition);

    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // The entry is removed first, so toPosition indexes the shortened list.
        FavoriteOdv odv = odvList.remove(fromPosition);

       // An unpinned entry dropped among the pinned ones lands just after them. E.g. with
       // favouriteLastIndex 1, dragging from 4 to 0 inserts at 2.
       if (!odv.isPinned()  && favouriteLastIndex != -1 && toPosition <= favouriteLastIndex) {
            odvList.add(favouriteLastIndex + 1, odv);
            notifyItemMoved(fromPosition, favouriteLastIndex + 1);
        } else if (!odv.isPinned()) {
           odvList.add(toPosition, odv);
           notifyItemMoved(fromPosition, toPosition);
       } else if (odv.isPinned() && toPosition > favouriteLastIndex) {
           odvList.add(favouriteLastIndex, odv);
           notifyItemMoved(fromPosition, favouriteLastIndex);
       } else if (odv.isPinned()) {
           odvList.add(toPosition, odv);
           notifyItemMoved(fromPosition, toPosition);
       }

        // Persists the new order: the store for the moved entry's kind is cleared, and then every
        // entry of that kind is written again, from the end of the list back to the start.
        if(odv.isPinned()) {
            ProfileManager.getInstance().clearFavoriteOdvs();
            for (int i = odvList.size()-1; i >= 0; i--) {
                FavoriteOdv odvFav= odvList.get(i);
                if(odvFav.isPinned()) ProfileManager.getInstance().updateFavoriteOdv(odvFav, odvFav.getLabel());
            }
        } else {
           ProfileManager.getInstance().clearOdvHistory();
            for (int i =odvList.size()-1; i >= 0; i--) {
                FavoriteOdv odvFav= odvList.get(i);
                if(!odvFav.isPinned()) ProfileManager.getInstance().updateLastOdv(odvFav);
            }
        }
    }

    /**
     * START and END both remove the entry and pass it to the listener.
     */
    @Override
    public void onItemDismiss(int position, int direction) {
        if (swipeListener != null) {
            if (direction == ItemTouchHelper.START) {
                // The boundary is lowered before removal. E.g. with favouriteLastIndex 2, removing
                // position 0 gives 1, and removing position 3 leaves 2.
                if (position <= favouriteLastIndex) favouriteLastIndex--;
                // The listener receives the entry that was just removed from the list.
                swipeListener.swipeLeft(odvList.remove(position));
                notifyItemRemoved(position);
            } else if (direction == ItemTouchHelper.END) {
                if (position <= favouriteLastIndex) favouriteLastIndex--;
                swipeListener.swipeRight(odvList.remove(position));
                notifyItemRemoved(position);
            }
        }
    }



    public void setToggleFavoriteLsitener(OdvView.ToggleFavoriteListener toggleFavoriteLsitener) {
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
     * Highlights the row light gray while it is dragged and resets its background to color 0
     * (transparent) on release.
     */
    public static class OdvViewHolder extends RecyclerView.ViewHolder implements SimpleItemTouchHelperCallback.ItemTouchHelperViewHolder {
        OdvView ov;

        OdvViewHolder(View itemView) {
            super(itemView);

            this.ov = (OdvView) itemView;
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
