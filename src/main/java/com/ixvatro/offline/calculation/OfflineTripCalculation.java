package com.ixvatro.offline.calculation;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.offline.data.DataManager;
import com.ixvatro.offline.data.FirstDepartures;
import com.ixvatro.offline.data.JourneyPatternTime;
import com.ixvatro.offline.data.LineConnection;
import com.ixvatro.offline.data.Stop;
import com.ixvatro.offline.kernel.KernelCalculationListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.PriorityQueue;
import java.util.TimeZone;

/**
 * Calculates the trip between two stops of the offline data that arrives first, leaving the
 * origin at or after the departure time on that day. Lines are changed only where the line
 * connections allow it, after their interchange time. The result goes to the listener's
 * onCalculationFinished as the trip's list of Leg, or null when no trip exists.
 */
public class OfflineTripCalculation implements Runnable {

	private static int lastCalculationID = 0;

	private final int calculationID;
	private final int originStopID;
	private final int destinationStopID;
	private final KernelCalculationListener listener;
	private long departureTime = -1;

	/**
	 * A ride on one run from the departure's stop to arrivalStopID.
	 */
	public static class Leg {
		public FirstDepartures.Departure departure;
		public int arrivalStopID;
		public long arrivalTime;
	}

	// reached stopID by lineID (-1 at the origin) at time; leg and previous lead back to the origin
	private static class Label {
		int stopID;
		short lineID;
		long time;
		Leg leg;
		Label previous;
	}

	/**
	 * Both points must be stops of the offline data; any other point raises
	 * IllegalArgumentException.
	 */
	public OfflineTripCalculation(Odv origin, Odv destination, KernelCalculationListener listener) {
		if (!Odv.TYPE_ODV_STOP.equals(origin.getType()) || !Odv.TYPE_ODV_STOP.equals(destination.getType()))
			throw new IllegalArgumentException("Offline trips are calculated between stops only");

		this.originStopID = Integer.parseInt(origin.getID());
		this.destinationStopID = Integer.parseInt(destination.getID());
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
		ArrayList<Leg> result = null;

		try {
			result = calculate();
		} catch (Exception e) {
			e.printStackTrace();
		}

		listener.onCalculationFinished(calculationID, result);
	}

	private ArrayList<Leg> calculate() throws Exception {
		DataManager dm = DataManager.getInstance();

		synchronized (dm) {
			if (!dm.isReadyForUse() || (dm.getStop(originStopID) == null) || (dm.getStop(destinationStopID) == null))
				return null;

			long time = (departureTime == -1) ? System.currentTimeMillis() : departureTime;
			// the data's times are local times, which DataManager counts as UTC
			long offset = TimeZone.getDefault().getOffset(time);
			int date = dm.getDate(time + offset);
			long midnight = dm.getMillis(date, 0) - offset;
			short[] serviceRestrictionIDs = dm.getServiceRestrictionIdsForDate(date);

			// the earliest arrival known per stop and line, key stopID << 16 | line
			HashMap<Long, Label> best = new HashMap<Long, Label>();
			PriorityQueue<Label> queue = new PriorityQueue<Label>(11, (a, b) -> Long.compare(a.time, b.time));

			Label origin = new Label();
			origin.stopID = originStopID;
			origin.lineID = -1;
			origin.time = time;
			queue.add(origin);

			while (!queue.isEmpty()) {
				Label label = queue.poll();

				if (label.stopID == destinationStopID)
					return legsTo(label);

				if (label.lineID < 0) {
					for (short lineID : dm.getStop(label.stopID).servingLines)
						board(label, label.stopID, lineID, label.time, serviceRestrictionIDs, midnight, best, queue);
				} else {
					for (LineConnection.Interchange ic : dm.getLineConnections(label.lineID)) {
						if (ic.fromStopID == label.stopID)
							board(label, ic.toStopID, ic.targetLineID, label.time + ic.interchangeTime * 60000L, serviceRestrictionIDs, midnight, best, queue);
					}
				}
			}

			return null;
		}
	}

	/**
	 * Rides every run of lineID that leaves stopID at or after earliest, and keeps each stop after
	 * it that is reached earlier than before.
	 */
	private void board(Label from, int stopID, short lineID, long earliest, short[] serviceRestrictionIDs, long midnight, HashMap<Long, Label> best, PriorityQueue<Label> queue) {
		DataManager dm = DataManager.getInstance();

		for (Integer fdID : dm.getFirstDeparturesIDs(serviceRestrictionIDs, lineID)) {
			FirstDepartures fd = dm.getFirstDeparture(fdID);

			for (int run = 0; run < fd.startMinutes.length; run++) {
				JourneyPatternTime jpt = dm.getJourneyPatternTime(fd.journeyPatternIDs[run]);

				for (int i = 0; i < jpt.stopIDs.length - 1; i++) {
					long departure = midnight + (fd.startMinutes[run] + jpt.minutes[i]) * 60000L;

					if ((jpt.stopIDs[i] != stopID) || (departure < earliest))
						continue;

					for (int j = i + 1; j < jpt.stopIDs.length; j++) {
						long arrival = midnight + (fd.startMinutes[run] + jpt.minutes[j]) * 60000L;
						Long key = (((long) jpt.stopIDs[j]) << 16) | (lineID & 0xFFFF);
						Label known = best.get(key);

						if ((known == null) || (arrival < known.time)) {
							Label label = new Label();
							label.stopID = jpt.stopIDs[j];
							label.lineID = lineID;
							label.time = arrival;
							label.previous = from;
							label.leg = new Leg();
							label.leg.departure = new FirstDepartures.Departure(stopID, departure, dm.getDirection(jpt.directionID).text, lineID, fd.id, (short) run);
							label.leg.arrivalStopID = label.stopID;
							label.leg.arrivalTime = arrival;
							best.put(key, label);
							queue.add(label);
						}
					}
				}
			}
		}
	}

	private ArrayList<Leg> legsTo(Label label) {
		ArrayList<Leg> legs = new ArrayList<Leg>();

		for (Label l = label; l.leg != null; l = l.previous)
			legs.add(l.leg);

		Collections.reverse(legs);
		return legs;
	}
}
