/*
 * Drives one remote UPnP media renderer from a list of media items passed in the launching intent,
 * and shows its transport state, track progress and volume. The intent supplies the items, the
 * start index and the device UDN. Binding DlnaServiceImp leads to onServiceConnected, which finds
 * the device's AVTransport and RenderingControl services, subscribes to their events, reads the
 * volume and starts playback. Starting playback sends Stop, then SetAVTransportURI, then Play. The
 * Cling callbacks post messages to MyHandler, whose handleMessage updates the views, polls
 * position every 500 ms and advances through the list, sharing mPlayIndex, mRemoteDeviceState and
 * willBeNext along the way.
 */
package com.telvalia.V.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvalia.V.R;
import com.telvalia.V.base.BaseActivity;
import com.telvalia.V.dlna.DlnaServiceImp;
import com.telvalia.V.dlna.dms.HttpServerTemp;
import com.telvalia.V.App;
import com.telvalia.V.model.FileItem;
import com.telvalia.V.model.FileItemImage;
import com.telvalia.V.utils.Log;
import com.telvalia.V.utils.StringUtils;
import com.telvalia.V.utils.Utils;
import com.telvalia.V.view.AlwaysMarqueeTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.controlpoint.SubscriptionCallback;
import org.fourthline.cling.model.ModelUtil;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.gena.CancelReason;
import org.fourthline.cling.model.gena.GENASubscription;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.support.avtransport.callback.GetPositionInfo;
import org.fourthline.cling.support.avtransport.callback.Pause;
import org.fourthline.cling.support.avtransport.callback.Play;
import org.fourthline.cling.support.avtransport.callback.Seek;
import org.fourthline.cling.support.avtransport.callback.SetAVTransportURI;
import org.fourthline.cling.support.avtransport.callback.Stop;
import org.fourthline.cling.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.fourthline.cling.support.avtransport.lastchange.AVTransportVariable;
import org.fourthline.cling.support.lastchange.LastChange;
import org.fourthline.cling.support.model.PositionInfo;
import org.fourthline.cling.support.renderingcontrol.callback.GetVolume;
import org.fourthline.cling.support.renderingcontrol.callback.SetVolume;
import org.fourthline.cling.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;
import org.fourthline.cling.support.renderingcontrol.lastchange.RenderingControlVariable;

/**
 * The activity is its own click, seek-bar and service-connection listener, so `this` is what gets
 * passed to bindService and to every setOn...Listener call below.
 */
public class DlnaControlPointActivity extends BaseActivity implements
        View.OnClickListener, ServiceConnection, SeekBar.OnSeekBarChangeListener {
    /**
     * Codes 1 to 3 mirror the renderer's TransportState from AVTransport events. Code 4 is the
     * self-rescheduling position poll, and 5 carries a PositionInfo in obj.
     */
    private static final int MSG_DLNA_EVENT_PLAYING = 1;
    private static final int MSG_DLNA_EVENT_STOPED = 2;
    private static final int MSG_DLNA_EVENT_PAUSED = 3;
    private static final int MSG_DLNA_GET_POSITIONINFO = 4;
    private static final int MSG_DLNA_POSITIONINFO_RES = 5;
    /**
     * Code 7 carries a volume in arg1. Code 8 moves to the next item, with arg1 1 meaning wrap to
     * the start, and code 9 re-enables the Next button.
     */
    private static final int MSG_DLNA_GET_VOLUME_RES = 7;
    private static final int MSG_DLNA_PLAY_NEXT = 8;
    private static final int MSG_SEND_URL_FINISHED = 9;

    private final Log log = new Log(getClass());

    /**
     * Raw UDN string from the intent, parsed with UDN.valueOf only once the UPnP service is bound.
     */
    private String mRemoteDeviceUdnStr;
    private TextView mTextViewDmrName;
    private AlwaysMarqueeTextView mTextViewMediaName;
    private ImageButton mButtonPlayPause;
    private ImageButton mButtonPlayNext;
    private TextView mTextViewTimeDuration;
    private TextView mTextViewTimePosition;
    private SeekBar mSeekBarProgress;
    private SeekBar mSeekBarVol;

    /**
     * Items to send to the renderer. Only the first item's type decides whether the progress and
     * control rows are shown and whether position is polled.
     */
    private ArrayList<FileItem> mFileItems;
    /**
     * Created during field initialisation, so it posts to the looper of the thread that constructs
     * the activity; every Cling callback reaches the views through it.
     */
    private MyHandler mHandler = new MyHandler(this);

    private AndroidUpnpService mUpnpService = null;
    /**
     * Index into mFileItems of the item being sent. It starts from the intent extra, grows on
     * PLAY_NEXT and resets to 0 past the end.
     */
    private int mPlayIndex = 0;
    private RemoteDevice mRemoteDevice = null;
    private RemoteService mRemoteRenderingControlService = null;
    private RemoteService mRemoteAVTransportService = null;
    /**
     * Last TransportState value received from an AVTransport event. It stays empty until the first
     * event, and until then the play/pause button does nothing.
     */
    private String mRemoteDeviceState = "";
    private SubscriptionCallback mAVTransportSubscription = null;
    private SubscriptionCallback mRenderingControlSubscription = null;
    /**
     * Last volume from a RenderingControl event, reused to restore the volume bar when a Mute
     * event reports unmuted.
     */
    private int mVolume = 0;
    /**
     * True while the user drags the progress bar. Poll results are ignored meanwhile, and
     * onProgressChanged does not seek.
     */
    private boolean isPosSeekbarTracking = false;
    /**
     * Set when a poll finds the track within its last seconds. The next STOPPED event consumes it
     * as "track finished, play the next one"; play clears it.
     */
    private volatile boolean willBeNext = false;

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder from DlnaServiceImp is used directly as Cling's AndroidUpnpService. The
        // registry lookup with rootOnly true searches root devices only.
        mUpnpService = (AndroidUpnpService) service;
        mRemoteDevice = mUpnpService.getRegistry()
                .getRemoteDevice(UDN.valueOf(mRemoteDeviceUdnStr), true);
        // If the device is no longer in the registry, nothing is subscribed or played and the
        // screen stays idle.
        if (mRemoteDevice != null) {
            // 寻找服务
            for (RemoteService rs : mRemoteDevice.getServices()) {
                // Services are matched by type name only, ignoring version. If a device listed two
                // services of one type, the later one would win.
                if (rs.getServiceType().getType().equals("RenderingControl")) {
                    mRemoteRenderingControlService = rs;
                } else if (rs.getServiceType().getType().equals("AVTransport")) {
                    mRemoteAVTransportService = rs;
                }
            }

            // Subscriptions and the initial GetVolume are issued before play, so events caused by
            // play's Stop and Play can reach the handlers.
            if (mRemoteRenderingControlService != null) {
                rendererSubscrip(mRemoteRenderingControlService);
                getVolume(mRemoteRenderingControlService);
            }

            if (mRemoteAVTransportService != null) {
                avTransportSubscrip(mRemoteAVTransportService);
            }

            play(mRemoteDevice);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the reference is dropped. Every action method below checks mUpnpService and becomes
        // a no-op afterwards.
        mUpnpService = null;
    }

    /**
     * Runs on the handler's thread and is the only place the views are updated from Cling results;
     * MyHandler forwards here.
     */
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_DLNA_EVENT_PLAYING:
                if (mButtonPlayPause != null) {
                    mButtonPlayPause
                            .setImageResource(R.drawable.btn_drawable_media_pause);

                }
                // Playing starts the position poll. Case 4 removes any pending poll before
                // rescheduling, so repeated PLAYING messages still leave a single poll pending.
                mHandler.sendEmptyMessage(MSG_DLNA_GET_POSITIONINFO);
                break;
            case MSG_DLNA_EVENT_STOPED:
                if (mButtonPlayPause != null) {
                    mButtonPlayPause
                            .setImageResource(R.drawable.btn_drawable_media_play);

                }
                // Stopping the poll here and zeroing the labels and bar leaves no stale progress
                // on screen after the renderer stops.
                mHandler.removeMessages(MSG_DLNA_GET_POSITIONINFO);
                if (mTextViewTimeDuration != null) {
                    mTextViewTimeDuration.setText(R.string.nulltime);
                }
                if (mTextViewTimePosition != null) {
                    mTextViewTimePosition.setText(R.string.nulltime);
                }
                if (mSeekBarProgress != null) {
                    mSeekBarProgress.setProgress(0);
                }
                // A stop that arrives after the track reached its last seconds counts as natural
                // completion. arg1 0 means the list does not wrap at its end.
                if (willBeNext) {
                    mHandler.obtainMessage(MSG_DLNA_PLAY_NEXT, 0, 0)
                            .sendToTarget();
                    willBeNext = false;
                }
                break;
            case MSG_DLNA_EVENT_PAUSED:
                if (mButtonPlayPause != null) {
                    mButtonPlayPause
                            .setImageResource(R.drawable.btn_drawable_media_play);
                }
                break;
            case MSG_DLNA_GET_POSITIONINFO:
                // Images have no timeline, so polling is skipped for image lists. Polling then
                // never starts, because this is the only place that reschedules it.
                if (!(mFileItems.get(0) instanceof FileItemImage)) {
                    getPosition(mRemoteAVTransportService);
                    // Removing before rescheduling keeps at most one poll queued, giving one
                    // GetPositionInfo request about every 500 ms while playing.
                    mHandler.removeMessages(MSG_DLNA_GET_POSITIONINFO);
                    mHandler.sendEmptyMessageDelayed(MSG_DLNA_GET_POSITIONINFO,
                            500);
                }
                break;
            case MSG_DLNA_POSITIONINFO_RES:
                // Ignoring results during a drag keeps the poll from pulling the thumb back under
                // the user's finger.
                if (!isPosSeekbarTracking) {
                    PositionInfo position = (PositionInfo) msg.obj;
                    if (mTextViewTimeDuration != null) {
                        mTextViewTimeDuration.setText(position
                                .getTrackDuration());
                    }
                    if (mTextViewTimePosition != null) {
                        mTextViewTimePosition
                                .setText(position.getRelTime());
                    }

                    // Both times go through the same conversion and become the seek bar's max and
                    // progress, so the bar uses whatever unit StringUtils.fromTimeString returns.
                    int trackDuration = (int) StringUtils
                            .fromTimeString(position.getTrackDuration());
                    int trackRel = (int) StringUtils.fromTimeString(position
                            .getRelTime());
                    int mTimesRemain = trackDuration - trackRel;
                    log.debug("MSG_DLNA_POSITIONINFO_RES:TimeRemained:"
                            + mTimesRemain);
                    // Example: duration 200, position 197 gives 3 remaining, and 3 < 197 and 3 < 5
                    // sets the flag. A 4-unit clip at 1 gives 3 < 1 false, so the track must be
                    // past its midpoint. An unknown duration with position 0 gives 0 < 0 false.
                    if ((!willBeNext) && (mTimesRemain < trackRel)
                            && (mTimesRemain < 5)) {
                        willBeNext = true;
                    }

                    if (mSeekBarProgress != null) {
                        // Any exception thrown by setMax or setProgress is caught and printed, so
                        // one odd poll result does not end the message loop.
                        try {
                            mSeekBarProgress.setMax(trackDuration);
                            mSeekBarProgress.setProgress(trackRel);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case MSG_DLNA_GET_VOLUME_RES:
                if (mSeekBarVol != null) {
                    mSeekBarVol.setProgress(msg.arg1);
                }
                break;
            case MSG_DLNA_PLAY_NEXT:
                // arg1 is 1 from the Next button and 0 from auto-advance. Example with 3 items at
                // index 2: the index becomes 3, which is not below 3, so it resets to 0. With loop
                // 1 item 0 plays; with loop 0 playback ends with the index already back at 0.
                int loop = msg.arg1;

                mPlayIndex++;
                log.debug("Handler:MSG_DLNA_PLAY_NEXT  index:" + mPlayIndex
                        + "  Size:" + mFileItems.size());

                if (mPlayIndex < mFileItems.size()) {
                    play(mRemoteDevice);
                } else {
                    mPlayIndex = 0;
                    if (loop == 1) {
                        play(mRemoteDevice);
                    }
                }
                break;
            case MSG_SEND_URL_FINISHED:
                // Posted after SetAVTransportURI succeeds or fails, ending the disabled period
                // that onClick starts.
                mButtonPlayNext.setEnabled(true);

                break;

            default:
                break;
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setFinishOnTouchOutside exists from API 11, so older versions skip it; on newer ones a
        // touch outside the window does not close the activity.
        if (Build.VERSION.SDK_INT >= 11) {
            setFinishOnTouchOutside(false);
        }

        // Must come before initControlPointView, which reads mFileItems to decide whether to hide
        // the progress and control rows.
        handleIntent(getIntent());

        initControlPointView();

        // An empty list closes the screen without binding, so onServiceConnected and play never
        // run with nothing to index.
        if (mFileItems.size() == 0) {
            finish();
        } else {
            // BIND_AUTO_CREATE starts DlnaServiceImp if needed, and the remaining setup continues
            // in onServiceConnected.
            Intent i = new Intent(this, DlnaServiceImp.class);
            bindService(i, this, Context.BIND_AUTO_CREATE);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the fields are replaced. The device is not looked up again and nothing is resent,
        // so the new list and index take effect on the next play.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // The index defaults to 0 when the extra is absent.
        mPlayIndex = intent.getIntExtra(App.Key_Intent_FileItemList_Index, 0);
        mFileItems = intent.getParcelableArrayListExtra(App.Key_Intent_FileItemList);
        mRemoteDeviceUdnStr = intent.getStringExtra(App.Key_Intent_DLNA_UDN);
    }

    @Override
    protected void onDestroy() {
        log.debug("onDestroy");
        super.onDestroy();
        // The RenderingControl subscription is ended here; the AVTransport one is ended in onKeyUp
        // on Back.
        if (mRenderingControlSubscription != null) {
            mRenderingControlSubscription.end();
        }
        // Unbinding only while connected avoids unbinding a connection that onServiceDisconnected
        // has already cleared.
        if (mUpnpService != null) {
            unbindService(this);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        log.debug("onKeyUp");
        // 取消订阅dmr
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (mRemoteAVTransportService != null) {
                stop(mRemoteAVTransportService, null);
            }
            if (mAVTransportSubscription != null) {
                mAVTransportSubscription.end();
                mAVTransportSubscription = null;
            }
            mHandler.removeMessages(MSG_DLNA_GET_POSITIONINFO);
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Inflates the layout, keeps view references and registers this activity as listener; every
     * view must exist in page_dmc_control, or the casts and setOn...Listener calls fail.
     */
    private void initControlPointView() {
        setContentView(R.layout.page_dmc_control);
        mTextViewMediaName = (AlwaysMarqueeTextView) findViewById(R.id.page_cp_media_name);
        mTextViewDmrName = (TextView) findViewById(R.id.page_cp_device_name);

        mButtonPlayPause = (ImageButton) findViewById(R.id.page_cp_button_toggle_play);
        mButtonPlayPause.setOnClickListener(this);

        mButtonPlayNext = (ImageButton) findViewById(R.id.page_cp_button_next);
        mButtonPlayNext.setOnClickListener(this);

        mTextViewTimeDuration = (TextView) findViewById(R.id.page_cp_text_length);
        mTextViewTimePosition = (TextView) findViewById(R.id.page_cp_text_position);

        mSeekBarProgress = (SeekBar) findViewById(R.id.page_cp_seekbar_progress);
        mSeekBarProgress.setOnSeekBarChangeListener(this);

        mSeekBarVol = (SeekBar) findViewById(R.id.page_cp_seekbar_vol);
        mSeekBarVol.setOnSeekBarChangeListener(this);

        // For image lists the progress row and transport control row are hidden, matching the
        // skipped position polling in handleMessage.
        if (!mFileItems.isEmpty() && mFileItems.get(0) instanceof FileItemImage) {
            LinearLayout mLinearLayoutProgress = (LinearLayout) findViewById(R.id.layout_control_point_progress);
            mLinearLayoutProgress.setVisibility(View.GONE);
            LinearLayout mLinearLayoutControl = (LinearLayout) findViewById(R.id.layout_control_point_control);
            mLinearLayoutControl.setVisibility(View.GONE);
        }
    }

    private void play(RemoteDevice device) {
        // Works from mRemoteDevice and mPlayIndex, showing the device's friendly name and the
        // item's title before anything is sent.
        if (mRemoteDevice != null) {
            mTextViewDmrName.setText(mRemoteDevice.getDetails()
                    .getFriendlyName());
            mTextViewMediaName.setText(mFileItems.get(mPlayIndex).title);
            // Cleared before Stop is sent, so the STOPPED event that Stop may produce is not taken
            // as the end of the new item.
            willBeNext = false;

            if (mRemoteAVTransportService != null) {
                // Stop is sent first, and both outcomes continue to SetAVTransportURI. A renderer
                // that rejects Stop, for example with nothing loaded, still receives the new
                // media.
                stop(mRemoteAVTransportService, new OnActionResult() {

                    @Override
                    public void onfailed() {
                        log.error("Send Stop CMD for dmr failed~~~~~");
                        FileItem fi = mFileItems.get(mPlayIndex);
                        String url;
                        if (fi.path.startsWith("/")) {
                            url = "http://"
                                    + Utils.getLocalWifiAddress(getApplicationContext())
                                    + ":"
                                    + HttpServerTemp.getInstance()
                                            .getPort()
                                    + "/"
                                    + HttpServerTemp.getInstance()
                                            .getIdByPath(fi.path);
                        } else {
                            url = fi.path;
                        }

                        // DIDL metadata is built from the same item and URL, so the renderer gets
                        // title and resource details together with the URI.
                        setURL(mRemoteAVTransportService,
                                url,
                                FileItem.createMetadata(fi, url));
                    }

                    @Override
                    public void onSuccess() {
                        log.debug("Send Stop CMD for dmr Success~~~~~");
                        // Same URL building as in onfailed; the two branches differ only in what
                        // they log.
                        FileItem fi = mFileItems.get(mPlayIndex);
                        String url;
                        if (fi.path.startsWith("/")) {
                            url = "http://"
                                    + Utils.getLocalWifiAddress(getApplicationContext())
                                    + ":"
                                    + HttpServerTemp.getInstance()
                                            .getPort()
                                    + "/"
                                    + HttpServerTemp.getInstance()
                                            .getIdByPath(fi.path);
                        } else {
                            url = fi.path;
                        }

                        setURL(mRemoteAVTransportService,
                                url,
                                FileItem.createMetadata(fi, url));
                    }
                });
            }
        }
    }

    public void avTransportSubscrip(RemoteService inService) {
        if (mUpnpService != null && inService != null) {
            // Kept in a field so onKeyUp can end this subscription; executing it through the
            // control point sends the GENA subscribe request.
            mAVTransportSubscription = new SubscriptionCallback(inService) {
                private final Log log = new Log("AVTransportSubscriptionCallback");

                @Override
                public void established(GENASubscription sub) {
                    log.debug("avTransportSubscrip-->Established!");
                }

                @Override
                protected void failed(GENASubscription subscription,
                                      UpnpResponse responseStatus, Exception exception,
                                      String defaultMsg) {
                    log.debug("avTransportSubscrip-->failed:" + defaultMsg);
                }

                @Override
                public void ended(GENASubscription sub, CancelReason reason,
                                  UpnpResponse response) {
                    log.debug("avTransportSubscrip-->ended!");
                }

                @Override
                public void eventReceived(GENASubscription sub) {
                    // Each event's LastChange XML is parsed with the AVTransport parser. A parse
                    // failure drops the event, leaving state and buttons unchanged.
                    LastChange lc = null;
                    try {
                        // 仅支持AVTransport服务event
                        lc = new LastChange(
                                new AVTransportLastChangeParser(), sub
                                .getCurrentValues().get("LastChange")
                                .toString());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        return;
                    }

                    String str = sub.getCurrentValues().get("LastChange")
                            .toString();
                    // A LastChange value that is only whitespace is ignored.
                    if (str != null && str.trim().length() == 0) {
                        return;
                    }

                    // 根据event 来做相应的事情
                    AVTransportVariable.TransportState State = lc
                            .getEventedValue(0,
                                    AVTransportVariable.TransportState.class);
                    if (State != null && mHandler != null) {
                        log.debug("State:" + State.getName() + ":"
                                + State.getValue().toString());
                        // The raw state string is stored for the play/pause button. Only STOPPED,
                        // PLAYING and PAUSED_PLAYBACK (case-insensitive) post messages; other
                        // states just update the string.
                        mRemoteDeviceState = State.getValue().toString();
                        if (mRemoteDeviceState.equalsIgnoreCase("stopped")) {
                            mHandler.sendEmptyMessage(MSG_DLNA_EVENT_STOPED);
                        } else if (mRemoteDeviceState.equalsIgnoreCase("playing")) {
                            mHandler.sendEmptyMessage(MSG_DLNA_EVENT_PLAYING);
                        } else if (mRemoteDeviceState.equalsIgnoreCase("paused_playback")) {
                            mHandler.sendEmptyMessage(MSG_DLNA_EVENT_PAUSED);
                        }
                    }
                }

                @Override
                public void eventsMissed(GENASubscription sub,
                                         int numberOfMissedEvents) {
                    // Missed events are only logged. The next received event supplies the current
                    // state again, because LastChange carries values, not deltas.
                    log.debug("avTransportSubscrip-->Missed events: "
                            + numberOfMissedEvents);
                }
            };

            mUpnpService.getControlPoint().execute(mAVTransportSubscription);
        }
    }

    /**
     * Logs the URI and metadata, then sets the transport URI. Success chains Play; both outcomes
     * post SEND_URL_FINISHED to re-enable Next.
     */
    private void setURL(RemoteService service, String uri, String metaData) {
        log.info("Url:" + uri);
        log.info("metaData:" + metaData);

        if (mUpnpService != null && service != null) {
            mUpnpService.getControlPoint().execute(
                    new SetAVTransportURI(service, uri, metaData) {

                        @Override
                        public void success(ActionInvocation invocation) {
                            super.success(invocation);

                            log.debug("SetAVTransportURI success !!  ");
                            // Play is sent only after the renderer accepts the URI, because Play
                            // on a renderer without media has nothing to start.
                            playAction(service);
                            mHandler.sendEmptyMessage(MSG_SEND_URL_FINISHED);

                        }

                        @Override
                        public void failure(ActionInvocation invocation,
                                            UpnpResponse operation, String defaultMsg) {
                            log.error("SetAVTransportURI failure !!  "
                                    + defaultMsg);
                            log.error("Response info:"
                                    + (operation == null ? null : operation.getResponseDetails()));
                            mHandler.sendEmptyMessage(MSG_SEND_URL_FINISHED);
                        }
                    });
        }
    }


    /**
     * Success posts PLAYING immediately, so the pause icon and position polling start without
     * waiting for the renderer's PLAYING event.
     */
    public void playAction(RemoteService service) {
        if (mUpnpService != null && service != null) {
            mUpnpService.getControlPoint().execute(new Play(service) {
                @Override
                public void success(ActionInvocation invocation) {
                    log.debug("execute Play Action success !!");
                    mHandler.sendEmptyMessage(MSG_DLNA_EVENT_PLAYING);
                }

                @Override
                public void failure(ActionInvocation invocation,
                                    UpnpResponse operation, String defaultMsg) {
                    log.error("execute Play Action failure !!" + defaultMsg);
                    log.error("UpnpResponse:"
                            + (operation == null ? null : operation.getResponseDetails()));
                }
            });
        }
    }


    /**
     * Pause callbacks do nothing; the play icon appears when the renderer reports PAUSED_PLAYBACK
     * through the subscription.
     */
    public void pause(RemoteService service) {
        if (mUpnpService != null && service != null) {
            mUpnpService.getControlPoint().execute(
                    new Pause(service) {

                        @Override
                        public void failure(
                                ActionInvocation invocation,
                                UpnpResponse operation, String defaultMsg) {

                        }

                        @Override
                        public void success(ActionInvocation invocation) {
                            super.success(invocation);
                        }

                    });
        }
    }

    /**
     * 发送停止命令
     *
     * @param service 控制点服务
     * @param ar      Stop命令执行结果的回调，可者null，所以应做空指针检测
     */
    public void stop(RemoteService service, OnActionResult ar) {
        // Sends Stop and reports the result through ar when one is given. Back sends null to stop
        // only, while play passes a callback that goes on to set the next URI.
        if (mUpnpService != null && service != null) {
            log.debug("Send stop action");

            ActionCallback stop;
            // Building the Stop callback can throw IllegalArgumentException for an unusable
            // service. In that case nothing is sent and ar is never called.
            try {
                stop = new Stop(service) {
                    @Override
                    public void success(ActionInvocation invocation) {
                        super.success(invocation);
                        log.debug("Send Stop cmd success~~~~~~~~~~~~~~");
                        if (ar != null) {
                            ar.onSuccess();
                        }
                    }

                    @Override
                    public void failure(ActionInvocation invocation,
                                        UpnpResponse operation, String defaultMsg) {
                        log.error("Send Stop cmd failed,error msg is:"
                                + defaultMsg);
                        log.error("Response info:"
                                + (operation == null ? null : operation.getResponseDetails()));
                        if (ar != null) {
                            ar.onfailed();
                        }
                    }
                };
                if (stop == null) {
                    return;
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return;
            }
            mUpnpService.getControlPoint().execute(stop);

        }
    }

    /**
     * The PositionInfo result is posted as the obj of POSITIONINFO_RES. A failure only logs, and
     * the next scheduled poll tries again.
     */
    public void getPosition(RemoteService service) {
        if (mUpnpService != null && service != null) {
            mUpnpService.getControlPoint().execute(
                    new GetPositionInfo(service) {

                        @Override
                        public void failure(ActionInvocation invocation,
                                            UpnpResponse operation, String defaultMsg) {
                            log.debug("getPosition->failure:" + defaultMsg);
                        }

                        @Override
                        public void received(ActionInvocation invocation,
                                             PositionInfo positionInfo) {
                            if (mHandler != null) {
                                Message msg = mHandler.obtainMessage(
                                        MSG_DLNA_POSITIONINFO_RES, positionInfo);
                                mHandler.sendMessage(msg);

                            }
                        }
                    }

            );
        }
    }

    public void rendererSubscrip(RemoteService service) {
        if (mUpnpService != null && service != null) {
            // Subscribes to RenderingControl LastChange events and turns Mute and Volume values
            // into volume-bar updates.
            SubscriptionCallback callback = new SubscriptionCallback(service) {
                private final Log log = new Log("RendererSubscriptionCallback");

                @Override
                public void established(GENASubscription sub) {
                    log.debug("rendererSubscrip-->Established!");
                }

                @Override
                protected void failed(GENASubscription subscription,
                                      UpnpResponse responseStatus, Exception exception,
                                      String defaultMsg) {
                    log.debug("rendererSubscrip-->failed:" + defaultMsg);
                }

                @Override
                public void ended(GENASubscription sub, CancelReason reason,
                                  UpnpResponse response) {
                    log.debug("rendererSubscrip-->ended!");
                }

                @Override
                public void eventReceived(GENASubscription sub) {
                    log.debug("rendererSubscrip-->Event:");
                    try {
                        // The LastChange XML is read here and parsed with the RenderingControl
                        // parser; any exception in the handling below is caught and printed.
                        String rlc = sub.getCurrentValues().get("LastChange")
                                .toString();
                        log.debug(rlc);
                        LastChange lc = new LastChange(
                                new RenderingControlLastChangeParser(), sub
                                .getCurrentValues().get("LastChange")
                                .toString());
                        // A muted renderer shows 0 on the bar and an unmuted one shows the last
                        // known mVolume. If Mute and Volume arrive in one event, Mute is handled
                        // first with the old value. Example: mute true and volume 30 posts 0, then
                        // 30, and the bar ends at 30.
                        RenderingControlVariable.Mute mute = lc.getEventedValue(0, RenderingControlVariable.Mute.class);
                        if (mute != null) {
                            boolean isMute = mute.getValue().getMute();
                            log.debug(mute.getName() + ":" + isMute);
                            if (mHandler != null) {
                                Message msg = mHandler.obtainMessage(
                                        MSG_DLNA_GET_VOLUME_RES, isMute ? 0
                                                : mVolume, 0);
                                mHandler.sendMessage(msg);
                            }
                        }

                        RenderingControlVariable.Volume volume = lc.getEventedValue(0,
                                RenderingControlVariable.Volume.class);
                        if (volume != null) {
                            // The new volume is saved before posting, so a later unmute event
                            // restores this value.
                            mVolume = volume.getValue().getVolume();
                            log.debug(volume.getName() + ":" + mVolume);
                            if (mHandler != null) {
                                Message msg = mHandler.obtainMessage(
                                        MSG_DLNA_GET_VOLUME_RES, mVolume, 0);
                                mSeekBarVol.setProgress(mVolume);
                                mHandler.sendMessage(msg);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void eventsMissed(GENASubscription sub,
                                         int numberOfMissedEvents) {
                    log.debug("rendererSubscrip-->Missed events: "
                            + numberOfMissedEvents);
                }
            };

            mRenderingControlSubscription = callback;
            mUpnpService.getControlPoint().execute(callback);
        }
    }

    /**
     * One-time read of the current volume at connect time, posted through the same message as
     * subscription volume updates.
     */
    public void getVolume(RemoteService service) {
        log.debug("getVolume");
        if (mUpnpService != null && service != null) {
            mUpnpService.getControlPoint().execute(
                    new GetVolume(service) {
                        @Override
                        public void received(ActionInvocation actionInvocation,
                                             int currentVolume) {
                            log.debug("GetVolume->received:" + currentVolume);

                            if (mHandler != null) {
                                Message msg = mHandler.obtainMessage(
                                        MSG_DLNA_GET_VOLUME_RES, currentVolume, 0);
                                mHandler.sendMessage(msg);
                            }
                        }

                        @Override
                        public void failure(ActionInvocation invocation,
                                            UpnpResponse operation, String defaultMsg) {
                            log.debug("GetVolume->failure:" + defaultMsg);
                        }
                    });
        }
    }

    /**
     * Called only when the user releases the volume bar, sending the bar's integer progress as the
     * new volume.
     */
    public void setVolume(RemoteService service, long volume) {
        if (mUpnpService != null && service != null) {
            mUpnpService.getControlPoint().execute(
                    new SetVolume(service, volume) {
                        @Override
                        public void failure(ActionInvocation invocation,
                                            UpnpResponse operation, String defaultMsg) {
                            log.debug("SetVolume->failure:" + defaultMsg);
                        }
                    });
        }
    }


    /**
     * relTime is the target position as a time string built by ModelUtil.toTimeString. The result
     * is only logged.
     */
    public void seek(RemoteService service, String relTime) {
        if (mUpnpService != null && service != null) {
            log.info("media palyer-------- seek-----");
            mUpnpService.getControlPoint().execute(
                    new Seek(service, relTime) {
                        private int retry = 3;

                        @Override
                        public void success(ActionInvocation invocation) {
                            log.debug("Seek->success=========" + relTime);
                            super.success(invocation);
                        }

                        @Override
                        public void failure(ActionInvocation invocation,
                                            UpnpResponse operation, String defaultMsg) {

                            log.debug("Seek->failure:" + defaultMsg + "---"
                                    + "" + relTime + "=====" + retry + "");
                        }

                    }

            );
        }
    }

    @Override
    public void onClick(View v) {
        // The play/pause button acts on the last evented state: stopped resends the whole item
        // through play, playing pauses, and paused sends Play. An empty or other state does
        // nothing.
        switch (v.getId()) {
            case R.id.page_dlna_dmr_cancel:
                finish();
                break;
            case R.id.page_cp_button_toggle_play:
                log.debug("mRemoteDeviceState : " + mRemoteDeviceState);
                if (mRemoteDeviceState.equalsIgnoreCase("stopped")) {
                    play(mRemoteDevice);
                } else if (mRemoteDeviceState.equalsIgnoreCase("playing")) {
                    pause(mRemoteAVTransportService);
                } else if (mRemoteDeviceState.equalsIgnoreCase("paused_playback")) {
                    playAction(mRemoteAVTransportService);
                }
                break;
            case R.id.page_cp_button_next:
                // Next stays disabled until SetAVTransportURI answers, so repeated taps cannot
                // overlap sends. arg1 1 makes the list wrap at its end.
                mButtonPlayNext.setEnabled(false);
                mHandler.obtainMessage(MSG_DLNA_PLAY_NEXT, 1, 0).sendToTarget();
                break;
        }
    }

    /**
     * Result hook for stop, letting play continue to SetAVTransportURI whether or not Stop
     * succeeded.
     */
    interface OnActionResult {
        void onSuccess();

        void onfailed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Volume changes are sent only on release in onStopTrackingTouch, so dragging the volume
        // bar sends no requests.
        if (seekBar.getId() == mSeekBarVol.getId()) {

        } else if (seekBar.getId() == mSeekBarProgress.getId()) {
            // Seeks here for user changes made without a drag, such as key presses; during a drag
            // the single seek is sent on release.
            if (fromUser && !isPosSeekbarTracking) {
                seek(mRemoteAVTransportService,
                        ModelUtil.toTimeString(seekBar.getProgress()));
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Marks the start of a drag on the progress bar so poll results and per-step seeks are
        // held back.
        if (seekBar.getId() == mSeekBarProgress.getId()) {
            isPosSeekbarTracking = true;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.getId() == mSeekBarProgress.getId()) {
            // The flag is cleared before seeking, so the next poll result resumes updating the bar
            // after the renderer has been asked to move.
            isPosSeekbarTracking = false;

            seek(mRemoteAVTransportService,
                    ModelUtil.toTimeString(seekBar.getProgress()));
        } else if (seekBar.getId() == mSeekBarVol.getId()) {
            setVolume(mRemoteRenderingControlService, seekBar.getProgress());
        }
    }

    /**
     * Holds the activity only weakly, so queued messages such as the delayed position poll do not
     * keep a destroyed activity reachable. Messages that arrive after it is collected are dropped.
     */
    static class MyHandler extends Handler {
        private WeakReference<DlnaControlPointActivity> ref;

        public MyHandler(DlnaControlPointActivity activity) {
            ref = new WeakReference<DlnaControlPointActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DlnaControlPointActivity activity = ref.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }
}
