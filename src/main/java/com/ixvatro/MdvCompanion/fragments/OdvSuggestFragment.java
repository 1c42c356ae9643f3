package com.ixvatro.MdvCompanion.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ixvatro.MdvCompanion.MdvActivity;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

/**
 * The stop search page as the 3.x pages use it: made with the usage "origin", "destination" or
 * "via", it reports the chosen point to its listener and keeps it under "OdvSuggestOrigin" /
 * "OdvSuggestDestination" (or "OdvSuggestCurrentLocationSelected" for the current position) for
 * the page that reads it when it comes back; a listener that does not bring its own page back
 * leaves the search through back. An action set with setAction takes the place of the
 * current-location button.
 */
public class OdvSuggestFragment extends OdvSuggestFragment2 {

    public interface OdvSuggestSelectedListener {
        void onOdvSuggestSelection(Odv selectedOdv, String usage);

        void onOdvSuggestClosedWithoutResult();

        void onOdvSuggestDwellTimeChanged(int dwellTimeMinutes);
    }

    private String usageName;
    private OdvSuggestSelectedListener listener;
    private int actionIcon;
    private Runnable action;
    private boolean selected;

    public OdvSuggestFragment() {
        super();
    }

    public OdvSuggestFragment(AppFragmentController appFragmentController, String usage) {
        super(appFragmentController, "via".equals(usage) ? OdvSuggestType.VIA
                : "destination".equals(usage) ? OdvSuggestType.DESTINATION : OdvSuggestType.ORIGIN);
        this.usageName = usage;
    }

    public void setListener(OdvSuggestSelectedListener listener) {
        this.listener = listener;
    }

    public void setAction(int drawableRes, Runnable action) {
        this.actionIcon = drawableRes;
        this.action = action;
    }

    public void setIsViaInput(boolean isViaInput) {
        if (isViaInput) {
            usage = OdvSuggestType.VIA;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View button = view.findViewById(R.id.current_location_button);
        if (action != null && button != null) {
            if (button instanceof ImageView) {
                ((ImageView) button).setImageResource(actionIcon);
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selected = true;
                    action.run();
                }
            });
        }
    }

    @Override
    protected void submitOdv(Odv odv, boolean isCurrentLocation) {
        if (listener == null) {
            super.submitOdv(odv, isCurrentLocation);
            return;
        }
        selected = true;
        if (!odv.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
            ProfileManager.getInstance(getActivity()).updateLastOdv(odv);
        }
        if (isCurrentLocation) {
            GlobalDataManager.getInstance().saveGlobalValue("OdvSuggestCurrentLocationSelected", true);
        }
        else if (usage == OdvSuggestType.ORIGIN) {
            GlobalDataManager.getInstance().saveGlobalValue("OdvSuggestOrigin", odv);
        }
        else if (usage == OdvSuggestType.DESTINATION) {
            GlobalDataManager.getInstance().saveGlobalValue("OdvSuggestDestination", odv);
        }
        hideProgressDialog();
        closeSoftKeyboard();
        listener.onOdvSuggestSelection(odv, usageName);
        // A listener that does not bring its page back leaves this page through back.
        if (isCurrentPage()) {
            getActivity().onBackPressed();
        }
    }

    private boolean isCurrentPage() {
        return getActivity() instanceof MdvActivity && ((MdvActivity) getActivity()).getCurrentFragment() == this;
    }

    @Override
    public void setDwellTime(int dwellTime) {
        super.setDwellTime(dwellTime);
        if (listener != null && isAdded()) {
            listener.onOdvSuggestDwellTimeChanged(dwellTime);
        }
    }

    @Override
    public boolean onBackClick() {
        boolean handled = super.onBackClick();
        if (!selected && listener != null) {
            listener.onOdvSuggestClosedWithoutResult();
            return handled || !isCurrentPage();
        }
        return handled;
    }
}
