package com.oblafen.base.http.requestbean;

import com.google.gson.annotations.SerializedName;

/**
 * Filled by Gson from the JSON keys versionname, version and file.
 */
public class GetVersionResp {

    @SerializedName(value = "versionname")
    private String versionName;

    /**
     * Stays 0 when the key is absent, since Gson leaves unset primitives at their default.
     */
    @SerializedName(value = "version")
    private int versionCode;

    @SerializedName(value = "file")
    private String apkUrl;

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    @Override
    public String toString() {
        return "GetVersionResp{" +
                "versionName='" + versionName + '\'' +
                ", versionCode=" + versionCode +
                ", apkUrl='" + apkUrl + '\'' +
                '}';
    }
}
