package com.ixvatro.offline.data;

import com.ixvatro.offline.data.dynamicLoading.LastAccessRestrictedHashtable;
import com.ixvatro.offline.data.io.DataConverter;

import java.nio.charset.Charset;

/**
 * A point of interest. Record: WORD id, WORD place id, DWORD x, DWORD y (signed), WORD name
 * length, name bytes; the file starts with a WORD record count.
 */
public class POI {
	public short id;
	public short placeId;
	public int realX;
	public int realY;
	public String name;

	public static void loadPOIs(LastAccessRestrictedHashtable<Short, POI> pois, byte[] data) {
		DataConverter conv = DataConverter.getInstance();
		int count = conv.getWORD(data, 0);
		int ix = 2;

		for (int i = 0; i < count; i++) {
			POI poi = new POI();
			poi.id = (short) conv.getWORD(data, ix); ix += 2;
			poi.placeId = (short) conv.getWORD(data, ix); ix += 2;
			poi.realX = (int) conv.getDWORD(data, ix); ix += 4;
			poi.realY = (int) conv.getDWORD(data, ix); ix += 4;
			int len = conv.getWORD(data, ix); ix += 2;
			poi.name = new String(data, ix, len, Charset.forName(DataManager.DATA_ENCODING)); ix += len;

			pois.put(poi.id, poi);
		}
	}
}
