/*
 * Callback contract for queued TCP messages: an abort notice, and a reply reader whose return code
 * controls requeuing.
 */
package com.ixvatro.common.tcp;

import java.io.InputStream;

public interface ILongPollTcpListener {
	static int SUCCESS = 0;
	static int QUEUE_AT_FRONT = 1;
	static int QUEUE_AT_END = 2;

	public void onTcpAborted(TcpMessage tm);

	public int onTcpMessageReceived(TcpMessage tm, InputStream response);

}
