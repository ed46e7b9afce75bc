package io.solrodex.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String BUILD_TYPE = "release";

  public static final String APPLICATION_ID = "com.vipin.vpn";

  public static final int VERSION_CODE = 63;

  public static final String VERSION_NAME = "1.5.12";

  public static final boolean SELF_UPDATE_ENABLED = true;
}
