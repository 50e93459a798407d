package app.welrerex;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "app.welrerex.debug";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.5.0";

  public static final String API_BASE_URL = "https://api.sample-service.example";
  public static final String MOCK_OAUTH_URL = "http://127.0.0.1:58799";
  public static final boolean BAND_ENABLED = true;

  public static final String KAKAO_NATIVE_APP_KEY = "";

  public static final String NAVER_CLIENT_ID = "";

  public static final String NAVER_CLIENT_SECRET = "";

  public static final String LINE_CHANNEL_ID = "";

  public static final String FACEBOOK_APP_ID = "";

  public static final String GOOGLE_SERVER_CLIENT_ID = "";

  public static final String AUTH_MODE = "mock";
}
