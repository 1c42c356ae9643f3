package com.ixvatro.offline.data;

import com.ixvatro.offline.data.io.DataConverter;

import java.util.Hashtable;

/**
 * The stops reached from one stop without a stop in between, and by which line. Record: DWORD
 * stop id, WORD number of links, then per link WORD line id and DWORD stop id; the file starts
 * with a DWORD record count.
 */
public class StopConnection {
	public int stopID;
	public Interchange[] interchanges;

	public static class Interchange {
		public short lineID;
		public int stopID;
	}

	public static void loadStopConnections(Hashtable<Integer, StopConnection> stopConnections, byte[] data) {
		DataConverter conv = DataConverter.getInstance();
		long count = conv.getDWORD(data, 0);
		int ix = 4;

		for (long i = 0; i < count; i++) {
			StopConnection sc = new StopConnection();
			sc.stopID = (int) conv.getDWORD(data, ix); ix += 4;
			sc.interchanges = new Interchange[conv.getWORD(data, ix)]; ix += 2;

			for (int j = 0; j < sc.interchanges.length; j++) {
				Interchange ic = new Interchange();
				ic.lineID = (short) conv.getWORD(data, ix); ix += 2;
				ic.stopID = (int) conv.getDWORD(data, ix); ix += 4;
				sc.interchanges[j] = ic;
			}

			stopConnections.put(sc.stopID, sc);
		}
	}
}
