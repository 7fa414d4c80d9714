package com.garledor.weldania;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.baiteng.WeldaNia";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20410;
  public static final String VERSION_NAME = "2.4.10";
}
