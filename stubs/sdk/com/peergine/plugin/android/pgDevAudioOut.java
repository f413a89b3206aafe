// Plain stand-in for the Peergine audio-out plug-in (not served). With (AudioOutExternal){1} the render plays
// the remote audio through the callback set here (see pgLibLiveMultiRender).
package com.peergine.plugin.android;

public class pgDevAudioOut {

    public interface OnCallback {
        int Open(int iSpeakerNO, int iSampleBits, int iSampleRate, int iChannels, int iPackBytes);

        int Play(int iDevID, byte[] byData, int iFormat);

        void Close(int iDevID);
    }

    private static volatile OnCallback callback;

    public static void SetCallback(OnCallback onCallback) {
        callback = onCallback;
    }

    /**
     * Stand-in plumbing: how the render reaches the callback.
     */
    public static OnCallback getCallback() {
        return callback;
    }

    /**
     * Fill gaps with silence; the stand-in's output only plays what arrives, so there is nothing to fill.
     */
    public static void PlaySilent(int iDevNO, int iSilent) {
    }
}
