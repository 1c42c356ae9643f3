package com.ixvatro.offline.data;

import com.ixvatro.offline.data.io.DataConverter;

import java.nio.charset.Charset;
import java.util.Hashtable;

/**
 * A stop. Record: DWORD id, WORD place id, DWORD x, DWORD y (signed), WORD name length, name
 * bytes, WORD number of serving lines, a WORD line id each; the file starts with a DWORD record
 * count.
 */
public class Stop {
	public int id;
	public String name;
	public short placeId;
	public int realX;
	public int realY;
	public short[] servingLines;

	public static void loadStops(Hashtable<Integer, Stop> stops, byte[] data) {
		DataConverter conv = DataConverter.getInstance();
		long count = conv.getDWORD(data, 0);
		int ix = 4;

		for (long i = 0; i < count; i++) {
			Stop stop = new Stop();
			stop.id = (int) conv.getDWORD(data, ix); ix += 4;
			stop.placeId = (short) conv.getWORD(data, ix); ix += 2;
			stop.realX = (int) conv.getDWORD(data, ix); ix += 4;
			stop.realY = (int) conv.getDWORD(data, ix); ix += 4;
			int len = conv.getWORD(data, ix); ix += 2;
			stop.name = new String(data, ix, len, Charset.forName(DataManager.DATA_ENCODING)); ix += len;
			stop.servingLines = new short[conv.getWORD(data, ix)]; ix += 2;

			for (int j = 0; j < stop.servingLines.length; j++) {
				stop.servingLines[j] = (short) conv.getWORD(data, ix); ix += 2;
			}

			stops.put(stop.id, stop);
		}
	}
}
