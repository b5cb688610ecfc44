package com.braririx.droidviewer;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.braririx.droidviewer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "standardFull";
  public static final int VERSION_CODE = 50002;
  public static final String VERSION_NAME = "5.0.2";

  public static final Boolean LITE_MODE = true;
  public static final Boolean DISABLE_SINGLEPAGE_LICENSE = false;
  public static final Boolean BETA = DISABLE_SINGLEPAGE_LICENSE;
  public static final String SKIP_RETURN_PREFIXED = "";
  public static final String FLAVOR_mode = "full";
  public static final String FLAVOR_type = "standard";
}
