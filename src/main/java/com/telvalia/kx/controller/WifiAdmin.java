package com.telvalia.kx.controller;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Thin wrapper around the system WifiManager. Every call asks the WifiManager afresh; nothing is
 * cached.
 */
public class WifiAdmin {

    private WifiManager wifiManager;

    public WifiAdmin(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public WifiManager getWifiManager() {
        return wifiManager;
    }

    /**
     * Asks for a new scan. The results arrive later; getWifiList returns the latest ones known.
     */
    public boolean startScan() {
        return wifiManager.startScan();
    }

    /**
     * @return the latest scan results
     */
    public List<ScanResult> getWifiList() {
        return wifiManager.getScanResults();
    }

    /**
     * @return true when the Wi-Fi is associated with one of the configured networks
     */
    public boolean isWifiConnected() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo != null && wifiInfo.getNetworkId() != -1;
    }

    /**
     * @return the SSID of the current connection, as WifiInfo gives it (usually in double quotes)
     */
    public String getSSID() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo != null ? wifiInfo.getSSID() : "";
    }
}
