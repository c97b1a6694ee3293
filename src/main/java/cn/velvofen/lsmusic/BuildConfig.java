package cn.velvofen.lsmusic;

public final class BuildConfig {
  public static final String SERVER_URL = "https://app-host.example/";
  public static final String APPLICATION_ID = "cn.velvofen.lsmusic";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "2.5.0";
}
