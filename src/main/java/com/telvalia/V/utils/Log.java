package com.telvalia.V.utils;

/**
 * Writes to android.util.Log under a fixed tag. debug lines are written only while isDebug is
 * true; App sets it from the debuggable flag. info and error are always written.
 */
public class Log {

	public static boolean isDebug = false;

	private final String tag;

	/**
	 * The tag is the class's simple name.
	 */
	public Log(Class<?> clazz) {
		this(clazz.getSimpleName());
	}

	public Log(String tag) {
		this.tag = tag;
	}

	public void debug(String msg) {
		if (isDebug) {
			android.util.Log.d(tag, msg);
		}
	}

	public void info(String msg) {
		android.util.Log.i(tag, msg);
	}

	public void error(String msg) {
		android.util.Log.e(tag, msg);
	}
}
