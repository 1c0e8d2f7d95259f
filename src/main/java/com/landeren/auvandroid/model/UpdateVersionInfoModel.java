/*
 * Read-only reply to HttpRequest.checkVersion; versionCode is a long, the same type checkVersion
 * sends, so the two compare directly.
 */
package com.landeren.auvandroid.model;

/**
 * 版本更新信息
 */
public class UpdateVersionInfoModel {

    private long versionCode;
    private String versionName;
    private String updateDescription;
    private String downloadUrl;

    public long getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getUpdateDescription() {
        return updateDescription;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
