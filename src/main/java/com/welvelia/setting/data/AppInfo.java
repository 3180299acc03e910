/*
 * A plain mutable holder for one app's name, package, versions, icon, table name, update code and
 * URLs, set and read through accessors that do no checks. Any field may be null, update stays 0
 * until it is set, and packageName has a setter but no getter.
 */
package com.welvelia.setting.data;

import android.graphics.drawable.Drawable;

/**
 * 应用信息：本地应用与应用商店共用
 */
public class AppInfo {
    private String appName;
    private String packageName;
    private String appVersionName;
    /**
     * The version code is kept as a String, so any numeric comparison has to parse it first.
     */
    private String appVersionCode;
    private Drawable appIcon;
    private String appTable;// 更新查询的表名
    /**
     * The int default 0 is none of the three codes in the note, so an object whose update was
     * never set carries no status.
     */
    private int update;// 2: 未安装, 1: 可更新, 3: 暂无更新
    /**
     * updateURL and iconUrl are stored exactly as given; nothing here checks that they are well
     * formed.
     */
    private String updateURL;
    private String iconUrl;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public void setAppVersionName(String appVersionName) {
        this.appVersionName = appVersionName;
    }

    public String getAppVersionCode() {
        return appVersionCode;
    }

    public void setAppVersionCode(String appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    public String getAppTable() {
        return appTable;
    }

    public void setAppTable(String appTable) {
        this.appTable = appTable;
    }

    public int getUpdate() {
        return update;
    }

    public void setUpdate(int update) {
        this.update = update;
    }

    public String getUpdateURL() {
        return updateURL;
    }

    public void setUpdateURL(String updateURL) {
        this.updateURL = updateURL;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
}
