package com.telvalia.V.utils;

public class StringUtils {

	/**
	 * True only for a non-empty string of the digits 0-9; a sign, spaces or a decimal point give
	 * false, and so does null.
	 */
	public static boolean isNumber(String str) {
		if (str == null || str.length() == 0) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns 0 when the text is not a number.
	 */
	public static long parseToLong(String str) {
		try {
			return Long.parseLong(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Time string to whole seconds: "H:MM:SS", "MM:SS" or plain "SS", each optionally followed by
	 * a fraction that is dropped, so "1:02:03.500" gives 3723 and "90" gives 90. Hours may have
	 * any number of digits. Null, empty or unparseable parts count as 0.
	 */
	public static long fromTimeString(String s) {
		if (s == null || s.length() == 0) {
			return 0;
		}
		String time = s.trim();
		int dot = time.indexOf(".");
		if (dot != -1) {
			time = time.substring(0, dot);
		}
		long seconds = 0;
		String[] parts = time.split(":");
		for (String part : parts) {
			seconds = seconds * 60 + parseToLong(part);
		}
		return seconds;
	}
}
