/*
 * Lets configuration supply its own rule for inserting a new departure into a stop's list.
 */
package com.ixvatro.MdvCompanion.adapters;

import com.ixvatro.efa.basic.Departure;

import java.util.List;

public abstract class SegmentedDepartureAdapterCustomizer {

    public abstract void filterDeparture(List<Departure> departureList, boolean useRealtime, Departure newDeparture);
}
