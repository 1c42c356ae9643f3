package com.ixvatro.offline.data;

import com.ixvatro.offline.data.io.DataConverter;

import java.nio.charset.Charset;
import java.util.Hashtable;

/**
 * A line of the offline data. Record: WORD id, WORD means of transport, WORD vm index, WORD name
 * length, name bytes; the file starts with a WORD record count.
 */
public class Line {
	public short id;
	public String name;
	public int motType;
	public int vmIndex;

	public int getMot() {
		return motType;
	}

	public static void loadLines(Hashtable<Short, Line> lines, byte[] data) {
		DataConverter conv = DataConverter.getInstance();
		int count = conv.getWORD(data, 0);
		int ix = 2;

		for (int i = 0; i < count; i++) {
			Line line = new Line();
			line.id = (short) conv.getWORD(data, ix); ix += 2;
			line.motType = conv.getWORD(data, ix); ix += 2;
			line.vmIndex = conv.getWORD(data, ix); ix += 2;
			int len = conv.getWORD(data, ix); ix += 2;
			line.name = new String(data, ix, len, Charset.forName(DataManager.DATA_ENCODING)); ix += len;

			lines.put(line.id, line);
		}
	}
}
