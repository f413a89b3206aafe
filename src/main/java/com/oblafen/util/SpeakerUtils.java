/*
 * Static helpers over the system AudioManager, which is fetched from the application context on
 * every call. Both speaker methods put audio into communication mode before switching the
 * speakerphone. The volume methods step the voice-call stream by one notch and show the system
 * volume UI.
 */
package com.oblafen.util;

import android.content.Context;
import android.media.AudioManager;

import com.oblafen.base.utils.Utils;

/**
 * 通话声音：扬声器/听筒切换，音量键调节通话音量
 */
public class SpeakerUtils {

    private static AudioManager getAudioManager() {
        return (AudioManager) Utils.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public static void openSpeaker() {
        AudioManager audioManager = getAudioManager();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true);
    }

    public static void closeSpeaker() {
        AudioManager audioManager = getAudioManager();
        // Closing also sets communication mode, so neither method returns the audio mode to
        // normal.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(false);
    }

    public static void raiseVolume() {
        getAudioManager().adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
    }

    public static void lowerVolume() {
        getAudioManager().adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
    }
}
