package com.oblafen.zwsh;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.oblafen.zwsh";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "V2.1.49";
  public static final int VERSION_CODE = 284;
  public static final String build_version = "V2.1.49_0284_210610_ZW.apk";
}
