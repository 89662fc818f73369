package com.obvavio.cclib;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obvavio.cclib";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "72.1.63";
  public static final int VERSION_CODE = 142;
}
