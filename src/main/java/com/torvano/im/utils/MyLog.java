/*
 * Thin wrappers over android.util.Log for the error, info, verbose and debug levels, each with a
 * default or a given tag. Every call logs only when Config.DEBUG is true, and that constant is
 * false as set, so these calls print nothing.
 */
package com.torvano.im.utils;

import android.util.Log;

/**
 * log工具
 * 
 * 
 */
public class MyLog {

	public static final String LOG_TAG = "TorvaNo_IM";

	public static void e(String msg) {
		if (Config.DEBUG)
			Log.e(LOG_TAG, msg);

	}

	public static void e(String tag, String msg) {
		if (Config.DEBUG)
			Log.e(tag, msg);

	}

	public static void i(String msg) {
		if (Config.DEBUG)
			Log.i(LOG_TAG, msg);

	}

	public static void i(String tag, String msg) {
		if (Config.DEBUG)
			Log.i(tag, msg);

	}

	public static void v(String msg) {
		if (Config.DEBUG)
			Log.v(LOG_TAG, msg);

	}

	public static void v(String tag, String msg) {
		if (Config.DEBUG)
			Log.v(tag, msg);

	}

	public static void d(String msg) {
		if (Config.DEBUG)
			Log.d(LOG_TAG, msg);

	}

	public static void d(String tag, String msg) {
		if (Config.DEBUG)
			Log.d(tag, msg);

	}
}
