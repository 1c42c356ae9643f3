package com.ixvatro.common.util;

import java.util.ArrayDeque;

/**
 * The average of the last N values added.
 */
public class RunningAverage {
	private final int window;
	private final ArrayDeque<Double> values = new ArrayDeque<Double>();
	private double sum = 0;

	public RunningAverage(int window) {
		this.window = window;
	}

	public synchronized void addValue(double value) {
		values.addLast(value);
		sum += value;
		if (values.size() > window) {
			sum -= values.pollFirst();
		}
	}

	/** The average, 0 while no value has been added. */
	public synchronized double get() {
		return values.isEmpty() ? 0 : sum / values.size();
	}

	public synchronized void reset() {
		values.clear();
		sum = 0;
	}
}
