package com.synoza.appdialog;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "de.appdialog.schoolcalendar.debug";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 71401009;
  public static final String VERSION_NAME = "7.0.debug";
}
