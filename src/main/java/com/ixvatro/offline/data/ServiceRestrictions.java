package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.util.Vector;

/**
 * The operating days of runs, as one bit per day counted from the data's first day (bit 0 of the
 * first byte is the first day). Record: WORD id, WORD number of days, then (days + 7) / 8 bytes;
 * the records follow the header of serviceRestrictions.efaoffline after a WORD record count.
 */
public class ServiceRestrictions {
	public short id;
	public int numberOfDays;
	public byte[] days;

	/**
	 * date and firstDay are yyyymmdd. A date outside the days the restriction covers is an error,
	 * not a day without service.
	 */
	public boolean isValidOnDate(int date, int firstDay) throws MobileOfflineJPException {
		DataManager dm = DataManager.getInstance();
		long day = (dm.getMillis(date, 0) - dm.getMillis(firstDay, 0)) / (DataManager.secsPerDay * 1000L);

		if ((day < 0) || (day >= numberOfDays))
			throw new MobileOfflineJPException("Date " + date + " is outside the offline data");

		return (days[(int) (day / 8)] & (1 << (day % 8))) != 0;
	}

	public static void loadServiceRestrictions(byte[] data, int offset, Vector<ServiceRestrictions> serviceRestrictions) {
		DataConverter conv = DataConverter.getInstance();
		int count = conv.getWORD(data, offset);
		int ix = offset + 2;

		for (int i = 0; i < count; i++) {
			ServiceRestrictions sr = new ServiceRestrictions();
			sr.id = (short) conv.getWORD(data, ix); ix += 2;
			sr.numberOfDays = conv.getWORD(data, ix); ix += 2;
			sr.days = new byte[(sr.numberOfDays + 7) / 8];
			System.arraycopy(data, ix, sr.days, 0, sr.days.length); ix += sr.days.length;

			serviceRestrictions.addElement(sr);
		}
	}
}
