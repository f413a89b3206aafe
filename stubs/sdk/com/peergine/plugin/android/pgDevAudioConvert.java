// Plain stand-in for the Peergine audio converter plug-in (not served): PCM16 (format 0) passes through
// unchanged, handed out in whole packs of iPackSamples samples.
package com.peergine.plugin.android;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class pgDevAudioConvert {

    private static final Map<Integer, ByteArrayOutputStream> buffers = new HashMap<>();
    private static final Map<Integer, Integer> packBytes = new HashMap<>();
    private static int nextHandle;

    /**
     * Returns a handle, or -1 for a format other than PCM16.
     */
    public static synchronized int Alloc(int iChannels, int iFormat, int iSampleRate, int iPackSamples) {
        if (iFormat != 0 || iChannels <= 0 || iPackSamples <= 0) {
            return -1;
        }
        buffers.put(nextHandle, new ByteArrayOutputStream());
        packBytes.put(nextHandle, iPackSamples * 2 * iChannels);
        return nextHandle++;
    }

    public static synchronized void Free(int iHandle) {
        buffers.remove(iHandle);
        packBytes.remove(iHandle);
    }

    public static synchronized int Push(int iHandle, int iFormat, byte[] byData, int iOffset, int iSize) {
        ByteArrayOutputStream buffer = buffers.get(iHandle);
        if (buffer == null || iFormat != 0) {
            return -1;
        }
        buffer.write(byData, iOffset, iSize);
        return iSize;
    }

    /**
     * Bytes popped (whole packs, at most iSize), 0 while less than a pack is buffered, -1 for a bad handle.
     */
    public static synchronized int Pop(int iHandle, byte[] byBuf, int iOffset, int iSize) {
        ByteArrayOutputStream buffer = buffers.get(iHandle);
        if (buffer == null) {
            return -1;
        }
        int pack = packBytes.get(iHandle);
        int size = Math.min(buffer.size(), iSize) / pack * pack;
        if (size > 0) {
            byte[] all = buffer.toByteArray();
            System.arraycopy(all, 0, byBuf, iOffset, size);
            buffer.reset();
            buffer.write(all, size, all.length - size);
        }
        return size;
    }
}
