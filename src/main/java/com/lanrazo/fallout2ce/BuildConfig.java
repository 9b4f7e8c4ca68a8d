package com.lanrazo.fallout2ce;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.github.imbaner.fallout2ce";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1030012;
  public static final String VERSION_NAME = "1.3.0-mobile.12";
}
