package com.ixvatro.efa.content;

/**
 * Thrown when a trip-based calculation (such as the time for earlier trips) finds no usable trip.
 */
public class TripCalculationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TripCalculationException(String message) {
		super(message);
	}
}
