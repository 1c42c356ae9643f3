/*
 * requestTime sends one 48-byte request and reads the server's transmit timestamp from the answer.
 * It stores that timestamp as milliseconds since 1970, moved on by half the measured round trip.
 * getNtpTime returns this value, which stays 0 until a request has succeeded.
 */
package de.norlalin.htd.android.lib.util;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A minimal SNTP client (RFC 4330): asks a time server once and keeps its time, corrected by half
 * the round trip.
 */
public class SntpClient {

	private static final int NTP_PORT = 123;
	private static final int NTP_PACKET_SIZE = 48;
	/**
	 * 70 years of 365 days plus 17 leap days, which is 2,208,988,800 seconds.
	 */
	private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

	private long ntpTime;

	public boolean requestTime(String host, int timeoutMs) {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(timeoutMs);
			byte[] buffer = new byte[NTP_PACKET_SIZE];
			buffer[0] = 0x1b; // version 3, client mode
			DatagramPacket request = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(host), NTP_PORT);
			long requestTime = System.currentTimeMillis();
			socket.send(request);
			DatagramPacket response = new DatagramPacket(buffer, buffer.length);
			socket.receive(response);
			long responseTime = System.currentTimeMillis();
			long transmitTime = readTimeStamp(buffer, 40);
			// Example: a round trip of 80 ms adds 40 ms to the server's transmit time.
			ntpTime = transmitTime + (responseTime - requestTime) / 2;
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (socket != null)
				socket.close();
		}
	}

	public long getNtpTime() {
		return ntpTime;
	}

	private static long read32(byte[] buffer, int offset) {
		long value = 0;
		for (int i = 0; i < 4; i++)
			value = (value << 8) | (buffer[offset + i] & 0xff);
		return value;
	}

	private static long readTimeStamp(byte[] buffer, int offset) {
		long seconds = read32(buffer, offset);
		long fraction = read32(buffer, offset + 4);
		// The fraction counts units of 2^-32 s, so scaling it by 1000/2^32 gives milliseconds; for
		// example, 0x80000000 becomes 500 ms.
		return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) / 0x100000000L);
	}
}
