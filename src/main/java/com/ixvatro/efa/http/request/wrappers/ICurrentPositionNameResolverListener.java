package com.ixvatro.efa.http.request.wrappers;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.efa.basic.Odv;

/**
 * Told by CurrentPositionNameResolver the named place found for the current position, or that the
 * look-up failed.
 */
public interface ICurrentPositionNameResolverListener {

	void onResult(Odv odv);

	void onAborted(HttpRequest request);
}
