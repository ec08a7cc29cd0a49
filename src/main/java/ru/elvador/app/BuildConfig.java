package ru.elvador.app;

public final class BuildConfig {
  public static final int VERSION_CODE = 941634;
  public static final String VERSION_NAME = "1.0.104";
  public static final String FLAVOR = "site";
  public static final String STORE = "";
  public static final String APPLICATION_ID = "ru.elvador.app";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
}
