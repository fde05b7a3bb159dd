package com.quadania.yyzy.activation;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quadania.yyzy.activation";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 371;
  public static final String VERSION_NAME = "1.6.27.1";
}
