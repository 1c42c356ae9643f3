package de.norlalin.htd.android.lib.util;

import android.os.Handler;
import android.os.Looper;

import java.util.TimerTask;

/**
 * One tick of the ticket's uptime counter: tells its listener on the main thread.
 */
public class CountDownTask extends TimerTask {

	private TaskListener listener;

	public void setListener(TaskListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		final TaskListener l = listener;
		if (l != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					l.onComplete();
				}
			});
		}
	}
}
