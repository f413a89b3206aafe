/*
 * Keeps call-related boolean flags in the "share_phone" preferences file through PreferencesUtil.
 * The two prompt flags and the sound and vibrate flags default to true, and auto-answer defaults
 * to false. Both reset methods remove the two prompt flags, so the prompts show again through
 * their true defaults. Switching version also clears auto-answer, while the sound and vibrate
 * choices survive both resets.
 */
package com.oblafen.base.preferences;

public class PhonePreferencesHelper {
    private static final String FILE_NAME = "share_phone";
    public static final String KEY_SHOW_ENABLE_CALL_PERMISSION = "showEnableCallPermission";
    public static final String KEY_SHOW_ENABLE_INCOMING_CALL_NOTIFICATION = "showEnableCallNotification";
    public static final String KEY_INCOMING_CALL_SOUND = "incomingCallSound";
    public static final String KEY_INCOMING_CALL_VIBRATE = "incomingCallVibrate";
    /**
     * The stored key string differs from the constant name, so changing it would orphan values
     * that are already saved.
     */
    public static final String KEY_INCOMING_CALL_AUTO_ANSWER = "callAutoAnswer";

    public static void clearPreference(){
        PreferencesUtil.clearPreference(FILE_NAME);
    }

    public static void resetByLogout(){
        PreferencesUtil.removePreference(FILE_NAME, KEY_SHOW_ENABLE_CALL_PERMISSION, KEY_SHOW_ENABLE_INCOMING_CALL_NOTIFICATION);
    }

    public static void resetBySwitchVersion(){
        PreferencesUtil.removePreference(FILE_NAME, KEY_SHOW_ENABLE_CALL_PERMISSION, KEY_SHOW_ENABLE_INCOMING_CALL_NOTIFICATION, KEY_INCOMING_CALL_AUTO_ANSWER);
    }

    public static void setShowEnableCallPermission(boolean value){
        PreferencesUtil.putBoolean(FILE_NAME, KEY_SHOW_ENABLE_CALL_PERMISSION, value);
    }

    public static boolean isShowEnableCallPermission(){
        // A missing key reads as true, so the prompt shows until something stores false.
        return PreferencesUtil.getBoolean(FILE_NAME, KEY_SHOW_ENABLE_CALL_PERMISSION, true);
    }

    public static void setIncomingCallShouldSound(boolean value){
        PreferencesUtil.putBoolean(FILE_NAME, KEY_INCOMING_CALL_SOUND, value);
    }

    public static boolean isIncomingCallShouldSound(){
        return PreferencesUtil.getBoolean(FILE_NAME, KEY_INCOMING_CALL_SOUND, true);
    }

    public static void setIncomingCallShouldVibrate(boolean value){
        PreferencesUtil.putBoolean(FILE_NAME, KEY_INCOMING_CALL_VIBRATE, value);
    }

    public static boolean isIncomingCallShouldVibrate(){
        return PreferencesUtil.getBoolean(FILE_NAME, KEY_INCOMING_CALL_VIBRATE, true);
    }

    public static void setIncomingCallAutoAnswer(boolean value){
        PreferencesUtil.putBoolean(FILE_NAME, KEY_INCOMING_CALL_AUTO_ANSWER, value);
    }

    public static boolean isIncomingCallAutoAnswer(){
        // A missing or removed key reads as false, so auto-answer stays off until it is turned on
        // explicitly.
        return PreferencesUtil.getBoolean(FILE_NAME, KEY_INCOMING_CALL_AUTO_ANSWER, false);
    }
}
