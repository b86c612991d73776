/**
 * Automatically generated file. DO NOT MODIFY
 */
package de.dalsanex.buddy;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "de.dalsanex.buddy";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  // Field from build type: debug
  public static final String ACCOUNT_BASE_URL = "https://account-backend.example";
  // Field from build type: debug
  public static final String ACCOUNT_PUBLISHABLE_KEY = "";
}
