/*
 * Stand-in for the UMeng social service's Tencent Weibo sign-on: see UMSsoHandler.
 */
package com.umeng.socialize.sso;

import com.umeng.socialize.controller.UMSsoHandler;

public class TencentWBSsoHandler extends UMSsoHandler {

	private static final int REQUEST_CODE = 0x5302;

	@Override
	public int getRequestCode() {
		return REQUEST_CODE;
	}
}
