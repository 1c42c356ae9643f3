package com.ixvatro.offline.data;

import com.ixvatro.offline.data.dynamicLoading.LastAccessRestrictedHashtable;
import com.ixvatro.offline.data.io.DataConverter;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * A town or place. Record: WORD id, WORD name length, name bytes; the file starts with a WORD
 * record count.
 */
public class Place {
	public short id;
	public String name;

	/**
	 * A non-null dataRegistry gets each record's id mapped to the record's offset in data.
	 */
	public static void loadPlaces(LastAccessRestrictedHashtable<Short, Place> places, byte[] data, HashMap dataRegistry) {
		DataConverter conv = DataConverter.getInstance();
		int count = conv.getWORD(data, 0);
		int ix = 2;

		for (int i = 0; i < count; i++) {
			int recordStart = ix;
			Place place = new Place();
			place.id = (short) conv.getWORD(data, ix); ix += 2;
			int len = conv.getWORD(data, ix); ix += 2;
			place.name = new String(data, ix, len, Charset.forName(DataManager.DATA_ENCODING)); ix += len;

			places.put(place.id, place);

			if (dataRegistry != null)
				DataManager.addToDataRegistry(dataRegistry, new ArrayList<Short>(Collections.singleton(place.id)), recordStart);
		}
	}
}
