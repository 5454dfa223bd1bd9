/*
 * Bridges a native AirPlay audio receiver to Java listener callbacks. The constructor hands native
 * code a weak reference to this instance. Native code then calls the on* methods with that
 * reference. Each of those methods resolves the reference and, if a listener is set, forwards the
 * event to it, always returning 0.
 */
package com.telvalia.V.Airplay;

import android.content.Context;

import com.telvalia.V.utils.Log;

import java.lang.ref.WeakReference;

public class AirplayAudio {

	private static final Log log = new Log(AirplayAudio.class);
	
	static {
		// Runs once when the class is first initialized, so these libraries are loaded before the
		// constructor's call to the native init can run.
		System.loadLibrary("crypto");
		System.loadLibrary("mDNS");
		System.loadLibrary("armv5");
	}
	
	public final native int start(String name, String devId);
	public final native int release();
	
	public final native int pause();
	public final native int resume();
	/**
	 * Takes a plain Object so native code can keep the handle and pass it back unchanged as
	 * weak_this in every callback.
	 */
	private final native int init(Object weak_this);
		
	private Context mContext = null;
	
	private AirplayAudioEventListener mEventListener = null;
	
	public interface AirplayAudioEventListener{
		
		public void onAirPlayAudioMetadata(String album, String artist, String genre, String title);
		public void onAirPlayAudioSetProgress(int current, int total);
		public void onAirPlayAudioSetAudioCover(byte[] image);
		public void onAirplayAudioStartPlay();
		public void onAirplayAudioStartStop();
	};
	
	public void setAirplayAudioEventListener(AirplayAudioEventListener l){
		// Replaces any earlier listener. Passing null clears it, and callbacks then only log and
		// return 0.
		this.mEventListener = l;
	}
	
	public AirplayAudio(Context context){
		
		log.debug("AirplayAudio ++");
		mContext = context;
		
		// A WeakReference lets native code hold a handle that does not by itself keep this object
		// reachable. That is why every callback checks get() for null.
		init(new WeakReference<AirplayAudio>(this));		
		
		log.debug("AirplayAudio --");
	}
	
	// Called by native code to notify java we started to play an audio
	@SuppressWarnings("unused")
    private int onStartPlay(Object weak_this){
		log.debug("onStartPlay");
		// If this instance has been collected, the callback returns 0 without notifying anyone.
		AirplayAudio audio = (AirplayAudio)((WeakReference)weak_this).get();		
		if (audio == null){
			return 0;
		}
		
		if (audio.mEventListener != null) {
			audio.mEventListener.onAirplayAudioStartPlay();
		}

		
		return 0;
	}
	
	// Called by native code to set the metadata
	@SuppressWarnings("unused")
    private int onSetMetadata(Object weak_this, String album, String artist, String genre, String title){
		log.debug("onSetMetadata");
		AirplayAudio audio = (AirplayAudio)((WeakReference)weak_this).get();		
		if (audio == null){
			return 0;
		}
		
		if (audio.mEventListener != null) {
			audio.mEventListener.onAirPlayAudioMetadata(album, artist, genre, title);
		}
		
		return 0;
	}
	public int onSetProgress(Object weak_this, int current, int total){
		log.debug("onSetProgress");		
		// Only logs. The current and total values are never passed to the listener.
		return 0;
	}
	
	// Called by native code to set the audio cover
	@SuppressWarnings("unused")
    public int onSetAudioCover(Object weak_this, byte[] image){
		log.debug("onSetAudioCover");
		AirplayAudio audio = (AirplayAudio)((WeakReference)weak_this).get();		
		if (audio == null){
			return 0;
		}
		
		if (audio.mEventListener != null) {
			audio.mEventListener.onAirPlayAudioSetAudioCover(image);
		}
		
		return 0;
	}
	
	@SuppressWarnings("unused")
    private int onStopPlay(Object weak_this){
		log.debug("onStopPlay");
		AirplayAudio audio = (AirplayAudio)((WeakReference)weak_this).get();		
		if (audio == null){
			return 0;
		}
		
		if (audio.mEventListener != null) {
			// The stop event is forwarded through onAirplayAudioStartStop.
			audio.mEventListener.onAirplayAudioStartStop();
		}
		
		return 0;

	}
}
