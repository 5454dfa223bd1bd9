package com.telvalia.V.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvalia.V.App;
import com.telvalia.V.R;
import com.telvalia.V.base.BaseActivity;
import com.telvalia.V.model.FileItem;
import com.telvalia.V.player.AbsMediaPlayer;
import com.telvalia.V.utils.SystemUtility;
import com.socks.library.KLog;

import io.vov.vitamio.widget.VideoView;

import java.util.ArrayList;

/**
 * Plays the video items passed in the launching intent, one after another, on one VideoView
 * surface. Each item is tried with DefMediaPlayer first and with VitamioMediaPlayer when that
 * fails, as MusicPlayActivity does for audio.
 */
public class PlayerActivity extends BaseActivity implements StaticHandler.OnHandleStaticMessageListener,
        View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        AbsMediaPlayer.OnPreparedListener,
        AbsMediaPlayer.OnCompletionListener,
        AbsMediaPlayer.OnErrorListener {

	private final static int MSG_PLAY_VIDEO = 0x1;
	private final static int MSG_PLAY_NEXT = 0x2;
	private final static int MSG_UPDATE_PROGRESS = 0x3;
	private final static int MEDIA_PLAYER_ERROR = 0x4;

	private ArrayList<FileItem> mFileItems = new ArrayList<FileItem>();
	private int mPlayIndex = 0;
	private AbsMediaPlayer mediaPlayer = null;
	private boolean isSeekbarTracking = false;
	/**
	 * Read from App.key_Intent_FileItem_From. DLNA_DMR means the DLNA renderer started the item, so
	 * the user's pause, resume and stop are reported back to it.
	 */
	private int mItemFrom = -1;

	private VideoView mVideoView;
	private ImageButton mBtnPlayToDmr;
	private ImageButton mBtnPlayPause;
	private ImageButton mBtnPlayNext;
	private TextView mVideoTitle;
	private TextView mVideoTimes;
	private SeekBar mVideoSeekbar;

	private StaticHandler mHandler = new StaticHandler(this);

	@Override
	public void onHandleMessage(Message msg) {
		switch (msg.what) {
		case MSG_PLAY_VIDEO:
			play(true, mPlayIndex);
			break;
		case MSG_PLAY_NEXT:
			playNext();
			break;
		case MSG_UPDATE_PROGRESS:
			updateProgress();
			mHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, 500);
			break;
		case MEDIA_PLAYER_ERROR:
			// The default player's error retries the item with Vitamio; Vitamio's skips to the next.
			if (AbsMediaPlayer.isDefMediaPlayer(msg.obj)) {
				destroyMediaPlayer();
				play(false, mPlayIndex);
			} else {
				destroyMediaPlayer();
				playNext();
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player_activity);

		mVideoView = (VideoView) findViewById(R.id.player_video_view);
		mVideoTitle = (TextView) findViewById(R.id.player_title);
		mVideoTimes = (TextView) findViewById(R.id.player_time);
		mVideoSeekbar = (SeekBar) findViewById(R.id.player_seekbar);
		mVideoSeekbar.setOnSeekBarChangeListener(this);
		mBtnPlayToDmr = (ImageButton) findViewById(R.id.player_play_to_dlna_dmr);
		mBtnPlayToDmr.setOnClickListener(this);
		mBtnPlayPause = (ImageButton) findViewById(R.id.player_play_pause);
		mBtnPlayPause.setOnClickListener(this);
		mBtnPlayNext = (ImageButton) findViewById(R.id.player_play_next);
		mBtnPlayNext.setOnClickListener(this);

		handleIntent(getIntent());
		regReceiver();
	}

	private boolean isCmdReceiverRegisted = false;
	BroadcastReceiver CmdReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String strAction = intent.getAction();
			if (strAction.equals(App.Media_Action_Stop_All)
					|| strAction.equals(App.Media_Action_StopVideo)) {
				finish();
			} else if (strAction.equals(App.Media_Action_Pause)) {
				setPause();
			} else if (strAction.equals(App.Media_Action_PausePlay)) {
				setPlay();
			}
		}
	};

	private void regReceiver() {
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(App.Media_Action_Stop_All);
		mFilter.addAction(App.Media_Action_StopVideo);
		mFilter.addAction(App.Media_Action_Pause);
		mFilter.addAction(App.Media_Action_PausePlay);
		registerReceiver(CmdReceiver, mFilter);
		isCmdReceiverRegisted = true;
	}

	private void unRegReceiver() {
		if (isCmdReceiverRegisted)
			unregisterReceiver(CmdReceiver);
		isCmdReceiverRegisted = false;
	}

	/**
	 * The player is handed to App before it gets the path, so App never holds a prepared player
	 * marked as not loaded.
	 */
	private void createMediaPlayer(boolean useDefault, String uri) {
		KLog.i("createMediaPlayer()" + uri + "  useDefault:" + useDefault);

		destroyMediaPlayer();

		mediaPlayer = AbsMediaPlayer.getMediaPlayer(useDefault);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setSurfaceView(mVideoView);
		App.getInstance().setMediaPlayer(mediaPlayer);

		// A nonzero result takes the same path as a player-reported error.
		if (0 == mediaPlayer.setDataSource(uri)) {
			mediaPlayer.prepareAsync();
		} else {
			onError(mediaPlayer, 1, 0);
		}
	}

	private void destroyMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
			App.getInstance().setMediaPlayer(null);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		mHandler.removeMessages(MSG_UPDATE_PROGRESS);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (mItemFrom == FileItem.ItemFrom.DLNA_DMR)
			App.getInstance().sendDlnaStop();
	}

	/**
	 * App's player is left as it is here: by now another screen may have handed App its own.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegReceiver();
		mHandler.removeCallbacksAndMessages(null);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	/**
	 * A null or empty list closes the screen instead of playing.
	 */
	private void handleIntent(Intent intent) {
		Bundle data = intent.getExtras();
		mPlayIndex = data.getInt(App.Key_Intent_FileItemList_Index);
		mFileItems = data.getParcelableArrayList(App.Key_Intent_FileItemList);
		mItemFrom = data.getInt(App.key_Intent_FileItem_From);

		if (null != mFileItems && mFileItems.size() > 0)
			mHandler.sendEmptyMessage(MSG_PLAY_VIDEO);
		else
			finish();
	}

	private void play(boolean useDefaultPlayer, int index) {
		isSeekbarTracking = false;
		mHandler.removeMessages(MSG_UPDATE_PROGRESS);
		FileItem item = mFileItems.get(index);
		KLog.d("play:url:" + item.path);
		mVideoTitle.setText(item.title);
		mVideoTimes.setText(R.string.nulltime);
		mVideoSeekbar.setProgress(0);
		createMediaPlayer(useDefaultPlayer, item.path);
	}

	/**
	 * Stepping past the last item closes the screen.
	 */
	private void playNext() {
		mPlayIndex++;
		if (mPlayIndex >= mFileItems.size())
			finish();
		else
			mHandler.sendEmptyMessage(MSG_PLAY_VIDEO);
	}

	private void setPause() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			mBtnPlayPause.setImageResource(R.drawable.btn_drawable_media_play);
		}
	}

	private void setPlay() {
		if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
			mediaPlayer.start();
			mBtnPlayPause.setImageResource(R.drawable.btn_drawable_media_pause);
		}
	}

	private void updateProgress() {
		if (mediaPlayer != null) {
			int duration = mediaPlayer.getDuration();
			int position = mediaPlayer.getCurrentPosition();
			if (!isSeekbarTracking) {
				mVideoSeekbar.setMax(duration);
				mVideoSeekbar.setProgress(position);
			}
			mVideoTimes.setText(SystemUtility.getTimeString(position) + "/" + SystemUtility.getTimeString(duration));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.player_play_to_dlna_dmr:
			// Local playback pauses while a renderer is picked and resumes on return.
			setPause();
			Intent i = new Intent(this, DlnaDmrPicker.class);
			i.putExtra(App.Key_Intent_FileItemList_Index, mPlayIndex);
			i.putParcelableArrayListExtra(App.Key_Intent_FileItemList, mFileItems);
			i.putExtra(App.Key_Intent_FileItemList_Type, FileItem.ItemType.VIDEO);
			startActivityForResult(i, 0);
			break;
		case R.id.player_play_pause:
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				setPause();
				if (mItemFrom == FileItem.ItemFrom.DLNA_DMR)
					App.getInstance().sendDlnaPause();
			} else {
				setPlay();
				if (mItemFrom == FileItem.ItemFrom.DLNA_DMR)
					App.getInstance().sendDlnaPlaying();
			}
			break;
		case R.id.player_play_next:
			mHandler.sendEmptyMessage(MSG_PLAY_NEXT);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		setPlay();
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
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(seekBar.getProgress());
		}
		isSeekbarTracking = false;
	}

	@Override
	public void onCompletion(AbsMediaPlayer mp) {
		mHandler.removeMessages(MSG_UPDATE_PROGRESS);
		playNext();
	}

	@Override
	public void onPrepared(AbsMediaPlayer mp) {
		mp.start();
		App.getInstance().setMediaPlayerLoaded(true);
		mBtnPlayPause.setImageResource(R.drawable.btn_drawable_media_pause);
		mHandler.removeMessages(MSG_UPDATE_PROGRESS);
		mHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
	}

	/**
	 * Passes the failing player on, so the handler can tell which one failed.
	 */
	@Override
	public boolean onError(AbsMediaPlayer mp, int what, int extra) {
		KLog.e(what + "::" + extra);
		mHandler.obtainMessage(MEDIA_PLAYER_ERROR, what, extra, mp).sendToTarget();
		return true;
	}
}
