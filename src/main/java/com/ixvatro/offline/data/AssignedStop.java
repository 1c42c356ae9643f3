package com.ixvatro.offline.data;

import com.ixvatro.offline.data.io.DataConverter;

import java.util.Hashtable;

/**
 * The stops assigned to a connection (the same packed previous/next line key as ConnectionInfo).
 * Record: DWORD connection id, WORD number of stops, a DWORD stop id each; the file starts with a
 * DWORD record count.
 */
public class AssignedStop {
	public int connectionID;
	public int[] stopIDs;

	public static void loadAssignedStops(Hashtable<Integer, AssignedStop> assignedStops, byte[] data) {
		DataConverter conv = DataConverter.getInstance();
		long count = conv.getDWORD(data, 0);
		int ix = 4;

		for (long i = 0; i < count; i++) {
			AssignedStop as = new AssignedStop();
			as.connectionID = (int) conv.getDWORD(data, ix); ix += 4;
			as.stopIDs = new int[conv.getWORD(data, ix)]; ix += 2;

			for (int j = 0; j < as.stopIDs.length; j++) {
				as.stopIDs[j] = (int) conv.getDWORD(data, ix); ix += 4;
			}

			assignedStops.put(as.connectionID, as);
		}
	}
}
