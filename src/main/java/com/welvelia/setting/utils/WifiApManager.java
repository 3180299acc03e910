/*
 * Reads the hotspot state by calling WifiManager's getWifiApState through reflection and mapping
 * the returned int to an enum constant by its position. Any failure in the lookup, the call or the
 * mapping yields WIFI_AP_STATE_FAILED.
 */
package com.welvelia.setting.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

/**
 * 热点状态
 */
public class WifiApManager {

    private WifiManager wifiManager;

    public WifiApManager(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * 获取当前热点状态，出错时为 WIFI_AP_STATE_FAILED
     */
    public WIFI_AP_STATE getWifiApState() {
        try {
            Method method = wifiManager.getClass().getMethod("getWifiApState");
            int stateIndex = (Integer) method.invoke(wifiManager);
            /** 如果大于等于10，则减去10 **/
            if (stateIndex >= 10) {
                stateIndex = stateIndex - 10;
            }
            // Example: a returned 13 becomes index 3, which is WIFI_AP_STATE_ENABLED in the enum's
            // order; an index outside 0..4 throws here and the catch turns it into FAILED.
            return WIFI_AP_STATE.values()[stateIndex];
        } catch (Exception e) {
            e.printStackTrace();
            return WIFI_AP_STATE.WIFI_AP_STATE_FAILED;
        }
    }

    /**
     * The index lookup depends on the order of these constants, so reordering them or inserting
     * one changes the state a number maps to.
     */
    public enum WIFI_AP_STATE {
        WIFI_AP_STATE_DISABLING, WIFI_AP_STATE_DISABLED, WIFI_AP_STATE_ENABLING, WIFI_AP_STATE_ENABLED, WIFI_AP_STATE_FAILED
    }
}
