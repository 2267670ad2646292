package com.pelbero.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String PRIVACY_POLICY_URL = "https://chatapp.example/privacy.html";
  public static final String CHILD_SAFETY_URL = "https://chatapp.example/child-safety.html";
  public static final String ACCOUNT_DELETION_URL = "https://chatapp.example/account-deletion.html";
  public static final String APPLICATION_ID = "com.example.chatapp";
  public static final String BUILD_TYPE = "release";
  public static final String API_BASE_URL = "https://api.chatapp.example/";
  public static final String VERSION_NAME = "1.49";
  public static final int VERSION_CODE = 49;
}
