package com.ixvatro.offline.data;

import com.ixvatro.offline.data.io.DataConverter;

import java.util.Hashtable;

/**
 * Attaches a note to one run of a FirstDepartures record: sequenceNumber is the run's position
 * in that record, counted from 0. Record: WORD id, DWORD first departure id, WORD sequence
 * number, WORD note id; the file starts with a WORD record count.
 */
public class NoteIndex {
	public short id;
	public int firstDepartureID;
	public short sequenceNumber;
	public short noteID;

	public static void loadNoteIndices(Hashtable<Short, NoteIndex> noteIndex, byte[] data) {
		DataConverter conv = DataConverter.getInstance();
		int count = conv.getWORD(data, 0);
		int ix = 2;

		for (int i = 0; i < count; i++) {
			NoteIndex ni = new NoteIndex();
			ni.id = (short) conv.getWORD(data, ix); ix += 2;
			ni.firstDepartureID = (int) conv.getDWORD(data, ix); ix += 4;
			ni.sequenceNumber = (short) conv.getWORD(data, ix); ix += 2;
			ni.noteID = (short) conv.getWORD(data, ix); ix += 2;

			noteIndex.put(ni.id, ni);
		}
	}
}
