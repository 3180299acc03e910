/*
 * Shows switches for the hotspot, Wi-Fi Direct, Wi-Fi and mobile data, and turns each toggle into
 * a command broadcast rather than changing the radios itself. onCheckedChanged routes a toggle to
 * wifiHot, wifiDirect, wifiSwitch or openMobileData, and each of these calls sendSettingBroadcast
 * with an open_ or close_ command. The resulting state comes back through two receivers registered
 * in onCreate: WifiEnableReceiver follows system Wi-Fi, hotspot and connectivity broadcasts, and
 * ApControlServiceReceiver follows a Direct status broadcast. Both update the switches and labels,
 * and when Wi-Fi or the hotspot comes up the wlan0 MAC is read and stored so setName can build the
 * displayed network name from it.
 */
package com.welvelia.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelia.setting.direct.MyWifiDirectManager;
import com.welvelia.setting.utils.WifiApManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Method;

public class FragmentSwitch extends Fragment implements SwitchButton.OnCheckedChangeListener, View.OnClickListener {

    private static final String TAG = "FragmentSwitch";

    private SwitchButton switchAP;

    private SwitchButton switchDirect;

    private SwitchButton switchWIFI;

    private SwitchButton switchNetwork;

    private TextView tvDirectName;

    private TextView tvApName;

    private TextView tvTip;

    private TextView tvOpenWifi;

    /**
     * Gives the initial hotspot state for switchAP in onCreateView; getWifiApState below asks
     * wifiManager for the same state by reflection.
     */
    private WifiApManager wifiApManager;


    /**
     * Assigned in onCreateView, not onCreate; while it is null, getWifiApState's reflective call
     * throws, the exception is caught, and the result is WIFI_AP_STATE_FAILED.
     */
    private WifiManager wifiManager;

    private WifiEnableReceiver wifiEnableReceiver;

    private ApControlServiceReceiver apControlServiceReceiver;


    private MyWifiDirectManager myWifiDirectManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wifiApManager = new WifiApManager(getContext());
        // Reapplies the hidden flag saved by onSaveInstanceState, so a re-created instance keeps
        // the visibility it had when the state was saved.
        if (savedInstanceState != null) {
            boolean isHidden = savedInstanceState.getBoolean("hidden");
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            if (isHidden) {
                fragmentTransaction.hide(this);
            } else {
                fragmentTransaction.show(this);
            }
            fragmentTransaction.commit();
        }

        //注册wifi广播
        wifiEnableReceiver = new WifiEnableReceiver();
        // All three actions go to WifiEnableReceiver, which branches on the action of each intent.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Both receivers are unregistered in onDestroyView.
        getContext().registerReceiver(wifiEnableReceiver, intentFilter);
        //Wifi Direct广播
        apControlServiceReceiver = new ApControlServiceReceiver();
        IntentFilter apControlIntent = new IntentFilter();
        apControlIntent.addAction("com.lannoro.vis.services.apcontrolservice.DIRECT_STATE");
        getContext().registerReceiver(apControlServiceReceiver, apControlIntent);

    }

    @Nullable
    @Override
    @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_switch, container, false);
        switchAP = view.findViewById(R.id.switch_ap);
        switchDirect = view.findViewById(R.id.switch_direct);
        switchWIFI = view.findViewById(R.id.switch_wifi);
        switchNetwork = view.findViewById(R.id.switch_network);
        /** 为切换按钮设置status **/
        if (wifiApManager.getWifiApState() == WifiApManager.WIFI_AP_STATE.WIFI_AP_STATE_ENABLED) {
            // This runs before the listeners below are attached, so setting the first state does
            // not reach onCheckedChanged and sends no command.
            switchAP.setChecked(true);
        } else {
            switchAP.setChecked(false);
        }
        tvApName = view.findViewById(R.id.tv_ap_name);
        tvDirectName = view.findViewById(R.id.tv_direct_name);
        tvOpenWifi = view.findViewById(R.id.tv_wifi);
        tvTip = view.findViewById(R.id.tv_tip);
        switchAP.setOnCheckedChangeListener(this);
        switchDirect.setOnCheckedChangeListener(this);
        switchWIFI.setOnCheckedChangeListener(this);
        tvOpenWifi.setOnClickListener(this);

        /** 查看网络状态 **/
        switchNetwork.setOnCheckedChangeListener(this);
        // Mobile data reads as on only when it is the active network; see getMobileDataState.
        switchNetwork.setChecked(getMobileDataState(), false);
        myWifiDirectManager = new MyWifiDirectManager(getActivity());
        // Must be set before isWifiApEnabled below, which calls getWifiApState on this manager.
        wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A connected Wi-Fi network marks both the Wi-Fi and Direct switches on and shows the
        // Direct name; if the hotspot is also enabled, the next block replaces it with the hotspot
        // name, because setName hides the other label.
        if (isWiFiActive()) {
            switchWIFI.setChecked(true, false);
            switchDirect.setChecked(true, false);
            setName("direct");
        }
        if (isWifiApEnabled()) {
            switchAP.setChecked(true, false);
            setName("ap");
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // Only tvOpenWifi registers this listener, so a click opens the system Wi-Fi settings
        // screen.
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getContext().unregisterReceiver(wifiEnableReceiver);
        getContext().unregisterReceiver(apControlServiceReceiver);
    }

    /**
     * Shows the name on the label for the given type and hides the other label; any type other
     * than "ap" is treated as Direct. When the saved MAC is empty, no label is set and the tip
     * ends with an empty name.
     */
    private void setName(String type) {
        String name = "";
        String mac = getSavedMac();
        if ("ap".equals(type)) {
            tvDirectName.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(mac)) {
                // Uses the last two characters of the MAC; for example, a saved MAC ending in "3f"
                // gives "Eagvis-3f" here and "Eagvis-Direct-3f" in the Direct branch.
                name = "Eagvis-" + mac.substring(mac.length() - 2, mac.length());
                tvApName.setText(name);
                tvApName.setVisibility(View.VISIBLE);
            }
        } else {
            tvApName.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(mac)) {
                name = "Eagvis-Direct-" + mac.substring(mac.length() - 2, mac.length());
                tvDirectName.setText(name);
                tvDirectName.setVisibility(View.VISIBLE);
            }
        }
        tvTip.setText("手机互联:客户端“鹰信派”，连接 " + name + ".");
    }


    /**
     * 获取保存的MAC地址
     */
    public String getSavedMac() {
        // Reads the value written by saveMac from the preferences file named after the package;
        // before any save it returns "00", which setName turns into a "-00" suffix.
        SharedPreferences preferences = getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE);
        return preferences.getString("mac_address", "00");
    }

    @Override
    public void onCheckedChanged(SwitchButton view, boolean isChecked) {
        // Each handler only sends a command and updates labels; the actual radio state is reported
        // back through the receivers.
        switch (view.getId()) {
            case R.id.switch_ap:
                wifiHot(isChecked);
                break;
            case R.id.switch_direct:
                wifiDirect(isChecked);
                break;
            case R.id.switch_wifi:
                wifiSwitch(isChecked);
                break;
            case R.id.switch_network:
                openMobileData(isChecked);
                break;
        }
        // The tip names the hotspot or Direct network to connect to, so it is cleared once neither
        // of those switches is on.
        if (!switchAP.isChecked() && !switchDirect.isChecked()) {
            tvTip.setText("");
        }
    }

    private void wifiSwitch(boolean isCheck) {
        if (isCheck) {
            // Opening Wi-Fi hides the hotspot name and shows the Wi-Fi text, which
            // WifiEnableReceiver later fills with progress or select-network text.
            tvApName.setVisibility(View.GONE);
            tvOpenWifi.setVisibility(View.VISIBLE);
            sendSettingBroadcast("open_wifi");
        } else {
            tvOpenWifi.setVisibility(View.GONE);
            sendSettingBroadcast("close_wifi");
        }
    }

    private void wifiDirect(boolean check) {
        if (check) {
            // Shows a placeholder until ApControlServiceReceiver reports either success, which
            // replaces it with the Direct name through setName, or failure.
            tvDirectName.setVisibility(View.VISIBLE);
            tvDirectName.setText("正在开启");
            tvDirectName.setTextColor(Color.parseColor("#FFFFFFFF"));
            sendSettingBroadcast("open_direct");
        } else {
            tvDirectName.setVisibility(View.GONE);
            //关闭Direct
            sendSettingBroadcast("close_direct");
        }
    }


    private void wifiHot(boolean check) {
        if (check) {
            setName("ap");
            // Full white while on; on close the name stays visible but dimmed to alpha 0x55 until
            // the hotspot-disabled broadcast hides it.
            tvApName.setTextColor(Color.parseColor("#FFFFFFFF"));
            sendSettingBroadcast("open_ap");
        } else {
            tvApName.setTextColor(Color.parseColor("#55FFFFFF"));
            sendSettingBroadcast("close_ap");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to restore whether the fragment was hidden.
        outState.putBoolean("hidden", isHidden());
    }


    private String getDirectName() {
        return myWifiDirectManager.getDirectName();
    }


    /**
     * 是否打开网络
     */
    public void openMobileData(boolean isOpen) {
        if (isOpen) {
            sendSettingBroadcast("open_net");
        } else {
            sendSettingBroadcast("close_net");
        }
    }

    /**
     * 广播发送设置命令
     */
    private void sendSettingBroadcast(String type) {
        // Every toggle uses this one action, with the command in the "data" extra: open_ or close_
        // followed by wifi, direct, ap or net. No reply is awaited here; state changes are seen
        // only through the registered receivers.
        Intent intent = new Intent();
        intent.setAction("com.welvelia.terminal.apcontroller.SETTING_AP");
        intent.putExtra("data", type);
        getContext().sendBroadcast(intent);
    }

    /**
     * 获取网络状态
     */
    public boolean getMobileDataState() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // True only when the active network is mobile, so mobile data that is enabled but not
        // active, for example while Wi-Fi is connected, reads as false.
        if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * WIFI一共有5中状态：WIFI_AP_STATE_DISABLING , WIFI_AP_STATE_DISABLED,WIFI_AP_STATE_ENABLING,WIFI_AP_STATE_ENABLED,WIFI_AP_STATE_FAILED
     *
     * @return true WIFI_AP_STATE_ENABLED;
     */
    public boolean isWifiApEnabled() {
        return getWifiApState() == WIFI_AP_STATE.WIFI_AP_STATE_ENABLED;
    }

    /**
     * 获取当前WIFI状态
     *
     * @return 状态取值WIFI_AP_STATE_DISABLING , WIFI_AP_STATE_DISABLED,WIFI_AP_STATE_ENABLING,WIFI_AP_STATE_ENABLED,WIFI_AP_STATE_FAILED
     */
    private WIFI_AP_STATE getWifiApState() {
        // Starts as FAILED, so an exception from the reflective call leaves that value.
        WIFI_AP_STATE state = WIFI_AP_STATE.WIFI_AP_STATE_FAILED;
        try {
            Method method = wifiManager.getClass().getMethod("getWifiApState");
            // Values of 10 or more are shifted down by 10 to match the enum ordinals, so 13
            // becomes 3 (WIFI_AP_STATE_ENABLED) and 11 becomes 1 (WIFI_AP_STATE_DISABLED); values
            // below 10 are used as ordinals directly.
            int stateIndex = (Integer) method.invoke(wifiManager);
            /** 如果大于等于10，则减去10 **/
            if (stateIndex >= 10) {
                stateIndex = stateIndex - 10;
            }
            WIFI_AP_STATE[] wifiApStates = WIFI_AP_STATE.class.getEnumConstants();
            // An index outside 0 to 4 throws, and the catch below turns that into FAILED.
            state = wifiApStates[stateIndex];
        } catch (Exception e) {
            e.printStackTrace();
            state = WIFI_AP_STATE.WIFI_AP_STATE_FAILED;
        }
        return state;
    }

    /**
     * 判断wifi是否已连接
     *
     * @return true 已连接
     */
    public boolean isWiFiActive() {
        ConnectivityManager connectivity = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] networkInfos = connectivity.getAllNetworkInfo();
            if (networkInfos != null) {
                for (NetworkInfo ni : networkInfos) {
                    // Scans every network rather than only the active one, so a connected Wi-Fi
                    // network counts even when another network is active.
                    if (ni.getTypeName().equals("WIFI") && ni.isConnected()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * wifi状态广播
     */
    class WifiEnableReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A missing state extra defaults to 0, which equals WIFI_STATE_DISABLING, so it shows
            // the closing text.
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                tvOpenWifi.setText("");
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                if (WifiManager.WIFI_STATE_ENABLED == wifiState) {
                    // Stores the wlan0 MAC now that Wi-Fi is up, for later setName calls.
                    saveMac(getMac());
                    switchWIFI.setChecked(true, false);
                    tvOpenWifi.setVisibility(View.VISIBLE);
                    tvOpenWifi.setText("选择WIFI网络");
                } else if (WifiManager.WIFI_STATE_ENABLING == wifiState) {
                    tvOpenWifi.setVisibility(View.VISIBLE);
                    tvOpenWifi.setText("WIFI开启中");
                } else if (WifiManager.WIFI_STATE_DISABLING == wifiState) {
                    tvOpenWifi.setVisibility(View.VISIBLE);
                    tvOpenWifi.setText("WIFI关闭中");
                } else if (WifiManager.WIFI_STATE_DISABLED == wifiState) {
                    // Wi-Fi turning off also turns off the Direct switch and hides the Direct
                    // name.
                    switchWIFI.setChecked(false, false);
                    switchDirect.setChecked(false, false);
                    tvDirectName.setVisibility(View.GONE);
                    tvOpenWifi.setVisibility(View.GONE);
                }
            } else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                tvApName.setText("");
                // 热点状态：10关闭中，11已关闭，12开启中，13已开启
                int apState = intent.getIntExtra("wifi_state", 0);
                // A missing extra gives 0, which matches none of these branches, so only the
                // cleared label text remains.
                if (apState == 13) {
                    // The MAC is saved first so that setName on the next line can use it at once.
                    saveMac(getMac());
                    setName("ap");
                    switchAP.setChecked(true, false);
                } else if (apState == 11) {
                    tvApName.setVisibility(View.GONE);
                    switchAP.setChecked(false, false);
                } else if (apState == 10) {
                    tvApName.setText("热点关闭中");
                } else if (apState == 12) {
                    tvApName.setText("热点开启中");
                }
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                //这个监听网络连接的设置
                ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    // Same rule as getMobileDataState: the switch is on only when the active
                    // network is mobile, and off when there is no active network.
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    if (networkInfo == null) {
                        switchNetwork.setChecked(false, false);
                        return;
                    }
                    if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        switchNetwork.setChecked(true, false);
                    } else {
                        switchNetwork.setChecked(false, false);
                    }
                }
            }
        }
    }

    /**
     * 枚举WIFI状态
     */
    private enum WIFI_AP_STATE {
        /**
         * Order matters: getWifiApState indexes these by ordinal, so the first four must stay at 0
         * to 3 to match the reported states.
         */
        WIFI_AP_STATE_DISABLING, WIFI_AP_STATE_DISABLED, WIFI_AP_STATE_ENABLING, WIFI_AP_STATE_ENABLED, WIFI_AP_STATE_FAILED
    }


    public String getMac() {
        String macSerial = null;
        String str = "";
        try {
            // Reads the interface address file through a shell process and returns its first line
            // trimmed, or null when the process prints nothing or an IOException occurs.
            Process pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            // Loops until the first non-null line, which is kept before the break; a null line at
            // the end of the output also ends the loop.
            for (; null != str; ) {
                str = input.readLine();
                if (str != null) {
                    macSerial = str.trim();// 去空格
                    break;
                }
            }
            pp.destroy();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return macSerial;
    }

    private void saveMac(String macAddress) {
        // Null or empty values are skipped, so a failed getMac does not overwrite an address
        // stored earlier.
        if (!TextUtils.isEmpty(macAddress)) {
            SharedPreferences.Editor editor = getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE).edit();
            editor.putString("mac_address", macAddress);
            editor.apply();
            editor.commit();
        }
    }


    /**
     * Wifi Direct广播接收
     */
    private class ApControlServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only "failure" and "success" are handled; a missing or different value leaves the
            // views unchanged.
            String directState = intent.getStringExtra("direct_state");
            if (!TextUtils.isEmpty(directState)) {
                switch (directState) {
                    //开启失败
                    case "failure":
                        // The Direct switch is left as it is; only the label text set by
                        // wifiDirect is replaced.
                        tvDirectName.setText("开启失败");
                        break;
                    //开启成功
                    case "success":
                        switchDirect.setChecked(true, false);
                        setName("direct");
                        break;
                }
            }
        }
    }
}
