package it.ixneza.cloud.wm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "it.ixneza.cloud.wm";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10515;
  public static final String VERSION_NAME = "1.5.15";
}
