/*
 * Stand-in for the UMeng social service's share image. An image made from a drawable resource
 * has an android.resource:// Uri that the share sheet can hand on; one made from a bitmap has no
 * Uri, so only the text is shared with it.
 */
package com.umeng.socialize.media;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class UMImage {

	private final Uri mUri;
	private final Bitmap mBitmap;

	public UMImage(Context context, int resId) {
		mUri = new Uri.Builder()
				.scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
				.authority(context.getPackageName())
				.appendPath(String.valueOf(resId))
				.build();
		mBitmap = null;
	}

	public UMImage(Context context, Bitmap bitmap) {
		mUri = null;
		mBitmap = bitmap;
	}

	/**
	 * @return the image's Uri, or null when it is only a bitmap
	 */
	public Uri getUri() {
		return mUri;
	}
}
