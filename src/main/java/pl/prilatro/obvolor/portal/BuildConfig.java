package pl.prilatro.obvolor.portal;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "pl.vectra.tv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 61;
  public static final String VERSION_NAME = "1.0.10";
  // Fields from product flavor: prod
  public static final String TEST_LOGIN = "";
  public static final String TEST_PASSWORD = "";
  public static final boolean DEV = false;
  public static final boolean UAT = false;
  public static final boolean RELEASE = true;
}
