package com.ixvatro.offline.data;

import com.ixvatro.offline.data.io.DataConverter;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * The direction text of a journey pattern. Record: WORD id, WORD text length, text bytes; the file
 * starts with a WORD record count.
 */
public class Direction {
	public short id;
	public String text;

	/**
	 * A non-null dataRegistry gets each record's id mapped to the record's offset in data.
	 */
	public static void loadDirections(Hashtable<Short, Direction> directions, byte[] data, HashMap dataRegistry) {
		DataConverter conv = DataConverter.getInstance();
		int count = conv.getWORD(data, 0);
		int ix = 2;

		for (int i = 0; i < count; i++) {
			int recordStart = ix;
			Direction direction = new Direction();
			direction.id = (short) conv.getWORD(data, ix); ix += 2;
			int len = conv.getWORD(data, ix); ix += 2;
			direction.text = new String(data, ix, len, Charset.forName(DataManager.DATA_ENCODING)); ix += len;

			directions.put(direction.id, direction);

			if (dataRegistry != null)
				DataManager.addToDataRegistry(dataRegistry, new ArrayList<Short>(Collections.singleton(direction.id)), recordStart);
		}
	}
}
