package com.ixvatro.offline.data;

import com.ixvatro.offline.data.dynamicLoading.LastAccessRestrictedHashtable;
import com.ixvatro.offline.data.io.DataConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The stops of a journey pattern in order, with the minutes from the run's start to the
 * departure at each. Record: WORD id, WORD direction id, WORD number of stops, then per stop
 * DWORD stop id and WORD minutes; the file starts with a WORD record count.
 */
public class JourneyPatternTime {
	public short id;
	public short directionID;
	public int[] stopIDs;
	public int[] minutes;

	/**
	 * A non-null dataRegistry gets each record's id mapped to the record's offset in data.
	 */
	public static void loadJourneyPatternTimes(LastAccessRestrictedHashtable<Short, JourneyPatternTime> journeyPatternTimes, byte[] data, HashMap dataRegistry) {
		DataConverter conv = DataConverter.getInstance();
		int count = conv.getWORD(data, 0);
		int ix = 2;

		for (int i = 0; i < count; i++) {
			int recordStart = ix;
			JourneyPatternTime jpt = new JourneyPatternTime();
			jpt.id = (short) conv.getWORD(data, ix); ix += 2;
			jpt.directionID = (short) conv.getWORD(data, ix); ix += 2;
			int stops = conv.getWORD(data, ix); ix += 2;
			jpt.stopIDs = new int[stops];
			jpt.minutes = new int[stops];

			for (int j = 0; j < stops; j++) {
				jpt.stopIDs[j] = (int) conv.getDWORD(data, ix); ix += 4;
				jpt.minutes[j] = conv.getWORD(data, ix); ix += 2;
			}

			journeyPatternTimes.put(jpt.id, jpt);

			if (dataRegistry != null)
				DataManager.addToDataRegistry(dataRegistry, new ArrayList<Short>(Collections.singleton(jpt.id)), recordStart);
		}
	}
}
