/*
 * Wraps Android Log; with logLevel at its default 0, both debug and error messages pass the
 * threshold checks.
 */
package com.example.util;

import android.util.Log;

public class Logger {
	
	private static int logLevel;
	
	public static void debug(String tag, String msg) {
		if (Log.VERBOSE > logLevel) {
			Log.d(tag, msg);
		}
	}
	
	public static void error(String tag, String msg) {
		if (Log.WARN > logLevel) {
			Log.e(tag, msg);
		}
	}
}
