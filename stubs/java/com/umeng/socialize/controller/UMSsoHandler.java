/*
 * Stand-in for the UMeng social service's single-sign-on handler. No platform login happens here:
 * a handler only names the request code it would use, and a result handed back to it is ignored.
 */
package com.umeng.socialize.controller;

import android.content.Intent;

public abstract class UMSsoHandler {

	/**
	 * The request code under which SocializeConfig keeps this handler.
	 */
	public abstract int getRequestCode();

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
