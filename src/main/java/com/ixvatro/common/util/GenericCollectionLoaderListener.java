package com.ixvatro.common.util;

import java.util.Collection;

/**
 * Receives the result of loading a collection asynchronously. Starting is optional to handle.
 */
public abstract class GenericCollectionLoaderListener {
	public void onCollectionLoadingStarted() {
	}

	public abstract void onCollectionLoadingFinished(Collection<?> result);

	public abstract void onCollectionLoadingFailed(Exception e, String error, int errorCode);
}
