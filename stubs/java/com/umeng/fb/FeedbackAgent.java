/*
 * Stand-in for the UMeng feedback service: there is no feedback server, so the feedback screen is
 * the system mail composer addressed to FEEDBACK_ADDRESS.
 */
package com.umeng.fb;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class FeedbackAgent {

	/** Where feedback mail goes. */
	public static final String FEEDBACK_ADDRESS = "feedback@telvalia.com";

	private final Context mContext;

	public FeedbackAgent(Context context) {
		mContext = context;
	}

	/**
	 * Nothing is kept on a server, so there are no replies to fetch.
	 */
	public void sync() {
	}

	/**
	 * Opens the mail composer (ACTION_SENDTO with a mailto: Uri).
	 */
	public void startFeedbackActivity() {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + FEEDBACK_ADDRESS));
		mContext.startActivity(intent);
	}
}
