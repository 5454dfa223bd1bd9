/*
 * Adapts a Vitamio VideoView to the AbsMediaPlayer interface as one shared instance that
 * getInstance creates lazily. setSurfaceView must come first: it stores the view and registers
 * this object as the view's listener, and until then most playback calls do nothing or return -1.
 * Vitamio callbacks are passed on to whichever AbsMediaPlayer listeners were set, with this
 * wrapper as the source. start() also schedules a task on a daemon Timer that reports position and
 * duration every 250 ms while the view is playing. release() cancels that Timer and clears the
 * shared instance, so the next getInstance builds a new object.
 */
package com.telvalia.V.player;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.telvalia.V.utils.Log;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.VideoView;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The wrapper of Vitamio Player
 */
public class VitamioMediaPlayer extends AbsMediaPlayer implements
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {

	private final Log log = new Log(this.getClass());

	/**
	 * Shared instance; null before the first getInstance call and again after release().
	 */
	protected static VitamioMediaPlayer sInstance = null;

    private VideoView mVideoView = null;
	private Timer mTimer = null;
	private TimerTaskProgress mTimerTask = null;

	protected AbsMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = null;
	protected AbsMediaPlayer.OnCompletionListener mOnCompletionListener = null;
	protected AbsMediaPlayer.OnErrorListener  mOnErrorListener = null;
	protected AbsMediaPlayer.OnInfoListener mOnInfoListener = null;
	protected AbsMediaPlayer.OnPreparedListener mOnPreparedListener = null;
	protected AbsMediaPlayer.OnProgressUpdateListener mOnProgressUpdateListener = null;
	protected AbsMediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener = null;

	protected VitamioMediaPlayer() {
		// A daemon Timer thread does not keep the process alive, and the progress task runs on
		// that thread, not on the UI thread.
		mTimer = new Timer(true);
	}

	public static VitamioMediaPlayer getInstance(){
        if(null == sInstance){
            sInstance = new VitamioMediaPlayer();
        }
		return sInstance;
	}
	
	@Override
	public int getCurrentPosition() {
		// The position and the three getters below all return -1 unless a view is set and playing,
		// so they also return -1 while paused.
		return (null != mVideoView && mVideoView.isPlaying()) ? (int) mVideoView.getCurrentPosition() : -1;
	}
	
	@Override
	public int getDuration() {
		return (null != mVideoView && mVideoView.isPlaying()) ? (int) mVideoView.getDuration() : -1;
	}
	
	@Override
	public int getVideoHeight() {
		return (null != mVideoView && mVideoView.isPlaying()) ? mVideoView.getVideoHeight() : -1;
	}

	@Override
	public int getVideoWidth() {
		return (null != mVideoView && mVideoView.isPlaying()) ? mVideoView.getVideoWidth() : -1;
	}
	
	@Override
	public boolean isLooping() {
		return false;
	}
	
	@Override
	public boolean isPlaying() {
		return (null != mVideoView) ? mVideoView.isPlaying() : false;
	}
	
	@Override
	public void pause() {
		if(null != mVideoView){
			mVideoView.pause();
		}
	}
	
	@Override
	public void prepare() {
		log.info("Method prepare() do nothing~~");
	}

	@Override
	public void prepareAsync() {
		log.info("Method prepareAsync() do nothing~~");
	}
	
	@Override
	public void release() {
		log.debug("release");
		// stop() only cancels the progress task; playback itself ends with stopPlayback below.
		stop();
		// A cancelled Timer cannot schedule again, so this object must not be started after
		// release; getInstance returns a fresh one instead.
		mTimer.cancel();
		if(null != mVideoView){
            mVideoView.stopPlayback();
			mVideoView = null;
		}
		sInstance = null;
	}
	
	@Override
	public void reset() {
		// Only progress reporting stops; the view and its source stay as they are.
		stop();
	}

	@Override
	public void seekTo(int msec) {
		if(null != mVideoView){
			mVideoView.seekTo(msec);
		}
	}

	@Override
	public int setDataSource(String path) {
        // Returns 0 once the path is handed to the view, or -1 if setSurfaceView has not been
        // called yet.
        int r = -1;
		if(null != mVideoView){
			mVideoView.setVideoPath(path);
            r = 0;
		}

        return r;
	}
	
	@Override
	public void setDisplay(SurfaceHolder holder) {
		log.info("setDisplay(SurfaceHolder) is replaced by setSurfaceView(SurfaceView)");
	}
	
	@Override
	public void setLooping(boolean looping) {
		log.info("Method setLooping(boolean) do nothing~~");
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
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener sizeChangedListener) {
		log.info("Method setOnVideoSizeChangedListener(OnVideoSizeChangedListener) do nothing~~");
	}

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener seekCompleteListener) {

    }

    @Override
	public void start() {
		try{
			if(null != mVideoView){
				mVideoView.start();
			}
			
			// Cancels any earlier task so repeated start() calls do not stack several 250 ms
			// reporters.
			if(null != mTimer && null != mTimerTask){
				mTimerTask.cancel();
				mTimerTask = null;
			}
	
			mTimerTask = new TimerTaskProgress();
			// First report runs at once (delay 0), then every 250 ms.
			mTimer.schedule(mTimerTask, 0, 250);
		}catch(Exception ex){
			// Any failure here, including scheduling on a Timer that release() cancelled, is
			// logged and swallowed.
			log.error("start()");
		}
	}

	@Override
	public void stop() {
		try{
			if(null != mTimer && null != mTimerTask){
				mTimerTask.cancel();
				mTimerTask = null;
			}
		}catch(Exception ex){
			log.error("stop()");
		}
	}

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
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		if(null != mOnVideoSizeChangedListener){
			mOnVideoSizeChangedListener.onVideoSizeChangedListener(this, width, height);
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		log.info("onSeekComplete(MediaPlayer) not in use.");
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if(null != mOnPreparedListener){
			mOnPreparedListener.onPrepared(this);
		}
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		if(null != mOnInfoListener){
			mOnInfoListener.onInfo(this, what, extra);
		}
		return true;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if(null != mOnErrorListener){
			mOnErrorListener.onError(this, what, extra);
		}
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if(null != mOnCompletionListener){
			mOnCompletionListener.onCompletion(this);
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if(null != mOnBufferingUpdateListener){
			mOnBufferingUpdateListener.onBufferingUpdate(this, percent);
		}
	}

	/**
	 * Reports progress only while a view and a progress listener are both set and the view is
	 * playing. Exceptions are caught because an exception leaving a TimerTask ends the Timer's
	 * thread and every later report.
	 */
	private class TimerTaskProgress extends TimerTask{
		@Override
		public void run() {
			try{
				if(null != mVideoView
				   &&	null != mOnProgressUpdateListener
                   && mVideoView.isPlaying()){

					long time = mVideoView.getCurrentPosition();
					long length = mVideoView.getDuration();
					// Millisecond values are cast to int, which holds up to about 24.8 days.
					mOnProgressUpdateListener.onProgressUpdate(VitamioMediaPlayer.this, (int)time, (int)length);
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}

    @Override
    public void setSurfaceView(SurfaceView surfaceView) {
        // Throws ClassCastException unless the view is a Vitamio VideoView.
        mVideoView = (VideoView)surfaceView;
        mVideoView.setVideoQuality(MediaPlayer.VIDEOQUALITY_HIGH);

        // Routes the view's callbacks into the on* methods above, which forward them to the
        // AbsMediaPlayer listeners.
        mVideoView.setOnBufferingUpdateListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnErrorListener(this);
        mVideoView.setOnInfoListener(this);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnSeekCompleteListener(this);
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IllegalArgumentException, IllegalStateException, IOException {

    }

    @Override
    public void releaseDisplay() {

    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {

    }
}
