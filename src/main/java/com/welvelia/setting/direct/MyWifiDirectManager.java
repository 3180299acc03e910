/*
 * Reads this device's Wi-Fi Direct name from the last sticky WIFI_P2P_THIS_DEVICE_CHANGED
 * broadcast, using the given activity only to query it.
 */
package com.welvelia.setting.direct;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

/**
 * Wifi Direct 本机信息
 */
public class MyWifiDirectManager {

    private Activity activity;

    public MyWifiDirectManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * 本机 Wifi Direct 名称，取自粘性广播 WIFI_P2P_THIS_DEVICE_CHANGED；没有时返回 null
     */
    public String getDirectName() {
        // A null receiver registers nothing and only returns the current sticky intent, so there
        // is nothing to unregister later.
        Intent intent = activity.registerReceiver(null, new IntentFilter(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION));
        if (intent == null) {
            return null;
        }
        WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
        return device == null ? null : device.deviceName;
    }
}
