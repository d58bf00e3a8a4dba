package com.torlalia.smartoffice;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.torlalia.smartoffice";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 84;
  public static final String VERSION_NAME = "84";
  public static final String AUTH_PROVIDER = "google";
  public static final String BACKEND_URL = System.getProperty("smartoffice.backendUrl", "https://backend.example");
  public static final String WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
  public static final String IOS_CLIENT_ID = "YOUR_IOS_CLIENT_ID.apps.googleusercontent.com";
  public static final String SHARED_PREFS_NAME = "smartoffice";
}
