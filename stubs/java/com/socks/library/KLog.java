/*
 * Small working replacement for the KLog logging helper: writes to android.util.Log with the
 * calling class's simple name as tag and the calling method in front of the message. init(false)
 * turns all logging off.
 */
package com.socks.library;

import android.util.Log;

public class KLog {

	private static boolean sEnabled = true;

	private KLog() {
	}

	public static void init(boolean enabled) {
		sEnabled = enabled;
	}

	public static void d(String msg) {
		if (sEnabled) {
			StackTraceElement caller = caller();
			Log.d(tag(caller), text(caller, msg));
		}
	}

	public static void i(String msg) {
		if (sEnabled) {
			StackTraceElement caller = caller();
			Log.i(tag(caller), text(caller, msg));
		}
	}

	public static void e(String msg) {
		if (sEnabled) {
			StackTraceElement caller = caller();
			Log.e(tag(caller), text(caller, msg));
		}
	}

	/**
	 * The first frame outside this class.
	 */
	private static StackTraceElement caller() {
		for (StackTraceElement element : new Throwable().getStackTrace()) {
			if (!element.getClassName().equals(KLog.class.getName())) {
				return element;
			}
		}
		return null;
	}

	/**
	 * The caller's class name without package; an inner or anonymous class logs under its outer
	 * class.
	 */
	private static String tag(StackTraceElement caller) {
		if (caller == null) {
			return "KLog";
		}
		String name = caller.getClassName();
		name = name.substring(name.lastIndexOf('.') + 1);
		int inner = name.indexOf('$');
		return inner > 0 ? name.substring(0, inner) : name;
	}

	private static String text(StackTraceElement caller, String msg) {
		return caller == null ? msg : "[" + caller.getMethodName() + "] " + msg;
	}
}
