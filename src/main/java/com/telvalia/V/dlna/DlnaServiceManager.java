/*
 * Runs the app-wide DLNA runtime: it binds to the UPnP Android service, then publishes a local
 * media renderer and media server on that service's registry and removes them again. init must
 * supply the context and player before anything starts, because binding and the renderer both use
 * them. The service handle arrives later through the ServiceConnection callbacks, so mUpnpService
 * stays null until onServiceConnected runs. Until then the start methods either wait for it or
 * skip publishing, and the stop methods skip registry work.
 */
package com.telvalia.V.dlna;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.SystemClock;

import com.telvalia.V.dlna.dmr.IPlayer;
import com.telvalia.V.dlna.dmr.MediaRenderer;
import com.telvalia.V.dlna.dms.MediaServer;
import com.telvalia.V.utils.Log;
import com.telvalia.V.utils.Utils;

import java.net.InetAddress;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.DiscoveryOptions;
import org.fourthline.cling.registry.RegistryListener;

public class DlnaServiceManager implements ServiceConnection {
    private static DlnaServiceManager instance = null;
    private final Log log = new Log(getClass());

    private Context mContext;
    private IPlayer mplayer;

    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected or stopDlnaService. Every
     * registry call here either checks it first or waits for it.
     */
    private AndroidUpnpService mUpnpService;

    private MediaRenderer mDlnaRenderer = null;
    private MediaServer mMediaServer = null;

    private DlnaServiceManager() {
    }

    public static DlnaServiceManager getInstance() {
        if (instance == null) {
            synchronized (DlnaServiceManager.class) {
                if (instance == null) {
                    instance = new DlnaServiceManager();
                }
            }
        }
        return instance;
    }

    public void init(Context c, IPlayer player) {
        mContext = c;
        mplayer = player;
    }

    public void startDlnaService(Context c) {
        log.debug("startDlnaService ++");
        // The binding goes through the context from init, while the argument only builds the
        // Intent. BIND_AUTO_CREATE starts the service if it is not already running.
        Intent upnpService = new Intent(c, DlnaServiceImp.class);
        mContext.bindService(upnpService, this, Context.BIND_AUTO_CREATE);
        log.debug("startDlnaService --");
    }

    public void stopDlnaService(Context c) {
        log.debug("stopDlnaService ++");

        if (mUpnpService != null) {
            // Both devices are removed while the service handle is still set, because their stop
            // methods skip the registry once it is null.
            stopDlnaDmr();
            stopDlnaDms();

            mUpnpService.getRegistry().removeAllRemoteDevices();
            mContext.unbindService(this);
            mUpnpService = null;
        }

        log.debug("stopDlnaService --");
    }

    public void removeSearchListener(RegistryListener listener) {
        log.debug("removeSearchListener++");
        if (mUpnpService != null) {
            mUpnpService.getRegistry().removeListener(listener);
        }
        log.debug("removeSearchListener--");
    }

    public MediaRenderer getMediaRenderer() {
        return mDlnaRenderer;
    }

    public void startDlnaDmr(String deviceName) {
        log.debug("startDlnaDmr ++");

        if (mDlnaRenderer == null) {
            mDlnaRenderer = new MediaRenderer(mContext, deviceName, mplayer);

            // wait upnp service connected ok
            while (mUpnpService == null) {
                // Blocks the calling thread, polling every 100 ms, until onServiceConnected has
                // stored the service. The renderer is assigned before this wait, so a repeated
                // call finds it non-null and does nothing.
                SystemClock.sleep(100);
            }

            // add the dmr device to network
            mUpnpService.getRegistry().addDevice(mDlnaRenderer.getDevice(), new DiscoveryOptions(true, true));
        }

        log.debug("startDlnaDmr --");
    }

    public void stopDlnaDmr() {
        log.debug("stopDlnaDmr ++");

        if (mDlnaRenderer != null) {
            if (mUpnpService != null) {
                mUpnpService.getRegistry().removeDevice(mDlnaRenderer.getDevice());
            }

            mDlnaRenderer = null;
        }

        log.debug("stopDlnaDmr --");
    }

    public void startDlnaDms(final String serverName) {
        log.debug("startDlnaDms ++");

        if (mMediaServer == null) {
            InetAddress addr = Utils.getLocalInetAddress();
            // With no local address, no server is created and nothing is published.
            if (addr != null) {
                new AsyncTask<Integer, Integer, Integer>() {
                    @Override
                    protected Integer doInBackground(Integer... params) {
                        // run in the back thread
                        // create Media Server instance
                        mMediaServer = new MediaServer(mContext, serverName, Utils.getLocalInetAddress());
                        mMediaServer.prepareMediaServer();

                        // If the service is not yet bound, the server is prepared but never added
                        // to the registry.
                        if (mUpnpService != null) {
                            // publish on the Network
                            mUpnpService.getRegistry().addDevice(mMediaServer.getDevice(), new DiscoveryOptions(true, true));
                        }
                        return 0;
                    }
                }.execute(0);
            }
        }

        log.debug("startDlnaDms --");
    }

    public void stopDlnaDms() {
        log.debug("stopDlnaDms ++");

        if (mMediaServer != null) {
            if (mUpnpService != null) {
                mUpnpService.getRegistry().removeDevice(mMediaServer.getDevice());
            }
            // The device leaves the registry before the server is torn down.
            mMediaServer.destory();
            mMediaServer = null;
        }

        log.debug("stopDlnaDms --");
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        log.debug("dlna service connected!!!!");
        mUpnpService = (AndroidUpnpService) service;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        log.debug("dlna service disConnected!!!!");
        mUpnpService = null;
    }

    public String getHttpAddressHeader() {
        String httpPrefix = null;
        if (mMediaServer != null) {
            httpPrefix = "http://" + mMediaServer.getAddress() + "/";
        }

        return httpPrefix;
    }
}
