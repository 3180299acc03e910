/*
 * Holds constants shared across the app: intent extra keys, table and database names, the APK
 * cache directory and the server endpoints. The endpoint fields are not final, and the query
 * endpoints end in "?" so callers append parameters directly.
 */
package com.welvelia.setting.utils;

import android.os.Environment;

public class Common {

    public static final String APP_STORE_URI = "com.welvelia.installapk";
    public static final String EXTRA_ORIGINATING_URI = "android.intent.extra.ORIGINATING_URI";
    public static final String TB_MOST_PLAY = "tb_most_play";
    public static final String TB_RECENT_PLAY = "tb_recent_play";
    public static final String MUSIC_RECORD = "music_record.db";

    /**
     * Ends with a slash, so `Network` builds paths by plain concatenation of this value, the name
     * and ".apk".
     */
    public static final String APK_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/EAGVIS/Cache/";

    public static String ADDRESS_UPDATE = "http://update.example/eagvis2/index.php?" ;
    public static String ADDRESS_MARKET = "http://update.example/apkinfo.php?";
    public static String API_MARKET = "http://update.example/";
    public static final String WELVELIA_AP_MAC = "mac";
    public static final String WELVELIA_AP_ACCEPT = "accept";
    public static final String WELVELIA_AP_PROVIDER = "com.welvelia.ap.provider";
}
