/*
 * Stand-in for the UMeng update service: no update server is asked, so an update check does
 * nothing.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	private UmengUpdateAgent() {
	}

	public static void update(Context context) {
	}
}
