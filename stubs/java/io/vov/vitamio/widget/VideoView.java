/*
 * Stand-in for the Vitamio player's video view: a SurfaceView that plays through
 * android.media.MediaPlayer and passes its events to the Vitamio listeners set on it (with null as
 * the player). The media is opened and prepared as soon as the path is set; the surface is attached
 * when it appears, so playback also runs when no surface is ever created (sound only).
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import io.vov.vitamio.MediaPlayer;

public class VideoView extends SurfaceView {

	private android.media.MediaPlayer mPlayer = null;
	private SurfaceHolder mSurfaceHolder = null;
	private boolean mPrepared = false;
	/** start() was called before the media was prepared. */
	private boolean mStartWhenPrepared = false;
	/** A seek asked for before the media was prepared, or -1. */
	private long mSeekWhenPrepared = -1;

	private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	private MediaPlayer.OnErrorListener mOnErrorListener;
	private MediaPlayer.OnInfoListener mOnInfoListener;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;

	public VideoView(Context context) {
		super(context);
		getHolder().addCallback(mSurfaceCallback);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(mSurfaceCallback);
	}

	private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			mSurfaceHolder = holder;
			if (mPlayer != null) {
				mPlayer.setDisplay(holder);
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			mSurfaceHolder = null;
			if (mPlayer != null) {
				mPlayer.setDisplay(null);
			}
		}
	};

	/**
	 * Vitamio's decoding quality; android.media.MediaPlayer has no such setting, so it is ignored.
	 */
	public void setVideoQuality(int quality) {
	}

	/**
	 * Drops any earlier media, then opens and prepares this one (a file path or a URL). A failure
	 * to open is reported to the error listener.
	 */
	public void setVideoPath(String path) {
		release();
		mPlayer = new android.media.MediaPlayer();
		mPlayer.setOnPreparedListener(mPreparedListener);
		mPlayer.setOnCompletionListener(mCompletionListener);
		mPlayer.setOnErrorListener(mErrorListener);
		mPlayer.setOnInfoListener(mInfoListener);
		mPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
		mPlayer.setOnSeekCompleteListener(mSeekCompleteListener);
		mPlayer.setOnVideoSizeChangedListener(mVideoSizeChangedListener);
		try {
			mPlayer.setDataSource(path);
			if (mSurfaceHolder != null) {
				mPlayer.setDisplay(mSurfaceHolder);
			}
			mPlayer.setScreenOnWhilePlaying(true);
			mPlayer.prepareAsync();
		} catch (Exception e) {
			release();
			if (mOnErrorListener != null) {
				mOnErrorListener.onError(null, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
		}
	}

	public void start() {
		if (mPlayer != null && mPrepared) {
			mPlayer.start();
		} else {
			mStartWhenPrepared = true;
		}
	}

	public void pause() {
		mStartWhenPrepared = false;
		if (mPlayer != null && mPrepared && mPlayer.isPlaying()) {
			mPlayer.pause();
		}
	}

	public void seekTo(long msec) {
		if (mPlayer != null && mPrepared) {
			mPlayer.seekTo((int) msec);
		} else {
			mSeekWhenPrepared = msec;
		}
	}

	public boolean isPlaying() {
		return mPlayer != null && mPrepared && mPlayer.isPlaying();
	}

	/**
	 * @return the position in ms, or 0 before the media is prepared
	 */
	public long getCurrentPosition() {
		return (mPlayer != null && mPrepared) ? mPlayer.getCurrentPosition() : 0;
	}

	/**
	 * @return the duration in ms, or -1 before the media is prepared
	 */
	public long getDuration() {
		return (mPlayer != null && mPrepared) ? mPlayer.getDuration() : -1;
	}

	public int getVideoWidth() {
		return (mPlayer != null && mPrepared) ? mPlayer.getVideoWidth() : 0;
	}

	public int getVideoHeight() {
		return (mPlayer != null && mPrepared) ? mPlayer.getVideoHeight() : 0;
	}

	/**
	 * Stops and releases the media; the view can take a new path afterwards.
	 */
	public void stopPlayback() {
		if (mPlayer != null && mPrepared) {
			mPlayer.stop();
		}
		release();
	}

	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
		mOnBufferingUpdateListener = l;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		mOnCompletionListener = l;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		mOnErrorListener = l;
	}

	public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
		mOnInfoListener = l;
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener l) {
		mOnSeekCompleteListener = l;
	}

	private void release() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		mPrepared = false;
		mStartWhenPrepared = false;
		mSeekWhenPrepared = -1;
	}

	private final android.media.MediaPlayer.OnPreparedListener mPreparedListener =
			new android.media.MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(android.media.MediaPlayer mp) {
			mPrepared = true;
			if (mOnPreparedListener != null) {
				mOnPreparedListener.onPrepared(null);
			}
			// The listener may have dropped or replaced the media.
			if (mPlayer != mp) {
				return;
			}
			if (mSeekWhenPrepared >= 0) {
				mp.seekTo((int) mSeekWhenPrepared);
				mSeekWhenPrepared = -1;
			}
			if (mStartWhenPrepared) {
				mStartWhenPrepared = false;
				mp.start();
			}
		}
	};

	private final android.media.MediaPlayer.OnCompletionListener mCompletionListener =
			new android.media.MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(android.media.MediaPlayer mp) {
			if (mOnCompletionListener != null) {
				mOnCompletionListener.onCompletion(null);
			}
		}
	};

	/**
	 * Always reports the error as handled, so android.media.MediaPlayer does not go on to signal
	 * completion as well.
	 */
	private final android.media.MediaPlayer.OnErrorListener mErrorListener =
			new android.media.MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
			if (mOnErrorListener != null) {
				mOnErrorListener.onError(null, what, extra);
			}
			return true;
		}
	};

	private final android.media.MediaPlayer.OnInfoListener mInfoListener =
			new android.media.MediaPlayer.OnInfoListener() {
		@Override
		public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
			return mOnInfoListener != null && mOnInfoListener.onInfo(null, what, extra);
		}
	};

	private final android.media.MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener =
			new android.media.MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(android.media.MediaPlayer mp, int percent) {
			if (mOnBufferingUpdateListener != null) {
				mOnBufferingUpdateListener.onBufferingUpdate(null, percent);
			}
		}
	};

	private final android.media.MediaPlayer.OnSeekCompleteListener mSeekCompleteListener =
			new android.media.MediaPlayer.OnSeekCompleteListener() {
		@Override
		public void onSeekComplete(android.media.MediaPlayer mp) {
			if (mOnSeekCompleteListener != null) {
				mOnSeekCompleteListener.onSeekComplete(null);
			}
		}
	};

	/**
	 * Sizes the surface's buffers to the video, as a video view does.
	 */
	private final android.media.MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangedListener =
			new android.media.MediaPlayer.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(android.media.MediaPlayer mp, int width, int height) {
			if (width > 0 && height > 0) {
				getHolder().setFixedSize(width, height);
			}
		}
	};
}
