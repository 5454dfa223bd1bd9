package com.telvalia.kx.controller;

import android.net.Uri;
import android.net.wifi.ScanResult;
import android.os.SystemClock;
import android.text.TextUtils;

import com.telvalia.V.utils.StringUtils;

import org.xutils.http.RequestParams;
import org.xutils.x;

public class KXDevice {

    /**
     * Values returned by getPlayState, which returns -1 when no state can be read.
     */
    public static final int STATE_PLAYING = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_STOPED = 3;

    private String ipAddress;
    private String name;
    private boolean isAp = false;
    /**
     * The last volume the device reported or accepted. setVolumeInc and setVolumeDec step from it,
     * so it starts at 0 until getCurrentVolume succeeds.
     */
    private int currentVol = 0;
    private ScanResult scanResult = null;

    private StateSyncThread stateSyncThread = null;

    /**
     * The last mute state the device reported, returned unchanged when a query fails.
     */
    private boolean isMute = false;

    /**
     * The command name goes after "command=". An argument follows a colon, as in
     * "CgiSetupSetVolume:5". A device name is URL-encoded; numbers are appended as they are.
     */
    private static String urlPath = "/cgi-bin/IpodCGI.cgi?id=0&command=";
    /**
     * Markers that getHttpResponseContent searches for to cut the useful text out of a reply.
     */
    private static final String contentBeginFlag = "<Context>";
    private static final String contentEndFlag = "</Context>";

    /**
     * Read on every pass of the polling thread, not only when the thread starts.
     */
    private KXDevice.OnStateChangedListener stateChangedListener = null;

    public KXDevice(String name) {
        this.name = name;
    }

    /**
     * Setting a listener stops the earlier polling thread, if any, and starts a new one.
     */
    public synchronized void setOnStateChangedListener(KXDevice.OnStateChangedListener stateChangedListener) {
        this.stateChangedListener = stateChangedListener;
        // Stopping the old poller first keeps a single poller per call. Both methods are
        // synchronized, so a stop and a start cannot interleave.
        unSubscribe();

        // Each poller has its own running flag, so stopping an earlier one leaves this one
        // running.
        this.stateSyncThread = new StateSyncThread();
        new Thread(this.stateSyncThread).start();
    }


    public synchronized void unSubscribe() {
        if (stateSyncThread != null) {
            // Only clears the flag. The thread ends after it finishes its current pass and
            // one-second sleep.
            stateSyncThread.stop();
        }
    }


    // ------------------------------------
    // 定义公共方法区域
    // --------------------------------------

    public boolean isAp() {
        return isAp;
    }

    public void setAp(boolean ap) {
        isAp = ap;
    }

    public void setScanResult(ScanResult scanResult) {
        this.scanResult = scanResult;
    }

    public ScanResult getScanResult() {
        return scanResult;
    }

    public void setIpAddr(String ip) {
        ipAddress = ip;
    }

    public boolean isOnline() {
        // Uses the device-name query as a probe. The answer is true for any non-empty reply,
        // whatever its content.
        String getUrl = "http://" + this.ipAddress + urlPath + "CgiSetupGetSystemDeviceName";
        HttpResult result = sendGetUrl(getUrl);
        return result.sendSuccess;
    }

    public synchronized int getCurrentVolume() {
        String getUrl = "http://" + this.ipAddress + urlPath + "CgiSetupGetVolume";
        HttpResult result = sendGetUrl(getUrl);
        // Only numeric content replaces the cache. If the reply is "12", the result is 12; if the
        // request fails, the last value comes back, which is 0 at first.
        if (result.sendSuccess && StringUtils.isNumber(result.resultContent)) {
            currentVol = Integer.parseInt(result.resultContent);
        }
        return currentVol;
    }

    public synchronized void setVolumeInc() {
        // With currentVol at 5, this sends "CgiSetupSetVolume:6" and stores 6, but only if the
        // request succeeds.
        int vol = currentVol + 1;
        String getUrl = "http://" + this.ipAddress + urlPath + "CgiSetupSetVolume:" + vol;
        HttpResult result = sendGetUrl(getUrl);
        if (result.sendSuccess) {
            currentVol = vol;
        }
    }

    public synchronized void setVolumeDec() {
        // Mirrors setVolumeInc. With currentVol at 5, it sends "CgiSetupSetVolume:4".
        int vol = currentVol - 1;
        String getUrl = "http://" + this.ipAddress + urlPath + "CgiSetupSetVolume:" + vol;
        HttpResult result = sendGetUrl(getUrl);
        if (result.sendSuccess) {
            currentVol = vol;
        }
    }

    public boolean setMute(boolean v) {
        // The command toggles the device's mute, so it is sent only when the state differs.
        if (isMute() == v) {
            return true;
        }
        // The return value reports only whether the toggle request was sent. The cached mute flag
        // is refreshed by the next isMute call.
        String getUrl = "http://" + this.ipAddress + urlPath + "CgiSetupSetMuteVolume";
        HttpResult result = sendGetUrl(getUrl);
        return result.sendSuccess;
    }

    public boolean isMute() {
        String getUrl = "http://" + this.ipAddress + urlPath + "CgiSetupGetMuteVolume";
        HttpResult result = sendGetUrl(getUrl);
        if (result.sendSuccess) {
            // Only the exact text "MuteOn" counts as muted. Any other content, including an empty
            // one, counts as unmuted.
            isMute = result.resultContent.equals("MuteOn");
        }
        return isMute;
    }

    public String getDeviceName() {
        return this.name;
    }

    public void setDeviceName(String newDeviceName) {
        // The name is URL-encoded for the query. On success, the stored name becomes the device's
        // reply content rather than the requested name.
        String getUrl = "http://" + this.ipAddress + urlPath + "CgiSetupSetSystemDeviceName:" + Uri.encode(newDeviceName);
        HttpResult result = sendGetUrl(getUrl);
        if (result.sendSuccess) {
            this.name = result.resultContent;
        }
    }

    public boolean changeModeMiracast() {
        String getUrl = "http://" + this.ipAddress + urlPath + "CgiSetupSetMiracast";
        HttpResult result = sendGetUrl(getUrl);
        return result.sendSuccess;
    }


    public boolean isShuffleStarted() {
        // Returns false both when the request fails and for any reply other than "ShuffleOn".
        String getUrl = "http://" + this.ipAddress + urlPath + "CgiSetupShuffleState";
        HttpResult result = sendGetUrl(getUrl);
        if (result.sendSuccess) {
            return result.resultContent.equals("ShuffleOn");
        } else {
            return false;
        }
    }

    public synchronized boolean startShuffle(int priorityStatus) {
        // priorityStatus is appended as a plain decimal number after the colon.
        String getUrl = "http://" + this.ipAddress + urlPath + "CgiSetupStartShuffle:" + priorityStatus;
        HttpResult result = sendGetUrl(getUrl);
        return result.sendSuccess;
    }

    public synchronized boolean stopShuffle() {
        String getUrl = "http://" + this.ipAddress + urlPath + "CgiSetupStopShuffle";
        HttpResult result = sendGetUrl(getUrl);
        return result.sendSuccess;
    }

    public synchronized boolean playStop() {
        String getUrl = "http://" + this.ipAddress + urlPath + "CgiSetupPlayStop";
        HttpResult result = sendGetUrl(getUrl);
        return result.sendSuccess;
    }

    public synchronized boolean playNext() {
        String getUrl = "http://" + this.ipAddress + urlPath + "CgiSetupPlayNext";
        HttpResult result = sendGetUrl(getUrl);
        return result.sendSuccess;
    }

    public boolean playPause(int status) {
        String getUrl = "http://" + this.ipAddress + urlPath + "CgiSetupPlayPause:" + status;
        HttpResult result = sendGetUrl(getUrl);
        return result.sendSuccess;

    }

    public boolean seek(int seconds) {
        String getUrl = "http://" + this.ipAddress + urlPath + "CgiSetupSeek:" + seconds;
        HttpResult result = sendGetUrl(getUrl);
        return result.sendSuccess;

    }

    public boolean haveMediaPlay() {
        // Any reply other than "NoPlay" counts as media present, "Pause" included.
        String getUrl = "http://" + this.ipAddress + urlPath + "CgiSetupGetPlayState";
        HttpResult result = sendGetUrl(getUrl);
        if (result.sendSuccess) {
            return !result.resultContent.equals("NoPlay");
        } else {
            return false;
        }
    }

    public boolean isPlaying() {
        String getUrl = "http://" + this.ipAddress + urlPath + "CgiSetupGetPlayState";
        HttpResult result = sendGetUrl(getUrl);
        if (result.sendSuccess) {
            return result.resultContent.equals("Playing");
        } else {
            return false;
        }
    }

    /**
     * Maps the three known replies to the STATE constants. A failed request and any other reply
     * both give -1.
     */
    public int getPlayState() {
        String getUrl = "http://" + this.ipAddress + urlPath + "CgiSetupGetPlayState";
        HttpResult result = sendGetUrl(getUrl);
        if (result.sendSuccess) {
            if (result.resultContent.equals("Playing")) {
                return STATE_PLAYING;
            } else if (result.resultContent.equals("Pause")) {
                return STATE_PAUSED;
            } else if (result.resultContent.equals("NoPlay")) {
                return STATE_STOPED;
            }
        }
        return -1;
    }

    public int getPosition() {
        String getUrl = "http://" + this.ipAddress + urlPath + "CgiSetupGetCurrentTime";
        HttpResult result = sendGetUrl(getUrl);
        if (result.sendSuccess) {
            // The reply text goes through StringUtils.fromTimeString and is cast to int. A failed
            // request gives 0.
            return (int) StringUtils.fromTimeString(result.resultContent);
        } else {
            return 0;
        }
    }

    public int getDuration() {
        String getUrl = "http://" + this.ipAddress + urlPath + "CgiSetupGetTotalTime";
        HttpResult result = sendGetUrl(getUrl);
        if (result.sendSuccess) {
            // Same parsing as getPosition, but for the total time, and 0 on failure.
            return (int) StringUtils.fromTimeString(result.resultContent);
        } else {
            return 0;
        }
    }

    // ------------------------------------
    // 定义私有方法区域
    // --------------------------------------

    private HttpResult sendGetUrl(String getUrl) {
        // Every Throwable is caught here, so callers only ever see sendSuccess false. An empty
        // body also counts as a failure.
        HttpResult httpResult = new HttpResult();
        RequestParams params = new RequestParams(getUrl);
        params.setConnectTimeout(5000); // 设置连接超时时间
        try {
            String result = x.http().getSync(params, String.class);
            if (!TextUtils.isEmpty(result)) {
                httpResult.sendSuccess = true;
                httpResult.resultContent = getHttpResponseContent(result);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return httpResult;
    }

    /**
     * Defaults to a failure with empty content, so callers can read resultContent without a null
     * check.
     */
    private class HttpResult {
        public boolean sendSuccess = false;
        public String resultContent = "";
    }

    /**
     * 从HTTP应答包中提取有效的内容
     */
    private static String getHttpResponseContent(String msg) {
        // Example: "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Context>Response:: 12</Context>"
        // loses its header, then the text between the tags is cut out and trimmed to "Response::
        // 12", and the prefix is stripped to leave "12". If either tag is missing, the result is
        // "".
        String result = "";
        if (!TextUtils.isEmpty(msg)) {
            String xmlBeginFlag = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
            // The XML header is removed only when the reply begins with it exactly.
            if (msg.startsWith(xmlBeginFlag)) {
                msg = msg.replace(xmlBeginFlag, "").trim();
            }

            int beIndex = msg.indexOf(contentBeginFlag);
            if (beIndex == -1) {
                return result;
            }

            beIndex += contentBeginFlag.length();
            int eIndex = msg.indexOf(contentEndFlag);
            if (eIndex == -1) {
                return result;
            }

            result = msg.substring(beIndex, eIndex).trim();
            String resonseTag = "Response::";
            if (result.startsWith(resonseTag)) {
                result = result.substring(resonseTag.length()).trim();
            }
        }

        return result;
    }


    @Override
    public boolean equals(Object obj) {
        // Two devices are equal when their names match. The IP address plays no part.
        if (obj == null) {
            return false;
        }

        if (obj instanceof KXDevice) {
            return this.name.equals(((KXDevice) obj).name);
        }
        return false;
    }

    /**
     * Every callback runs on the polling thread, not on the UI thread.
     */
    public interface OnStateChangedListener {
        void onVolume(int volume);

        void onVolumeMute(boolean isMuted);

        void onPlayState(int playState);

        void onShuffle(boolean isOpen, int prioStatus);

        void onProgress(int progresssSec, int totalSec);
    }

    class StateSyncThread implements Runnable {
        private boolean isRuning = true;

        public StateSyncThread() {
            this.isRuning = true;
        }

        public void stop() {
            this.isRuning = false;
        }

        @Override
        public void run() {
            // Each pass sends six GET requests and then sleeps one second. A pass therefore takes
            // at least a second plus the network time, and longer when connects time out.
            while (isRuning) {
                if (stateChangedListener != null) {
                    stateChangedListener.onVolume(getCurrentVolume());
                    stateChangedListener.onVolumeMute(isMute());
                    // The priority status reported is always 3, not a value read from the device.
                    stateChangedListener.onShuffle(isShuffleStarted(), 3);
                    stateChangedListener.onPlayState(getPlayState());

                    stateChangedListener.onProgress(getPosition(), getDuration());
                }
                SystemClock.sleep(1000);
            }
        }
    }
}
