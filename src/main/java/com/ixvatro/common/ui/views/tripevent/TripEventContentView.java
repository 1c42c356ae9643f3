/*
 * Base for views that fill a supplied LinearLayout with one trip event's content. Callers call
 * init with the target layout and context, optionally setClickListener, then displayContent, and
 * subclasses read the shared context and layout fields. The helpers classify an event by its own
 * action and that of its predecessor or successor. getNavigationIcon picks a bitmap from indoor
 * attributes, level changes and the action name.
 */
package com.ixvatro.common.ui.views.tripevent;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.LinearLayout;

import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.TripEvent;

/**
 * This is a basic implementation of a ContentView. To add custom content,
 * create a new class that extends this class and implement the abstract displayContent method.
 */
public abstract class TripEventContentView
{
    /**
     * Null until setClickListener stores one.
     */
    protected TripEventViewClickListener clickListener;
    /**
     * Set by init; getNavigationIcon needs it for bitmap lookup, so init must run before that.
     */
    protected Context context;
    private LinearLayout iconLayout;
    private LinearLayout contentLayout;

    protected LinearLayout layout;

    /**
     * Listener that gets notified when a button on the event-detail view was clicked.
     */
    public interface TripEventViewClickListener
    {
        public void eventDetailClicked(TripEvent event);
        public void motInstructionsClicked(TripEvent event);
        public void progressViewClicked(TripEvent event);
    }

    /**
     * Only stores references and adds nothing to the layout, leaving that to displayContent.
     */
    public void init(LinearLayout layout, Context context)
    {
        this.context = context;
        this.layout = layout;
    }

    /**
     * Displays the TripEvent information in its layout. Implement this method completely custom, data displayed
     * here will only be wrapped in the given layout (incoming layout param in init() method) that is the destination for this.
     *
     * @param tripEvent - incoming TripEvent
     */
    public abstract void displayContent(TripEvent tripEvent);

    /*
        ----------------------------------------------------------------------------------------------------------------
        helper functions
        ----------------------------------------------------------------------------------------------------------------
     */

    public boolean isFirstEvent(TripEvent tripEvent)
    {
        // True whenever the predecessor is a STARTING_AT event, whatever this event's own action.
        // An event with no predecessor is not counted as first.
        if (tripEvent.getPredecessor() != null)
        {
            if (tripEvent.getPredecessor().getAction() == TripEvent.Action.STARTING_AT)
            {
                return true;
            }
        }

        return false;
    }

    public boolean isInterchangeWalk(TripEvent tripEvent)
    {
        if (tripEvent.getPredecessor() != null)
        {
            // Needs all three: EXIT_VEHICLE before, WALK here and ENTER_VEHICLE after. A walk
            // followed by anything but boarding is not an interchange.
            if ((tripEvent.getPredecessor().getAction() == TripEvent.Action.EXIT_VEHICLE) && (tripEvent.getAction() == TripEvent.Action.WALK)
                    && (tripEvent.getSuccessor() != null)
                    && (tripEvent.getSuccessor().getAction() == TripEvent.Action.ENTER_VEHICLE))
            {
                return true;
            }
        }

        return false;
    }

    public boolean isWalkAfterWalk(TripEvent tripEvent)
    {
        if (tripEvent.getPredecessor() != null)
        {
            if (tripEvent.getPredecessor().getAction() == TripEvent.Action.WALK && tripEvent.getAction() == TripEvent.Action.WALK)
            {
                return true;
            }
        }

        return false;
    }

    public boolean isWalkAfterPT(TripEvent tripEvent)
    {
        if (tripEvent.getPredecessor() != null)
        {
            // Unlike isInterchangeWalk, the successor is not checked, so this is also true for a
            // final walk after alighting.
            if (tripEvent.getPredecessor().getAction() == TripEvent.Action.EXIT_VEHICLE && tripEvent.getAction() == TripEvent.Action.WALK)
            {
                return true;
            }
        }

        return false;
    }

    public boolean isPTBeforeReachDestination(TripEvent tripEvent)
    {
        if (tripEvent.getPredecessor() != null)
        {
            // The destination is reached straight off a vehicle with no closing walk;
            // isWalkBeforeReachDestination covers the walking case.
            if (tripEvent.getPredecessor().getAction() == TripEvent.Action.EXIT_VEHICLE && tripEvent.getAction() == TripEvent.Action.REACHED_DESTINATION)
            {
                return true;
            }
        }

        return false;
    }

    public boolean isWalkBeforeReachDestination(TripEvent tripEvent)
    {
        if (tripEvent.getPredecessor() != null)
        {
            if (tripEvent.getPredecessor().getAction() == TripEvent.Action.WALK && tripEvent.getAction() == TripEvent.Action.REACHED_DESTINATION)
            {
                return true;
            }
        }

        return false;
    }

    public boolean isExitVehicleBeforePT(TripEvent tripEvent)
    {
        if (tripEvent.getSuccessor() != null)
        {
            // Looks forward instead of back: true for an alighting immediately followed by
            // boarding, with no walk in between.
            if (tripEvent.getSuccessor().getAction() == TripEvent.Action.ENTER_VEHICLE && tripEvent.getAction() == TripEvent.Action.EXIT_VEHICLE)
            {
                return true;
            }
        }
        return false;
    }


    public void setClickListener(TripEventViewClickListener listener)
    {
        this.clickListener = listener;
    }

    protected Bitmap getNavigationIcon(TripEvent event)
    {
        Bitmap bitmap = null;
        if (event == null)
            return null;
        // Indoor transitions come first. An unknown type, or a known type with no successor to
        // compare levels against, falls through to the action-based icon.
        String type = event.getAttributes().get("INDOOR_TYPE");
        if (type != null)
        {
            if (type.equals("ESCALATOR"))
            {
                // get the next event
                if (event.getSuccessor() != null)
                {
                    int newLevel = event.getSuccessor().getLocation().getLevel();
                    // Only a strictly lower successor level counts as down, so equal levels show
                    // the up icon: level 2 to 0 gives escalator_down, and level 1 to 1 gives
                    // escalator_up.
                    if (newLevel < event.getLocation().getLevel())
                    {
                        bitmap = ImageHelper.getBitmap(context, "escalator_down");
                    }
                    else
                    {
                        bitmap = ImageHelper.getBitmap(context, "escalator_up");
                    }

                    return bitmap;
                }
            }
            else if (type.equals("LIFT") || type.equals("ELEVATOR"))
            {
                // get the next event
                if (event.getSuccessor() != null)
                {
                    int newLevel = event.getSuccessor().getLocation().getLevel();
                    // Same level rule as escalators: a lower next level picks lift_down, otherwise
                    // lift_up.
                    if (newLevel < event.getLocation().getLevel())
                    {
                        bitmap = ImageHelper.getBitmap(context, "lift_down");
                    }
                    else
                    {
                        bitmap = ImageHelper.getBitmap(context, "lift_up");
                    }

                    return bitmap;
                }
            }
            else if (type.equals("STAIRS"))
            {
                // get the next event
                if (event.getSuccessor() != null)
                {
                    int newLevel = event.getSuccessor().getLocation().getLevel();
                    if (newLevel < event.getLocation().getLevel())
                    {
                        bitmap = ImageHelper.getBitmap(context, "stairs_down");
                    }
                    else
                    {
                        bitmap = ImageHelper.getBitmap(context, "stairs_up");
                    }

                    return bitmap;
                }
            }
        }

        // The resource name is direction_ plus the lowercased action name, so a name WALK gives
        // direction_walk.
        bitmap = ImageHelper.getBitmap(context, "direction_" + event.getActionName().toLowerCase());
        // When no such bitmap exists, only the exact names ENTER and LEAVE get fallbacks; any
        // other name returns null.
        if (bitmap == null)
        {
            if (event.getActionName().equals("ENTER"))
            {
                bitmap = ImageHelper.getBitmap(context, "enter_vehicle");
            }
            else if (event.getActionName().equals("LEAVE"))
            {
                bitmap = ImageHelper.getBitmap(context, "exit_vehicle");
            }
        }
        return bitmap;
    }
}
