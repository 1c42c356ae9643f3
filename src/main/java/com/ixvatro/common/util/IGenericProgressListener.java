package com.ixvatro.common.util;

/**
 * Progress of a long-running task: started, current of max, finished with success and a message.
 */
public interface IGenericProgressListener {
	public void onStarted();

	public void onProgress(long current, long max);

	public void onFinished(boolean success, String msg);
}
