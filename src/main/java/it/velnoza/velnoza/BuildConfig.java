package it.velnoza.velnoza;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.velnoza.velnoza";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "velnoza";
  public static final int VERSION_CODE = 570;
  public static final String VERSION_NAME = "57.0";
}
