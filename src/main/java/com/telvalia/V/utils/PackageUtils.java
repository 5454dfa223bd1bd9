/*
 * Checks whether an app is installed by asking PackageManager for its package info; it keeps fixed
 * package names and shortcuts for two of them.
 */
package com.telvalia.V.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtils {

	public static final String FacebookPackageName = "com.facebook.katana";
	public static final String TwitterPackageName = "com.twitter.android";
	public static final String WXPackageName = "com.tencent.mm";
	public static final String GooglePlusPackageName = "com.google.android.apps.plus";
	
	public static boolean isFacebookInstalled(Context context) {
		return isAppInstalled(context, FacebookPackageName);
	}

	public static boolean isTwitterInstalled(Context context) {
		return isAppInstalled(context, TwitterPackageName);
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		boolean installed = false;
		try {
			// An unknown package makes getPackageInfo throw NameNotFoundException, which becomes
			// false. A null context throws NullPointerException.
			if (context.getPackageManager().getPackageInfo(packageName, 0) != null) {
				installed = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
			e.printStackTrace();
		}
		return installed;
	}
}
