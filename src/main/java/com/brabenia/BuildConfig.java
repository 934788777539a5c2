package com.brabenia;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brabenia";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prodHw";
  public static final int VERSION_CODE = 1000400;
  public static final String VERSION_NAME = "18.5.1";
  // Field from product flavor: prodHw
  public static final String FLAVOR_env = "prod";
  // Field from product flavor: prodHw
  public static final String FLAVOR_cap = "hw";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
  public static final boolean IS_HERMES_ENABLED = true;
  public static final Boolean isProd = true;
}
