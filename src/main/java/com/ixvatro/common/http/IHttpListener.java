package com.ixvatro.common.http;

/**
 * Receives the result of an {@link HttpRequest}: the response, incremental content, or an abort
 * (failure, timeout or cancel; the reason is in {@link HttpRequest#getReturnCode()}).
 */
public interface IHttpListener {
    public void onAborted(HttpRequest request);

    public void onContentUpdate(HttpRequest request);

    public void onResponseReceived(HttpRequest request);
}
