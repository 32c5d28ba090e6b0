package eu.belronor.roggenbuck.ungamekey;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "eu.belronor.roggenbuck.ungamekey";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "77";
  public static final int VERSION_CODE = 25;
}
