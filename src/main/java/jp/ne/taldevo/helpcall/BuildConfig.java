package jp.ne.taldevo.helpcall;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "jp.ne.taldevo.helpcall";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.0.6";
  public static final int VERSION_CODE = 11;
}
