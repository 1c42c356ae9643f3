package com.ixvatro.common.http;

/**
 * Optional second interface of an {@link IHttpListener}: told when a failed request is tried again.
 */
public interface IHttpStateListener {
    public void onRetry(HttpRequest request, int remainingRetries, int maxRetries);
}
