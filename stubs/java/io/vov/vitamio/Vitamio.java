/*
 * Stand-in for the Vitamio player library's set-up class. Playback goes through
 * android.media.MediaPlayer (see widget.VideoView), which needs no native libraries to be
 * unpacked, so the library always counts as initialized.
 */
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {

	private Vitamio() {
	}

	public static boolean isInitialized(Context context) {
		return true;
	}
}
