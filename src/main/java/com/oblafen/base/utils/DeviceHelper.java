package com.oblafen.base.utils;

import android.os.Build;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Phone maker and ROM checks. ROMs are told by their own system properties (MIUI, EMUI) or by
 * Build fields (OPPO, vivo, Huawei by maker; Flyme by its display id).
 */
public class DeviceHelper {

    /**
     * getBrandNumber的取值：有厂商推送通道的品牌各有编号，其余为0
     */
    private static final int BRAND_OTHER = 0;
    private static final int BRAND_HUAWEI = 1;
    private static final int BRAND_XIAOMI = 2;
    private static final int BRAND_OPPO = 3;
    private static final int BRAND_VIVO = 4;

    public static boolean isHuawei() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isEmui() {
        return !TextUtils.isEmpty(getSystemProperty("ro.build.version.emui"));
    }

    public static boolean isMIUI() {
        return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
    }

    public static boolean isOppo() {
        return "OPPO".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isVivo() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isFlyme() {
        return Build.DISPLAY.toLowerCase().contains("flyme");
    }

    /**
     * 登录时上报给平台的手机品牌编号（平台据此选择推送通道），判断顺序与通话权限引导页相同
     */
    public static int getBrandNumber() {
        if (isEmui()) {
            return BRAND_HUAWEI;
        } else if (isMIUI()) {
            return BRAND_XIAOMI;
        } else if (isOppo()) {
            return BRAND_OPPO;
        } else if (isVivo()) {
            return BRAND_VIVO;
        }
        return BRAND_OTHER;
    }

    /**
     * 设备信息，写入崩溃日志和Bugly崩溃上报
     */
    public static Map<String, String> getDeviceInfos() {
        Map<String, String> infos = new LinkedHashMap<>();
        infos.put("BRAND", Build.BRAND);
        infos.put("MANUFACTURER", Build.MANUFACTURER);
        infos.put("MODEL", Build.MODEL);
        infos.put("DEVICE", Build.DEVICE);
        infos.put("DISPLAY", Build.DISPLAY);
        infos.put("RELEASE", Build.VERSION.RELEASE);
        infos.put("SDK_INT", String.valueOf(Build.VERSION.SDK_INT));
        return infos;
    }

    /**
     * android.os.SystemProperties is not in the public SDK, so it is reached by reflection. An
     * absent property reads as "".
     */
    private static String getSystemProperty(String key) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            return (String) clazz.getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            return "";
        }
    }
}
