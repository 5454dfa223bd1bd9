/*
 * Stand-in for the UMeng social service: openShare opens the system share sheet (ACTION_SEND in a
 * chooser) with the text set by setShareContent and, when the image set by setShareMedia has a
 * Uri, that image as EXTRA_STREAM.
 */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Intent;

import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.media.UMImage;

public class UMSocialService {

	private SocializeConfig mConfig = new SocializeConfig();
	private String mShareContent;
	private UMImage mShareMedia;

	UMSocialService() {
	}

	public SocializeConfig getConfig() {
		return mConfig;
	}

	public void setGlobalConfig(SocializeConfig config) {
		mConfig = config;
	}

	public void setShareContent(String content) {
		mShareContent = content;
	}

	public void setShareMedia(UMImage image) {
		mShareMedia = image;
	}

	/**
	 * @param directShare unused: the share sheet always lets the user pick the target
	 */
	public void openShare(Activity activity, boolean directShare) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, mShareContent);
		if (mShareMedia != null && mShareMedia.getUri() != null) {
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, mShareMedia.getUri());
		} else {
			intent.setType("text/plain");
		}
		activity.startActivity(Intent.createChooser(intent, null));
	}
}
