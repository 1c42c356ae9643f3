/*
 * Wraps route steps for the navigation layer, adding per-step display, speech, progress and
 * notification flags. The static factory flattens a list of steps and their child steps into one
 * numbered list. It nests pass-through stops under the following vehicle exit and turn
 * instructions under the following walk or cycling arrival. It also shortens place names by a
 * shared leading word, marks which steps are spoken, and finally drops step kinds it has no use
 * for. The remaining members are mostly plain accessors for state tracked while a trip runs.
 */
package com.ixvatro.common.hermes;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.basic.TripEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HermesTripEvent {

    /**
     * The approached, current and informedAbout* flags are package-private, so same-package code
     * may set them directly as well as through the setters.
     */
    boolean approached;
    private boolean audible;
    /**
     * Nested steps in route order; generateFromTripEvents also leaves them in its flat result
     * list.
     */
    private List<HermesTripEvent> childs;
    boolean current;
    private double distanceFromCurrentPosition;
    /**
     * Decimal string of the 1-based position the step had when the flat list was first built.
     */
    private String identifier;
    boolean informedAboutDelay;
    boolean informedAboutMissedVehicle;
    boolean informedAboutNotFeasibleTrip;
    boolean informedAboutNotReachable;
    boolean informedAboutSpeedUp;
    boolean informedAboutTooEarly;
    private HermesTripEvent parent;
    private boolean routeChecked;
    private TripEvent tripEvent;
    private boolean visible;

    /**
     * Returns the first word shared by all given names, or an empty string if there is none.
     */
    protected static String commonPrefix(List<String> strings) {

        String longestCommonPrefix = "";

        // Fewer than two names give an empty result. The first name is trimmed and split on single
        // spaces to pick the candidate word. Then every name, the first included, is split
        // untrimmed and must start with that word. Example: ["Main Street", "Main Square"] gives
        // "Main", while ["Main Street", " Main Square"] gives "" because the leading space makes
        // the first token empty.
        if (strings != null && strings.size()>=2) {

            String[] p = strings.get(0).trim().split(" ");
            if (p.length >= 1)
                longestCommonPrefix = p[0];
            else
                return longestCommonPrefix;

            for (String str : strings) {
                p = str.split(" ");
                 // A name made only of spaces splits into an empty array, which also counts as no
                 // shared word.
                 if (p.length < 1) {
                    return "";
                 }
                if (!p[0].trim().equals(longestCommonPrefix.trim())) {
                    return "";
                }
            }
      }


        return longestCommonPrefix;
    }

    /**
     * Works in passes over one flat list: numbering and visibility, nesting, shared-prefix
     * stripping, audibility, then removal of unused kinds. Removal runs last, so identifiers are
     * already assigned and removed steps leave gaps in the numbering.
     */
    public static List<HermesTripEvent> generateFromTripEvents(List<TripEvent> tripEvents) {

        List<HermesTripEvent> retVal = new ArrayList<HermesTripEvent>();

        // One counter covers parents and children alike: a step with two children gets 1, its
        // children 2 and 3, and the next top-level step 4.
        int    identifier = 0;
        for (TripEvent tripEvent : tripEvents) {
            identifier++;
            HermesTripEvent hermesTripEvent = new HermesTripEvent(tripEvent);
            // Top-level steps are visible unless they are a walk or cycling leg; child steps are
            // visible only when they are a walk arrival.
            hermesTripEvent.setVisible(true);
            if (hermesTripEvent.getTripEvent().getAction().equals(TripEvent.Action.WALK) || hermesTripEvent.getTripEvent().getAction().equals(TripEvent.Action.CYCLING)) {
                hermesTripEvent.setVisible(false);
            }
            hermesTripEvent.setIdentifier(String.valueOf(identifier));
            retVal.add(hermesTripEvent);

            for (TripEvent child : tripEvent.getChildEvents()) {
                identifier++;
                HermesTripEvent hermesChildEvent = new HermesTripEvent(child);
                hermesChildEvent.setVisible(child.getAction().equals(TripEvent.Action.WALK_ARRIVE));

                hermesChildEvent.setIdentifier(String.valueOf(identifier));
                retVal.add(hermesChildEvent);
            }
        }

        //--- add pass-through stops as children to vehicle exit, turn instructions to walk/cycling arrive
        for (int i = 0; i < retVal.size(); i++) {
            HermesTripEvent tripEvent = retVal.get(i);
            TripEvent.Action action = tripEvent.getTripEvent().getAction();
            // Walking backwards from an exit, each directly preceding pass-through stop becomes
            // its child. Inserting at the front keeps route order, so for enter, stop A, stop B,
            // exit, the exit ends with children [A, B]. The nested steps stay in the flat list as
            // well.
            if (action.equals(TripEvent.Action.EXIT_VEHICLE)) {
                int j = i-1;
                HermesTripEvent t = retVal.get(j);
                while (t.getTripEvent().getAction().equals(TripEvent.Action.PASS_THROUGH_STOP)) {
                    t.setParent(tripEvent);
                    tripEvent.addChild(t, true);
                    j--;
                    t = retVal.get(j);
                }

            } else if (action.equals(TripEvent.Action.WALK_ARRIVE) || action.equals(TripEvent.Action.CYCLING_ARRIVE)) {
                // Same backward walk for walk and cycling arrivals, collecting the turn
                // instructions that lead up to them.
                int j = i-1;
                HermesTripEvent t = retVal.get(j);
                while (t.getTripEvent().isTurnInstruction()) {
                    t.setParent(tripEvent);
                    tripEvent.addChild(t, true);
                    j--;
                    t = retVal.get(j);
                }
            }
        }
        //---------------------------------------------


        List<String> odvNames = new ArrayList<String>();
        // Only steps with a named location take part in the shared-prefix check.
        for (HermesTripEvent hermesTripEvent : retVal) {
            if (hermesTripEvent.getTripEvent().getLocation() != null && hermesTripEvent.getTripEvent().getLocation().getName() != null) {
                odvNames.add(hermesTripEvent.getTripEvent().getLocation().getName());
            }
        }

        String commonPrefix = "";

        // A failure here is logged and leaves the prefix empty, so no names are shortened.
        try {
            commonPrefix = commonPrefix(odvNames);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("HermesTripEvent", e.getLocalizedMessage());
        }

        // Strips the shared first word and the spaces after it from location names and towards
        // texts that start with it. For example, "Main Street" and "Main Square" become "Street"
        // and "Square". The new text is written back through the setters of the wrapped step and
        // its location.
        if (commonPrefix!=null && commonPrefix.length()>0) {

            for (HermesTripEvent hermesTripEvent : retVal) {
                try {
                    if (hermesTripEvent.getTripEvent().getLocation()!=null &&
                            hermesTripEvent.getTripEvent().getLocation().getName()!=null &&
                            hermesTripEvent.getTripEvent().getLocation().getName().startsWith(commonPrefix))
                            hermesTripEvent.getTripEvent().getLocation().setName( hermesTripEvent.getTripEvent().getLocation().getName().substring(commonPrefix.length()).trim() );

                    // Towards texts are checked against the same prefix, even though that prefix
                    // was taken from location names only.
                    if (hermesTripEvent.getTripEvent().getTowardsText()!=null &&
                            hermesTripEvent.getTripEvent().getTowardsText().startsWith(commonPrefix))
                            hermesTripEvent.getTripEvent().setTowardsText( hermesTripEvent.getTripEvent().getTowardsText().substring(commonPrefix.length()).trim() );
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("HermesTripEvent", e.getLocalizedMessage());
                }
            }
        }


        // Steps of these kinds are marked silent; every other kind is marked audible.
        List<TripEvent.Action> nonAudibleAction = new ArrayList<TripEvent.Action>();

        nonAudibleAction.add(TripEvent.Action.PASS_THROUGH_STOP);
        nonAudibleAction.add(TripEvent.Action.STARTING_AT);
        nonAudibleAction.add(TripEvent.Action.WALK);
        nonAudibleAction.add(TripEvent.Action.CYCLING);
        nonAudibleAction.add(TripEvent.Action.WALK_ARRIVE);
        nonAudibleAction.add(TripEvent.Action.CYCLING_ARRIVE);
        nonAudibleAction.add(TripEvent.Action.REACHED_DESTINATION);


        for (HermesTripEvent hermesTripEvent : retVal) {
            if (nonAudibleAction.contains(hermesTripEvent.getTripEvent().getAction())) {
                hermesTripEvent.setAudible(false);
            } else {
                hermesTripEvent.setAudible(true);
            }
        }


        // Steps of these kinds are dropped from the result entirely; the iterator's remove is used
        // because the list is edited while it is walked.
        List<TripEvent.Action> unusedActions = new ArrayList<TripEvent.Action>();
        unusedActions.add(TripEvent.Action.CONNECTION_INFO_97);
        unusedActions.add(TripEvent.Action.CONNECTION_INFO_98);
        unusedActions.add(TripEvent.Action.NO_ACTION);
        unusedActions.add(TripEvent.Action.PLAIN_TEXT);

        Iterator<HermesTripEvent> iter = retVal.iterator();
        while (iter.hasNext()) {
            HermesTripEvent evt = iter.next();
            if (unusedActions.contains(evt.getTripEvent().getAction())) {
                iter.remove();
            }
        }

        return retVal;
    }

    /**
     * Starts with an empty child list so addChild can insert without a null check.
     */
    public HermesTripEvent(TripEvent tripEvent) {
        this.tripEvent = tripEvent;
        this.setChilds(new ArrayList<HermesTripEvent>(0));
    }

    /**
     * Insertion at index 0 lets the backward walk in generateFromTripEvents add children in
     * reverse and still end in route order.
     */
    private void addChild(HermesTripEvent child, boolean atFront) {
        if (atFront)
            this.getChilds().add(0, child);
        else
            this.getChilds().add(child);
    }

    /**
     * Vehicle exits use their own text, looked up through I18n as "TripAction.<action
     * name>_HERMES"; all other kinds use the wrapped step's text.
     */
    public String getActionText() {

        if (tripEvent.getAction().equals(TripEvent.Action.EXIT_VEHICLE))
            return  I18n.get("TripAction." + getTripEvent().getActionName() + "_HERMES");
        else
            return tripEvent.getActionText();
    }

    public List<HermesTripEvent> getChilds() {
        return childs;
    }

    public double getDistanceFromCurrentPosition() {
        return distanceFromCurrentPosition;
    }

    public String getIdentifier() {
        return identifier;
    }

    public HermesTripEvent getParent() {
        return parent;
    }

    public TripEvent getTripEvent() {
        return tripEvent;
    }

    public boolean isApproached() {
        return approached;
    }

    public boolean isAudible() {
        return audible;
    }

    public boolean isCurrent() {
        return current;
    }

    public boolean isInformedAboutDelay() {
        return informedAboutDelay;
    }

    public boolean isInformedAboutMissedVehicle() {
        return informedAboutMissedVehicle;
    }

    public boolean isInformedAboutNotFeasibleTrip() {
        return informedAboutNotFeasibleTrip;
    }

    public boolean isInformedAboutNotReachable() {
        return informedAboutNotReachable;
    }

    /**
     * Are we already informed about speeding up?
     */
    public boolean isInformedAboutSpeedUp() {
        return informedAboutSpeedUp;
    }

    public boolean isInformedAboutTooEarly() {
        return informedAboutTooEarly;
    }

    public boolean isRouteChecked() {
        return routeChecked;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setApproached(boolean approached) {
        this.approached = approached;
    }

    public void setAudible(boolean audible) {
        this.audible = audible;
    }

    public void setChilds(List<HermesTripEvent> childs) {
        this.childs = childs;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    public void setDistanceFromCurrentPosition(double distanceFromCurrentPosition) {
        this.distanceFromCurrentPosition = distanceFromCurrentPosition;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Delay?.
     *
     * @param informedAboutDelay
     */
    public void setInformedAboutDelay(boolean informedAboutDelay) {
        this.informedAboutDelay = informedAboutDelay;
    }

    public void setInformedAboutMissedVehicle(boolean informedAboutMissedVehicle) {
        this.informedAboutMissedVehicle = informedAboutMissedVehicle;
    }

    public void setInformedAboutNotFeasibleTrip(boolean informedAboutNotFeasibleTrip) {
        this.informedAboutNotFeasibleTrip = informedAboutNotFeasibleTrip;
    }

    public void setInformedAboutNotReachable(boolean informedAboutNotReachable) {
        this.informedAboutNotReachable = informedAboutNotReachable;
    }

    /**
     * Speed up?
     *
     * @param informedAboutSpeedUp
     */
    public void setInformedAboutSpeedUp(boolean informedAboutSpeedUp) {
        this.informedAboutSpeedUp = informedAboutSpeedUp;
    }

    /**
     * Too early?
     *
     * @param informedAboutTooEarly
     */
    public void setInformedAboutTooEarly(boolean informedAboutTooEarly) {
        this.informedAboutTooEarly = informedAboutTooEarly;
    }

    public void setParent(HermesTripEvent parent) {
        this.parent = parent;
    }

    public void setRouteChecked(boolean routeChecked) {
        this.routeChecked = routeChecked;
    }

    public void setTripEvent(TripEvent tripEvent) {
        this.tripEvent = tripEvent;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Shows the identifier, a space, then the wrapped step's short form.
     */
    @Override public String toString() {
      return identifier + " " + this.tripEvent.toShortString();
    }


}
