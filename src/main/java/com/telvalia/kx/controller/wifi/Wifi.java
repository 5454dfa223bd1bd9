package com.telvalia.kx.controller.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.telvalia.V.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Joins access points through the system WifiManager.
 */
public class Wifi {

    private static final Log log = new Log(Wifi.class);

    private static final int SECURITY_NONE = 0;
    private static final int SECURITY_WEP = 1;
    private static final int SECURITY_PSK = 2;

    /**
     * Configures a new network for the scanned access point, enables it (disabling the others) and
     * reconnects.
     *
     * @param ctx                 the caller's context
     * @param wifiMgr             the system WifiManager
     * @param scanResult          the access point to join
     * @param key                 its WPA/WPA2 passphrase or WEP key; ignored for an open network
     * @param numOpenNetworksKept how many open networks may stay configured; when an open network is
     *                            added, the lowest-priority (oldest) open ones beyond it are removed
     * @return true when the network was added and enabled
     */
    public static boolean connectToNewNetwork(Context ctx, WifiManager wifiMgr, ScanResult scanResult,
                                              String key, int numOpenNetworksKept) {
        int security = getSecurity(scanResult);
        if (security == SECURITY_NONE) {
            checkForExcessOpenNetworks(wifiMgr, numOpenNetworksKept - 1);
        }

        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + scanResult.SSID + "\"";
        // newest network first: one above every configured one
        config.priority = getMaxPriority(wifiMgr) + 1;
        switch (security) {
            case SECURITY_PSK:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                // 64 hex digits are a raw key, anything else is a passphrase
                config.preSharedKey = key.matches("[0-9A-Fa-f]{64}") ? key : "\"" + key + "\"";
                break;
            case SECURITY_WEP:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                // 10, 26 or 58 hex digits are a raw key, anything else is ASCII
                int length = key.length();
                boolean isHex = (length == 10 || length == 26 || length == 58) && key.matches("[0-9A-Fa-f]*");
                config.wepKeys[0] = isHex ? key : "\"" + key + "\"";
                config.wepTxKeyIndex = 0;
                break;
            default:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
        }

        int netId = wifiMgr.addNetwork(config);
        if (netId == -1) {
            log.error("addNetwork failed: " + config.SSID);
            return false;
        }
        if (!wifiMgr.enableNetwork(netId, true)) {
            log.error("enableNetwork failed: " + config.SSID + " id " + netId);
            return false;
        }
        wifiMgr.saveConfiguration();
        wifiMgr.reconnect();
        log.info("network added and enabled: " + config.SSID + " id " + netId);
        return true;
    }

    private static int getSecurity(ScanResult scanResult) {
        String capabilities = scanResult.capabilities == null ? "" : scanResult.capabilities;
        if (capabilities.contains("WEP")) {
            return SECURITY_WEP;
        } else if (capabilities.contains("PSK")) {
            return SECURITY_PSK;
        }
        return SECURITY_NONE;
    }

    private static int getMaxPriority(WifiManager wifiMgr) {
        int max = 0;
        List<WifiConfiguration> configs = wifiMgr.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                max = Math.max(max, config.priority);
            }
        }
        return max;
    }

    /**
     * Removes the lowest-priority open networks until at most max are left.
     */
    private static void checkForExcessOpenNetworks(WifiManager wifiMgr, int max) {
        List<WifiConfiguration> configs = wifiMgr.getConfiguredNetworks();
        if (configs == null) {
            return;
        }
        List<WifiConfiguration> openConfigs = new ArrayList<WifiConfiguration>();
        for (WifiConfiguration config : configs) {
            if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE) && config.wepKeys[0] == null) {
                openConfigs.add(config);
            }
        }
        Collections.sort(openConfigs, new Comparator<WifiConfiguration>() {
            @Override
            public int compare(WifiConfiguration a, WifiConfiguration b) {
                return a.priority - b.priority;
            }
        });
        for (int i = 0; i < openConfigs.size() - max; i++) {
            wifiMgr.removeNetwork(openConfigs.get(i).networkId);
        }
    }
}
