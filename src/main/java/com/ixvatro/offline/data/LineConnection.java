package com.ixvatro.offline.data;

import com.ixvatro.offline.data.dynamicLoading.LastAccessRestrictedHashtable;
import com.ixvatro.offline.data.io.DataConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The interchanges from one line to others. Record: WORD line id, WORD number of interchanges,
 * then per interchange DWORD from stop, DWORD to stop, WORD target line, WORD minutes; the file
 * starts with a WORD record count.
 */
public class LineConnection {
	public short lineID;
	public Interchange[] interchanges;

	/**
	 * Leaving the line at fromStopID, targetLineID can be boarded at toStopID (the same stop or a
	 * walk away) interchangeTime minutes later.
	 */
	public static class Interchange {
		public int fromStopID;
		public int toStopID;
		public short targetLineID;
		public int interchangeTime;
	}

	/**
	 * A non-null dataRegistry gets each record's line id mapped to the record's offset in data.
	 */
	public static void loadLineConnections(LastAccessRestrictedHashtable<Short, LineConnection> lineConnections, byte[] data, HashMap dataRegistry) {
		DataConverter conv = DataConverter.getInstance();
		int count = conv.getWORD(data, 0);
		int ix = 2;

		for (int i = 0; i < count; i++) {
			int recordStart = ix;
			LineConnection lc = new LineConnection();
			lc.lineID = (short) conv.getWORD(data, ix); ix += 2;
			lc.interchanges = new Interchange[conv.getWORD(data, ix)]; ix += 2;

			for (int j = 0; j < lc.interchanges.length; j++) {
				Interchange ic = new Interchange();
				ic.fromStopID = (int) conv.getDWORD(data, ix); ix += 4;
				ic.toStopID = (int) conv.getDWORD(data, ix); ix += 4;
				ic.targetLineID = (short) conv.getWORD(data, ix); ix += 2;
				ic.interchangeTime = conv.getWORD(data, ix); ix += 2;
				lc.interchanges[j] = ic;
			}

			lineConnections.put(lc.lineID, lc);

			if (dataRegistry != null)
				DataManager.addToDataRegistry(dataRegistry, new ArrayList<Short>(Collections.singleton(lc.lineID)), recordStart);
		}
	}
}
