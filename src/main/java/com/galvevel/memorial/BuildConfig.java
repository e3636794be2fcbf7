package com.galvevel.memorial;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galvevel.memorial";
  public static final String BUILD_TYPE = "release";
  public static final boolean PLAY = false;
  public static final boolean HOLIDAY_DEV_PREVIEW = false;
  public static final int VERSION_CODE = 27;
  public static final String VERSION_NAME = "1.27";
}
