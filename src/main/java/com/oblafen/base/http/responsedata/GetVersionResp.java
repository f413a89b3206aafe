/*
 * Holds an app version check response: a display name, an integer version code, the package
 * download address and the update description, all exposed only through getters. Because it is
 * Serializable, a parsed instance can be passed whole through an Intent or Bundle.
 */
package com.oblafen.base.http.responsedata;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Filled by Gson from the JSON keys versionname, version, file and describe.
 */
public class GetVersionResp implements Serializable {

    @SerializedName(value = "versionname")
    private String versionName;

    /**
     * A missing version key leaves this at 0, which is lower than any positive version code.
     */
    @SerializedName(value = "version")
    private int versionCode;

    @SerializedName(value = "file")
    private String apkUrl;

    /**
     * 更新内容
     */
    @SerializedName(value = "describe")
    private String versionDescribe;

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public String getVersionDescribe() {
        return versionDescribe;
    }

    @Override
    public String toString() {
        return "GetVersionResp{" +
                "versionName='" + versionName + '\'' +
                ", versionCode=" + versionCode +
                ", apkUrl='" + apkUrl + '\'' +
                ", versionDescribe='" + versionDescribe + '\'' +
                '}';
    }
}
