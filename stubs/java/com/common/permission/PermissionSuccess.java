/*
 * Small working replacement for the runtime-permission helper: marks the activity method that
 * PermissionUtil calls when every permission asked for under requestCode is granted.
 */
package com.common.permission;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PermissionSuccess {
	int requestCode();
}
