package app.elrero;

public final class BuildConfig {
  public static final String APPLICATION_ID = "app.elrero";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String VERSION_NAME = "0.1.2";
  public static final int VERSION_CODE = 3;
  /** The URL the app loads. */
  public static final String HOME = "https://tvapp.example/";
}
