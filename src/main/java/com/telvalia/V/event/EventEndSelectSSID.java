/*
 * Event carrying a chosen ScanResult, a request code and an action code, with three ACTION
 * constants naming codes 0 to 2.
 */
package com.telvalia.V.event;

import android.net.wifi.ScanResult;

public class EventEndSelectSSID {

    public static final int ACTION_OK = 0;
    public static final int ACTION_REFRESH = 1;
    public static final int ACTION_CANCEL = 2;

    private int action;
    private int requestCode;
    private ScanResult ssid;

    /**
     * No argument is checked, so action can hold any int, not only the three constants, and ssid
     * is stored as given.
     */
    public EventEndSelectSSID(ScanResult ssid, int requestCode, int action){
        this.ssid = ssid;
        this.requestCode = requestCode;
        this.action = action;
    }

    public int getRequestCode(){
        return requestCode;
    }

    public ScanResult getSSID(){
        return ssid;
    }

    public int getAction(){
        return action;
    }

}
