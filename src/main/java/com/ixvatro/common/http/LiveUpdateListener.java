package com.ixvatro.common.http;

/**
 * Receives partial results while a response is still being parsed.
 */
public interface LiveUpdateListener {
    public void onContentUpdate(Object source, Object newContent);
}
