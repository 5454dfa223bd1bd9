/*
 * Stand-in for the UMeng social service's Sina Weibo sign-on: see UMSsoHandler.
 */
package com.umeng.socialize.sso;

import com.umeng.socialize.controller.UMSsoHandler;

public class SinaSsoHandler extends UMSsoHandler {

	private static final int REQUEST_CODE = 0x5301;

	@Override
	public int getRequestCode() {
		return REQUEST_CODE;
	}
}
