package com.talnovex.wmp_carmapmobile_shell;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talnovex.wmp_carmapmobile_shell";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "armv7";
  public static final int VERSION_CODE = 200002;
  public static final String VERSION_NAME = "2.0.0";
}
