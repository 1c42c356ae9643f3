/*
 * Shows one trip event as a row of up to three optional sections: time, progress and detail. Each
 * section is looked up by resource name in the inflated layout and is drawn by its own helper
 * object. Construction picks the layout, from the default, an explicit ID or a layoutid XML
 * attribute, and builds a helper for each section found. setTripEvent then sizes the row from the
 * event's action, works out whether a single note shows inline, can tint the progress section with
 * a transport-mode color, and redraws. Helpers receive the click listener only in init, so the
 * listener must exist before init runs to reach them.
 */
package com.ixvatro.MdvCompanion.ui.tripevent;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixvatro.MdvCompanion.CompanionAppConfig;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.ui.views.tripevent.TripEventContentView;
import com.ixvatro.common.ui.views.tripevent.TripEventDetailView;
import com.ixvatro.common.ui.views.tripevent.TripEventProgressView;
import com.ixvatro.common.ui.views.tripevent.TripEventTimeView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.TripEvent;

import java.util.ArrayList;

public class CompanionTripEventView extends FrameLayout
{
    private LinearLayout timeGroupLayout;
    private LinearLayout progressGroupLayout;
    private LinearLayout mainContentLayout;
    /**
     * Root of the inflated layout; setTripEvent changes its minimum height for each event.
     */
    private View v;

    private TripEvent tripEvent;
    private boolean showNoteInline;

    private boolean expandChildEvents = false;

    /**
     * Each helper stays null when its section's layout ID cannot be resolved.
     */
    private TripEventDetailView tripEventDetailView;
    private TripEventProgressView tripEventProgressView;
    private TripEventTimeView tripEventTimeView;

    /**
     * Read only inside init, where it is passed to each helper that gets created.
     */
    private TripEventContentView.TripEventViewClickListener tripEventClickListener;

    public CompanionTripEventView(Context context)
    {
        super(context);
        init(R.layout.companion_trip_event_view);
    }

    public CompanionTripEventView(Context context, int layoutID)
    {
        super(context);
        init(layoutID);
    }

    public CompanionTripEventView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        int layoutID = getLayoutID(context, attrs);
        init(layoutID);
    }

    public CompanionTripEventView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        int layoutID = getLayoutID(context, attrs);
        init(layoutID);
    }

    /**
     * The listener is stored before init so that all three helpers are built with it.
     */
    public CompanionTripEventView(Context context, TripEventContentView.TripEventViewClickListener listener)
    {
        super(context);
        tripEventClickListener = listener;
        init(R.layout.companion_trip_event_view);
    }

    /**
     * Walks only the attributes actually set in XML and stops at the first layoutid match; a
     * missing or unset attribute returns the default layout. The TypedArray is recycled before
     * returning.
     */
    protected int getLayoutID(Context context, AttributeSet attrs)
    {
        int layoutID = R.layout.companion_trip_event_view;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TripEventView);
        int N = a.getIndexCount();
        for (int i = 0; i < N; ++i)
        {
            int attr = a.getIndex(i);
            if (attr == R.styleable.TripEventView_layoutid)
            {
                layoutID = a.getResourceId(attr, R.layout.companion_trip_event_view);
                break;
            }
        }

        a.recycle();
        return layoutID;
    }

    protected void init(int layoutId)
    {
        // Removing old children means a second init leaves only the newly inflated layout in
        // place.
        removeAllViews();
        String s = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(s);
        v = inflater.inflate(layoutId, null);
        this.addView(v);

        // getIdentifier returns 0 when no ID with that name exists. This makes each section
        // optional, so a custom layout may leave out any of the three groups.
        int resID = getResources().getIdentifier("time_group_layout", "id", getContext().getPackageName());
        if (resID > 0)
        {
            timeGroupLayout = (LinearLayout) findViewById(resID);

            // Each row gets its own time view of the configured class; the shared config instance
            // is used only if that class cannot be created.
            tripEventTimeView = AppConfig.getInstance().TripEvents_TimeDisplayType;
            try
            {
                tripEventTimeView = tripEventTimeView.getClass().newInstance();
            }
            catch (InstantiationException e)
            {
                e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
            tripEventTimeView.setClickListener(tripEventClickListener);
            tripEventTimeView.init(timeGroupLayout, getContext());
        }

        resID = getResources().getIdentifier("progress_group_layout", "id", getContext().getPackageName());
        if (resID > 0)
        {
            progressGroupLayout = (LinearLayout) findViewById(resID);

            tripEventProgressView = new TripEventProgressView();
            tripEventProgressView.setClickListener(tripEventClickListener);
            tripEventProgressView.init(progressGroupLayout, getContext());
        }

        resID = getResources().getIdentifier("main_group_layout", "id", getContext().getPackageName());
        if (resID > 0)
        {
            mainContentLayout = (LinearLayout) findViewById(resID);

            // A null configured class selects the default detail view; otherwise the configured
            // class must be a TripEventDetailView subtype with an accessible no-argument
            // constructor.
            if (AppConfig.getInstance().TripEvents_TripEventDetailViewClass == null)
            {
                tripEventDetailView = new TripEventDetailView();
            }
            else
            {
                try
                {
                    tripEventDetailView = (TripEventDetailView) AppConfig.getInstance().TripEvents_TripEventDetailViewClass.newInstance();
                }
                catch (InstantiationException e)
                {
                    e.printStackTrace();
                }
                catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }
            }

            tripEventDetailView.setClickListener(tripEventClickListener);
            tripEventDetailView.init(mainContentLayout, getContext());
        }
    }

    /**
     * Draws nothing until an event is set. Each section is drawn only when its layout was found,
     * which is also the only case in which its helper was created.
     */
    protected void refreshView()
    {
        if (tripEvent != null)
        {
            if (timeGroupLayout != null)
            {
                tripEventTimeView.displayContent(tripEvent);
            }

            if (progressGroupLayout != null)
            {
                tripEventProgressView.displayContent(tripEvent);
            }

            if (mainContentLayout != null)
            {
                tripEventDetailView.displayContent(tripEvent);
            }
        }
    }

    /**
     * The event must be non-null. Pass-through stops, and turn instructions other than
     * WALK_ARRIVE, get 30dp. EXIT_VEHICLE gets 45dp unless the next event is ENTER_VEHICLE. Every
     * other event gets 70dp. For example, an exit directly followed by boarding another vehicle
     * counts as a transfer and gets 70dp.
     */
    public void setTripEvent(TripEvent tripEvent)
    {
        if (tripEvent.getAction() != TripEvent.Action.PASS_THROUGH_STOP && tripEvent.getAction() != TripEvent.Action.PASS_THROUGH_STOP_START && tripEvent.getAction() != TripEvent.Action.PASS_THROUGH_STOP_END && (!tripEvent.isTurnInstruction() || tripEvent.getAction() == TripEvent.Action.WALK_ARRIVE))
        {
            if (tripEvent.getAction() == TripEvent.Action.EXIT_VEHICLE && (tripEvent.getSuccessor() == null || tripEvent.getSuccessor().getAction() != TripEvent.Action.ENTER_VEHICLE))
            {
                v.setMinimumHeight(UIHelper.convertDpToPixelAsInt(45.0f, this.getContext()));
            }
            else
            {
                v.setMinimumHeight(UIHelper.convertDpToPixelAsInt(70.0f, this.getContext()));
            }
        }
        else
        {
            v.setMinimumHeight(UIHelper.convertDpToPixelAsInt(30.0f, this.getContext()));
        }

        this.tripEvent = tripEvent;
        // Reset on every call. It becomes true only when filtering by the minimum alert priority
        // leaves exactly one note, that note has no links, and the config does not force the
        // more-information option.
        showNoteInline = false;
        ArrayList<Note> notes = Note.getNotes(this.tripEvent.getNotes(), Note.MINIMUM_ALERT_PRIORITY);
        if ((notes != null && notes.size() == 1))
        {
            Note note = notes.get(0);
            if (note.getLinks().size() == 0)
            {
                if (!AppConfig.getInstance().TripEvents_Always_Show_MoreInformation_Option)
                {
                    showNoteInline = true;
                }
            }
        }

        // Builds a color resource name from "mot" plus a mode value; for example, a mode of 5
        // looks up color mot5. EXIT_VEHICLE takes the mode of its predecessor, the ride just left.
        // Pass-through stops use their parent event's mode when there is one. WALK or
        // REACHED_DESTINATION right after an exit use the mode of the exit's predecessor. Every
        // other event uses its own mode. These branches assume the predecessors they read exist.
        if (CompanionAppConfig.getInstance().Companion_Progress_Use_Mot_Color)
        {
            if (progressGroupLayout != null)
            {
                int resId;

                if (tripEvent.getAction() == TripEvent.Action.EXIT_VEHICLE)
                {
                    resId = getResources().getIdentifier("mot" + tripEvent.getPredecessor().getMot(), "color", getContext().getPackageName());
                }
                else if (tripEvent.getAction() == TripEvent.Action.PASS_THROUGH_STOP || tripEvent.getAction() == TripEvent.Action.PASS_THROUGH_STOP_START || tripEvent.getAction() == TripEvent.Action.PASS_THROUGH_STOP_END)
                {
                    if (tripEvent.getParentEvent() != null)
                    {
                        resId = getResources().getIdentifier("mot" + tripEvent.getParentEvent().getMot(), "color", getContext().getPackageName());
                    }
                    else
                    {
                        resId = getResources().getIdentifier("mot" + tripEvent.getMot(), "color", getContext().getPackageName());
                    }
                }
                else if (tripEvent.getAction() == TripEvent.Action.WALK && tripEvent.getPredecessor() != null && tripEvent.getPredecessor().getAction() == TripEvent.Action.EXIT_VEHICLE)
                {
                    resId = getResources().getIdentifier("mot" + tripEvent.getPredecessor().getPredecessor().getMot(), "color", getContext().getPackageName());
                }
                else if (tripEvent.getAction() == TripEvent.Action.REACHED_DESTINATION && tripEvent.getPredecessor() != null && tripEvent.getPredecessor().getAction() == TripEvent.Action.EXIT_VEHICLE)
                {
                    resId = getResources().getIdentifier("mot" + tripEvent.getPredecessor().getPredecessor().getMot(), "color", getContext().getPackageName());
                }
                else
                {
                    resId = getResources().getIdentifier("mot" + tripEvent.getMot(), "color", getContext().getPackageName());
                }

                // When no color resource has the name, resId is 0 and the progress view keeps its
                // previous color.
                if (resId > 0)
                {
                    tripEventProgressView.setCorporatePaintColor(getResources().getColor(resId));
                }
            }
        }

        // Runs last, so the helpers draw with the new event and the color just set.
        refreshView();
    }

    public TripEvent getTripEvent()
    {
        return tripEvent;
    }

    /**
     * Only changes the detail helper's flag, so the change shows at the next redraw. Nothing
     * happens when the layout has no detail section.
     */
    public void setExpandChildEvents(boolean expandChildEvents)
    {
        if (tripEventDetailView != null)
        {
            tripEventDetailView.showingMotInstructions = expandChildEvents;
        }
    }

    /**
     * Only stores the listener. Helpers get it during init, so helpers that already exist keep the
     * listener they were given then.
     */
    public void setTripEventClickListener(TripEventContentView.TripEventViewClickListener tripEventClickListener)
    {
        this.tripEventClickListener = tripEventClickListener;
    }
}
