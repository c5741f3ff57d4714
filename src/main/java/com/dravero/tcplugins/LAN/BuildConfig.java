package com.dravero.tcplugins.LAN;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dravero.tcplugins.LAN";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.56";
  public static final int VERSION_CODE = 101;
}
