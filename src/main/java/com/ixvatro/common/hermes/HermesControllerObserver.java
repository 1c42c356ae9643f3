package com.ixvatro.common.hermes;

import com.ixvatro.common.hermes.ui.views.HermesBasicView;
import com.ixvatro.efa.basic.Odv;

/**
 * Callbacks that the Hermes views use to ask the controller for route recalculation, view switches
 * and trip-event navigation.
 */
public interface HermesControllerObserver {
    /**
     * The user wants to recalculate the route from his / her current position
     * (this is the preferred choise if the user was dropped off a wrong vehicle)
     */
    void onRecalculateFromCurrentPosition();

    /**
     * The user wants to recalculate the route from a specific vehicle
     *
     * @param partialTripIndex the user is currently boarding
     */
    void onRecalculateFromVehicle(int partialTripIndex);

    /**
     * @return the estimated finish time of the previous trip event.
     */
    long getEstimatedPreviousEventFinishTime();

    /**
     * Switch view mode
     *
     * @param targetViewMode the view mode to switch to
     */
    void switchToViewMode(HermesBasicView.HermesViewMode targetViewMode);

    /**
     * informUser tells the receiver whether the user should be told about the jump.
     */
    void onJumpToPreviousTripEvent(boolean informUser);

    void onJumpToNextTripEvent(boolean informUser);

    /**
     * Gets the position where the wrong line was noticed.
     */
    public void onUserEnteredWrongLine(Odv currentLocation);

    /**
     * checkedForShow carries the state of the abort dialog's check option.
     */
    public void onUserAbortsNavigation(boolean checkedForShow);
}
