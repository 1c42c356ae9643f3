package com.ixvatro.offline.data;

import com.ixvatro.offline.data.dynamicLoading.LastAccessRestrictedHashtable;
import com.ixvatro.offline.data.io.DataConverter;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The text of a note; NoteIndex attaches it to departures. Record: WORD id, WORD text length, text
 * bytes; the file starts with a WORD record count.
 */
public class Note {
	public short id;
	public String text;

	/**
	 * A non-null dataRegistry gets each record's id mapped to the record's offset in data.
	 */
	public static void loadNotes(LastAccessRestrictedHashtable<Short, Note> notes, byte[] data, HashMap dataRegistry) {
		DataConverter conv = DataConverter.getInstance();
		int count = conv.getWORD(data, 0);
		int ix = 2;

		for (int i = 0; i < count; i++) {
			int recordStart = ix;
			Note note = new Note();
			note.id = (short) conv.getWORD(data, ix); ix += 2;
			int len = conv.getWORD(data, ix); ix += 2;
			note.text = new String(data, ix, len, Charset.forName(DataManager.DATA_ENCODING)); ix += len;

			notes.put(note.id, note);

			if (dataRegistry != null)
				DataManager.addToDataRegistry(dataRegistry, new ArrayList<Short>(Collections.singleton(note.id)), recordStart);
		}
	}
}
