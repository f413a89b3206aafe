package com.oblafen.base.preferences;

/**
 * Values are stored SharedPreferences keys. BACKGROUND_POPUP_REMINDERD has the same string as in
 * AppPreferencesKey, so both address one entry in a shared file.
 */
public class PhonePreferencesKey {

    /**
     * SharedPreferences 中存储 登录参数 的
     */
    public static final String LOGIN_PARAMETERS = "loginParameters";

    /**
     * SharedPreferences 中存储 通话状态 的
     */
    public static final String CALL_STATE = "CALL_STATE";

    /**
     * SharedPreferences 中存储 通话自动接听的 的
     */
    public static final String TALK_AUTO_RECV = "TALK_AUTO_RECV";

    /**
     * SharedPreferences 中存储 后台弹窗提醒 的
     */
    public static final String BACKGROUND_POPUP_REMINDERD = "backgroundPopupReminderd";

    /**
     * 来电铃声
     */
    public static final String INCOMING_CALL_SOUND = "incomingCallSound";
    /**
     * 来电震动
     */
    public static final String INCOMING_CALL_VIBRATION = "incomingCallVibration";
    /**
     * 回声校准时间
     */
    public static final String EC_CALIBRATION_TIME = "ecCalibrationTime";



}
