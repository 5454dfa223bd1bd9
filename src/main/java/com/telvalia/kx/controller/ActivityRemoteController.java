/*
 * Acts as a remote control for the device held by Controller. Buttons and the seek bar start
 * AsyncTasks that send KXDevice commands off the UI thread, and device state comes back through
 * StateChangedListener. All UI updates go through LocalHandle messages handled in handleMessage.
 * That method also keeps the cached flags isMute, isShuffled and playState, which decide what each
 * button sends next. On resume, MSG_SYNC_STATE starts TaskTestOnline, which fetches the remote
 * device. If it is online, MSG_SUBSCRIBE shows its name and registers the listener; otherwise the
 * device is cleared and the search screen opens. On pause the device is unsubscribed.
 */
package com.telvalia.kx.controller;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telvalia.V.R;
import com.telvalia.V.base.BaseActivity;
import com.telvalia.V.utils.Log;
import com.telvalia.V.utils.SystemUtility;
import com.common.thread.ThreadPool;

import java.lang.ref.WeakReference;

/**
 * <p/>
 * The Activity looks like the remote,just like "remote/pause/next/mute/up-down"
 */
public class ActivityRemoteController extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private Log log = new Log(getClass());

    /**
     * Set while the user drags the progress bar, so that incoming progress updates do not move the
     * thumb under their finger.
     */
    private boolean isProgressSeekBarTracking = false;
    /**
     * Last position and duration reported by the device. They are reset to 0 whenever the play
     * state is neither playing nor paused.
     */
    private int position = 0;
    private int duration = 0;

    /**
     * Cached from the device's shuffle and mute reports, or from successful commands. The shuffle
     * and mute buttons read them to decide whether to send on or off.
     */
    private boolean isShuffled = false;
    private boolean isMute = false;

    // 1 = playing, 2 = paused, 3 = stopped
    private int playState = -1;

    /**
     * Null until TaskTestOnline fetches it from Controller on a background thread. Every task
     * checks it for null before sending a command.
     */
    private KXDevice kxDevice = null;

    private ImageButton ibtnNext;
    private ImageButton ibtnStop;
    private ImageButton ibtnPause;
    private ImageButton ibtnVolInc;
    private ImageButton ibtnVolDec;
    private ImageButton ibtnVolMute;
    private ImageButton ibtnShuffle;

    private SeekBar seekbarProgress;

    private TextView tvTimePosition;
    private Button btnSwitchDevice;

    private TextView tvDeviceName;

    private CheckBox cbShuffleVideo;
    private CheckBox cbShuffleImage;
    private CheckBox cbShuffleAudio;

    /* message handle */
    public static final int MSG_SYNC_STATE = 0x01;
    public static final int MSG_CONNECT_DEVICE = 0x04;
    public static final int MSG_DEVICE_NOT_ONLINE = 0x05;

    public static final int MSG_STATE_MUTE_ON = 0x06;
    public static final int MSG_STATE_MUTE_OFF = 0x07;
    public static final int MSG_STATE_SHUFFLE_ON = 0x08;
    public static final int MSG_STATE_SHUFFLE_OFF = 0x09;
    public static final int MSG_STATE_PLAY = 0x0a;
    public static final int MSG_STATE_PROGRESS_CHANGED = 0x0b;

    public static final int MSG_SUBSCRIBE = 0x0e;

    public static final int MSG_SWITCH_DEVICE = 0x10;

    public static final int MSG_MUTE_CLICKED = 0x02;

    /**
     * Created while the activity is constructed, so messages are handled on the main thread. That
     * is where all view changes are made.
     */
    private LocalHandle mHandle = new LocalHandle(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_controller);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.activity_title_remote_controller);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ibtnNext = (ImageButton) findViewById(R.id.ibtn_remote_controller_next);
        ibtnPause = (ImageButton) findViewById(R.id.ibtn_remote_controller_play);
        ibtnStop = (ImageButton) findViewById(R.id.ibtn_remote_controller_stop);
        ibtnVolInc = (ImageButton) findViewById(R.id.ibtn_remote_controller_vol_inc);
        ibtnVolDec = (ImageButton) findViewById(R.id.ibtn_remote_controller_vol_dec);
        ibtnVolMute = (ImageButton) findViewById(R.id.ibtn_remote_controller_vol_mute);
        ibtnShuffle = (ImageButton) findViewById(R.id.ibtn_remote_controller_shuffle);

        ibtnNext.setOnClickListener(this);
        ibtnPause.setOnClickListener(this);
        ibtnStop.setOnClickListener(this);
        ibtnVolInc.setOnClickListener(this);
        ibtnVolDec.setOnClickListener(this);
        ibtnVolMute.setOnClickListener(this);
        ibtnShuffle.setOnClickListener(this);

        seekbarProgress = (SeekBar) findViewById(R.id.sb_remote_controller_progress);
        seekbarProgress.setOnSeekBarChangeListener(this);

        cbShuffleImage = (CheckBox) findViewById(R.id.cb_remote_controller_shuffle_image);
        cbShuffleAudio = (CheckBox) findViewById(R.id.cb_remote_controller_shuffle_audio);
        cbShuffleVideo = (CheckBox) findViewById(R.id.cb_remote_controller_shuffle_video);

        cbShuffleImage.setOnClickListener(this);
        cbShuffleAudio.setOnClickListener(this);
        cbShuffleVideo.setOnClickListener(this);

        tvTimePosition = (TextView) findViewById(R.id.tv_remote_controller_time);
        tvDeviceName = (TextView) findViewById(R.id.tv_remote_controller_device_name);
        btnSwitchDevice = (Button) findViewById(R.id.btn_remote_controller_switch_device);
        btnSwitchDevice.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume re-checks that the device is online and re-subscribes, which pairs with the
        // unSubscribe in onPause.
        this.mHandle.sendEmptyMessage(MSG_SYNC_STATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.kxDevice != null) {
            kxDevice.unSubscribe();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                bRet = true;
                break;

            default:
                bRet = super.onOptionsItemSelected(item);
                break;
        }

        return bRet;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_remote_controller_switch_device:
                this.mHandle.sendEmptyMessage(MSG_SWITCH_DEVICE);
                break;
            case R.id.ibtn_remote_controller_play:
                // With playState still -1, before any MSG_STATE_PLAY has arrived, none of these
                // branches runs and the tap does nothing.
                if (this.playState == KXDevice.STATE_PLAYING) {
                    // pause play
                    TaskPausePlay taskPausePlay = new TaskPausePlay(0);
                    // TaskPausePlay with 0 asks the device to pause and with 1 asks it to resume.
                    // The argument passed to execute is not read by any task.
                    taskPausePlay.execute(0);
                } else if (this.playState == KXDevice.STATE_PAUSED) {
                    // resume play
                    TaskPausePlay taskPausePlay = new TaskPausePlay(1);
                    taskPausePlay.execute(0);
                } else if (this.playState == KXDevice.STATE_STOPED) {
                    // When playback is stopped, play starts shuffle playback with the media types
                    // currently checked.
                    TaskShuffle taskShuffle = new TaskShuffle(true);
                    taskShuffle.execute(0);
                }
                break;
            case R.id.ibtn_remote_controller_shuffle:
                // The shuffle button toggles according to the cached isShuffled. The cache flips
                // only when the task succeeds or the device reports a change.
                if (this.isShuffled) {
                    TaskShuffle taskShuffle = new TaskShuffle(false);
                    taskShuffle.execute(0);
                } else {
                    TaskShuffle taskShuffle = new TaskShuffle(true);
                    taskShuffle.execute(0);
                }
                break;
            case R.id.ibtn_remote_controller_next:
                TaskPlayNext taskPlayNext = new TaskPlayNext();
                taskPlayNext.execute(0);
                break;
            case R.id.ibtn_remote_controller_stop:
                TaskStop taskStop = new TaskStop();
                taskStop.execute(0);
                break;
            case R.id.ibtn_remote_controller_vol_inc:
                TaskVolume taskVolumeInc = new TaskVolume(true);
                taskVolumeInc.execute(0);
                break;
            case R.id.ibtn_remote_controller_vol_dec:
                TaskVolume taskVolumeDec = new TaskVolume(false);
                taskVolumeDec.execute(0);
                break;
            case R.id.ibtn_remote_controller_vol_mute:
                if (isMute) {
                    TaskSetMute taskSetMute = new TaskSetMute(false);
                    taskSetMute.execute(0);
                } else {
                    TaskSetMute taskSetMute = new TaskSetMute(true);
                    taskSetMute.execute(0);
                }
                break;
            case R.id.cb_remote_controller_shuffle_audio:
            case R.id.cb_remote_controller_shuffle_video:
            case R.id.cb_remote_controller_shuffle_image:
                // Changing a media-type checkbox restarts shuffle only while it is running;
                // otherwise the new selection is used at the next shuffle start.
                if (this.isShuffled) {
                    TaskRestartShuffle taskRestartShuffle = new TaskRestartShuffle();
                    taskRestartShuffle.execute(0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The bar's max is the duration and its progress is the position, so a later drag yields a
     * position in the same units. The text label is updated even while the user is dragging.
     */
    private void updatePosition() {
        if (!this.isProgressSeekBarTracking) {
            seekbarProgress.setMax(duration);
            seekbarProgress.setProgress(position);
        }

        String position = SystemUtility.getTimeStringSec(this.position) + "/" + SystemUtility.getTimeStringSec(this.duration);
        tvTimePosition.setText(position);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        this.isProgressSeekBarTracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        this.isProgressSeekBarTracking = false;
        // The seek target is read only when the drag ends; onProgressChanged ignores intermediate
        // values, so one seek is sent per drag.
        int desPosition = seekBar.getProgress();
        TaskSeek taskSeek = new TaskSeek(desPosition);
        taskSeek.execute(0);
    }

    /**
     * Runs on a background thread from the tasks. It returns false when there is no device, or
     * when shuffle is requested with no media type checked. In that case no command is sent and
     * the caller posts no state message.
     */
    private boolean doShuffle(KXDevice kxDevice, boolean shuffle) {
        boolean bRet = false;
        if (kxDevice != null) {
            if (shuffle) {
                // The checked types are combined as bits: image 4, audio 2, video 1. For example,
                // image and video checked give 4 | 1 = 5.
                int shuffleValue = 0;
                // pictures
                if (this.cbShuffleImage.isChecked()) {
                    shuffleValue |= 4;
                }

                // audio
                if (this.cbShuffleAudio.isChecked()) {
                    shuffleValue |= 2;
                }

                // videos
                if (this.cbShuffleVideo.isChecked()) {
                    shuffleValue |= 1;
                }

                log.info("Shuffle value " + shuffleValue);
                if (shuffleValue != 0) {
                    bRet = kxDevice.startShuffle(shuffleValue);
                }
            } else {
                bRet = kxDevice.stopShuffle();
            }
        }
        return bRet;
    }

    /**
     * TaskStop, TaskPlayNext, TaskVolume, TaskPausePlay and TaskSeek have no onPostExecute. The UI
     * changes only when the device reports its new state through StateChangedListener.
     */
    class TaskStop extends AsyncTask<Integer, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Integer... integers) {
            boolean bRet = false;
            if (kxDevice != null) {
                bRet = kxDevice.playStop();
            }

            return bRet;
        }
    }

    class TaskPlayNext extends AsyncTask<Integer, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Integer... integers) {
            if (kxDevice != null) {
                kxDevice.playNext();
            }

            // Reports success whether or not a device was present or the command worked.
            return true;
        }
    }

    class TaskVolume extends AsyncTask<Integer, Integer, Boolean> {
        private boolean inc = false;

        public TaskVolume(boolean inc) {
            this.inc = inc;
        }

        @Override
        protected Boolean doInBackground(Integer... integers) {
            if (kxDevice != null) {
                if (this.inc) {
                    kxDevice.setVolumeInc();
                } else {
                    kxDevice.setVolumeDec();
                }
            }

            return true;
        }
    }

    class TaskSetMute extends AsyncTask<Integer, Integer, Boolean> {
        private boolean mute = false;

        public TaskSetMute(boolean mute) {
            this.mute = mute;
        }

        @Override
        protected Boolean doInBackground(Integer... integers) {
            boolean bRet = false;
            if (kxDevice != null) {
                bRet = kxDevice.setMute(mute);
            }

            return bRet;
        }

        /**
         * Runs on the UI thread after the command. The mute icon and flag change only when the
         * device accepted the command; on failure they keep their previous state.
         */
        @Override
        protected void onPostExecute(Boolean bRet) {
            if (bRet) {
                if (this.mute) {
                    mHandle.sendEmptyMessage(MSG_STATE_MUTE_ON);
                } else {
                    mHandle.sendEmptyMessage(MSG_STATE_MUTE_OFF);
                }
            }
        }
    }

    class TaskShuffle extends AsyncTask<Integer, Integer, Boolean> {
        private boolean enable = false;

        public TaskShuffle(boolean enable) {
            this.enable = enable;
        }

        @Override
        protected Boolean doInBackground(Integer... integers) {
            return doShuffle(kxDevice, this.enable);
        }

        /**
         * Same rule as TaskSetMute: the shuffle flag and icon are updated only when doShuffle
         * returned true.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (aBoolean) {
                if (this.enable) {
                    mHandle.sendEmptyMessage(MSG_STATE_SHUFFLE_ON);
                } else {
                    mHandle.sendEmptyMessage(MSG_STATE_SHUFFLE_OFF);
                }
            }
        }
    }

    /**
     * Stops and then restarts shuffle so the device picks up the new checkbox mask. Both results
     * are ignored. If every box is now unchecked, shuffle stops, no restart is sent, and
     * isShuffled is left unchanged here.
     */
    class TaskRestartShuffle extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected Integer doInBackground(Integer... integers) {
            if (kxDevice != null) {
                kxDevice.stopShuffle();
                doShuffle(kxDevice, true);
            }
            return 0;
        }
    }

    class TaskPausePlay extends AsyncTask<Integer, Integer, Boolean> {
        // 0 = pause, 1 = resume
        private int pausePlay = 0;

        public TaskPausePlay(int pausePlay) {
            this.pausePlay = pausePlay;
        }

        @Override
        protected Boolean doInBackground(Integer... integers) {
            boolean bRet = false;
            if (kxDevice != null) {
                bRet = kxDevice.playPause(this.pausePlay);
            }

            return bRet;
        }
    }

    /**
     * seek new position
     */
    class TaskSeek extends AsyncTask<Integer, Integer, Boolean> {
        private int position;

        public TaskSeek(int position) {
            this.position = position;
        }

        @Override
        protected Boolean doInBackground(Integer... integers) {
            boolean bRet = false;
            if (kxDevice != null) {
                bRet = kxDevice.seek(position);
            }

            return bRet;
        }
    }

    /**
     * test the kxDevice whether alive?
     */
    class TaskTestOnline extends AsyncTask<Integer, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Integer... integers) {
            // Refreshes the cached device on every resume. A null device counts as not online.
            kxDevice = Controller.getInstance().getRemoteDevice();
            return kxDevice != null ? kxDevice.isOnline() : false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Runs on the UI thread with the result: online leads to subscribing, offline leads to
            // the device-search screen.
            if (aBoolean) {
                mHandle.sendEmptyMessage(MSG_SUBSCRIBE);
            } else {
                mHandle.sendEmptyMessage(MSG_DEVICE_NOT_ONLINE);
            }
        }
    }

    /**
     * Converts device callbacks into handler messages, so view changes happen on the main thread
     * and never inside the callback.
     */
    class StateChangedListener implements KXDevice.OnStateChangedListener {
        @Override
        public void onVolume(int volume) {
            // Volume reports are only logged; the screen shows no volume level.
            log.info("vol:" + volume);

        }

        @Override
        public void onVolumeMute(boolean mute) {
            log.info("mute:" + mute);
            if (mute) {
                mHandle.sendEmptyMessage(MSG_STATE_MUTE_ON);
            } else {
                mHandle.sendEmptyMessage(MSG_STATE_MUTE_OFF);
            }
        }

        @Override
        public void onShuffle(boolean isOpen, int prioStatus) {
            log.info("state:" + isOpen + " content:" + prioStatus);
            if (isOpen) {
                // The shuffle content value travels in arg1, but handleMessage does not read it
                // for shuffle messages.
                mHandle.obtainMessage(MSG_STATE_SHUFFLE_ON, prioStatus, 0).sendToTarget();
            } else {
                mHandle.obtainMessage(MSG_STATE_SHUFFLE_OFF, prioStatus, 0).sendToTarget();
            }
        }

        @Override
        public void onPlayState(int playState) {
            log.info("state:" + playState);
            mHandle.obtainMessage(MSG_STATE_PLAY, playState, 0).sendToTarget();
        }

        @Override
        public void onProgress(int position, int duration) {
            log.info("progress:" + position + "/" + duration);
            // Position is sent in arg1 and duration in arg2, and handleMessage reads them in that
            // order.
            mHandle.obtainMessage(MSG_STATE_PROGRESS_CHANGED, position, duration).sendToTarget();
        }
    }

    /**
     * Central dispatcher for every message. It runs on the main thread and is the only place that
     * changes the cached flags from device reports and touches views after onCreate.
     */
    private void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SYNC_STATE:
                ThreadPool.addTaskInPool(new TaskTestOnline(), 0);
                break;
            case MSG_SUBSCRIBE:
                if (this.kxDevice != null) {
                    this.tvDeviceName.setText(this.kxDevice.getDeviceName());
                    // Registering the listener starts the flow of state callbacks that drives the
                    // play, mute, shuffle and progress views.
                    this.kxDevice.setOnStateChangedListener(new StateChangedListener());
                }
                break;
            case MSG_DEVICE_NOT_ONLINE:
                // MSG_SWITCH_DEVICE is queued and handled after the toast is shown. It then clears
                // the remote device and leaves for the search screen.
                this.mHandle.sendEmptyMessage(MSG_SWITCH_DEVICE);
                Toast.makeText(this, R.string.toast_device_is_not_online, Toast.LENGTH_SHORT).show();
                break;
            case MSG_STATE_MUTE_ON:
                this.isMute = true;
                this.ibtnVolMute.setImageResource(R.drawable.btn_selector_remote_controller_mute_on);
                break;
            case MSG_STATE_MUTE_OFF:
                this.isMute = false;
                this.ibtnVolMute.setImageResource(R.drawable.btn_selector_remote_controller_mute);
                break;
            case MSG_MUTE_CLICKED:
                if (kxDevice.isMute()) {
                    kxDevice.setMute(false);
                } else {
                    kxDevice.setMute(true);
                }
                break;
            case MSG_STATE_PLAY:
                this.playState = msg.arg1;
                // Any state other than playing, including paused, stopped or unknown, shows the
                // play icon; only playing shows the pause icon.
                if (this.playState == KXDevice.STATE_PLAYING) {
                    ibtnPause.setImageResource(R.drawable.btn_selector_remote_controller_pause);
                } else {
                    ibtnPause.setImageResource(R.drawable.btn_selector_remote_controller_play);
                }
                break;
            case MSG_STATE_PROGRESS_CHANGED:
                // Progress is kept only while playing or paused. For example, a report of 30/200
                // while stopped shows 0/0 and an empty bar.
                if (this.playState == KXDevice.STATE_PLAYING
                        || this.playState == KXDevice.STATE_PAUSED) {
                    this.position = msg.arg1;
                    this.duration = msg.arg2;
                    updatePosition();
                } else {
                    this.position = 0;
                    this.duration = 0;
                    updatePosition();
                }

                break;
            case MSG_STATE_SHUFFLE_ON:
                this.isShuffled = true;
                this.ibtnShuffle.setImageResource(R.drawable.btn_selector_remote_controller_shuffle_enable);
                break;
            case MSG_STATE_SHUFFLE_OFF:
                this.isShuffled = false;
                this.ibtnShuffle.setImageResource(R.drawable.btn_selector_remote_controller_shuffle_disable);
                break;
            case MSG_SWITCH_DEVICE:
                // Clearing the device in Controller before opening the search screen means the
                // next TaskTestOnline finds no device until one is chosen again.
                Controller.getInstance().setRemoteDevice(null);
                Intent intent = new Intent(this, ActivitySearchKXDevice.class);
                startActivity(intent);
                // The remote screen closes so that the search screen replaces it rather than
                // stacking over it.
                this.finish();
                break;
            default:
                break;
        }
    }

    /**
     * Static, and holds the activity only through a weak reference, so queued messages do not keep
     * a destroyed activity alive. Messages that arrive after the activity has been collected are
     * dropped.
     */
    private static class LocalHandle extends Handler {
        private WeakReference<ActivityRemoteController> ref;

        public LocalHandle(ActivityRemoteController activity) {
            ref = new WeakReference<ActivityRemoteController>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ActivityRemoteController activity = ref.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }
}
