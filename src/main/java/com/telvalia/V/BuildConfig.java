package com.telvalia.V;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telvalia.V";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "KX_QQ";
  public static final int VERSION_CODE = 1600;
  public static final String VERSION_NAME = "1.6";
  public static final boolean LOG_DEBUG = false;
}
