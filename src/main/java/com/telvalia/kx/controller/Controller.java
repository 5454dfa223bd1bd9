package com.telvalia.kx.controller;

/**
 * Holds the KX device chosen in ActivitySearchKXDevice, for ActivityRemoteController to control.
 */
public class Controller {

    private static Controller sInstance;

    /**
     * Set on the main thread and read from background tasks, hence volatile.
     */
    private volatile KXDevice remoteDevice = null;

    public static Controller getInstance() {
        if (sInstance == null) {
            synchronized (Controller.class) {
                if (sInstance == null) {
                    sInstance = new Controller();
                }
            }
        }
        return sInstance;
    }

    private Controller() {
    }

    /**
     * @return the chosen device, or null when none is chosen
     */
    public KXDevice getRemoteDevice() {
        return remoteDevice;
    }

    /**
     * @param remoteDevice the device to control, or null to forget the current one
     */
    public void setRemoteDevice(KXDevice remoteDevice) {
        this.remoteDevice = remoteDevice;
    }
}
