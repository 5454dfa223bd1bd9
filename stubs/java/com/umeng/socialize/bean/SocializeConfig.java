/*
 * Stand-in for the UMeng social service's configuration: it keeps what is set on it. The system
 * share sheet that UMSocialService opens offers whatever apps are installed, so nothing here
 * changes which targets appear.
 */
package com.umeng.socialize.bean;

import android.content.Context;
import android.util.SparseArray;

import com.umeng.socialize.controller.UMSsoHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SocializeConfig {

	private final List<SHARE_MEDIA> mPlatforms = new ArrayList<SHARE_MEDIA>();
	private final List<SHARE_MEDIA> mAppPlatforms = new ArrayList<SHARE_MEDIA>();
	private final SparseArray<UMSsoHandler> mSsoHandlers = new SparseArray<UMSsoHandler>();
	private boolean mShareSms = true;
	private boolean mShareMail = true;
	private String mWXAppId;
	private String mWXContentUrl;
	private String mWXCircleAppId;
	private String mWXCircleContentUrl;

	public void setPlatforms(SHARE_MEDIA... platforms) {
		mPlatforms.clear();
		mPlatforms.addAll(Arrays.asList(platforms));
	}

	public void setShareSms(boolean shareSms) {
		mShareSms = shareSms;
	}

	public void setShareMail(boolean shareMail) {
		mShareMail = shareMail;
	}

	public void setSsoHandler(UMSsoHandler handler) {
		mSsoHandlers.put(handler.getRequestCode(), handler);
	}

	/**
	 * @return the handler set for this request code, or null
	 */
	public UMSsoHandler getSsoHandler(int requestCode) {
		return mSsoHandlers.get(requestCode);
	}

	public void supportAppPlatform(Context context, SHARE_MEDIA platform, String descriptor, boolean support) {
		mAppPlatforms.remove(platform);
		if (support) {
			mAppPlatforms.add(platform);
		}
	}

	public void supportWXPlatform(Context context, String appId, String contentUrl) {
		mWXAppId = appId;
		mWXContentUrl = contentUrl;
	}

	public void supportWXCirclePlatform(Context context, String appId, String contentUrl) {
		mWXCircleAppId = appId;
		mWXCircleContentUrl = contentUrl;
	}
}
