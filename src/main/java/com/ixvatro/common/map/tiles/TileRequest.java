package com.ixvatro.common.map.tiles;

import android.os.SystemClock;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.IHttpListener;

/**
 * The HTTP request of one tile, remembering its key and how long it took.
 */
public class TileRequest extends HttpGetRequest {

	private final String key;
	private long duration = -1;

	public TileRequest(String url, String key, IHttpListener listener) {
		super(url, listener);
		this.key = key;
	}

	public long getDuration() {
		return duration;
	}

	public String getKey() {
		return key;
	}

	@Override
	public void run() {
		long begin = SystemClock.elapsedRealtime();
		super.run();
		duration = SystemClock.elapsedRealtime() - begin;
	}
}
