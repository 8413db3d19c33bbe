package com.alvoria.phone;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.alvoria.phone";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Normal";
  public static final int VERSION_CODE = 20230512;
  public static final String VERSION_NAME = "V1.3.0_20230512";
}
