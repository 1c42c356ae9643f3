package com.ixvatro.common.hermes;

import com.ixvatro.efa.basic.Trip;

/**
 * The channel from the Hermes state machine back to its controller.
 */
public interface HermesCallback {

	void onResult(HermesListener.MessageHeaders msg, Object... data);

	Trip findPossibleEarlierTrip();

	void requestLocationUpdatesInterval(int updateInterval);

	void gotoSleep(long sleep, boolean informListeners);

	void scheduleRunnable(long executionTimeStamp, Runnable runnable);
}
