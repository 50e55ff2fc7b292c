package com.normedor.widget;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.normedor.widget";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pengguna";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "1.14";
  public static final boolean ADMIN_APP = false;
  public static final boolean PLAY_DISTRIBUTION = false;
}
