package com.telvalia.V.Airplay;

import com.telvalia.V.dlna.DlnaServiceManager;
import com.telvalia.V.utils.Log;

import java.lang.ref.WeakReference;

public class AirplayVideo {
	
	private static final Log log;
	
	static {
		// The log field is assigned only after both libraries load. A load failure therefore fails
		// class initialisation before log exists.
		System.loadLibrary("mDNS");
		System.loadLibrary("armv6");
		log = new Log(AirplayVideo.class);
	}
	
	/**
	 * State codes exchanged with native code and the listener. NONE is the only negative value,
	 * and native code receives STOPED when no instance or listener can answer.
	 */
	public static final int AIRPLAY_STATE_NONE = -1;
	public static final int AIRPLAY_STATE_PLAYING = 0;
	public static final int AIRPLAY_STATE_PAUSED = 1;
	public static final int AIRPLAY_STATE_LOADING = 2;
	public static final int AIRPLAY_STATE_STOPED = 3;
	public static final int AIRPLAY_STATE_LOADING_PAUSED = 4;

	private final native int init(Object weak_this);
	
	public final native int start(String name, String devId);
	public final native int stop();
	public final native int release();
	
	public final native int sendStateEvent(int state);
	public final native int pausePlay(boolean state);
	
	public final native int bufferStart();
	public final native int bufferEnd();

	private AirplayVideoEventListener mEventListener = null;
	
	/**
	 * Volatile because native callbacks set and clear it, while sendStop reads it from callers.
	 */
	private volatile boolean isPlaying = false;
	
	public static native byte[] getKey01();
	
	public interface AirplayVideoEventListener{

		public int onAirplayVideoSetVolume(float volume);
		public int onAirplayVideoSeek(double pos);
		public int onAirplayVideoStop();
		public int onAirplayVideoPlayPhoto(byte[] imgData);
		public int onAirplayVideoPlayVideo(String url);
		public int onAirplayVideoStopPhoto();
		public double onAirplayVideoGetPosition();
		public double onAirplayVideoGetDuration();
		public int onAirplayVideoGetCachePercentage();
		public int onAirplayVideoGetPlayState();
		public int onAirplayVideoPausePlay(boolean state);
	};
	
	public void setAirplayVideoEventListener(AirplayVideoEventListener l){
		this.mEventListener = l;
	}

	public AirplayVideo() {
		init(new WeakReference<AirplayVideo>(this));
	}
	
	/**
	 * Native stop() is issued only while a video is marked playing, but the flag is always cleared
	 * afterwards. A second call is therefore a no-op.
	 */
	public synchronized void sendStop() {
		if (isPlaying) {
			stop();
		}
		isPlaying = false;
	}
	
	// Called by native code to notify java we recv a play command
	@SuppressWarnings("unused")
    private int onPlayVideo(Object weak_this, String url){
		log.debug("onPlayVideo url:" + url);
		// Stops the DLNA renderer before handing over the URL, so both do not play at once. This
		// happens even if this instance has already been collected.
		if (DlnaServiceManager.getInstance().getMediaRenderer() != null) {
			DlnaServiceManager.getInstance().getMediaRenderer().stop();
		}
		AirplayVideo video = (AirplayVideo)((WeakReference)weak_this).get();
		if (video == null){
			return 0;
		}
		if( video.mEventListener != null){
			video.mEventListener.onAirplayVideoPlayVideo(url);
			// Marked playing only when a listener took the URL. Without a listener, a later onStop
			// or sendStop does nothing.
			video.isPlaying = true;
		}
		return 0;
		
	}
	// Called by native code to notify java we recv a seek command
	@SuppressWarnings("unused")
    private int onSeek(Object weak_this, double pos){
		log.debug("onSeek " + pos);
		AirplayVideo video = (AirplayVideo)((WeakReference)weak_this).get();
		if (video == null){
			return 0;
		}
		if( video.mEventListener != null){
			video.mEventListener.onAirplayVideoSeek(pos);
		}
		return 0;
		
	}
	// Called by native code to get the duration
	@SuppressWarnings("unused")
    private double onGetDuration(Object weak_this){
		AirplayVideo video = (AirplayVideo)((WeakReference)weak_this).get();
		// Returns 0 both for a collected instance and for a missing listener, the same value as an
		// unknown duration.
		if (video == null)
			return 0;

		if(video.mEventListener != null)
			return video.mEventListener.onAirplayVideoGetDuration();
		else
			return 0;
		
	}
	// Called by native code to get the position
	@SuppressWarnings("unused")
    private double onGetPostion(Object weak_this){
		AirplayVideo video = (AirplayVideo)((WeakReference)weak_this).get();
		if (video == null)
			return 0;

		if(video.mEventListener != null){
			return video.mEventListener.onAirplayVideoGetPosition();
		}
		return 0;
		
	}
	
	// Called by native code to get the play state
	@SuppressWarnings("unused")
    private int onGetPlayState(Object weak_this){
		AirplayVideo video = (AirplayVideo)((WeakReference)weak_this).get();
		if (video == null)
			return AIRPLAY_STATE_STOPED;

		if(video.mEventListener != null){
			return video.mEventListener.onAirplayVideoGetPlayState();
		}
		return AIRPLAY_STATE_STOPED;
		
	}
	// Called by native code to get the cache percentage
	@SuppressWarnings("unused")
    private int onGetCachePercentage(Object weak_this){
		// Always reports a fully cached stream and never asks the listener.
		return 100;
		
	}
	
	// Called by native code to notify java we recv a volume command
	@SuppressWarnings("unused")
    private int onSetVolume(Object weak_this, float volume){
		AirplayVideo video = (AirplayVideo)((WeakReference)weak_this).get();
		if (video == null){
			return 0;
		}
		if( video.mEventListener != null){
			video.mEventListener.onAirplayVideoSetVolume(volume);
		}
		return 0;
		
	}
	// Called by native code to notify java we recv a pause or resume command
	@SuppressWarnings("unused")
    private int onPausePlay(Object weak_this, boolean state){
		//state true -pause else -recovery
		log.info("onPausePlay:" + state);
		AirplayVideo video = (AirplayVideo)((WeakReference)weak_this).get();
		if (video == null){
			return 0;
		}
		if( video.mEventListener != null){
			video.mEventListener.onAirplayVideoPausePlay(state);
		}
		return 0;
		
	}

	// Called by native code to notify java we recv a stop command
	@SuppressWarnings("unused")
    private int onStop(Object weak_this){
		AirplayVideo video = (AirplayVideo)((WeakReference)weak_this).get();
		if (video == null){
			return 0;
		}
		// Forwards only while playing, so repeated stops, or a stop with no video started, never
		// reach the listener.
		if( video.mEventListener != null && video.isPlaying){
			video.mEventListener.onAirplayVideoStop();
			video.isPlaying = false;
		}
		return 0;
		
	}

	// Called by native code to notify java we recv a stop photo command
	@SuppressWarnings("unused")
    private int onStopPhoto(Object weak_this){
		log.debug("onStopPhoto");
		AirplayVideo video = (AirplayVideo)((WeakReference)weak_this).get();
		if (video == null){
			return 0;
		}
		if( video.mEventListener != null ){
			video.mEventListener.onAirplayVideoStopPhoto();
		}
		return 0;
		
	}
	
	// Called by native code to notify java we recv a photo to play
	@SuppressWarnings("unused")
    private int onPlayPhoto(Object weak_this, byte[] imgData){
		AirplayVideo video = (AirplayVideo)((WeakReference)weak_this).get();
		if (video == null){
			return 0;
		}
		if( video.mEventListener != null){
			video.mEventListener.onAirplayVideoPlayPhoto(imgData);
		}
		return 0;
		
	}
}
