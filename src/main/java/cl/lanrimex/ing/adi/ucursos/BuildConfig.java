package cl.lanrimex.ing.adi.ucursos;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "cl.ucampus.gendarmeria";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gendarmeriaGoogle";
  public static final int VERSION_CODE = 299;
  public static final String VERSION_NAME = "1.7_299-android";
  public static final String OLD_HOST = "https://campus.example";
  public static final String SERV = "https://campus.example";
  public static final String APP_CODENAME = "Academia";
  public static final String APP_NAME = "Ucampus";
  public static final String SESSION_NAME = "_ucampus";
  public static final String AUTH_SERVICE = "ucampus";
  public static final String AUTHORIZED_ENTITY = "SENDER_ID_PLACEHOLDER";
  public static final String AUTH_PATH = "auth";
  public static final String FLAVOR_base = "gendarmeria";
  public static final String FLAVOR_market = "google";
}
