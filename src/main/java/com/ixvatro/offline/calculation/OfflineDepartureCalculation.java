package com.ixvatro.offline.calculation;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.offline.data.DataManager;
import com.ixvatro.offline.data.FirstDepartures;
import com.ixvatro.offline.data.JourneyPatternTime;
import com.ixvatro.offline.data.Stop;
import com.ixvatro.offline.kernel.KernelCalculationListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;

/**
 * Calculates the departures of a stop from the offline data, from the departure time on to the
 * end of its day, ordered by time. The result goes to the listener's onCalculationFinished as a
 * list of FirstDepartures.Departure.
 */
public class OfflineDepartureCalculation implements Runnable {

	private static int lastCalculationID = 0;

	private final int calculationID;
	private final int stopID;
	private final KernelCalculationListener listener;
	private long departureTime = -1;

	/**
	 * Only a stop of the offline data (a stop Odv with a numeric id) can be calculated; any other
	 * point raises IllegalArgumentException.
	 */
	public OfflineDepartureCalculation(Odv odv, KernelCalculationListener listener) {
		if (!Odv.TYPE_ODV_STOP.equals(odv.getType()))
			throw new IllegalArgumentException("Offline departures are calculated for stops only");

		this.stopID = Integer.parseInt(odv.getID());
		this.listener = listener;
		this.calculationID = ++lastCalculationID;
	}

	/**
	 * Milliseconds of the device's clock (the data's times are read in its time zone); -1 means now.
	 */
	public void setDepartureTime(long departureTime) {
		this.departureTime = departureTime;
	}

	public void start() {
		new Thread(this).start();
	}

	public void run() {
		ArrayList<FirstDepartures.Departure> result = null;

		try {
			result = calculate();
		} catch (Exception e) {
			e.printStackTrace();
		}

		listener.onCalculationFinished(calculationID, result);
	}

	/**
	 * Waits for a data load running on DataManager, and returns null when the data is not loaded
	 * or the stop is unknown.
	 */
	private ArrayList<FirstDepartures.Departure> calculate() throws Exception {
		DataManager dm = DataManager.getInstance();

		synchronized (dm) {
			Stop stop = dm.getStop(stopID);

			if (!dm.isReadyForUse() || (stop == null))
				return null;

			long time = (departureTime == -1) ? System.currentTimeMillis() : departureTime;
			// the data's times are local times, which DataManager counts as UTC; each is converted
			// with the offset valid at that time (a daylight-saving day has two)
			TimeZone zone = TimeZone.getDefault();
			int date = dm.getDate(time + zone.getOffset(time));
			long midnight = dm.getMillis(date, 0);
			short[] serviceRestrictionIDs = dm.getServiceRestrictionIdsForDate(date);
			ArrayList<FirstDepartures.Departure> result = new ArrayList<FirstDepartures.Departure>();

			for (short lineID : stop.servingLines) {
				for (Integer fdID : dm.getFirstDeparturesIDs(serviceRestrictionIDs, lineID)) {
					FirstDepartures fd = dm.getFirstDeparture(fdID);

					for (int run = 0; run < fd.startMinutes.length; run++) {
						JourneyPatternTime jpt = dm.getJourneyPatternTime(fd.journeyPatternIDs[run]);

						// The last stop of a pattern is where the run ends, not a departure.
						for (int i = 0; i < jpt.stopIDs.length - 1; i++) {
							long local = midnight + (fd.startMinutes[run] + jpt.minutes[i]) * 60000L;
							long departure = local - zone.getOffset(local - zone.getRawOffset());

							if ((jpt.stopIDs[i] == stopID) && (departure >= time))
								result.add(new FirstDepartures.Departure(stopID, departure, dm.getDirection(jpt.directionID).text, lineID, fd.id, (short) run));
						}
					}
				}
			}

			Collections.sort(result, new Comparator<FirstDepartures.Departure>() {
				public int compare(FirstDepartures.Departure a, FirstDepartures.Departure b) {
					return Long.compare(a.departureTime, b.departureTime);
				}
			});

			return result;
		}
	}
}
