package com.elrevia.oscardrive;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.example.navapp";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final boolean NAV_SDK_KEY = true;

  public static final int VERSION_CODE = 192;

  public static final String VERSION_NAME = "1.0.92";
}
