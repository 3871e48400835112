package com.rennerix.framework;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.rennerix.framework";
  public static final String BUILD_TYPE = "release";
  public static final boolean INTERNAL = false;
  public static final String MARKET = "GP";
  public static final String FLAVOR = "normalGp";
  public static final String FLAVOR_user = "normal";
  public static final String FLAVOR_market = "gp";
}
