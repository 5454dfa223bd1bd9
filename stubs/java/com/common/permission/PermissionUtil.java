/*
 * Small working replacement for the runtime-permission helper: asks the system for the permissions
 * not granted yet and answers through the activity's methods annotated with PermissionSuccess or
 * PermissionFail for the request code.
 */
package com.common.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {

	private PermissionUtil() {
	}

	/**
	 * Requests the permissions not granted yet; when all are granted already, the PermissionSuccess
	 * method is called at once.
	 */
	public static void needPermission(Activity activity, int requestCode, String... permissions) {
		List<String> denied = new ArrayList<String>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				denied.add(permission);
			}
		}
		if (denied.isEmpty()) {
			invoke(activity, requestCode, true);
		} else {
			ActivityCompat.requestPermissions(activity, denied.toArray(new String[denied.size()]), requestCode);
		}
	}

	/**
	 * Hands the system's answer on: PermissionSuccess when every permission was granted, else
	 * PermissionFail.
	 */
	public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
			int[] grantResults) {
		boolean granted = grantResults.length > 0;
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				granted = false;
			}
		}
		invoke(activity, requestCode, granted);
	}

	/**
	 * Calls the activity's method (declared in its class or a superclass, any visibility, no
	 * arguments) annotated for this request code.
	 */
	private static void invoke(Activity activity, int requestCode, boolean success) {
		for (Class<?> c = activity.getClass(); c != null && c != Activity.class; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				if (isAnnotatedFor(method, requestCode, success)) {
					try {
						method.setAccessible(true);
						method.invoke(activity);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
					return;
				}
			}
		}
	}

	private static boolean isAnnotatedFor(Method method, int requestCode, boolean success) {
		if (success) {
			PermissionSuccess annotation = method.getAnnotation(PermissionSuccess.class);
			return annotation != null && annotation.requestCode() == requestCode;
		}
		PermissionFail annotation = method.getAnnotation(PermissionFail.class);
		return annotation != null && annotation.requestCode() == requestCode;
	}
}
