/*
 * Plays the list of audio items passed in the launching intent, one after another, and shows the
 * title, artist, elapsed time and a seek bar. Most control runs as messages on mHandler.
 * handleIntent queues a play message, play builds a player through createMediaPlayer, onPrepared
 * starts it and begins a 500 ms progress loop, and completion or an error queues the next item or
 * a retry. An error from the default player retries the same item with useDefault false; an error
 * from the other kind skips ahead. Broadcast commands, audio focus changes and the buttons act on
 * the single current player, which is also handed to the App object.
 */
package com.telvalia.V.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvalia.V.App;
import com.telvalia.V.R;
import com.telvalia.V.base.BaseActivity;
import com.telvalia.V.model.FileItem;
import com.telvalia.V.model.FileItemAudio;
import com.telvalia.V.player.AbsMediaPlayer;
import com.telvalia.V.utils.SystemUtility;
import com.socks.library.KLog;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;

import io.vov.vitamio.Vitamio;

import java.util.ArrayList;

public class MusicPlayActivity extends BaseActivity implements StaticHandler.OnHandleStaticMessageListener,
        View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        AbsMediaPlayer.OnPreparedListener,
        AbsMediaPlayer.OnCompletionListener,
        AbsMediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

	/**
	 * Message codes dispatched by msg.what in onHandleMessage, so each value must stay distinct.
	 */
	private final static int MSG_PLAY_MUSIC = 0x1;
	private final static int MSG_PLAY_NEXT = 0x2;
	private final static int MSG_UPDATE_PROGRESS = 0x3;
	private final static int MEDIA_PLAYER_ERROR = 0x4;
	private final static int SHOW_LOADING_PROGRESS = 0x5;
	private final static int DISMISS_LOADING_PROGRESS = 0x6;

	/**
	 * Replaced as a whole by handleIntent, and null when the intent carries no list extra.
	 */
	private ArrayList<FileItemAudio> mFileItems = new ArrayList<FileItemAudio>();
	/**
	 * Position in mFileItems of the item being played. playNext advances it, and play, the share
	 * button and the renderer picker all read it.
	 */
	private int mPlayIndex = 0;
	private AbsMediaPlayer mediaPlayer = null;
	/**
	 * Set only when a transient focus loss paused playback. AUDIOFOCUS_GAIN then resumes only
	 * those pauses, and not pauses made by the user or caused by a permanent loss.
	 */
	private boolean mPausedByTransientLossOfFocus = false;
	
	/**
	 * Set in onStartTrackingTouch and cleared on release and in play; while it is set,
	 * updateProgress leaves the bar alone.
	 */
	private boolean isSeekbarTracking = false;		//应对拖进度与播放进度条的冲突
	/**
	 * Read from App.key_Intent_FileItem_From. For items from the web, sharing uses the item's
	 * referer if it has one.
	 */
	private int mItemFrom = -1;

	private ImageButton mBtnPlayToDmr;
	private ImageButton mBtnPlayPause;
	private ImageButton mBtnPlayNext;
	private ImageButton mBtnShare;
	private TextView mMusicTitle;
	private TextView mMusicArtist;
	private TextView mMusicTimes;
	private SeekBar mMusicSeekbar;

	/**
	 * Holds this activity only weakly, so queued messages cannot keep a closed activity alive.
	 */
	private StaticHandler mHandler = new StaticHandler(this);
	private AudioManager audioManager;

	/**
	 * Only one loading dialog is kept at a time, and cancelling it closes the whole screen.
	 */
	private ProgressDialog mLoadingProgressDlg = null;

	private UMSocialService umSocialService;

	/**
	 * Sets up the share panel that onClick fills and opens. TENCENT and SINA are the listed
	 * platforms with SSO handlers, SMS and mail sharing are turned off, and FACEBOOK, TWITTER and
	 * the two WX platforms are added, the WX ones pointing at the app's store page.
	 */
	private void setupSocialService()
	{
		// 配置需要分享的相关平台
		umSocialService = UMServiceFactory.getUMSocialService(this.getClass()
				.getName(), RequestType.SOCIAL);
		SocializeConfig cfg = umSocialService.getConfig();
		SHARE_MEDIA[] platform_filter = new SHARE_MEDIA[] { SHARE_MEDIA.TENCENT,SHARE_MEDIA.SINA };
		cfg.setPlatforms(platform_filter);
		cfg.setShareSms(false);
		cfg.setShareMail(false);

		cfg.setSsoHandler(new SinaSsoHandler());			// 配置SSO
		cfg.setSsoHandler(new TencentWBSsoHandler());

		// 添加 Facebook平台支持
		cfg.supportAppPlatform(this, SHARE_MEDIA.FACEBOOK,
				this.getClass().getName(), true);
		cfg.supportAppPlatform(this, SHARE_MEDIA.TWITTER,
				this.getClass().getName(), true);

		String appId = "YOUR_WX_APP_ID";

		final String sharePage = "https://play.google.com/store/apps/details?id="+getPackageName();
		// 添加微信平台
		cfg.supportWXPlatform(this, appId, sharePage);
		// 添加微信朋友圈
		cfg.supportWXCirclePlatform(this, appId,
				sharePage);
	}


	@Override
	public void onHandleMessage(Message msg) {
		// Every playback change started from a player callback, button or focus event that posts
		// here is carried out one at a time, in queue order, on the handler's thread.
		switch (msg.what) {
		case MSG_PLAY_MUSIC:
			play(true,mPlayIndex);			// 首次播放默认使用Android自带播放器
			break;
		case MSG_PLAY_NEXT:
			playNext();
			break;
		case MSG_UPDATE_PROGRESS:
			updateProgress();
			// Reschedules itself every 500 ms. The loop ends only when this pending message is
			// removed, which onCompletion, the next button, onBackPressed and onDestroy do.
			mHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, 500);
			break;
			case MEDIA_PLAYER_ERROR://::出错后的处理，播放调换或推出
				// msg.obj is the failed player, attached by onError. Example: item 1 fails on the
				// default player and is retried with useDefault false; if that also fails,
				// playNext moves on to item 2.
				if(AbsMediaPlayer.isDefMediaPlayer(msg.obj))
				{
					destroyMediaPlayer(true);
					play(false,mPlayIndex);
				}
				else
				{
					destroyMediaPlayer(false);
					playNext();
				}
				break;
			case SHOW_LOADING_PROGRESS:
				// A dialog left showing from an earlier stream is closed first, so the field never
				// loses track of a live dialog.
				if (null != mLoadingProgressDlg && mLoadingProgressDlg.isShowing())
				{
					mLoadingProgressDlg.dismiss();
					mLoadingProgressDlg = null;
				}
				mLoadingProgressDlg = new ProgressDialog(this);
				mLoadingProgressDlg.setMessage(getString(R.string.loading));
				mLoadingProgressDlg.setCanceledOnTouchOutside(false);
				mLoadingProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
				mLoadingProgressDlg.show();
				break;
			case DISMISS_LOADING_PROGRESS:
				if (null != mLoadingProgressDlg)
				{
					mLoadingProgressDlg.dismiss();
					mLoadingProgressDlg = null;
				}
				break;
		}
	}

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With Vitamio not initialized, the method returns before any layout, views, receiver or
		// audio manager exist. onDestroy still works because each of its steps checks a flag or a
		// null first.
		if(!Vitamio.isInitialized(getApplicationContext()))
			return;

		setContentView(R.layout.music_play_fragment);

		// setFinishOnTouchOutside exists only from API 11, which is why both the version check and
		// the lint suppression are here.
		if (Build.VERSION.SDK_INT >= 11) {
			this.setFinishOnTouchOutside(false);
		}

		mMusicTitle = (TextView)findViewById(R.id.music_title);
		mMusicArtist = (TextView)findViewById(R.id.music_artist);
		mMusicTimes = (TextView)findViewById(R.id.music_time);
		mMusicSeekbar = (SeekBar)findViewById(R.id.music_seekbar);
		mMusicSeekbar.setOnSeekBarChangeListener(this);
		mBtnPlayToDmr = (ImageButton) findViewById(R.id.music_play_to_dlna_dmr);
		mBtnPlayToDmr.setOnClickListener(this);
		mBtnPlayPause = (ImageButton) findViewById(R.id.music_play_pause);
		mBtnPlayPause.setOnClickListener(this);
		mBtnPlayNext = (ImageButton) findViewById(R.id.music_play_next);
		mBtnPlayNext.setOnClickListener(this);

		mBtnShare = (ImageButton) findViewById(R.id.ib_page_music_play_share);
		mBtnShare.setOnClickListener(this);

		audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);

		// Runs after the views and audioManager are set, because the queued play message writes
		// into the views and onPrepared requests focus.
		handleIntent(getIntent());

		setupSocialService();
		regReceiver();
	}
	
	/**
	 * Keeps unRegReceiver from unregistering a receiver that was never registered, for example
	 * after onCreate returned early.
	 */
	private boolean isCmdReceiverRegisted = false;
	/**
	 * Either stop action closes the screen. Pause and PausePlay act only when the player is in the
	 * opposite state.
	 */
	BroadcastReceiver CmdReceiver = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent) {			
			String strAction = intent.getAction();
			if(strAction.equals(App.Media_Action_Stop_All)
					||strAction.equals(App.Media_Action_StopAudio))
			{
				finish();					
			}				
			else if(strAction.equals(App.Media_Action_Pause))
				setPause();
			else if(strAction.equals(App.Media_Action_PausePlay))
				setPlay();
		}
	};
	
	
	
	/**
	 * Registers for the four actions CmdReceiver handles; onDestroy undoes this through
	 * unRegReceiver.
	 */
	private void regReceiver()
	{
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(App.Media_Action_Stop_All);
		mFilter.addAction(App.Media_Action_StopAudio);
		mFilter.addAction(App.Media_Action_Pause);
		mFilter.addAction(App.Media_Action_PausePlay);
		registerReceiver(CmdReceiver, mFilter);
		isCmdReceiverRegisted = true;
	}
	
	private void unRegReceiver()
	{
		if(isCmdReceiverRegisted)
			unregisterReceiver(CmdReceiver);
		isCmdReceiverRegisted = false;
	}

	/**
	 * Replaces any current player with a new one of the requested kind and starts asynchronous
	 * preparation, after which onPrepared or onError carries on. A nonzero setDataSource result
	 * goes to onError with what 1, so it takes the same retry-or-skip path as an error during
	 * playback.
	 */
	protected void createMediaPlayer(boolean useDefault,String uri) {

		KLog.i("createMediaPlayer()"+uri+"  useDefault:"+useDefault);

		destroyMediaPlayer(true);

		mediaPlayer = AbsMediaPlayer.getMediaPlayer(useDefault);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnPreparedListener(this);

		int iRet = mediaPlayer.setDataSource(uri);
		if (0 == iRet)
		{
			if (uri.startsWith("http://")
					|| uri.startsWith("rtsp://"))
			{
				mHandler.sendEmptyMessage(SHOW_LOADING_PROGRESS);
			}
			mediaPlayer.prepareAsync();
			((App)getApplication()).setMediaPlayer(mediaPlayer);
		} else {
			onError(mediaPlayer, 1, 0);
		}

	}
	/**
	 * Clears the player both here and on the App. It does nothing when there is no player, so
	 * calling it twice is harmless.
	 */
	protected void destroyMediaPlayer(boolean isDefault) {
		KLog.d("destroyMediaPlayer");
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
			((App)getApplication()).setMediaPlayer(null);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		KLog.i("onBackPressed++");
		// For items whose source is DLNA_DMR, the renderer is also told to stop.
		if(mItemFrom == FileItem.ItemFrom.DLNA_DMR) ((App)getApplication()).sendDlnaStop();
		mHandler.removeMessages(MSG_UPDATE_PROGRESS);
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			// Because the player is released and set to null here, onDestroy later skips its own
			// stop and release.
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (audioManager != null) {
			audioManager.abandonAudioFocus(this);
		}
	}

	@Override
	protected void onDestroy() {
		// Each teardown step checks its own state, so this works after an early return from
		// onCreate or after onBackPressed has already released the player.
		super.onDestroy();
		KLog.i("onDestroy++");
		unRegReceiver();
		mHandler.removeMessages(MSG_UPDATE_PROGRESS);
		if (null != mLoadingProgressDlg) {
			mLoadingProgressDlg.dismiss();
		}
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}

			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (audioManager != null) {
			audioManager.abandonAudioFocus(this);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent replaces the list, index and source and queues play; the old player is
		// released when createMediaPlayer runs.
		handleIntent(intent);

	}

	/**
	 * A missing index extra reads as 0, and a missing source reads as 0. A null or empty
	 * list closes the screen instead of playing.
	 */
	private void handleIntent(Intent intent)
	{
		Bundle data = intent.getExtras();
		// The index is used as given, so the sender must pass one inside the list.
		mPlayIndex = data.getInt(App.Key_Intent_FileItemList_Index);
		mFileItems = data.getParcelableArrayList(App.Key_Intent_FileItemList);
		mItemFrom = data.getInt(App.key_Intent_FileItem_From);

		if (null != mFileItems && mFileItems.size() > 0)
			mHandler.sendEmptyMessage(MSG_PLAY_MUSIC);
		else
			finish();

		KLog.i("index:"+mPlayIndex+"  size:"+(mFileItems == null ? 0 : mFileItems.size()));
	}

	private void play(boolean useDefaultPlayer,int index) {

		// -1 is the only index that skips playback. The labels and bar are reset before the new
		// player exists, so the previous item's progress is not shown while the new one loads.
		if (index != -1) {
			isSeekbarTracking = false;
			FileItemAudio item = mFileItems.get(mPlayIndex);
			KLog.d("play:url:"+item.path);
			mMusicTitle.setText(item.title);
			mMusicArtist.setText(item.artist);
			mMusicTimes.setText(R.string.nulltime);
			mMusicSeekbar.setProgress(0);
			createMediaPlayer(useDefaultPlayer,item.path);
		}
	}

	/**
	 * Stepping past the last item closes the screen rather than wrapping. With 3 items, index 2
	 * becomes 3, which reaches the size, so the screen finishes; a step queued after that
	 * finishes it again instead of playing.
	 */
	private void playNext()
	{
		if (mPlayIndex != -1)
		{
			mPlayIndex++;
			if (mPlayIndex >= mFileItems.size())
				finish();
			else
				mHandler.sendEmptyMessage(MSG_PLAY_MUSIC);
		}
	}
	
	/**
	 * Used only by onAudioFocusChange. Unlike setPlay, its resume branch also requests audio focus
	 * again.
	 */
	private void pause_play() {
		KLog.i("++");
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				mBtnPlayPause.setImageResource(R.drawable.btn_drawable_media_play);
			} else {
				mediaPlayer.start();
				mBtnPlayPause.setImageResource(R.drawable.btn_drawable_media_pause);
				audioManager.requestAudioFocus(this,
						AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN);
			}
		}
	}
	
	/**
	 * Does nothing with no player or when already paused, so repeated Pause broadcasts are
	 * harmless.
	 */
	private void setPause()
	{
		KLog.i("++");
		if(mediaPlayer != null && mediaPlayer.isPlaying())
		{
			mediaPlayer.pause();
			mBtnPlayPause.setImageResource(R.drawable.btn_drawable_media_play);
		}
	}
	
	/**
	 * Resumes without requesting audio focus, unlike pause_play and onActivityResult.
	 */
	private void setPlay()
	{
		if(mediaPlayer != null && !mediaPlayer.isPlaying())
		{
			mediaPlayer.start();
			mBtnPlayPause.setImageResource(R.drawable.btn_drawable_media_pause);
		}
	}

	/**
	 * The duration becomes the bar's max, so progress equals a seek position in the player's own
	 * units. Example: duration 180000 and position 45000 put the thumb a quarter of the way along.
	 * The time label still updates while the user drags.
	 */
	private void updateProgress() {
		if(mediaPlayer != null) {
			long duration = mediaPlayer.getDuration();
			long position = mediaPlayer.getCurrentPosition();
			if(mMusicSeekbar != null && !isSeekbarTracking)
			{
				mMusicSeekbar.setMax((int) duration);
				mMusicSeekbar.setProgress((int) position);
			}
			String strTime = SystemUtility.getTimeString((int)position) + "/" + SystemUtility.getTimeString((int)duration);
			mMusicTimes.setText(strTime);
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ib_page_music_play_share :
				final String packageUrl = "https://play.google.com/store/apps/details?id="+getPackageName();
				// Shares the item at mPlayIndex.
				FileItemAudio fia = mFileItems.get(mPlayIndex);
				final String mediaName = fia.title;
				final String wxCircleContentTitle= getString(R.string.common_str_share_music_wx_circle_content_title);
				String wxCircleShareText = String.format(wxCircleContentTitle,mediaName)+packageUrl;

				final String contentText = getString(R.string.common_str_share_music_content_text);
				final String contentShareText = String.format(contentText,mediaName)+packageUrl;
				// Items from the web share their referer when it is non-empty. Everything else
				// shares the store page link.
				if (mItemFrom == FileItem.ItemFrom.WEB && !TextUtils.isEmpty(fia.referer))
				{
					umSocialService.setShareContent(fia.referer);
				}
				else
					umSocialService.setShareContent(packageUrl);

				umSocialService.openShare(this, false);
				break;
			case R.id.music_play_to_dlna_dmr:
				// Playback pauses before the renderer picker opens, and onActivityResult resumes
				// it whatever the picker returns.
				setPause();
				Intent i = new Intent(this, DlnaDmrPicker.class);
				i.putExtra(App.Key_Intent_FileItemList_Index, mPlayIndex);
				i.putParcelableArrayListExtra(App.Key_Intent_FileItemList, mFileItems);
				i.putExtra(App.Key_Intent_FileItemList_Type, FileItem.ItemType.AUDIO);
				startActivityForResult(i, 0);
				break;
			case R.id.music_play_pause:
				// For DLNA_DMR items the renderer gets pause or play to match the local toggle
				// below. isPlaying is read before the local state changes.
				if(mItemFrom == FileItem.ItemFrom.DLNA_DMR && mediaPlayer != null && mediaPlayer.isPlaying()) ((App)getApplication()).sendDlnaPause();
				else if(mItemFrom == FileItem.ItemFrom.DLNA_DMR && mediaPlayer != null) ((App)getApplication()).sendDlnaPlaying();
				if(mediaPlayer != null && mediaPlayer.isPlaying())
					setPause();
				else setPlay();
				break;
			case R.id.music_play_next:
				// The progress loop stops so it does not poll a player that is about to be
				// replaced; onPrepared starts it again.
				mHandler.sendEmptyMessage(MSG_PLAY_NEXT);
				mHandler.removeMessages(MSG_UPDATE_PROGRESS);
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any child activity returning resumes a paused player and takes audio focus again,
		// whatever the request or result code.
		if(mediaPlayer != null && !mediaPlayer.isPlaying())
		{
			mediaPlayer.start();
			mBtnPlayPause.setImageResource(R.drawable.btn_drawable_media_pause);
			audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}



	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		isSeekbarTracking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Seeking happens once, on release, because onProgressChanged does nothing during the
		// drag.
		int position = seekBar.getProgress();
		if (mediaPlayer != null)
		{
			mediaPlayer.seekTo(position);
		}
		isSeekbarTracking = false;
	}

	@Override
	public void onCompletion(AbsMediaPlayer mp) {
		KLog.i("++");
		// Moves on, or closes at the end of the list. Progress polling stays off until the next
		// item is prepared.
		playNext();
		mHandler.removeMessages(MSG_UPDATE_PROGRESS);
	}

	@Override
	public void onPrepared(AbsMediaPlayer mp) {
		KLog.i("++");

		// Playback starts as soon as preparation ends, and the App is told the player has loaded.
		mp.start();
		((App)getApplication()).setMediaPlayerLoaded(true);
		mBtnPlayPause.setImageResource(R.drawable.btn_drawable_media_pause);
		// Removing before sending keeps one progress loop, even if an earlier message was still
		// pending.
		mHandler.removeMessages(MSG_UPDATE_PROGRESS);
		mHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
		// Request audio focus for playback
		audioManager.requestAudioFocus(this,
				AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);

		// Closes the loading dialog if a stream showed one; it does nothing otherwise.
		mHandler.sendEmptyMessage(DISMISS_LOADING_PROGRESS);
	}

	@Override
	public boolean onError(AbsMediaPlayer mp, int what, int extra) {
		KLog.e(what+"::"+extra);
		mHandler.sendEmptyMessage(DISMISS_LOADING_PROGRESS);
		// The failed player is attached as msg.obj so MEDIA_PLAYER_ERROR can tell which kind of
		// player failed.
		mHandler.obtainMessage(MEDIA_PLAYER_ERROR,what,extra, mp).sendToTarget();
		return true;
	}

	/**
	 * Ducking is handled like a transient loss, so playback pauses fully instead of getting
	 * quieter.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				// Lost focus for a short time, but we have to stop
				// playback. We don't release the media player because
				// playback is likely to resume
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					mPausedByTransientLossOfFocus = true;
					pause_play();
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				// Lost focus for an unbounded amount of time: pause playback
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					// A permanent loss clears the flag, so a later gain does not resume playback.
					mPausedByTransientLossOfFocus = false;
					pause_play();
				}
				break;
			case AudioManager.AUDIOFOCUS_GAIN:
				// Resume playback
				if (mediaPlayer != null) {
					if (!mediaPlayer.isPlaying() && mPausedByTransientLossOfFocus) {
						mPausedByTransientLossOfFocus = false;
						pause_play();
					}
				}
				break;
		}
	}
}
