package cloud.tellevel.durak;

public final class BuildConfig {
  public static final String APPLICATION_ID = "cloud.tellevel.durak";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.8";
  
  public static final String DEFAULT_WS_URL = "wss://game-server.example/durak/ws";
}
