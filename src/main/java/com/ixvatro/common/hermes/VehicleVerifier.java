/*
 * A daemon timer calls request every 20 s, the first time 20 s after start. Each tick appends the
 * current position to a trace of at most ten positions. Once the trace holds two, a copy of it is
 * sent as a journey request with this object as the listener. start and stop may be called
 * repeatedly. The timer field acts as the running flag, guarded by this object's lock and shared
 * with the timer thread and the response callback.
 */
package com.ixvatro.common.hermes;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.VehicleInfo;
import com.ixvatro.efa.json.FindJourneysRequestJSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Checks which vehicle the user rides: the recent positions of the user are matched against the
 * running journeys (FindJourneysRequestJSON), and the matched vehicles are handed to the listener.
 */
public class VehicleVerifier implements IHttpListener {

	public interface VehicleVerifierListener {
		void onVehicleFound(Map<String, VehicleInfo> feasibleLines);
	}

	private static final String LOG_TAG = "VehicleVerifier";
	private static final long REQUEST_INTERVAL = 20000;
	private static final int MAX_POSITIONS = 10;

	private final VehicleVerifierListener listener;
	private final List<Odv> positions = new ArrayList<Odv>();
	private Timer timer;

	public VehicleVerifier(VehicleVerifierListener listener) {
		this.listener = listener;
	}

	public synchronized void start() {
		if (timer != null)
			return;
		timer = new Timer(LOG_TAG, true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				request();
			}
		}, REQUEST_INTERVAL, REQUEST_INTERVAL);
	}

	public synchronized void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		positions.clear();
	}

	private void request() {
		Odv current = GlobalDataManager.getInstance().getCurrentOdv();
		List<Odv> trace;
		synchronized (this) {
			if (current != null && current.hasValidCoordinates()) {
				// Stores a copy, so later changes to the shared current position don't alter the
				// trace; the eleventh position drops the oldest.
				positions.add(current.copy());
				if (positions.size() > MAX_POSITIONS)
					positions.remove(0);
			}
			// The first tick with a valid position only records it; the second sends a two-point
			// trace.
			if (positions.size() < 2)
				return;
			// The snapshot is taken under the lock, so the request runs outside it while stop may
			// clear the list.
			trace = new ArrayList<Odv>(positions);
		}
		Log.d(LOG_TAG, "requesting journeys for " + trace.size() + " positions");
		new FindJourneysRequestJSON(this).request(trace);
	}

	@Override
	public void onAborted(HttpRequest request) {
		Log.d(LOG_TAG, "request aborted");
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		boolean running;
		synchronized (this) {
			running = timer != null;
		}
		// A response that arrives after stop is dropped.
		if (running)
			listener.onVehicleFound(((FindJourneysRequestJSON) request).getLines());
	}
}
