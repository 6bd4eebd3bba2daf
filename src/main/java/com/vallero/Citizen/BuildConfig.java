package com.vallero.Citizen;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.vallero.Citizen.SanLeandro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "SanLeandro";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "2.0.3";
  public static final String SERVER_URL = "http://map.cityservice.example/ws7/t.asmx";
  public static final String HOSTNAME = ".cityservice.example";
}
