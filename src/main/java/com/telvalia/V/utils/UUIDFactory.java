package com.telvalia.V.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Id for the renderer's UDN. It is made once, from ANDROID_ID when the device has one and at
 * random otherwise, and kept in SharedPreferences, so every later call and every restart gives
 * the same value.
 */
public class UUIDFactory {

	private static final String PREFS_FILE = "device_id";
	private static final String PREFS_DEVICE_ID = "device_id";

	/**
	 * A UUID string without the "uuid:" prefix, e.g. "0c7b6e5a-...".
	 */
	public static synchronized String id(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		String id = prefs.getString(PREFS_DEVICE_ID, null);
		if (id == null) {
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (androidId != null) {
				id = UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString();
			} else {
				id = UUID.randomUUID().toString();
			}
			prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
		}
		return id;
	}
}
