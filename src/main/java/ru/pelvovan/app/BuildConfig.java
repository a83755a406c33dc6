package ru.pelvovan.app;

/**
 * Параметры сборки приложения.
 */
public final class BuildConfig {

    /** Человеко-видимый номер версии приложения. */
    public static final String VERSION_NAME = "0.20.47";

    /** Машинный код версии. */
    public static final int VERSION_CODE = 255;

    public static final String DEFAULT_SERVER = "remote";

    public static final boolean DEBUG = Boolean.parseBoolean("true");

    /** URL ленты обновлений. */
    public static final String UPDATE_FEED_URL = "https://releases.example/api/releases/swimming-pool-demo";

    /** Базовый URL API сервера с префиксом /api/v1/. */
    public static final String API_BASE_URL = "http://10.0.2.2:3100/api/v1/";

    /** IP локального стенда. */
    public static final String STAND_IP = "";

    public static final String BUILD_TYPE = "debug";

    public static final String APPLICATION_ID = "ru.pelvovan.demo";

    public static final Boolean HAS_FIREBASE = false;
}
