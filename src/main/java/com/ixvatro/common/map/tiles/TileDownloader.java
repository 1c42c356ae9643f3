package com.ixvatro.common.map.tiles;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * The queue of tile downloads of one TileManager: a few worker threads fetch the queued keys over
 * HTTP, with the URL from the storage formatter, and hand each answer to the TileManager
 * (onResponseReceived / onAborted).
 */
public class TileDownloader implements IHttpListener {

	private static final int NUMBER_OF_WORKERS = 2;

	private final TileManager tileManager;
	private final ITiletStorageFormatter formatter;
	/** keys waiting for a worker, the next one first */
	private final LinkedList<String> queue = new LinkedList<String>();
	/** keys queued or being downloaded */
	private final Set<String> requested = Collections.synchronizedSet(new HashSet<String>());
	private final List<TileRequest> running = new ArrayList<TileRequest>();
	private int workers = 0;

	public TileDownloader(TileManager tileManager, ITiletStorageFormatter formatter) {
		this.tileManager = tileManager;
		this.formatter = formatter;
	}

	/**
	 * Stops the running downloads: their answers are no longer handed on.
	 */
	public void abortRunningRequests() {
		synchronized (queue) {
			for (TileRequest request : running) {
				request.setHttpListener(null);
				requested.remove(request.getKey());
			}
			running.clear();
		}
	}

	/**
	 * Drops the tiles that wait for a download.
	 */
	public void clearQueue() {
		synchronized (queue) {
			requested.removeAll(queue);
			queue.clear();
		}
	}

	public boolean isRequested(String key) {
		return requested.contains(key);
	}

	/**
	 * Queues the tile unless it is queued or downloading already.
	 *
	 * @param highPriority true puts it before the tiles that wait
	 */
	public void requestTile(String key, boolean highPriority) {
		synchronized (queue) {
			if (!requested.add(key)) {
				return;
			}
			if (highPriority) {
				queue.addFirst(key);
			} else {
				queue.addLast(key);
			}
			if (workers < NUMBER_OF_WORKERS) {
				workers++;
				Thread worker = new Thread(new Runnable() {
					@Override
					public void run() {
						work();
					}
				}, "TileDownloader");
				worker.setDaemon(true);
				worker.start();
			}
		}
	}

	private void work() {
		while (true) {
			TileRequest request;
			synchronized (queue) {
				if (queue.isEmpty()) {
					workers--;
					return;
				}
				String key = queue.removeFirst();
				request = new TileRequest(formatter.generateUrl(key), key, this);
				running.add(request);
			}
			request.run();
		}
	}

	private boolean finish(HttpRequest request) {
		synchronized (queue) {
			if (!running.remove(request)) {
				return false; // aborted meanwhile
			}
			requested.remove(((TileRequest) request).getKey());
			return true;
		}
	}

	@Override
	public void onAborted(HttpRequest request) {
		if (finish(request)) {
			tileManager.onAborted(request);
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		if (finish(request)) {
			tileManager.onResponseReceived(request);
		}
	}
}
