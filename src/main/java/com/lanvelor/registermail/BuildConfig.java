package com.lanvelor.registermail;

/**
 * Automatic generated BuildConfig.java. Should not be modified by hand.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanvelor.registermail";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "1.3";
}
