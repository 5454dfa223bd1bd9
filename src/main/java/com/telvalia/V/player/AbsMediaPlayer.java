package com.telvalia.V.player;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The player the screens talk to. DefMediaPlayer wraps android.media.MediaPlayer and
 * VitamioMediaPlayer wraps Vitamio; every callback reaches the screen through the listener
 * interfaces below, with the wrapper itself as the player.
 */
public abstract class AbsMediaPlayer {

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(AbsMediaPlayer mp, int percent);
	}

	public interface OnCompletionListener {
		void onCompletion(AbsMediaPlayer mp);
	}

	/**
	 * Returns true when the error is handled.
	 */
	public interface OnErrorListener {
		boolean onError(AbsMediaPlayer mp, int what, int extra);
	}

	public interface OnInfoListener {
		boolean onInfo(AbsMediaPlayer mp, int what, int extra);
	}

	public interface OnPreparedListener {
		void onPrepared(AbsMediaPlayer mp);
	}

	/**
	 * Reports position and duration in milliseconds while playing.
	 */
	public interface OnProgressUpdateListener {
		void onProgressUpdate(AbsMediaPlayer mp, int time, int duration);
	}

	public interface OnSeekCompleteListener {
		void onSeekComplete(AbsMediaPlayer mp);
	}

	public interface OnVideoSizeChangedListener {
		void onVideoSizeChangedListener(AbsMediaPlayer mp, int width, int height);
	}

	/**
	 * The default player is a new DefMediaPlayer each time; the other is the Vitamio instance.
	 */
	public static AbsMediaPlayer getMediaPlayer(boolean useDefault) {
		return useDefault ? new DefMediaPlayer() : VitamioMediaPlayer.getInstance();
	}

	public static boolean isDefMediaPlayer(Object player) {
		return player instanceof DefMediaPlayer;
	}

	public abstract int getCurrentPosition();

	public abstract int getDuration();

	public abstract int getVideoHeight();

	public abstract int getVideoWidth();

	public abstract boolean isLooping();

	public abstract boolean isPlaying();

	public abstract void pause();

	public abstract void prepare();

	public abstract void prepareAsync();

	public abstract void release();

	public abstract void reset();

	public abstract void seekTo(int msec);

	/**
	 * Returns 0 when the path is taken, or a nonzero value when it is not.
	 */
	public abstract int setDataSource(String path);

	public abstract void setDataSource(Context context, Uri uri) throws IllegalArgumentException, IllegalStateException, IOException;

	public abstract void setDisplay(SurfaceHolder holder);

	public abstract void setSurfaceView(SurfaceView surfaceView);

	public abstract void releaseDisplay();

	public abstract void setScreenOnWhilePlaying(boolean screenOn);

	public abstract void setLooping(boolean looping);

	public abstract void setOnBufferingUpdateListener(OnBufferingUpdateListener bufferingUpdateListener);

	public abstract void setOnCompletionListener(OnCompletionListener completionListener);

	public abstract void setOnErrorListener(OnErrorListener errorListener);

	public abstract void setOnInfoListener(OnInfoListener infoListener);

	public abstract void setOnPreparedListener(OnPreparedListener preparedListener);

	public abstract void setOnProgressUpdateListener(OnProgressUpdateListener progressUpdateListener);

	public abstract void setOnSeekCompleteListener(OnSeekCompleteListener seekCompleteListener);

	public abstract void setOnVideoSizeChangedListener(OnVideoSizeChangedListener sizeChangedListener);

	public abstract void start();

	public abstract void stop();

	public abstract int getAudioTrackCount();

	public abstract int getAudioTrack();

	public abstract void setAudioTrack(int audioTrack);

	public abstract int getSubtitleTrackCount();

	public abstract int getSubtitleTrack();

	public abstract void setSubtitleTrack(int track);
}
