package com.calsavex.ads;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.calsavex.ads";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final String BASE_URL = "https://appsrv.adserver.example/srv";
  public static final boolean IS_DEBUG = false;
  public static final String VERSION_NAME = "4.8.0.1";
}
