/*
 * Adapts android.media.MediaPlayer to AbsMediaPlayer. The constructor registers this object as
 * every MediaPlayer listener, and each callback is passed to the matching AbsMediaPlayer listener
 * with this wrapper as the player. mPrepared guards the calls that MediaPlayer accepts only once
 * prepared. A successful prepare or onPrepared sets it, and stop, reset, release and onError clear
 * it. start launches a progress timer, and stop, reset, release, completion and error all cancel
 * it. The expected order is setDataSource, then prepare or prepareAsync, then start once prepared.
 * release ends the instance.
 */
package com.telvalia.V.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.telvalia.V.utils.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The wrapper of android.media.MediaPlayer. Each instance owns one MediaPlayer until release().
 */
public class DefMediaPlayer extends AbsMediaPlayer implements
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener,
		SurfaceHolder.Callback {

	private final Log log = new Log(this.getClass());

	/**
	 * Null after release. The guarded methods check it and do nothing then.
	 */
	private MediaPlayer mMediaPlayer = null;
	/**
	 * True from onPrepared until stop, reset, release or an error. Start, pause, seek and the
	 * time getters reach the MediaPlayer only then, as MediaPlayer allows them only in those states.
	 */
	private boolean mPrepared = false;
	/**
	 * Kept so releaseDisplay can unregister this callback from the same holder.
	 */
	private SurfaceHolder mSurfaceHolder = null;
	/**
	 * At most one timer at a time; stopProgress cancels it and drops the reference.
	 */
	private Timer mTimer = null;

	/**
	 * Any of these listeners may be null. Each forwarding method checks before calling.
	 */
	protected AbsMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = null;
	protected AbsMediaPlayer.OnCompletionListener mOnCompletionListener = null;
	protected AbsMediaPlayer.OnErrorListener mOnErrorListener = null;
	protected AbsMediaPlayer.OnInfoListener mOnInfoListener = null;
	protected AbsMediaPlayer.OnPreparedListener mOnPreparedListener = null;
	protected AbsMediaPlayer.OnProgressUpdateListener mOnProgressUpdateListener = null;
	protected AbsMediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener = null;
	protected AbsMediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener = null;

	/**
	 * Listeners are registered before any data source is set, so no MediaPlayer event can go
	 * unforwarded.
	 */
	protected DefMediaPlayer() {
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnBufferingUpdateListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnErrorListener(this);
		mMediaPlayer.setOnInfoListener(this);
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnSeekCompleteListener(this);
		mMediaPlayer.setOnVideoSizeChangedListener(this);
	}

	/**
	 * Milliseconds, or -1 before the player is prepared and after release.
	 */
	@Override
	public int getCurrentPosition() {
		// Returns -1 while unprepared, so callers can tell "no position yet" from 0 ms.
		return (null != mMediaPlayer && mPrepared) ? mMediaPlayer.getCurrentPosition() : -1;
	}

	@Override
	public int getDuration() {
		return (null != mMediaPlayer && mPrepared) ? mMediaPlayer.getDuration() : -1;
	}

	@Override
	public int getVideoHeight() {
		return (null != mMediaPlayer && mPrepared) ? mMediaPlayer.getVideoHeight() : -1;
	}

	@Override
	public int getVideoWidth() {
		return (null != mMediaPlayer && mPrepared) ? mMediaPlayer.getVideoWidth() : -1;
	}

	@Override
	public boolean isLooping() {
		return (null != mMediaPlayer) ? mMediaPlayer.isLooping() : false;
	}

	@Override
	public boolean isPlaying() {
		return (null != mMediaPlayer) ? mMediaPlayer.isPlaying() : false;
	}

	@Override
	public void pause() {
		// Before preparation the pause is dropped silently rather than passed to MediaPlayer.
		if(null != mMediaPlayer && mPrepared){
			mMediaPlayer.pause();
		}
	}

	/**
	 * A failure is reported through the error listener, as prepareAsync reports it.
	 */
	@Override
	public void prepare() {
		try{
			mMediaPlayer.prepare();
			mPrepared = true;
		}catch(IOException ex){
			// An IOException becomes MEDIA_ERROR_UNKNOWN with extra MEDIA_ERROR_IO. Going through
			// onError also stops progress and clears mPrepared.
			onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		}
	}

	@Override
	public void prepareAsync() {
		if(null != mMediaPlayer){
			// The result arrives later through onPrepared or onError.
			mMediaPlayer.prepareAsync();
		}
	}

	@Override
	public void release() {
		log.debug("release");
		// The timer is stopped first so its thread stops polling. The display is then detached
		// before the native player is released.
		stopProgress();
		releaseDisplay();
		mPrepared = false;
		if(null != mMediaPlayer){
			mMediaPlayer.release();
			// Nulling the player makes every guarded method a no-op afterwards.
			mMediaPlayer = null;
		}
	}

	@Override
	public void reset() {
		stopProgress();
		mPrepared = false;
		if(null != mMediaPlayer){
			// The player is back in its idle state, so setDataSource and a new prepare must follow
			// before start does anything.
			mMediaPlayer.reset();
		}
	}

	@Override
	public void seekTo(int msec) {
		if(null != mMediaPlayer && mPrepared){
			mMediaPlayer.seekTo(msec);
		}
	}

	/**
	 * Returns 0 when the MediaPlayer takes the path, -1 when it refuses it.
	 */
	@Override
	public int setDataSource(String path) {
		try{
			// A refused path or a call in the wrong state throws; that is logged and turned into
			// -1.
			mMediaPlayer.setDataSource(path);
			return 0;
		}catch(Exception ex){
			log.error("setDataSource(" + path + "): " + ex);
			return -1;
		}
	}

	@Override
	public void setDataSource(Context context, Uri uri) throws IllegalArgumentException, IllegalStateException, IOException {
		// Unlike the String overload, exceptions from this one reach the caller.
		mMediaPlayer.setDataSource(context, uri);
	}

	@Override
	public void setDisplay(SurfaceHolder holder) {
		if(null != mMediaPlayer){
			mMediaPlayer.setDisplay(holder);
		}
	}

	/**
	 * Shows the video on the view's surface, now if it exists, else once it is created.
	 */
	@Override
	public void setSurfaceView(SurfaceView surfaceView) {
		mSurfaceHolder = surfaceView.getHolder();
		// The callback lets surfaceCreated and surfaceDestroyed attach and detach the display as
		// the surface comes and goes.
		mSurfaceHolder.addCallback(this);
		Surface surface = mSurfaceHolder.getSurface();
		// A surface that already exists is attached now; otherwise surfaceCreated attaches it
		// later.
		if(null != surface && surface.isValid()){
			setDisplay(mSurfaceHolder);
		}
	}

	@Override
	public void releaseDisplay() {
		if(null != mSurfaceHolder){
			// The callback is removed before detaching, so a later surface event cannot reattach
			// this holder.
			mSurfaceHolder.removeCallback(this);
			mSurfaceHolder = null;
			setDisplay(null);
		}
	}

	@Override
	public void setScreenOnWhilePlaying(boolean screenOn) {
		if(null != mMediaPlayer){
			mMediaPlayer.setScreenOnWhilePlaying(screenOn);
		}
	}

	@Override
	public void setLooping(boolean looping) {
		if(null != mMediaPlayer){
			mMediaPlayer.setLooping(looping);
		}
	}

	@Override
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener bufferingUpdateListener) {
		this.mOnBufferingUpdateListener = bufferingUpdateListener;
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener completionListener) {
		this.mOnCompletionListener = completionListener;
	}

	@Override
	public void setOnErrorListener(OnErrorListener errorListener) {
		this.mOnErrorListener = errorListener;
	}

	@Override
	public void setOnInfoListener(OnInfoListener infoListener) {
		this.mOnInfoListener = infoListener;
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener preparedListener) {
		this.mOnPreparedListener = preparedListener;
	}

	@Override
	public void setOnProgressUpdateListener(OnProgressUpdateListener progressUpdateListener) {
		this.mOnProgressUpdateListener = progressUpdateListener;
	}

	@Override
	public void setOnSeekCompleteListener(OnSeekCompleteListener seekCompleteListener) {
		this.mOnSeekCompleteListener = seekCompleteListener;
	}

	@Override
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener sizeChangedListener) {
		this.mOnVideoSizeChangedListener = sizeChangedListener;
	}

	/**
	 * Does nothing until the player is prepared. Progress is reported at once and then every
	 * 250 ms on a timer thread, as VitamioMediaPlayer does.
	 */
	@Override
	public void start() {
		if(null == mMediaPlayer || !mPrepared){
			return;
		}
		mMediaPlayer.start();

		// A repeated start replaces the old timer, so progress is never reported twice.
		stopProgress();
		if(null != mOnProgressUpdateListener){
			// A daemon timer. Reports run on its thread, not the main thread, so a listener must
			// post any UI work itself.
			mTimer = new Timer(true);
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// release() may run on the main thread meanwhile; an exception here would end
					// the timer thread.
					try{
						// Reports are skipped while paused, and the listener is re-read in case it
						// was cleared.
						if(isPlaying() && null != mOnProgressUpdateListener){
							mOnProgressUpdateListener.onProgressUpdate(DefMediaPlayer.this, getCurrentPosition(), getDuration());
						}
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
			}, 0, 250);
		}
	}

	@Override
	public void stop() {
		stopProgress();
		// MediaPlayer is stopped only if prepared, but mPrepared is cleared either way.
		if(null != mMediaPlayer && mPrepared){
			mMediaPlayer.stop();
		}
		mPrepared = false;
	}

	private void stopProgress() {
		if(null != mTimer){
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * Track selection is not offered, as in VitamioMediaPlayer.
	 */
	@Override
	public int getAudioTrackCount() {
		return -1;
	}

	@Override
	public int getAudioTrack() {
		return -1;
	}

	@Override
	public void setAudioTrack(int audioTrack) {

	}

	@Override
	public int getSubtitleTrackCount() {
		return -1;
	}

	@Override
	public int getSubtitleTrack() {
		return -1;
	}

	@Override
	public void setSubtitleTrack(int track) {

	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if(null != mOnBufferingUpdateListener){
			mOnBufferingUpdateListener.onBufferingUpdate(this, percent);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Progress stops, but mPrepared stays true, so a later start can play again.
		stopProgress();
		if(null != mOnCompletionListener){
			mOnCompletionListener.onCompletion(this);
		}
	}

	/**
	 * Returns the listener's answer. MediaPlayer calls onCompletion after an error left unhandled.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Guarded calls do nothing until the next preparation. With no listener, false is
		// returned.
		stopProgress();
		mPrepared = false;
		return null != mOnErrorListener && mOnErrorListener.onError(this, what, extra);
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// False when no listener is set.
		return null != mOnInfoListener && mOnInfoListener.onInfo(this, what, extra);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Set before the listener runs, so the listener may call start at once.
		mPrepared = true;
		if(null != mOnPreparedListener){
			mOnPreparedListener.onPrepared(this);
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		if(null != mOnSeekCompleteListener){
			mOnSeekCompleteListener.onSeekComplete(this);
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		if(null != mOnVideoSizeChangedListener){
			mOnVideoSizeChangedListener.onVideoSizeChangedListener(this, width, height);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The display is attached as soon as the surface exists.
		setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The display is detached because the destroyed surface can no longer be drawn to.
		setDisplay(null);
	}
}
