package com.oblafen.base.utils;

/**
 * Older name for the ROM checks of DeviceHelper.
 */
public class RomUtil {

    public static boolean isMiui() {
        return DeviceHelper.isMIUI();
    }

    public static boolean isEmui() {
        return DeviceHelper.isEmui();
    }
}
