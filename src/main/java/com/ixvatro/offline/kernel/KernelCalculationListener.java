package com.ixvatro.offline.kernel;

import java.util.ArrayList;

/**
 * Receives the results of an offline calculation, identified by its calculation id.
 */
public interface KernelCalculationListener {

	void onResultUpdated(int calculationID, ArrayList result);

	/**
	 * result is null when nothing could be calculated (no data, unknown stop, date outside the
	 * data).
	 */
	void onCalculationFinished(int calculationID, ArrayList result);

	void onIterationResult(int calculationID, ArrayList result);
}
