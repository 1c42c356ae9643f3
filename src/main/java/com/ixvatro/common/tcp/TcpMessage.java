package com.ixvatro.common.tcp;

import java.util.Arrays;

/**
 * One request on a {@link LongPollTcpConnection}: the bytes to send, the listener that reads the
 * answer, and a priority (1 = high, sent first).
 */
public class TcpMessage {
	public byte[] data;
	private final ILongPollTcpListener listener;
	private final int priority;

	public TcpMessage(byte[] data, ILongPollTcpListener listener, int priority) {
		this.data = data;
		this.listener = listener;
		this.priority = priority;
	}

	public ILongPollTcpListener getListener() {
		return listener;
	}

	public int getPriority() {
		return priority;
	}

	/**
	 * Equal when sent to the same listener with the same payload; the zero byte the connection
	 * appends to a queued payload is not counted.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TcpMessage)) return false;
		TcpMessage other = (TcpMessage) o;
		return listener == other.listener && Arrays.equals(payload(), other.payload());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(payload());
	}

	private byte[] payload() {
		int n = data.length;
		while (n > 0 && data[n - 1] == 0) n--;
		return Arrays.copyOf(data, n);
	}

	@Override
	public String toString() {
		return new String(payload()) + " (priority " + priority + ")";
	}
}
