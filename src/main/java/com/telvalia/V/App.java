/*
 * Acts as the process-wide hub that decides which media source owns playback: local files, a DLNA
 * server, the DLNA renderer, web items, or Airplay video, photo and audio. The play entry points
 * broadcast stop actions to the player screens. Under m_SwitchLock they halt whichever other
 * flagged sources they cover and clear those flags. They then launch PlayerActivity,
 * MusicPlayActivity or ShowImage with a Bundle holding the FileItems, the start index and an
 * ItemFrom code. Player screens hand over their AbsMediaPlayer through setMediaPlayer and mark it
 * ready with setMediaPlayerLoaded. The Airplay and DLNA queries read it under m_LockMediaPlayer
 * and return neutral values until then. A connectivity receiver registered by startDlnaService
 * restarts or stops the DLNA and Airplay services when the network type or Wi-Fi address changes.
 */
package com.telvalia.V;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;

import com.telvalia.V.Airplay.AirplayAudio;
import com.telvalia.V.Airplay.AirplayVideo;
import com.telvalia.V.Image.ShowImage;
import com.telvalia.V.activity.MusicPlayActivity;
import com.telvalia.V.activity.PlayerActivity;
import com.telvalia.V.dlna.DlnaServiceManager;
import com.telvalia.V.dlna.dmr.IPlayer;
import com.telvalia.V.dlna.dmr.MediaRenderer;
import com.telvalia.V.model.FileItem;
import com.telvalia.V.model.FileItemAudio;
import com.telvalia.V.model.FileItemImage;
import com.telvalia.V.model.FileItemVideo;
import com.telvalia.V.player.AbsMediaPlayer;
import com.telvalia.V.player.DefMediaPlayer;
import com.telvalia.V.utils.Log;
import com.telvalia.V.utils.UUIDFactory;
import com.telvalia.V.utils.Utils;
import com.socks.library.KLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.fourthline.cling.android.NetworkUtils;
import org.fourthline.cling.support.lastchange.LastChange;
import org.xutils.x;

/**
 * Airplay receivers call back through the two listener interfaces and the DLNA renderer drives
 * playback through IPlayer, so this one object answers every remote control request.
 */
public class App extends Application implements AirplayAudio.AirplayAudioEventListener , AirplayVideo.AirplayVideoEventListener,IPlayer{

	//Parcelable Intent keys
	public static final String Key_Intent_FileItemList = "fileitem_list";
	public static final String Key_Intent_FileItemList_Index = "fileitem_list_index";
	public static final String Key_Intent_FileItemList_Type = "fileitem_list_type";
	public static final String Key_Intent_For_Result="intent_for_result";
	public static final String Key_Intent_Dlna_Picker_With_local = "dlna_picker_with_local";
	public static final String Key_Intent_DLNA_UDN = "dlna_device_udn";
	/**
	 * Boolean extra set by sendFileItemsToImagePlayer; it is true only on the playDlnaImage path.
	 */
	public static final String Key_Intent_From_DMR = "fileitem_from_dmr";
	/**
	 * The source of the items, a FileItem.ItemFrom code.
	 */
	public static final String key_Intent_FileItem_From = "fileitem_form";
	
	//Media Controller Action
	public static final String Media_Action_StopPhoto 	= "com.multiPlayer.dlan.media.StopPhoto";
	/**
	 * The stop, pause and pause-play actions are sent as bare broadcasts with no extras by the
	 * private helpers further down.
	 */
	public static final String Media_Action_StopVideo 	= "com.multiPlayer.dlan.media.StopVideo";
	public static final String Media_Action_StopAudio 	= "com.multiPlayer.dlan.media.StopAudio";
	public static final String Media_Action_Pause 		= "com.multiPlayer.dlan.media.Pause";
	public static final String Media_Action_PausePlay 	= "com.multiPlayer.dlan.media.PausePlay";
	public static final String Media_Action_Seek 		= "com.multiPlayer.dlan.media.Seek";
	public static final String Media_Action_Stop_All 	= "com.multiPlayer.dlan.media.StopAll";
	
	/**
	 * Assigned only in onCreate of the main process, so getInstance returns null in the
	 * DownloadingService process.
	 */
	private static App instance;
	
	/**
	 * Written under m_SwitchLock but read by the synchronized isDlnaPlaying, which locks the App
	 * object instead; volatile keeps the value visible across those two monitors.
	 */
	private volatile boolean m_bDlnaPlaying = false;
	/**
	 * Both Airplay flags are guarded by m_SwitchLock; the video flag is also set while an Airplay
	 * photo is on screen.
	 */
	private boolean m_bAirplayAudioPlaying = false;
	private boolean m_bAirplayVideoPlaying = false;
	/**
	 * m_SwitchLock orders source switches, while m_LockMediaPlayer guards mediaPlayer and
	 * mMediaPlayerLoaded so remote queries never see a half-swapped player.
	 */
	private Object m_SwitchLock = new Object();
	private Object m_LockMediaPlayer = new Object();
	private AudioManager am;
	private AirplayAudio mAirplayAudio;
	private AirplayVideo mAirplayVideo;
    /**
     * Upper bound of STREAM_MUSIC, read once in onCreate and used by every percentage and fraction
     * conversion below.
     */
    private int maxVolume;
	
	private AbsMediaPlayer mediaPlayer = null;
	/**
	 * Reset to false whenever a new player is set, so remote queries get 0 or false until the
	 * screen reports the player ready.
	 */
	private boolean mMediaPlayerLoaded = false;
   
    public static App getInstance() {
        return instance;
    }
   
    @Override
    @SuppressLint("NewApi")
	public void onCreate() {
        super.onCreate();	
        KLog.init(false);
        KLog.i("ProcessName:"+getApplicationInfo().processName);
        String downloadProcessName = "com.telvalia.V:DownloadingService";
        // Returning here skips all setup below, so instance, am and maxVolume stay unset in the
        // download process.
        if (getApplicationInfo().processName.equals(downloadProcessName)) {
        	//do not init when downloading in background
            return;
        }
        x.Ext.init(this);
        instance = this;
        // Points SAX's XMLReaderFactory at the XmlPull SAX2 driver for this process.
        System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver");
        Log.isDebug = Utils.isDebugMode(getApplicationContext());
        am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }
    
    /**
     * The receiver goes in before the DLNA service starts. While oldNetworkInfo is still null, the
     * first broadcast with a live connection makes isSameNetworkType return false and triggers
     * restartALl.
     */
    public void startDlnaService(){
    	IntentFilter wifiFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
    	registerReceiver(mWifiConnectStateReveiver, wifiFilter);
        DlnaServiceManager.getInstance().init(getApplicationContext(), this);
    	DlnaServiceManager.getInstance().startDlnaService(getApplicationContext());
    }

	/**
	 * onReceive runs on the main thread, so every stop or restart is pushed to an AsyncTask. A
	 * lost connection stops everything and a changed network type restarts everything. On the same
	 * network type, a restart happens only when a non-null Wi-Fi address differs from the last one
	 * seen.
	 */
	private BroadcastReceiver mWifiConnectStateReveiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			KLog.d("mWifiConnectStateReveiver:onReceive:action:" + intent.getAction());
			NetworkInfo currentNetworkInfo = NetworkUtils.getConnectedNetworkInfo(App.this.getApplicationContext());
			if (currentNetworkInfo != null) {
				if (isSameNetworkType(oldNetworkInfo, currentNetworkInfo)) {
					final String newIP = Utils.getLocalWifiAddress(App.this.getApplicationContext());
					if (newIP != null && !isSameIpAddress(oldIpAddress, newIP)) {
						KLog.i("The new IP is not the same as the old one, restart the mediaServer.");
						// The address is recorded before the restart is queued, so a repeat
						// broadcast with the same address does not queue a second restart.
						oldIpAddress = newIP;
						//restart mediaServer
						new AsyncTask<Integer, Integer, Integer>() {
							@Override
							protected Integer doInBackground(Integer... params) {
								// Locking App.class keeps restarts queued by back-to-back
								// broadcasts from interleaving their stop and start phases.
								synchronized (App.class) {
									restartALl();
								}
								return 0;
							}
						}.execute(0);
					}
				} else {
					KLog.i("The new NetworkInfo is not the same as the old one, restart the mediaServer.");
					oldNetworkInfo = currentNetworkInfo;
					//restart mediaServer
					new AsyncTask<Integer, Integer, Integer>() {
						@Override
						protected Integer doInBackground(Integer... params) {
							synchronized (App.class) {
								restartALl();
							}
							return 0;
						}
					}.execute(0);
				}
			} else {
				// Clearing the old info means the next connection of any type compares against
				// null and forces a full restart.
				oldNetworkInfo = null;
				//stop mediaServer
				new AsyncTask<Integer, Integer, Integer>() {
					@Override
					protected Integer doInBackground(Integer... params) {
						stopAll();
						return 0;
					}
				}.execute(0);
			}
		}
		
	};
    
    private NetworkInfo oldNetworkInfo = null;
    private String oldIpAddress = null;
    
    /**
     * Two nulls count as the same network, and exactly one null counts as different. Otherwise
     * only getType is compared, so Wi-Fi to mobile gives false while two Wi-Fi infos give true.
     */
    private boolean isSameNetworkType(NetworkInfo info1, NetworkInfo info2) {
    	boolean result = true;
    	
    	if (info1 == null && info2 == null) {
    	} else {
    		if (info1 == null || info2 == null) {
    			result = false;
    		} else {
    			KLog.i("From type: "+ info1.getTypeName() + " ===========> " + info2.getTypeName());
    			
    			if (info1.getType() != info2.getType()) {
    				result = false;
    			}
    		}
    	}
    	
    	return result;
    }
    
    private boolean isSameIpAddress(String ip1, String ip2) {
    	boolean result = true;
    	
    	KLog.i("isSameIpAddress ? ip1:" + ip1 + "  ip2:" + ip2);
    	
    	if (ip1 == null && ip2 == null) {
    	} else {
    		if (ip1 == null || ip2 == null) {
    			result = false;
    		} else {
    			result = ip1.equals(ip2);
    		}
    	}
    	
    	return result;
    }
    
    /**
     * Swapping the player always clears the loaded flag, so the caller must call
     * setMediaPlayerLoaded(true) once the new player can answer duration and position.
     */
    public void setMediaPlayer(AbsMediaPlayer player) {
    	synchronized (m_LockMediaPlayer) {
    		mediaPlayer = player;
    		mMediaPlayerLoaded = false;
		}
    }
    
    public void setMediaPlayerLoaded(boolean v) {
    	synchronized (m_LockMediaPlayer) {
    		mMediaPlayerLoaded = v;
		}	
    }
    
    /**
     * Stops Airplay and both DLNA roles through stopAll before stopping the DLNA service itself.
     */
    public void exit(){   	    	
    	stopAll(); 	
    	DlnaServiceManager.getInstance().stopDlnaService(getApplicationContext());   	
    }
    
    public synchronized void startAll() {
    	startDlnaDmr();
    	startDlnaDms();
    	startAirplay();
    }
    
    /**
     * Tears down in the reverse of startAll's order, with Airplay first and the renderer last,
     * since Airplay was published under the renderer's name.
     */
    public synchronized void stopAll() {
    	stopAirplay();
    	stopDlnaDms();
    	stopDlnaDmr();
    }
    
    /**
     * Both halves run while holding the App monitor, so startAll, stopAll and isDlnaPlaying calls
     * from other threads wait until the restart has finished.
     */
    public synchronized void restartALl() {
    	stopAll();
    	startAll();
    }
    
    public void startDlnaDmr() {
    	DlnaServiceManager.getInstance().startDlnaDmr(null);
    }
    
    public void stopDlnaDmr() {
    	DlnaServiceManager.getInstance().stopDlnaDmr();
    }
    
    public void startDlnaDms() {
    	DlnaServiceManager.getInstance().startDlnaDms(null);
    }
    
    public void stopDlnaDms() {
    	DlnaServiceManager.getInstance().stopDlnaDms();
    }
    
    /**
     * Publishes both Airplay receivers under the renderer's name, so startDlnaDmr must run first.
     * The objects are made once and only started again after a stop.
     */
    public void startAirplay() {
    	if (mAirplayVideo == null) {
    		mAirplayVideo = new AirplayVideo();
    		mAirplayVideo.setAirplayVideoEventListener(this);
    		mAirplayAudio = new AirplayAudio(this);
    		mAirplayAudio.setAirplayAudioEventListener(this);
    	}
    	// Video and audio receivers are announced with the same name and the same id.
    	mAirplayVideo.start(MediaRenderer.friendlyName, UUIDFactory.id(this));
    	mAirplayAudio.start(MediaRenderer.friendlyName, UUIDFactory.id(this));
    }
    
    /**
     * Releases the receivers but keeps the objects, which the play methods still call.
     */
    public void stopAirplay() {
    	// Both receivers are created together in startAirplay, so checking mAirplayVideo alone
    	// also covers mAirplayAudio.
    	if (mAirplayVideo != null) {
    		mAirplayVideo.release();
    		mAirplayAudio.release();
    	}
    }
    
    /**
     * This locks the App monitor, the same one held by startAll, stopAll and restartALl, so a
     * caller can block here during a service restart.
     */
    public synchronized boolean isDlnaPlaying(){
    	return m_bDlnaPlaying;
    }

    /**
     * Runnable form of the DLNA init and start, without the connectivity receiver. Its priority is
     * THREAD_PRIORITY_BACKGROUND plus THREAD_PRIORITY_LESS_FAVORABLE, 10 + 1 = 11.
     */
    class DlnaThread implements Runnable {

    	private IPlayer iplayer;
		private Context mContext;

		public DlnaThread(Context c, IPlayer p) {
			this.mContext = c;
			this.iplayer = p;
		}

		@Override
		public void run() {
			android.os.Process
					.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND
							+ android.os.Process.THREAD_PRIORITY_LESS_FAVORABLE);

			
			DlnaServiceManager.getInstance().init(mContext, iplayer);
			DlnaServiceManager.getInstance().startDlnaService(mContext);
		}
    }
    
    /**
     * These helpers only broadcast; they change no flag and no player, so each caller clears the
     * matching flag itself.
     */
    private void stopPhotoPlay(){
    	Intent i = new Intent(Media_Action_StopPhoto);   	
    	sendBroadcast(i);
    }
    private void stopVideoPlay(){
    	Intent i = new Intent(Media_Action_StopVideo);   	
    	sendBroadcast(i);
    }
    
    private void stopAudioPlay(){
    	Intent i = new Intent(Media_Action_StopAudio);   	
    	sendBroadcast(i);
    }
    
    private void setPause() {
    	Intent i = new Intent(Media_Action_Pause);
    	sendBroadcast(i);
    }
    
    private void setPlay() {
    	Intent i = new Intent(Media_Action_PausePlay);
    	sendBroadcast(i);
    }
    
    //**************** Airplay Method **********************//
    @Override
	public int onAirplayVideoPlayVideo(String URL) {    
    	// Airplay audio is paused, not released, and a DLNA renderer session is stopped before
    	// launching. The video screen gets no stop broadcast: with FLAG_ACTIVITY_SINGLE_TOP, a
    	// PlayerActivity already on top receives the new Bundle instead of a second instance.
    	KLog.d("onAirplayVideoPlayVideo");
    	synchronized (m_SwitchLock) {	
    		stopPhotoPlay();
    		stopAudioPlay();
        	if (m_bAirplayAudioPlaying) {
        		mAirplayAudio.pause();
        		m_bAirplayAudioPlaying = false;
        	}
        	
        	if (m_bDlnaPlaying) {
        		if (DlnaServiceManager.getInstance().getMediaRenderer() != null) {
        			DlnaServiceManager.getInstance().getMediaRenderer().stop();
        		}
        		m_bDlnaPlaying = false;
        	}
        	
        	ArrayList<FileItem> videos = new ArrayList<FileItem>();
			// One FileItemVideo holding the URL at index 0 is sent, from AIRPLAY.
			FileItemVideo fiv = new FileItemVideo();
			fiv.path = URL;
			videos.add(fiv);
			
			Bundle data = new Bundle();
    		data.putInt(Key_Intent_FileItemList_Index, 0);
    		data.putParcelableArrayList(Key_Intent_FileItemList,
    				videos);
    		data.putInt(key_Intent_FileItem_From, FileItem.ItemFrom.AIRPLAY);
			playVideo(data);	
			// The flag is set after the launch and the method returns 0 whatever happened.
			m_bAirplayVideoPlaying = true;
		}
    	return 0;
	}

	@Override
	public int onAirplayVideoSeek(double position) {
    	KLog.d("onAirplayVideoSeek position:"+position);
		// Airplay sends seconds as a double and seekTo takes milliseconds. For example, 12.5
		// splits into 12 s and 500 ms, giving 12500.
		int pos_s = (int)position;
		int pos_ms = (int)((position-pos_s) * 1000);
		

		
		int pos = pos_s * 1000 + pos_ms;
		
	    // A seek that arrives before the player is loaded is dropped, not queued.
	    synchronized (m_LockMediaPlayer) {
	    	if(mediaPlayer != null && mMediaPlayerLoaded) {
				mediaPlayer.seekTo(pos);
			} 
		}
		
		
		return 0;
	}

	@Override
	public double onAirplayVideoGetDuration() {
		synchronized (m_LockMediaPlayer) {
			if(mediaPlayer != null && mMediaPlayerLoaded) {
				long dur = mediaPlayer.getDuration();
				// Only a DefMediaPlayer value is divided by 1000, with integer truncation (90500
				// becomes 90); other AbsMediaPlayer types are returned unscaled.
				if (mediaPlayer instanceof DefMediaPlayer) {
					dur = dur / 1000;
				}
				return dur;
			} else {
				return 0;
			}
		}
	}

	@Override
	public double onAirplayVideoGetPosition() {
		synchronized (m_LockMediaPlayer) {
			if(mediaPlayer != null&& mMediaPlayerLoaded) {
				int pos = mediaPlayer.getCurrentPosition();
				if (mediaPlayer instanceof DefMediaPlayer) {
					pos = pos /1000;
				}
				return pos;
			} else {
				return 0;
			}
		}
	}

	@Override
	public int onAirplayVideoGetPlayState() {
		// Returns 0 while playing, 1 when loaded but not playing, and 2 when no loaded player
		// exists.
		synchronized (m_LockMediaPlayer) {
			if(mediaPlayer != null && mMediaPlayerLoaded) {
				return mediaPlayer.isPlaying() ? 0 : 1;
			} else {
				return 2;
			}
		}
	}

	@Override
	public int onAirplayVideoGetCachePercentage() {
		return 100;
	}

	@Override
	public int onAirplayVideoSetVolume(float vol) {
		// The fraction is scaled to the stream range and truncated; with maxVolume 15 and vol 0.5
		// the index is 7.
		int volume = (int) (maxVolume * vol);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		return 0;
	}

	@Override
	public int onAirplayVideoPausePlay(boolean isPause) {
		// Pause and resume reach the screens only as broadcasts; mediaPlayer is not touched here.
		if (isPause) {
			setPause();
		} else {
			setPlay();
		}
		return 0;
	}

	@Override
	public int onAirplayVideoStop() {
		synchronized (m_SwitchLock) {		
			// A stop broadcast goes out only when Airplay owns the video screen, so a local or
			// DLNA video keeps playing.
			if (m_bAirplayVideoPlaying == true) {
			    stopVideoPlay();
			}
		}
		return 0;
	}

	@Override
	public int onAirplayVideoPlayPhoto(byte[] image) {
		synchronized (m_SwitchLock) {			
			// The image is saved before anything is shown. If saving fails, the video screen and
			// any DLNA session have already been stopped but no image screen opens and the flag
			// stays false.
			stopVideoPlay();
			if (m_bAirplayVideoPlaying) {
				mAirplayVideo.sendStop();
				m_bAirplayVideoPlaying = false;
			}
			
			if (m_bDlnaPlaying) {
        		if (DlnaServiceManager.getInstance().getMediaRenderer() != null) {
        			DlnaServiceManager.getInstance().getMediaRenderer().stop();
        		}
        		m_bDlnaPlaying = false;
        	}	
			
			String savePath = saveImageFile(image);
			if (savePath != null) {
				ArrayList<FileItemImage> imgPlaylist = new ArrayList<FileItemImage>();
				Intent imgIntent = new Intent(getApplicationContext(), ShowImage.class);
				FileItemImage img = new FileItemImage();
				img.path = savePath;
				imgPlaylist.add(img);
				imgIntent.putExtra(App.Key_Intent_FileItemList_Index, 0);
				imgIntent.putExtra(App.Key_Intent_FileItemList,
						imgPlaylist);
				imgIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);			
		    	imgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				this.startActivity(imgIntent);
				// Marking a photo as Airplay video means the next switch to another source sends
				// the Airplay video stop.
				m_bAirplayVideoPlaying = true;
				
			} 
			
		}
		return 0;
	}

	/**
	 * Prefers the app's external Pictures directory and falls back to internal files when that is
	 * unavailable. Each call writes a new file named by the current millisecond time. It returns
	 * the absolute path, or null if opening or writing fails.
	 */
	private String saveImageFile(byte[] images) {
		String path = null;
		
		File imageFile = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        
        if (imageFile == null) {
        	imageFile = this.getFilesDir();
        }
        
        File file = new File(imageFile, "air_img_"+System.currentTimeMillis()+".jpg");

        try {
			// try-with-resources closes the stream even when write throws, before the outer catch
			// returns null.
			try (OutputStream os = new FileOutputStream(file)) {
				os.write(images);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return path;
		} catch (IOException e) {
			e.printStackTrace();
			return path;
		}	
        
		path = file.getAbsolutePath();
		
		return path;
	}

	@Override
	public int onAirplayVideoStopPhoto() {
		stopPhotoPlay();
		return 0;
	}

	//**************** Airplay Audio Method **********************//
	@Override
	public void onAirplayAudioStartPlay() {
		KLog.d("onAirplayAudioStartPlay");
		// Airplay audio is the new source here, so its own flag is set rather than paused. The
		// video and audio screens are stopped and any Airplay video or DLNA session is ended.
		synchronized(m_SwitchLock) {		
			stopVideoPlay();
			stopAudioPlay();
			if (m_bAirplayVideoPlaying) {
				mAirplayVideo.sendStop();
				m_bAirplayVideoPlaying = false;
			}
			
			if (m_bDlnaPlaying) {
				if (DlnaServiceManager.getInstance().getMediaRenderer() != null) {
					DlnaServiceManager.getInstance().getMediaRenderer().stop();
				}
				m_bDlnaPlaying = false;
			}
			
			m_bAirplayAudioPlaying = true;
		}
	}
	
	@Override
	public void onAirplayAudioStartStop() {
		KLog.d("onAirplayAudioStartStop");
		synchronized (m_SwitchLock) {	
			// Only the flag is cleared; no screen is stopped here.
			m_bAirplayAudioPlaying = false;
		}
	}

    public void playLocalImages(ArrayList<FileItemImage> imgs,int pos){
    	// Only the video screen is stopped, and before the lock is taken. Unlike playDmsImages,
    	// the music screen keeps running.
    	stopVideoPlay();
    	synchronized (m_SwitchLock) {		
			if (m_bAirplayVideoPlaying) {
				mAirplayVideo.sendStop();
				m_bAirplayVideoPlaying = false;
			}
			
        	if (m_bAirplayAudioPlaying) {
        		mAirplayAudio.pause();
        		m_bAirplayAudioPlaying = false;
        	}
        	
			if (m_bDlnaPlaying) {
				if (DlnaServiceManager.getInstance().getMediaRenderer() != null) {
					DlnaServiceManager.getInstance().getMediaRenderer().stop();
				}
				m_bDlnaPlaying = false;
			}
			
			sendFileItemsToImagePlayer(imgs,pos);
		}
    }
    
	public void playLocalAudios(ArrayList<FileItem> audios, int pos) {
		// The photo screen is closed while a music screen already on top is reused through
		// SINGLE_TOP with the new list and pos.
		stopPhotoPlay();
		synchronized (m_SwitchLock) {
			if (m_bAirplayVideoPlaying) {
				mAirplayVideo.sendStop();
				m_bAirplayVideoPlaying = false;
			}

			if (m_bAirplayAudioPlaying) {
				mAirplayAudio.pause();
				m_bAirplayAudioPlaying = false;
			}

			if (m_bDlnaPlaying) {
				if (DlnaServiceManager.getInstance().getMediaRenderer() != null) {
					DlnaServiceManager.getInstance().getMediaRenderer().stop();
				}
				m_bDlnaPlaying = false;
			}

			Bundle data = new Bundle();
			data.putInt(Key_Intent_FileItemList_Index, pos);
			data.putParcelableArrayList(Key_Intent_FileItemList,
					audios);
			data.putInt(key_Intent_FileItem_From, FileItem.ItemFrom.LOCAL);
			
			playMusic(data);
		}
	}

	public void playLocalVideos(ArrayList<FileItem> videos, int pos) {
		// Same sequence as playLocalAudios with the roles swapped: the photo screen is closed
		// while a video screen already on top gets the new list.
		stopPhotoPlay();
		synchronized (m_SwitchLock) {
			if (m_bAirplayVideoPlaying) {
				mAirplayVideo.sendStop();
				m_bAirplayVideoPlaying = false;
			}

			if (m_bAirplayAudioPlaying) {
				mAirplayAudio.pause();
				m_bAirplayAudioPlaying = false;
			}

			if (m_bDlnaPlaying) {
				if (DlnaServiceManager.getInstance().getMediaRenderer() != null) {
					DlnaServiceManager.getInstance().getMediaRenderer().stop();
				}
				m_bDlnaPlaying = false;
			}

			Bundle data = new Bundle();
			data.putInt(Key_Intent_FileItemList_Index, pos);
			data.putParcelableArrayList(Key_Intent_FileItemList,
					videos);
			data.putInt(key_Intent_FileItem_From, FileItem.ItemFrom.LOCAL);
			
			playVideo(data);
		}
	}
	
	public void playDmsImages(ArrayList<FileItemImage> imgs,int pos){
    	// Both the video and audio screens are stopped before the lock, so only the image screen
    	// remains.
    	stopVideoPlay();
    	stopAudioPlay();
    	synchronized (m_SwitchLock) {		
			if (m_bAirplayVideoPlaying) {
				mAirplayVideo.sendStop();
				m_bAirplayVideoPlaying = false;
			}
			
        	if (m_bAirplayAudioPlaying) {
        		mAirplayAudio.pause();
        		m_bAirplayAudioPlaying = false;
        	}
        	
			if (m_bDlnaPlaying) {
				if (DlnaServiceManager.getInstance().getMediaRenderer() != null) {
					DlnaServiceManager.getInstance().getMediaRenderer().stop();
				}
				m_bDlnaPlaying = false;
			}
			
			sendFileItemsToImagePlayer(imgs,pos);
		}
    }
    
	public void playDmsAudios(ArrayList<FileItem> audios, int pos) {
		// Unlike the local variants, this path and playDmsVideos never read or stop the DLNA
		// renderer session flagged in m_bDlnaPlaying.
		stopPhotoPlay();
		stopVideoPlay();
		synchronized (m_SwitchLock) {
			if (m_bAirplayAudioPlaying) {
				mAirplayAudio.pause();
				m_bAirplayAudioPlaying = false;
			}
			
			if (m_bAirplayVideoPlaying) {
				mAirplayVideo.sendStop();
				m_bAirplayVideoPlaying = false;
			}

			Bundle data = new Bundle();
			data.putInt(Key_Intent_FileItemList_Index, pos);
			data.putParcelableArrayList(Key_Intent_FileItemList,
					audios);
			data.putInt(key_Intent_FileItem_From, FileItem.ItemFrom.DLNA_DMS);
			
			playMusic(data);
		}
	}

	public void playDmsVideos(ArrayList<FileItem> videos, int pos) {
		stopPhotoPlay();
		stopAudioPlay();
		synchronized (m_SwitchLock) {
			if (m_bAirplayAudioPlaying) {
				mAirplayAudio.pause();
				m_bAirplayAudioPlaying = false;
			}
			
			if (m_bAirplayVideoPlaying) {
				mAirplayVideo.sendStop();
				m_bAirplayVideoPlaying = false;
			}
			
			Bundle data = new Bundle();
			data.putInt(Key_Intent_FileItemList_Index, pos);
			data.putParcelableArrayList(Key_Intent_FileItemList,
					videos);
			data.putInt(key_Intent_FileItem_From, FileItem.ItemFrom.DLNA_DMS);
			
			playVideo(data);
		}
	}
	
	@Override
	public void playDlnaVideo(FileItemVideo video) {
		stopAudioPlay();
		stopPhotoPlay();
		synchronized (m_SwitchLock) {
			if (m_bAirplayAudioPlaying) {
				mAirplayAudio.pause();
				m_bAirplayAudioPlaying = false;
			}
			
			if (m_bAirplayVideoPlaying) {
				mAirplayVideo.sendStop();
				m_bAirplayVideoPlaying = false;
			}
			
			ArrayList<FileItem> videos = new ArrayList<FileItem>();
			videos.add(video);
			Bundle data = new Bundle();
			data.putInt(Key_Intent_FileItemList_Index, 0);
			data.putParcelableArrayList(Key_Intent_FileItemList,
					videos);
			data.putInt(key_Intent_FileItem_From, FileItem.ItemFrom.DLNA_DMR);
			
			playVideo(data);
			m_bDlnaPlaying = true;
		}
	}

	@Override
	public void playDlnaAudio(FileItemAudio item) {
		stopVideoPlay();
		stopPhotoPlay();
		synchronized (m_SwitchLock) {
			if (m_bAirplayAudioPlaying) {
				mAirplayAudio.pause();
				m_bAirplayAudioPlaying = false;
			}
			if (m_bAirplayVideoPlaying) {
				mAirplayVideo.sendStop();
				m_bAirplayVideoPlaying = false;
			}

			// A single-item list at index 0 tagged DLNA_DMR, matching playDlnaVideo.
			ArrayList<FileItem> audio = new ArrayList<FileItem>();
			audio.add(item);
			Bundle data = new Bundle();
			data.putInt(Key_Intent_FileItemList_Index, 0);
			data.putParcelableArrayList(Key_Intent_FileItemList,
					audio);
			data.putInt(key_Intent_FileItem_From, FileItem.ItemFrom.DLNA_DMR);
			
			playMusic(data);
			m_bDlnaPlaying = true;
		}
	}
	
	@Override
	public void playDlnaImage(FileItemImage image) {
		stopVideoPlay();
		stopAudioPlay();
		synchronized (m_SwitchLock) {
			if (m_bAirplayAudioPlaying) {
				mAirplayAudio.pause();
				m_bAirplayAudioPlaying = false;
			}
			if (m_bAirplayVideoPlaying) {
				mAirplayVideo.sendStop();
				m_bAirplayVideoPlaying = false;
			}

			ArrayList<FileItemImage> imgs = new ArrayList<FileItemImage>();
			imgs.add(image);
			// Passes fromDmr true so ShowImage receives Key_Intent_From_DMR set.
			sendFileItemsToImagePlayer(imgs,0,true);
			m_bDlnaPlaying = true;
		}
	}

	public void playOnLineVideo(FileItemVideo video) {
		// Web playback stops all three screens before the lock, then ends every other source,
		// including a DLNA session.
		stopPhotoPlay();
		stopAudioPlay();	
		stopVideoPlay();		
		synchronized (m_SwitchLock) {
			if (m_bAirplayAudioPlaying) {
				mAirplayAudio.pause();
				m_bAirplayAudioPlaying = false;
			}

			if (m_bAirplayVideoPlaying) {
				mAirplayVideo.sendStop();
				m_bAirplayVideoPlaying = false;
			}

			if (m_bDlnaPlaying) {
				if (DlnaServiceManager.getInstance().getMediaRenderer() != null) {
					DlnaServiceManager.getInstance().getMediaRenderer().stop();
				}
				m_bDlnaPlaying = false;
			}
			
			ArrayList<FileItem> videos = new ArrayList<FileItem>();
			videos.add(video);
			Bundle data = new Bundle();
			data.putInt(Key_Intent_FileItemList_Index, 0);
			data.putParcelableArrayList(Key_Intent_FileItemList,
					videos);
			data.putInt(key_Intent_FileItem_From, FileItem.ItemFrom.WEB);
			
			playVideo(data);
		}
	}
	
	public void playOnLineAudio(FileItemAudio audio) {
		stopPhotoPlay();
		stopAudioPlay();
		stopVideoPlay();
		synchronized (m_SwitchLock) {
			if (m_bAirplayAudioPlaying) {
				mAirplayAudio.pause();
				m_bAirplayAudioPlaying = false;
			}

			if (m_bAirplayVideoPlaying) {
				mAirplayVideo.sendStop();
				m_bAirplayVideoPlaying = false;
			}

			if (m_bDlnaPlaying) {
				if (DlnaServiceManager.getInstance().getMediaRenderer() != null) {
					DlnaServiceManager.getInstance().getMediaRenderer().stop();
				}
				m_bDlnaPlaying = false;
			}
			
			ArrayList<FileItem> audios = new ArrayList<FileItem>();
			audios.add(audio);
			Bundle data = new Bundle();
			data.putInt(Key_Intent_FileItemList_Index, 0);
			data.putParcelableArrayList(Key_Intent_FileItemList,
					audios);
			data.putInt(key_Intent_FileItem_From, FileItem.ItemFrom.WEB);
			
			playMusic(data);
		}
	}
	
	public void playOnLineImages(FileItemImage image) {
		stopPhotoPlay();
		stopAudioPlay();
		stopVideoPlay();
		synchronized (m_SwitchLock) {
			if (m_bAirplayAudioPlaying) {
				mAirplayAudio.pause();
				m_bAirplayAudioPlaying = false;
			}

			if (m_bAirplayVideoPlaying) {
				mAirplayVideo.sendStop();
				m_bAirplayVideoPlaying = false;
			}

			if (m_bDlnaPlaying) {
				if (DlnaServiceManager.getInstance().getMediaRenderer() != null) {
					DlnaServiceManager.getInstance().getMediaRenderer().stop();
				}
				m_bDlnaPlaying = false;
			}
			
			ArrayList<FileItemImage> images = new ArrayList<FileItemImage>();
			images.add(image);
			// The two-argument overload sends fromDmr as false.
			sendFileItemsToImagePlayer(images,0);
		}
	}

	@Override
	public void stop() {
		synchronized (m_SwitchLock) {
			// A stop from the renderer only takes effect while DLNA owns playback; otherwise local
			// or Airplay playback is left alone.
			if(m_bDlnaPlaying) {
				stopPhotoPlay();
				stopVideoPlay();
				stopAudioPlay();
				m_bDlnaPlaying = false;
			}
		}
	}

	@Override
	public void setAVTransportLastChange(LastChange lastChange) {

	}

	@Override
	public void setRendererControlLastChange(LastChange lastChange) {

	}

	@Override
	public long getDuration() {

		// Unlike onAirplayVideoGetDuration, this divides by 1000 for every player type; 185000
		// becomes 185.
		synchronized (m_LockMediaPlayer) {
			if (mediaPlayer != null && mMediaPlayerLoaded) {
				// duration ms
				return mediaPlayer.getDuration() / 1000;
			} else {
				return 0;
			}
		}

	}

	@Override
	public long getPosition() {
		
		synchronized (m_LockMediaPlayer) {
			if(mediaPlayer != null && mMediaPlayerLoaded) {
				// Integer division drops the fraction, so 4999 reports as 4.
				int pos = mediaPlayer.getCurrentPosition();
				//unit is secs
				return pos / 1000;
			} else {
				return 0;
			}
		}
		 
	}

	@Override
	public void play() {
		setPlay();
	}

	@Override
	public void pause() {
		setPause();
	}

	@Override
	public void seek(long millisecs) {
		
		synchronized (m_LockMediaPlayer) {
			if(mediaPlayer != null && mMediaPlayerLoaded) {
				// The long is cast straight to int, and nothing happens until a player is loaded.
				mediaPlayer.seekTo((int)millisecs);
			}
		}

	}

	@Override
	public boolean isPlaying() {
		synchronized (m_LockMediaPlayer) {
			if (mediaPlayer != null && mMediaPlayerLoaded) {
				return mediaPlayer.isPlaying();
			} else {
				return false;
			}
		}
	}

	@Override
	public boolean isPlayerLoaded(){
		synchronized (m_LockMediaPlayer) {
			return mMediaPlayerLoaded;
		}
	}
	
	@Override
	public boolean getMute() {
		// Mute is inferred from the volume reading, not from setMute's state. With maxVolume 15,
		// index 1 gives 100 * 1 / 15 = 6, so the stream counts as unmuted.
		return getVolume() == 0;
	}

	@Override
	public void setMute(boolean mute) {
		am.setStreamMute(AudioManager.STREAM_MUSIC, mute);
	}

	@Override
	public int getVolume() {
		int curVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Multiplying before dividing keeps integer precision; with maxVolume 15 and index 7 the
		// result is 700 / 15 = 46.
		int vol = 100 * curVol / maxVolume;
		return vol;
	}

	@Override
	public void setVolume(long percentage) {
		// Percent to stream index with truncation; 50 percent of 15 is 750 / 100 = 7.
		long vol = maxVolume * percentage / 100;
		am.setStreamVolume(AudioManager.STREAM_MUSIC, (int)vol, 0);
	}
	
	private void playVideo(Bundle data) {
		Intent intent = new Intent(this.getApplicationContext(), PlayerActivity.class);
		intent.putExtras(data);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
		// context, not from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(intent);
	}
	
	private void playMusic(Bundle data) {
		Intent intent = new Intent(this.getApplicationContext(), MusicPlayActivity.class);
		intent.putExtras(data);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(intent);
	}
	
	private void sendFileItemsToImagePlayer(ArrayList<FileItemImage> images,int index){
		sendFileItemsToImagePlayer(images,index,false);
	}
		
	/**
	 * Shared by every image path; only playDlnaImage passes true.
	 */
	private void sendFileItemsToImagePlayer(ArrayList<FileItemImage> images,int index,boolean fromDmr){
		Intent intent = new Intent(getApplicationContext(), ShowImage.class);
		intent.putExtra(App.Key_Intent_FileItemList_Index, index);
		intent.putExtra(App.Key_Intent_From_DMR, fromDmr);
		intent.putParcelableArrayListExtra(App.Key_Intent_FileItemList,
							images);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(intent);
	}
	
	public void sendDlnaPause(){
		// These three forward to the renderer only while a DLNA session owns playback.
		if(isDlnaPlaying())DlnaServiceManager.getInstance().getMediaRenderer().pause();
	}
	
	public void sendDlnaPlaying(){
		if(isDlnaPlaying())DlnaServiceManager.getInstance().getMediaRenderer().play();
	}
	
	public void sendDlnaStop(){
		if(isDlnaPlaying())DlnaServiceManager.getInstance().getMediaRenderer().stop();
	}

	@Override
	public void onAirPlayAudioMetadata(String album, String artist,
			String style, String name) {
		// Metadata is logged only; progress and cover callbacks below do nothing.
		KLog.d("onAirPlayAudioMetadata album:"+album+"  artist:"+artist+"  style:"+style+" name:"+name);
		
	}

	@Override
	public void onAirPlayAudioSetProgress(int cursec, int totalsec) {
		
	}

	@Override
	public void onAirPlayAudioSetAudioCover(byte[] audioCover) {
		
	}
	
}
