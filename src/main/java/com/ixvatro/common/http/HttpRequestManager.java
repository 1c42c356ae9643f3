/*
 * A lazily created singleton holds a priority queue of waiting requests and a list of running
 * ones, both guarded by the manager's monitor. enqueue sets the priority and calls next, which
 * starts one daemon thread per request while a slot is free. When a request's run ends, its thread
 * frees the slot and calls next again, so the queue drains without a dedicated worker thread.
 */
package com.ixvatro.common.http;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Central queue of requests: runs at most {@link HttpRequest#MAX_RUNNING_REQUESTS} at once, the
 * prioritised ones first, and cancels a queued or running request by its ID.
 */
public class HttpRequestManager {
    private static HttpRequestManager instance = null;
    private final PriorityBlockingQueue<HttpRequest> queue = new PriorityBlockingQueue<HttpRequest>();
    private final List<HttpRequest> running = new ArrayList<HttpRequest>();

    public static synchronized HttpRequestManager getInstance() {
        if (instance == null) {
            instance = new HttpRequestManager();
        }
        return instance;
    }

    /**
     * Queues the request; a prioritised request runs before all others still waiting.
     */
    public void enqueue(HttpRequest request, boolean prioritised) {
        // The queue polls in the requests' natural order, so this value decides which waiting
        // request starts first.
        request.setPriority(prioritised ? 1 : 0);
        queue.add(request);
        next();
    }

    public void cancelRequest(long requestID) {
        HttpRequest found = null;
        synchronized (this) {
            for (Iterator<HttpRequest> it = queue.iterator(); it.hasNext(); ) {
                HttpRequest r = it.next();
                if (r.getRequestID() == requestID) {
                    queue.remove(r);
                    found = r;
                    break;
                }
            }
            if (found == null) {
                for (HttpRequest r : running) {
                    if (r.getRequestID() == requestID) {
                        found = r;
                    }
                }
            }
        }
        // abort is called after the lock is released, so it never runs while the manager's monitor
        // is held. A request taken out of the queue here never starts.
        if (found != null) {
            found.abort();
        }
    }

    private synchronized void next() {
        while (running.size() < HttpRequest.MAX_RUNNING_REQUESTS && !queue.isEmpty()) {
            final HttpRequest request = queue.poll();
            running.add(request);
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        request.run();
                    } finally {
                        synchronized (HttpRequestManager.this) {
                            running.remove(request);
                        }
                        next();
                    }
                }
            });
            th.setDaemon(true);
            th.start();
        }
    }
}
