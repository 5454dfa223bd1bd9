package com.telvalia.V.utils;

import java.util.Locale;

public class SystemUtility {

	/**
	 * Milliseconds to "MM:SS" below one hour and "H:MM:SS" from one hour on; the remainder below a
	 * second is dropped, so 83500 gives "01:23" and 3723000 gives "1:02:03".
	 */
	public static String getTimeString(int ms) {
		return getTimeStringSec(ms / 1000);
	}

	/**
	 * Seconds to the same format as getTimeString: 83 gives "01:23", 3723 gives "1:02:03".
	 */
	public static String getTimeStringSec(int sec) {
		int hours = sec / 3600;
		int minutes = (sec % 3600) / 60;
		int seconds = sec % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%02d:%02d", minutes, seconds);
	}
}
