package eu.lanmetix.dta;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "eu.lanmetix.dta";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.2.3";
  public static final int VERSION_CODE = 30203;
}
