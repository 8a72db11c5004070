package com.mivadex.TrenchAssault;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mivadex.TrenchAssault";
  public static final String BUILD_TYPE = "release";
  public static final boolean HOME_BUILD = false;
  public static final String FLAVOR = "full";
}
