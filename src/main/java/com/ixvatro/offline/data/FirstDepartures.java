package com.ixvatro.offline.data;

import com.ixvatro.offline.data.dynamicLoading.LastAccessRestrictedHashtable;
import com.ixvatro.offline.data.io.DataConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * The timetable of one line on the days of one service restriction: the start time of each run
 * at the first stop of its journey pattern. Record: DWORD id, WORD line id, WORD service
 * restriction id, WORD number of runs, then per run WORD start minute (after midnight, may pass
 * 1440) and WORD journey pattern id; the file starts with a DWORD record count.
 */
public class FirstDepartures {
	public int id;
	public short lineID;
	public short serviceRestrictionID;
	public int[] startMinutes;
	public short[] journeyPatternIDs;

	/**
	 * A departure at one stop, as the offline calculations return it. sequenceNumber is the run's
	 * position in the FirstDepartures record firstDepartureID (the key of its NoteIndex).
	 */
	public static class Departure {
		public int originStopID;
		public long departureTime;
		public String directionTowardsText;
		public short lineID;
		public int firstDepartureID;
		public short sequenceNumber;

		public Departure(int originStopID, long departureTime, String directionTowardsText, short lineID, int firstDepartureID, short sequenceNumber) {
			this.originStopID = originStopID;
			this.departureTime = departureTime;
			this.directionTowardsText = directionTowardsText;
			this.lineID = lineID;
			this.firstDepartureID = firstDepartureID;
			this.sequenceNumber = sequenceNumber;
		}
	}

	/**
	 * Fills the timetable and its two indices: service restriction -> line -> record id, and line
	 * -> list of record ids. A non-null dataRegistry gets each record's id mapped to its offset.
	 */
	public static void loadFirstDepartures(Hashtable<Short, Hashtable<Short, Integer>> serviceRestrictionToFirstDepartures, Hashtable<Short, ArrayList<Integer>> lineToFirstDepartures,
			LastAccessRestrictedHashtable<Integer, FirstDepartures> firstDepartures, byte[] data, HashMap dataRegistry) {
		DataConverter conv = DataConverter.getInstance();
		long count = conv.getDWORD(data, 0);
		int ix = 4;

		for (long i = 0; i < count; i++) {
			int recordStart = ix;
			FirstDepartures fd = new FirstDepartures();
			fd.id = (int) conv.getDWORD(data, ix); ix += 4;
			fd.lineID = (short) conv.getWORD(data, ix); ix += 2;
			fd.serviceRestrictionID = (short) conv.getWORD(data, ix); ix += 2;
			int runs = conv.getWORD(data, ix); ix += 2;
			fd.startMinutes = new int[runs];
			fd.journeyPatternIDs = new short[runs];

			for (int j = 0; j < runs; j++) {
				fd.startMinutes[j] = conv.getWORD(data, ix); ix += 2;
				fd.journeyPatternIDs[j] = (short) conv.getWORD(data, ix); ix += 2;
			}

			firstDepartures.put(fd.id, fd);

			Hashtable<Short, Integer> lineToFd = serviceRestrictionToFirstDepartures.get(fd.serviceRestrictionID);
			if (lineToFd == null) {
				lineToFd = new Hashtable<Short, Integer>();
				serviceRestrictionToFirstDepartures.put(fd.serviceRestrictionID, lineToFd);
			}
			lineToFd.put(fd.lineID, fd.id);

			ArrayList<Integer> fdIDs = lineToFirstDepartures.get(fd.lineID);
			if (fdIDs == null) {
				fdIDs = new ArrayList<Integer>();
				lineToFirstDepartures.put(fd.lineID, fdIDs);
			}
			fdIDs.add(fd.id);

			if (dataRegistry != null)
				DataManager.addToDataRegistry(dataRegistry, new ArrayList<Integer>(Collections.singleton(fd.id)), recordStart);
		}
	}
}
