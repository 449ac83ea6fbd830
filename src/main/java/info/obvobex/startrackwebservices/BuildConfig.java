package info.obvobex.startrackwebservices;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "info.obvobex.startrackwebservices";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "startrack";
  public static final int VERSION_CODE = 4005004;
  public static final String VERSION_NAME = "4.5.4";
}
