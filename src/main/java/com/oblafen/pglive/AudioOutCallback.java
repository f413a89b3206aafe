/*
 * Plays remote audio for the pgDevAudioOut plugin by pushing each packet through a
 * pgDevAudioConvert converter and writing the converted output to an AudioOutput device. Open
 * allocates the converter and opens the device, Play pushes, pops and writes one packet, and Close
 * frees both. The converter handle and output buffer are shared by all three and are valid only
 * between Open and Close.
 */
package com.oblafen.pglive;

import com.peergine.plugin.android.pgDevAudioConvert;
import com.peergine.plugin.android.pgDevAudioOut;
import com.oblafen.PhoneLogger;

/**
 * 语音播放回调接口实现，调用 pgDevAudioOut 提供的播放库实现语音播放
 */
public class AudioOutCallback implements pgDevAudioOut.OnCallback {

    private final String TAG = AudioOutCallback.class.getSimpleName();

    private final AudioOutput m_AudioOut;
    private final boolean m_bAudioCvt8K;
    /**
     * Pop target for converted audio; allocated at 2048 bytes in Open and dropped in Close.
     */
    private byte[] m_byAudioCvt;
    /**
     * Converter handle from pgDevAudioConvert.Alloc; -1 means none is held, which Close checks
     * before freeing.
     */
    private int m_iAudioCvt;


    public AudioOutCallback() {
        m_AudioOut = new AudioOutput();
        m_bAudioCvt8K = true;
        m_byAudioCvt = null;
        m_iAudioCvt = -1;
    }

    @Override
    public int Open(int iSpeakerNO, int iSampleBits, int iSampleRate, int iChannels, int iPackBytes) {
        int iDevID = -1;

        PhoneLogger.d(TAG, "Open: iSpeakerNO=" + iSpeakerNO + ", iSampleBits=" + iSampleBits + ", iSampleRate=" + iSampleRate + ", iChannels=" + iChannels + ", iPackBytes=" + iPackBytes);

        m_byAudioCvt = new byte[2048];

        m_iAudioCvt = pgDevAudioConvert.Alloc(1, 0, 8000, 320);
        if (m_iAudioCvt < 0) {
            PhoneLogger.d(TAG, "Open: audio convert alloc failed");
            return -1;
        }

        // The device is opened at 8000 Hz with a 640-byte pack size, whatever iSampleRate and
        // iPackBytes were requested. On failure the converter is freed and the handle reset to -1,
        // so a later Close does not free it again.
        iDevID = m_AudioOut.Open(iSpeakerNO, iSampleBits, 8000, iChannels, 640);
        if (iDevID < 0) {
            PhoneLogger.d(TAG,"Open: open failed");
            pgDevAudioConvert.Free(m_iAudioCvt);
            m_iAudioCvt = -1;
            return -1;
        }
        pgDevAudioOut.PlaySilent(iSpeakerNO, 1);

        PhoneLogger.d(TAG, "Open: iDevID=" + iDevID);

        return iDevID;
    }

    @Override
    public int Play(int iDevID, byte[] byData, int iFormat) {
        PhoneLogger.v(TAG, "Play: iDevID=" + iDevID + ", byDataSize=" + byData.length + ", iFormat=" + iFormat);


        int iDataSize = byData.length;
        int iRc = pgDevAudioConvert.Push(m_iAudioCvt, 0, byData, 0, iDataSize);
        if (iRc < 0) {
            PhoneLogger.v(TAG, "Play: audio convert push failed, m_iAudioCvt=" + m_iAudioCvt);
            return -1;
        }
        iRc = pgDevAudioConvert.Pop(m_iAudioCvt, m_byAudioCvt, 0, m_byAudioCvt.length);
        if (iRc < 0) {
            PhoneLogger.v(TAG, "Play: audio convert pop failed, m_iAudioCvt=" + m_iAudioCvt);
            return -1;
        }
        else if (iRc == 0) {
            // A pop of 0 means the converter has no output yet; the full input length is still
            // returned so the caller treats the packet as consumed.
            PhoneLogger.v(TAG, "Play: audio convert pop pending");
            return byData.length;
        }
        iRc = m_AudioOut.Write(m_byAudioCvt, iRc);
        if (iRc <= 0) {
            PhoneLogger.v(TAG, "Play: Write failed");
            return -1;
        }

        return byData.length;
    }

    @Override
    public void Close(int iDevID) {
        PhoneLogger.d(TAG,"Close: iDevID=" + iDevID);
        m_AudioOut.Close();
        // Freeing only a non-negative handle and then resetting it makes a repeated Close, or a
        // Close after a failed Open, skip the converter.
        if(m_iAudioCvt >= 0) {
            pgDevAudioConvert.Free(m_iAudioCvt);
            m_iAudioCvt = -1;
        }
        m_byAudioCvt = null;
    }
}
