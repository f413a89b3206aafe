/*
 * Stores app-wide account and settings values in the "share_app" preferences file through
 * PreferencesUtil. Objects are saved as Gson JSON strings under fixed keys. Each reset method
 * rewrites the user info and push token and removes the login cookie; the version-switch and
 * logoff resets also remove the disabled upgrade URL. The readers parse the JSON and fall back
 * when the value is missing or unparsable: null for the cookie, and a new UserInfo or
 * PushTokenInfo for the other two.
 */
package com.oblafen.base.preferences;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.oblafen.base.type.VersionType;

public class AppPreferencesHelper {
    public static final String KEY_VERSION_TYPE = "versionType";
    public static final String KEY_USER_INFO = "userInfo";
    public static final String KEY_PUSH_TOKEN = "pushToken";
    public static final String KEY_LOGIN_COOKIE = "loginCookie";
    public static final String KEY_DISABLE_POPUP_UPGRADE_APK_URL = "disablePopupUpgradeApkUrl";
    private static final String FILE_NAME = "share_app";

    @SuppressWarnings("unused")
    public static void clearPreference(){
        PreferencesUtil.clearPreference(FILE_NAME);
    }

    /**
     * Unlike the other two resets, logout keeps the disabled upgrade URL, so a dismissed upgrade
     * popup stays dismissed after logging back in.
     */
    public static void resetByLogout(UserInfo userInfo, PushTokenInfo pushToken){
        saveUserInfo(userInfo);
        savePushToken(pushToken);
        PreferencesUtil.removePreference(FILE_NAME,
                KEY_LOGIN_COOKIE);
    }

    public static void resetBySwitchVersion(UserInfo userInfo, PushTokenInfo pushToken){  //切换版本
        saveUserInfo(userInfo);
        savePushToken(pushToken);
        PreferencesUtil.removePreference(FILE_NAME,
                KEY_LOGIN_COOKIE,
                KEY_DISABLE_POPUP_UPGRADE_APK_URL);
    }

    /**
     * Has the same effect as resetBySwitchVersion: both arguments are rewritten and the same two
     * keys are removed.
     */
    public static void resetByLogoff(UserInfo userInfo, PushTokenInfo pushToken){  //注销
        saveUserInfo(userInfo);
        savePushToken(pushToken);
        PreferencesUtil.removePreference(FILE_NAME,
                KEY_LOGIN_COOKIE,
                KEY_DISABLE_POPUP_UPGRADE_APK_URL);
    }


    //region params

    public static void setLoginCookie(LoginCookie cookie){
        // Serialized with a new Gson instance. A null cookie is passed as a null string instead of
        // removing the key, unlike clearLoginCookie.
        PreferencesUtil.putString(FILE_NAME, KEY_LOGIN_COOKIE, cookie == null ? null : new Gson().toJson(cookie));
    }

    public static LoginCookie getLoginCookie(){
        // The default is an empty string, so a missing key, an empty value and malformed JSON all
        // lead to null.
        String json = PreferencesUtil.getString(FILE_NAME, KEY_LOGIN_COOKIE, "");
        if(!TextUtils.isEmpty(json)) {
            try {
                return new Gson().fromJson(json, LoginCookie.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static void clearLoginCookie(){
        PreferencesUtil.removePreference(FILE_NAME, KEY_LOGIN_COOKIE);
    }

    public static void setVersionType(VersionType value){
        // A null value is stored as an empty string rather than removing the key, so the Release
        // default in getVersionType does not apply to it.
        PreferencesUtil.putString(FILE_NAME, KEY_VERSION_TYPE, value == null ? "" : value.name());
    }

    public static VersionType getVersionType(){
        // The stored value is an enum name, and the Release name is the fallback when the key is
        // absent.
        return VersionType.fromValue(PreferencesUtil.getString(FILE_NAME, KEY_VERSION_TYPE, VersionType.Release.name()));
    }

    public static void clearUserInfo() {
        PreferencesUtil.removePreference(FILE_NAME, KEY_USER_INFO);
    }

    public static void saveUserInfo(UserInfo userInfo) {
        PreferencesUtil.putString(FILE_NAME, KEY_USER_INFO, userInfo == null ? null : new Gson().toJson(userInfo));
    }

    public static UserInfo getUserInfo(){
        String userInfoJson = PreferencesUtil.getString(FILE_NAME, KEY_USER_INFO, null);
        if(!TextUtils.isEmpty(userInfoJson)) {
            try {
                return new Gson().fromJson(userInfoJson, UserInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Never returns null: callers get an empty UserInfo when the key is missing or the JSON
        // fails to parse.
        return new UserInfo();
    }

    public static void clearPushTokenInfo(){
        PreferencesUtil.removePreference(FILE_NAME, KEY_PUSH_TOKEN);
    }

    public static void savePushToken(PushTokenInfo token) {
        PreferencesUtil.putString(FILE_NAME, KEY_PUSH_TOKEN, token == null ? null : new Gson().toJson(token));
    }

    public static PushTokenInfo getPushTokenInfo(){
        String pushJson = PreferencesUtil.getString(FILE_NAME, KEY_PUSH_TOKEN, null);
        if(!TextUtils.isEmpty(pushJson)) {
            try {
                return new Gson().fromJson(pushJson, PushTokenInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Same fallback as getUserInfo: an empty PushTokenInfo instead of null.
        return new PushTokenInfo();
    }

    public static void saveDisablePopupUpgradeApkUrl(String apkUrl){
        PreferencesUtil.putString(FILE_NAME, KEY_DISABLE_POPUP_UPGRADE_APK_URL, apkUrl);
    }

    public static String getDisablePopupUpgradeApkUrl(){
        // Returns an empty string when no upgrade URL has been disabled.
        return PreferencesUtil.getString(FILE_NAME, KEY_DISABLE_POPUP_UPGRADE_APK_URL, "");
    }

    public static void clearDisablePopupUpgradeApkUrl(){
        PreferencesUtil.removePreference(FILE_NAME, KEY_DISABLE_POPUP_UPGRADE_APK_URL);
    }

    public static void setQ5WebviewEnable(boolean value){
        // This key comes from AppPreferencesKey instead of the local KEY_ constants, but it lives
        // in the same file.
        PreferencesUtil.putBoolean(FILE_NAME, AppPreferencesKey.Q5_WEBVIEW_ENABLE, value);
    }

    public static boolean getQ5WebviewEnable(){
        // X5 is loaded unless switched off.
        return PreferencesUtil.getBoolean(FILE_NAME, AppPreferencesKey.Q5_WEBVIEW_ENABLE, true);
    }

    /**
     * Defaults to false. This class only reads this key and has no setter for it.
     */
    public static boolean getQ5WebviewLoadStatus(){
        return PreferencesUtil.getBoolean(FILE_NAME, AppPreferencesKey.Q5_WEBVIEW_LOADSTATUS, false);
    }

    //endregion
}
