package com.ixvatro.common.util;

import android.util.Log;

/**
 * Logging with a level filter: a message goes to the Android log only when its level
 * ({@link Log#VERBOSE} .. {@link Log#ERROR}) is at least LOG_LEVEL. 0 logs everything.
 */
public class MDVLogger {
	public static int LOG_LEVEL = Log.WARN;

	public static void v(String tag, String msg) {
		if (LOG_LEVEL <= Log.VERBOSE) Log.v(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		if (LOG_LEVEL <= Log.DEBUG) Log.d(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (LOG_LEVEL <= Log.DEBUG) Log.d(tag, String.valueOf(msg), tr);
	}

	public static void w(String tag, String msg) {
		if (LOG_LEVEL <= Log.WARN) Log.w(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg, Throwable tr) {
		if (LOG_LEVEL <= Log.WARN) Log.w(tag, String.valueOf(msg), tr);
	}

	public static void e(String tag, String msg) {
		if (LOG_LEVEL <= Log.ERROR) Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (LOG_LEVEL <= Log.ERROR) Log.e(tag, String.valueOf(msg), tr);
	}
}
