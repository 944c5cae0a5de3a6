package com.dalnorel.androidtv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.dalnorel.androidtv.nativeapp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 5667;
  public static final String VERSION_NAME = "5.1.67";
}
