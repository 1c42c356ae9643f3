package com.ixvatro.offline.data;

import com.ixvatro.offline.data.io.DataConverter;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A hint for changing from one line to another at a stop. Record: WORD previous line, WORD next
 * line, DWORD stop id, WORD text length, text bytes; the file starts with a DWORD record count.
 * The table key packs the previous line into the high 16 bits and the next line into the low 16.
 */
public class ConnectionInfo {
	public short prevLineID;
	public short nextLineID;
	public int stopID;
	public String text;

	public static void loadConnectionInfo(Hashtable<Integer, ArrayList<ConnectionInfo>> connectionInfos, byte[] data) {
		DataConverter conv = DataConverter.getInstance();
		long count = conv.getDWORD(data, 0);
		int ix = 4;

		for (long i = 0; i < count; i++) {
			ConnectionInfo ci = new ConnectionInfo();
			ci.prevLineID = (short) conv.getWORD(data, ix); ix += 2;
			ci.nextLineID = (short) conv.getWORD(data, ix); ix += 2;
			ci.stopID = (int) conv.getDWORD(data, ix); ix += 4;
			int len = conv.getWORD(data, ix); ix += 2;
			ci.text = new String(data, ix, len, Charset.forName(DataManager.DATA_ENCODING)); ix += len;

			Integer key = (((int) ci.prevLineID) << 16) + ((int) ci.nextLineID);
			ArrayList<ConnectionInfo> infos = connectionInfos.get(key);
			if (infos == null) {
				infos = new ArrayList<ConnectionInfo>();
				connectionInfos.put(key, infos);
			}
			infos.add(ci);
		}
	}
}
