package com.oblafen.base.type;

/**
 * Platform version the app talks to; stored by its name().
 */
public enum VersionType {
    Release, Preview, Debug;

    /**
     * 由存储的name()还原；空串或不认识的值按Release处理
     */
    public static VersionType fromValue(String value) {
        for (VersionType type : values()) {
            if (type.name().equals(value)) {
                return type;
            }
        }
        return Release;
    }

    /**
     * 界面上显示的版本名，例如登录页的"Debug"
     */
    public static String toVersionName(VersionType versionType) {
        return versionType.name();
    }
}
