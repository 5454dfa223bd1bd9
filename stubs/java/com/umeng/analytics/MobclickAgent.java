/*
 * Stand-in for the UMeng analytics service: no statistics are collected or sent, every call keeps
 * nothing, and online configuration parameters are always empty.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	private MobclickAgent() {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onError(Context context) {
	}

	public static void onEvent(Context context, String eventId) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	/**
	 * No online configuration exists here, so every key answers "".
	 */
	public static String getConfigParams(Context context, String key) {
		return "";
	}
}
