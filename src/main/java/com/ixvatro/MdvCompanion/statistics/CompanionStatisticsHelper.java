package com.ixvatro.MdvCompanion.statistics;

import com.ixvatro.efa.basic.Odv;

/**
 * Basic interface for statistics calculation
 */
public interface CompanionStatisticsHelper {

    /**
     * Track information about new trip calculation.
     * @param origin origin point
     * @param destination destination point
     * @param via via point
     * @param timeInMillis time for calculation in milliseconds
     */
    void trackTripCalculation(Odv origin, Odv destination, Odv via, long timeInMillis);

}
