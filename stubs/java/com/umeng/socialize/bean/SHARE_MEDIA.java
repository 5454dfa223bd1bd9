/*
 * Stand-in for the UMeng social service's platform list: only the platforms the app names.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WEIXIN,
	WEIXIN_CIRCLE,
	SINA,
	TENCENT,
	FACEBOOK,
	TWITTER
}
