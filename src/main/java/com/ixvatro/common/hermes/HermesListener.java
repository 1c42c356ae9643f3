/*
 * Defines the one callback through which listeners are told about events. A header from the nested
 * enum names what happened, and a variable-length array of untyped objects carries whatever data
 * goes with it. Implementations decide how to handle each header and must cast the payload
 * themselves.
 */
package com.ixvatro.common.hermes;

public interface HermesListener {

    static enum MessageHeaders {
        BLANK,
        APPROACHING_TRIP_EVENT_DISTANCE,
        APPROACHING_TRIP_EVENT_TIME,
        BEST_TRIP_CHOSEN,
        CURRENT_CALCULATED,
        DESTINATION_REACHED,
        DESTINATION_WILL_BE_REACHED_SOON,
        DISTANCES_OF_TRIPEVENTS_TO_CURRENT_LOCATION_CALCULATED,
        EARLIER_TRIP_POSSIBLE,
        GPS_NOT_ENABLED,
        LOW_BATTERY,
        NEW_TRIP_SELECTED,
        NEW_TRIPS_CALCULATED,
        NEW_VEHICLE_INFO,
        NO_CURRENT_POSITION,
        ORIGIN_OF_TRIP_TOO_FAR_AWAY,
        PAST_TRIP,
        POWER_SAVE_MODE_OFF,
        POWER_SAVE_MODE_ON,
        SPEED_UP,
        STATUS_AHEAD_OF_ROUTE,
        STATUS_DELAYED,
        STATUS_HAS_MISSED_VEHICLE,
        STATUS_NOT_REACHABLE,
        STATUS_OFF_TRACK,
        STATUS_ON_TRACK_AGAIN,
        STATUS_TOO_EARLY,
        @Deprecated
        TED_CALCULATED,
        @Deprecated
        TET_CALCULATED,
        TURNED_OFF,
        TURNED_ON,
        CLOSEST_POINT_ON_ROUTE_CALCULATED,
        CURRENT_POSITION_UPDATE,
        TRIP_NOT_FEASIBLE_ANYMORE,
        REALTIME_UPDATE
    }

    /**
     * Nothing here sets the payload's length or element types, so each receiver must check them
     * before casting.
     */
    void onSomethingHappened(MessageHeaders msgHeader, Object ... payload);
}
