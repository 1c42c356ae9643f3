/*
 * Holds suggested Odv entries for a list and sorts them as they arrive unless the configured sort
 * order is SERVER_ORDER. Sorted order is higher match quality first, then the collator order of
 * the full name without platform. Entries that compare equal keep their arrival order. Null
 * entries and entries of type "unknown" are dropped. Every accepted add redraws the whole list.
 */
package com.ixvatro.MdvCompanion.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.ui.views.odv.OdvView;

import java.text.Collator;
import java.util.ArrayList;

public class OdvSuggestRVAdapter extends RecyclerView.Adapter<OdvSuggestRVAdapter.OdvViewHolder> {
    ArrayList<Odv> odvList = new ArrayList<>();
    /**
     * Read once from AppConfig in the constructor; later config changes do not affect this
     * adapter.
     */
    private String sortOrder;
    private View.OnClickListener onClicklistener = null;


    /**
     * Collator for the default locale, used to compare names in a language-aware way rather than
     * by char codes.
     */
    Collator myCollator = Collator.getInstance();

    public OdvSuggestRVAdapter() {
        this.sortOrder = AppConfig.getInstance().OdvSuggest_SortedBy;
    }

    OdvSuggestRVAdapter(ArrayList<Odv> odvList) {
        this();
        this.odvList = odvList;
        myCollator = Collator.getInstance();
    }

    public void clear() {
        odvList.clear();
        notifyDataSetChanged();
    }

    public void add(Odv odv) {
        // Null entries and entries whose type is "unknown" are ignored without any notification.
        if ((odv != null) && (!odv.getType().equals("unknown"))) {
            boolean added = false;
            // Case-insensitive; a null sort order also means sorted insertion. E.g. qualities [90,
            // 50] plus a new 70 insert at index 1.
            if (!"SERVER_ORDER".equalsIgnoreCase(this.sortOrder)) {
                for (int i = 0; i < odvList.size(); i++) {
                    Odv o = odvList.get(i);

                    // insert before the first entry with lower match quality, or equal quality and a later name
                    if (odv.getMatchQuality() > o.getMatchQuality() ||
                            ((odv.getMatchQuality() == o.getMatchQuality()) &&
                                    myCollator.compare(odv.getFullNameWithoutPlatform(), o.getFullNameWithoutPlatform()) < 0)) {
                        odvList.add(i, odv);
                        added = true;
                        break;
                    }
                }
            }

            // Appends when no later-ranked entry was found or when server order is kept.
            if (!added) {
                odvList.add(odv);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public OdvViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        OdvView ov = new OdvView(viewGroup.getContext(), R.layout.favorite_odv_view);

        // Converts the dimension resource to pixels, truncated to int, for the row's minimum
        // height.
        int heightInPixels = (int) viewGroup.getResources().getDimension(R.dimen.odv_suggest_list_item_height);
        ov.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

        ov.setMinimumHeight(heightInPixels);
        OdvViewHolder ovh = new OdvViewHolder(ov);
        return ovh;
    }

    @Override
    public void onBindViewHolder(OdvViewHolder odvViewHolder, int i) {
        odvViewHolder.ov.setOdv(odvList.get(i));

        // Set only when non-null, so with no listener a recycled view keeps whatever it had.
        if (onClicklistener != null) {
            odvViewHolder.ov.setOnClickListener(onClicklistener);
        }

        odvViewHolder.ov.setPadding(10, 10, 10, 10);
    }

    public void setViewOnClickListener(View.OnClickListener listener) {
        this.onClicklistener = listener;
    }

    @Override
    public int getItemCount() {
        return odvList.size();
    }

    public static class OdvViewHolder extends RecyclerView.ViewHolder {
        OdvView ov;

        OdvViewHolder(View itemView) {
            super(itemView);
            this.ov = (OdvView) itemView;
        }
    }

}
