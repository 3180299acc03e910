/*
 * Manages a fixed set of companion apps: it reads their installed versions, asks the update server
 * about each one, downloads the APK through `Network` and hands it to the system installer. It
 * also fetches a market catalog and marks which entries are newer than what is installed. The
 * usual flow is `getAppInfo`, then `checkUpdate(list, callback)`, then `startDownBySelf`, then
 * `installApk` with `Common.APK_PATH` plus the app name plus ".apk". The update field takes three
 * values here: 1 means an update URL is available, 2 means the package is not installed, and 3
 * means no update.
 */
package com.welvelia.setting.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.welvelia.setting.App;
import com.welvelia.setting.data.AppInfo;
import com.welvelia.setting.net.Network;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

public class PackagerUtils {

    /**
     * Both asynchronous methods call this on their own background thread, never on the caller's
     * thread.
     */
    public interface Callback {
        void onSuccess(List<AppInfo> appInfo);
    }

    private static final String TAG = "PackagerUtils";

    /**
     * The three lists are parallel by index. An entry must be added at the same position in all of
     * them, or `getAppInfo` pairs the wrong names and tables, or `get(i)` goes out of bounds.
     */
    private static final List<String> packagerList;
    private static final List<String> appNameList;
    private static final List<String> appTableList;

    static {
        // appName as list header
        appNameList = new ArrayList<>();
        appNameList.add("热点服务");
        appNameList.add("应用服务");
        appNameList.add("通讯服务");
        appNameList.add("设备绑定");
        appNameList.add("鹰信娱乐");
        appNameList.add("鹰信电话");
        appNameList.add("鹰信设置");
        appNameList.add("Launcher");
        appNameList.add("已收资源");


        // update query table names, index-matched to appNameList
        appTableList = new ArrayList<>();
        appTableList.add("APControlService2.0");
        appTableList.add("ApplicationService2.0");
        appTableList.add("CommunicationService2.0");
        appTableList.add("EagBindDevice");
        appTableList.add("EagMedia");
        appTableList.add("EagPhone");
        appTableList.add("EagSettings");
        appTableList.add("Launcher2.0");
        appTableList.add("EagAudioImage");


        packagerList = new ArrayList<>();
        packagerList.add("com.lannoro.vis.services.apcontrolservice");
        packagerList.add("com.lannoro.vis.services.applicationservice");
        packagerList.add("com.lannoro.vis.services.communicationservice");
        packagerList.add("com.lannoro.bindsevice");
        packagerList.add("com.lannoro.vis.eagvisentertainment");
        packagerList.add("com.lannoro.telephone");
        packagerList.add("com.welvelia.setting");
        packagerList.add("com.lannoro.launchergallery");
        packagerList.add("com.lannoro.vis.eagaudioimage");
    }

    /**
     * Builds one `AppInfo` per tracked package, in list order. A package that is missing makes
     * `getPackageInfo` throw. The catch then marks it with update 2 and an empty version name and
     * leaves the version code unset, which is why `checkUpdateInfo` later substitutes defaults.
     */
    public static List<AppInfo> getAppInfo(Context context) {
        List<AppInfo> list = new ArrayList<>();
        for (int i = 0; i < packagerList.size(); i++) {
            String packagerName = packagerList.get(i);
            String appName = appNameList.get(i);
            AppInfo appInfo = new AppInfo();
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(packagerName, 0);
                appInfo.setAppName(appName);
                appInfo.setAppVersionName(pi.versionName);
                appInfo.setAppVersionCode("" + pi.versionCode);
                appInfo.setAppIcon(pi.applicationInfo.loadIcon(pm));
                appInfo.setAppTable(appTableList.get(i));
            } catch (Exception e) {
                // no such packagerName
                appInfo.setAppName(appName);
                appInfo.setAppVersionName("");
                appInfo.setUpdate(2);
                appInfo.setAppTable(appTableList.get(i));
            }
            list.add(appInfo);
        }
        return list;
    }

    /**
     * Matches the installed app by its visible label, not by package name. It returns true when no
     * installed app has that label. A version code that is not numeric makes `Integer.valueOf`
     * throw to the caller.
     */
    public static boolean checkUpdate(AppInfo appInfo) {
        if (appInfo == null || TextUtils.isEmpty(appInfo.getAppName())) {
            return false;
        }
        PackageManager pm = App.getContext().getPackageManager();
        List<PackageInfo> packageInfoList = pm.getInstalledPackages(0);
        for (int i = 0; i < packageInfoList.size(); i++) {
            PackageInfo packageInfo = packageInfoList.get(i);
            if (appInfo.getAppName().equals(packageInfo.applicationInfo.loadLabel(pm))) {
                // For example, server code "12" against installed versionCode 10 returns true.
                int newCode = Integer.valueOf(appInfo.getAppVersionCode());
                return newCode > packageInfo.versionCode;
            }
        }
        return true;
    }

    /**
     * Queries the server for every entry on a pool of 4 threads, started from a new thread so the
     * caller never blocks. The same `AppInfo` objects are updated in place. The result list is in
     * completion order, not input order.
     */
    public static void checkUpdate(final List<AppInfo> list, final Callback callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Synchronized because the pool threads add to it concurrently.
                final List<AppInfo> appList = Collections.synchronizedList(new ArrayList<AppInfo>());
                ExecutorService threadPool = Executors.newScheduledThreadPool(4);
                for (int i = 0; i < list.size(); i++) {
                    final AppInfo info = list.get(i);
                    Runnable command = new Runnable() {
                        @Override
                        public void run() {
                            appList.add(PackagerUtils.checkUpdateInfo(info));
                        }
                    };
                    threadPool.submit(command);
                }
                // After `shutdown`, the loop polls every 2 seconds until all queued checks finish,
                // so the callback can lag the last check by up to 2 seconds.
                threadPool.shutdown();
                while (!threadPool.isTerminated()) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                callback.onSuccess(appList);
            }

        });
        thread.start();
    }

    /**
     * Updates the given object in place and returns it. Any network or JSON error is only printed,
     * so the object may come back unchanged or partly updated, for example with a new version name
     * but no update state.
     */
    public static AppInfo checkUpdateInfo(AppInfo app) {
        String code = app.getAppVersionCode();
        String name = app.getAppVersionName();
        try {
            // If either value is missing, both are replaced with the defaults, so the server sees
            // a consistent pair.
            if (code == null || name == null) {
                code = "0";
                name = "0.0.1";
            }

            // The values are concatenated without URL encoding.
            URL url = new URL(Common.ADDRESS_UPDATE + "APPNAME=" + app.getAppTable() + "&VERSIONCODE="
                    + code + "&VERSIONNAME=" + name);
            Log.e(TAG, url.toString());
            URLConnection conn = url.openConnection();
            conn.setDoInput(true);
            conn.setReadTimeout(8000);
            conn.setConnectTimeout(8000);
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuffer data = new StringBuffer();
            String temp;
            while ((temp = br.readLine()) != null) {
                data.append(temp);
            }
            br.close();
            Log.e(TAG,data.toString()) ;
            JSONObject jsonObject = new JSONObject(data.toString());
            String info = jsonObject.getString("info");
            // Expects text such as "VersionName:2.1.0,VersionCode:21". The offset 12 skips the
            // length of "VersionName:", giving "2.1.0". If either marker is absent, `indexOf`
            // returns -1 and `substring` throws into the catch.
            int versionNameI = info.indexOf("VersionName:");
            int versionCodeI = info.indexOf(",VersionCode");
            String version = info.substring(versionNameI + 12, versionCodeI);
            app.setAppVersionName(version);
            String updateUrl = jsonObject.getString("http");
            // An empty "http" value means no update (3); otherwise the URL is stored for
            // `startDownBySelf` (1).
            if (TextUtils.isEmpty(updateUrl)) {
                app.setUpdate(3);
            } else {
                app.setUpdate(1);
                app.setUpdateURL(updateUrl);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return app;
    }

    /**
     * The app name becomes the file name, so the path passed to `installApk` must be
     * `Common.APK_PATH` plus that name plus ".apk".
     */
    public static Call startDownBySelf(AppInfo appInfo, Network.DownloadCallback callback) {
        return Network.downloadFile(appInfo.getUpdateURL(), appInfo.getAppName(), callback);
    }

    /**
     * Does nothing if the file is missing; launch errors are only printed.
     * `FLAG_ACTIVITY_NEW_TASK` lets a non-Activity context start the installer.
     */
    public static void installApk(Context mContext, String path) {
        File apkFile = new File(path);
        if (!apkFile.exists()) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.parse(Common.APP_STORE_URI);
            intent.putExtra(Common.EXTRA_ORIGINATING_URI, uri);
            intent.setDataAndType(Uri.parse("file://" + apkFile),
                    "application/vnd.android.package-archive");
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the catalog for `type` on a new thread. Any failure, including a bad version code in
     * `checkUpdate`, delivers an empty list, so an error looks the same as an empty catalog to
     * callers.
     */
    public static void getMarketAppInfo(final String type, final Callback callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(Common.ADDRESS_MARKET + "TYPE=" + type);
                    URLConnection connection = url.openConnection();
                    connection.setDoInput(true);
                    connection.setReadTimeout(8000);
                    connection.setConnectTimeout(8000);
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuffer stringBuffer = new StringBuffer();
                    String temp;
                    while ((temp = br.readLine()) != null) {
                        stringBuffer.append(temp);
                    }
                    br.close();
                    JSONObject jsonInfo = new JSONObject(stringBuffer.toString());
                    JSONArray jsonArray = jsonInfo.getJSONArray("appInfo");
                    int count = jsonInfo.getInt("count");
                    List<AppInfo> list = new ArrayList<>();
                    // The loop is bounded by the "count" field, not the array length. A count
                    // larger than the array makes `get(i)` throw, and the whole result becomes an
                    // empty list.
                    for (int i = 0; i < count; i++) {
                        if (jsonArray != null) {
                            JSONObject object = (JSONObject) jsonArray.get(i);
                            AppInfo appInfo = new AppInfo();
                            appInfo.setPackageName(object.getString("packageName"));
                            appInfo.setAppName(object.getString("apkName"));
                            appInfo.setAppVersionName(object.getString("versionName"));
                            appInfo.setAppVersionCode(object.getString("versionCode"));
                            appInfo.setUpdateURL(object.getString("downPath"));
                            appInfo.setIconUrl(object.getString("logoUrl"));
                            boolean needUpdate = PackagerUtils.checkUpdate(appInfo);
                            // Catalog entries only get 1 or 3, never 2. An app that is not
                            // installed counts as needing an update, because `checkUpdate` returns
                            // true when no label matches.
                            appInfo.setUpdate(needUpdate ? 1 : 3);
                            list.add(appInfo);
                        }
                    }
                    callback.onSuccess(list);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onSuccess(new ArrayList<AppInfo>());
                }
            }
        });
        thread.start();
    }
}
