package com.brarirex.qztx;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.indie.zll.ft";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fanti_google";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "9.0.5";
}
