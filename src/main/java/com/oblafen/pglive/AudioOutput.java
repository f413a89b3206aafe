/*
 * Plays raw PCM through one AudioTrack on the voice-call stream. Open builds and starts the track
 * from the format arguments, Write streams bytes into it, and Close stops and frees it. Write
 * returns -1 until Open succeeds and again after Close.
 */
package com.oblafen.pglive;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * 通话语音输出：PCM 写入 AudioTrack（通话音频流）
 */
public class AudioOutput {

    private AudioTrack audioTrack;

    /**
     * @return 打开的设备号（iSpeakerNO），失败 -1
     */
    public int Open(int iSpeakerNO, int iSampleBits, int iSampleRate, int iChannels, int iPackBytes) {
        // Any channel count other than 2 is treated as mono, and any sample size other than 8 bits
        // as 16-bit.
        int channelConfig = iChannels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int encoding = iSampleBits == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
        // getMinBufferSize returns a negative error code for an unsupported rate and format
        // combination.
        int minBufferSize = AudioTrack.getMinBufferSize(iSampleRate, channelConfig, encoding);
        if (minBufferSize <= 0) {
            return -1;
        }
        try {
            // The buffer holds at least four packets: 320-byte packets give 1280 bytes, used
            // unless the device minimum is larger.
            audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, iSampleRate, channelConfig, encoding,
                    Math.max(minBufferSize, iPackBytes * 4), AudioTrack.MODE_STREAM);
            audioTrack.play();
        } catch (Exception e) {
            // Frees whatever track was assigned and returns -1 as the failure device number.
            Close();
            return -1;
        }
        return iSpeakerNO;
    }

    /**
     * @return 写入的字节数，失败 <= 0
     */
    public int Write(byte[] data, int len) {
        // In stream mode the write blocks until the data is queued; a negative return is an
        // AudioTrack error code.
        return audioTrack == null ? -1 : audioTrack.write(data, 0, len);
    }

    public void Close() {
        if (audioTrack != null) {
            try {
                // stop() throws IllegalStateException on a track that was never initialised;
                // ignoring it still lets release run.
                audioTrack.stop();
            } catch (Exception ignored) {
            }
            audioTrack.release();
            audioTrack = null;
        }
    }
}
